/*
 * Stand-in for Android's process model under Robolectric: on a phone each start of the app runs
 * in a fresh process, with the app's static singletons (prefs cache, database helper, BLE
 * centrals) new. Robolectric reuses one class loader for many tests, so this runner gives each
 * test method a class loader (a sandbox) of its own.
 */
package jp.co.norvazo.cal.w770.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppProcessRunner extends RobolectricTestRunner {

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A name no class has makes the configuration, and so the cached sandbox, one per test.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
