/*
 * Robolectric test for ActivityMaterialesConDevolucion, which lists materials still to be returned
 * and those back in storerooms, each under a tab whose title carries its count. It first opens the
 * screen with the pending-list download failing. It then walks one return through the dialog: an
 * empty quantity, a failed save, a quantity capped at the lent amount and a signed save. The
 * server's stock, the saved signature and a reopened screen confirm the return. Failures come from
 * MaterialesEgresoTest.conServidorEnError, which fails one path only while its block runs.
 */
package com.belnonor.aberturasaluminio;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import inicio.Corredor;
import inicio.Dispositivo;
import inicio.Inicio;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(Corredor.class)
public class MaterialesConDevolucionTest {
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
    }

    // The screen as the materials menu opens it, once both lists have come
    private ActivityMaterialesConDevolucion abrir() {
        ActivityMaterialesConDevolucion cd = Robolectric.buildActivity(ActivityMaterialesConDevolucion.class).setup().get();
        assertTrue(Dispositivo.esperar(() -> cd.th != null, 5000));
        return cd;
    }

    private List<String> solapas(ActivityMaterialesConDevolucion cd) {
        return Inicio.textos(cd.th.getTabWidget());
    }

    @Test
    public void devuelveLoPendienteConCantidadYFirmaYPasaALaOtraSolapa() throws Exception {
        MaterialesEgresoTest.conServidorEnError(servidor, "/cargaweb/articulo_devolver.php", () -> {
            // With the pending list failing, its tab counts 0 while the storeroom list still loads
            // its one row, and a toast reports the failure.
            assertEquals("[Pendientes (0), En Pañoles (1)]", solapas(abrir()).toString());
            assertEquals("No se pudo descargar el listado de materiales con devolución.", ShadowToast.getTextOfLatestToast());
        });
        ActivityMaterialesConDevolucion cd = abrir();
        assertEquals("[Pendientes (1), En Pañoles (1)]", solapas(cd).toString());
        // Each row shows the code, the name, and a line with the date, the person and the
        // quantity; this one has 2 units to return.
        assertEquals("[TA-0010, Taladro percutor, 02/03/2026 Julio Pérez - Cant: 2]", MaterialesEgresoTest.fila(cd.lvEgresados, 0).toString());
        cd.th.setCurrentTab(1);
        assertEquals("[AM-0010, Amoladora angular, 27/02/2026 Raúl Funes - Cant: 1]", MaterialesEgresoTest.fila(cd.lvTodos, 0).toString());

        cd.th.setCurrentTab(0);
        // Lets the tab switch settle before rows are clicked.
        Dispositivo.pasar(200);
        // an emptied quantity is refused
        cd.lvEgresados.performItemClick(cd.lvEgresados.getChildAt(0), 0, 0);
        Dialog vacia = ShadowDialog.getLatestDialog();
        ((EditText) vacia.findViewById(R.id.etMaterialesIngresoCDCantidad)).setText("");
        // The dialog needs a signature; firmar supplies one so that only the quantity can cause
        // the refusal.
        MaterialesEgresoTest.firmar(vacia);
        MaterialesEgresoTest.aceptar(vacia);
        assertEquals("Cantidad incorrecta.", ShadowToast.getTextOfLatestToast());
        // signed, but the server fails: the screen says so and stays
        cd.lvEgresados.performItemClick(cd.lvEgresados.getChildAt(0), 0, 0);
        Dialog fallida = ShadowDialog.getLatestDialog();
        MaterialesEgresoTest.firmar(fallida);
        MaterialesEgresoTest.conServidorEnError(servidor, "/cargaweb/articulo_devolucion_guardar.php", () -> {
            MaterialesEgresoTest.aceptar(fallida);
            // The save-error toast is awaited, and the screen must still be open 2 s later.
            assertTrue(Dispositivo.esperar(() -> "Error al guardar el ingreso del material. Vuelva a intentarlo.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        Dispositivo.pasar(2000);
        assertFalse(cd.isFinishing());

        cd.lvEgresados.performItemClick(cd.lvEgresados.getChildAt(0), 0, 0);
        Dialog firma = ShadowDialog.getLatestDialog();
        EditText cantidad = firma.findViewById(R.id.etMaterialesIngresoCDCantidad);
        // The quantity starts at 1; two presses of plus reach 2 and then stop with a toast, since
        // only 2 are pending.
        assertEquals("1", cantidad.getText().toString());
        firma.findViewById(R.id.btMaterialesIngresoCDMas).performClick();
        firma.findViewById(R.id.btMaterialesIngresoCDMas).performClick();
        assertEquals("No es posible ingresar más de 2", ShadowToast.getTextOfLatestToast());
        assertEquals("2", cantidad.getText().toString());
        MaterialesEgresoTest.firmar(firma);
        MaterialesEgresoTest.aceptar(firma);
        assertTrue(Dispositivo.esperar(cd::isFinishing, 10000));
        // After the save the screen finishes, article 103 has 7 in storeroom 3, and the loan holds
        // a return signature.
        assertEquals(7, MaterialesEgresoTest.stock(servidor, 103, 3), 0);
        MaterialesEgresoTest.esFirma(MaterialesEgresoTest.datos(servidor, "prestamos").getJSONObject(0).getString("firma_devolucion"));

        ActivityMaterialesConDevolucion otra = abrir();
        assertEquals("[Pendientes (0), En Pañoles (2)]", solapas(otra).toString());
        otra.th.setCurrentTab(1);
        // The returned row is dated today; Locale.US gives the formatted date plain ASCII digits,
        // as in the expected text.
        String hoy = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals("[TA-0010, Taladro percutor, " + hoy + " Julio Pérez - Cant: 2]", MaterialesEgresoTest.fila(otra.lvTodos, 0).toString());
    }
}
