package inicio;

import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's runner, with the server stand-in (and the org.json it hands to its callers) kept out
 * of the sandbox, so that one server and its data serve every test of the JVM; and with Android's
 * own TabHost, whose tabs Robolectric's default shadow neither draws nor switches.
 */
public class Corredor extends RobolectricTestRunner {
    public Corredor(Class<?> clase) throws InitializationError {
        super(clase);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo))
                .doNotAcquirePackage("servidorsimulado")
                .doNotAcquirePackage("org.json")
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod metodo) {
        return new Class<?>[]{SombraTabHost.class, SombraTabSpec.class};
    }

    /** Shadows that change nothing: TabHost and its tabs run as on a phone. */
    @Implements(TabHost.class)
    public static class SombraTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class SombraTabSpec {
    }
}
