/*
 * Drives the material-receiving screen end to end through Robolectric against a simulated server,
 * then reads the server's data to check stock per storeroom and the remaining balance of purchase
 * orders. Each test opens the screen from a scanned QR code or an "IDMaterial" extra, waits until
 * the first row and the continue button show, fills quantities and units, and confirms the
 * purchase-order assignment dialog. Picker dialogs are answered through elegir, which other test
 * classes reuse. Direct reads and writes of the server data in this class happen inside a
 * synchronized block on that data object.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesIngresoTest {
    /**
     * Started and reset before every test. Tests that remove an article's units through
     * MaterialesDetalleTest.quitarUnidades reset it again to bring the server back.
     */
    private Servidor servidor;

    /**
     * Runs before each test. Every screen here talks to the simulated server over the simulated
     * Wi-Fi, and the screen opened without an article relies on granted permissions and a prepared
     * QR camera. The permission test withdraws the camera permission again itself.
     */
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

    /**
     * orden is 1-based: saldo(1) reads element 0 of "ordenes". The read holds the data object's
     * monitor, the same one the tests take when they change that data.
     */
    private double saldo(int orden) throws Exception {
        synchronized (servidor.datos()) {
            return servidor.datos().getJSONArray("ordenes").getJSONObject(orden - 1).getDouble("saldo");
        }
    }

    /** Picks an entry of the picker dialog that is showing. */
    static void elegir(int posicion) {
        // Casts to the framework AlertDialog, not the support one used for the assignment dialog.
        // Clicking item posicion selects that entry, and the 100 ms pass lets the screen apply it
        // before the caller goes on. Entries are 0-based: in these tests, unit entry 1 is the 6 m
        // bar and storeroom entry 2 is P03.
        android.app.AlertDialog selector = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        selector.getListView().performItemClick(null, posicion, 0);
        Dispositivo.pasar(100);
    }

    /**
     * The screen counts as loaded only when both the first storeroom row and the continue button
     * are shown; isShown also requires every ancestor to be visible.
     */
    private boolean cargado(Activity ingreso) {
        return ingreso.findViewById(R.id.llMaterialesIngresoP1).isShown() && ingreso.findViewById(R.id.btMaterialesIngresoContinuar).isShown();
    }

    @Test
    public void ingresaPorQrEnDosPanolesContraLasOrdenesDeCompra() throws Exception {
        // No extra is passed, so the article comes from a scanned code. The latest dialog at this
        // point is the scanner, and its decor view gets surfaces before the code for article 101
        // is shown to it.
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
        // With every quantity empty, Continue only toasts this warning.
        assertEquals("Debe ingresar al menos una cantidad en un pañol para continuar", ShadowToast.getTextOfLatestToast());

        // 30 m into P01 and 4 bars of 6 m into P02: 54 m, 48 of them on OC-0012
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad1)).setText("30");
        // Unit entry 1 of row 2 is the 6 m bar, so 4 there is 24 m. With 30 m in row 1 the total
        // is 54, and the title reports the 6 m that the orders cannot take.
        ingreso.findViewById(R.id.btMaterialesIngresoUM2).performClick();
        elegir(1);
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad2)).setText("4");
        ingreso.findViewById(R.id.btMaterialesIngresoContinuar).performClick();
        Dialog asignar = ShadowDialog.getLatestDialog();
        assertEquals("6 pendientes de asignar", ((TextView) asignar.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo)).getText().toString());
        // Ticking this box accepts the 6 m left without an order, which lets the positive button
        // save.
        asignar.findViewById(R.id.cbMaterialesIngresoSinAsignarOC).performClick();
        ((AlertDialog) asignar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Dispositivo.esperar(ingreso::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(ingreso).getResultCode());
        // Stock in P01 rises from 30 to 60 and in P02 from 12 to 36. The two orders' balances end
        // at 0 and 24.
        assertEquals(60, articulo(101).getJSONObject("stock").getDouble("1"), 0);
        assertEquals(36, articulo(101).getJSONObject("stock").getDouble("2"), 0);
        assertEquals(0, saldo(1), 0);
        assertEquals(24, saldo(2), 0);
    }

    @Test
    public void lasFilasEmpiezanEnLaUnidadBaseAunqueLaPrimeraNoLoSea() throws Exception {
        // article 102: its first unit is "Caja x6", its base unit "Unidad"
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class, new Intent().putExtra("IDMaterial", 102)).setup().get();
        // The IDMaterial extra skips the QR step. For article 102 the second row starts on P03
        // rather than P02.
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        assertEquals("P03-Pañol herramientas", ((Button) ingreso.findViewById(R.id.btMaterialesIngresoPaniol2)).getText().toString());

        // 2 boxes into P01, 9 units into P03: 21 units
        ingreso.findViewById(R.id.btMaterialesIngresoUM1).performClick();
        // Entry 0 of the first row's unit picker is the box of 6, so 2 there adds 12 units. The 9
        // in row 2 stays in the base unit the row starts in.
        elegir(0);
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad1)).setText("2");
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad2)).setText("9");
        ingreso.findViewById(R.id.btMaterialesIngresoContinuar).performClick();
        Dialog asignar = ShadowDialog.getLatestDialog();
        // 12 + 9 = 21 base units, all still unassigned when the dialog opens. The first order in
        // its list is then picked.
        assertEquals("21 pendientes de asignar", ((TextView) asignar.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo)).getText().toString());
        ((ListView) asignar.findViewById(R.id.lvMaterialesIngresoAsignaOC)).performItemClick(null, 0, 0);
        ((AlertDialog) asignar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Dispositivo.esperar(ingreso::isFinishing, 10000));
        // P01 holds 60 units of article 102 before the test, so 2 boxes bring it to 72.
        assertEquals(72, articulo(102).getJSONObject("stock").getDouble("1"), 0);
        assertEquals(21, articulo(102).getJSONObject("stock").getDouble("3"), 0);
        assertEquals(99, saldo(3), 0);
    }

    @Test
    public void lasOrdenesSeAsignanUnaVezYLosPanolesElegidosSeGuardan() throws Exception {
        synchronized (servidor.datos()) {
            // Index 1 is the order saldo(2) reads. With its balance at 48, both orders can hold
            // the 48 m entered next.
            servidor.datos().getJSONArray("ordenes").getJSONObject(1).put("saldo", 48);
        }
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class, new Intent().putExtra("IDMaterial", 101)).setup().get();
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        EditText fila1 = ingreso.findViewById(R.id.etMaterialesIngresoCantidad1);
        View continuar = ingreso.findViewById(R.id.btMaterialesIngresoContinuar);

        // both orders hold the 48 m entered: each is listed once, and one is chosen
        fila1.setText("48");
        continuar.performClick();
        Dialog asignar = ShadowDialog.getLatestDialog();
        // Each order is listed once, and the title says the assignment is complete. Dismissing the
        // dialog leaves without saving.
        assertEquals(2, ((ListView) asignar.findViewById(R.id.lvMaterialesIngresoAsignaOC)).getAdapter().getCount());
        assertEquals("Asignación completa", ((TextView) asignar.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo)).getText().toString());
        asignar.dismiss();

        // 54 of 150 m left unassigned in a dialog that is closed count for no later one
        fila1.setText("150");
        continuar.performClick();
        // The box is ticked in a dialog that is then dismissed. The dialog opened next for 60 m
        // starts unticked, so its positive button refuses to save while quantities are pending.
        ShadowDialog.getLatestDialog().findViewById(R.id.cbMaterialesIngresoSinAsignarOC).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        fila1.setText("60");
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad2)).setText("");
        continuar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dispositivo.pasar(100);
        assertEquals("No puede guardar un ingreso con cantidades pendientes.", ShadowToast.getTextOfLatestToast());

        // the server fails the save: it is said and the screen stays
        MaterialesDetalleTest.quitarUnidades(101);
        // With the article's units removed on the server, the save fails: a toast says so and the
        // screen stays open.
        continuar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cbMaterialesIngresoSinAsignarOC).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error toast arrives asynchronously, so the test polls for it instead of reading it
        // once.
        assertTrue(Dispositivo.esperar(() -> "Error al guardar el ingreso de materiales. Intente nuevamente.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ingreso.isFinishing());

        // with the server back: a third row set to P03 keeps it when a fourth is added
        servidor.reiniciar();
        // Adds a third row and sets it to P03. Adding a fourth row must not reset the third row's
        // storeroom.
        ingreso.findViewById(R.id.btMaterialesIngresoAgregarPaniol).performClick();
        ingreso.findViewById(R.id.btMaterialesIngresoPaniol3).performClick();
        elegir(2);
        ingreso.findViewById(R.id.btMaterialesIngresoAgregarPaniol).performClick();
        assertEquals("P03-Pañol herramientas", ((Button) ingreso.findViewById(R.id.btMaterialesIngresoPaniol3)).getText().toString());
        // 60 goes into P01 and 5 into P03, with row 2 still empty from before. P01 goes from 30 to
        // 90, P02 stays at 12 and P03 goes from 0 to 5.
        fila1.setText("60");
        ((EditText) ingreso.findViewById(R.id.etMaterialesIngresoCantidad3)).setText("5");
        continuar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cbMaterialesIngresoSinAsignarOC).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Dispositivo.esperar(ingreso::isFinishing, 10000));
        assertEquals(90, articulo(101).getJSONObject("stock").getDouble("1"), 0);
        assertEquals(12, articulo(101).getJSONObject("stock").getDouble("2"), 0);
        assertEquals(5, articulo(101).getJSONObject("stock").getDouble("3"), 0);
    }

    @Test
    public void laCamaraArrancaCuandoSeConcedeElPermiso() throws Exception {
        // The camera permission is denied first, so opening the screen requests it. The request is
        // read back from the shadow activity.
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        Activity ingreso = Robolectric.buildActivity(ActivityMaterialesIngreso.class).setup().get();
        Dispositivo.pasar(100);
        Dispositivo.crearSuperficies(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowActivity.PermissionsRequest pedido = shadowOf(ingreso).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);

        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the request by itself. The test grants the permission, then
        // calls onRequestPermissionsResult with the recorded request code, after which a scanned
        // code loads the screen.
        ingreso.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        CamaraQR.mostrar("{\"codigo\":101}");
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
    }

    @Test
    public void elArticuloSeBuscaPorTextoYPorVoz() {
        // The controller is kept so that the screen can be paused, stopped and destroyed at the
        // end.
        ActivityController<ActivityMaterialesIngreso> pantalla = Robolectric.buildActivity(ActivityMaterialesIngreso.class, new Intent().putExtra("IDMaterial", 106)).setup();
        Activity ingreso = pantalla.get();
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso), 20000));
        BottomNavigationView navegacion = ingreso.findViewById(R.id.navigation);

        // The web item of the bottom navigation shows the text search. Searching opens a dialog
        // whose spinner lists the matches, and choosing entry 1 loads that article.
        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        ((EditText) ingreso.findViewById(R.id.etMaterialesABMBuscar)).setText("tornillo");
        ingreso.findViewById(R.id.btMaterialesABMBuscar).performClick();
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado) != null, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso) && ((TextView) ingreso.findViewById(R.id.tvMaterialesVerNombre)).getText().toString().startsWith("TO-0408"), 20000));

        navegacion.setSelectedItemId(R.id.menu_materiales_mic);
        Dialog anterior = ShadowDialog.getLatestDialog();
        // Choosing the microphone item starts speech recognition for a result. The test answers
        // with one recognised phrase under RecognizerIntent.EXTRA_RESULTS.
        Intent reconocedor = shadowOf(ingreso).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reconocedor.getAction());
        shadowOf(ingreso).receiveResult(reconocedor, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("burlete"))));
        // The wait ends only when the voice result has opened a dialog other than the one that was
        // latest before.
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != anterior, 10000));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
        assertTrue(Dispositivo.esperar(() -> cargado(ingreso) && ((TextView) ingreso.findViewById(R.id.tvMaterialesVerNombre)).getText().toString().startsWith("BU-0025"), 20000));

        // closed before the image of the article picked arrives: there is no image to delete
        navegacion.setSelectedItemId(R.id.menu_materiales_web);
        Dialog porVoz = ShadowDialog.getLatestDialog();
        ((EditText) ingreso.findViewById(R.id.etMaterialesABMBuscar)).setText("Amoladora");
        ingreso.findViewById(R.id.btMaterialesABMBuscar).performClick();
        assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != porVoz, 10000));
        // Selecting an article, a 100 ms pass and the full teardown all run while the test holds
        // the server data's monitor. The test only has to end without an exception.
        synchronized (servidor.datos()) {
            ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_materiales_material_buscado)).setSelection(1);
            Dispositivo.pasar(100);
            pantalla.pause().stop().destroy();
        }
    }
}
