package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
public class MaterialesIngresoTest {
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

    private JSONObject articulo(int id) throws Exception {
        return MaterialesDetalleTest.articulo(id);
    }

    private double saldo(int orden) throws Exception {
        synchronized (servidor.datos()) {
            return servidor.datos().getJSONArray("ordenes").getJSONObject(orden - 1).getDouble("saldo");
        }
    }

    /** Picks an entry of the picker dialog that is showing. */
    static void elegir(int posicion) {
        android.app.AlertDialog selector = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        selector.getListView().performItemClick(null, posicion, 0);
        Dispositivo.pasar(100);
    }

    private boolean cargado(Activity ingreso) {
        return ingreso.findViewById(R.id.llMaterialesIngresoP1).isShown() && ingreso.findViewById(R.id.btMaterialesIngresoContinuar).isShown();
    }

    @Test
    public void ingresaPorQrEnDosPanolesContraLasOrdenesDeCompra() throws Exception {
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class).setup().get();
        Dispositivo.pasar(100);
        Dispositivo.crearSuperficies(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        CamaraQR.mostrar("{\"codigo\":101}");
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        assertEquals("AL-2020 - Perfil aluminio 20x20", ((TextView) ingreso.findViewById(R.id.tvMaterialesVerNombre)).getText().toString());
        assertEquals("P01-Pañol central", ((Button) ingreso.findViewById(R.id.btMaterialesIngresoPaniol1)).getText().toString());
        assertEquals("P02-Pañol de obra", ((Button) ingreso.findViewById(R.id.btMaterialesIngresoPaniol2)).getText().toString());

        // nothing to receive: only a warning
        ingreso.findViewById(R.id.btMaterialesIngresoContinuar).performClick();
        assertEquals("Debe ingresar al menos una cantidad en un pañol para continuar", ShadowToast.getTextOfLatestToast());

        // 30 m into P01 and 4 bars of 6 m into P02: 54 m, 48 of them on OC-0012
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad1)).setText("30");
        ingreso.findViewById(R.id.btMaterialesIngresoUM2).performClick();
        elegir(1);
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad2)).setText("4");
        ingreso.findViewById(R.id.btMaterialesIngresoContinuar).performClick();
        Dialog asignar = ShadowDialog.getLatestDialog();
        assertEquals("6 pendientes de asignar", ((TextView) asignar.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo)).getText().toString());
        asignar.findViewById(R.id.cbMaterialesIngresoSinAsignarOC).performClick();
        ((AlertDialog) asignar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Dispositivo.esperar(ingreso::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(ingreso).getResultCode());
        assertEquals(60, articulo(101).getJSONObject("stock").getDouble("1"), 0);
        assertEquals(36, articulo(101).getJSONObject("stock").getDouble("2"), 0);
        assertEquals(0, saldo(1), 0);
        assertEquals(24, saldo(2), 0);
    }

    @Test
    public void lasFilasEmpiezanEnLaUnidadBaseAunqueLaPrimeraNoLoSea() throws Exception {
        // article 102: its first unit is "Caja x6", its base unit "Unidad"
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class, new Intent().putExtra("IDMaterial", 102)).setup().get();
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        assertEquals("P03-Pañol herramientas", ((Button) ingreso.findViewById(R.id.btMaterialesIngresoPaniol2)).getText().toString());

        // 2 boxes into P01, 9 units into P03: 21 units
        ingreso.findViewById(R.id.btMaterialesIngresoUM1).performClick();
        elegir(0);
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad1)).setText("2");
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad2)).setText("9");
        ingreso.findViewById(R.id.btMaterialesIngresoContinuar).performClick();
        Dialog asignar = ShadowDialog.getLatestDialog();
        assertEquals("21 pendientes de asignar", ((TextView) asignar.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo)).getText().toString());
        ((ListView) asignar.findViewById(R.id.lvMaterialesIngresoAsignaOC)).performItemClick(null, 0, 0);
        ((AlertDialog) asignar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Dispositivo.esperar(ingreso::isFinishing, 10000));
        assertEquals(72, articulo(102).getJSONObject("stock").getDouble("1"), 0);
        assertEquals(21, articulo(102).getJSONObject("stock").getDouble("3"), 0);
        assertEquals(99, saldo(3), 0);
    }

    @Test
    public void elArticuloSeBuscaPorTextoYPorVoz() {
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class, new Intent().putExtra("IDMaterial", 106)).setup().get();
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        BottomNavigationView navegacion = ingreso.findViewById(R.id.navigation);

        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        ((EditText) ingreso.findViewById(R.id.etMaterialesABMBuscar)).setText("tornillo");
        ingreso.findViewById(R.id.btMaterialesABMBuscar).performClick();
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado) != null, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso) && ((TextView) ingreso.findViewById(R.id.tvMaterialesVerNombre)).getText().toString().startsWith("TO-0408"), 20000));

        navegacion.setSelectedItemId(R.id.menu_materiales_mic);
        Intent reconocedor = shadowOf(ingreso).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reconocedor.getAction());
        shadowOf(ingreso).receiveResult(reconocedor, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("burlete"))));
        Dispositivo.pasar(200);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso) && ((TextView) ingreso.findViewById(R.id.tvMaterialesVerNombre)).getText().toString().startsWith("BU-0025"), 20000));
    }
}
