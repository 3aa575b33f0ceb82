/*
 * Prepares OpenGL ES rendering without a window. The constructor initializes the default EGL
 * display, takes the first config that matches the renderable-type attribute, and creates a
 * client-version-2 context and a pbuffer surface of the requested size. It then makes them current
 * on the calling thread, so later GL calls through the public fields must run on that thread.
 */
package app.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

// Headless EGL context drawing into a pbuffer surface of the given size.
public class OffscreenGlContext {

	public EGLDisplay display;
	public EGLContext context;
	public EGLConfig config;
	public EGLConfig[] configs;
	public EGLSurface surface;
	public EGL10 egl;
	public GL10 gl;
	
	public OffscreenGlContext(int width, int height) {
		
		int[] ver = new int[2];
		
		int[] attrs = {
				 EGL10.EGL_WIDTH, width,
				 EGL10.EGL_HEIGHT, height,            
				 EGL10.EGL_NONE
		};

		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, ver);
		
		int[] attrs2 =
		{
	        EGL10.EGL_RENDERABLE_TYPE,
	        4,
	        EGL10.EGL_NONE
		};
		
		int[] config_size = new int[1];
		
		// First call only counts the matching configs
		egl.eglChooseConfig(display, attrs2, null, 0, config_size);
		
		// The array is sized from the count, so if no config matches it is empty and configs[0]
		// below throws.
		configs = new EGLConfig[config_size[0]];
		
		egl.eglChooseConfig(display, attrs2, configs, config_size[0], config_size);
		config = configs[0];
		
		int[] gl10contextAtt =
		{
				0x3098, // EGL_CONTEXT_CLIENT_VERSION
				2,
				EGL10.EGL_NONE
		};
		context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, gl10contextAtt);
		surface = egl.eglCreatePbufferSurface(display, config, attrs);
		egl.eglMakeCurrent(display, surface, surface, context);
		gl = (GL10) context.getGL();
		
		Thread.currentThread().getName();
		
	}
	
}
