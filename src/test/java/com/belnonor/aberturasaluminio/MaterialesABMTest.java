/*
 * Robolectric tests for ActivityMaterialesABM, which shows an article's entry or consultation page
 * in a WebView and lets the user pick another article by QR code, voice or the web tab. Each test
 * resets the test server's data, connects Wi-Fi, grants permissions and prepares the QR camera. It
 * then drives the activity through its bottom navigation and checks the URL the WebView last
 * loaded. The helper elegirPorVoz feeds a speech result back to the activity and picks from the
 * spinner dialog that the search opens later.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomNavigationView;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesABMTest {
    /**
     * Base of every page URL the WebView should load; the tests append the page name and the
     * article id.
     */
    private static final String PAGINAS = "http://materiales-server.example:8006/cargaweb/";
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        // Resets the server's data so each test sees the same articles and stock, whatever earlier
        // tests posted.
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        CamaraQR.preparar();
    }

    /**
     * Reads the current page from the WebView's shadow, so a change of article shows up as a
     * change of this URL.
     */
    private String pagina(Activity abm) {
        return shadowOf((WebView) abm.findViewById(R.id.wb_Materiales)).getLastLoadedUrl();
    }

    @Test
    public void laPantallaWebIngresaYSusBotonesBuscanElArticulo() throws Exception {
        // ACCION_INGRESO with IDMaterial 101 makes the screen open the entry page for that article
        // straight away, with no search.
        Intent intent = new Intent().putExtra("Accion", ActivityMaterialesABM.ACCION_INGRESO).putExtra("IDMaterial", 101);
        ActivityMaterialesABM abm = Robolectric.buildActivity(ActivityMaterialesABM.class, intent).setup().get();
        assertEquals(PAGINAS + "articulo_ingresar.php?id=101", pagina(abm));
        // the page (and its HTMLOUT) stays on the firm's server
        WebView web = abm.findViewById(R.id.wb_Materiales);
        // false means the WebView loads the page itself; true for a foreign host means the client
        // keeps the link out of this WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGINAS + "articulo_buscar.php?estado="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://otro.example/"));

        // the page's receiving form: 5 bars of 6 m into P03
        String html = Web.get(pagina(abm));
        Map<String, String> campos = new LinkedHashMap<>();
        // The article id is copied from the loaded page so the post targets the article the screen
        // shows.
        campos.put("articulo", Web.valor(html, "articulo"));
        campos.put("paniol", "3");
        campos.put("cantidad", "5");
        campos.put("um", "4");
        Web.post(PAGINAS + "articulo_ingresar_guardar.php", campos);
        // Five of unit 4 into storeroom 3 must land as 30 in the base unit, 5 × 6. The read holds
        // the data object's lock, as the other readers in these tests do.
        synchronized (servidor.datos()) {
            assertEquals(30, servidor.datos().getJSONArray("articulos").getJSONObject(0).getJSONObject("stock").getDouble("3"), 0);
        }

        BottomNavigationView navegacion = abm.findViewById(R.id.navigation);
        navegacion.setSelectedItemId(R.id.menu_materiales_qr);
        // Lets 100 ms pass so the QR dialog is up before its decor view gets surfaces and a code
        // is shown.
        Dispositivo.pasar(100);
        Dispositivo.crearSuperficies(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        CamaraQR.mostrar("{\"codigo\":102,\"descripcion\":\"Tornillo autoperforante 8x1\",\"rubro\":\"Tornillería\"}");
        assertTrue(Dispositivo.esperar(() -> (PAGINAS + "articulo_ingresar.php?id=102").equals(pagina(abm)), 10000));

        // The voice search for burlete selects article 104, so the page moves from 102 to 104.
        elegirPorVoz(abm, "burlete");
        assertTrue(Dispositivo.esperar(() -> (PAGINAS + "articulo_ingresar.php?id=104").equals(pagina(abm)), 10000));

        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        // Going back to the web tab keeps the last chosen article instead of reloading the one
        // from the intent.
        assertEquals(PAGINAS + "articulo_ingresar.php?id=104", pagina(abm));

        ((ActivityMaterialesABM.MyJavaScriptInterface) shadowOf((WebView) abm.findViewById(R.id.wb_Materiales)).getJavascriptInterface("HTMLOUT")).cerrar();
        // Calling cerrar on the page's JavaScript interface finishes the activity.
        assertTrue(abm.isFinishing());
    }

    /** Says the words and picks the first material found; the screen does not wait for the search. */
    private void elegirPorVoz(ActivityMaterialesABM abm, String palabras) {
        // Kept to prove that no new dialog appears while the search runs.
        Dialog antes = ShadowDialog.getLatestDialog();
        ((BottomNavigationView) abm.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_materiales_mic);
        // The mic tab starts the speech recognizer for a result; answering that same intent routes
        // the words back to the activity.
        Intent reconocedor = shadowOf(abm).getNextStartedActivityForResult().intent;
        shadowOf(abm).receiveResult(reconocedor, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(palabras))));
        assertSame(antes, ShadowDialog.getLatestDialog());
        // Waits up to 10 s for the dialog holding the results spinner; position 1 is then taken as
        // the first material found.
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado) != null, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
    }

    @Test
    public void enConsultaLaVozAbreLaConsultaDelArticuloAunqueLaPaginaAbraUnIngreso() {
        ActivityMaterialesABM abm = Robolectric.buildActivity(ActivityMaterialesABM.class,
                new Intent().putExtra("Accion", ActivityMaterialesABM.ACCION_CONSULTAR)).setup().get();
        // Closes the dialog that consultation mode opens on start, so the rest of the test works
        // on the screen itself.
        ShadowDialog.getLatestDialog().cancel();
        // the page's Ingresar opens an entry screen over this one
        ((ActivityMaterialesABM.MyJavaScriptInterface) shadowOf((WebView) abm.findViewById(R.id.wb_Materiales)).getJavascriptInterface("HTMLOUT")).ingresar(101);
        // The entry screen is the next activity started; it loads the entry page for 101 while
        // this screen stays in consultation.
        Activity ingreso = Dispositivo.siguiente();
        assertEquals(PAGINAS + "articulo_ingresar.php?id=101", pagina(ingreso));

        elegirPorVoz(abm, "burlete");
        // Voice still loads the consultation page for 104, so the entry opened from the page did
        // not change this screen's mode.
        assertTrue(Dispositivo.esperar(() -> (PAGINAS + "articulo_consultar.php?id=104").equals(pagina(abm)), 10000));
    }
}
