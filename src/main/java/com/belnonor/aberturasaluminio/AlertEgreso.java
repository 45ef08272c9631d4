/*
 * Shows a full-screen dialog for taking one material out of its pañoles, after loading the
 * material, its pañoles and its units of measure through three AsyncTasks that each answer with a
 * local broadcast. Each answer has its own receiver, which sets a flag and unregisters itself;
 * whichever receiver sets the last of the three flags calls cargarDatos. With the first
 * constructor the class downloads and then broadcasts "BrMaterialDescargado", and the dialog
 * appears once crearAlert and mostrar are called. With the second constructor it builds and shows
 * the dialog at once, optionally scanning a QR code for the article id first. Saving stores
 * quantities, pañol ids and unit ids in the material and broadcasts it as BR_MATERIALEGRESADO.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one material. The fields below hold the dialog's views, the downloaded
 * lists and the flags of the download handshake. Receivers and listeners update them on the main
 * thread, except the QR processor, which writes ultimoresultadoqr on the detector thread.
 */
public class AlertEgreso {
    /**
     * Request code sent with the camera permission request in activarQR, so the host activity can
     * match the permission result to it.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Action of the local broadcast sent when the user saves; the intent is filled by
     * material.crearIntent with the chosen quantities, pañoles and units.
     */
    public static final String BR_MATERIALEGRESADO = "MaterialEgresado";
    public static final String BRKEY_MATERIALEGRESADO = "Material";
    Activity activity;
    DataMaterial material;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    CameraSource cameraSource;
    SurfaceView qrScanner;
    ProgressBar pbMaterialesEgresoQR;
    /**
     * Payload of the last QR code acted on. Consecutive frames showing the same code are ignored
     * through it, and the detector's release() empties it so the same code can be taken again
     * later.
     */
    String ultimoresultadoqr = "";
    RelativeLayout rlQr,rlLineaMovimiento;
    LinearLayout ll_Cantidad_Egreso;
    TextView tvDescripcion, tvRubro, tvCant1, tvCant2, tvCant3, tvCant4, tvPaniol1, tvPaniol2, tvPaniol3, tvPaniol4;
    Button btGuardar, btUM1,btUM2,btUM3,btUM4;
    EditText etCantidad1,etCantidad2,etCantidad3,etCantidad4;
    ImageView imagen,ivBorrarPaniol1, ivBorrarPaniol2, ivBorrarPaniol3, ivBorrarPaniol4,btMenos1,btMenos2,btMenos3,btMenos4,btMas1,btMas2,btMas3,btMas4;
    LinearLayout llInventariarP1, llInventariarP2, llInventariarP3, llInventariarP4;
    BarcodeDetector barcodeDetector;
    Handler handler;
    Drawable imagenDescargada;
    /**
     * listadoPanioles only grows: each pañoles answer is merged into it by code, and
     * descargarDatos does not clear it. Rows 1 to 4 of the dialog show its first four entries in
     * order, and saving maps row n to entry n-1. listadoPaniolesTMP holds the list from the last
     * answer.
     */
    ArrayList<DataPaniol> listadoPanioles = new ArrayList<>(), listadoPaniolesTMP = new ArrayList<>();
    /**
     * Factor of the unit each row built by cargarContenido currently shows; it is read back when
     * that row's spinner changes, so the quantity can be converted from the old unit to the new
     * one.
     */
    ArrayList<Double> listFactoresAnterior = new ArrayList<>();
    /**
     * Units of measure of the material, in the order received. Every stored unit position
     * (posumBase*, spinner positions, button labels) is an index into this list.
     */
    ArrayList<DataUnidadMedida> listUnidadesMedida = new ArrayList<>();
    /**
     * These are one-element arrays so the anonymous listeners can change them. Each holds the
     * index in listUnidadesMedida of the unit chosen for row 1 to 4. -1 means no base unit has
     * been found yet, and cargarPaniolesActuales sets all four to the base unit.
     */
    final int[] posumBase = {-1}, posumBase2={-1}, posumBase3={-1}, posumBase4={-1};
    /**
     * constructor1 is set only by the first constructor. It switches cargarDatos, crearAlert and
     * mostrar between "download, then announce" and "build the interface now". brImagen is the
     * flag for the material/image download.
     */
    boolean constructor1 = false, brImagen = false;

    ScrollView svContenido;

    //SISTEMA DE CONTROL DE DATOS MEDIANTE BROADCASTS + AsyncTask.
    boolean brPanioles, brFactores;
    /**
     * Moving-line animation over the camera preview, loaded in levantarObjetos and started in
     * activarQR, so levantarObjetos must run first.
     */
    Animation animtopOut;
    /**
     * Polling period in milliseconds for ocultarTecladoAlMostrarse, set to 1000 there.
     */
    int delay;

    public static final String JSON_CODIGO = "codigo";
    public static final String JSON_VENTA_NUMERO = "nv";
    public static final String JSON_VENTA_CODIGO = "cv";
    public static final String JSON_USUARIO_CODIGO = "cu";
    public static final String JSON_USUARIO_NOMBBRE = "nombreusuario";

    //Establece si se obtiene al material desde un código QR o se envía al mismo directamente
    boolean esQr;


    /**
     * Recibe el material sin imagen y carga los datos cuando todo fue recibido.
     */
    private BroadcastReceiver mBRMaterialSinImagenRecibida = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo la imagen");
            // A missing "resultado" extra counts as a failed download.
            boolean resultado = intent.getBooleanExtra("resultado", false);
            Log.v("// BIA MOBILE //", "El resultado fue " + resultado);
            // On success the material is rebuilt from the intent's extras, replacing the object
            // passed to the constructor. On failure brImagen stays false, so cargarDatos cannot be
            // reached until another download succeeds.
            if (resultado) {
                material = new DataMaterial(intent);
                brImagen = true;
            }

            // The three answers can arrive in any order; the receiver that completes the set is
            // the one that runs cargarDatos.
            if (brFactores && brPanioles && brImagen) {
                cargarDatos();
            }

