/*
 * Hosts a web form for adding or editing a material in a WebView and supplies it with a photo
 * through a JavaScript bridge named HTMLOUT. The page calls getFoto to open a dialog that offers
 * an in-app camera capture or a web image search, and each choice launches an activity for result.
 * onActivityResult turns the returned image into a bitmap, sending large search images through the
 * cropper first, and stores it in imageBitmap or marks the request as cancelled. The page then
 * calls setFoto to collect the photo as Base64 PNG text, and cerrar_alta_articulo to finish with
 * RESULT_OK.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ActivityMaterialesAgregar extends AppCompatActivity {

    // Atributos
    private final static String URLREMOTA = "http://carga.example:8006/cargaweb/alta_articulo.php";
    private final static String URLLOCAL = "http://192.168.1.3/cargaweb/alta_articulo.php";
    /**
     * Request codes tell onActivityResult which launched activity is answering. The search branch
     * reuses REQUEST_IMAGE_CAPTURE for its crop, so the cropped image lands in the camera-result
     * branch.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10;
    private static final int REQUEST_CROP_IMAGE = 20;
    private static final int REQUEST_SEARCH_IMAGE = 30;
    private Context context;
    private Activity activity;
    /**
     * Photo waiting to be collected by setFoto. It is cleared at each getFoto and set by
     * onActivityResult.
     */
    private Bitmap imageBitmap;

    /**
     * Set when the camera or search activity returns without RESULT_OK. setFoto checks it first
     * and answers "cancelada", and getFoto resets it.
     */
    private boolean operacionCancelada = false;
    AlertDialog alertDialog;

    private RelativeLayout overlay;
    private SurfaceView cameraPreview;

    /**
     * imageUri is fixed in onCreate to prueba.jpg and is what the broadcast receiver decodes and
     * crops. file is later reassigned to MaterialTMP.jpg by capturarfoto and the search branch
     * without changing imageUri.
     */
    File ruta;
    File file;
    Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_agregar);

        Intent intent = getIntent();
        // An ID of 0, which is also the default when the extra is absent, means a new material;
        // any other value switches to edit mode.
        int idMaterial = intent.getIntExtra("IDMaterial", 0);
        boolean um = intent.getBooleanExtra("UM", false);

        activity = this;
        context = this;

        // Uses the local server address when RecursosBIA.isWifiAASA returns true, otherwise the
        // remote one.
        String url = (RecursosBIA.isWifiAASA(context)) ? URLLOCAL : URLREMOTA;

        if (idMaterial != 0) {
            setTitle("Editar Material");
            // For example, ID 42 with UM true gives the base URL plus "?id=42&um=1". UM is ignored
            // when the ID is 0.
            url = url + "?id=" + idMaterial;
            if(um)
                url += "&um=1";
        }

        // Cargo el WebView de Materiales
        final MyJavaScriptInterface mjsi = new MyJavaScriptInterface(context);
        WebView wvaa = (WebView)this.findViewById(R.id.wvMaterialesAgregar);
        wvaa.getSettings().setJavaScriptEnabled(true);
        // With the cache disabled, the form is fetched from the server each time instead of from
        // the cache.
        wvaa.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvaa.loadUrl(url);
        // JavaScript in the page calls the bridge methods through the global name HTMLOUT.
        wvaa.addJavascriptInterface(mjsi, "HTMLOUT");

        // Preparo mi elementos para el looping de tomar fotos
        ruta = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        file = new File(ruta,"prueba.jpg");
        imageUri = Uri.fromFile(file);
    }

    /**
     * Reacts to a local broadcast whose "result" extra equals SurfaceCamara.RESULT_OK, then
     * launches the cropper on the photo at imageUri.
     */
    private BroadcastReceiver brFotoGuardada = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// APP LOG //", "Recibiendo:" + intent.getIntExtra("result",-1));

            // Cuando recibo un 1 (singnifica que la foto fue tomada por el activity de CAMARA
            if (intent.getIntExtra("result",0) == SurfaceCamara.RESULT_OK)
            {
                alertDialog.dismiss();

                // Obtengo un recuadro de recorte centrado con el tamaño y relacion de aspecto adecuada
                // Primero obtengo el alto y ancho de la imagen tomada sin cargarla en memoria gracias al options.inJustDecodeBounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeFile loads no pixels and only fills outWidth
                // and outHeight, so the photo is measured without loading it into memory.
                BitmapFactory.decodeFile(new File(imageUri.getPath()).getAbsolutePath(), options);

                // Obtengo el alto y ancho de la imagen tomada
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                // Creo una Dimension del recuadro inicial = Ancho 1500 centrado dentro del cuadro Inicial
                int dimension = 1500;

                // Define el recuadro
                Rect rectx = new Rect(
                        Math.round((imageWidth/2) - (dimension/2)),
                        Math.round((imageHeight/2) - (dimension/2)),
                        Math.round((imageWidth/2) + (dimension/2)),
                        Math.round((imageHeight/2) + (dimension/2)));

                // Preparo el CropIntent
                Intent intentx = CropImage.activity(imageUri)
                        .setInitialCropWindowRectangle(rectx)
                        .setAspectRatio(1,1)
                        .setMinCropResultSize(1500,1500)
                        .setMaxCropResultSize(1500,1500)
                        .setMaxZoom(1)
                        .setScaleType(CropImageView.ScaleType.CENTER)
                        .getIntent(activity);

                startActivityForResult(intentx, REQUEST_CROP_IMAGE);
                // Unregisters itself after handling a successful result. A later broadcast starts
                // no second crop unless the receiver is registered again.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(ActivityMaterialesAgregar.this.brFotoGuardada);
            }
        }
    };

    private void dispatchTakePictureIntent() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Le decimos a la cámara en que ruta debe guardar la imagen tomada
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full-size photo to prueba.jpg, the same path as
        // imageUri. The result returns under REQUEST_IMAGE_CAPTURE.
        takePictureIntent.putExtra("android.intent.extra.quickCapture", true);
        File ruta = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ruta,"prueba.jpg")));
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

    }

    class MyJavaScriptInterface {
            Context mContext;
            /**
             * Holds the choice dialog built in getFoto so the button listeners can dismiss it. It
             * is replaced on each call.
             */
            AlertDialog dialog = null;

            public MyJavaScriptInterface(Context c){
                mContext = c;
            }

        @JavascriptInterface
        public void cerrar_alta_articulo(){

            Toast.makeText(context, "Guardando...", Toast.LENGTH_LONG).show();

            Intent returnIntent = new Intent();
            // RESULT_OK with an empty Intent tells the caller the form was closed through the
            // page; no data is returned.
            setResult(RESULT_OK, returnIntent);
            finish();
            activity.finish();
        }

        @JavascriptInterface
        public void  getFoto(){


            Log.v("// APP LOG //","Recibe el pedido");

            // Limpio las veces anteriores
            imageBitmap = null;
            operacionCancelada = false;

            // Inflo el AlertDialog
            AlertDialog.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            }
            else
            {
                builder = new AlertDialog.Builder(activity);
            }

            LayoutInflater inflater = getLayoutInflater();
            final View alertLayout = inflater.inflate(R.layout.alert_materiales_buscar_sacar_foto, null);
            final Button btSacarFoto = (Button)alertLayout.findViewById(R.id.btMaterialesAgregarSacarFoto);
            final Button btBuscarFoto = (Button)alertLayout.findViewById(R.id.btMaterialesAgregarBuscarFoto);

            // Si apreta Sacar Foto
            btSacarFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capturarfoto();
                    dialog.dismiss();
                }
            });

            // Si apreta Buscar Foto en Internet
            btBuscarFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityMaterialesBuscarWeb.class);
                    dialog.dismiss();
                    startActivityForResult(intent, REQUEST_SEARCH_IMAGE);
                }
            });

            builder.setView(alertLayout);
            dialog = builder.create();
            dialog.show();
        }

        @JavascriptInterface
        public String  setFoto(){

            // Si la operacion fue cancelada
            if (operacionCancelada) return "cancelada";

            Log.v("// APP LOG //","Buscando la foto");
            String encoded;

            if (imageBitmap!=null){

                // Preparo el imageBitmap
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so compress ignores the quality value 80.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                byte[] b = baos.toByteArray();
                // Base64.DEFAULT wraps lines every 76 characters, so the page receives text with
                // line breaks.
                encoded = Base64.encodeToString(b, Base64.DEFAULT);
                Log.v("// APP LOG //","Archivo:" + encoded);
            }
            else
            {
                Log.v("// APP LOG //","retornando vacio");
                encoded= "";
            }
            return encoded;

        }
    }

    private void capturarfoto(){
        // Opens the in-app ActivityCamara rather than the system camera. It passes the save path,
        // FIGURARECTANGULO, and a width and height of 600.
        Intent intent = new Intent(this.context, ActivityCamara.class);

        // Arevisar el file:// VmPolicy
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        File ruta = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // File(File, String) treats the leading slash as relative to ruta. The path is
        // MaterialTMP.jpg inside the app's Pictures folder, the same file the search branch
        // decodes.
        file = new File(ruta,"/MaterialTMP.jpg");
        intent.putExtra("archivo",file.getAbsolutePath());
        intent.putExtra("figura",ActivityCamara.FIGURARECTANGULO);
        intent.putExtra("figuraancho",600);
        intent.putExtra("figuraalto",600);

        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Si me devuelve el resultado de la camara.
        if (requestCode == REQUEST_IMAGE_CAPTURE)
        {
            // Si la operacion fue exitosa
            if (resultCode == RESULT_OK){

                // Determino si recibo la imagen por cropeador, o por archivo escrito en memoria
                Uri imagen;
                // A "URI" extra comes from ActivityCamara. Without it, the Intent is read as a
                // CropImage result, which is what the search branch's cropper sends back under
                // this same request code.
                if (data.hasExtra("URI")){
                    Log.v("// APP LOG //","Recibiendo la imagen del cropeador via la foto de camara");
                    imagen = Uri.parse(data.getStringExtra("URI"));
                } else {
                    Log.v("// APP LOG //","Recibiendo la imagen del cropeador via la foto de internet");
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    imagen = result.getUri();
                }

                try {
                    // The image is scaled by RecursosBIA.getResizedBitmap with 600 and 600 before
                    // storing. If loading throws IOException, the stack trace is printed and
                    // imageBitmap stays null, so setFoto returns "".
                    this.imageBitmap = RecursosBIA.getResizedBitmap(
                            MediaStore.Images.Media.getBitmap(this.getContentResolver(), imagen),
                            600,
                            600);
                    Log.v("// APP LOG //","Imagen guardada");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Si la operación fue cancelada
            else
            {
                // Any result code other than RESULT_OK marks the request as cancelled, including a
                // cancelled crop from the search branch.
                operacionCancelada = true;
            }
        }
        else
        {
            // Si me devuelve el resultado de la busqueda en internet.
            if (requestCode == REQUEST_SEARCH_IMAGE){
                // Si la operacion fue exitosa
                if (resultCode == RESULT_OK){

                    // Preparo el Archivo
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    File ruta = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // Reads the chosen image from MaterialTMP.jpg, the same path capturarfoto
                    // uses.
                    file = new File(ruta,"/MaterialTMP.jpg");
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Primero genero el Bitmap
                    Bitmap bitmapOriginal = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    // Verifico la medida del archivo antes de recortar
                    if (bitmapOriginal.getHeight()<600 && bitmapOriginal.getWidth()<600)
                    {
                        imageBitmap = bitmapOriginal;
                    }
                    else
                    {
                        // Preparo el CropIntent
                        Intent cropIntent = CropImage.activity(Uri.fromFile(file))
                                .setMinCropResultSize(600, 600)
                                .setMaxCropResultSize(600, 600)
                                .setScaleType(CropImageView.ScaleType.CENTER)
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .getIntent(context);

                        startActivityForResult(cropIntent, REQUEST_IMAGE_CAPTURE);
                    }

                    // Logged on both paths, including when the image was used directly and no
                    // cropper was started.
                    Log.v("// APP LOG //","LLamando al cropeador... todo ok!");
                }
                else
                {
                    Log.v("// APP LOG //","El resultado de la busqueda en internet fue cancelado o erroneo");
                    operacionCancelada = true;
                }
            }
        }
    }
}
