/*
 * Drives a native media player from a GL render callback. On the first frame drawn, it registers
 * native callbacks, initializes the player, plays Globals.fileName, then shuts the player down and
 * finishes the owning Activity. seek and read pass byte access straight to the LibTorrent instance
 * taken in the constructor, and exitApp flags a user-driven exit before calling nativeDone.
 */
package ru.quasatec.player;

import android.app.Activity;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.quasatec.Globals;
import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.service.ZonaService;

public class VideoRenderer extends GLSurfaceViewSDL.Renderer {

  public static native ByteBuffer getVideoBuffer();
  public static native String getVideoInfo(String filename);
  public static native void updateTorrentState(long totalSize, long downloadedSize, int pieceCount, int pieceLength, int[] pieces);
  /**
   * 1048576 bytes is 1024 * 1024, one mebibyte.
   */
  public static final int VIDEO_BUFFER_SIZE = 1048576;

  private ByteBuffer mVideoBuffer = null;
  public Boolean mUsergeneratedExitApp = false;
  String mPlayFile = "";
  public boolean fileInfoUpdated = false;
  private int loopselected = 0;
  private int skipFrames = 0;
  private Activity context = null;
  private LibTorrent mLibTorrent;

  /**
   * The LibTorrent instance is fetched once here, and every later seek and read goes to it.
   */
  public VideoRenderer(Activity _context) {
    System.out.println("VideoRenderer instance created:");    
    this.context = _context;
    this.mLibTorrent = ZonaService.getLibTorrent();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    System.out.println("Surface Created");
  }
  
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    System.out.println("OnSurfaceChanged");
    nativeResize(width, height);
  }

  /**
   * Runs the whole player session inside one draw call: callbacks first, then init, then main. The
   * aspect ratio call, nativePlayerExit and finish only run after nativePlayerMain returns.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    System.out.println("Inside on DrawFrame");
    nativeInitJavaCallbacks();

    System.out.println("Player Filename:"+Globals.fileName);
    nativePlayerInit("", 0, 1, 0);    
    nativePlayerMain(Globals.fileName, 0 ,0 ,1);
    nativePlayerSetAspectRatio(0);    
    System.out.println("Exited after nativePlayerMain");
    nativePlayerExit();
    System.out.println("Exited after nativePlayerExit");
    // Ending the Activity here ties the screen's lifetime to the player session.
    this.context.finish();
  }
  
  public long seek(long offset, int whence)
  {
  	// offset and whence pass through unchanged, and the result is whatever LibTorrent.seek
  	// returns.
  	return (mLibTorrent.seek(offset, whence));
  }
  
  public int read(ByteBuffer buffer, int size)
  {
	 return(mLibTorrent.read(buffer, size));
  }
  
  public int swapBuffers() {
	  // Maps the boolean from SwapBuffers to 1 for true and 0 for false.
	  return super.SwapBuffers() == false ? 0 : 1;
  }

  public void exitApp()
  {
  	System.out.println("Calling nativeDone");
    // The flag is raised before nativeDone, so it is already true while the native shutdown runs.
    this.mUsergeneratedExitApp = true;
    nativeDone();
  }

  /**
   * Only logs and returns 1; it has no other effect.
   */
  public int exitFromNativePlayerView()
  {
  	System.out.println("Inside exitFromNativePlayerView()");
	return 1;
  }
  
  private native void nativeResize(int w, int h);
  private native void nativeInitJavaCallbacks();
  private native int nativePlayerInit(String filename, int display, int loops, int skipFrames);
  private native int nativePlayerMain(String filename, int timeToStart, int loops, int skipFrames);
  public native int nativePlayerPause();
  public native int nativePlayerPlay();
  public native int nativePlayerNext();
  public native int nativePlayerPrev();
  public native int nativePlayerRewind();
  public native int nativePlayerForward();
  public native int nativePlayerSeek(int value);
  public native int nativePlayerSeekByOffset(long offsetSecs, int whence);
  private native void nativeDone();
  private native int nativePlayerExit();
  public native int nativePlayerDuration();
  public native int nativePlayerTotalDuration();
  public native int nativePlayerSetAspectRatio(int ratio);

  public int bufferCompleted() {
	  System.out.println("Inside bufferCompleted");	  
	  return 1;
  }
}
