package ru.quasatec.player;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

/**
 * The surface the native player draws its frames on. Its renderer may swap the buffers itself in
 * the middle of a frame, as the native player loop does.
 */
public class GLSurfaceViewSDL extends GLSurfaceView {

	public GLSurfaceViewSDL(Context context) {
		super(context);
	}

	public static abstract class Renderer implements GLSurfaceView.Renderer {

		/**
		 * Shows what has been drawn on the current surface of the rendering thread.
		 */
		public boolean SwapBuffers() {
			return EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(),
					EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
		}
	}
}
