package inicio;

import android.provider.MediaStore;
import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's runner, with the server stand-in (and the org.json it hands to its callers) kept out
 * of the sandbox, so that one server and its data serve every test of the JVM; with the manifest's
 * content providers created when the application starts, as Android does (Picasso takes its
 * Context from its provider); with Android's own TabHost, whose tabs Robolectric's default
 * shadow neither draws nor switches; with Android's own MediaStore.Images.Media, whose getBitmap
 * decodes the picture (Robolectric's gives a blank one); and with each test starting as a new
 * process, without the local broadcast receivers an earlier test left registered.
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
        // Each test is a new process: no receivers left registered by an earlier one
        Field instancia = sandbox.getRobolectricClassLoader().loadClass("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        super.beforeTest(sandbox, metodo, metodoDelSandbox);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod metodo) {
        List<Class<?>> sombras = new ArrayList<>(Arrays.asList(super.getExtraShadows(metodo)));
        sombras.add(SombraTabHost.class);
        sombras.add(SombraTabSpec.class);
        sombras.add(SombraImagenes.class);
        return sombras.toArray(new Class<?>[0]);
    }

    /** Shadows that change nothing: TabHost and its tabs run as on a phone. */
    @Implements(TabHost.class)
    public static class SombraTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class SombraTabSpec {
    }

    /** A shadow that changes nothing: getBitmap decodes the picture the Uri names, as on a phone. */
    @Implements(MediaStore.Images.Media.class)
    public static class SombraImagenes {
    }
}
