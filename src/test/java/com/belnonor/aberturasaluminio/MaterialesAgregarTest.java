/*
 * Robolectric tests for ActivityMaterialesAgregar, which shows the article form page in a WebView,
 * and for the photo flows it starts. The form is fetched and posted over HTTP to the test server
 * as the page would do it, and the effect is read back from the server's data. The photo tests
 * call the HTMLOUT JavaScript interface. It opens a choice dialog, starts the camera or the image
 * search for a result, and hands the picture back through setFoto as Base64. Each activity started
 * for a result is taken with Dispositivo.abrirParaResultado and its result delivered with
 * Dispositivo.devolverResultado, in that order.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import inicio.CamaraSimulada;
import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Corredor.class)
@Config(shadows = CamaraSimulada.class)
public class MaterialesAgregarTest {
    /**
     * Form page URL without a query; for an existing article the screen adds ?id=, and &um=1 when
     * the units form is asked for.
     */
    private static final String FORMULARIO = "http://carga.example:8006/cargaweb/alta_articulo.php";
    private final Context ctx = Dispositivo.app();
    private Servidor servidor;

    @Before
    public void preparar() throws Exception {
        servidor = Servidor.iniciar();
        servidor.reiniciar();
        Dispositivo.conectarWifi("Casa");
        Dispositivo.preparar();
    }

    /**
     * id 0 opens a blank form for a new article: no extras are put, so um is then ignored.
     */
    private ActivityMaterialesAgregar abrir(int id, boolean um) {
        Intent intent = new Intent(ctx, ActivityMaterialesAgregar.class);
        if (id != 0) intent.putExtra("IDMaterial", id).putExtra("UM", um);
        return Robolectric.buildActivity(ActivityMaterialesAgregar.class, intent).setup().get();
    }

    private String url(Activity agregar) {
        return shadowOf((WebView) agregar.findViewById(R.id.wvMaterialesAgregar)).getLastLoadedUrl();
    }

    /**
     * The object the activity registered under HTMLOUT; the tests call it directly in place of the
     * page's JavaScript.
     */
    private ActivityMaterialesAgregar.MyJavaScriptInterface htmlout(Activity agregar) {
        WebView web = agregar.findViewById(R.id.wvMaterialesAgregar);
        return (ActivityMaterialesAgregar.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");
    }

    /**
     * Reads a copy of the server's article, so the checks see what the posts stored.
     */
    private JSONObject articulo(int id) throws Exception {
        return MaterialesDetalleTest.articulo(id);
    }

    /**
     * Turns the Base64 text that setFoto returns back into a Bitmap; BitmapFactory gives null if
     * the bytes are not an image.
     */
    private Bitmap foto(String base64) {
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void unArticuloNuevoSeGuardaConSuFotoYCierraElFormulario() throws Exception {
        ActivityMaterialesAgregar agregar = abrir(0, false);
        assertEquals(FORMULARIO, url(agregar));
        String pagina = Web.get(FORMULARIO);
        // A new-article form starts with an empty id and an empty description.
        assertEquals("", Web.valor(pagina, "id"));
        assertEquals("", Web.valor(pagina, "descripcion"));

        // A 60×60 PNG from the server helper, later compared byte for byte with the stored copy.
        byte[] png = Servidor.png("nuevo", 60, 60);
        Map<String, String> campos = new LinkedHashMap<>();
        // An empty id makes the server create the article; its answer carries the new id, 109
        // here.
        campos.put("id", "");
        campos.put("codigoInterno", "AL-3030");
        campos.put("descripcion", "Perfil aluminio 30x30");
        campos.put("rubro", "Perfiles");
        campos.put("unidad_0", "3");
        campos.put("factor_0", "1");
        campos.put("foto", Base64.encodeToString(png, Base64.DEFAULT));
        // The post goes to the address Web.accion gives for this page and form URL, and the server
        // answers ok followed by the new id.
        assertEquals("ok 109", Web.post(Web.accion(pagina, FORMULARIO), campos));
        htmlout(agregar).cerrar_alta_articulo();

        assertTrue(agregar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agregar).getResultCode());
        assertEquals("Perfil aluminio 30x30", articulo(109).getString("descripcion"));
        // The photo is stored under the new id and must come back unchanged.
        assertArrayEquals(png, Web.bytes("http://docs-server.example:8006/DocumentosAASA/articulos_app/109.png"));
    }

    @Test
    public void editaUnArticuloYSusUnidades() throws Exception {
        ActivityMaterialesAgregar agregar = abrir(104, false);
        // With UM false, only the id is added to the form URL.
        assertEquals(FORMULARIO + "?id=104", url(agregar));
        String pagina = Web.get(url(agregar));
        assertEquals("Burlete de goma 25 m", Web.valor(pagina, "descripcion"));
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("id", "104");
        campos.put("codigoInterno", "BU-0025");
        campos.put("descripcion", "Burlete EPDM 25 m");
        campos.put("rubro", "Accesorios");
        // This first post sends only the main fields, the new description among them.
        Web.post(Web.accion(pagina, url(agregar)), campos);
        assertEquals("Burlete EPDM 25 m", articulo(104).getString("descripcion"));

        agregar = abrir(104, true);
        assertEquals(FORMULARIO + "?id=104&um=1", url(agregar));
        pagina = Web.get(url(agregar));
        // Unit row 1 holds factor 25 before the edit.
        assertEquals("25", Web.valor(pagina, "factor_1"));
        campos = new LinkedHashMap<>();
        campos.put("id", "104");
        campos.put("unidad_0", "3");
        campos.put("factor_0", "1");
        campos.put("unidad_1", "6");
        campos.put("factor_1", "20");
        // Row 2 is sent empty; the check then reads 20 as the factor of row 1, in place of 25.
        campos.put("unidad_2", "");
        campos.put("factor_2", "");
        campos.put("predeterminada", "0");
        Web.post(Web.accion(pagina, url(agregar)), campos);
        assertEquals(20, articulo(104).getJSONArray("unidades").getJSONObject(1).getDouble("factor"), 0);
    }

    @Test
    public void laFotoSeSacaConLaCamaraYSeRecorta() {
        ActivityMaterialesAgregar agregar = abrir(0, false);
        ActivityMaterialesAgregar.MyJavaScriptInterface htmlout = htmlout(agregar);
        // getFoto opens the photo choice dialog; 100 ms lets it show before its camera button is
        // pressed.
        htmlout.getFoto();
        Dispositivo.pasar(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesAgregarSacarFoto).performClick();

        Activity camara = Dispositivo.abrirParaResultado(agregar);
        assertTrue(camara instanceof ActivityCamara);
        // The form asks for figura 1, and the camera then shows its ivFiguraCamara view.
        assertEquals(1, camara.getIntent().getIntExtra("figura", 0));
        assertTrue(camara.findViewById(R.id.ivFiguraCamara).isShown());
        camara.findViewById(R.id.activitycambtnsacafoto).performClick();
        Dispositivo.pasar(200);
        // The shot makes the camera start another activity for a result; returning it lets the
        // camera finish and pass its own result to the form.
        Dispositivo.devolverResultado(camara, Dispositivo.abrirParaResultado(camara));
        assertTrue(camara.isFinishing());
        Dispositivo.devolverResultado(agregar, camara);

        Bitmap foto = foto(htmlout.setFoto());
        // The form gets a 600 by 600 crop of the shot.
        assertEquals(600, foto.getWidth());
        assertEquals(600, foto.getHeight());
        // the middle of the camera's scene: its blue square
        assertTrue(Crm.colorEnMedio(foto, Color.rgb(0x33, 0x55, 0x88)));
    }

    @Test
    public void sinFiguraLaCamaraDevuelveLaFotoSinRecortar() {
        // Without figura the camera is opened directly, with only the path of the file to write.
        File archivo = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SinFigura.jpg");
        Activity camara = Dispositivo.abrir(new Intent(ctx, ActivityCamara.class).putExtra(ActivityCamara.ARCHIVO, archivo.getAbsolutePath()));
        camara.findViewById(R.id.activitycambtnsacafoto).performClick();
        Dispositivo.pasar(200);
        assertTrue(camara.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camara).getResultCode());
        // The result carries the file as a file URI string under URI, and the file must exist.
        assertEquals(Uri.fromFile(archivo).toString(), shadowOf(camara).getResultIntent().getStringExtra("URI"));
        assertTrue(archivo.exists());
    }

    @Test
    public void laFotoSeBuscaEnLaWebOSeCancela() {
        ActivityMaterialesAgregar agregar = abrir(0, false);
        ActivityMaterialesAgregar.MyJavaScriptInterface htmlout = htmlout(agregar);
        htmlout.getFoto();
        Dispositivo.pasar(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesAgregarBuscarFoto).performClick();
        Activity buscar = Dispositivo.abrirParaResultado(agregar);
        ((EditText) buscar.findViewById(R.id.etImageSearchBuscar)).setText("perfil");
        buscar.findViewById(R.id.btImageSearchBuscar).performClick();
        GridView grilla = buscar.findViewById(R.id.gvImageSearchImagenes);
        assertTrue(Dispositivo.esperar(() -> grilla.getAdapter() != null, 10000));
        // The search for perfil yields two images.
        assertEquals(2, grilla.getAdapter().getCount());
        assertTrue(grilla.getAdapter().getItem(0).toString().endsWith("/perfil-aluminio-anodizado.png"));

        // a second search: the grid keeps the first images until its own come
        ((EditText) buscar.findViewById(R.id.etImageSearchBuscar)).setText("tornillo");
        buscar.findViewById(R.id.btImageSearchBuscar).performClick();
        // Right after the new search the grid still has two items; it drops to one only once the
        // tornillo results arrive.
        assertEquals(2, grilla.getAdapter().getCount());
        assertTrue(Dispositivo.esperar(() -> grilla.getAdapter().getCount() == 1, 10000));
        ((EditText) buscar.findViewById(R.id.etImageSearchBuscar)).setText("perfil");
        buscar.findViewById(R.id.btImageSearchBuscar).performClick();
        assertTrue(Dispositivo.esperar(() -> grilla.getAdapter().getCount() == 2, 10000));
        // covered by another screen and back: saving still works
        Dispositivo.tapar(buscar);
        Dispositivo.volver(buscar, null);

        // Choosing image 0 asks for confirmation; the positive button saves it as MaterialTMP.jpg
        // in the app's pictures folder and closes the search.
        grilla.performItemClick(null, 0, 0);
        Dispositivo.pasar(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Dispositivo.esperar(buscar::isFinishing, 10000));
        assertTrue(new File(buscar.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MaterialTMP.jpg").exists());
        // Returning the search's result makes the form start one more activity for a result before
        // the photo is ready.
        Dispositivo.devolverResultado(agregar, buscar);
        // larger than 600: the form crops it
        Dispositivo.devolverResultado(agregar, Dispositivo.abrirParaResultado(agregar));
        Bitmap foto = foto(htmlout.setFoto());
        assertEquals(600, foto.getWidth());

        htmlout.getFoto();
        Dispositivo.pasar(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btMaterialesAgregarBuscarFoto).performClick();
        buscar = Dispositivo.abrirParaResultado(agregar);
        // Backing out of the search returns no picture, and setFoto then answers the word
        // cancelada instead of Base64.
        buscar.onBackPressed();
        Dispositivo.devolverResultado(agregar, buscar);
        assertEquals("cancelada", htmlout.setFoto());
    }
}
