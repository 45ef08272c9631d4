/*
 * Checks the employees list and the statistics screen that a fingerprint unlocks. Before every
 * test, preparar starts Servidor, calls reiniciar, joins Wi-Fi "Casa" and grants permissions.
 * abrir builds either screen with the user's id, and lector reaches Robolectric's
 * ShadowFingerprintManager for the context's FingerprintManager, so a test sets the hardware and
 * enrolled fingers before opening the screen and then fires a failed or successful reading. The
 * statistics test also writes visits and contacts into the server's JSON data, which the loaded
 * page is expected to count per user.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class EmpleadosEstadisticasTest {
    private final Context ctx = Dispositivo.app();
    /**
     * Kept from preparar so a test can edit the data the server holds.
     */
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
    }

    // ActivityPrincipal opens both screens with the user's id
    private <T extends android.app.Activity> T abrir(Class<T> pantalla) {
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(pantalla, new Intent(ctx, pantalla).putExtra("IDUsuario", Integer.valueOf(1))).setup().get();
    }

    private ShadowFingerprintManager lector() {
        // The shadow of the FingerprintManager that ctx returns; settings made on it are read when
        // a screen is opened afterwards.
        return Shadow.extract(ctx.getSystemService(FingerprintManager.class));
    }

    @Test
    public void muestraLosEmpleadosConNombreYFoto() {
        ActivityEmpleados empleados = abrir(ActivityEmpleados.class);
        ListView lv = (ListView) empleados.findViewById(R.id.lvEmpleados);
        // The list is filled after setup returns, so the test waits up to 5 s for its three rows.
        assertTrue(Dispositivo.esperar(() -> lv.getChildCount() == 3, 5000));
        String[] nombres = {"Julio Pérez", "Marta Sosa", "Raúl Funes"};
        for (int i = 0; i < 3; i++) {
            View fila = lv.getChildAt(i);
            assertEquals(nombres[i], ((TextView) fila.findViewById(R.id.tv_NombrePersona)).getText().toString());
            // Each photo is expected to be scaled to 96 px wide.
            assertEquals(96, ((BitmapDrawable) ((ImageView) fila.findViewById(R.id.img_Usuario)).getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void laHuellaReconocidaDesbloqueaLasEstadisticas() throws Exception {
        // The data is edited while holding the lock of the data object, so the edits don't
        // interleave with other code that synchronizes on it.
        synchronized (servidor.datos()) {
            JSONObject datos = servidor.datos();
            // User "1" gets visits 1 and 2 and user "2" gets visit 3; the contacts go one to visit
            // 2 and two to visit 3. So user 1 counts 2 visits and 1 contact, user 2 counts 1 and
            // 2, and user 3 counts none, as the rows checked below expect.
            datos.getJSONArray("visitas").put(new JSONObject().put("id", 1).put("usuario", "1"))
                    .put(new JSONObject().put("id", 2).put("usuario", "1")).put(new JSONObject().put("id", 3).put("usuario", "2"));
            datos.getJSONArray("contactos").put(new JSONObject().put("id", 1).put("visita", "2"))
                    .put(new JSONObject().put("id", 2).put("visita", "3")).put(new JSONObject().put("id", 3).put("visita", "3"));
        }
        lector().setIsHardwareDetected(true);
        // Hardware present and one enrolled finger, so the screen is expected to start listening
        // rather than explain why it is locked.
        lector().setDefaultFingerprints(1);
        ActivityEstadisticas estadisticas = abrir(ActivityEstadisticas.class);
        TextView bloqueo = (TextView) estadisticas.findViewById(R.id.tvEstadisticasBloqueo);
        WebView pagina = (WebView) estadisticas.findViewById(R.id.wvEstadisticas);
        // The screen opens locked, with the page hidden until a finger is recognised.
        assertTrue(bloqueo.getText().toString().startsWith("Módulo bloqueado."));

        lector().authenticationFails();
        // The shadow's callback is delivered once the main looper runs, so the test lets 100 ms
        // pass before checking the toast.
        Dispositivo.pasar(100);
        assertEquals("Falló la autenticación de la huella digital.", ShadowToast.getTextOfLatestToast());
        assertTrue(bloqueo.isShown());
        assertFalse(pagina.isShown());

        // A recognised finger hides the lock text and shows the page.
        lector().authenticationSucceeds();
        Dispositivo.pasar(100);
        assertFalse(bloqueo.isShown());
        assertTrue(pagina.isShown());
        // The URL the WebView last loaded is opened with java.net.URL to read the same HTML.
        String url = shadowOf(pagina).getLastLoadedUrl();
        assertNotNull(url);
        try (InputStream entrada = new URL(url).openStream()) {
            String html = new Scanner(entrada, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // Each row holds a user's name, then visit count, then contact count.
            assertTrue(html, html.contains("<td>Ana Gómez</td><td>2</td><td>1</td>"));
            assertTrue(html, html.contains("<td>Bruno Díaz</td><td>1</td><td>2</td>"));
            assertTrue(html, html.contains("<td>Carla Ruiz</td><td>0</td><td>0</td>"));
        }
    }

    @Test
    public void sinLectorOSinHuellasQuedaBloqueadoYDicePorQue() {
        // No hardware was set on the shadow, so this screen reports that there is no reader.
        ActivityEstadisticas sinLector = abrir(ActivityEstadisticas.class);
        assertEquals("Módulo bloqueado.\nEste dispositivo no tiene lector de huellas digitales.",
                ((TextView) sinLector.findViewById(R.id.tvEstadisticasBloqueo)).getText().toString());

        lector().setIsHardwareDetected(true);
        // Hardware without enrolled fingers gives the second reason.
        ActivityEstadisticas sinHuellas = abrir(ActivityEstadisticas.class);
        assertEquals("Módulo bloqueado.\nNo hay huellas digitales registradas en el dispositivo.",
                ((TextView) sinHuellas.findViewById(R.id.tvEstadisticasBloqueo)).getText().toString());
        try {
            // With no fingers enrolled the screen is not expected to listen, so the shadow throws
            // IllegalStateException; reaching fail means it did listen.
            lector().authenticationSucceeds();
            fail("the screen listens for a finger that can't be enrolled");
        } catch (IllegalStateException ningunaEscucha) {
            // The page must stay hidden when no reading can unlock it.
            assertFalse(sinHuellas.findViewById(R.id.wvEstadisticas).isShown());
        }
    }
}
