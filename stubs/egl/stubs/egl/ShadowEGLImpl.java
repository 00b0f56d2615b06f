// A plain stand-in for the device's EGL/GPU under Robolectric: answers the EGL10 calls of the
// project's EglHelper with one display, a few configs, contexts whose GL does nothing (GLImpl's
// native calls are no-ops in the sandbox) and window surfaces. It draws nothing.
package stubs.egl;

import com.google.android.gles_jni.GLImpl;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {
    private static final int ES1 = 1;
    private static final int ES2 = 4;

    /** A config and its attributes, as name/value pairs. */
    private static class Config extends EGLConfig {
        final int[] attribs;

        Config(int r, int g, int b, int a, int depth, int stencil, int renderable) {
            attribs = new int[] {EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
                EGL10.EGL_ALPHA_SIZE, a, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, renderable, EGL10.EGL_BUFFER_SIZE, r + g + b + a};
        }

        Integer get(int name) {
            for (int i = 0; i < attribs.length; i += 2) {
                if (attribs[i] == name) {
                    return attribs[i + 1];
                }
            }
            return null;
        }
    }

    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final Config[] CONFIGS = {
        new Config(8, 8, 8, 8, 24, 8, ES1 | ES2),
        new Config(5, 6, 5, 0, 16, 0, ES1 | ES2),
        new Config(8, 8, 8, 0, 0, 0, ES1),
    };

    // One EGL for the whole sandbox, as EGLContext keeps a single EGLImpl.
    private static boolean initialized;
    private static int error = EGL10.EGL_SUCCESS;
    private static final Set<Object> live = new HashSet<>();

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        synchronized (ShadowEGLImpl.class) {
            if (display != DISPLAY) {
                return fail(EGL10.EGL_BAD_DISPLAY);
            }
            initialized = true;
            if (version != null) {
                version[0] = 1;
                version[1] = 4;
            }
            return true;
        }
    }

    /** Configs whose sizes are at least, and whose renderable type has all bits of, the list's. */
    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
                                      int configSize, int[] numConfig) {
        synchronized (ShadowEGLImpl.class) {
            if (!ready(display)) {
                return false;
            }
            int n = 0;
            // Matches come back in table order, unlike real EGL, which sorts them by its own
            // ranking.
            for (Config c : CONFIGS) {
                if (matches(c, attribList)) {
                    if (configs != null && n < configSize) {
                        configs[n] = c;
                    }
                    n++;
                }
            }
            numConfig[0] = configs == null ? n : Math.min(n, configSize);
            return true;
        }
    }

    private static boolean matches(Config c, int[] attribList) {
        for (int i = 0; attribList != null && attribList[i] != EGL10.EGL_NONE; i += 2) {
            Integer have = c.get(attribList[i]);
            int want = attribList[i + 1];
            // Attributes these configs do not list, such as surface type or sample count, are
            // ignored here rather than checked as real EGL would.
            if (have == null || want == EGL10.EGL_DONT_CARE) {
                continue;
            }
            boolean ok = attribList[i] == EGL10.EGL_RENDERABLE_TYPE ? (have & want) == want : have >= want;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        synchronized (ShadowEGLImpl.class) {
            if (!ready(display)) {
                return false;
            }
            if (!(config instanceof Config)) {
                return fail(EGL10.EGL_BAD_CONFIG);
            }
            Integer v = ((Config) config).get(attribute);
            if (v == null) {
                return fail(EGL10.EGL_BAD_ATTRIBUTE);
            }
            value[0] = v;
            return true;
        }
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                          int[] attribList) {
        synchronized (ShadowEGLImpl.class) {
            if (!ready(display)) {
                return EGL10.EGL_NO_CONTEXT;
            }
            if (!(config instanceof Config)) {
                fail(EGL10.EGL_BAD_CONFIG);
                return EGL10.EGL_NO_CONTEXT;
            }
            // The share context and the attribute list, including any requested client version,
            // are ignored here, unlike real EGL.
            EGLContext context = new EGLContext() {
                @Override
                public GL getGL() {
                    return new GLImpl();
                }
            };
            live.add(context);
            return context;
        }
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
                                                int[] attribList) {
        synchronized (ShadowEGLImpl.class) {
            if (!ready(display)) {
                return EGL10.EGL_NO_SURFACE;
            }
            if (!(config instanceof Config)) {
                fail(EGL10.EGL_BAD_CONFIG);
                return EGL10.EGL_NO_SURFACE;
            }
            // Any non-null object passes as a native window, while real EGL needs a valid window.
            if (nativeWindow == null) {
                fail(EGL10.EGL_BAD_NATIVE_WINDOW);
                return EGL10.EGL_NO_SURFACE;
            }
            EGLSurface surface = new EGLSurface() { };
            live.add(surface);
            return surface;
        }
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        synchronized (ShadowEGLImpl.class) {
            if (!ready(display)) {
                return false;
            }
            if (context == EGL10.EGL_NO_CONTEXT && draw == EGL10.EGL_NO_SURFACE && read == EGL10.EGL_NO_SURFACE) {
                return true;
            }
            // Nothing records which context is current on which thread, as real EGL does.
            if (!live.contains(context)) {
                return fail(EGL10.EGL_BAD_CONTEXT);
            }
            return live.contains(draw) && live.contains(read) || fail(EGL10.EGL_BAD_SURFACE);
        }
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        synchronized (ShadowEGLImpl.class) {
            return ready(display) && (live.contains(surface) || fail(EGL10.EGL_BAD_SURFACE));
        }
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (ShadowEGLImpl.class) {
            return ready(display) && (live.remove(surface) || fail(EGL10.EGL_BAD_SURFACE));
        }
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        synchronized (ShadowEGLImpl.class) {
            return ready(display) && (live.remove(context) || fail(EGL10.EGL_BAD_CONTEXT));
        }
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        synchronized (ShadowEGLImpl.class) {
            if (display != DISPLAY) {
                return fail(EGL10.EGL_BAD_DISPLAY);
            }
            // Contexts and surfaces stay live after terminate here, whereas real EGL marks them
            // for deletion.
            initialized = false;
            return true;
        }
    }

    /** Returns the last error and clears it, as EGL does. */
    @Implementation
    protected int eglGetError() {
        synchronized (ShadowEGLImpl.class) {
            int e = error;
            error = EGL10.EGL_SUCCESS;
            return e;
        }
    }

    private static boolean ready(EGLDisplay display) {
        if (display != DISPLAY) {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        return initialized || fail(EGL10.EGL_NOT_INITIALIZED);
    }

    private static boolean fail(int code) {
        error = code;
        return false;
    }
}
