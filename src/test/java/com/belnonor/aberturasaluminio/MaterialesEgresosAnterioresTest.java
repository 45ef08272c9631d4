/*
 * Robolectric tests for ActivityMaterialesEgreso2 and ActivityMaterialesEgreso3, against the same
 * simulated server and QR camera, reusing MaterialesEgresoTest's helpers. These screens read codes
 * in dialogs on the screen itself rather than in a separate activity. The helpers wait for each
 * next dialog, egress 3 m of article 101 from storeroom 2, and make one save fail before a second
 * save succeeds. That success is checked through stock and the first movement. The last test fills
 * egreso2 from server web pages by calling their JavaScript interface directly.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static com.belnonor.aberturasaluminio.MaterialesEgresoTest.OPERARIO;
import static com.belnonor.aberturasaluminio.MaterialesEgresoTest.VENTA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two older egreso screens, which nothing starts, started directly. */
@RunWith(Corredor.class)
public class MaterialesEgresosAnterioresTest {
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        CamaraQR.preparar();
    }

    // The dialog that shows once the one before it is gone, with its camera on
    private Dialog siguienteDialogo(Dialog anterior) {
        // Waits until the newest dialog is a different one and is showing; passing null accepts
        // any first dialog.
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Surfaces are created on the new dialog's window so its camera view can run.
        Dispositivo.crearSuperficies(dialogo.getWindow().getDecorView());
        return dialogo;
    }

    private boolean dice(Dialog dialogo, int id, String texto) {
        // An exact, whole-text match, so prefixes such as "Usuario: " must be included.
        return ((TextView) dialogo.findViewById(id)).getText().toString().equals(texto);
    }

    // The article dialog (AlertEgreso) with article 101's storerooms: 3 m from the second one
    private void egresarDelSegundoPanol(Dialog articulo) {
        // Waits up to 10 s for the second storeroom row to appear before typing into it.
        assertTrue(Dispositivo.esperar(() -> articulo.findViewById(R.id.llMaterialesInvetariarP2).isShown(), 10000));
        assertTrue(dice(articulo, R.id.tvMaterialesEgresarPaniol2, "P02-Pañol de obra"));
        ((EditText) articulo.findViewById(R.id.etMaterialesEgresarCantidad2)).setText("3");
        articulo.findViewById(R.id.btMaterialesEgresarGuardar).performClick();
    }

    // A save the server fails: the screen says so and stays, to be saved again
    private void noGuardado(Activity pantalla, Runnable guardar) throws Exception {
        MaterialesEgresoTest.conServidorEnError(servidor, "/cargaweb/egreso_guardar.php", () -> {
            guardar.run();
            assertTrue(Dispositivo.esperar(() -> "Error al guardar el egreso. Vuelva a intentarlo.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        Dispositivo.pasar(2000);
        // Two simulated seconds after the error, the screen must still be open, so its list can be
        // saved again.
        assertFalse(pantalla.isFinishing());
    }

    private void guardado(Activity pantalla, String operario) throws Exception {
        assertTrue(Dispositivo.esperar(pantalla::isFinishing, 10000));
        // A successful save leaves 9 in storeroom 2 and a first movement whose operator and sale,
        // joined, read as, e.g., "8 501".
        assertEquals(9, MaterialesEgresoTest.stock(servidor, 101, 2), 0);
        JSONObject movimiento = MaterialesEgresoTest.datos(servidor, "movimientos").getJSONObject(0);
        assertEquals(operario + " 501", movimiento.getInt("operario") + " " + movimiento.getInt("venta"));
    }

    @Test
    public void egreso2LeeOperarioYVentaPorQrYEgresaElArticuloDelDialogo() throws Exception {
        // the first time, the camera is asked for: it starts once granted
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        ActivityMaterialesEgreso2 egreso = Robolectric.buildActivity(ActivityMaterialesEgreso2.class).setup().get();
        Dialog qr = siguienteDialogo(null);
        CamaraQR.mostrar(OPERARIO);
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        // Egreso2 uses request code 100 for the camera, where egreso4 uses 1.
        egreso.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Egreso2 shows the QR payload's user name, while egreso3 shows the full name.
        assertTrue(Dispositivo.esperar(() -> dice(qr, R.id.tvMaterialesEgresoUsuario, "Usuario: msosa"), 5000));
        CamaraQR.mostrar(VENTA);
        assertTrue(Dispositivo.esperar(() -> dice(qr, R.id.tvMaterialesEgresoVenta, "Venta: V-0001-00001234"), 5000));
        // the camera still sees the codes on the next frames: one article dialog opens
        CamaraQR.mostrar(VENTA);
        CamaraQR.mostrar(VENTA);
        Dialog articulo = siguienteDialogo(qr);
        Dispositivo.pasar(1500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("msosa\nV-0001-00001234", ((TextView) egreso.findViewById(R.id.tvUsuarioVenta)).getText().toString());

        CamaraQR.mostrar("{\"codigo\":101}");
        egresarDelSegundoPanol(articulo);
        // Whatever dialog opens after the article is saved is closed, which brings the screen's
        // list back.
        siguienteDialogo(articulo).dismiss();
        assertEquals("[AL-2020, Perfil aluminio 20x20, Cantidad: 3-Metro ]",
                MaterialesEgresoTest.fila((ListView) egreso.findViewById(R.id.lvMaterialesEgreso), 0).toString());
        noGuardado(egreso, () -> {
            // Egreso2 asks for confirmation before it saves, while egreso3 saves on the button
            // alone.
            egreso.findViewById(R.id.fabMaterialesEgresoGuardar).performClick();
            MaterialesEgresoTest.aceptar(ShadowDialog.getLatestDialog());
        });
        egreso.findViewById(R.id.fabMaterialesEgresoGuardar).performClick();
        MaterialesEgresoTest.aceptar(ShadowDialog.getLatestDialog());
        guardado(egreso, "8");
    }

    @Test
    public void egreso3LeeOperarioVentaYArticuloPorQrYEgresa() throws Exception {
        ActivityMaterialesEgreso3 egreso = Robolectric.buildActivity(ActivityMaterialesEgreso3.class).setup().get();
        Dialog qr = siguienteDialogo(null);
        CamaraQR.mostrar(OPERARIO);
        assertTrue(Dispositivo.esperar(() -> dice(qr, R.id.tvMaterialesEgreso3Usuario, "Usuario: Marta Sosa"), 5000));
        CamaraQR.mostrar(VENTA);
        CamaraQR.mostrar("{\"codigo\":101}");
        Dialog articulo = siguienteDialogo(qr);
        assertEquals("Marta Sosa\nV-0001-00001234", ((TextView) egreso.findViewById(R.id.tvUsuarioVenta)).getText().toString());

        egresarDelSegundoPanol(articulo);
        siguienteDialogo(articulo).dismiss();
        assertEquals("[AL-2020, Perfil aluminio 20x20, Cantidad: 3-Metro ]",
                MaterialesEgresoTest.fila((ListView) egreso.findViewById(R.id.lvMaterialesEgreso), 0).toString());
        noGuardado(egreso, () -> egreso.findViewById(R.id.fabMaterialesEgreso3Guardar).performClick());
        egreso.findViewById(R.id.fabMaterialesEgreso3Guardar).performClick();
        guardado(egreso, "8");
    }

    @Test
    public void egreso3ConUnArticuloSinUnidadBaseAvisaYCierra() throws Exception {
        synchronized (servidor.datos()) {
            servidor.datos().getJSONArray("articulos").getJSONObject(0).getJSONArray("unidades").getJSONObject(0).put("factor", 2);
        }
        ActivityMaterialesEgreso3 egreso = Robolectric.buildActivity(ActivityMaterialesEgreso3.class).setup().get();
        siguienteDialogo(null);
        CamaraQR.mostrar(OPERARIO);
        CamaraQR.mostrar(VENTA);
        CamaraQR.mostrar("{\"codigo\":101}");
        // With no base unit, egreso3 finishes on its own and leaves the error toast.
        assertTrue(Dispositivo.esperar(egreso::isFinishing, 10000));
        assertEquals("Error UM BASE no disponible", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView web(View vista) {
        if (vista instanceof WebView) return (WebView) vista;
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            WebView web = web(((ViewGroup) vista).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    @Test
    public void egreso2TomaOperarioVentaYArticuloDeLasPaginasWeb() throws Exception {
        ActivityController<ActivityMaterialesEgreso2> controlador = Robolectric.buildActivity(ActivityMaterialesEgreso2.class).setup();
        ActivityMaterialesEgreso2 egreso = controlador.get();
        ((AlertDialog) siguienteDialogo(null)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BottomNavigationView navegacion = egreso.findViewById(R.id.navigation);
        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        WebView cabecera = web(siguienteDialogo(null).getWindow().getDecorView());
        // Web.get fetches the page the header WebView last loaded, and it must list the sale and
        // the operator as options.
        String pagina = Web.get(shadowOf(cabecera).getLastLoadedUrl());
        assertTrue(pagina.contains("<option value=\"501\">V-0001-00001234</option>") && pagina.contains("<option value=\"8\">Marta Sosa</option>"));
        ((ActivityMaterialesEgreso2.MyJavaScriptInterface) shadowOf(cabecera).getJavascriptInterface("HTMLOUT")).getCabecera(501, "V-0001-00001234", 8);
        Dispositivo.pasar(100);

        // Selecting the web item a second time, now that the header is set, opens the article
        // page.
        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        WebView item = web(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String direccion = shadowOf(item).getLastLoadedUrl();
        assertTrue(Web.get(direccion).contains("<a href=\"egreso_item.php?id=101\">AL-2020 - Perfil aluminio 20x20</a>"));
        // The article's own page, reached with id=101, lists 2 as the value of its first storeroom
        // field.
        pagina = Web.get(direccion + "?id=101");
        assertEquals("2", Web.valor(pagina, "paniol_1"));
        ((ActivityMaterialesEgreso2.MyJavaScriptInterface) shadowOf(item).getJavascriptInterface("HTMLOUT")).getItem(101, Web.valor(pagina, "codigo"),
                Web.valor(pagina, "descripcion"), Web.valor(pagina, "imagen"), "2", "3", Web.valor(pagina, "rubro"), "Metro", "3");
        assertEquals("[AL-2020, Perfil aluminio 20x20, Cantidad: 3-Metro ]",
                MaterialesEgresoTest.fila((ListView) egreso.findViewById(R.id.lvMaterialesEgreso), 0).toString());
        egreso.findViewById(R.id.fabMaterialesEgresoGuardar).performClick();
        MaterialesEgresoTest.aceptar(ShadowDialog.getLatestDialog());
        guardado(egreso, "8");
        // The activity is taken through pause, stop and destroy once the save has been checked.
        controlador.pause().stop().destroy();
    }
}
