/*
 * Checks the materials menu against the simulated server: the counts shown on its buttons, which
 * screen and "Accion" extra each button opens, and the refresh that follows coming back from a
 * list. Buttons are clicked with performClick, and started intents are read back from the shadow
 * activity. The refresh is observed through the controller, which holds a new instance once the
 * menu is recreated.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesMenuTest {
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
    }

    /**
     * Reads a button label, which holds a name and, once downloaded, a count in brackets on a
     * second line.
     */
    private static String texto(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button and returns the intent it started. getNextStartedActivity removes that
     * intent from the queue, so each call sees only its own button's intent.
     */
    private static Intent abre(Activity menu, int boton) {
        menu.findViewById(boton).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void elMenuMuestraLasCantidadesYAbreCadaPantalla() throws Exception {
        ActivityController<ActivityMaterialesMenu> controlador = Robolectric.buildActivity(ActivityMaterialesMenu.class).setup();
        Activity menu = controlador.get();
        // Counts arrive asynchronously; the bracket appears only once they have been written into
        // the label.
        assertTrue(Dispositivo.esperar(() -> texto(menu, R.id.btn_MaterialesNoEtiquetados).contains("("), 10000));
        assertEquals("Sin estado\n(2)", texto(menu, R.id.btn_MaterialesNoEtiquetados));
        assertEquals("Inventariados\n(2)", texto(menu, R.id.btn_MaterialesInventariados));

        // Each pair is a button and the "Accion" value it must pass to the shared list screen.
        int[][] listas = {{R.id.btn_MaterialesNoEtiquetados, 5}, {R.id.btn_MaterialesPreetiquetados, 1},
                {R.id.btn_MaterialesInventariados, 2}, {R.id.btn_MaterialesEtiquetados, 3}};
        for (int[] lista : listas) {
            Intent intent = abre(menu, lista[0]);
            assertEquals(ActivityMaterialesPreEtInvet.class.getName(), intent.getComponent().getClassName());
            assertEquals(lista[1], intent.getIntExtra("Accion", -1));
        }
        Intent buscar = abre(menu, R.id.btn_MaterialesBuscar);
        assertEquals(ActivityMaterialesABMDrawerNav.class.getName(), buscar.getComponent().getClassName());
        assertEquals(0, buscar.getIntExtra("Accion", -1));
        assertEquals(ActivityMaterialesIngreso.class.getName(), abre(menu, R.id.btn_MaterialesIngreso).getComponent().getClassName());
        assertEquals(ActivityMaterialesEgreso4.class.getName(), abre(menu, R.id.btn_MaterialesEgreso).getComponent().getClassName());
        assertEquals(ActivityMaterialesConDevolucion.class.getName(), abre(menu, R.id.btn_MaterialesConDevolucion).getComponent().getClassName());
        assertEquals(ActivityMaterialesPanioles.class.getName(), abre(menu, R.id.btn_MaterialesPanioles).getComponent().getClassName());
        assertEquals(ActivityMaterialesStock.class.getName(), abre(menu, R.id.btn_MaterialesStock).getComponent().getClassName());
        // The add action sits in the options menu, so the test calls onOptionsItemSelected with a
        // fake item.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_materiales_agregar));
        assertEquals(ActivityMaterialesAgregar.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // an article labelled meanwhile: back from a list, the counts are downloaded again
        Web.get("http://servidor.example:8006/cargaweb/articulo_preetiquetar.php?id=105");
        menu.findViewById(R.id.btn_MaterialesNoEtiquetados).performClick();
        Intent lista = shadowOf(menu).getNextStartedActivityForResult().intent;
        // Coming back from the list triggers the refresh even when the result is RESULT_CANCELED.
        shadowOf(menu).receiveResult(lista, Activity.RESULT_CANCELED, null);
        // the recreation is posted: a new instance takes the old one's place
        assertTrue(Dispositivo.esperar(() -> controlador.get() != menu, 10000));
        Activity recreado = controlador.get();
        assertTrue(Dispositivo.esperar(() -> texto(recreado, R.id.btn_MaterialesNoEtiquetados).equals("Sin estado\n(1)"), 10000));
        assertEquals("Preetiquetados\n(3)", texto(recreado, R.id.btn_MaterialesPreetiquetados));
        // the destroyed instance no longer takes the counts
        assertEquals("Sin estado\n(2)", texto(menu, R.id.btn_MaterialesNoEtiquetados));
    }
}
