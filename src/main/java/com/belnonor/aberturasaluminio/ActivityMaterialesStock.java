/*
 * Scans a QR code with the camera, reads an integer material code from its JSON text, and shows
 * that material's image, description, category and stock in up to four storerooms. The detector
 * processor filters detections and, on the UI thread, stops the camera and hides the scanner.
 * descargarDatos then starts three background downloads whose results come back as local
 * broadcasts. Each receiver stores its part in the shared material object, sets its flag and
 * unregisters itself. When the last of the three has succeeded, with all flags set, it calls
 * cargarDatos to fill the screen.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesStock extends AppCompatActivity {
    /**
     * Passed to requestPermissions; onRequestPermissionsResult starts the camera only for a result
     * carrying this code.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Used twice: as a substring that a scanned text must contain before it is accepted, and as
     * the JSON key whose integer value is the material code.
     */
    private static final String JSON_CODIGO = "codigo";
    Activity activity;
    RelativeLayout rlQRScanner, rlMovimiento;
    SurfaceView svQRScanner;
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    ImageView ivImagen;
    /**
     * Shared by the three receivers; descargarDatos creates an empty one, and the image receiver
     * replaces it with one built from its intent.
     */
    DataMaterial material;
    LinearLayout llDescripcion, llPaniolL1, llPaniolL2, llPaniolL3, llPaniolL4;
    TextView tvDescripcion, tvRubro, tvP1Paniol , tvP1UM , tvP1Stock, tvP2Paniol , tvP2UM , tvP2Stock, tvP3Paniol , tvP3UM , tvP3Stock, tvP4Paniol , tvP4UM , tvP4Stock;
    /**
     * Text of the last accepted QR code; frames repeating it are ignored, and the processor's
     * release clears it.
     */
    String ultimoresultadoqr = "";
    Animation animtopOut;
    ProgressBar pbDescargando;
    /**
     * Set by the image, units and storeroom receivers respectively, each only on a successful
     * reply (and, for units and storerooms, a non-empty list); the screen is filled only once all
     * three are true.
     */
    boolean brImagen = false,  brFactores = false, brPanioles=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_qrtest);

        activity = this;
        rlQRScanner = (RelativeLayout) findViewById(R.id.rlMaterialesTestQR);
        rlMovimiento = (RelativeLayout) findViewById(R.id.rlTestLineaMovimiento);
        svQRScanner = (SurfaceView) findViewById(R.id.svCamaraTestQR);
        pbDescargando = (ProgressBar) findViewById(R.id.pbMaterialesTestQr);
        ivImagen = (ImageView) findViewById(R.id.ivMaterialTestImagenQR);

        llDescripcion = (LinearLayout) findViewById(R.id.ll_Materiales_Test_Descripcion);
        tvDescripcion = (TextView) findViewById(R.id.tv_MaterialesTest_Descripción);
        tvRubro = (TextView) findViewById(R.id.tv_MaterialesTest_Rubro);

        //PANIOLES
        llPaniolL1 = (LinearLayout) findViewById(R.id.llMaterialesTestP1);
        llPaniolL2 = (LinearLayout) findViewById(R.id.llMaterialesTestP2);
        llPaniolL3 = (LinearLayout) findViewById(R.id.llMaterialesTestP3);
        llPaniolL4 = (LinearLayout) findViewById(R.id.llMaterialesTestP4);
        //P1
        tvP1Paniol = (TextView) findViewById(R.id.tvMaterialesTestPaniol1);
        tvP1UM = (TextView) findViewById(R.id.tvMaterialesTestUM1);
        tvP1Stock = (TextView) findViewById(R.id.tvMaterialesTestStock1);
        //P2
        tvP2Paniol = (TextView) findViewById(R.id.tvMaterialesTestPaniol2);
        tvP2UM = (TextView) findViewById(R.id.tvMaterialesTestUM2);
        tvP2Stock = (TextView) findViewById(R.id.tvMaterialesTestStock2);
        //P3
        tvP3Paniol = (TextView) findViewById(R.id.tvMaterialesTestPaniol3);
        tvP3UM = (TextView) findViewById(R.id.tvMaterialesTestUM3);
        tvP3Stock = (TextView) findViewById(R.id.tvMaterialesTestStock3);
        //P4
        tvP4Paniol = (TextView) findViewById(R.id.tvMaterialesTestPaniol4);
        tvP4UM = (TextView) findViewById(R.id.tvMaterialesTestUM4);
        tvP4Stock = (TextView) findViewById(R.id.tvMaterialesTestStock4);


       // The scan line animation runs with a linear interpolator so it moves at constant speed;
       // clearAnimation first drops any animation already attached to the view.
       animtopOut = AnimationUtils.loadAnimation(activity, R.anim.move_line);
        rlMovimiento.clearAnimation();
        animtopOut.setInterpolator(new LinearInterpolator());
        rlMovimiento.startAnimation(animtopOut);
        // Limited to QR codes, so other barcode formats are never reported to the processor below.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        //**para escanear el codigo QR
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(2048, 1536).setAutoFocusEnabled(true).build();


        // The callback registered next fires only once the surface exists, which is when the
        // camera can be started on it.
        svQRScanner.setVisibility(View.VISIBLE);
        rlMovimiento.setVisibility(View.VISIBLE);
        svQRScanner.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the camera permission, the permission is requested and the source is
                    // not started here: onRequestPermissionsResult starts it once it is granted.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                        return;
                    }
                    cameraSource.start(holder);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the preview surface goes away, since it has nowhere left
                // to draw.
                cameraSource.stop();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // Clearing the last result lets the same code be accepted again after the
                // processor is released.
                ultimoresultadoqr = "";
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs on a detector thread for each processed frame, so the same code arrives
                // again and again while it stays in view; only the first detected item is read.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                Log.v("// BIA MOBILE //", "QR DETECTADO");
                if(qrcodes.size()!=0){
                     final String result = qrcodes.valueAt(0).displayValue;
                    // This branch only logs the repeat; the test below is what skips it.
                    if (ultimoresultadoqr.equals(result)) {
                        Log.v("// BIA MOBILE //", "Recepcion duplicada! - Evitando que se duplique el paniol");
                    }
                    Log.v("// BIA MOBILE //", result);
                    // Accepted only if it differs from the last accepted text and contains the key
                    // as a substring. Storing it here, before switching threads, makes later
                    // frames with the same code fail this test at once.
                    if (!ultimoresultadoqr.equals(result) && result.contains(JSON_CODIGO) ) {
                        ultimoresultadoqr = result;
                        // View changes must run on the UI thread, so stopping the scan is posted
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Releasing the detector and stopping the camera end scanning, so
                                // one scan leads to one download; the scanner views then give way
                                // to the progress bar.
                                barcodeDetector.release();
                                cameraSource.stop();
                                rlQRScanner.setVisibility(View.GONE);
                                svQRScanner.setVisibility(View.GONE);
                                rlMovimiento.setVisibility(View.GONE);
                                pbDescargando.setVisibility(View.VISIBLE);

                                MediaPlayer mp = MediaPlayer.create(activity,R.raw.camara);
                                mp.start();

                                // This Handler is created on the UI thread, so parsing and the
                                // download start there 100 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Example: the text {"codigo": 1234} yields codigo
                                            // 1234. A text that merely contains the word but has
                                            // no integer value under that key ends in the catch,
                                            // and nothing is downloaded.
                                            JSONObject jstraido = new JSONObject(result);
                                            int codigo = jstraido.getInt(JSON_CODIGO);
                                            descargarDatos(codigo);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },100);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Starts the three downloads for one material code. Each receiver is registered on the
     * process-wide LocalBroadcastManager before its task is executed, so a reply cannot be
     * broadcast before anyone listens. The fresh DataMaterial gives the units and storeroom
     * receivers an object to write into.
     */
    private void descargarDatos(int codigo){
        material = new DataMaterial();
        ATDescargaImagenMaterial atDescargaImagenMaterial = new ATDescargaImagenMaterial(activity.getApplicationContext(),codigo);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
        atDescargaImagenMaterial.execute();

        //Unidades de Medida
        ATDescargaFactores atDescargaFactores = new ATDescargaFactores(activity.getApplicationContext(),codigo);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
        atDescargaFactores.execute();

        //Panioles/Stock
        ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(activity.getApplicationContext(),codigo);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
        atDescargaPanoles.execute();

    }

    /**
     * Fills the screen from material once image, units and storerooms are all in. All four
     * storeroom rows are hidden first and then shown one by one for the first four entries of the
     * storeroom list; any further entries are not displayed.
     */
    private void cargarDatos(){
        pbDescargando.setVisibility(View.GONE);
        ivImagen.setVisibility(View.VISIBLE);
        ivImagen.setImageDrawable(material.getImagen());
        tvDescripcion.setText(material.getCodigoInterno() + " - " + material.getDescripcion());
        tvRubro.setText(material.getRubro());

        llDescripcion.setVisibility(View.VISIBLE);
        llPaniolL1.setVisibility(View.GONE);
        llPaniolL2.setVisibility(View.GONE);
        llPaniolL3.setVisibility(View.GONE);
        llPaniolL4.setVisibility(View.GONE);

        // Every row's stock is in the base unit (the one of factor 1), so each row is labelled with it.
        int cantidadpaniolesstock = material.getListadopanioles().size();
        // The label is the getUmdesc() entry at the index of the first 1.0 in getFactores().
        String unidadBase = material.getUmdesc().get(material.getFactores().indexOf(1.0));
        // German symbols give '.' as grouping and ',' as decimal separator. Stock is cast to int
        // before formatting, so fractions are dropped: 12345.7 becomes 12345 and prints as 12.345.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.GERMAN);
        DecimalFormat formatter = new DecimalFormat("###,###,###.##", symbols);

        // Each row's test is the list size exceeding its zero-based index; with two storerooms,
        // only rows 1 and 2 become visible.
        if (cantidadpaniolesstock > 0){
            Log.v("// BIA MOBILE //","Cargando datos del pañol 1");
            tvP1Paniol.setText(material.getListadopanioles().get(0).getCodigo() + "-" + material.getListadopanioles().get(0).getDescripcion());
            tvP1Stock.setText(String.valueOf(formatter.format((int) material.getListadopanioles().get(0).getStock())));
            tvP1UM.setText(unidadBase);
            llPaniolL1.setVisibility(View.VISIBLE);
        }

        if (cantidadpaniolesstock >1){
            Log.v("// BIA MOBILE //","Cargando datos del pañol 2");
            tvP2Paniol.setText(material.getListadopanioles().get(1).getCodigo() + "-" + material.getListadopanioles().get(1).getDescripcion());
            tvP2Stock.setText(String.valueOf(formatter.format((int) material.getListadopanioles().get(1).getStock())));
            tvP2UM.setText(unidadBase);
            llPaniolL2.setVisibility(View.VISIBLE);
        }

        if (cantidadpaniolesstock >2){
            Log.v("// BIA MOBILE //","Cargando datos del pañol 3");

            tvP3Paniol.setText(material.getListadopanioles().get(2).getCodigo() + "-" + material.getListadopanioles().get(2).getDescripcion());
            tvP3Stock.setText(String.valueOf(formatter.format((int) material.getListadopanioles().get(2).getStock())));
            tvP3UM.setText(unidadBase);
            llPaniolL3.setVisibility(View.VISIBLE);
        }
        if (cantidadpaniolesstock >3){
            Log.v("// BIA MOBILE //","Cargando datos del pañol 4");
            tvP4Paniol.setText(material.getListadopanioles().get(3).getCodigo() + "-" + material.getListadopanioles().get(3).getDescripcion());
            tvP4Stock.setText(String.valueOf(formatter.format((int) material.getListadopanioles().get(3).getStock())));
            tvP4UM.setText(unidadBase);
            llPaniolL4.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With the permission granted the camera starts, as surfaceCreated does.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                // The surface already exists here, since surfaceCreated is what asked for the
                // permission, so the camera is started on its holder directly.
                cameraSource.start(svQRScanner.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the image reply. On success the material is rebuilt from the intent extras, so what
     * the other replies stored earlier must be copied onto the new object before it replaces the
     * old one. On failure the flag stays false and the screen is not filled.
     */
    private BroadcastReceiver mBRImagenRecibida = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo la imagen");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            Log.v("// BIA MOBILE //","El resultado fue "+resultado);
            if (resultado){
                DataMaterial dmmaterial = new DataMaterial(intent);
                dmmaterial.getImagenruta();
                // The units and storerooms may have arrived first: they are kept on the new object.
                if (material.getListadoUM() != null) {
                    dmmaterial.setUnidadesMedida(material.getListadoUM());
                }
                // Copied whether or not the storeroom list has arrived yet; if it arrives later,
                // its receiver sets it on the object assigned next.
                dmmaterial.setListadopanioles(material.getListadopanioles());
                material = dmmaterial;
                material.setImangenDesdeRuta();
                brImagen = true;
            }

            if (brFactores && brPanioles && brImagen){
                cargarDatos();
            }

            // Each receiver unregisters itself after its first broadcast, whatever the result;
            // descargarDatos registers it again for the next code.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRImagenRecibida);
        }};

    /**
     * Handles the units reply. The list arrives as a Serializable inside the FACTORES bundle and
     * is stored on material even when empty, but only a non-empty list sets the flag and may call
     * cargarDatos. A failed reply shows a toast.
     */
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los factores");
            boolean resultado = intent.getBooleanExtra("resultado", false);

            if(resultado){
                Bundle bFactoresVienen = intent.getBundleExtra("FACTORES");
                ArrayList<DataUnidadMedida> listaunidades = (ArrayList<DataUnidadMedida>)bFactoresVienen.getSerializable("FACTORES");
                material.setUnidadesMedida(listaunidades);
                if(listaunidades.size() > 0 ){
                    brFactores = true;
                    if (brFactores && brPanioles && brImagen){
                        cargarDatos();
                    }
                }
            } else {
                Toast.makeText(context,"Error al recibir las unidades de medida para este artículo.",Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRFactoresRecibidos);

        }};

    /**
     * Handles the storeroom reply. A non-empty list is reduced to one entry per storeroom code,
     * keeping the first occurrence and the original order, before it is stored and the all-three
     * check runs. An empty list sets nothing; a failed reply shows a toast.
     */
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los panioles");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if(resultado){
                Bundle bPaniolesVienen = intent.getBundleExtra("PANIOLES");
                ArrayList<DataPaniol> listapanioles = (ArrayList<DataPaniol>)bPaniolesVienen.getSerializable("PANIOLES");
                ArrayList<DataPaniol> listapanioleslimpios = new ArrayList<>();
                if(listapanioles.size() > 0 ){
                    brPanioles = true;
                    for(int ip = 0; ip < listapanioles.size(); ip++){
                        DataPaniol dpdummy = listapanioles.get(ip);
                        boolean existe = false;
                        // Linear scan of the entries kept so far; for example, codes A, B, A, C
                        // keep A, B, C.
                        for(int ilimpios = 0; ilimpios<listapanioleslimpios.size(); ilimpios++){
                            if(listapanioleslimpios.get(ilimpios).getCodigo().equals(dpdummy.getCodigo())){
                                existe = true;
                            } else {
                                Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                            }
                        }

                        if (!existe){
                            listapanioleslimpios.add(dpdummy);
                        }

                    }
                    material.setListadopanioles(listapanioleslimpios);
                    if (brFactores && brPanioles && brImagen){
                        cargarDatos();
                    }
                }
            }else {
                Toast.makeText(context,"Error al recibir los pañoles de este artículo.",Toast.LENGTH_LONG).show();
            }

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRPaniolesRecibidos);
        }

    };

}
