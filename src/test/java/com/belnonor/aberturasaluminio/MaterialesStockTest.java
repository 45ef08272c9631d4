/*
 * Tests the QR stock screen: the fake camera is prepared before each test and then shown a JSON
 * code with an article id. The screen looks the article up on the server and fills in its
 * description, category, image and one row per pañol with the stock in the base unit. The second
 * test denies the camera first, checks the permission request, then grants the permission and
 * calls the result callback itself before showing a code.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
public class MaterialesStockTest {
    @Before
    public void preparar() throws Exception {
        // Resets the server data so articles 102 and 106 have their seeded stock.
        Servidor.iniciar().reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        // The fake QR camera must be ready before any activity opens its preview.
        CamaraQR.preparar();
    }

    private String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    @Test
    public void unQrMuestraElStockDelArticuloEnCadaPanolEnSuUnidadBase() throws Exception {
        Activity stock = Robolectric.buildActivity(ActivityMaterialesStock.class).setup().get();
        // The window's surfaces are created before a code is shown, so the preview can deliver
        // frames.
        Dispositivo.crearSuperficies(stock.getWindow().getDecorView());
        CamaraQR.mostrar("{\"codigo\":102}");
        // Waits for the second pañol row, which is shown only once both rows are filled.
        assertTrue(Dispositivo.esperar(() -> stock.findViewById(R.id.llMaterialesTestP2).isShown(), 20000));
        assertEquals("TO-0408 - Tornillo autoperforante 8x1", texto(stock, R.id.tv_MaterialesTest_Descripción));
        assertEquals("Tornillería", texto(stock, R.id.tv_MaterialesTest_Rubro));
        assertTrue(stock.findViewById(R.id.ivMaterialTestImagenQR).isShown());
        assertEquals("P01-Pañol central", texto(stock, R.id.tvMaterialesTestPaniol1));
        assertEquals("60", texto(stock, R.id.tvMaterialesTestStock1));
        assertEquals("Unidad", texto(stock, R.id.tvMaterialesTestUM1));
        assertEquals("P03-Pañol herramientas", texto(stock, R.id.tvMaterialesTestPaniol2));
        assertEquals("12", texto(stock, R.id.tvMaterialesTestStock2));
        assertEquals("Unidad", texto(stock, R.id.tvMaterialesTestUM2));
    }

    @Test
    public void laCamaraEmpiezaCuandoSeConcedeElPermiso() throws Exception {
        shadowOf(Dispositivo.app()).denyPermissions(Manifest.permission.CAMERA);
        Activity stock = Robolectric.buildActivity(ActivityMaterialesStock.class).setup().get();
        Dispositivo.crearSuperficies(stock.getWindow().getDecorView());
        // With the camera denied, the screen asks for the permission with its REQUEST_CODE.
        assertEquals(ActivityMaterialesStock.REQUEST_CODE, shadowOf(stock).getLastRequestedPermission().requestCode);
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by calling the callback directly, after granting, as
        // the system would.
        stock.onRequestPermissionsResult(ActivityMaterialesStock.REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        CamaraQR.mostrar("{\"codigo\":106}");
        assertTrue(Dispositivo.esperar(() -> stock.findViewById(R.id.llMaterialesTestP1).isShown(), 20000));
        assertEquals("VI-0004 - Vidrio float 4 mm", texto(stock, R.id.tv_MaterialesTest_Descripción));
    }
}
