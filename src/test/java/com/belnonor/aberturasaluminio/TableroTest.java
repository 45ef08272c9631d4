/*
 * Tests ActivityTableroSalidasVender. A GridView of tiles shows how many opportunities and visits
 * there are, the visits are listed by day, the opportunities are listed with a detail dialog and a
 * map, and each panel opens only with the user's permission. preparar resets Servidor, sets the
 * "Casa" network, grants permissions and loads users through Crm.usuarios. Tests then add records
 * through Crm.visita or DBOportunidades before building the board with tablero(usuario).
 * Permission changes go through the server and AsyncTaskDescargaUsuarios, so the local DBUsuario
 * sees them.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.BottomNavigationView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class TableroTest {
    private final Context ctx = Dispositivo.app();

    @Before
    public void preparar() throws Exception {
        Servidor.iniciar().reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        Crm.usuarios();
    }

    /**
     * Reads the text of a TextView inside a row. Rows come from getView(position, null, parent),
     * so the adapter inflates each one fresh instead of reusing a row on screen.
     */
    private static String texto(android.view.View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * The user id goes in the "IDUsuario" extra. The controller is returned so that a test can
     * read the activity again after a result comes back.
     */
    private static ActivityController<ActivityTableroSalidasVender> tablero(int usuario) {
        return Robolectric.buildActivity(ActivityTableroSalidasVender.class, new Intent().putExtra("IDUsuario", usuario)).setup();
    }

    @Test
    public void elTableroCuentaAgrupaLasVisitasPorDiaYMuestraLasOportunidades() throws Exception {
        // Three visits fall on one day (two in one town, one in another) and one visit two days
        // later, so the visit tile shows 4.
        Crm.visita("Mitre 100", "Cipolletti", "2026/12/10 10:00", "", "");
        Crm.visita("Mitre 150", "Cipolletti", "2026/12/10 12:00", "", "");
        Crm.visita("Roca 20", "Allen", "2026/12/10 15:00", "", "");
        Crm.visita("Belgrano 9", "Neuquén", "2026/12/12 09:00", "", "");
        DataOportunidad oportunidad = new DataOportunidad();
        oportunidad.setIdUsuario(1);
        oportunidad.setFecha("2026/12/11 11:00");
        oportunidad.setDescripcion("Cerramiento de galería con vidrio");
        oportunidad.setValoracion(2);
        oportunidad.setGps(true);
        oportunidad.setGpsLatitud(-38.9f);
        oportunidad.setGpsLongitud(-68.0f);
        oportunidad.setFoto(Crm.foto("oportunidad.jpg", Color.GREEN).getAbsolutePath());
        new DBOportunidades(ctx).insertar(oportunidad);
        // This visit is created on the server for user 2 only. It never reaches the local tiles
        // but must show in the online tab.
        Web.get("http://server.example:8006/estadisticas/querybloques/app_visita_crear.php?usuario=2&direccion=Sarmiento%2033&localidad=7");

        ActivityTableroSalidasVender tablero = tablero(1).get();
        GridView mosaicos = tablero.findViewById(R.id.gv_OportunidadesVisitas);
        // Tile 0 counts opportunities and tile 1 counts visits.
        assertEquals("1", texto(mosaicos.getAdapter().getView(0, null, mosaicos), R.id.tv_OVcontenido));
        assertEquals("4", texto(mosaicos.getAdapter().getView(1, null, mosaicos), R.id.tv_OVcontenido));

        mosaicos.performItemClick(null, 1, 0);
        ListView dias = tablero.findViewById(R.id.lv_Visitas);
        assertTrue(dias.isShown());
        // Days are listed newest first as day/month/year.
        assertEquals("12/12/2026", texto(dias.getAdapter().getView(0, null, dias), R.id.tv_ItemOportunidadPrincipal));
        assertEquals("10/12/2026", texto(dias.getAdapter().getView(1, null, dias), R.id.tv_ItemOportunidadPrincipal));
        // Localities are joined with " - ", and a repeated town gets its count in brackets. Two
        // Cipolletti visits and one Allen visit give "Cipolletti(2) - Allen"; a single visit gets
        // no "(1)".
        assertEquals("Cipolletti(2) - Allen", texto(dias.getAdapter().getView(1, null, dias), R.id.tv_ItemOportunidadSecundario));
        dias.performItemClick(null, 1, 0);
        // Tapping a day starts ActivityVisitasDiario for a result, with that day in the "Fecha"
        // extra.
        Intent diario = shadowOf(tablero).getNextStartedActivityForResult().intent;
        assertEquals(ActivityVisitasDiario.class.getName(), diario.getComponent().getClassName());
        assertEquals("10/12/2026", diario.getStringExtra("Fecha"));

        // a GLOBAL_ABM user also sees every visit the server holds
        TabHost pestanias = tablero.findViewById(R.id.th_Visitas);
        // The second tab's WebView loads the server's visit index. Its page includes the visit
        // created for user 2.
        assertEquals(2, pestanias.getTabWidget().getTabCount());
        String todas = shadowOf((WebView) tablero.findViewById(R.id.wb_VisitasOnline)).getLastLoadedUrl();
        assertEquals("http://app-server.example:8006/medicion/web/index.php?r=visita", todas);
        assertTrue(Web.get(todas).contains("Sarmiento 33"));

        ((BottomNavigationView) tablero.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_Oportunidades);
        ListView oportunidades = tablero.findViewById(R.id.lv_Oportunidades);
        assertTrue(oportunidades.isShown());
        // The description is cut to its first 15 characters plus "...". "Cerramiento de galería
        // con vidrio" keeps "Cerramiento de " (11 letters, a space, "de", a space).
        assertEquals("Cerramiento de ...", texto(oportunidades.getAdapter().getView(0, null, oportunidades), R.id.tv_ItemOportunidadPrincipal));
        oportunidades.performItemClick(null, 0, 0);
        // The item click opens a dialog. The pause lets it appear before ShadowDialog is read.
        Dispositivo.pasar(200);
        Dialog detalle = ShadowDialog.getLatestDialog();
        assertEquals("Cerramiento de galería con vidrio", texto(detalle.getWindow().getDecorView(), R.id.tvOportunidadDescripcion));
        assertEquals("11/12/2026", texto(detalle.getWindow().getDecorView(), R.id.tvOportunidadFecha));
        // The detail dialog shows the full text, the date, the rating of 2 and the saved photo.
        assertEquals(2, ((RatingBar) detalle.findViewById(R.id.rbOportunidadMostrar)).getRating(), 0);
        assertNotNull(((ImageView) detalle.findViewById(R.id.ivOportunidadImagen)).getDrawable());
        FragmentMap mapa = (FragmentMap) tablero.getSupportFragmentManager().findFragmentById(R.id.fragment_MapaOportunidad);
        GoogleMap[] dibujado = new GoogleMap[1];
        // getMapAsync hands the drawn map to the callback, which stores it in a one-element array
        // so the lambda can write it.
        mapa.mMapView.getMapAsync(m -> dibujado[0] = m);
        Dispositivo.pasar(100);
        assertEquals(1, dibujado[0].getMarkers().size());
        // The stored -38.9f is a float, so widening it to double leaves a small error, and the
        // comparison needs the 0.001 tolerance.
        assertEquals(-38.9, dibujado[0].getMarkers().get(0).getPosition().latitude, 0.001);
        assertEquals(-68.0, dibujado[0].getCameraTarget().longitude, 0.001);
    }

    /**
     * Sets user 2's "Visitas" and "Oportunidades" values on the server and downloads users again.
     * The wait checks only the opportunities value, on the assumption that both arrive in the same
     * download.
     */
    private void permisos(int visitas, int oportunidades) throws Exception {
        Servidor.iniciar().cambiarUsuario(2, "Visitas", visitas);
        Servidor.iniciar().cambiarUsuario(2, "Oportunidades", oportunidades);
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> new DBUsuario(ctx).ConsultarPorID(2).getM_Oportunidades() == oportunidades, 20000));
    }

    @Test
    public void cadaPanelSeAbreSoloConSuPermisoYUnaVisitaSinLocalidadSeLista() throws Exception {
        // An empty locality must not drop the visit from the day list.
        Crm.visita("Ruta 22 km 5", "", "2026/12/14 10:00", "", "");
        // With a visits value of 3 and an opportunities value of 0, tapping tile 0 leaves the
        // panel titled "Tablero" with the opportunities list hidden, while tile 1 opens the
        // visits.
        permisos(3, 0);
        ActivityTableroSalidasVender tablero = tablero(2).get();
        GridView mosaicos = tablero.findViewById(R.id.gv_OportunidadesVisitas);
        mosaicos.performItemClick(null, 0, 0);
        assertEquals("Tablero", ((TextView) tablero.findViewById(R.id.tv_Panel)).getText().toString());
        assertFalse(tablero.findViewById(R.id.lv_Oportunidades).isShown());
        mosaicos.performItemClick(null, 1, 0);
        ListView dias = tablero.findViewById(R.id.lv_Visitas);
        assertTrue(dias.isShown());
        assertEquals("14/12/2026", texto(dias.getAdapter().getView(0, null, dias), R.id.tv_ItemOportunidadPrincipal));

        // Swapping the values blocks the visits panel in the same way.
        permisos(0, 2);
        tablero = tablero(2).get();
        ((GridView) tablero.findViewById(R.id.gv_OportunidadesVisitas)).performItemClick(null, 1, 0);
        assertEquals("Tablero", ((TextView) tablero.findViewById(R.id.tv_Panel)).getText().toString());
        assertFalse(tablero.findViewById(R.id.lv_Visitas).isShown());
    }

    @Test
    public void unaOportunidadNuevaSeGuardaYApareceEnElTablero() {
        ActivityController<ActivityTableroSalidasVender> controlador = tablero(2);
        ActivityTableroSalidasVender tablero = controlador.get();
        tablero.findViewById(R.id.btn_NuevaVisitaOportunidad).performClick();
        // abrirParaResultado gives the add screen the board started for a result. That screen
        // offers both a visit and an opportunity.
        Activity agregar = Dispositivo.abrirParaResultado(tablero);
        assertTrue(agregar.findViewById(R.id.bt_AgregarVisita).isShown());
        agregar.findViewById(R.id.bt_AgregarOportunidad).performClick();
        ((EditText) agregar.findViewById(R.id.et_OportunidadDescripcion)).setText("Ventanas para dúplex");
        ((RatingBar) agregar.findViewById(R.id.rb_OportunidadValoracion)).setRating(1);
        agregar.findViewById(R.id.bt_OportunidadGuardar).performClick();
        // Saving the opportunity finishes the add screen, and devolverResultado hands its result
        // back to the board.
        assertTrue(agregar.isFinishing());
        Dispositivo.devolverResultado(tablero, agregar);

        ActivityTableroSalidasVender nuevo = controlador.get();
        GridView mosaicos = nuevo.findViewById(R.id.gv_OportunidadesVisitas);
        // The tile count refreshes to 1 once the result is delivered.
        assertEquals("1", texto(mosaicos.getAdapter().getView(0, null, mosaicos), R.id.tv_OVcontenido));
        ListView oportunidades = nuevo.findViewById(R.id.lv_Oportunidades);
        assertEquals("Ventanas para d...", texto(oportunidades.getAdapter().getView(0, null, oportunidades), R.id.tv_ItemOportunidadPrincipal));
        // Sorting by FECHA descending puts the newest opportunity first. It must carry the board's
        // user 2, the chosen rating and a stored latitude of -38.9339.
        DataOportunidad guardada = new DBOportunidades(ctx).consultarTodosOrdenados(ColumnasOportunidades.FECHA, false).get(0);
        assertEquals(1, guardada.getValoracion());
        assertEquals(2, guardada.getIdUsuario());
        assertEquals(-38.9339, guardada.getGpsLatitud(), 0.0001);
    }
}
