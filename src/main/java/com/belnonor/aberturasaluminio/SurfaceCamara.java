/*
 * Drives the device camera through the SurfaceView passed in, not through this view. The holder
 * callbacks open the camera when that surface is created, pick the preview and picture sizes with
 * the greatest height, and release the camera when the surface is destroyed. captureImage stores
 * the destination file and asks the camera for a JPEG. The callback then stops the preview,
 * rotates the image, writes it as PNG to that file and sends a local broadcast with action
 * BRSURFACECAM carrying RESULT_OK and the picture height. captureImage and the size getters need
 * surfaceCreated to have run first.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/*  INFORMACIÓN BROADCAST     ---------------------------------------
    INTENT.ACTION -----> BRSURFACECAM
    EXTRAS ------------> RESULT(OK=1, CANCEL=2)  RESOLUTION(soportada) */

public class SurfaceCamara extends SurfaceView implements SurfaceHolder.Callback {
    //VARIABLES
    SurfaceHolder surfaceHolder;
    /**
     * Null until surfaceCreated opens it, and null again after surfaceDestroyed releases it;
     * stopPreview assumes it is open.
     */
    Camera camera;
    /**
     * Picture size chosen in surfaceCreated; the two resolution getters read it, so they can only
     * be called after the surface exists.
     */
    Camera.Size sizeCamara;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback rawCallback;
    Camera.PictureCallback jpegCallback;
    /**
     * Heights in pixels of the chosen preview and picture sizes, 0 until surfaceCreated;
     * resolucionMaximaFoto travels as the RESOLUTION extra.
     */
    int resolucionMaximaPreview = 0;
    int resolucionMaximaFoto = 0;
    //CONTEXTO
    Context context;
    Activity activity;
    //BROADCAST
    public static final String BRSURFACECAM = "surfacecam";
    public static final String RESULT = "result";
    public static final String RESOLUTION = "resolution";
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;
    //OTROS
    File ArchivoOUT;
    SurfaceView SURFACECAMERA;

    /*----------------------------------------------
    CONSTRUCTOR */
    public SurfaceCamara(Activity Actividad, Context Contexto, SurfaceView SURFACECAMERADEL) {
        super(Contexto);
        context = Contexto;
        activity = Actividad;
        SURFACECAMERA = SURFACECAMERADEL;
        // The callbacks are registered on the holder of the view passed in, so that view's surface
        // lifecycle, not this view's, opens and closes the camera.
        surfaceHolder = SURFACECAMERA.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer type is what camera preview needed on old Android versions; newer versions
        // set it themselves and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //CALLBACK
        jpegCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                stopPreview();
                Intent Informacion;
                int rotacion;
                rotacion = RecursosBIA.getRoatationAngle(activity, 0);
                /* ROTO LA FOTO -> VERIFICAR SI SE TIENE Q INCLUIR EN LA CONVERSION **/
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // setDisplayOrientation only turns the preview, not the picture bytes, so the
                // decoded image is rotated here before saving; it is written as PNG, where the
                // quality 100 has no effect.
                bitmap = RecursosBIA.rotateImage(bitmap, rotacion);
                FileOutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(ArchivoOUT);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                    // RETORNO
                    Informacion = new Intent(BRSURFACECAM);
                    Informacion.putExtra(RESULT, RESULT_OK);
                    Informacion.putExtra(RESOLUTION, resolucionMaximaFoto);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Informacion);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /*----------------------------------------------
    DIMENCIONES DE LA CAMARA*/
    public int getResolutionWidth() {//OBTIENE LA RESOLUCION ANCHO ACTUAL DE LA FOTO
        return sizeCamara.width;
    }
    public int getResolutionHeight() {//OBTIENE LA RESOLUCION ALTURA ACTUAL DE LA FOTO
        return sizeCamara.height;
    }

    /*----------------------------------------------
    CAPTURA LA IMAGEN*/
    public void captureImage(File ArchivoDestino) throws IOException {
        ArchivoOUT = ArchivoDestino;
        // Without a camera open (none on the device) there is no picture to take.
        if (camera == null) {
            throw new IOException("No hay una cámara abierta");
        }
        // With null shutter and raw callbacks only jpegCallback runs, later and asynchronously, so
        // the file is not ready when this returns.
        camera.takePicture(null, null, jpegCallback);
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // INICIO, PASUSA Y RESUMEN DE LA CAMARA
     ------------------------------------------------------------------------------------------------------------------**/
    public void stopPreview(){
        camera.stopPreview();
    }
    public void refreshCamera() {
        // Without a surface there is nothing to attach the preview to.
        if (surfaceHolder.getSurface() == null) {
            //el paso de la pantalla no existe
            return;
        }
        //DETENEMOS LA CAMARA
        try {
            // The preview must be stopped before it is rebound to a changed surface; errors are
            // ignored because it may not be running.
            camera.stopPreview();
        } catch (Exception e) {
            //ignorar: arriesgarnos a caer
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // SURFACE VIEW
     ------------------------------------------------------------------------------------------------------------------**/
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        refreshCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //HABILITA LA CAMARA
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            System.err.println(e);
            return;
        }
        // Without a back-facing camera open returns null.
        if (camera == null) {
            return;
        }
        //SURFACE CREATE
        Camera.Parameters p = camera.getParameters();

        //CAPTURA LAS RESOLUCIONES MASIMAS SOPORTADAS
        List<Camera.Size> ListPictureSizes = p.getSupportedPictureSizes();
        List<Camera.Size> ListPreviewSizes = p.getSupportedPreviewSizes();
        // Chooses the preview size with the greatest height, skipping square sizes and keeping the
        // first of equal heights. Example: 640x480, 720x720, 1280x720 gives 480 at index 0, then
        // 720x720 is skipped, so 1280x720 is chosen.
        int index = 0;
        int Resolucion = 0;
        for (int i = 0; i < ListPreviewSizes.size(); i++) {
            if ((Resolucion < ListPreviewSizes.get(i).height) && (ListPreviewSizes.get(i).height != ListPreviewSizes.get(i).width)) {
                Resolucion = ListPreviewSizes.get(i).height;
                index = i;
            }
        }
        //DIMENCIONA LA IMAGEN EN LA RESOULCION MAXIMA
        p.setPreviewSize(ListPreviewSizes.get(index).width, ListPreviewSizes.get(index).height);
        resolucionMaximaPreview = ListPreviewSizes.get(index).height;
        index = 0;
        Resolucion = 0;
        // The picture size uses the same greatest-height rule, but square sizes are allowed here.
        for (int i = 0; i < ListPictureSizes.size(); i++) {
            if ((Resolucion < ListPictureSizes.get(i).height)) {
                Resolucion = ListPictureSizes.get(i).height;
                index = i;
            }
        }
        p.setPictureSize(ListPictureSizes.get(index).width, ListPictureSizes.get(index).height);
        sizeCamara = ListPictureSizes.get(index);
        resolucionMaximaFoto = ListPictureSizes.get(index).height;
        //CAMERA AUTOFOCUS
        List<String> modosFoco = p.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it; otherwise the default focus mode
        // stays.
        if (modosFoco != null && modosFoco.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        //GIRA VERTICAL
        camera.setDisplayOrientation(90);
        // All choices are applied in one call, before the preview starts.
        camera.setParameters(p);
        //INICIA EL PREVIEW
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            System.err.println(e);
            return;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //LA CAMARA PUEDE NO HABERSE ABIERTO
        if (camera == null) {
            return;
        }
        // Releasing and nulling the camera lets the next surfaceCreated open it again.
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