            // Unregistering after the first delivery means one answer is handled per
            // descargarDatos call; descargarDatos registers the receiver again on the next
            // download.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRMaterialSinImagenRecibida);
        }
    };

    /**
     * Recibe el material con su imagen y carga los datos cuando todo fue recibido.
     */
    private BroadcastReceiver mBRImagenRecibida = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo la imagen");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            Log.v("// BIA MOBILE //", "El resultado fue " + resultado);
            if (resultado) {
                material = new DataMaterial(intent);
                // Only this receiver calls setImangenDesdeRuta. It serves downloads started with
                // esConImagen true, and cargarDatos later shows material.getImagen() in the
                // ImageView.
                material.setImangenDesdeRuta();
                brImagen = true;
            }

            if (brFactores && brPanioles && brImagen) {
                cargarDatos();
            }

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRImagenRecibida);
        }
    };

    /**
     * Recibe los factores del material y carga los datos cuando todo fue recibido.
     */
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los factores");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            // On failure only a toast is shown and brFactores stays false, so neither
            // BrMaterialDescargado nor the interface build follows from this download.
            if (resultado){
                //La primera vez sera la única
                Bundle extras = intent.getBundleExtra("FACTORES");
                // The list arrives as a Serializable inside a nested bundle that uses the same key
                // "FACTORES". An empty list also leaves brFactores false, but without a toast.
                listUnidadesMedida = (ArrayList<DataUnidadMedida>) extras.getSerializable("FACTORES");
                if (listUnidadesMedida.size()>0){
                    brFactores= true;
                    if (brFactores && brPanioles && brImagen) {
                        cargarDatos();
                    }
                }

            }else{
                Toast.makeText(context, "Error al recibir las unidades de medida para este artículo.", Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRFactoresRecibidos);
        }
    };

    /**
     * Recibe los pañoles del material, agrega los que aún no están y carga los datos cuando todo fue recibido.
     */
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los panioles");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado){
                //La primera vez sera la única
                Bundle extras = intent.getBundleExtra("PANIOLES");
                // Same nested-bundle layout as the factors, under the key "PANIOLES"; an empty
                // list leaves brPanioles false without a toast.
                listadoPaniolesTMP = (ArrayList<DataPaniol>) extras.getSerializable("PANIOLES");
                if (listadoPaniolesTMP.size()>0){

                    // Merge by code: a received pañol is added only if no entry already in
                    // listadoPanioles has an equal getCodigo(). Example: holding [A1] and
                    // receiving [A1, B2] gives [A1, B2]. Receiving [B2, B2] into an empty list
                    // adds only the first B2, because it is already present when the second is
                    // checked.
                    for (int i=0; i<listadoPaniolesTMP.size(); i++){
                        DataPaniol paniol = listadoPaniolesTMP.get(i);
                        boolean existePaniol = false;
                        for (int j=0; j<listadoPanioles.size(); j++){
                            if (listadoPanioles.get(j).getCodigo().equals(paniol.getCodigo())){
                                existePaniol= true;
                            }else{
                                Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                            }
                        }
                        if (!existePaniol){
                            listadoPanioles.add(paniol);
                        }
                    }
                    // brPanioles is set only when at least one pañol arrived, so a material with
                    // no pañoles never reaches cargarDatos.
                    brPanioles= true;
                    if (brFactores && brPanioles && brImagen) {
                        cargarDatos();
                    }
                }
            }else{
                Toast.makeText(context, "Error al recibir los pañoles de este artículo.", Toast.LENGTH_LONG).show();
            }

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRPaniolesRecibidos);
        }
    };

    /**
     * Se ejecuta cuando se envia el material por parametro, descarga los datos del material sin imagen
     *
     * @param context
     * @param material
     */
    public AlertEgreso(Activity context, DataMaterial material){
        this.activity = context;
        esQr = false;
        this.material = material;

        // An id of 0 or less starts no download, so no receiver fires and BrMaterialDescargado is
        // not sent for this instance.
        if (material.getIdArticulo()>0){
            descargarDatos(false);
        }
        // Set after descargarDatos has started the tasks. LocalBroadcastManager delivers through
        // the main looper, so the receivers run only after this constructor returns and
        // cargarDatos already sees true.
        constructor1=true;
    }

    /**
     *
     * @param context
     * @param esQr SI TIENE QR
     */
    public AlertEgreso(Activity context, boolean esQr, DataMaterial material){
        this.activity = context;
        this.esQr = esQr;
        this.material = material;
        // Builds and shows straight away. With esQr the camera scan is shown first; otherwise a
        // progress bar is shown while descargarDatos(true) runs, since constructor1 is false here.
        crearAlert();
        mostrar();
    }



    /**
     * Returns the current material object, which a receiver may have replaced with a DataMaterial
     * built from its intent.
     */
    public DataMaterial getMaterial(){
        return this.material;
    }
    public void crearAlert(){

        // The builder is kept in a field because mostrar creates the dialog from it later, so
        // crearAlert has to run before mostrar.
        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        dialogView = activity.getLayoutInflater().inflate(R.layout.alert_materiales_egreso_qrscanner, null);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(activity, "No hay material seleccionado",Toast.LENGTH_SHORT).show();
            }
        };
        // levantarObjetos must follow the inflate, because every view field is looked up inside
        // dialogView.
        builder.setView(dialogView);
        levantarObjetos();

        // In scan mode the download starts from the QR callback. Otherwise the scanner and its
        // line are hidden. The second constructor downloads now with the image; the first has
        // already downloaded in its constructor, so only the progress bar is hidden.
        if (esQr){
            activarQR();
        }else{
            qrScanner.setVisibility(View.GONE);
            rlLineaMovimiento.setVisibility(View.GONE);

            if (!constructor1){
                pbMaterialesEgresoQR.setVisibility(View.VISIBLE);
                descargarDatos(true);
            }else{

                pbMaterialesEgresoQR.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Polls every delay milliseconds until alertDialog reports it is showing, then hides the soft
     * keyboard in two ways: an implicit-only toggle through InputMethodManager and
     * RecursosBIA.hideKeyboard. It reads alertDialog, so mostrar must have created the dialog
     * before the first tick.
     */
    private void ocultarTecladoAlMostrarse() {
        handler = new Handler();
        delay = 1000; //milliseconds
        handler.postDelayed(new Runnable() {
            public void run() {
                // isShowing() is checked because the first tick can come before show() has taken
                // effect.
                if(alertDialog.isShowing()){
                    Log.v("// BIA MOBILE //", "El dialogQR se está mostrando");
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    RecursosBIA.hideKeyboard(activity);
                }else{
                    Log.v("// BIA MOBILE //", "El dialogQR NO ESTA");
                    // Reposts the same Runnable, so polling goes on for as long as the dialog is
                    // not showing.
                    handler.postDelayed(this, delay);
                }
            }
        }, delay);
    }

    /**
     * With the first constructor the data is already loaded, so the rows are filled before the
     * dialog exists. That is why cargarPaniolesActuales checks alertDialog for null before
     * dismissing it. With the second constructor only the empty dialog is shown here, and
     * cargarDatos fills it later.
     */
    public void mostrar(){
        if (constructor1){
            iniciarInterfaz();
            String rutaurl = "";
            if (RecursosBIA.isWifiAASA(activity.getApplicationContext())){
                rutaurl = material.getFullrutaurllocal();
            }else{
                rutaurl = material.getFullrutaurlweb();
            }

            // The picture URL is the local one when RecursosBIA.isWifiAASA returns true and the
            // web one otherwise. Picasso loads it scaled to fit the ImageView.
            Picasso.get()
                    .load(rutaurl)
                    .fit()
                    .into(imagen);
        }
        alertDialog = builder.create();
        alertDialog.show();
        // Re-laying out the content after show lets rows filled before create() appear at their
        // correct size.
        refreshLayout();
    }

    public void cerrar(){
    }

    /**
     * Sets up Mobile Vision: a detector limited to QR codes feeds a CameraSource that draws into
     * qrScanner once the surface exists. It must run after levantarObjetos, since it uses
     * animtopOut, rlLineaMovimiento and qrScanner. It must also run before builder.create in
     * mostrar, or the title would not apply.
     */
    private void activarQR() {
        builder.setTitle("QR MATERIALES");
        rlLineaMovimiento.clearAnimation();
        animtopOut.setInterpolator(new LinearInterpolator());
        rlLineaMovimiento.startAnimation(animtopOut);

        barcodeDetector = new BarcodeDetector.Builder(activity).setBarcodeFormats(Barcode.QR_CODE).build();
        // Requests a 2048x1536 preview with autofocus for the camera feed.
        cameraSource = new CameraSource.Builder(activity,barcodeDetector)
                .setRequestedPreviewSize(2048, 1536)
                .setAutoFocusEnabled(true)
                .build();
        qrScanner.setVisibility(View.VISIBLE);
        rlLineaMovimiento.setVisibility(View.VISIBLE);

        qrScanner.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Without the camera permission the request is made and the method returns without
                // starting the preview; the host activity receives the result under REQUEST_CODE.
                try {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE);
                        return;
                    }
                    cameraSource.start(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping when the surface is destroyed releases the camera once the dialog's
                // view goes away.
                cameraSource.stop();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // Emptying the last payload lets a code scanned again after release be treated as
                // new.
                ultimoresultadoqr = "";
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs on the detector's worker thread, which is why all view work below goes
                // through runOnUiThread. Only the first barcode of a frame is read.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                Log.v("// BIA MOBILE //", "QR DETECTADO");
                if (barcodes.size() != 0) {
                    final String result = barcodes.valueAt(0).displayValue;
                    if (ultimoresultadoqr.equals(result)){
                        Log.v("// BIA MOBILE //", "Recepcion duplicada! - Evitando que se duplique el paniol");
                    }

                    Log.v("// BIA MOBILE //", result);
                    // A payload is acted on only if it differs from the last one taken and
                    // contains the text "codigo"; otherwise the same code seen in consecutive
                    // frames would start several downloads. ultimoresultadoqr is set here, on the
                    // detector thread, before the UI work is queued.
                    if (!ultimoresultadoqr.equals(result) && result.contains("codigo")){
                        ultimoresultadoqr = result;


                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The detector and camera are shut down first so no more frames
                                // arrive. The scan views are then hidden and the progress bar is
                                // shown until cargarDatos replaces it.
                                barcodeDetector.release();
                                cameraSource.stop();

                                rlQr.setVisibility(View.GONE);
                                qrScanner.setVisibility(View.GONE);
                                rlLineaMovimiento.setVisibility(View.GONE);
                                pbMaterialesEgresoQR.setVisibility(View.VISIBLE);


                                // Plays the R.raw.camara sound, then waits 100 ms before parsing
                                // and downloading.
                                MediaPlayer.create(activity, R.raw.camara).start();
                                final Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            material = new DataMaterial();
                                            // The payload must be JSON with an integer "codigo";
                                            // for example {"codigo": 123} sets idArticulo to 123.
                                            // Text that is not JSON, or a missing or non-integer
                                            // key, throws JSONException. The exception is only
                                            // printed, so no download starts and the progress bar
                                            // stays visible.
                                            JSONObject dataMaterial = new JSONObject(result);
                                            material.setIdArticulo(dataMaterial.getInt("codigo"));

                                            // Downloads with the image, so mBRImagenRecibida
                                            // answers. Because constructor1 is false, cargarDatos
                                            // then builds the interface.
                                            descargarDatos(true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 100);

                            }
                        });

                    }
                }
            }
        });
    }

    private void desactivarQR() {
    }

    /**
     * Starts three AsyncTasks for the article id and registers each receiver before executing its
     * task, so no answer can come before its receiver exists. The flags are reset first, so
     * cargarDatos waits for three fresh answers. esConImagen picks the image receiver or the one
     * without image; both listen on "IMAGENMATERIAL".
     */
    private void descargarDatos(boolean esConImagen){
        brImagen = false;
        brPanioles = false;
        brFactores = false;
        Log.v("// BIA MOBILE //","EGRESOS ESTA DESCARGANDO EL MATERIAL COMPLETO");
        Log.v("// BIA MOBILE //",  "BANDERAS: "+  brFactores + ", " + brPanioles + ", " + brImagen);

        if (esConImagen){

            ATDescargaImagenMaterial tareaImagen = new ATDescargaImagenMaterial(activity.getApplicationContext(), material.getIdArticulo());
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
            tareaImagen.execute();
        }else{
            Log.v("// BIA MOBILE //","DESCARGANDO MATERIAL SIN IMAGEN");
            ATDescargaMaterialSinImagen tareaImagen = new ATDescargaMaterialSinImagen(activity.getApplicationContext(), material.getIdArticulo());
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRMaterialSinImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
            tareaImagen.execute();
        }

        // Factors answer on "FACTORESMATERIAL" and pañoles on "PANIOLESMATERIAL"; each receiver
        // unregisters itself after its single answer.
        ATDescargaFactores tareaFactores = new ATDescargaFactores(activity.getApplicationContext(), material.getIdArticulo());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
        tareaFactores.execute();

        ATDescargaPanoles tareaPanioles = new ATDescargaPanoles(activity.getApplicationContext(), material.getIdArticulo());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
        tareaPanioles.execute();

    }

    View dialogView;
    /**
     * Looks up every view of alert_materiales_egreso_qrscanner once, and all other methods use
     * these fields. The layout has four fixed pañol rows (P1 to P4). Each row has a name, a stock
     * label, a unit button, minus and plus images and a quantity field.
     */
    private void levantarObjetos() {
        svContenido = dialogView.findViewById(R.id.svMaterialesEgresarContenido);
        rlQr = dialogView.findViewById(R.id.rlMaterialesEgresoQR);
        qrScanner = dialogView.findViewById(R.id.sf_CamaraQR);
        pbMaterialesEgresoQR = dialogView.findViewById(R.id.pbMaterialesEgresoQr);
        imagen = dialogView.findViewById(R.id.ivMaterialEgresoImagenQR);

        ll_Cantidad_Egreso = (LinearLayout) dialogView.findViewById(R.id.ll_Materiales_Egreso_Cantidad);
        tvDescripcion = (TextView) dialogView.findViewById(R.id.tv_MaterialesABM_Descripción);
        tvRubro = (TextView) dialogView.findViewById(R.id.tv_MaterialesABM_Rubro);




        rlLineaMovimiento = dialogView.findViewById(R.id.rlLineaMovimiento);
        // Loaded against the dialog view's context so activarQR can start it on rlLineaMovimiento.
        animtopOut = AnimationUtils.loadAnimation(dialogView.getContext(), R.anim.move_line);

        //HASTA 4 PAÑOLES
        llInventariarP1 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesInvetariarP1);
        llInventariarP2 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesInvetariarP2);
        llInventariarP2 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesInvetariarP2);
        llInventariarP3 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesInvetariarP3);
        llInventariarP4 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesInvetariarP4);
        tvPaniol1 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarPaniol1);
        tvPaniol2 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarPaniol2);
        tvPaniol3 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarPaniol3);
        tvPaniol4 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarPaniol4);
        tvCant1 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarStock1);
        tvCant2 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarStock2);
        tvCant3 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarStock3);
        tvCant4 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresarStock4);

        etCantidad1 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresarCantidad1);
        etCantidad2 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresarCantidad2);
        etCantidad3 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresarCantidad3);
        etCantidad4 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresarCantidad4);

        btMenos1 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMenos1);
        btMenos2 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMenos2);
        btMenos3 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMenos3);
        btMenos4 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMenos4);

        btMas1 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMas1);
        btMas2 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMas2);
        btMas3 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMas3);
        btMas4 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresarMas4);

        //TODO: poner los botones de UM como unselectable
        btUM1 =(Button) dialogView.findViewById(R.id.btMaterialesEgresarUM1);
        btUM2 =(Button) dialogView.findViewById(R.id.btMaterialesEgresarUM2);
        btUM3 =(Button) dialogView.findViewById(R.id.btMaterialesEgresarUM3);
        btUM4 =(Button) dialogView.findViewById(R.id.btMaterialesEgresarUM4);

        // Save button; it stays as the layout defines it until iniciarInterfaz makes it visible
        // and attaches its listener.
        btGuardar = (Button) dialogView.findViewById(R.id.btMaterialesEgresarGuardar);
    }


    /**
     * El método es invocado por un Broadcast cuando alguno de los recursos necesarios ha sido descargado.
     * Revisa: la foto del produto, los pañoles y las unidades de medida.
     * Con el primer constructor avisa por Broadcast que el material fue descargado; si no, ejecuta iniciarInterfaz.
     */
    private void cargarDatos(){
        // The flags are checked again here even though every caller has already tested them, so
        // BrMaterialDescargado is sent only when all three downloads are done. Listeners of that
        // broadcast then read the loaded data through getMaterial and this instance.
        if (constructor1){
            Log.v("// BIA MOBILE //", "ALERTEGRESO INFORMA FIN DE CARGA: brImagen "+ brImagen+", BRFACT "+brFactores+", BRPANI "+brPanioles );
            Log.v("// BIA MOBILE //", "Panioles: " + listadoPanioles.size() + " - UM: " + listUnidadesMedida.size());
            if (brImagen && brPanioles && brFactores){
                Intent intent = new Intent("BrMaterialDescargado");
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
        }else{
            iniciarInterfaz();
            // material.getImagen() is the picture prepared by setImangenDesdeRuta in
            // mBRImagenRecibida.
            imagen.setImageDrawable(material.getImagen());
        }
    }
    /**
     * Counts calls to iniciarInterfaz and cargarContenido together; cargarContenido does nothing
     * once the count passes 1.
     */
    int nrollamado = 0;
    /**
     * Fills the dialog from material and the downloaded lists. It hides the progress bar, shows
     * the picture, "codigoInterno - descripcion" and the rubro, fills the four rows through
     * cargarPaniolesActuales, then attaches the focus and save listeners. It needs levantarObjetos
     * to have run and listUnidadesMedida to contain a unit with factor 1.
     */
    private void iniciarInterfaz(){
        nrollamado++;
        Log.v("// BIA MOBILE //", "INICIAR INTERFAFAZ SE LLAMA : " + nrollamado);
        pbMaterialesEgresoQR.setVisibility(View.GONE);
        imagen.setVisibility(View.VISIBLE);

        tvDescripcion.setText(material.getCodigoInterno() + " - " + material.getDescripcion());
        tvRubro.setText(material.getRubro());
        ll_Cantidad_Egreso.setVisibility(View.VISIBLE);
        cargarPaniolesActuales();
        // Each quantity field starts as "0". Gaining focus clears exactly "0" so typing replaces
        // it; any other text is kept.
        etCantidad1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (etCantidad1.getText().toString().equals("0")){
                        etCantidad1.getText().clear();
                    }
                }
            }
        });
        etCantidad2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (etCantidad2.getText().toString().equals("0")){
                        etCantidad2.getText().clear();
                    }
                }
            }
        });
        etCantidad3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (etCantidad3.getText().toString().equals("0")){
                        etCantidad3.getText().clear();
                    }
                }
            }
        });
        etCantidad4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (etCantidad4.getText().toString().equals("0")){
                        etCantidad4.getText().clear();
                    }
                }
            }
        });
        btGuardar.setVisibility(View.VISIBLE);
        // Save reads the four quantity fields, refuses the case where all are 0 with a toast, and
        // otherwise sends the non-zero rows.
        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0. The text of each field is parsed as a whole number; one that
                // does not parse (too large for an int) is refused with a message.
                int item1 = 0,item2 = 0,item3 = 0,item4 = 0;
                try {
                    if (etCantidad1.getText().toString().length()>0){item1 = Integer.valueOf(etCantidad1.getText().toString());}
                    if (etCantidad2.getText().toString().length()>0){item2 = Integer.valueOf(etCantidad2.getText().toString());}
                    if (etCantidad3.getText().toString().length()>0){item3 = Integer.valueOf(etCantidad3.getText().toString());}
                    if (etCantidad4.getText().toString().length()>0){item4 = Integer.valueOf(etCantidad4.getText().toString());}
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, "Cantidad incorrecta.", Toast.LENGTH_LONG).show();
                    return;
                }

                //VALIDA PARA EVITAR EGRESAR 0 UNIDADES - ALERTA
                if (item1 == 0 && item2 == 0 && item3 == 0 && item4 == 0 ){
                    Toast.makeText(activity, "No es posible egresar 0 cantidades.", Toast.LENGTH_LONG).show();
                }else{
                    // Four parallel lists with one entry per non-zero row, in row order: quantity,
                    // pañol id, and the id and description of the unit chosen with that row's
                    // button. Example: rows 1 and 3 set to 5 and 2 give quantities [5, 2] and
                    // pañoles [id of entry 0, id of entry 2].
                    ArrayList<Integer> cantquitar = new ArrayList<>();
                    ArrayList<Integer> cantpaniol = new ArrayList<>();
                    ArrayList<Integer> cantumid = new ArrayList<>();
                    ArrayList<String> cantUMDesc = new ArrayList<>();
                    if (item1 != 0){
                        cantquitar.add(item1);
                        cantpaniol.add(listadoPanioles.get(0).getId());
                        // The unit comes from posumBaseN[0]. Changing unit only rescales the stock
                        // label, so the typed number is saved unchanged together with the chosen
                        // unit's id.
                        cantumid.add(listUnidadesMedida.get(posumBase[0]).getId());
                        cantUMDesc.add(listUnidadesMedida.get(posumBase[0]).getDescripcion());
                    }
                    if (item2 != 0){
                        cantquitar.add(item2);
                        cantpaniol.add(listadoPanioles.get(1).getId());
                        cantumid.add(listUnidadesMedida.get(posumBase2[0]).getId());
                        cantUMDesc.add(listUnidadesMedida.get(posumBase2[0]).getDescripcion());
                    }
                    if (item3 != 0){
                        cantquitar.add(item3);
                        cantpaniol.add(listadoPanioles.get(2).getId());
                        cantumid.add(listUnidadesMedida.get(posumBase3[0]).getId());
                        cantUMDesc.add(listUnidadesMedida.get(posumBase3[0]).getDescripcion());
                    }
                    if (item4 != 0){
                        cantquitar.add(item4);
                        cantpaniol.add(listadoPanioles.get(3).getId());
                        cantumid.add(listUnidadesMedida.get(posumBase4[0]).getId());
                        cantUMDesc.add(listUnidadesMedida.get(posumBase4[0]).getDescripcion());
                    }
                    if (cantquitar.size() == 0){
                        Toast.makeText(activity, "No es posible egresar 0", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(activity, "Agregando item", Toast.LENGTH_SHORT).show();
                        // The lists are stored in the material, crearIntent puts it on a
                        // BR_MATERIALEGRESADO intent, and the dialog closes after the broadcast is
                        // sent.
                        material.setCantidades(cantquitar);
                        material.setUmid(cantumid);
                        material.setPanioles(cantpaniol);
                        material.setUmdesc(cantUMDesc);
                        Intent intent = material.crearIntent(new Intent(BR_MATERIALEGRESADO));
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                        alertDialog.dismiss();
                    }
                }
            }
        });
    }
    /**
     * Resets the four fixed rows (hidden, quantity "0") and shows one row per pañol, up to four; a
     * fifth or later pañol gets no row. Stock labels start in the base unit, and each row's unit
     * button rescales only its own label.
     */
    private void cargarPaniolesActuales() {
        llInventariarP1.setVisibility(View.GONE);
        llInventariarP2.setVisibility(View.GONE);
        llInventariarP3.setVisibility(View.GONE);
        llInventariarP4.setVisibility(View.GONE);

        etCantidad1.setText("0");
        etCantidad2.setText("0");
        etCantidad3.setText("0");
        etCantidad4.setText("0");

        int tamanio = listadoPanioles.size();
        ArrayList<DataUnidadMedida> listUM = listUnidadesMedida;
        String descbase = "";
        // German symbols: '.' groups thousands and ',' marks decimals, with at most two decimals.
        // Example: 1234.5 prints as "1.234,5". The unit listeners reverse this by removing '.' and
        // turning ',' into '.' before parsing.
        DecimalFormat df = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));
        Log.v("// BIA MOBILE //", "Unidades de medida obtenidas hasta la carga de panioles " + listUM.size());

        // The base unit is the one whose factor is exactly 1; if several match, the last one wins.
        // All four rows start on it, replacing any unit chosen in an earlier call.
        for (int i=0; i<listUM.size(); i++){
            Log.v("// BIA MOBILE //", "Cargando las UM");
            if (listUM.get(i).getFactor() == 1){
                Log.v("// BIA MOBILE //", "UM BASE detectada" );
                descbase = listUM.get(i).getDescripcion();
                posumBase[0] = i;
                posumBase2[0] = i;
                posumBase3[0] = i;
                posumBase4[0] = i;
            }
        }
        // If the index is still -1, no unit has factor 1. The error is shown, the dialog (if it
        // exists yet) is dismissed, the host activity is finished and no row is filled.
        if (posumBase[0] == -1){
            Toast.makeText(activity, "Error UM BASE no disponible", Toast.LENGTH_LONG).show();
            if (alertDialog != null) alertDialog.dismiss();
            activity.finish();
            return;
        }

        // Button labels for the spinner, built once and shared by all rows. Their order matches
        // listUnidadesMedida, so a picked position indexes both lists.
        final ArrayList<String> listadoUMBT = new ArrayList<>();
        for (int i=0;i<listUM.size(); i++){
            Log.v("// BIA MOBILE //", "Creando las descripciones de las UM para el botón");
            listadoUMBT.add(listUM.get(i).getDescripcionExplicita(descbase,true));
        }



        if (tamanio>0){
            Log.v("// BIA MOBILE //", "Cargando datos del primer pañol");
            tvPaniol1.setText(listadoPanioles.get(0).getCodigo() + "-" + listadoPanioles.get(0).getDescripcion());
            // Stock is cast to int before formatting, which drops the decimals: 1234.9 shows as
            // "1.234".
            tvCant1.setText(String.valueOf(df.format(((int)listadoPanioles.get(0).getStock()))));

            // descbase is copied to a final local so the listener can pass it to
            // getDescripcionExplicita.
            final String finalDescBase1 = descbase;
            btUM1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface spinner = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {
                            // Rescales the stock label from the current unit to the picked one as
                            // value × old factor ÷ new factor. Example: 24 in the base unit
                            // (factor 1), switched to a unit of factor 12, gives 2. Starting from
                            // 30 gives 2.5, which is rounded to two decimals and shown as "2,5".
                            // Whole results are shown without decimals.
                            double factorActual = listUnidadesMedida.get(posumBase[0]).getFactor();
                            double factorNuevo = listUnidadesMedida.get(position).getFactor();
                            // Turns the formatted label back into a number: "1.234" becomes "1234"
                            // and "2,5" becomes "2.5".
                            double valorActual = Double.valueOf(tvCant1.getText().toString().replace(".","").replace(",","."));
                            double nuevoValor = (valorActual * factorActual) / factorNuevo;
                            double respaldoValor = nuevoValor % 1;
                            if (respaldoValor == 0) {
                                tvCant1.setText(String.valueOf(df.format(((int) (nuevoValor)))));
                            } else {
                                tvCant1.setText(String.valueOf(df.format(RecursosBIA.round(nuevoValor, 2))));
                            }
                            btUM1.setText(listUnidadesMedida.get(position).getDescripcionExplicita(finalDescBase1,true));
                            // Storing the new index makes the next change convert from this unit,
                            // and makes save send this unit's id.
                            posumBase[0] = position;
                        }
                    };

                    SpinnerWindow spinnerWindow = new SpinnerWindow(spinner);
                    // The picked position comes back through selectedPosition of the interface
                    // object passed to the SpinnerWindow constructor.
                    SpinnerWindow.showSpinner(activity,listadoUMBT);
                }
            });
            // The first label shown is the base unit's, because posumBase[0] was just set to it.
            btUM1.setText(listadoUMBT.get(posumBase[0]));
            llInventariarP1.setVisibility(View.VISIBLE);
        }

        // Rows 2 to 4 repeat row 1 with their own pañol entry, stock label, unit button and
        // posumBase array, so each row keeps its unit independently.
        if (tamanio>1){
            tvPaniol2.setText(listadoPanioles.get(1).getCodigo() + "-" + listadoPanioles.get(1).getDescripcion());
            tvCant2.setText(String.valueOf(df.format(((int)listadoPanioles.get(1).getStock()))));
            final String finalDescBase2 = descbase;
            btUM2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface spinner = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {
                            double factorActual = listUnidadesMedida.get(posumBase2[0]).getFactor();
                            double factorNuevo = listUnidadesMedida.get(position).getFactor();
                            double valorActual = Double.valueOf(tvCant2.getText().toString().replace(".","").replace(",","."));
                            double nuevoValor = (valorActual * factorActual) / factorNuevo;
                            double respaldoValor = nuevoValor % 1;
                            if (respaldoValor == 0) {
                                tvCant2.setText(String.valueOf(df.format(((int) (nuevoValor)))));
                            } else {
                                tvCant2.setText(String.valueOf(df.format(RecursosBIA.round(nuevoValor, 2))));
                            }
                            btUM2.setText(listUnidadesMedida.get(position).getDescripcionExplicita(finalDescBase2,true));
                            posumBase2[0] = position;
                        }
                    };
                    SpinnerWindow spinnerWindow = new SpinnerWindow(spinner);
                    SpinnerWindow.showSpinner(activity,listadoUMBT);
                }
            });
            btUM2.setText(listadoUMBT.get(posumBase2[0]));
            llInventariarP2.setVisibility(View.VISIBLE);
        }
        // Third row, from listadoPanioles entry 2 and posumBase3.
        if (tamanio>2){
            tvPaniol3.setText(listadoPanioles.get(2).getCodigo() + "-" + listadoPanioles.get(2).getDescripcion());
            tvCant3.setText(String.valueOf(df.format(((int)listadoPanioles.get(2).getStock()))));
            final String finalDescBase3 = descbase;
            btUM3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface spinner = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {
                            double factorActual = listUnidadesMedida.get(posumBase3[0]).getFactor();
                            double factorNuevo = listUnidadesMedida.get(position).getFactor();
                            double valorActual = Double.valueOf(tvCant3.getText().toString().replace(".","").replace(",","."));
                            double nuevoValor = (valorActual * factorActual) / factorNuevo;
                            double respaldoValor = nuevoValor % 1;
                            if (respaldoValor == 0) {
                                tvCant3.setText(String.valueOf(df.format(((int) (nuevoValor)))));
                            } else {
                                tvCant3.setText(String.valueOf(df.format(RecursosBIA.round(nuevoValor, 2))));
                            }
                            btUM3.setText(listUnidadesMedida.get(position).getDescripcionExplicita(finalDescBase3,true));
                            posumBase3[0] = position;
                        }
                    };
                    SpinnerWindow spinnerWindow = new SpinnerWindow(spinner);
                    SpinnerWindow.showSpinner(activity,listadoUMBT);
                }
            });
            btUM3.setText(listadoUMBT.get(posumBase3[0]));
            llInventariarP3.setVisibility(View.VISIBLE);
        }
        // Fourth and last row, from listadoPanioles entry 3 and posumBase4; further pañoles are
        // not shown.
        if (tamanio>3){

            tvPaniol4.setText(listadoPanioles.get(3).getCodigo() + "-" + listadoPanioles.get(3).getDescripcion());
            tvCant4.setText(String.valueOf(df.format(((int)listadoPanioles.get(3).getStock()))));

            final String finalDescBase4 = descbase;
            btUM4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface spinner = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {
                            double factorActual = listUnidadesMedida.get(posumBase4[0]).getFactor();
                            double factorNuevo = listUnidadesMedida.get(position).getFactor();
                            double valorActual = Double.valueOf(tvCant4.getText().toString().replace(".","").replace(",","."));
                            double nuevoValor = (valorActual * factorActual) / factorNuevo;
                            double respaldoValor = nuevoValor % 1;
                            if (respaldoValor == 0) {
                                tvCant4.setText(String.valueOf(df.format(((int) (nuevoValor)))));
                            } else {
                                tvCant4.setText(String.valueOf(df.format(RecursosBIA.round(nuevoValor, 2))));
                            }
                            btUM4.setText(listUnidadesMedida.get(position).getDescripcionExplicita(finalDescBase4,true));
                            posumBase4[0] = position;
                        }
                    };
                    SpinnerWindow spinnerWindow = new SpinnerWindow(spinner);
                    SpinnerWindow.showSpinner(activity,listadoUMBT);
                }
            });
            btUM4.setText(listadoUMBT.get(posumBase4[0]));
            llInventariarP4.setVisibility(View.VISIBLE);
        }

        // Decreases row 1 by one after parsing with the same '.'/',' handling as the stock labels.
        // A whole number loses 1, and a fractional value is cut to its integer part. A result
        // below 1 is refused with a toast and the text is kept: "3" becomes "2", "1" stays "1",
        // and an empty field gives -1 and a toast.
        btMenos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad1.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad1.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)-1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                if (nrocantfinal >0){
                    etCantidad1.setText(String.valueOf(nrocantfinal));
                }else{
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Rows 2 to 4 use the same decrease rule on their own quantity fields.
        btMenos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad2.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad2.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)-1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                if (nrocantfinal >0){
                    etCantidad2.setText(String.valueOf(nrocantfinal));
                }else{
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }

            }
        });
        btMenos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad3.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad3.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)-1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                if (nrocantfinal >0){
                    etCantidad3.setText(String.valueOf(nrocantfinal));
                }else{
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }

            }
        });
        btMenos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad4.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad4.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)-1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                if (nrocantfinal >0){
                    etCantidad4.setText(String.valueOf(nrocantfinal));
                }else{
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Increases row 1 by one using the same parsing: an empty field counts as 0 and becomes
        // "1", and "7" becomes "8".
        btMas1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad1.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad1.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)+1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                etCantidad1.setText(String.valueOf(nrocantfinal));

            }
        });
        // Rows 2 to 4 use the same increase rule on their own quantity fields.
        btMas2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad2.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad2.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)+1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                etCantidad2.setText(String.valueOf(nrocantfinal));

            }
        });
        btMas3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad3.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad3.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)+1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                etCantidad3.setText(String.valueOf(nrocantfinal));

            }
        });
        btMas4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cambiar = etCantidad4.getText().toString().replace(".","").replace(",",".");
                double nrocant = 0;
                if (etCantidad4.getText().toString().length()>0){
                    nrocant = Double.valueOf(cambiar);
                }

                int nrocantfinal = 0;
                double tmpval = nrocant % 1;
                if (tmpval == 0) {
                    nrocantfinal = ((int) (nrocant)+1);
                }else{
                    nrocantfinal = ((int) (nrocant));
                }


                etCantidad4.setText(String.valueOf(nrocantfinal));

            }
        });

        // Forces a relayout, since rows have just changed visibility and text.
        refreshLayout();


    }

    //Hace refresh sobre el contenido del alert.
    private void refreshLayout(){
        // Setting GONE and then VISIBLE on the scroll view requests a new layout pass of the
        // dialog's content.
        svContenido.setVisibility(View.GONE);
        svContenido.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row per pañol in code instead of using the four fixed slots. Each row is a
     * RelativeLayout holding name, stock, unit Spinner, down button, quantity field and up button,
     * added to ll_Cantidad_Egreso, plus a positive "Guardar" button on alertDialog. It shares
     * nrollamado with iniciarInterfaz and returns once the count passes 1, so rows are not added a
     * second time.
     */
    private void cargarContenido() {

        nrollamado++;
        Log.v("// BIA MOBILE //", "Ejecutando cargar contenido. Nro de ejecucion: " + nrollamado);
        if (nrollamado > 1){
            return;
        }
        tvDescripcion.setText(material.getCodigoInterno() + " - " + material.getDescripcion());
        tvRubro.setText(material.getRubro());
        ll_Cantidad_Egreso.setVisibility(View.VISIBLE);

        // Spinner entries are the plain unit descriptions in listUnidadesMedida order, so a
        // selected position indexes that list.
        ArrayList<String> arrayUnidadesMedida = new ArrayList<>();
        for (int i=0; i<listUnidadesMedida.size(); i++){
            arrayUnidadesMedida.add(listUnidadesMedida.get(i).getDescripcion());
        }
        ArrayAdapter<String> adapterUnidadMedida = new ArrayAdapter<String>(activity, R.layout.spinner_item_egreso_unidadesmedida,arrayUnidadesMedida);
        adapterUnidadMedida.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayList<RelativeLayout> lineas = new ArrayList<>();
        ArrayList<TextView> panioles = new ArrayList<>();
        ArrayList<TextView> stock = new ArrayList<>();
        ArrayList<Spinner> paniolUnidadMedida = new ArrayList<>();
        ArrayList<Button> botonesDown= new ArrayList<>();
        ArrayList<EditText> nrocantidad= new ArrayList<>();
        ArrayList<Button> botonesUp= new ArrayList<>();
        // New view ids are taken from 100000 upward, six per row, so the RelativeLayout rules
        // below can refer to sibling views by id.
        int auxtiempo = 100000;


        Log.v("// BIA MOBILE //", "Cantidad de pañoles: " + listadoPanioles.size());
        for (int i=0; i<listadoPanioles.size(); i++){
            //Creamos la linea para los paniles y todas las lineas
            RelativeLayout linea = new RelativeLayout(activity);
            linea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            //******************** TEXTVIEW PAÑOL ****************
            //TextView
            panioles.add(new TextView(activity));
            panioles.get(i).setId(auxtiempo++);
            panioles.get(i).setTextColor(activity.getResources().getColor(R.color.negro));
            panioles.get(i).setAllCaps(true);
            panioles.get(i).setText(listadoPanioles.get(i).getCodigo() + "-" + listadoPanioles.get(i).getDescripcion());

            // Names longer than 13 characters get two lines; shorter names get one.
            if (panioles.get(i).getText().length() > 13 ){
                panioles.get(i).setLines(2);
            }else{
                panioles.get(i).setLines(1);
            }
            panioles.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            //******************** SPINNER UNIDAD DE MEDIDA ****************

            //Buscamos el factor para llevar el texto a la unidad según corresponda
            //LOS ANTERIORES FACTORES DEBEN SER AGREGADOS PARA QUE EN EL CAMBIO SE LEA LA ANTERIOR
            int posPredeterminado = 0;
            // Each unit flagged as default appends its factor to listFactoresAnterior, and the
            // last such unit becomes posPredeterminado. With no default unit nothing is appended
            // and position 0 stays selected.
            for (int j=0; j<listUnidadesMedida.size(); j++){
                if (listUnidadesMedida.get(j).isEsPredeterminada()){
                    listFactoresAnterior.add(listUnidadesMedida.get(j).getFactor());
                    posPredeterminado = j;
                }
            }

            //TextView
            stock.add(new TextView(activity));
            stock.get(i).setId(auxtiempo++);
            stock.get(i).setTextColor(activity.getResources().getColor(R.color.negro));
            // Stock is shown divided by the row's stored factor and truncated: a stock of 100 with
            // factor 12 shows 8.
            stock.get(i).setText(String.valueOf((int)((listadoPanioles.get(i).getStock()) / listFactoresAnterior.get(i))));
            stock.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);


            paniolUnidadMedida.add(new Spinner(activity));
            paniolUnidadMedida.get(i).setAdapter(adapterUnidadMedida);
            // A default unit at position 0 is already the adapter's first selection, so only a
            // non-zero position is set explicitly.
            if (posPredeterminado != 0){
                paniolUnidadMedida.get(i).setSelection(posPredeterminado);
                listFactoresAnterior.set(i, listUnidadesMedida.get(posPredeterminado).getFactor());
            }

            final int auxint = i;
            final ArrayList nrocantidadfinal = nrocantidad;
            final ArrayList<TextView> stockfinal = stock;
            // primera and stockActual are one-element arrays so the listener can change them. The
            // first selection event only records the stock; later events rescale it.
            final boolean[] primera = {true};
            final double[] stockActual = {listadoPanioles.get(i).getStock()};
            paniolUnidadMedida.get(i).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Converts the typed quantity from the previous unit to the picked one and
                    // truncates it. For example, 3 in a unit of factor 12 switched to factor 1
                    // gives 36, and 5 of factor 1 switched to factor 12 gives 0.
                    int cantactual = Integer.valueOf(((EditText)(nrocantidadfinal.get(auxint))).getText().toString());
                    Log.v("// BIA MOBILE //", "Valor actual: " + cantactual);
                    double factoractual = listFactoresAnterior.get(auxint);
                    Log.v("// BIA MOBILE //", "Factor actual: " + factoractual);
                    double nuevofactor = listUnidadesMedida.get(position).getFactor();
                    Log.v("// BIA MOBILE //", "Factor nuevo; " + nuevofactor);
                    double nuevaunidad = (cantactual * factoractual) / nuevofactor;
                    Log.v("// BIA MOBILE //", "Nueva unidad: " + nuevaunidad);
                    ((EditText)(nrocantidadfinal.get(auxint))).setText(String.valueOf((int)(nuevaunidad)));

                    // From the second event on, the stock label becomes raw stock ÷ new factor,
                    // truncated (100 at factor 12 gives 8). The new factor is then stored as the
                    // one to convert from next time.
                    if (!primera[0]){
                        double stockactual2 = stockActual[0];
                        Log.v("// BIA MOBILE //", "Stock actual: " + stockactual2);
                        double recalcularescala = stockactual2 / nuevofactor;
                        Log.v("// BIA MOBILE //", "Nuevo stock: " + recalcularescala);
                        stockfinal.get(auxint).setText(String.valueOf((int)((recalcularescala))));
                        listFactoresAnterior.set(auxint, listUnidadesMedida.get(position).getFactor());
                    }else{
                        stockActual[0] = listadoPanioles.get(auxint).getStock();
                        primera[0] = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            paniolUnidadMedida.get(i).setId(auxtiempo++);

            //******************** CANTIDAD ****************
            nrocantidad.add(new EditText(activity));
            Log.v("// BIA MOBILE //", "Agregando un edittext para cantidad");
            nrocantidad.get(i).setId(auxtiempo++);
            nrocantidad.get(i).setInputType(InputType.TYPE_CLASS_NUMBER);
            nrocantidad.get(i).setText("0");
            nrocantidad.get(i).setGravity(Gravity.RIGHT);
            nrocantidad.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Only digits can be typed, so the field holds a non-negative whole number or is
            // empty.
            nrocantidad.get(i).setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            final int auxx = i;
            final ArrayList nrocantidadfinal2 = nrocantidad;
            nrocantidad.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus, the window flags that keep the soft keyboard away are cleared and
                    // the keyboard is set to stay visible. On losing focus, an empty field is set
                    // back to "0" so the integer parses elsewhere find a number.
                    if (hasFocus) {
                        Window window = alertDialog.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        window.setSoftInputMode(WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        if (((EditText)(nrocantidadfinal2.get(auxx))).getText().toString().trim().length()==0){
                            ((EditText)(nrocantidadfinal2.get(auxx))).setText("0");
                        }
                    }
                }
            });
            //******************** BUTON - 1 ****************
            botonesDown.add(new Button(activity));
            botonesDown.get(i).setId(auxtiempo++);
            botonesDown.get(i).setBackgroundResource(R.drawable.ic_flecha_abajo);

            final int finalI = i;
            botonesDown.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The down button stops at 0.
                    Integer valorActual = Integer.valueOf(((EditText)(nrocantidadfinal.get(finalI))).getText().toString());
                    if (valorActual > 0){
                        ((EditText)(nrocantidadfinal.get(finalI))).setText(String.valueOf(valorActual-1));
                    }
                }
            });


            //******************** BUTON + 1 ****************
            botonesUp.add(new Button(activity));
            botonesUp.get(i).setId(auxtiempo++);
            botonesUp.get(i).setBackgroundResource(R.drawable.ic_flecha_arriba);

            botonesUp.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer valorActual = Integer.valueOf(((EditText)(nrocantidadfinal.get(finalI))).getText().toString());
                    // The up button adds 1 only while the value is below the pañol's raw stock, so
                    // the quantity never passes that stock through this button.
                    if (valorActual < listadoPanioles.get(finalI).getStock()){
                        ((EditText)(nrocantidadfinal.get(finalI))).setText(String.valueOf(valorActual+1));
                    }
                }
            });



            //******************** PARAMS ****************
            //Objetos de parametros para la relativeLayout
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rows are laid out from right to left: the up button sits at the right edge, the
            // quantity left of it, the down button left of that, the unit spinner left of the down
            // button, and the stock left of the spinner. The pañol name is at the left edge and
            // ends where the stock begins.
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1.addRule(RelativeLayout.START_OF, stock.get(i).getId());

            RelativeLayout.LayoutParams lp1u= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1u.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1u.addRule(RelativeLayout.LEFT_OF, paniolUnidadMedida.get(i).getId());

            // Both arrow buttons are 30 dp wide and 40 dp high, converted to pixels for the
            // screen's density.
            final int tamanio  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics());
            final int tamanio2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp2= new RelativeLayout.LayoutParams(tamanio, tamanio2);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.addRule(RelativeLayout.LEFT_OF, nrocantidad.get(i).getId());

            RelativeLayout.LayoutParams lp3u= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3u.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3u.addRule(RelativeLayout.LEFT_OF, botonesDown.get(i).getId());

            RelativeLayout.LayoutParams lp3= new RelativeLayout.LayoutParams(tamanio, tamanio2);
            lp3.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            RelativeLayout.LayoutParams lpu= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpu.addRule(RelativeLayout.CENTER_VERTICAL);
            lpu.addRule(RelativeLayout.LEFT_OF, botonesUp.get(i).getId());

            //******************** ASIGNACION DE PARAMS A OBJETOS ****************
            //Asignamos el layout param en el TextView del paniol
            panioles.get(i).setLayoutParams(lp1);

            //Asignamos el layout param en el TextView del stock
            stock.get(i).setLayoutParams(lp1u);

            //Asignamos elayout param en el botón down
            botonesDown.get(i).setLayoutParams(lp2);

            //Asignamos el layout param en el spinner de unidades de medida
            paniolUnidadMedida.get(i).setLayoutParams(lp3u);

            //Asignamos el layout param en el botón up
            botonesUp.get(i).setLayoutParams(lp3);

            //Asignamos el layout param en el campo de cantidad
            nrocantidad.get(i).setLayoutParams(lpu);


            //******************** INSERTAR OBJETOS ****************
            linea.addView(panioles.get(i));
            linea.addView(stock.get(i));
            linea.addView(paniolUnidadMedida.get(i));
            linea.addView(botonesDown.get(i));
            linea.addView(nrocantidad.get(i));
            linea.addView(botonesUp.get(i));

            lineas.add(linea);
        }

        Log.v("// BIA MOBILE //", "Total de lineas necesarias: " + nrocantidad.size());
        // Rows are attached only after all of them are built, in pañol order.
        for (int i=0;i<nrocantidad.size(); i++){
            Log.v("// BIA MOBILE //", "Agregando linea a la vista");
            ll_Cantidad_Egreso.addView(lineas.get(i));
        }



        // The positive button saves like btGuardar. For each row with a non-zero quantity it
        // collects the quantity, pañol id, the spinner's unit id and label, stores them in
        // material and broadcasts BR_MATERIALEGRESADO. Example: quantities [0, 4] give
        // cantidadesEgreso [4] and the second pañol's id.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Agregar al objeto "material" las cantidades
                ArrayList<Integer> cantidadesEgreso = new ArrayList<Integer>();
                ArrayList<Integer> panioles = new ArrayList<Integer>();
                ArrayList<Integer> umid = new ArrayList<Integer>();
                ArrayList<String> umdesc = new ArrayList<String>();
                Log.v("// BIA MOBILE //", "Cantidades son:" + nrocantidad.size());
                for (int i=0; i<nrocantidad.size(); i++){
                    Log.v("// BIA MOBILE //", "La cantidad nro " + i + " es: " + Double.valueOf(nrocantidad.get(i).getText().toString()));
                    // Each field is parsed as a double only to compare it with 0, then as an int
                    // to be stored.
                    if (Double.valueOf(nrocantidad.get(i).getText().toString()) != 0){
                        Log.v("// BIA MOBILE //", "el valor de cantidad es distinto de 0, debe agregarse. Es " + nrocantidad.get(i).getText().toString());
                        cantidadesEgreso.add(Integer.valueOf(nrocantidad.get(i).getText().toString()));
                        panioles.add(listadoPanioles.get(i).getId());
                        umid.add(listUnidadesMedida.get((paniolUnidadMedida.get(i).getSelectedItemPosition())).getId());
                        umdesc.add(paniolUnidadMedida.get(i).getSelectedItem().toString());
                    }else{
                        Log.v("// BIA MOBILE //","El valor de cantidad es 0. No se agrega");
                    }
                }

                // No explicit dismiss here; an AlertDialog button closes the dialog after its
                // click handler returns.
                if (cantidadesEgreso.size()==0){
                    Toast.makeText(activity,"No es posible egresar 0", Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(activity, "Agregando item", Toast.LENGTH_SHORT).show();
                    material.setCantidades(cantidadesEgreso);
                    material.setUmid(umid);
                    material.setPanioles(panioles);
                    material.setUmdesc(umdesc);
                    Intent intent = material.crearIntent(new Intent(BR_MATERIALEGRESADO));
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                }
            }
        });
    }

}
