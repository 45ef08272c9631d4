/*
 * Exercises the article-list and inventory screen with Robolectric against the simulated server.
 * Each test opens the activity with an "Accion" code, and an article id for the single-article
 * inventory, then waits for the download dialog to close. It then checks rows, title, count,
 * paging, search, the type icon and the inventory form's validation, unit conversion and saved
 * stock. Tests change the server's JSON data while holding its monitor. They read saved values
 * back through MaterialesDetalleTest.articulo, so the assertions see what the screen sent.
 * preparar runs before every test, so each one starts from the reset data on a connected device.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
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

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesPreEtInvetTest {
    private final Context ctx = Dispositivo.app();
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        // Starting the server and then resetting it gives every test the same seeded articles,
        // pañoles and states, whatever an earlier test saved.
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.preparar();
    }

    private JSONObject articulo(int id) throws Exception {
        // Reads the article as the server now holds it, not as the screen shows it, so saves can
        // be checked on the server side.
        return MaterialesDetalleTest.articulo(id);
    }

    /** The screen as the materials menu opens it: Accion 1, 2, 3 or 5 (a list), 4 (one article). */
    private Activity abrir(int accion, int id) {
        Intent intent = new Intent(ctx, ActivityMaterialesPreEtInvet.class).putExtra("Accion", accion);
        // Only a positive id is attached; the list modes pass 0 and so carry no "idarticulo"
        // extra.
        if (id > 0) intent.putExtra("idarticulo", id);
        // setup() takes the activity through create, start and resume, so its first download is
        // already under way when this returns.
        return Robolectric.buildActivity(ActivityMaterialesPreEtInvet.class, intent).setup().get();
    }

    private static ListView lista(Activity a) {
        return a.findViewById(R.id.lvMaterialesPreetiquetados);
    }

    /** The rows once the download's dialog is gone, each as "descripcion / codigoInterno". */
    private static String filas(Activity a) {
        // Fails the test unless, within 20000 ms, the latest dialog is hidden and an adapter is
        // set; the adapter alone is not enough, since rows may still be loading behind the dialog.
        assertTrue(Dispositivo.esperar(() -> !ShadowDialog.getLatestDialog().isShowing() && lista(a).getAdapter() != null, 20000));
        StringBuilder filas = new StringBuilder();
        for (int i = 0; i < lista(a).getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row for each position, so rows outside the
            // visible area are built and read too; an empty adapter yields "".
            View fila = lista(a).getAdapter().getView(i, null, lista(a));
            filas.append(i == 0 ? "" : ", ").append(texto(fila, R.id.tvMaterialesPaniolesArticulosCodigo)).append(" / ")
                    .append(texto(fila, R.id.tvMaterialesPaniolesArticulosDescrip));
        }
        return filas.toString();
    }

    private static String texto(Activity a, int id) {
        return MaterialesDetalleTest.texto(a, id);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int iconoTipo(Activity a, int fila) {
        ImageView icono = lista(a).getAdapter().getView(fila, null, lista(a)).findViewById(R.id.ivMaterialesPaniolesTipo);
        assertEquals(View.VISIBLE, icono.getVisibility());
        // Asserts the icon is visible first, then returns the drawable's source resource id so it
        // can be compared with R.drawable constants.
        return shadowOf(icono.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void laListaDeInventariadosPaginaBuscaYAbreElArticulo() throws Exception {
        // Holds the server data object's monitor while appending, so the 120 additions land as one
        // batch.
        synchronized (servidor.datos()) {
            JSONArray articulos = servidor.datos().getJSONArray("articulos");
            // The 120 added articles plus the two seeded state-3 ones make 122. At 100 rows a page
            // that is 2 pages, and page 2 holds 122 − 100 = 22 rows.
            for (int i = 1; i <= 120; i++) {
                // "LT-%03d" pads to three digits, so codes run from LT-001 to LT-120 and sort
                // after the seeded rows.
                articulos.put(new JSONObject().put("id", 200 + i).put("codigoInterno", String.format("LT-%03d", i)).put("descripcion", "Lote " + i)
                        .put("rubro", "Lotes").put("estado", 3).put("tipo", 1).put("stock", new JSONObject()).put("foto", false));
            }
        }
        Activity lista = abrir(ActivityMaterialesPreEtInvet.CODIGO_INVENTARIADO, 0);
        assertTrue(filas(lista).startsWith("Tornillo autoperforante 8x1 / TO-0408, Taladro percutor / TA-0010, Lote 1 / LT-001"));
        assertEquals("Artículos inventariados", texto(lista, R.id.tvMaterialesPreEtiquetadosTitulo));
        assertEquals("Cantidad de articulos: 122", texto(lista, R.id.tvMaterialesPreEtiquetadosCantidad));
        assertEquals("Página 1 de 2", texto(lista, R.id.tvMaterialesPreEtiquetadosPaginas));
        assertEquals(100, lista(lista).getAdapter().getCount());
        // Inventoried lists show a type icon; row 1, the taladro, starts with the con-devolución
        // drawable.
        assertEquals(R.drawable.ic_material_tipo_condev, iconoTipo(lista, 1));

        lista.findViewById(R.id.ivMaterialPreEtiquetadoControlMas).performClick();
        // while the next page downloads, the list view and its adapter still agree on the rows
        assertEquals(lista(lista).getCount(), lista(lista).getAdapter().getCount());
        // Page 1 held the 2 seeded rows plus Lote 1 to Lote 98, so page 2 begins at Lote 99.
        assertTrue(filas(lista).startsWith("Lote 99 / LT-099"));
        assertEquals(22, lista(lista).getAdapter().getCount());
        assertEquals("Página 2 de 2", texto(lista, R.id.tvMaterialesPreEtiquetadosPaginas));
        lista.findViewById(R.id.ivMaterialPreEtiquetadoControlMas).performClick();
        // Paging past the last page only raises a toast; the previous-page check below shows the
        // same rule at the start.
        assertEquals("No hay más páginas", ShadowToast.getTextOfLatestToast());
        lista.findViewById(R.id.ivMaterialPreEtiquetadoControlMenos).performClick();
        assertTrue(filas(lista).startsWith("Tornillo autoperforante 8x1 / TO-0408"));
        assertEquals("Página 1 de 2", texto(lista, R.id.tvMaterialesPreEtiquetadosPaginas));
        lista.findViewById(R.id.ivMaterialPreEtiquetadoControlMenos).performClick();
        assertEquals("No existen páginas anteriores", ShadowToast.getTextOfLatestToast());

        // a search that finds nothing, with rows shown, empties the list, and the screen searches on
        ((EditText) lista.findViewById(R.id.etMaterialesPreEtiquetadoItemBuscar)).setText("zzqq");
        lista.findViewById(R.id.btMaterialesPreEtiquetadoItemBuscar).performClick();
        assertEquals("", filas(lista));
        assertEquals("Cantidad de articulos: 0", texto(lista, R.id.tvMaterialesPreEtiquetadosCantidad));
        ((EditText) lista.findViewById(R.id.etMaterialesPreEtiquetadoItemBuscar)).setText("taladro");
        lista.findViewById(R.id.btMaterialesPreEtiquetadoItemBuscar).performClick();
        assertEquals("Taladro percutor / TA-0010", filas(lista));
        assertEquals("Cantidad de articulos: 1", texto(lista, R.id.tvMaterialesPreEtiquetadosCantidad));
        // A single match fits on one page, so the counter reads 1 of 1.
        assertEquals("Página 1 de 1", texto(lista, R.id.tvMaterialesPreEtiquetadosPaginas));

        // the detail opens; its slider turns the taladro to "Sin devolución", and the row shows it
        lista(lista).performItemClick(null, 0, 0);
        Activity detalle = Dispositivo.abrirParaResultado(lista);
        // The detail is opened for a result with Accion 3 and IDMaterial 103, which is the
        // taladro's id.
        assertEquals(3, detalle.getIntent().getIntExtra("Accion", 0));
        assertEquals(103, detalle.getIntent().getIntExtra("IDMaterial", 0));
        assertTrue(Dispositivo.esperar(() -> detalle.findViewById(R.id.rlMaterialesVerPaniolLineaTotal).isShown(), 20000));
        // Moving the slider to position 0 sets the article's type to 0, the sin-devolución icon.
        MaterialesDetalleTest.deslizar(detalle.findViewById(R.id.sbMaterialesTipo), 0f);
        detalle.onBackPressed();
        // Hands the detail's result back to the list, which updates that row's icon without
        // reloading.
        Dispositivo.devolverResultado(lista, detalle);
        assertEquals(R.drawable.ic_material_tipo_sindev, iconoTipo(lista, 0));
        // The server copy is polled separately; any JSON exception counts as not yet saved.
        assertTrue(Dispositivo.esperar(() -> { try { return articulo(103).getInt("tipo") == 0; } catch (Exception e) { return false; } }, 10000));
        // opened again and left with a result without data, the row stays as it was
        lista(lista).performItemClick(null, 0, 0);
        // Delivers RESULT_CANCELED with null data straight to the list, skipping the detail
        // screen.
        shadowOf(lista).receiveResult(shadowOf(lista).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.ic_material_tipo_sindev, iconoTipo(lista, 0));
    }

    @Test
    public void cadaListaMuestraLosArticulosDeSuEstado() throws Exception {
        // Each case is the action code, the expected title and the expected rows in server order.
        Object[][] casos = {{ActivityMaterialesPreEtInvet.CODIGO_PREETIQUETADO, "Artículos preetiquetados", "Burlete de goma 25 m / BU-0025, Amoladora angular / AM-0010"},
                {ActivityMaterialesPreEtInvet.CODIGO_ETIQUETADO, "Artículos etiquetados", "Perfil aluminio 20x20 / AL-2020, Vidrio float 4 mm / VI-0004"},
                {ActivityMaterialesPreEtInvet.CODIGO_NOETIQUETADOS, "Artículos no etiquetados", "Silicona neutra / SI-0300, Perfil ventana corrediza / PE-0110"}};
        for (Object[] caso : casos) {
            Activity lista = abrir((Integer) caso[0], 0);
            assertEquals(caso[2], filas(lista));
            assertEquals(caso[1], texto(lista, R.id.tvMaterialesPreEtiquetadosTitulo));
            assertEquals("Cantidad de articulos: 2", texto(lista, R.id.tvMaterialesPreEtiquetadosCantidad));
            View fila = lista(lista).getAdapter().getView(0, null, lista(lista));
            // Unlike the inventoried list, these lists hide the type icon.
            assertEquals(View.GONE, fila.findViewById(R.id.ivMaterialesPaniolesTipo).getVisibility());
        }
        // a list the server fails to send (an article it cannot read) closes its dialog with no rows
        synchronized (servidor.datos()) {
            servidor.datos().getJSONArray("articulos").put(new JSONObject().put("id", 300).put("estado", 0));
        }
        assertEquals("", filas(abrir(ActivityMaterialesPreEtInvet.CODIGO_NOETIQUETADOS, 0)));
    }

    @Test
    public void inventariaLosLimitesYElStockEnDosPanoles() throws Exception {
        // from the article screen's drawer, which shows the new state and limits afterwards
        Activity detalle = MaterialesDetalleTest.abrir(ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR, 101);
        // Article 101 is AL-2020, whose stored state shows as ETIQUETADO before inventory.
        assertTrue(Dispositivo.esperar(() -> MaterialesDetalleTest.cargado(detalle, "AL-2020"), 20000));
        assertEquals("ETIQUETADO", texto(detalle, R.id.tvMaterialesVerEstado));
        MaterialesDetalleTest.elegirDelMenu(detalle, R.id.menu_materiales_inventariado);
        // The drawer entry starts the inventory screen for a result, and the form opens as a
        // dialog on it.
        Activity inventario = Dispositivo.abrirParaResultado(detalle);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(Dispositivo.esperar(() -> form.findViewById(R.id.llMaterialesInvetariarStockMin).isShown(), 20000));
        assertEquals("AL-2020 - Perfil aluminio 20x20", texto(form.getWindow().getDecorView(), R.id.tvMaterialesInventariarDescripcion));
        // The desired-stock field is prefilled with the article's current value, 40.
        assertEquals("40", texto(form.getWindow().getDecorView(), R.id.etMaterialesInventariarStockDeseadoCantidad));

        // the limits must all be above 0; one more on the minimum sets 1, 2 and 6
        ((EditText) form.findViewById(R.id.etMaterialesInventariarStockMinCantidad)).setText("0");
        form.findViewById(R.id.btMaterialesInventariarStockFinalizado).performClick();
        assertEquals("El stock mínimo, deseado y el punto de pedido deben ser mayores a 0", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btMaterialesInventariarStockMinMas).performClick();
        form.findViewById(R.id.btMaterialesInventariarStockFinalizado).performClick();
        // Advances the clock 1000 ms so the switch from the limits step to the pañol step
        // completes.
        Dispositivo.pasar(1000);
        assertTrue(form.findViewById(R.id.llMaterialesInvetariarP2).isShown());
        assertFalse(form.findViewById(R.id.llMaterialesInvetariarStockMin).isShown());
        assertEquals("P01-Pañol central", texto(form.getWindow().getDecorView(), R.id.btMaterialesInventariarPaniol1));
        // P01's current stock, 30, is prefilled in its base unit.
        assertEquals("30", texto(form.getWindow().getDecorView(), R.id.etMaterialesInventariarCantidad1));

        // 25 m counted in P01, 3 bars of 6 m in P02
        ((EditText) form.findViewById(R.id.etMaterialesInventariarCantidad1)).setText("25");
        form.findViewById(R.id.btMaterialesInventariarUM2).performClick();
        // Picking option 1 turns P02's 12 m into 2 bars of 6 m; the plus button then makes it 3
        // bars.
        MaterialesIngresoTest.elegir(1);
        assertEquals("2", texto(form.getWindow().getDecorView(), R.id.etMaterialesInventariarCantidad2));
        form.findViewById(R.id.btMaterialesInventariarMas2).performClick();
        form.findViewById(R.id.btMaterialesInventariarGuardar).performClick();
        // The progress dialog is captured before the screen finishes, so its final message can
        // still be read.
        ProgressDialog guardando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Dispositivo.esperar(inventario::isFinishing, 10000));
        assertEquals("Guardado correctamente", shadowOf(guardando).getMessage().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(inventario).getResultCode());
        JSONObject a = articulo(101);
        assertEquals(25, a.getJSONObject("stock").getDouble("1"), 0);
        // 3 bars × 6 m are saved as 18 in the base unit, alongside the 25 m typed for P01.
        assertEquals(18, a.getJSONObject("stock").getDouble("2"), 0);
        assertEquals(1, a.getInt("sm"));
        assertEquals(2, a.getInt("pp"));
        assertEquals(6, a.getInt("sd"));
        // A successful save moves the article to state 3, the state the inventoried list selects.
        assertEquals(3, a.getInt("estado"));

        // Returning the inventory result makes the detail reload the article from the server.
        Dispositivo.devolverResultado(detalle, inventario);
        assertTrue(Dispositivo.esperar(() -> texto(detalle, R.id.tvMaterialesVerEstado).equals("INVENTARIADO"), 10000));
        MaterialesDetalleTest.elegirDelMenu(detalle, R.id.menu_materiales_limitesstock);
        assertEquals("Stock mínimo: 1\nPunto de pedido: 2\nStock deseado: 6", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // the new stock keeps its units: 25 m are 4,17 bars of 6 m
        assertTrue(Dispositivo.esperar(() -> texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad).equals("25"), 10000));
        detalle.findViewById(R.id.btMaterialesVerPaniolL1UM).performClick();
        MaterialesIngresoTest.elegir(1);
        // 25 ÷ 6 = 4.1666… is shown rounded to two decimals, with a comma here; the form field
        // shows "4.17" with a point.
        assertEquals("4,17", texto(detalle, R.id.tvMaterialesVerPaniolL1Cantidad));
    }

    @Test
    public void camposVaciosDecimalesYUnPanolBorrado() throws Exception {
        // The inventory action with id 101 opens the form directly, without going through the
        // detail screen.
        Activity inventario = abrir(ActivityMaterialesPreEtInvet.CODIGO_INVENTARIARARTICULO, 101);
        Dialog form = ShadowDialog.getLatestDialog();
        View vista = form.getWindow().getDecorView();
        assertTrue(Dispositivo.esperar(() -> form.findViewById(R.id.llMaterialesInvetariarStockMin).isShown(), 20000));
        // a cleared minimum reads as 0: minus and finish refuse it, plus makes it 1
        ((EditText) form.findViewById(R.id.etMaterialesInventariarStockMinCantidad)).setText("");
        form.findViewById(R.id.btMaterialesInventariarStockMinMenos).performClick();
        assertEquals("No es posible disminuir el valor", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btMaterialesInventariarStockFinalizado).performClick();
        assertEquals("El stock mínimo, deseado y el punto de pedido deben ser mayores a 0", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btMaterialesInventariarStockMinMas).performClick();
        form.findViewById(R.id.btMaterialesInventariarStockFinalizado).performClick();
        Dispositivo.pasar(1000);

        // P01's 30 m shown as 5 bars; once P02 is deleted, P01 is back in metres, field and button
        String metros = texto(vista, R.id.btMaterialesInventariarUM1);
        form.findViewById(R.id.btMaterialesInventariarUM1).performClick();
        MaterialesIngresoTest.elegir(1);
        // 30 m ÷ 6 m per bar = 5 bars.
        assertEquals("5", texto(vista, R.id.etMaterialesInventariarCantidad1));
        form.findViewById(R.id.ibMaterialesInventariarEliminarPaniol2).performClick();
        Dispositivo.pasar(1000);
        assertFalse(form.findViewById(R.id.llMaterialesInvetariarP2).isShown());
        assertEquals("30", texto(vista, R.id.etMaterialesInventariarCantidad1));
        assertEquals(metros, texto(vista, R.id.btMaterialesInventariarUM1));

        // 25 m shown in bars is 4.17, saved in the base unit as 25 m
        ((EditText) form.findViewById(R.id.etMaterialesInventariarCantidad1)).setText("25");
        form.findViewById(R.id.btMaterialesInventariarUM1).performClick();
        MaterialesIngresoTest.elegir(1);
        // 25 ÷ 6 rounds to 4.17 on screen, yet the save stores 25, not 4.17 × 6 = 25.02.
        assertEquals("4.17", texto(vista, R.id.etMaterialesInventariarCantidad1));
        form.findViewById(R.id.btMaterialesInventariarGuardar).performClick();
        assertTrue(Dispositivo.esperar(inventario::isFinishing, 10000));
        assertEquals(25, articulo(101).getJSONObject("stock").getDouble("1"), 0);
    }

    @Test
    public void sinPanolesElInventarioLoDice() throws Exception {
        synchronized (servidor.datos()) {
            // An empty pañol list on the server makes the form report the error instead of showing
            // pañol rows.
            servidor.datos().put("panoles", new JSONArray());
        }
        abrir(ActivityMaterialesPreEtInvet.CODIGO_INVENTARIARARTICULO, 101);
        assertTrue(Dispositivo.esperar(() -> "Error al recibir los pañoles.".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void atrasCancelaElInventario() throws Exception {
        Activity inventario = abrir(ActivityMaterialesPreEtInvet.CODIGO_INVENTARIARARTICULO, 101);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(Dispositivo.esperar(() -> form.findViewById(R.id.llMaterialesInvetariarStockMin).isShown(), 20000));
        // Both the down and up events are sent, as a real key press would do; back on the form
        // ends the activity.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(inventario.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inventario).getResultCode());
        // The article keeps state 2, the ETIQUETADO state it had before the form opened, so
        // nothing is saved.
        assertEquals(2, articulo(101).getInt("estado"));
    }
}
