package com.quatelin.mobile.graphics.graphics3d;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An off-screen OpenGL ES 2.0 surface (an EGL pbuffer) of a fixed size. A renderer draws into it
 * as it would into a GLSurfaceView, and the drawn pixels are read back. The context is made
 * current on the constructing thread and stays current, so the caller can go on using GL there.
 */
public class PixelBuffer {

	/**
	 * EGL10 does not declare these EGL values; they ask for a config and a context that can run
	 * OpenGL ES 2.0.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private final int width;
	private final int height;
	private final EGLConfig config;
	private final GL10 gl;
	private GLSurfaceView.Renderer renderer = null;

	public PixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;

		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The version numbers written into the array are not used.
		egl.eglInitialize(display, new int[2]);

		int[] configAttribs = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		// Only the first matching config is kept. A count of 0 means none matched, even when the
		// call itself succeeds.
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, configAttribs, configs, 1, count) || count[0] == 0) {
			throw new IllegalStateException("No EGL configuration for an off-screen buffer");
		}
		config = configs[0];

		EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
				new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		EGLSurface surface = egl.eglCreatePbufferSurface(display, config,
				new int[] { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE });
		// Failure of any of the three steps throws. The error code reported is the one from the
		// last EGL call that failed.
		if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE
				|| !egl.eglMakeCurrent(display, surface, surface, context)) {
			throw new IllegalStateException("Could not set up the off-screen buffer: EGL error "
					+ egl.eglGetError());
		}
		gl = (GL10) context.getGL();
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Lets the renderer draw one frame (surface created, surface changed, draw) and reads the
	 * buffer back. Each int holds one pixel's RGBA bytes as they lie in memory; rows run from the
	 * bottom of the buffer up.
	 *
	 * @return an array-backed buffer of width * height pixels
	 */
	public IntBuffer getBitmapBuffer() {
		// Every read replays the whole lifecycle, so onSurfaceCreated runs again each time. A
		// renderer must be set first, and this must run on the constructing thread, where the
		// context is current.
		renderer.onSurfaceCreated(gl, config);
		renderer.onSurfaceChanged(gl, width, height);
		renderer.onDrawFrame(gl);

		// Four RGBA bytes make one int per pixel, so 64 x 32 gives 2048 ints. The buffer is
		// heap-backed so callers can use array().
		IntBuffer pixels = IntBuffer.allocate(width * height);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}
}
