package com.lordevan.video.texture;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.util.Log;
import android.view.TextureView;

import com.lordevan.video.view.GLTextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A render-on-demand GL thread for a GLTextureView's SurfaceTexture, shaped like GLSurfaceView:
 * the renderer draws when requestRender is called and when the surface appears or changes size;
 * the context and window surface come from the two factories. onPause lets go of both, onResume
 * makes them again. The thread ends when the view's surface is destroyed.
 */
public class GLDisplay implements TextureView.SurfaceTextureListener {

    private static final String TAG = "GLDisplay";

    public interface GLRenderCallback {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public interface GLSurfaceFactory {
        EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

        void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
    }

    public interface GLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    private final GLTextureView view;
    private GLRenderCallback renderer;
    private GLSurfaceFactory surfaceFactory;
    private GLContextFactory contextFactory;
    private Thread thread;

    // Shared with the GL thread under this object's lock.
    private SurfaceTexture surfaceTexture;
    private int width;
    private int height;
    private boolean sizeChanged = false;
    private boolean renderRequested = false;
    private boolean paused = false;
    private boolean done = false;

    public GLDisplay(GLTextureView view) {
        this.view = view;
    }

    /**
     * Listens to the view's surface; one the view already has is taken at once.
     */
    public void prepare() {
        view.setSurfaceTextureListener(this);
        if (view.isAvailable()) {
            onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        }
    }

    public void setSurfaceFactory(GLSurfaceFactory factory) {
        surfaceFactory = factory;
    }

    public void setContextFactory(GLContextFactory factory) {
        contextFactory = factory;
    }

    public void setRenderer(GLRenderCallback renderer) {
        this.renderer = renderer;
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runGL();
            }
        }, TAG);
        thread.start();
    }

    public synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    public synchronized void onPause() {
        paused = true;
        notifyAll();
    }

    public synchronized void onResume() {
        paused = false;
        renderRequested = true;
        notifyAll();
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceTexture = texture;
        this.width = width;
        this.height = height;
        sizeChanged = true;
        notifyAll();
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        this.width = width;
        this.height = height;
        sizeChanged = true;
        notifyAll();
    }

    /**
     * Ends the GL thread, which lets go of its EGL surface before the view releases the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        synchronized (this) {
            surfaceTexture = null;
            done = true;
            notifyAll();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Frames drawn here need nothing more.
    }

    private void runGL() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = null;
        EGLConfig config = null;
        EGLContext context = null;
        EGLSurface surface = null;
        SurfaceTexture current = null; // The texture the window surface was made on.
        GL10 gl = null;
        boolean newContext = false;

        try {
            while (true) {
                SurfaceTexture target;
                int w;
                int h;
                boolean resize;
                boolean pause;

                synchronized (this) {
                    // Sleeps until a surface or context must be let go, or a frame drawn.
                    while (!done
                            && !(surface != null && (paused || surfaceTexture != current))
                            && !(context != null && paused)
                            && (paused || surfaceTexture == null || (surface != null && !renderRequested && !sizeChanged))) {
                        wait();
                    }
                    if (done) {
                        return;
                    }

                    target = surfaceTexture;
                    w = width;
                    h = height;
                    resize = sizeChanged;
                    pause = paused;
                    sizeChanged = false;
                    renderRequested = false;
                }

                if (surface != null && (pause || target != current)) {
                    surfaceFactory.destroySurface(egl, display, surface);
                    surface = null;
                    current = null;
                }

                if (pause) {
                    if (context != null) {
                        contextFactory.destroyContext(egl, display, context);
                        context = null;
                    }
                    continue;
                }

                if (target == null) {
                    continue;
                }

                if (display == null) {
                    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                    if (!egl.eglInitialize(display, new int[2])) {
                        throw new RuntimeException("eglInitialize failed");
                    }
                    config = chooseConfig(egl, display);
                }

                if (context == null) {
                    context = contextFactory.createContext(egl, display, config);
                    if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                        throw new RuntimeException("createContext failed");
                    }
                    gl = (GL10) context.getGL();
                    newContext = true;
                }

                if (surface == null) {
                    surface = surfaceFactory.createWindowSurface(egl, display, config, target);
                    if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                        Log.e(TAG, "createWindowSurface failed");
                        return;
                    }
                    current = target;
                    if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                        throw new RuntimeException("eglMakeCurrent failed");
                    }
                    resize = true;
                }

                if (newContext) {
                    renderer.onSurfaceCreated(gl, config);
                    newContext = false;
                }
                if (resize) {
                    renderer.onSurfaceChanged(gl, w, h);
                }
                renderer.onDrawFrame(gl);
                egl.eglSwapBuffers(display, surface);
            }
        } catch (InterruptedException e) {
            // Ends the thread.
        } finally {
            if (surface != null) {
                surfaceFactory.destroySurface(egl, display, surface);
            }
            if (context != null) {
                contextFactory.destroyContext(egl, display, context);
            }
            if (display != null) {
                egl.eglTerminate(display);
            }
        }
    }

    private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
            throw new RuntimeException("no ES2 EGL config");
        }
        return configs[0];
    }
}
