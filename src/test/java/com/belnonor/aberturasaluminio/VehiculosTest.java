/*
 * Tests the vehicle screens. ActivityVehiculos lists vehicles to be returned (tab 0) and available
 * vehicles (tab 1). Tapping a row opens ActivityVehiculosEntrega as a return or a hand-out form. A
 * hand-out needs an employee read from a QR code plus a signature, a return needs a signature, and
 * both end up in the "entregas" list of Servidor. preparar resets the server, grants permissions
 * and points the "camara.fotogramas" property at a new temporary folder, where mostrarQR writes QR
 * images. lista keeps the list's controller so volverALaLista can spot the new instance after a
 * result.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import inicio.Corredor;
import inicio.Dispositivo;
import inicio.Inicio;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class VehiculosTest {
    private Servidor servidor;
    private File fotogramas;
    /**
     * The controller of the last list opened; tocar and volverALaLista read its current activity.
     */
    private ActivityController<ActivityVehiculos> lista;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        fotogramas = Files.createTempDirectory("qr").toFile();
        // mostrarQR writes its QR images into the folder this property names.
        System.setProperty("camara.fotogramas", fotogramas.getPath());
    }

    private JSONArray entregas() throws Exception {
        synchronized (servidor.datos()) {
            // The same copy-under-lock as SincronizacionTest, giving a snapshot later server
            // writes cannot change.
            return new JSONArray(servidor.datos().getJSONArray("entregas").toString());
        }
    }

    // The vehicles screen as the main menu opens it, once its list has come
    private ActivityVehiculos abrirLista() {
        lista = Robolectric.buildActivity(ActivityVehiculos.class).setup();
        // th stays null until the list has loaded, so the wait marks the end of the download.
        assertTrue(Dispositivo.esperar(() -> lista.get().th != null, 5000));
        return lista.get();
    }

    // The rows the tab shows: each row's texts, and its icon's resource
    private List<String> fila(ActivityVehiculos vehiculos, int solapa, int posicion) {
        // Selecting the tab and then pausing lets its ListView lay out rows, since getChildAt
        // returns only rows already laid out.
        vehiculos.th.setCurrentTab(solapa);
        Dispositivo.pasar(200);
        ListView lv = solapa == 0 ? vehiculos.lvEntregados : vehiculos.lvTodos;
        View fila = lv.getChildAt(posicion);
        List<String> textos = Inicio.textos(fila);
        // The last entry, "icono" plus the resource id the drawable was made from, identifies the
        // vehicle-type icon.
        textos.add("icono " + shadowOf(((ImageView) fila.findViewById(R.id.iv_Item_Imagen_MaterialCD)).getDrawable()).getCreatedFromResId());
        return textos;
    }

    // Taps a row, as the user would, and gives the hand-out screen it opens
    private ActivityVehiculosEntrega tocar(int solapa, int posicion) {
        ActivityVehiculos vehiculos = lista.get();
        // fila is called for its side effect of selecting the tab and laying out the row that is
        // clicked next.
        fila(vehiculos, solapa, posicion);
        ListView lv = solapa == 0 ? vehiculos.lvEntregados : vehiculos.lvTodos;
        lv.performItemClick(lv.getChildAt(posicion), posicion, 0);
        return (ActivityVehiculosEntrega) Dispositivo.siguiente();
    }

    // The QR camera: its surface shows, the card is held before it
    private void mostrarQR(ActivityVehiculosEntrega entrega, String texto) throws Exception {
        // Each QR image is 300×300 PNG and named by System.nanoTime(), so a second code in the
        // same test does not overwrite the first.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300), "PNG",
                new File(fotogramas, System.nanoTime() + ".png").toPath());
        SurfaceView sv = (SurfaceView) entrega.findViewById(R.id.svVehiculoEntregaQR);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(sv)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every callback registered with the shadow's surface holder
        // runs the screen's surface-ready code.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    private void firmar(Activity actividad) {
        View pad = ((ViewGroup) actividad.findViewById(R.id.llVehiculoEntregaFirma)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at (20,20), takes ten moves of 15 px right and 5 px down, and ends at
        // (170,70).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 5 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 170, 70, 0));
    }

    private void guardar(Activity actividad) {
        actividad.findViewById(R.id.btVehiculoEntregaGuardar).performClick();
        Dispositivo.pasar(100);
    }

    /**
     * Decodes the Base64 PNG and requires a 200×200 bitmap. If the data does not decode, getWidth
     * throws and the test fails.
     */
    private static void esFirma(String base64) {
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        Bitmap firma = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, firma.getWidth());
        assertEquals(200, firma.getHeight());
    }

    // Back on the list, as Android returns from the hand-out screen: it downloads the list again
    private ActivityVehiculos volverALaLista() {
        ActivityVehiculos anterior = lista.get();
        Intent pedido;
        // The hand-out screen may first start permission requests, and these are skipped until the
        // screen's own request is found.
        do { // past the camera permission requests of the hand-out screen
            pedido = shadowOf(anterior).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pedido.getAction()));
        // Delivering RESULT_CANCELED to the list is expected to make it reload. The wait then
        // needs a different activity instance whose th is set.
        shadowOf(anterior).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        assertTrue(Dispositivo.esperar(() -> lista.get() != anterior && lista.get().th != null, 8000));
        return lista.get();
    }

    @Test
    public void listaLosVehiculosADevolverYDisponibles() throws Exception {
        // With the list endpoint failing, both counts read 0 and a toast reports the failure.
        MaterialesEgresoTest.conServidorEnError(servidor, "/servicio/controlador/index.php", () -> {
            List<String> vacia = Inicio.textos(abrirLista().getWindow().getDecorView());
            assertTrue(vacia.toString(), vacia.contains("A devolver (0)") && vacia.contains("Disponibles (0)"));
            assertEquals("No se pudo descargar el listado de vehículos.", ShadowToast.getTextOfLatestToast());
        });
        ActivityVehiculos vehiculos = abrirLista();
        List<String> textos = Inicio.textos(vehiculos.getWindow().getDecorView());
        assertTrue(textos.toString(), textos.contains("A devolver (1)") && textos.contains("Disponibles (3)"));
        // A to-return row holds the vehicle, the plate, the hand-out date with the person holding
        // it, and a truck icon.
        assertEquals("[Mercedes-Benz - Atego 1726, AD789GH, 02/03/2026 Julio Pérez, icono " + R.drawable.ic_camion + "]",
                fila(vehiculos, 0, 0).toString());
        // Each available vehicle gets its own type icon: pickup, car or motorbike.
        assertEquals("[Toyota - Hilux, AB123CD, icono " + R.drawable.ic_camioneta + "]", fila(vehiculos, 1, 0).toString());
        assertEquals("[Fiat - Cronos, AC456EF, icono " + R.drawable.ic_auto + "]", fila(vehiculos, 1, 1).toString());
        assertEquals("[Honda - CG 150, A012BCD, icono " + R.drawable.ic_moto + "]", fila(vehiculos, 1, 2).toString());
    }

    @Test
    public void entregaUnVehiculoAlOperarioDelQRConSuFirma() throws Exception {
        // the first time, the camera is asked for: it starts once granted
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        abrirLista();
        ActivityVehiculosEntrega entrega = tocar(1, 0);
        assertEquals("Vehículos -> Entrega", entrega.getTitle().toString());
        // Saving with neither an employee nor a signature is refused with a toast.
        guardar(entrega);
        assertEquals("No se puede guardar... Falta el operario o la firma", ShadowToast.getTextOfLatestToast());

        // The QR image is in place before the permission is granted, and request code 100 with a
        // grant result makes the screen read it.
        mostrarQR(entrega, "{\"cu\":\"8\",\"nombreusuario\":\"msosa\"}");
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        entrega.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView chofer = (TextView) entrega.findViewById(R.id.tvVehiculoEntregaChofer);
        // The employee name appears once the card's "cu" value has been resolved.
        assertTrue(Dispositivo.esperar(() -> chofer.isShown() && chofer.getText().toString().equals("Marta Sosa"), 5000));
        guardar(entrega);
        assertEquals("No se puede guardar... Falta el operario o la firma", ShadowToast.getTextOfLatestToast());
        // The refused saves added nothing to the server's single existing entry.
        assertEquals(1, entregas().length());

        firmar(entrega);
        guardar(entrega);
        // Read errors count as "not yet", so the wait keeps going until the second entry shows up.
        assertTrue(Dispositivo.esperar(() -> {
            try {
                return entregas().length() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        JSONObject nueva = entregas().getJSONObject(1);
        // "interno" 1 belongs to the first available vehicle tapped, and "operario" 8 is the "cu"
        // value from the QR code.
        assertEquals(1, nueva.getInt("interno"));
        assertEquals(8, nueva.getInt("operario"));
        esFirma(nueva.getString("firma_entrega"));
        // A successful save finishes the hand-out screen.
        assertTrue(Dispositivo.esperar(entrega::isFinishing, 2000));

        ActivityVehiculos vehiculos = volverALaLista();
        // The to-return count goes from 1 to 2.
        assertTrue(Inicio.textos(vehiculos.getWindow().getDecorView()).contains("A devolver (2)"));
        List<String> fila = fila(vehiculos, 0, 0);
        assertEquals("Toyota - Hilux", fila.get(0));
        // The new row's third text ends with the employee read from the QR code.
        assertTrue(fila.get(2), fila.get(2).endsWith(" Marta Sosa"));
    }

    @Test
    public void recibeUnVehiculoDevueltoConSusDatosYSuFirma() throws Exception {
        abrirLista();
        ActivityVehiculosEntrega devolucion = tocar(0, 0);
        assertEquals("Vehículos -> Devolución", devolucion.getTitle().toString());
        // One click on the "limpio" switch leads to "limpio" 0 on the server, while the untouched
        // "despejado" is sent as 1.
        devolucion.findViewById(R.id.swVehiculoEntregaLimpio).performClick();
        ((TextView) devolucion.findViewById(R.id.etVehiculoEntregaObserv)).setText("Barro en la caja & un espejo flojo");
        firmar(devolucion);
        guardar(devolucion);
        assertTrue(Dispositivo.esperar(() -> {
            try {
                // A return is written onto the existing entry 0 as "devuelto", not added as a new
                // entry.
                return entregas().getJSONObject(0).has("devuelto");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        JSONObject devuelta = entregas().getJSONObject(0);
        assertEquals(0, devuelta.getInt("limpio"));
        assertEquals(1, devuelta.getInt("despejado"));
        assertEquals("Barro en la caja & un espejo flojo", devuelta.getString("observaciones"));
        esFirma(devuelta.getString("firma_devolucion"));

        ActivityVehiculos vehiculos = volverALaLista();
        List<String> textos = Inicio.textos(vehiculos.getWindow().getDecorView());
        // After the return, the vehicle moves from the to-return tab to the available tab, making
        // 0 and 4.
        assertTrue(textos.toString(), textos.contains("A devolver (0)") && textos.contains("Disponibles (4)"));
    }

    @Test
    public void sinFirmaOSinUnEmpleadoConocidoNoSeGuarda() throws Exception {
        abrirLista();
        ActivityVehiculosEntrega devolucion = tocar(0, 0);
        guardar(devolucion);
        // A return without a signature gets its own message.
        assertEquals("No se ha firmado la devolución", ShadowToast.getTextOfLatestToast());
        // signed, but the server fails: the user is told it was not saved
        firmar(devolucion);
        // Signed, but with the save endpoint failing, the screen reports the error.
        MaterialesEgresoTest.conServidorEnError(servidor, "/aasa_com/controlador/index.php", () -> {
            guardar(devolucion);
            assertTrue(Dispositivo.esperar(() -> "Error al guardar la devolución del vehículo.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        });
        // The return screen is finished before the hand-out is opened from the same list.
        devolucion.finish();

        // a QR that is no employee card, then the card of an employee the server doesn't have
        ActivityVehiculosEntrega entrega = tocar(1, 0);
        // A QR code without "cu" starts no lookup, so the loading indicator is not shown.
        mostrarQR(entrega, "{\"codigo\":5}");
        Dispositivo.pasar(1000);
        View cargando = entrega.findViewById(R.id.pbVehiculoEntregaOperario);
        assertFalse(cargando.isShown());
        // An unknown "cu" still shows the employee field, but saving stays refused.
        mostrarQR(entrega, "{\"cu\":\"99\"}");
        TextView chofer = (TextView) entrega.findViewById(R.id.tvVehiculoEntregaChofer);
        assertTrue(Dispositivo.esperar(chofer::isShown, 5000));
        firmar(entrega);
        guardar(entrega);
        assertEquals("No se puede guardar... Falta el operario o la firma", ShadowToast.getTextOfLatestToast());
        Dispositivo.pasar(2000);
        // Neither refused save changed the server: there is still one entry and it is not
        // returned.
        assertEquals(1, entregas().length());
        assertFalse(entregas().getJSONObject(0).has("devuelto"));
    }
}
