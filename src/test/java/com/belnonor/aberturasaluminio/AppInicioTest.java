/*
 * Drives the app's start-up screens under the Corredor runner. Each test builds ActivityMain or
 * ActivityLogin with Robolectric, then picks up the screens the app starts next through
 * Dispositivo.siguiente, polled by the helper siguiente with a time limit. Before every test,
 * preparar starts Servidor, calls reiniciar on it, joins the Wi-Fi network "Casa" and calls
 * Dispositivo.preparar; tests that need the manifest's permissions grant them themselves. The
 * steps of a test share state through the "Usuario" preferences (PrimeraEjecucion, NombreUsuario,
 * Password) and the user table that AsyncTaskDescargaUsuarios fills.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class AppInicioTest {
    /**
     * Taken once per test instance; every preference and database read below goes through this
     * context.
     */
    private final Context ctx = Dispositivo.app();

    @Before
    public void preparar() throws Exception {
        // reiniciar is called on the very Servidor that iniciar returns, before any screen is
        // built.
        Servidor.iniciar().reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.preparar();
    }

    private SharedPreferences preferencias() {
        // Mode 0 is Context.MODE_PRIVATE; the tests write and read PrimeraEjecucion, NombreUsuario
        // and Password in this file.
        return ctx.getSharedPreferences("Usuario", 0);
    }

    /** The next screen the app starts, once it is started. */
    static Activity siguiente(long milisegundos) {
        Activity[] siguiente = new Activity[1];
        // A one-slot array lets the lambda hand out the Activity it finds, since a lambda can only
        // capture effectively final locals. The boolean that esperar returns is asserted, so a
        // timeout fails the test and a caller never gets null.
        assertTrue(Dispositivo.esperar(() -> (siguiente[0] = Dispositivo.siguiente()) != null, milisegundos));
        return siguiente[0];
    }

    @Test
    public void laPrimeraVezPidePermisosDescargaLosUsuariosYMuestraElIngreso() {
        // setup() takes the activity through create, start and resume; on a first run it is
        // expected to ask for permissions, and getLastRequestedPermission keeps the names and
        // request code it asked with.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String[] pedidos = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(pedidos.length > 0);
        shadowOf(Dispositivo.app()).grantPermissions(pedidos);
        int[] concedidos = new int[pedidos.length];
        // Granting in the shadow application and then calling onRequestPermissionsResult by hand
        // plays the system dialog's answer; a fresh int array is all zeros, which is
        // PERMISSION_GRANTED for every entry.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, pedidos, concedidos);
        assertTrue(main.isFinishing());

        // After the grant the test expects a new ActivityMain within 1 s, then ActivityLogin
        // within 20 s.
        Activity reinicio = siguiente(1000);
        assertTrue(reinicio instanceof ActivityMain);
        Activity login = siguiente(20000);
        assertTrue(login instanceof ActivityLogin);
        // Read on the restarted ActivityMain only once the login screen is up, so the splash text
        // already holds its final message.
        assertEquals("Actualización finalizada. Accediendo al sistema", ((TextView) reinicio.findViewById(R.id.tv_Splashscreen)).getText().toString());
        ListView usuarios = login.findViewById(R.id.lv_Usuarios);
        // Three users are expected from the server, with Bruno in the second row (position 1).
        assertEquals(3, usuarios.getAdapter().getCount());
        assertEquals("Bruno", ((TextView) usuarios.getAdapter().getView(1, null, usuarios).findViewById(R.id.tv_NombrePersona)).getText().toString());
    }

    @Test
    public void laPrimeraVezSinWifiAvisaYContinuarCierra() throws Exception {
        Dispositivo.concederPermisos();
        // Permissions are granted first so the start gets past the permission request; sinRed
        // comes after preparar's Wi-Fi, and the splash is then expected to ask for Wi-Fi.
        Dispositivo.sinRed();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("Conectese a internet por Wifi y abra nuevamente la aplicación.", ((TextView) main.findViewById(R.id.tv_Splashscreen)).getText().toString());
        main.findViewById(R.id.btContinuar).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void masTardeEntraConLoGuardadoOMuestraLasNovedadesDeUnaVersionNueva() throws Exception {
        Dispositivo.concederPermisos();
        // MostrarMejoras runs for the installed version before the first start; the second start
        // differs only in versionCode 2, and that difference is what the test expects to bring up
        // ActivityNovedades instead of ActivityPrincipal. The stored login is user 2 with the hash
        // DBUsuario.Hash(2, "bruno456").
        new RegistroActualizacion(ctx).MostrarMejoras();
        preferencias().edit().putBoolean("PrimeraEjecucion", false).putInt("NombreUsuario", 2).putString("Password", DBUsuario.Hash(2, "bruno456")).apply();
        ActivityController<ActivityMain> primera = Robolectric.buildActivity(ActivityMain.class).setup();
        Activity principal = siguiente(20000);
        assertTrue(principal instanceof ActivityPrincipal);
        assertEquals(2, principal.getIntent().getIntExtra("IDOnline", 0));
        // The first ActivityMain is taken down before the second is built, so the next screen read
        // comes from the new one.
        primera.pause().stop().destroy();

        // Edits the installed package's versionCode in the shadow package manager, so the next
        // start sees a newer version.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 2;
        Robolectric.buildActivity(ActivityMain.class).setup();
        Activity novedades = siguiente(20000);
        assertTrue(novedades instanceof ActivityNovedades);
        // The new version also clears the stored user: 0 is expected, and -1 would only come back
        // if the key were gone.
        assertEquals(0, preferencias().getInt("NombreUsuario", -1));
        // One row is expected per entry of R.array.mejoras.
        assertEquals(ctx.getResources().getStringArray(R.array.mejoras).length, ((ListView) novedades.findViewById(R.id.lv_Novedades)).getAdapter().getCount());
        novedades.findViewById(R.id.bt_NovedadesContinuar).performClick();
        assertTrue(siguiente(1000) instanceof ActivityLogin);
    }

    @Test
    public void elIngresoPideLaContraseñaDelUsuarioElegidoYLaRecuerda() throws Exception {
        // Fills the user table without going through ActivityMain; the wait holds once all three
        // rows are stored.
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> new DBUsuario(ctx).ConsultarTodos().size() == 3, 20000));
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ListView usuarios = login.findViewById(R.id.lv_Usuarios);
        // Position 1 picks the second user, id 2 as the IDOnline extra below shows; the password
        // screen is read at once with Dispositivo.siguiente, without waiting.
        usuarios.performItemClick(null, 1, 0);
        Activity clave = Dispositivo.siguiente();
        assertEquals("Bruno Díaz", ((TextView) clave.findViewById(R.id.tv_UsuarioLoginNombrePersona)).getText().toString());
        assertEquals("bdiaz", ((TextView) clave.findViewById(R.id.tv_UsuarioLoginNombre)).getText().toString());
        assertNotNull(((ImageView) clave.findViewById(R.id.img_UsuarioLogin)).getDrawable());

        ((TextView) clave.findViewById(R.id.et_UsuarioPassword)).setText("otra");
        clave.findViewById(R.id.btn_UsuarioLoginIngresar).performClick();
        // A wrong password leaves the screen open and shows this toast.
        assertEquals("Contraseña no válida", ShadowToast.getTextOfLatestToast());
        ((TextView) clave.findViewById(R.id.et_UsuarioPassword)).setText("bruno456 ");
        // The password typed just above ends in a space and still logs in; the stored hash below
        // equals Hash(2, "bruno456") with no space.
        clave.findViewById(R.id.btn_UsuarioLoginIngresar).performClick();
        // Read from the shadow application's started-activity queue rather than built, so only the
        // intent is checked.
        Intent principal = shadowOf(Dispositivo.app()).getNextStartedActivity();
        assertEquals(ActivityPrincipal.class.getName(), principal.getComponent().getClassName());
        assertEquals(2, principal.getIntExtra("IDOnline", 0));
        // The successful login is remembered: user 2 and the hash of its password, which a later
        // start uses to enter without asking.
        assertEquals(2, preferencias().getInt("NombreUsuario", 0));
        assertEquals(DBUsuario.Hash(2, "bruno456"), preferencias().getString("Password", ""));
    }
}
