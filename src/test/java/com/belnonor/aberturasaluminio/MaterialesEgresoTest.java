/*
 * Robolectric tests that drive ActivityMaterialesEgreso4 against the simulated server and then
 * check the data the server stored. A QR screen opened from the bottom bar is shown codes through
 * CamaraQR and hands its result back to egreso. Egreso then opens an article dialog, whose
 * quantities become list rows, and the save button posts them. Before each test, preparar resets
 * the server and device state. The static helpers (conServidorEnError, datos, stock, fila, firmar,
 * aceptar, esFirma) are also used by MaterialesEgresosAnterioresTest.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import inicio.Corredor;
import inicio.Dispositivo;
import inicio.Inicio;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesEgresoTest {
    /**
     * Camera payloads for an operator and a sale, also imported by the other egreso test; their
     * numbers (operator 8, sale 501) are what the saved movements must carry.
     */
    static final String OPERARIO = "{\"cu\":\"8\",\"nombreusuario\":\"msosa\"}", VENTA = "{\"cv\":501,\"nv\":\"V-0001-00001234\"}";
    private Servidor servidor;
    private ActivityMaterialesEgreso4 egreso;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        // Resetting before every test is what lets later asserts count on fixed data, such as
        // exactly two prestamos existing before a save or the new movement being at index 0.
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        CamaraQR.preparar();
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so a lambda passed to conServidorEnError
     * can call helpers that declare throws Exception.
     */
    interface Pasos {
        void correr() throws Exception;
    }

    /** Runs the steps while the server answers the path with an error (HTTP 500), as a failing server does. */
    static void conServidorEnError(Servidor servidor, String ruta, Pasos pasos) throws Exception {
        // Servidor offers only agregarRuta, so the current handler is read from the private rutas
        // map by reflection; original is null if the path had none.
        Field campo = Servidor.class.getDeclaredField("rutas");
        campo.setAccessible(true);
        @SuppressWarnings("unchecked")
        Servidor.Manejador original = ((Map<String, Servidor.Manejador>) campo.get(servidor)).get(ruta);
        // While pasos runs, every request to this path gets status 500 with an empty plain-text
        // body.
        servidor.agregarRuta(ruta, p -> new Servidor.Respuesta(500, "text/plain", new byte[0]));
        try {
            pasos.correr();
        } finally {
            // Put back in finally, so a failed assertion inside pasos still leaves the normal
            // handler for anything that runs afterwards.
            servidor.agregarRuta(ruta, original);
        }
    }

    static JSONArray datos(Servidor servidor, String clave) throws Exception {
        // Locks the same object the tests lock when they edit the data. The string round trip
        // returns a detached copy, so later server changes don't alter what the caller reads.
        synchronized (servidor.datos()) {
            return new JSONArray(servidor.datos().getJSONArray(clave).toString());
        }
    }

    static double stock(Servidor servidor, int articulo, int panol) throws Exception {
        // Finds the article by position, not by code: code 101 is index 0 and 103 is index 2, so
        // the array must hold consecutive codes from 101. The stock object is keyed by storeroom
        // number as text, and a missing key gives 0; stock(servidor, 101, 2) reads
        // articulos[0].stock["2"].
        return datos(servidor, "articulos").getJSONObject(articulo - 101).getJSONObject("stock").optDouble(String.valueOf(panol), 0);
    }

    /** The QR screen the bottom bar opens, its camera on in automatic mode. */
    private Activity abrirQR() {
        ((BottomNavigationView) egreso.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_materiales_qr);
        Activity qr = Dispositivo.abrirParaResultado(egreso);
        qr.findViewById(R.id.tbMaterialesEgresoQRAutomatico).performClick();
        Dispositivo.crearSuperficies(qr.getWindow().getDecorView());
        return qr;
    }

    /** The QR screen shown the codes until it hands its result back. */
    private void leerQR(String... codigos) throws Exception {
        Activity qr = abrirQR();
        for (String codigo : codigos) {
            CamaraQR.mostrar(codigo);
            // Each code gets one second of simulated time before the next one is shown.
            Dispositivo.pasar(1000);
        }
        // The QR screen closes by itself once it has all it needs; esperar polls for up to 10000
        // ms and the test fails if it never finishes.
        assertTrue(Dispositivo.esperar(qr::isFinishing, 10000));
        // Only after the finished screen's result is handed to egreso does egreso act on the
        // codes, for example by opening the article dialog.
        Dispositivo.devolverResultado(egreso, qr);
    }

    /** The article dialog that opens: the quantity typed in a storeroom's row, then Guardar. */
    private void egresar(int fila, String cantidad) {
        egresar(ShadowDialog.getLatestDialog(), fila, cantidad);
    }

    private void egresar(Dialog dialogo, int fila, String cantidad) {
        // fila is 1-based: 1 selects the first storeroom's quantity field and 2 the second; any
        // other value throws ArrayIndexOutOfBoundsException.
        int[] cantidades = {R.id.etMaterialesEgresar2Cantidad1, R.id.etMaterialesEgresar2Cantidad2};
        ((EditText) dialogo.findViewById(cantidades[fila - 1])).setText(cantidad);
        dialogo.findViewById(R.id.btMaterialesEgresar2Guardar).performClick();
        // Lets the click's effects (a toast, a new list row) run before the caller asserts on
        // them.
        Dispositivo.pasar(200);
    }

    static List<String> fila(ListView lista, int posicion) {
        Dispositivo.pasar(200);
        // getChildAt counts only the rows currently laid out, so posicion must be a visible row;
        // the texts come back in view order, e.g. code, description, quantity.
        return Inicio.textos(lista.getChildAt(posicion));
    }

    /** Draws a stroke on the signature pad of the dialog showing. */
    static void firmar(Dialog dialogo) {
        Dispositivo.pasar(100);
        // The drawing surface is the first child of the signature container.
        View pad = ((ViewGroup) dialogo.findViewById(R.id.llMaterialesEgresoFirma)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Ten moves of 15 px across and 5 px down take the stroke from (20,20) to (170,70) at i =
        // 10, the same point where ACTION_UP is sent.
        for (int i = 1; i <= 10; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 5 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 170, 70, 0));
    }

    static void aceptar(Dialog dialogo) {
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dispositivo.pasar(100);
    }

    static void esFirma(String base64) {
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, so a bad signature fails
        // on the next line with a NullPointerException.
        Bitmap firma = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, firma.getWidth());
        assertEquals(200, firma.getHeight());
    }

    private void guardar() {
        egreso.findViewById(R.id.fabMaterialesEgreso4Guardar).performClick();
        Dispositivo.pasar(100);
    }

    @Test
    public void egresaPorQrTresUnidadesDelSegundoPanol() throws Exception {
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        leerQR(OPERARIO, VENTA, "{\"codigo\":101}");
        assertEquals("Marta Sosa", ((TextView) egreso.findViewById(R.id.tvMaterialesEgresoUsuario)).getText().toString());
        assertEquals("V-0001-00001234", ((TextView) egreso.findViewById(R.id.tvMaterialesEgresoVenta)).getText().toString());
        assertNotNull(((ImageView) egreso.findViewById(R.id.ivMaterialEgresoEmpleado)).getDrawable());

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("P02-Pañol de obra", ((TextView) dialogo.findViewById(R.id.tvMaterialesEgresar2Paniol2)).getText().toString());
        // Guardar with every quantity left empty is refused with a toast.
        dialogo.findViewById(R.id.btMaterialesEgresar2Guardar).performClick();
        assertEquals("No es posible egresar 0 cantidades.", ShadowToast.getTextOfLatestToast());
        // An eleven-digit quantity is rejected as well, before the valid 3 is entered.
        egresar(2, "99999999999");
        assertEquals("Cantidad incorrecta.", ShadowToast.getTextOfLatestToast());
        egresar(2, "3");
        assertEquals("[AL-2020, Perfil aluminio 20x20, Cantidad: 3-Metro ]",
                fila((ListView) egreso.findViewById(R.id.lvMaterialesEgreso), 0).toString());

        // a server that fails saves nothing: the screen says so and keeps the list
        conServidorEnError(servidor, "/cargaweb/egreso_guardar.php", () -> {
            guardar();
            assertTrue(Dispositivo.esperar(() -> "Error al guardar el egreso. Vuelva a intentarlo.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        // Two more simulated seconds pass after the error toast, so the screen would have closed
        // by now if it were going to.
        Dispositivo.pasar(2000);
        assertFalse(egreso.isFinishing());
        guardar();
        assertTrue(Dispositivo.esperar(egreso::isFinishing, 10000));
        // Storeroom 2 drops by the 3 units taken (ending at 9), while storeroom 1 stays at 30.
        assertEquals(9, stock(servidor, 101, 2), 0);
        assertEquals(30, stock(servidor, 101, 1), 0);
        JSONObject movimiento = datos(servidor, "movimientos").getJSONObject(0);
        // The movement's fields are joined into one string: an egreso stores the quantity as
        // negative (-3.0) and carries the sale and operator numbers from the QR payloads.
        assertEquals("egreso 101 2 -3.0 501 8", movimiento.getString("tipo") + " " + movimiento.getInt("articulo") + " " + movimiento.getInt("panol")
                + " " + movimiento.getDouble("cantidad") + " " + movimiento.getInt("venta") + " " + movimiento.getInt("operario"));
    }

    @Test
    public void egresaUnaHerramientaConFirmaQueQuedaADevolver() throws Exception {
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        // No sale code is shown here, and the article read (103) goes to the tools list instead of
        // the materials list.
        leerQR(OPERARIO, "{\"codigo\":103}");
        egresar(1, "1");
        assertEquals("[TA-0010, Taladro percutor, Cantidad: 1-Unidad ]",
                fila((ListView) egreso.findViewById(R.id.lvMaterialesInsumoHerramientaEgreso), 0).toString());

        guardar();
        // Accepting before anything is drawn on the pad is refused with a toast.
        aceptar(ShadowDialog.getLatestDialog());
        assertEquals("La firma no es válida.", ShadowToast.getTextOfLatestToast());
        Dispositivo.pasar(1000);
        // Still only the two prestamos from the reset data, so the refused signature saved
        // nothing.
        assertEquals(2, datos(servidor, "prestamos").length());

        guardar();
        Dialog firma = ShadowDialog.getLatestDialog();
        firmar(firma);
        aceptar(firma);
        assertTrue(Dispositivo.esperar(egreso::isFinishing, 10000));
        // Index 2 is the first entry after the two the reset data holds, so it is the one this
        // save created.
        JSONObject prestamo = datos(servidor, "prestamos").getJSONObject(2);
        assertEquals("3 103 3 1.0 8", prestamo.getInt("idstockmovimiento") + " " + prestamo.getInt("articulo") + " " + prestamo.getInt("panol")
                + " " + prestamo.getDouble("cantidad") + " " + prestamo.getInt("operario"));
        // The stored signature must decode to a 200x200 image.
        esFirma(prestamo.getString("firma"));
        assertEquals(4, stock(servidor, 103, 3), 0);
    }

    @Test
    public void elMismoArticuloDosVecesEgresaCadaCantidadDeSuPanolYEnSuUnidad() throws Exception {
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        leerQR(OPERARIO, VENTA, "{\"codigo\":101}");
        egresar(2, "3");
        // Reading the same article a second time opens a new dialog for it instead of adding a
        // second row.
        leerQR("{\"codigo\":101}");
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The unit button of storeroom 1 opens a choice, and option 1 is picked; after that the
        // stock shown is 5 in the chosen unit.
        dialogo.findViewById(R.id.btMaterialesEgresar2UM1).performClick();
        MaterialesIngresoTest.elegir(1);
        assertEquals("5", ((TextView) dialogo.findViewById(R.id.tvMaterialesEgresar2Stock1)).getText().toString());
        egresar(dialogo, 1, "2");
        // Both quantities share one row, each in its own unit.
        assertEquals("[AL-2020, Perfil aluminio 20x20, Cantidad: 3-Metro 2-Barra 6 m ]",
                fila((ListView) egreso.findViewById(R.id.lvMaterialesEgreso), 0).toString());

        guardar();
        assertTrue(Dispositivo.esperar(egreso::isFinishing, 10000));
        assertEquals(9, stock(servidor, 101, 2), 0);
        // Storeroom 1 goes from 30 to 18: the 2 units entered, at 6 m each, take 12 m, while
        // storeroom 2 loses 3 as before.
        assertEquals(18, stock(servidor, 101, 1), 0);
    }

    @Test
    public void sinVentaElQrNoCierraYLaSenala() throws Exception {
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        Activity qr = abrirQR();
        // Plain text that is not JSON is shown first, and the screen must ignore it and keep
        // reading.
        CamaraQR.mostrar("cu: 8");
        Dispositivo.pasar(1000);
        CamaraQR.mostrar(OPERARIO);
        Dispositivo.pasar(1000);
        CamaraQR.mostrar("{\"codigo\":101}");
        // The article arrives before any sale, so the screen shows its sale indicator and stays
        // open.
        assertTrue(Dispositivo.esperar(() -> qr.findViewById(R.id.ivMaterialesEgreso3SigAdmVenta).isShown(), 10000));
        assertFalse(qr.isFinishing());
        CamaraQR.mostrar(VENTA);
        assertTrue(Dispositivo.esperar(qr::isFinishing, 10000));
    }

    @Test
    public void elQrPideLaCamaraYLaEnciendeAlConcederla() throws Exception {
        // The camera is denied before the screen starts, so the QR screen has to ask for it.
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        ActivityMaterialesEgresosQR qr = (ActivityMaterialesEgresosQR) abrirQR();
        // The operator code is already in front of the camera before permission is given, and is
        // only read once the grant arrives.
        CamaraQR.mostrar(OPERARIO);
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by calling the callback directly, with request code
        // 1.
        qr.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Dispositivo.esperar(() -> ((TextView) qr.findViewById(R.id.tvMaterialesEgreso3Usuario)).getText().toString().equals("Operario: Marta Sosa"), 10000));
    }

    @Test
    public void unArticuloSinUnidadBaseAvisaYCierra() throws Exception {
        synchronized (servidor.datos()) {
            // Sets the factor of article 101's first unit to 2, so that unit no longer acts as the
            // base unit; the screen then shows the error toast and finishes.
            servidor.datos().getJSONArray("articulos").getJSONObject(0).getJSONArray("unidades").getJSONObject(0).put("factor", 2);
        }
        egreso = Robolectric.buildActivity(ActivityMaterialesEgreso4.class).setup().get();
        leerQR(OPERARIO, VENTA, "{\"codigo\":101}");
        assertEquals("Error UM BASE no disponible", ShadowToast.getTextOfLatestToast());
        assertTrue(egreso.isFinishing());
    }
}
