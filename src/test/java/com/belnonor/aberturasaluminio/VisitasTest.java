/*
 * Robolectric tests that drive the visit screens as a user would: a new visit with camera and
 * gallery photos, cropping and contacts; a save refused without data or without permission; the
 * daily list opening the detail, its map, an edit and a deletion; and the visits map. Helpers fill
 * the contact dialog, press dialog buttons, give context menu items a list row and finish a crop
 * the screen started. Each test reads back what the screens stored through DBVisita, DBContactos
 * and the deleted-record tables, all opened with the shared application context.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class VisitasTest {
    /**
     * The tests open every database helper with this one context to read what the screens stored.
     */
    private final Context ctx = Dispositivo.app();

    @Before
    public void preparar() throws Exception {
        // Runs before every test, and the tests rely on it leaving no stored visit: they expect a
        // record count of 0 or take the first stored visit as their own.
        Servidor.iniciar().reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        Crm.usuarios();
    }

    /**
     * Builds the new-visit screen through create, start, resume and visible. A visita of 0 leaves
     * the IdVisita extra out entirely rather than passing 0.
     */
    private static ActivityNuevaVisita nueva(int usuario, int visita) {
        Intent intent = new Intent().putExtra("IDUsuario", usuario);
        if (visita != 0) intent.putExtra("IdVisita", visita);
        return Robolectric.buildActivity(ActivityNuevaVisita.class, intent).setup().get();
    }

    /** Fills and saves the contact dialog that is showing. */
    private static void contacto(int tipo, String nombre, String telefono) {
        // Works on the most recently shown dialog, so it must come straight after the action that
        // opened the contact dialog. tipo is a spinner position, not a label: position 3 is saved
        // as "Propietario" in the first test.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((Spinner) dialogo.findViewById(R.id.sp_AlertVisitaTipo)).setSelection(tipo);
        ((EditText) dialogo.findViewById(R.id.et_AlertVisitaNombreApellido)).setText(nombre);
        ((EditText) dialogo.findViewById(R.id.et_AlertVisitaTelefono)).setText(telefono);
        boton(dialogo, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of a dialog, whichever AlertDialog it is. */
    static void boton(Dialog dialogo, int cual) {
        // Covers both the framework and the support AlertDialog; any other Dialog fails the cast
        // with a ClassCastException.
        if (dialogo instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialogo).getButton(cual).performClick();
        else ((android.support.v7.app.AlertDialog) dialogo).getButton(cual).performClick();
        Dispositivo.pasar(100);
    }

    private static RoboMenuItem enFila(int opcion, int fila) {
        // Only the position fila carries the row here; the target view is null and the id 0.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, fila, 0);
        // getMenuInfo is overridden so the plain menu item carries the row, as a long press on the
        // list would.
        return new RoboMenuItem(opcion) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** The photo a crop started by the screen leaves, handed back to it. */
    private static void recortar(Activity pantalla) {
        // abrirParaResultado yields the activity the screen last started for a result, here the
        // cropper, and devolverResultado passes its result back to the screen, which then keeps
        // the cropped file.
        Dispositivo.devolverResultado(pantalla, Dispositivo.abrirParaResultado(pantalla));
    }

    @Test
    public void unaVisitaNuevaGuardaSusFotosSuLugarYLosContactosQueQuedan() throws Exception {
        // Starts from the add menu rather than nueva, so the test also covers that the button
        // opens the new-visit screen and forwards user 1.
        Activity agregar = Robolectric.buildActivity(ActivityMenuAgregarOV.class, new Intent().putExtra("IDUsuario", 1)).setup().get();
        agregar.findViewById(R.id.bt_AgregarVisita).performClick();
        ActivityNuevaVisita visita = (ActivityNuevaVisita) Dispositivo.siguiente();
        assertEquals(1, visita.getIntent().getIntExtra("IDUsuario", 0));

        // the cartel photo from the camera, cropped
        visita.findViewById(R.id.imgbtn_NVFoto1).performClick();
        // No camera app runs, so the test writes a red picture itself to the EXTRA_OUTPUT uri the
        // screen asked for, then reports RESULT_OK with null data, as a camera given an output uri
        // does.
        Intent camara = shadowOf(visita).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream foto = ctx.getContentResolver().openOutputStream(salida)) {
            foto.write(Files.readAllBytes(Crm.foto("camara.jpg", Color.RED).toPath()));
        }
        shadowOf(visita).receiveResult(camara, Activity.RESULT_OK, null);
        recortar(visita);
        assertTrue(((CheckBox) visita.findViewById(R.id.cb_NVFotoCartel)).isChecked());

        // the obra photo from the gallery, then cropped from the viewer
        visita.findViewById(R.id.imgbtn_NVElegirFoto2).performClick();
        Intent galeria = shadowOf(visita).getNextStartedActivityForResult().intent;
        // The gallery answers with the picked file's uri as the result data, and the obra box is
        // ticked before any crop.
        shadowOf(visita).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Crm.foto("galeria.jpg", Color.GREEN))));
        assertTrue(((CheckBox) visita.findViewById(R.id.cb_NVFotoObra)).isChecked());
        visita.findViewById(R.id.btn_NVVerFotos).performClick();
        Dialog visor = ShadowDialog.getLatestDialog();
        ((ImageSwitcher) visor.findViewById(R.id.is_Fotos)).performClick();
        // The viewer's neutral button starts the crop of the shown photo, which recortar then
        // completes.
        boton(visor, DialogInterface.BUTTON_NEUTRAL);
        Dispositivo.pasar(100);
        recortar(visita);

        ((EditText) visita.findViewById(R.id.et_NVDireccion)).setText("Mitre 250");
        ((Spinner) visita.findViewById(R.id.sp_Localidades)).setSelection(2);
        visita.onOptionsItemSelected(new RoboMenuItem(R.id.menu_NuevoContacto));
        contacto(0, "Luis Paz", "299111");
        visita.onOptionsItemSelected(new RoboMenuItem(R.id.menu_NuevoContacto));
        contacto(3, "Eva Sol", "299222");
        ListView contactos = visita.findViewById(R.id.lv_NVContactos);
        // Row 1 reopens the dialog for Eva Sol; saving a new number edits her instead of adding a
        // contact, as the single remaining contact with 299333 shows.
        contactos.performItemClick(null, 1, 0);
        contacto(3, "Eva Sol", "299333");
        // Removes row 0, Luis Paz, leaving one contact.
        visita.onContextItemSelected(enFila(R.id.ContactoBorrar, 0));
        assertEquals(1, contactos.getAdapter().getCount());
        visita.onOptionsItemSelected(new RoboMenuItem(R.id.menu_GuardarVisita));
        assertTrue(visita.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(visita).getResultCode());

        // get(0) is this test's visit because no visit exists before it.
        DataVisita guardada = new DBVisita(ctx).ConsultarTodos().get(0);
        assertEquals("Mitre 250", guardada.getDireccion());
        assertEquals(5, guardada.getCodigoLocalidad());
        // GPS and AGPS latitudes are stored separately; they differ by 0.0006, so the 0.0001
        // tolerance tells them apart.
        assertEquals(-38.9339, guardada.getGPSLatitud(), 0.0001);
        assertEquals(-38.9345, guardada.getAGPSLatitud(), 0.0001);
        // A path containing "cropped" shows the cropped file was saved, not the camera output; the
        // red centre shows it is still the camera's picture.
        assertTrue(guardada.getFotoCartel().contains("cropped") && new File(guardada.getFotoCartel()).exists());
        assertTrue(Crm.colorEnMedio(BitmapFactory.decodeFile(guardada.getFotoCartel()), Color.RED));
        assertTrue(guardada.getFotoObra().contains("cropped") && new File(guardada.getFotoObra()).exists());
        ArrayList<DataContacto> quedan = new DBContactos(ctx).ConsultarPorIDVisita(guardada.getIdVisita());
        assertEquals(1, quedan.size());
        assertEquals("Eva Sol", quedan.get(0).getApellidoNombre());
        assertEquals("299333", quedan.get(0).getTelefono());
        assertEquals("Propietario", quedan.get(0).getTipo());
    }

    @Test
    public void sinDireccionNiCartelNoSeGuardaYSinPermisoDaError() {
        // User 1 with no address and no cartel photo: the save is refused, the screen stays open
        // and nothing is stored.
        ActivityNuevaVisita visita = nueva(1, 0);
        visita.onOptionsItemSelected(new RoboMenuItem(R.id.menu_GuardarVisita));
        assertFalse(visita.isFinishing());
        assertEquals(0, new DBVisita(ctx).CantidadRegistros());

        // User 3 gets past the address check but is refused by permission, with this toast and
        // still no record.
        ActivityNuevaVisita sinPermiso = nueva(3, 0);
        ((EditText) sinPermiso.findViewById(R.id.et_NVDireccion)).setText("Mitre 250");
        sinPermiso.onOptionsItemSelected(new RoboMenuItem(R.id.menu_GuardarVisita));
        assertEquals("Error: No tiene acceso a guardado de visitas", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBVisita(ctx).CantidadRegistros());
    }

    @Test
    public void lasVisitasDelDiaAbrenElDetalleQueSeEditaYSeBorra() throws Exception {
        String cartel = Crm.foto("cartel.jpg", Color.RED).getAbsolutePath(), obra = Crm.foto("obra.jpg", Color.GREEN).getAbsolutePath();
        // The visit is stored with its date year first; the diary is opened with the same day
        // written day first and shows it day first with the time.
        int id = Crm.visita("Mitre 100", "Cipolletti", "2026/12/10 10:30", cartel, obra);
        new DBContactos(ctx).InsertarVarios(new ArrayList<>(Arrays.asList(
                new DataContacto("Arquitecto", "Luis Paz", "299111", id), new DataContacto("Capataz", "Juan Gil", "299444", id))));
        // Only the visit and the first contact get online ids, 40 and 60; the deletion must queue
        // exactly these, and Juan Gil, having none, queues nothing.
        new DBVisita(ctx).SincronizaID(id, 40);
        ArrayList<DataContacto> guardados = new DBContactos(ctx).ConsultarPorIDVisita(id);
        new DBContactos(ctx).SincronizaID(guardados.get(0).getIdContacto(), 60);

        // The user extra is keyed IdUsuario here, unlike the IDUsuario passed to the other
        // screens.
        Activity diario = Robolectric.buildActivity(ActivityVisitasDiario.class,
                new Intent().putExtra("Fecha", "10/12/2026").putExtra("IdUsuario", 1)).setup().get();
        ListView visitas = diario.findViewById(R.id.lv_VisitasDetalleDiario);
        assertEquals(1, visitas.getAdapter().getCount());
        // getView with a null convert view builds the first row straight from the adapter, without
        // laying the list out.
        assertEquals("10/12/2026 10:30", ((TextView) visitas.getAdapter().getView(0, null, visitas).findViewById(R.id.tv_VisitaDiarioTexto1)).getText().toString());
        visitas.performItemClick(null, 0, 0);
        // The detail screen is built from the intent the diary started for a result; the
        // controller is kept to fetch the screen again after the edit.
        ActivityController<Activity_Detalle_Visita> controlador = Robolectric.buildActivity(Activity_Detalle_Visita.class,
                shadowOf(diario).getNextStartedActivityForResult().intent).setup();
        Activity_Detalle_Visita detalle = controlador.get();
        assertNotNull(((ImageButton) detalle.findViewById(R.id.iv_foto1Visita)).getDrawable());
        assertNotNull(((ImageButton) detalle.findViewById(R.id.iv_foto2Visita)).getDrawable());
        assertEquals("Mitre 100", ((TextView) detalle.findViewById(R.id.tv_DetalleVisitaDireccion)).getText().toString());
        assertEquals("Cipolletti", ((TextView) detalle.findViewById(R.id.tv_DetalleVisitaLocalidad)).getText().toString());
        ListView contactos = detalle.findViewById(R.id.lv_DetalleVisitasContactos);
        assertEquals(2, contactos.getAdapter().getCount());
        // Row 1 is Juan Gil, inserted second, so the dial intent carries tel:299444; dialling only
        // fills the number, no call is placed.
        contactos.performItemClick(null, 1, 0);
        Intent llamada = shadowOf(detalle).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:299444", llamada.getDataString());

        detalle.findViewById(R.id.btn_DetalleVisitasVerMapa).performClick();
        Activity mapa = Dispositivo.abrirParaResultado(detalle);
        // A one-slot array lets the lambda store the map; the map arrives by callback, so it is
        // read only after Dispositivo.pasar.
        GoogleMap[] dibujado = new GoogleMap[1];
        ((SupportMapFragment) ((ActivityVisitaMapa) mapa).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> dibujado[0] = m);
        Dispositivo.pasar(100);
        // Markers keep the order they were added in, so the GPS marker is the second one.
        assertEquals(2, dibujado[0].getMarkers().size());
        assertEquals("Visita registrada - GPS", dibujado[0].getMarkers().get(1).getTitle());
        assertEquals(-38.95, dibujado[0].getCameraTarget().latitude, 0.0001);

        // Editar: the form filled in; a change is stored
        detalle.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Editar_Visita));
        // Editar starts the new-visit screen for a result, its form filled from the stored visit
        // and its two contacts.
        ActivityNuevaVisita edicion = (ActivityNuevaVisita) Dispositivo.abrirParaResultado(detalle);
        assertEquals("Mitre 100", ((EditText) edicion.findViewById(R.id.et_NVDireccion)).getText().toString());
        assertEquals("Cipolletti", ((Spinner) edicion.findViewById(R.id.sp_Localidades)).getSelectedItem().toString());
        assertTrue(((CheckBox) edicion.findViewById(R.id.cb_NVFotoObra)).isChecked());
        assertEquals(2, ((ListView) edicion.findViewById(R.id.lv_NVContactos)).getAdapter().getCount());
        // a new cartel photo given up at the camera (keeping the old one) or at the gallery
        // (deleting it): the old one stays
        edicion.findViewById(R.id.imgbtn_NVFoto1).performClick();
        // Both pickers are then cancelled, so only the dialog choice is exercised; the checks
        // after the save expect the same cartel path and file.
        boton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(edicion).receiveResult(shadowOf(edicion).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        edicion.findViewById(R.id.imgbtn_NVElegirFoto1).performClick();
        boton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(edicion).receiveResult(shadowOf(edicion).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // the stored obra photo opens in the cropper
        edicion.findViewById(R.id.btn_NVVerFotos).performClick();
        Dialog visor = ShadowDialog.getLatestDialog();
        ((ImageSwitcher) visor.findViewById(R.id.is_Fotos)).performClick();
        boton(visor, DialogInterface.BUTTON_NEUTRAL);
        Dispositivo.pasar(100);
        // The obra photo is replaced by its crop, so its stored path changes while the cartel's
        // does not.
        recortar(edicion);
        ((EditText) edicion.findViewById(R.id.et_NVDireccion)).setText("Mitre 120");
        edicion.onOptionsItemSelected(new RoboMenuItem(R.id.menu_GuardarVisita));
        assertTrue(edicion.isFinishing());
        DataVisita editada = new DBVisita(ctx).ConsultarPorID(id);
        assertEquals("Mitre 120", editada.getDireccion());
        assertEquals(cartel, editada.getFotoCartel());
        assertTrue(new File(cartel).exists());
        assertNotEquals(obra, editada.getFotoObra());
        // Returns the edit's result to the detail screen before the deletion is tried on it.
        Dispositivo.devolverResultado(detalle, edicion);

        // Borrar: the visit and its contacts go, their online ids are queued for the sync
        detalle = controlador.get();
        detalle.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Borrar_Visita));
        // Confirms the deletion dialog.
        boton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(detalle.isFinishing());
        assertEquals(0, new DBVisita(ctx).CantidadRegistros());
        assertEquals(0, new DBContactos(ctx).CantidadRegistros());
        // The queues hold the online ids 40 and 60, not the local ones, and the cartel file goes
        // with the visit.
        assertEquals(Arrays.asList(40), new DBVisitasBorradas(ctx).ConsultaSincronizacion());
        assertEquals(Arrays.asList(60), new DBContactosBorrados(ctx).ConsultaSincronizacion());
        assertFalse(new File(cartel).exists());
    }

    @Test
    public void elMapaDeVisitasMuestraSuMarcador() {
        // Built with no extras, the screen is expected to draw exactly one marker with this title.
        ActivityMapsVisitas mapa = Robolectric.buildActivity(ActivityMapsVisitas.class).setup().get();
        GoogleMap[] dibujado = new GoogleMap[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> dibujado[0] = m);
        Dispositivo.pasar(100);
        assertEquals(1, dibujado[0].getMarkers().size());
        assertEquals("Marker in Sydney", dibujado[0].getMarkers().get(0).getTitle());
    }
}
