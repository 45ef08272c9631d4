/*
 * Lets the user take a photo into a given file and, optionally, crop it to a fixed-size rectangle
 * or oval before returning its URI to the caller. onCreate reads the target path and figure type
 * from the intent, sizes an overlay to the screen width and wires the capture button. Each press
 * registers mMessageReceiver for the local "surfacecam" broadcast and asks SurfaceCamara to write
 * the picture to archivo. The broadcast's "resolution" then sets the crop size. With no figure the
 * file URI is returned at once. Otherwise CropImage runs and onActivityResult returns the cropped
 * URI; both use the "URI" extra.
 */
package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

/**
 * Objetivo: crear un activity que me permita tomar y recortar imagenes para poder mostrar y previsualizar agradablemente la imagen seleccionada o elegida.
 *
 */


public class ActivityCamara extends AppCompatActivity {

    /**
     * Intent extra key for the path of the file the photo is written to. It is opened with new
     * File, so it must be a filesystem path rather than a URI.
     */
    public static final String ARCHIVO="archivo";

    /**
     * Request code that lets onActivityResult recognise the crop result.
     */
    private static final int REQUEST_IMAGE_CROP= 100;

    /**
     * The overlay and the crop both scale by this value over ANCHOFOTOPREFERIDO (1000/1080, about
     * 0.93). Each therefore covers the same share of the width it is measured against.
     */
    private final static int ANCHOCROPEADOR = 1000;             // Ancho del recorte

    private final static int ANCHOFOTOPREFERIDO = 1080;

    private Context context;

    /**
     * Output file of the capture. Its URI is what the cropper reads and what is returned when no
     * figure is used.
     */
    File archivo;
    Uri uriimagen;

    /**
     * Screen width in pixels, read in onCreate and used only to size the overlay.
     */
    int width;

    /**
     * Figure type from the FIGURA extra, expected to be one of the three FIGURA constants. Other
     * values show no overlay, and after capture the receiver's switch matches no case, so nothing
     * is returned or cropped.
     */
    int tipofigura;

    public final static String FIGURA="figura";
    public final static String FIGURAANCHO ="figuraancho";
    public final static String FIGURAALTO = "figuraalto";

    public final static int FIGURASINFIGURA=0;
    public final static int FIGURARECTANGULO=1;
    public final static int FIGURACIRCULO=2;


    // Recibe la resolucion de la foto tomada y abre el recortador segun la figura
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // A missing "resolution" extra gives 0, which makes both crop sizes 0.
            int resolucion = intent.getIntExtra("resolution",0);
            // Example: a resolution of 3024 gives 1000*3024/1080 = 2800 pixels.
            int anchofigura=(ANCHOCROPEADOR*resolucion)/ANCHOFOTOPREFERIDO;
            // Uses the same formula as the width, so the crop is always square.
            int altofigura=(ANCHOCROPEADOR*resolucion)/ANCHOFOTOPREFERIDO;

            switch (tipofigura)
            {
                case FIGURASINFIGURA:
                    // Sin figura no se recorta: se devuelve la foto tomada
                    Intent resultado = new Intent();
                    // Returns the uncropped file under the same "URI" key used for cropped
                    // results, so callers read both paths alike.
                    resultado.putExtra("URI", uriimagen.toString());
                    ActivityCamara.this.setResult(RESULT_OK, resultado);
                    ActivityCamara.this.finish();
                break;

                case FIGURARECTANGULO:

                    // Equal minimum and maximum result sizes fix the crop at exactly anchofigura
                    // by altofigura. A maximum zoom of 1 limits zooming in the crop screen.
                    Intent RectanguloIntent = CropImage.activity(uriimagen)
                            .setMinCropResultSize(anchofigura, altofigura)
                            .setMaxCropResultSize(anchofigura, altofigura)
                            .setMaxZoom(1)
                            .setScaleType(CropImageView.ScaleType.CENTER)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .getIntent(context);

                    // The cropped image comes back through onActivityResult with
                    // REQUEST_IMAGE_CROP.
                    startActivityForResult(RectanguloIntent, REQUEST_IMAGE_CROP);
                break;

                case FIGURACIRCULO:

                    // Same fixed square size as the rectangle case, but with an oval crop window.
                    Intent CirculoIntent = CropImage.activity(uriimagen)
                            .setMinCropResultSize(anchofigura, altofigura)
                            .setMaxCropResultSize(anchofigura, altofigura)
                            .setMaxZoom(1)
                            .setScaleType(CropImageView.ScaleType.CENTER)
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .getIntent(context);

                    startActivityForResult(CirculoIntent, REQUEST_IMAGE_CROP);
                break;
            }
            // Unregistering after the first broadcast keeps a later broadcast from reopening the
            // cropper or finishing again. The next button press registers the receiver anew.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        Intent intent= getIntent();

