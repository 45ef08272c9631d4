/*
 * Robolectric tests for ActivityMaterialesABMDrawerNav, the article detail screen with stock per
 * storeroom, a side menu of actions and a type slider. Opened for consultation, it finds the
 * article by QR code, text or voice; opened to show one article, it loads that article straight
 * away. Each test starts from the server's reset data and waits for the total row and the name to
 * appear. Only then does it check texts, band colours and the intents the menu starts. Several
 * helpers are static, and articulo is also used by MaterialesAgregarTest.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesDetalleTest {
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

    /** A copy of the stand-in server's article, as it holds it now. */
    static JSONObject articulo(int id) throws Exception {
        // Being static, it reaches the server through Servidor.iniciar, the same call each test's
        // setup makes, rather than through a test's field.
        JSONObject datos = Servidor.iniciar().datos();
        synchronized (datos) {
            // Articles sit in id order from 101, so id 104 is index 3; the toString round trip
            // gives a copy that later requests cannot change and that callers cannot use to change
            // the server.
            return new JSONObject(datos.getJSONArray("articulos").getJSONObject(id - 101).toString());
        }
    }

    /** Takes the article's units out of the stand-in's data: what reads them then answers an error. */
    static void quitarUnidades(int id) throws Exception {
        JSONObject datos = Servidor.iniciar().datos();
        synchronized (datos) {
            // Same index rule as articulo; the change is made in place, under the data lock.
            datos.getJSONArray("articulos").getJSONObject(id - 101).remove("unidades");
        }
    }

    /** The screen as the materials menu (Accion 0) or a list (Accion 3 with the article) opens it. */
    static ActivityMaterialesABMDrawerNav abrir(int accion, int id) {
        Intent intent = new Intent(Dispositivo.app(), ActivityMaterialesABMDrawerNav.class).putExtra("Accion", accion);
        // For an id above 0 the extras follow a list's call: empty Nombre, null Rubro and Estado
        // 0; otherwise only Accion is sent.
        if (id > 0) intent.putExtra("IDMaterial", id).putExtra("Nombre", "").putExtra("Rubro", (String) null).putExtra("Estado", 0);
        return Robolectric.buildActivity(ActivityMaterialesABMDrawerNav.class, intent).setup().get();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean cargado(Activity a, String nombre) {
        // Loaded means the total row is visible and the name line starts with the code, for
        // example TO-0408 for article 102.
        return a.findViewById(R.id.rlMaterialesVerPaniolLineaTotal).isShown() && texto(a, R.id.tvMaterialesVerNombre).startsWith(nombre);
    }

    /** The band drawable the total row shows. */
    private static int banda(Activity a) {
        // Compares drawables by the resource id they were created from, which is what the colour
        // checks rely on.
        return shadowOf(a.findViewById(R.id.rlMaterialesVerPaniolLineaTotal).getBackground()).getCreatedFromResId();
    }

    static void elegirDelMenu(Activity a, int item) {
        NavigationView menu = a.findViewById(R.id.nav_view);
        // Fails first if the item is hidden, so a test cannot run an action the menu would not
        // offer.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        // Runs the item's action as a tap would, then lets 100 ms pass for whatever it opens.
        menu.getMenu().performIdentifierAction(item, 0);
        Dispositivo.pasar(100);
    }

    @Test
    public void buscaPorQrYMuestraElStockPorPanolEnLaUnidadElegida() throws Exception {
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_CONSULTAR, 0);
        Dispositivo.pasar(100);
        // The QR dialog's view needs surfaces before the camera can show a code.
        Dispositivo.crearSuperficies(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        CamaraQR.mostrar("{\"codigo\":102}");
        // Allows up to 20 s for the QR lookup and the article download.
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "TO-0408"), 20000));
        assertEquals("TO-0408 - Tornillo autoperforante 8x1", texto(detalle, R.id.tvMaterialesVerNombre));
        assertEquals("Tornillería", texto(detalle, R.id.tvMaterialesVerRubro));
        assertEquals("INVENTARIADO", texto(detalle, R.id.tvMaterialesVerEstado));
        assertEquals("Consumible", texto(detalle, R.id.tvMaterialesVerTipo));
        assertTrue(detalle.findViewById(R.id.ivMaterialesVerImagen).isShown());
        WebView web = detalle.findViewById(R.id.wb_Materiales);
        assertEquals("http://servidor.example:8006/cargaweb/articulo_consultar.php?id=102", shadowOf(web).getLastLoadedUrl());
        // the page (and its HTMLOUT) stays on the firm's server
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://servidor.example:8006/cargaweb/articulo_buscar.php?estado="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://otro.example/"));
        // Storeroom names are split over two lines.
        assertEquals("P01 - Pañol\ncentral", texto(detalle, R.id.tvMaterialesVerPaniolL1Nombre));
        assertEquals("60", texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad));
        assertEquals("12", texto(detalle, R.id.tvMaterialesVerPaniolL2Cantidad));
        // The total of 72 is 60 + 12 in the base unit; with this article's limits the band is red.
        assertEquals("72", texto(detalle, R.id.tvMaterialesVerPaniolTotalCantidad));
        assertEquals(R.drawable.border_roundedtotalrojo, banda(detalle));

        // the figures are in the base unit (Unidad, the second of the article's units); boxes of 6
        assertEquals("Unidad", texto(detalle, R.id.btMaterialesVerPaniolL1UM));
        detalle.findViewById(R.id.btMaterialesVerPaniolL1UM).performClick();
        // Unit 0 is Caja x6, so 60 units show as 10 boxes.
        MaterialesIngresoTest.elegir(0);
        assertEquals("10", texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad));
        assertEquals("Caja x6\n(x6 Unidad)", texto(detalle, R.id.btMaterialesVerPaniolL1UM));
        detalle.findViewById(R.id.btMaterialesVerPaniolTotalUM).performClick();
        MaterialesIngresoTest.elegir(0);
        // The total row has its own unit: 72 / 6 = 12 boxes, while row 1 keeps its own choice.
        assertEquals("12", texto(detalle, R.id.tvMaterialesVerPaniolTotalCantidad));
        detalle.findViewById(R.id.btMaterialesVerPaniolL1UM).performClick();
        MaterialesIngresoTest.elegir(1);
        // Back on unit 1, Unidad, row 1 shows 60 again.
        assertEquals("60", texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad));
    }

    @Test
    public void buscaPorTextoYPorVoz() {
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_CONSULTAR, 0);
        ShadowDialog.getLatestDialog().cancel();
        BottomNavigationView navegacion = detalle.findViewById(R.id.navigation);

        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        ((EditText) detalle.findViewById(R.id.etMaterialesABMBuscar)).setText("silicona");
        detalle.findViewById(R.id.btMaterialesABMBuscar).performClick();
        // The text search opens a dialog with a results spinner; position 1 picks the first
        // material found.
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado) != null, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "SI-0300"), 20000));
        assertEquals("3", texto(detalle, R.id.tvMaterialesVerPaniolTotalCantidad));

        navegacion.setSelectedItemId(R.id.menu_materiales_mic);
        // The mic tab starts speech recognition for a result.
        Intent reconocedor = shadowOf(detalle).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reconocedor.getAction());
        Dialog antes = ShadowDialog.getLatestDialog();
        shadowOf(detalle).receiveResult(reconocedor, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("vidrio"))));
        // the screen does not wait for the search: the materials come when it ends
        assertSame(antes, ShadowDialog.getLatestDialog());
        // Waits for a new dialog, the one with the voice results.
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != antes, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "VI-0004"), 20000));
        assertEquals("20", texto(detalle, R.id.tvMaterialesVerPaniolTotalCantidad));
    }

    @Test
    public void laCamaraEmpiezaCuandoSeConcedeElPermiso() throws Exception {
        // With the camera permission denied, the screen must ask for it before scanning.
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_CONSULTAR, 0);
        Dispositivo.pasar(100);
        Dispositivo.crearSuperficies(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(Manifest.permission.CAMERA, shadowOf(detalle).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and replaying the result with the same request code starts the
        // camera, so the code shown next is read.
        detalle.onRequestPermissionsResult(shadowOf(detalle).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        CamaraQR.mostrar("{\"codigo\":106}");
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "VI-0004"), 20000));
    }

    @Test
    public void seCierraAntesDeQueLlegueLaImagenDelArticuloElegido() {
        Intent intent = new Intent(Dispositivo.app(), ActivityMaterialesABMDrawerNav.class).putExtra("Accion", ActivityMaterialesABMDrawerNav.ACCION_CONSULTAR);
        ActivityController<ActivityMaterialesABMDrawerNav> pantalla = Robolectric.buildActivity(ActivityMaterialesABMDrawerNav.class, intent).setup();
        Activity detalle = pantalla.get();
        ShadowDialog.getLatestDialog().cancel();
        ((BottomNavigationView) detalle.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_materiales_web);
        ((EditText) detalle.findViewById(R.id.etMaterialesABMBuscar)).setText("silicona");
        detalle.findViewById(R.id.btMaterialesABMBuscar).performClick();
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado) != null, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        // Runs queued main-thread work so the article's load is under way; the screen is then
        // destroyed and must reach the destroyed state without error.
        shadowOf(Looper.getMainLooper()).idle();
        pantalla.pause().stop().destroy();
        assertTrue(detalle.isDestroyed());
    }

    @Test
    public void conAccion3MuestraElArticuloSinBuscar() {
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, 106);
        // No dialog at all: Accion 3 skips the QR search.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "VI-0004"), 20000));
        assertEquals("Material - Ver", detalle.getTitle().toString());
        // The bottom navigation and the search bar are hidden in this mode.
        assertFalse(detalle.findViewById(R.id.navigation).isShown());
        assertFalse(detalle.findViewById(R.id.llMaterialesABMBuscar).isShown());
        assertEquals("ETIQUETADO", texto(detalle, R.id.tvMaterialesVerEstado));
        assertEquals("S01 - Sector\ncorte", texto(detalle, R.id.tvMaterialesVerPaniolL2Nombre));
        assertEquals("20", texto(detalle, R.id.tvMaterialesVerPaniolTotalCantidad));
    }

    @Test
    public void elMenuLateralAbreLasAccionesDelArticuloYRefrescaElStock() throws Exception {
        ActivityMaterialesABMDrawerNav detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, 101);
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "AL-2020"), 20000));
        NavigationView menu = detalle.findViewById(R.id.nav_view);
        // Preetiquetado is hidden for this article.
        assertFalse(menu.getMenu().findItem(R.id.menu_materiales_preetiquetado).isVisible());

        elegirDelMenu(detalle, R.id.menu_materiales_limitesstock);
        // The limits of article 101 are minimum 10, order point 20 and desired 40.
        assertEquals("Stock mínimo: 10\nPunto de pedido: 20\nStock deseado: 40", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        elegirDelMenu(detalle, R.id.menu_materiales_grafico);
        Intent grafico = shadowOf(detalle).getNextStartedActivity();
        assertEquals(ActivityMaterialesGrafico.class.getName(), grafico.getComponent().getClassName());
        assertEquals(101, grafico.getIntExtra(DataMaterial.IDARTICULO, 0));
        // The chart gets the desired stock, 40, the same value the limits show.
        assertEquals(40, grafico.getDoubleExtra(DataMaterial.STOCKDESEADO, 0), 0);

        elegirDelMenu(detalle, R.id.menu_materiales_editar);
        Intent editar = shadowOf(detalle).getNextStartedActivity();
        assertEquals(ActivityMaterialesAgregar.class.getName(), editar.getComponent().getClassName());
        assertEquals(101, editar.getIntExtra("IDMaterial", 0));
        // editar and editarum start the same form and differ only in the UM extra.
        assertFalse(editar.getBooleanExtra("UM", false));
        elegirDelMenu(detalle, R.id.menu_materiales_editarum);
        assertTrue(shadowOf(detalle).getNextStartedActivity().getBooleanExtra("UM", false));

        elegirDelMenu(detalle, R.id.menu_materiales_inventariado);
        ShadowActivity.IntentForResult inventario = shadowOf(detalle).getNextStartedActivityForResult();
        assertEquals(ActivityMaterialesPreEtInvet.class.getName(), inventario.intent.getComponent().getClassName());
        // Inventory starts ActivityMaterialesPreEtInvet for a result, with Accion 4 and
        // REQ_CODE_INVENTARIAR.
        assertEquals(4, inventario.intent.getIntExtra("Accion", 0));
        assertEquals(101, inventario.intent.getIntExtra("idarticulo", 0));
        assertEquals(ActivityMaterialesABMDrawerNav.REQ_CODE_INVENTARIAR, inventario.requestCode);

        elegirDelMenu(detalle, R.id.menu_materiales_ingresar);
        ShadowActivity.IntentForResult ingreso = shadowOf(detalle).getNextStartedActivityForResult();
        assertEquals(ActivityMaterialesIngreso.class.getName(), ingreso.intent.getComponent().getClassName());
        assertEquals(101, ingreso.intent.getIntExtra("IDMaterial", 0));
        // The entry screen is started for a result under REQ_CODE_MOVIMIENTOINTERNO.
        assertEquals(ActivityMaterialesABMDrawerNav.REQ_CODE_MOVIMIENTOINTERNO, ingreso.requestCode);

        // Mover: 2 bars of 6 m from P01 to P03; back here the stock per storeroom comes again
        elegirDelMenu(detalle, R.id.menu_materiales_mover);
        Activity mover = Dispositivo.abrirParaResultado(detalle);
        assertTrue(Dispositivo.esperar(() -> mover.findViewById(R.id.llMaterialesMovIntP1).isShown(), 10000));
        mover.findViewById(R.id.btMaterialesMovIntPaniolDestino1).performClick();
        // Destination option 2 is P03 and unit option 1 the 6 m bar, so 2 bars move 12 units.
        MaterialesIngresoTest.elegir(2);
        mover.findViewById(R.id.btMaterialesMovIntUM1).performClick();
        MaterialesIngresoTest.elegir(1);
        ((EditText) mover.findViewById(R.id.etMaterialesMovIntCantidad1)).setText("2");
        mover.findViewById(R.id.btMaterialesMovIntGuardar).performClick();
        assertTrue(Dispositivo.esperar(mover::isFinishing, 10000));
        // Handing the mover's result back makes the screen fetch the stock again; row 3 then
        // appears for P03.
        Dispositivo.devolverResultado(detalle, mover);
        assertTrue(Dispositivo.esperar(() -> detalle.findViewById(R.id.rlMaterialesVerPaniolLinea3).isShown(), 10000));
        // P01 drops from 30 to 18 and P03 shows the 12 moved.
        assertEquals("18", texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad));
        assertEquals("P03 - Pañol\nherramientas", texto(detalle, R.id.tvMaterialesVerPaniolL3Nombre));
        assertEquals("12", texto(detalle, R.id.tvMaterialesVerPaniolL3Cantidad));
    }

    @Test
    public void preetiquetaUnArticuloSinEstado() throws Exception {
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, 108);
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "PE-0110"), 20000));
        NavigationView menu = detalle.findViewById(R.id.nav_view);
        // An article with no state offers preetiquetado but not inventariado.
        assertFalse(menu.getMenu().findItem(R.id.menu_materiales_inventariado).isVisible());
        // without an answer from the server the article keeps its state
        String estado = texto(detalle, R.id.tvMaterialesVerEstado);
        // With the preetiquetado request failing, a toast appears and the shown state stays as it
        // was.
        MaterialesEgresoTest.conServidorEnError(servidor, "/cargaweb/articulo_preetiquetar.php", () -> {
            elegirDelMenu(detalle, R.id.menu_materiales_preetiquetado);
            assertTrue(Dispositivo.esperar(() -> "Error al preetiquetar el material.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        assertEquals(estado, texto(detalle, R.id.tvMaterialesVerEstado));
        elegirDelMenu(detalle, R.id.menu_materiales_preetiquetado);
        assertTrue(Dispositivo.esperar(() -> texto(detalle, R.id.tvMaterialesVerEstado).equals("PREETIQUETADO"), 10000));
        // Success sets the server's estado to 1, hides the menu item and leaves no dialog showing.
        assertEquals(1, articulo(108).getInt("estado"));
        assertFalse(menu.getMenu().findItem(R.id.menu_materiales_preetiquetado).isVisible());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void elDeslizadorGuardaElTipo() throws Exception {
        Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, 101);
        assertTrue(Dispositivo.esperar(() -> cargado(detalle, "AL-2020"), 20000));
        assertEquals("Sin devolución", texto(detalle, R.id.tvMaterialesVerTipo));
        // Sliding to the far end switches the type to Con devolución, and the server's tipo
        // becomes 2.
        deslizar(detalle.findViewById(R.id.sbMaterialesTipo), 1f);
        assertEquals("Con devolución", texto(detalle, R.id.tvMaterialesVerTipo));
        assertTrue(Dispositivo.esperar(() -> tipo(101) == 2, 10000));
        detalle.onBackPressed();
        // Back press returns the new type under TIPOMAT.
        assertEquals(2, shadowOf(detalle).getResultIntent().getIntExtra("TIPOMAT", -1));
    }

    private int tipo(int id) {
        // articulo throws checked exceptions; wrapping them unchecked lets tipo be called from a
        // wait condition.
        try {
            return articulo(id).getInt("tipo");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger on the slider at that part of its width, lifted there. */
    static void deslizar(View barra, float donde) {
        // Width minus one keeps the point inside the view: on a 200 px bar, donde 1 gives x 199
        // and donde 0.5 gives 99.5.
        float x = (barra.getWidth() - 1) * donde;
        // Down at time 0 and up at 50 ms on the same spot, y 10, with no meta state.
        barra.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void elTotalSeColoreaSegunLosLimites() {
        // Each pair is an article and the band drawable its total should show, given its stock
        // against its limits.
        int[][] casos = {{105, R.drawable.border_roundedtotalrojo}, {107, R.drawable.border_roundedtotalamarillo},
                {106, R.drawable.border_roundedtotalverde}, {103, R.drawable.border_roundedtotalazul}};
        for (int[] caso : casos) {
            Activity detalle = abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, caso[0]);
            assertTrue(Dispositivo.esperar(() -> detalle.findViewById(R.id.rlMaterialesVerPaniolLineaTotal).isShown(), 20000));
            // The message names the article, so a failure shows which case broke.
            assertEquals("article " + caso[0], caso[1], banda(detalle));
        }
    }
}
