// A plain stand-in for the device's EGL/GPU under Robolectric: this runner lets the sandbox load
// the javax.microedition.khronos classes itself, so EGLContext.getEGL() reaches ShadowEGLImpl.
package stubs.egl;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Runs tests that drive the project's EGL code against the EGL stand-in. */
public class EglTestRunner extends RobolectricTestRunner {
    private static final String KHRONOS = "javax.microedition.khronos.";

    public EglTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        b.addInstrumentedPackage(KHRONOS);
        b.addInstrumentedPackage("com.google.android.gles_jni.");
        return new KhronosConfig(b);
    }

    /** Robolectric never acquires javax.* classes; this lets it take the Khronos ones. */
    private static class KhronosConfig extends InstrumentationConfiguration {
        KhronosConfig(Builder b) {
            super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                    b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
                    b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith(KHRONOS) || super.shouldAcquire(name);
        }
    }
}