        context=this;

        String nombrearchivo=intent.getStringExtra(ARCHIVO);
        // Defaults to FIGURASINFIGURA when the extra is absent.
        tipofigura = intent.getIntExtra(FIGURA,0);

        setContentView(R.layout.activity_camara);

        FrameLayout flactivitycam = (FrameLayout) findViewById(R.id.flactivitycam);
        SurfaceView activitycamsurface = (SurfaceView) findViewById(R.id.activitycamsurface);
        Button activitycambtnsacafoto = (Button) findViewById(R.id.activitycambtnsacafoto);

        // Declared final so the click listener below can call it.
        final SurfaceCamara sfcamara = new SurfaceCamara(this, this,activitycamsurface);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth(); // deprecated

        /*
            Calculo el tamanio de la figura y la posiciono en el centro
         */

        ImageView Figura = (ImageView) findViewById(R.id.ivFiguraCamara);

        // Example: a 720-pixel-wide screen gives 1000*720/1080 = 666 after integer division.
        int figuraancho = (ANCHOCROPEADOR * width) / ANCHOFOTOPREFERIDO;


        switch (tipofigura)
        {
            case FIGURASINFIGURA:
                // Sin figura no se muestra nada

            break;
            case FIGURARECTANGULO:
                Figura.setVisibility(View.VISIBLE);
                Figura.setImageDrawable(getResources().getDrawable(R.drawable.cuadrado_foto_material));
                // Width and height both take figuraancho, so the overlay is square and centred
                // over the preview.
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(figuraancho,figuraancho);
                contentParams.gravity = Gravity.CENTER;
                Figura.setLayoutParams(contentParams);
            break;
            case FIGURACIRCULO:
                Figura.setVisibility(View.VISIBLE);
                Figura.setImageDrawable(getResources().getDrawable(R.drawable.circulo_foto_empleado));
                FrameLayout.LayoutParams contentParams2 = new FrameLayout.LayoutParams(figuraancho,figuraancho);
                contentParams2.gravity = Gravity.CENTER;
                Figura.setLayoutParams(contentParams2);
            break;
        }

        /*
            Instancio el archivo donde se va a crear la imagen
         */

        archivo = new File(nombrearchivo);
        // A file URI for the target, handed both to the cropper and to the no-figure result.
        uriimagen = Uri.fromFile(archivo);

        /*
        Capturo el evento de la imagen y el proceso del recorte
            Antes de mostrar el recortador aguardo a que se tome la foto en alta calidad y luego comienzo
            con el recortado del archivo.
        */

        activitycambtnsacafoto.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                try {
                    Toast.makeText(context,"Preparando la imagen. Aguarde por favor...",Toast.LENGTH_LONG).show();
                    // Registered before capture starts so the receiver is already listening when
                    // the camera reports the resolution.
                    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("surfacecam"));
                    // An IOException is only printed. The receiver then stays registered until a
                    // broadcast arrives or onDestroy runs.
                    sfcamara.captureImage(archivo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity closes before any broadcast arrived and the receiver
        // is still registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }


    // Devuelve la URI de la imagen recortada a quien llamo
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop or any other request code leaves the activity open with no result set.
        if (requestCode == REQUEST_IMAGE_CROP && resultCode == RESULT_OK) {
            // CropImage.getActivityResult unpacks the library's result extras to obtain the
            // cropped image URI.
            Uri resultUri = CropImage.getActivityResult(data).getUri();
            Intent resultado = new Intent();
            resultado.putExtra("URI", resultUri.toString());
            setResult(RESULT_OK, resultado);
            finish();
        }
    }
}
