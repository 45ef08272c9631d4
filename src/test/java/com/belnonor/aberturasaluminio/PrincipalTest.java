/*
 * Tests the main menu. Before each test it downloads the users with AsyncTaskDescargaUsuarios and
 * waits until three are stored, then opens ActivityPrincipal with an "IDOnline" user id. The tests
 * check which modules each user sees and what each entry launches, the sync-statistics dialog with
 * its sync and reset actions, logout, and the exit confirmation on back. The simulated server's
 * data is read under its monitor to confirm that uploaded visits arrived.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class PrincipalTest {
    private final Context ctx = Dispositivo.app();
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        // The menu looks users up locally, so all three must be stored before principal(1) or
        // principal(2) can build its modules.
        assertTrue(Dispositivo.esperar(() -> new DBUsuario(ctx).ConsultarTodos().size() == 3, 20000));
    }

    static ActivityPrincipal principal(int usuario) {
        // setup() takes the menu through resume, so its grid is already filled when returned.
        return Robolectric.buildActivity(ActivityPrincipal.class, new Intent().putExtra("IDOnline", usuario)).setup().get();
    }

    /** What tapping the list entry with this option id opens, or null. */
    private static Intent tocar(ActivityPrincipal menu, ListView lista, long opcion) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Entries are matched by item id, not by position. An id the user lacks clicks
            // nothing, and getNextStartedActivity then returns null.
            if (lista.getAdapter().getItemId(i) == opcion) lista.performItemClick(null, i, opcion);
        }
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void elMenuMuestraLosModulosDelUsuarioYCadaEntradaAbreElSuyo() {
        ActivityPrincipal menu = principal(2);
        GridView grilla = menu.findViewById(R.id.gv_menuprincipal);
        assertTrue(grilla.isShown());
        // User 2 has four modules; grid position 2 is labelled "Salidas".
        assertEquals(4, grilla.getAdapter().getCount());
        assertEquals("Salidas", ((TextView) grilla.getAdapter().getView(2, null, grilla).findViewById(R.id.tv_MenuItemGrid)).getText().toString());

        // The view menu item switches from the grid to the list, which holds the same four
        // entries.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Vista));
        ListView lista = menu.findViewById(R.id.lv_menuprincipal);
        assertTrue(lista.isShown());
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals(ActivityMaterialesMenu.class.getName(), tocar(menu, lista, 0).getComponent().getClassName());
        assertEquals(ActivityVehiculos.class.getName(), tocar(menu, lista, 1).getComponent().getClassName());
        Intent tablero = tocar(menu, lista, 2);
        assertEquals(ActivityTableroSalidasVender.class.getName(), tablero.getComponent().getClassName());
        // The sales board receives the user's id, 2, as "IDUsuario".
        assertEquals(2, tablero.getIntExtra("IDUsuario", 0));
        assertNull(tocar(menu, lista, 5));

        ActivityPrincipal autorizado = principal(1);
        autorizado.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Vista));
        ListView todas = autorizado.findViewById(R.id.lv_menuprincipal);
        // User 1 sees nine entries, including ids 5 and 6, which user 2 lacks.
        assertEquals(9, todas.getAdapter().getCount());
        assertEquals(ActivityEmpleados.class.getName(), tocar(autorizado, todas, 5).getComponent().getClassName());
        assertEquals(ActivityEstadisticas.class.getName(), tocar(autorizado, todas, 6).getComponent().getClassName());
    }

    private static String mensaje(Dialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void laSincronizacionSeMuestraSePideYSeReinicia() throws Exception {
        Dispositivo.conectarWifi(Dispositivo.REDEMPRESA);
        // The sync service is started on the company network, and 25 s pass before the visit is
        // inserted.
        Dispositivo.crearServicio(new Intent(ctx, ServiceSyncrVisitas.class));
        Dispositivo.pasar(25000);
        DataVisita visita = new DataVisita();
        visita.setIdUsuario(1);
        visita.setDireccion("Mitre 100");
        new DBVisita(ctx, visita).Insertar();

        ActivityPrincipal menu = principal(1);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_EstadisticaSincro));
        AlertDialog estado = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog counts the one unsynced visit and no contacts.
        assertTrue(mensaje(estado).contains("Faltan sincronizar: 1 registros de visitas y 0 registros de contactos."));
        // The positive button asks for a sync; the test waits until the local count of synced
        // visits reaches 1.
        estado.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Dispositivo.esperar(() -> new DBVisita(ctx).CantidadRegistrosSincronizados() == 1, 9000));
        synchronized (servidor.datos()) {
            JSONArray visitas = servidor.datos().getJSONArray("visitas");
            // The uploaded visit reaches the server with its address.
            assertEquals("Mitre 100", visitas.getJSONObject(0).getString("direccion"));
        }
        Dispositivo.pasar(25000);

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_EstadisticaSincro));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Dispositivo.pasar(100);
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        campo(confirmar.getWindow().getDecorView()).setText("otra");
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dispositivo.pasar(100);
        // A wrong word leaves the synced count unchanged at 1.
        assertEquals(1, new DBVisita(ctx).CantidadRegistrosSincronizados());
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_EstadisticaSincro));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Dispositivo.pasar(100);
        confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        campo(confirmar.getWindow().getDecorView()).setText("RESET_PASSWORD_PLACEHOLDER");
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dispositivo.pasar(100);
        // The expected word clears the synced records, so the count falls to 0.
        assertEquals(0, new DBVisita(ctx).CantidadRegistrosSincronizados());
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null if there
     * is none.
     */
    private static EditText campo(android.view.View vista) {
        if (vista instanceof EditText) return (EditText) vista;
        if (vista instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) vista).getChildCount(); i++) {
                EditText campo = campo(((android.view.ViewGroup) vista).getChildAt(i));
                if (campo != null) return campo;
            }
        }
        return null;
    }

    @Test
    public void cerrarSesionVuelveAlInicioYAtrasPreguntaAntesDeSalir() {
        // Stores a saved session so the logout can be seen to clear the user id.
        ctx.getSharedPreferences("Usuario", 0).edit().putInt("NombreUsuario", 1).putString("Password", "ana123").apply();
        ActivityPrincipal menu = principal(1);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_CerrarSesion));
        // Logout writes 0 for the stored user and opens the start screen.
        assertEquals(0, ctx.getSharedPreferences("Usuario", 0).getInt("NombreUsuario", -1));
        assertEquals(ActivityMain.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        Activity otro = principal(1);
        // Back does not finish the menu at once; it asks first.
        otro.onBackPressed();
        android.app.AlertDialog salir = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea salir de la aplicación?", mensaje(salir));
        assertTrue(!otro.isFinishing());
        salir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dispositivo.pasar(100);
        // Only the confirmation's positive button finishes the activity.
        assertTrue(otro.isFinishing());
    }
}
