package inicio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the server stand-in (and the org.json it hands to its callers) kept out
 * of the sandbox, so that one server and its data serve every test of the JVM.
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
}
