/*
 * Tests the internal-movement screen and the stock chart screen for article 101 against the
 * simulated server. perfil builds the launch intent from a DataMaterial holding storerooms P01 and
 * P02 and the units given. moverBarras runs one complete move and returns the message of the
 * progress dialog shown while saving. stock() reads a copy of the article's stock back from the
 * server. Moves build on each other within a test, so each expected value depends on the ones
 * before it.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesMovimientoTest {
    /**
     * Application context, used as the package context for the intents perfil builds.
     */
    private final Context ctx = Dispositivo.app();
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
    }

    /**
     * Copies the stock of the first entry of "articulos", which these tests treat as article 101,
     * through its JSON text while holding the data's monitor. The caller gets a snapshot that
     * later server changes don't alter.
     */
    private JSONObject stock() throws Exception {
        synchronized (servidor.datos()) {
            return new JSONObject(servidor.datos().getJSONArray("articulos").getJSONObject(0).getJSONObject("stock").toString());
        }
    }

    /**
     * Two units for the article. In these tests a bar moves 6 of the stock unit: 2 bars take 12
     * from P01.
     */
    private static final DataUnidadMedida METRO = new DataUnidadMedida(3, "Metro", 1, true), BARRA = new DataUnidadMedida(4, "Barra 6 m", 6, false);

    /** Article 101 as the screens hand it on: its storerooms with their stock, the units given. */
    private Intent perfil(Class<? extends Activity> pantalla, DataUnidadMedida... unidades) {
        DataMaterial material = new DataMaterial();
        material.setIdArticulo(101);
        material.setCodigoInterno("AL-2020");
        material.setDescripcion("Perfil aluminio 20x20");
        material.setStockmin(10);
        material.setStockpp(20);
        material.setStockdeseado(40);
        material.setListadopanioles(new ArrayList<>(Arrays.asList(new DataPaniol(1, "P01", "Pañol central", 30), new DataPaniol(2, "P02", "Pañol de obra", 12))));
        material.setUnidadesMedida(new ArrayList<>(Arrays.asList(unidades)));
        return material.crearIntent(new Intent(ctx, pantalla));
    }

    private String moverBarras(String barras) {
        // Each call opens a new screen, picks destination entry 2 (P03) and unit entry 1 (the
        // bar), enters the count and saves. It then waits for the screen to finish with RESULT_OK,
        // which also holds when the save fails, as the later calls show.
        Activity mover = Robolectric.buildActivity(ActivityMaterialesMovimientoInterno.class, perfil(ActivityMaterialesMovimientoInterno.class, METRO, BARRA)).setup().get();
        assertTrue(Dispositivo.esperar(() -> mover.findViewById(R.id.llMaterialesMovIntP1).isShown(), 10000));
        mover.findViewById(R.id.btMaterialesMovIntPaniolDestino1).performClick();
        MaterialesIngresoTest.elegir(2);
        mover.findViewById(R.id.btMaterialesMovIntUM1).performClick();
        MaterialesIngresoTest.elegir(1);
        ((EditText) mover.findViewById(R.id.etMaterialesMovIntCantidad1)).setText(barras);
        mover.findViewById(R.id.btMaterialesMovIntGuardar).performClick();
        // The progress dialog is taken right after the save click. Its message, read after the
        // screen finishes, holds the outcome.
        ProgressDialog guardando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Dispositivo.esperar(mover::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
        return shadowOf(guardando).getMessage().toString();
    }

    @Test
    public void mueveEntrePanolesEnLaUnidadElegidaYLoMuestraElGrafico() throws Exception {
        // 2 bars are 12 m: P01 goes from 30 to 18 and P03 from 0 to 12.
        assertEquals("Guardado correctamente.", moverBarras("2"));
        assertEquals(18, stock().getDouble("1"), 0);
        assertEquals(12, stock().getDouble("3"), 0);
        // 10 bars would need 60 m while P01 now holds 18, so the save is refused and P01 stays at
        // 18.
        assertEquals("Error al guardar el movimiento interno.", moverBarras("10"));
        assertEquals(18, stock().getDouble("1"), 0);

        Activity grafico = Robolectric.buildActivity(ActivityMaterialesGrafico.class, perfil(ActivityMaterialesGrafico.class, METRO, BARRA)).setup().get();
        assertEquals("Stock mínimo: 10\nPunto de pedido: 20\nStock deseado: 40",
                ((TextView) grafico.findViewById(R.id.tvMaterialesGraficoDatos)).getText().toString());
        // The chart is a web page for the article. Fetching it lists this test's move as -12.0 for
        // P01 and 12.0 for P03.
        String pagina = shadowOf((WebView) grafico.findViewById(R.id.wvMAterialesGrafico)).getLastLoadedUrl();
        assertEquals("http://server.example:8006/cargaweb/articulo_movimiento_gr.php?idarticulo=101", pagina);
        String movimientos = Web.get(pagina);
        assertTrue(movimientos.contains("<td>P01</td><td>-12.0</td>") && movimientos.contains("<td>P03</td><td>12.0</td>"));

        // the server fails the save: the screen says so and closes
        MaterialesDetalleTest.quitarUnidades(101);
        assertEquals("Error al guardar el movimiento interno.", moverBarras("2"));
    }

    /** A tap as the finger gives it: a disabled view takes none. */
    private static void tocar(View vista) {
        // performClick would call the listener even on a disabled view, so the tap goes through
        // touch dispatch instead: down at 0 ms and up at 50 ms at the same point, then 200 ms
        // pass.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Dispositivo.pasar(200);
    }

    @Test
    public void sinUnidadBaseYConLaCantidadVaciaSeMueveUnaSolaVez() throws Exception {
        // sold only by the bar: no unit of factor 1; the screen is paused while its storerooms download
        ActivityController<ActivityMaterialesMovimientoInterno> pantalla;
        // Setup and pause happen while the test holds the monitor of the server data. The 1000 ms
        // pass then runs with the screen paused, before it resumes.
        synchronized (servidor.datos()) {
            pantalla = Robolectric.buildActivity(ActivityMaterialesMovimientoInterno.class, perfil(ActivityMaterialesMovimientoInterno.class, BARRA)).setup().pause();
        }
        Dispositivo.pasar(1000);
        Activity mover = pantalla.resume().get();
        assertTrue(Dispositivo.esperar(() -> mover.findViewById(R.id.llMaterialesMovIntP1).isShown(), 10000));
        mover.findViewById(R.id.btMaterialesMovIntPaniolDestino1).performClick();
        MaterialesIngresoTest.elegir(2);
        EditText cantidad = mover.findViewById(R.id.etMaterialesMovIntCantidad1);
        // An empty quantity can't be moved and only toasts; the plus button then sets it to 1.
        cantidad.setText("");
        mover.findViewById(R.id.btMaterialesMovIntGuardar).performClick();
        assertEquals("No es posible mover la cantidad seleccionada", ShadowToast.getTextOfLatestToast());
        mover.findViewById(R.id.ibMaterialesMovIntMas1).performClick();
        assertEquals("1", cantidad.getText().toString());

        // a second tap while saving saves nothing more: one bar, 6 m, from P01 to P03
        tocar(mover.findViewById(R.id.btMaterialesMovIntGuardar));
        tocar(mover.findViewById(R.id.btMaterialesMovIntGuardar));
        assertTrue(Dispositivo.esperar(mover::isFinishing, 10000));
        assertEquals(24, stock().getDouble("1"), 0);
        assertEquals(6, stock().getDouble("3"), 0);
    }
}
