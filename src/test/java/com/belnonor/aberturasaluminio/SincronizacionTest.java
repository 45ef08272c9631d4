/*
 * Checks that ServiceSyncrVisitas carries visits and contacts saved locally through DBVisita and
 * DBContactos to the "visitas" and "contactos" lists of Servidor, and uploads the poster photo
 * under Ftp.CARPETA. It also checks that edits are sent again and local deletions reach the
 * server. Syncs are triggered by joining Dispositivo.REDEMPRESA with a connectivity broadcast, by
 * a SINCRONIZACIONMANUAL message through ServConn, or by the boot broadcast. Each test starts from
 * preparar and reads the server's state through delServidor.
 */
package com.belnonor.aberturasaluminio;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Ftp;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class SincronizacionTest {
    /**
     * One application context is shared by every database helper, content-resolver call and
     * broadcast in these tests.
     */
    private final Context ctx = Dispositivo.app();
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        // Resetting before each test keeps the list lengths asserted below from counting records
        // another test sent.
        servidor.reiniciar();
    }

    private JSONArray delServidor(String lista) {
        try {
            synchronized (servidor.datos()) {
                // Rebuilding the array from its text gives a copy detached from servidor.datos().
                // Later writes by the server then cannot change what an assertion is reading. The
                // copy is made under the same lock that VehiculosTest takes.
                return new JSONArray(servidor.datos().getJSONArray(lista).toString());
            }
        } catch (org.json.JSONException e) {
            // The checked JSONException is rethrown unchecked so that delServidor can be called
            // inside esperar lambdas. A missing list fails the test.
            throw new IllegalStateException(e);
        }
    }

    private int nuevaVisita(String direccion, String fotoCartel) {
        DataVisita visita = new DataVisita();
        visita.setIdUsuario(1);
        visita.setDireccion(direccion);
        visita.setLocalidad("Allen");
        visita.setFotoCartel(fotoCartel);
        // Returns the local id from Insertar. Tests use it with ConsultarPorID and as the visit id
        // of contacts.
        return new DBVisita(ctx, visita).Insertar();
    }

    /** The device leaves the network and joins the firm's one again, each with its broadcast. */
    private void reconectar() {
        Dispositivo.sinRed();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Dispositivo.pasar(100);
        Dispositivo.conectarWifi(Dispositivo.REDEMPRESA);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void sincronizaAlConectarseALaRedDeLaEmpresa() throws Exception {
        File foto = new File(ctx.getFilesDir(), "cartel.jpg");
        // Five known bytes, compared byte for byte with the uploaded copy further down.
        Files.write(foto.toPath(), new byte[]{1, 2, 3, 4, 5});
        int id = nuevaVisita("Mitre 100", foto.getAbsolutePath());
        new DBContactos(ctx).InsertarVarios(new ArrayList<>(Arrays.asList(
                new DataContacto("Arquitecto", "Luis Paz", "299111", id),
                new DataContacto("Propietario", "Eva Sol", "299222", id))));

        // The network is connected before the service is created, and the service is only created,
        // not started with an intent.
        Dispositivo.conectarWifi(Dispositivo.REDEMPRESA);
        Robolectric.buildService(ServiceSyncrVisitas.class).create();
        // first pass: the visit; second pass, 10 s later: its photo and contacts
        assertTrue(Dispositivo.esperar(() -> new DBVisita(ctx).ConsultarPorID(id).getIdOnline() > 0, 9000));
        // The server id names the uploaded photo. An idOnline of 7, for example, gives
        // "visitas/7_foto_cartel.jpg" under Ftp.CARPETA.
        int idOnline = new DBVisita(ctx).ConsultarPorID(id).getIdOnline();
        File subida = new File(Ftp.CARPETA, "visitas/" + idOnline + "_foto_cartel.jpg");
        assertTrue(Dispositivo.esperar(() -> new DBContactos(ctx).CantidadRegistrosSincronizados() == 2
                && new DBVisita(ctx).ConsultarPorID(id).isFotoCartelSubida(), 15000));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(subida.toPath()));
        JSONArray visitas = delServidor("visitas");
        assertEquals(1, visitas.length());
        assertEquals("Mitre 100", visitas.getJSONObject(0).getString("direccion"));
        // The visit was saved with the locality text "Allen", yet the server must hold "5". The
        // value is converted before sending, not copied.
        assertEquals("5", visitas.getJSONObject(0).getString("localidad"));
        // Only the file name reaches the server, not the device path stored locally.
        assertEquals("foto_cartel.jpg", visitas.getJSONObject(0).getString("fotoCartel"));
        JSONArray contactos = delServidor("contactos");
        assertEquals(2, contactos.length());
        // Each contact must point to the visit's server id, not its local id.
        for (int i = 0; i < 2; i++) assertEquals(String.valueOf(idOnline), contactos.getJSONObject(i).getString("visita"));
        assertTrue(contactos.toString().contains("Eva Sol") && contactos.toString().contains("Luis Paz"));
        // A successful sync also stamps the local visit with a non-empty sync date.
        assertFalse(new DBVisita(ctx).ConsultarPorID(id).getFechaSincronizacion().isEmpty());
        Dispositivo.pasar(15000);

        // edited a while after that sync: sent again on the next connection
        ContentValues antes = new ContentValues();
        antes.put(ColumnasVisitas.UltimaSincronizacion, "2026/01/01 08:00");
        // The sync mark is written straight through ContentProviderVisitas. The local id is the
        // only selection argument, so only this visit's row is touched.
        ctx.getContentResolver().update(ContentProviderVisitas.CONTENT_URI, antes, ColumnasVisitas.Id + "=?", new String[]{"" + id});
        DataVisita editada = new DBVisita(ctx).ConsultarPorID(id);
        editada.setDireccion("Roca 200");
        // ActualizarPorID returns the rows changed; 1 confirms the local id matched exactly one
        // visit.
        assertEquals(1, new DBVisita(ctx, editada).ActualizarPorID());
        // another broadcast on the same network starts no sync
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Dispositivo.pasar(3000);
        // After a broadcast that leaves the device on the same network, the server still has the
        // old address.
        assertTrue(delServidor("visitas").toString().contains("Mitre 100"));
        // Only leaving and rejoining the firm's network makes the edited visit go out.
        reconectar();
        assertTrue(Dispositivo.esperar(() -> delServidor("visitas").toString().contains("Roca 200"), 9000));
        // Sending the edited address must leave the photo name on the server unchanged.
        assertEquals("foto_cartel.jpg", delServidor("visitas").getJSONObject(0).getString("fotoCartel"));
        Dispositivo.pasar(25000);

        // deleted on the phone (a contact, then the visit with the rest of its contacts, as the screens do)
        ArrayList<DataContacto> locales = new DBContactos(ctx).ConsultarPorIDVisita(id);
        // A single contact is removed first, then the visit's remaining contacts, then the visit.
        // Each path is expected to queue server deletions in DBContactosBorrados or
        // DBVisitasBorradas.
        new DBContactos(ctx).BorrarPorID(locales.get(0).getIdContacto());
        new DBContactos(ctx).BorrarPorVisita(id);
        new DBVisita(ctx).BorrarPorID(id);
        reconectar();
        // All four conditions sit in one wait. It passes only once both server lists are empty and
        // both pending-deletion queues have been emptied by the sync.
        assertTrue(Dispositivo.esperar(() -> delServidor("visitas").length() == 0 && delServidor("contactos").length() == 0
                && new DBVisitasBorradas(ctx).ConsultaSincronizacion().isEmpty()
                && new DBContactosBorrados(ctx).ConsultaSincronizacion().isEmpty(), 9000));
    }

    @Test
    public void sincronizacionManualSoloEnLaRedDeLaEmpresa() throws Exception {
        Dispositivo.conectarWifi(Dispositivo.REDEMPRESA);
        ServiceSyncrVisitas servicio = Robolectric.buildService(ServiceSyncrVisitas.class).create().get();
        // Registers the created service's binder with the application shadow so that ServConn's
        // bind reaches this instance.
        shadowOf(Dispositivo.app()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, ServiceSyncrVisitas.class), servicio.onBind(null));
        Dispositivo.pasar(25000);

        nuevaVisita("Sarmiento 50", "");
        // The manual sync request travels as a Message through ServConn, not through a broadcast.
        new ServConn(ctx).enviarMensaje(Message.obtain(null, ServiceSyncrVisitas.SINCRONIZACIONMANUAL, null));
        assertTrue(Dispositivo.esperar(() -> delServidor("visitas").length() == 1, 9000));
        Dispositivo.pasar(25000);

        // After moving to the "Casa" network, a manual request must send nothing. The server count
        // therefore stays at 1 and the second visit is never uploaded.
        Dispositivo.conectarWifi("Casa");
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        nuevaVisita("Belgrano 70", "");
        new ServConn(ctx).enviarMensaje(Message.obtain(null, ServiceSyncrVisitas.SINCRONIZACIONMANUAL, null));
        Dispositivo.pasar(25000);
        assertEquals(1, delServidor("visitas").length());
    }

    @Test
    public void sinRespuestaDelServidorLosBorradosQuedanPendientes() throws Exception {
        // Local ids 40 and 60 are queued as deleted on the phone and pending deletion on the
        // server.
        new DBVisitasBorradas(ctx).Insertar(40);
        new DBContactosBorrados(ctx).Insertar(60);
        // The calls are nested so that both deletion endpoints fail at the same time while the
        // inner block runs.
        MaterialesEgresoTest.conServidorEnError(servidor, "/estadisticas/querybloques/app_visita_eliminar.php", () ->
                MaterialesEgresoTest.conServidorEnError(servidor, "/estadisticas/querybloques/app_contacto_eliminar.php", () -> {
                    // doInBackground is called directly, so each upload runs on the test thread
                    // and has finished before the assertions.
                    new ATUploaderEliminaVisitas(ctx).doInBackground("40");
                    new ATUploaderEliminaContactos(ctx).doInBackground("60");
                }));
        // After a failed request, each id stays queued for a later sync.
        assertEquals(Arrays.asList(40), new DBVisitasBorradas(ctx).ConsultaSincronizacion());
        assertEquals(Arrays.asList(60), new DBContactosBorrados(ctx).ConsultaSincronizacion());
    }

    @Test
    public void alEncenderseArrancaElServicio() {
        // The boot broadcast must start ServiceSyncrVisitas, which is checked through the next
        // service the shadow application recorded.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Dispositivo.pasar(100);
        Intent iniciado = shadowOf(Dispositivo.app()).getNextStartedService();
        assertEquals(ServiceSyncrVisitas.class.getName(), iniciado.getComponent().getClassName());
    }
}
