package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL10 driver. Robolectric loads javax.* classes outside its sandbox, so
 * the platform's EGLContext, whose EGL is native code on the device, can't be shadowed; this class
 * takes its place on the test class path. Its EGL hands out handles and makes no pixels, and the
 * GL10 of its contexts draws nothing.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) device(EGL10.class);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static Object device(Class<?> api) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("eglChooseConfig")) {
                ((EGLConfig[]) args[2])[0] = new EGLConfig() {
                };
                ((int[]) args[4])[0] = 1;
            }
            if (result == boolean.class) {
                return true;
            } else if (result == int.class) {
                return EGL10.EGL_SUCCESS;
            } else if (result == EGLDisplay.class) {
                return new EGLDisplay() {
                };
            } else if (result == EGLSurface.class) {
                return new EGLSurface() {
                };
            } else if (result == EGLContext.class) {
                return new EGLContext() {
                    public GL getGL() {
                        return (GL) device(GL10.class);
                    }
                };
            }
            return null;
        });
    }
}
