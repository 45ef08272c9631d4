/*
 * Tests the storeroom screens against the simulated server: the list of storerooms and sectors
 * with their article counts, and the paged, searchable list of one storeroom's articles with its
 * tap and long-press actions. It also checks how failed downloads and late replies are handled.
 * lotes adds 30 articles to one storeroom so that its list spans two pages of 25, and fila renders
 * one adapter row to read a field. Several checks remove units or storerooms on the server and
 * reset it afterwards.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesPanolesTest {
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
    }

    /** 30 more articles held in the storeroom, so that its list has two pages of 25. */
    private void lotes(int panol) throws Exception {
        // Added under the data's monitor. Ids run 301 to 330 with codes LT-001 to LT-030, and lot
        // i holds i units in the given storeroom; LT-007, for example, holds 7.
        synchronized (servidor.datos()) {
            JSONArray articulos = servidor.datos().getJSONArray("articulos");
            for (int i = 1; i <= 30; i++) {
                articulos.put(new JSONObject().put("id", 300 + i).put("codigoInterno", String.format("LT-%03d", i)).put("descripcion", "Lote " + i)
                        .put("rubro", "Lotes").put("estado", 2).put("sm", 0).put("pp", 0).put("sd", 0).put("tipo", 1)
                        .put("unidades", new JSONArray().put(new JSONObject().put("codigo", 1).put("factor", 1).put("predeterminada", 1)))
                        .put("stock", new JSONObject().put(String.valueOf(panol), i)).put("foto", false));
            }
        }
    }

    private static String fila(ListView lista, int posicion, int id) {
        // Builds the row through the adapter with no view to reuse, so the test reads the text
        // bound to that position without scrolling or laying out the list.
        return ((TextView) lista.getAdapter().getView(posicion, null, lista).findViewById(id)).getText().toString();
    }

    private static String texto(Activity a, int id) {
        return MaterialesDetalleTest.texto(a, id);
    }

    @Test
    public void losPanolesYSectoresConSusArticulosAbrenElPanol() {
        Activity panoles = Robolectric.buildActivity(ActivityMaterialesPanioles.class).setup().get();
        ListView lista = panoles.findViewById(R.id.lvMaterialesPanioles);
        assertTrue(Dispositivo.esperar(() -> lista.getAdapter() != null, 10000));
        // Four storerooms, the first being Pañol central with 5 articles. Tab 1 shows the sectors,
        // the first of which, S01, has 1.
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Pañol central", fila(lista, 0, R.id.tvMaterialesPaniolesDescrip));
        assertEquals("5", fila(lista, 0, R.id.tvMaterialesPaniolesCantidad));
        assertEquals("D01", fila(lista, 3, R.id.tvMaterialesPaniolesCodigo));
        ((TabHost) panoles.findViewById(R.id.th_SelectorACD)).setCurrentTab(1);
        ListView sectores = panoles.findViewById(R.id.lvMaterialesPaniolesSectores);
        assertTrue(sectores.isShown());
        assertEquals("S01", fila(sectores, 0, R.id.tvMaterialesPaniolesCodigo));
        assertEquals("1", fila(sectores, 0, R.id.tvMaterialesPaniolesCantidad));

        ((TabHost) panoles.findViewById(R.id.th_SelectorACD)).setCurrentTab(0);
        // Passes the adapter's own id for row 0, which the screen forwards as the "ID" extra
        // together with the storeroom name.
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        Intent items = shadowOf(panoles).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMaterialesPaniolesItems.class.getName(), items.getComponent().getClassName());
        assertEquals(1, items.getIntExtra("ID", 0));
        assertEquals("Pañol central", items.getStringExtra("PANIOL"));
    }

    @Test
    public void losArticulosDelPanolSePaginanBuscanYAbrenSusAcciones() throws Exception {
        lotes(1);
        Intent intent = new Intent().putExtra("ID", 1).putExtra("CODIGO", "P01").putExtra("PANIOL", "Pañol central");
        Activity items = Robolectric.buildActivity(ActivityMaterialesPaniolesItems.class, intent).setup().get();
        ListView lista = items.findViewById(R.id.lvMaterialesPaniolTest);
        // Page 1 holds 25 of 35 articles: the 30 added lots plus the 5 already in P01. Page 2
        // holds the other 10.
        assertTrue(Dispositivo.esperar(() -> lista.getAdapter().getCount() == 25, 10000));
        assertEquals("Cantidad de artículos:35", texto(items, R.id.tvMaterialesPaniolTestItemsCantidad));
        assertEquals("Página 1 de 2", texto(items, R.id.tvMaterialesPaniolTestItemsPagina));
        assertEquals("Inventariado", fila(lista, 1, R.id.tvMaterialesPaniolesArticulosCodigo));
        assertEquals("TO-0408\nTornillo autoperforante 8x1", fila(lista, 1, R.id.tvMaterialesPaniolesArticulosDescrip));
        assertEquals("60 Unidad", fila(lista, 1, R.id.tvMaterialesPaniolesArticulosStock));
        // an empty search before any search keeps the list
        items.findViewById(R.id.btMaterialesPaniolTestItemBuscar).performClick();
        assertEquals("Cantidad de artículos:35", texto(items, R.id.tvMaterialesPaniolTestItemsCantidad));

        items.findViewById(R.id.btMaterialPaniolTestControlMas).performClick();
        assertEquals("Página 2 de 2", texto(items, R.id.tvMaterialesPaniolTestItemsPagina));
        assertEquals(10, lista.getAdapter().getCount());
        items.findViewById(R.id.btMaterialPaniolTestControlMenos).performClick();
        assertEquals(25, lista.getAdapter().getCount());
        // The seek bar's listener is called directly with progress 1, as from the user. Progress
        // is 0-based, so it shows page 2.
        shadowOf((SeekBar) items.findViewById(R.id.sbMaterialPaniolTestPaginador)).getOnSeekBarChangeListener()
                .onProgressChanged(items.findViewById(R.id.sbMaterialPaniolTestPaginador), 1, true);
        assertEquals("Página 2 de 2", texto(items, R.id.tvMaterialesPaniolTestItemsPagina));

        ((TextView) items.findViewById(R.id.etMaterialesPaniolTestItemBuscar)).setText("Perfil");
        items.findViewById(R.id.btMaterialesPaniolTestItemBuscar).performClick();
        // Searching "Perfil" leaves 2 articles; an empty search afterwards brings back all 35.
        assertEquals("Cantidad de artículos:2", texto(items, R.id.tvMaterialesPaniolTestItemsCantidad));
        assertEquals(2, lista.getAdapter().getCount());
        ((TextView) items.findViewById(R.id.etMaterialesPaniolTestItemBuscar)).setText("");
        items.findViewById(R.id.btMaterialesPaniolTestItemBuscar).performClick();
        assertEquals("Cantidad de artículos:35", texto(items, R.id.tvMaterialesPaniolTestItemsCantidad));

        // a tap opens the article's detail
        assertEquals("Página 1 de 2", texto(items, R.id.tvMaterialesPaniolTestItemsPagina));
        // Row 1 is article 102; a tap opens the detail screen with "Accion" 3.
        lista.performItemClick(null, 1, 102);
        Intent detalle = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMaterialesABMDrawerNav.class.getName(), detalle.getComponent().getClassName());
        assertEquals(3, detalle.getIntExtra("Accion", 0));
        assertEquals(102, detalle.getIntExtra("IDMaterial", 0));

        // the long-press menu
        AdapterView.OnItemLongClickListener presion = lista.getOnItemLongClickListener();
        // Row 2, article 104, can't be inventoried. Row 1, article 102, opens the inventory with
        // "Accion" 4.
        presion.onItemLongClick(lista, null, 2, 104);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuInventariar).performClick();
        assertEquals("No es posible inventariar este artículo", ShadowToast.getTextOfLatestToast());
        presion.onItemLongClick(lista, null, 1, 102);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuInventariar).performClick();
        Intent inventario = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(4, inventario.getIntExtra("Accion", 0));
        assertEquals(102, inventario.getIntExtra("idarticulo", 0));
        presion.onItemLongClick(lista, null, 1, 102);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuEditarUM).performClick();
        Intent unidades = shadowOf(items).getNextStartedActivityForResult().intent;
        assertTrue(unidades.getBooleanExtra("UM", false));
        // without the article's units there is no move: the wait ends with the error
        ActivityMaterialesPaniolesItems pantalla = (ActivityMaterialesPaniolesItems) items;
        // With article 102's units removed, the units request fails. The wait ends when both the
        // image and storeroom flags are set, and by then the unit error has been toasted and the
        // progress dialog closed.
        MaterialesDetalleTest.quitarUnidades(102);
        presion.onItemLongClick(lista, null, 1, 102);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuMovInt).performClick();
        assertTrue(Dispositivo.esperar(() -> pantalla.imagenOk && pantalla.paniolesOk, 10000));
        assertEquals("Error al recibir las unidades de medida para este artículo.", ShadowToast.getTextOfLatestToast());
        assertFalse(pantalla.pd.isShowing());
        // nor without its storerooms
        servidor.reiniciar();
        synchronized (servidor.datos()) {
            // Removing "panoles" from the data makes the storeroom request fail. The screen toasts
            // and starts nothing.
            servidor.datos().remove("panoles");
        }
        presion.onItemLongClick(lista, null, 1, 102);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuMovInt).performClick();
        assertTrue(Dispositivo.esperar(() -> !pantalla.pd.isShowing(), 10000));
        assertEquals("Error al recibir los pañoles de este artículo.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(items).peekNextStartedActivityForResult());
        // After a reset, the move screen is started for a result. The pending intent is opened
        // through Dispositivo.abrirParaResultado, and its first row shows P01 and "x1 Unidad".
        servidor.reiniciar();
        presion.onItemLongClick(lista, null, 1, 102);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesContextMenuMovInt).performClick();
        assertTrue(Dispositivo.esperar(() -> shadowOf(items).peekNextStartedActivityForResult() != null, 10000));
        Activity mover = Dispositivo.abrirParaResultado(items);
        assertTrue(Dispositivo.esperar(() -> mover.findViewById(R.id.llMaterialesMovIntP1).isShown(), 10000));
        assertEquals("P01 - Pañol central", ((TextView) mover.findViewById(R.id.btMaterialesMovIntPaniol1)).getText().toString());
        assertEquals("x1 Unidad", ((TextView) mover.findViewById(R.id.btMaterialesMovIntUM1)).getText().toString());
    }

    @Test
    public void unaDescargaFallidaSeDiceYUnaTardiaNoLlegaAUnaPantallaCerrada() throws Exception {
        // Without article 101's units, the storeroom download fails: a toast appears and the count
        // shows 0.
        MaterialesDetalleTest.quitarUnidades(101);
        Intent intent = new Intent().putExtra("ID", 1).putExtra("CODIGO", "P01").putExtra("PANIOL", "Pañol central");
        ActivityMaterialesPaniolesItems items = Robolectric.buildActivity(ActivityMaterialesPaniolesItems.class, intent).setup().get();
        assertTrue(Dispositivo.esperar(() -> !items.pd.isShowing(), 10000));
        assertEquals("Error al descargar los materiales del pañol. Intente nuevamente", ShadowToast.getTextOfLatestToast());
        assertEquals("Cantidad de artículos:0", texto(items, R.id.tvMaterialesPaniolTestItemsCantidad));

        // the storerooms arrive after their screen is closed
        ActivityController<ActivityMaterialesPanioles> panoles;
        // The screen is built, paused, stopped and destroyed while the test holds the data's
        // monitor. After 2000 ms its list still has no adapter.
        synchronized (servidor.datos()) {
            panoles = Robolectric.buildActivity(ActivityMaterialesPanioles.class).setup().pause().stop().destroy();
        }
        Dispositivo.pasar(2000);
        assertNull(((ListView) panoles.get().findViewById(R.id.lvMaterialesPanioles)).getAdapter());
    }

    @Test
    public void elPanolDePruebaListaSusArticulosPaginadosYBuscables() throws Exception {
        // The 30 lots go into storeroom 2 here. The test screen counts 32 articles over two pages,
        // and searching the code VI-0004 leaves one.
        lotes(2);
        Activity prueba = Robolectric.buildActivity(ActivityMaterialesPaniolTest.class).setup().get();
        ListView lista = prueba.findViewById(R.id.lvMaterialesPaniolTest);
        assertTrue(Dispositivo.esperar(() -> lista.getAdapter().getCount() == 25, 10000));
        assertEquals("Cantidad de artículos:32", texto(prueba, R.id.tvMaterialesPaniolTestItemsCantidad));
        assertEquals("18 Unidad", fila(lista, 1, R.id.tvMaterialesPaniolesArticulosStock));
        prueba.findViewById(R.id.btMaterialPaniolTestControlMas).performClick();
        assertEquals("Página 2 de 2", texto(prueba, R.id.tvMaterialesPaniolTestItemsPagina));
        ((TextView) prueba.findViewById(R.id.etMaterialesPaniolTestItemBuscar)).setText("VI-0004");
        prueba.findViewById(R.id.btMaterialesPaniolTestItemBuscar).performClick();
        assertEquals("Cantidad de artículos:1", texto(prueba, R.id.tvMaterialesPaniolTestItemsCantidad));
    }
}
