package inicio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the server stand-in (and the org.json it hands to its callers) kept out
 * of the sandbox, so that one server and its data serve every test of the JVM; and with the
 * manifest's content providers created when the application starts, as Android does (Picasso
 * takes its Context from its provider).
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
    protected void beforeTest(Sandbox sandbox, FrameworkMethod metodo, Method metodoDelSandbox) throws Throwable {
        Object entorno = ((AndroidSandbox) sandbox).getTestEnvironment();
        entorno.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(entorno, true);
        super.beforeTest(sandbox, metodo, metodoDelSandbox);
    }
}
