/*
 * Loads the app's native libraries at most once per process, guarded by a static flag, and prints
 * how long loading took.
 */
package ru.quasatec;

public class Globals {

	public static String fileName = "";
	static boolean isNativeLibrariesLoaded = false;
	
	public static void LoadNativeLibraries()
	{
		if ( isNativeLibrariesLoaded == false )
		{
			long t1 = System.currentTimeMillis();
			
			// Libraries are loaded in this fixed order, one after another.
			System.loadLibrary("torrent");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("sdl");
			System.loadLibrary("sdl_image");
			System.loadLibrary("yuv2rgb");
			System.loadLibrary("application");
			isNativeLibrariesLoaded = true;
			System.out.println( "System libraries loaded: " + ( System.currentTimeMillis() - t1 ) + " ms" );
		}
	}
}
