/*
 * Runs a material withdrawal screen: a QR dialog identifies an operator, a sale and materials,
 * each accepted material goes into one of two lists, and a save button uploads everything in one
 * HTTP GET. The camera dialog built by dialogLeerQR feeds decoded QR text into receiveDetections,
 * which fills idOperario, idVenta and material. Employee and material details arrive later through
 * local broadcasts, and each receiver calls iniciarAlert, which opens the AlertEgreso only once an
 * operator, a downloaded material and, for a tipo of zero or less, a sale are all present. The
 * egreso result comes back as another broadcast and is merged into an AdapterMateriales3 by tipo,
 * and the QR dialog reopens keeping the operator and sale. Saving asks for a signature through
 * AlertFirma only when the second list is non-empty; ATGuardaMateriales then sends the rows and
 * brGuardar closes the activity on success, with each receiver unregistering itself on its first
 * delivery.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesEgreso3 extends AppCompatActivity {
    /**
     * Request code for the speech recognizer launched from the mic menu item.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 200;
    /**
     * Action that mMaterialDescargado listens for after a material QR is read; its delivery is
     * what marks the material as downloaded.
     */
    public static final String BRMATERIALDESCARGADO = "BrMaterialDescargado";
    /**
     * Action carrying the signature string in the FIRMA extra, handled by brFirma.
     */
    public static final String BRFIRMA = "BrFIRMA";
    /**
     * JSON key whose presence in a QR payload marks it as a material; its integer value becomes
     * the article id.
     */
    public static final String JSON_CODIGO = "codigo";

    private TextView tvTituloListado;
    private FloatingActionButton fabGuardar;
    private LinearLayout llMateriales, llMaterialesInsumosHerramientas;
    private ListView lvMateriales, lvMaterialesInsumosHerramientas;
    /**
     * Set true only by mMaterialDescargado and reset by every dialogLeerQR call and every new
     * material read, so iniciarAlert cannot open the alert before the material's details have
     * arrived.
     */
    private boolean materialDescargado = false;
    private TextView tvUsuarioVenta;
    private WebView wvUsuarioVenta;
    /**
     * Rebuilt on every dialogLeerQR call; iniciarAlert dismisses it when the egreso alert opens.
     */
    AlertDialog dialogQR;
    private ImageView ivEmpleado;
    // Para saber que alerts son necesarios.
    // El QR enviará mensaje para desbloquear los
    // alerts para terminar el proceso.
    int idVenta = 0;
    /**
     * Zero means no operator has been read yet; the operator QR branch only accepts a code while
     * it is zero, and both the mic option and iniciarAlert require it to be set.
     */
    int idOperario = 0;
    Context context;
    Activity activity;
    LinearLayout llConDevolucion;

    /**
     * Empty until a sale QR is read; the mic option checks its length, which is why onCreate
     * initialises it before any menu use.
     */
    String numeroVenta;
    ProgressDialog dialogGuardado;



    /**
     * The first adapter holds tipo 0 materials and the second every other tipo; the save button
     * decides whether a signature is needed by the size of the second.
     */
    AdapterMateriales3 mAdaptador, mAdaptadorInsumosHerramientas;
    // Elementos para la logica de leer un QR
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView surfaceView;

    /**
     * Last material QR text handled, used to ignore the same code detected again on following
     * camera frames; cleared when the QR dialog is rebuilt so the same material can be read again
     * after an egreso.
     */
    private String ultimoresultadoqr;
    // Ultimos datos descargados, necesarios para mostrar en la lectura QR.
    DataMaterial material;
    DataEmpleado empleado;
    String nombreOperario;
    /**
     * Egreso dialog created for the current material; mMaterialDescargado reads the material back
     * from it with getMaterial.
     */
    AlertEgreso alert;
    BottomNavigationView navigation;

    // Elementos del dialogo de lectura QR.
    TextView tvUsuario, tvVenta, tvMaterial;
    ImageView ivUsuario, ivVenta, ivMaterial, ivIndicarUsuario, ivIndicarVenta, ivIndicarMaterial;


    /**
     * QR reopens the scan dialog, mic starts voice search once operator and sale are known, and
     * the QR, mic and web items schedule reiniciaMenu so the selection returns to the first item.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_materiales_qr:
                    dialogLeerQR();
                    // Resetea la opcion activa para que este siempre en
                    // 0 al backbutton.
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_listado:
                    return true;
                case R.id.menu_materiales_mic:
                    // numeroVenta starts as an empty string in onCreate, so this length check is
                    // reached without a null before any sale is read.
                    if(idOperario == 0 || numeroVenta.length() == 0){
                        Toast.makeText(context, "Es necesario ingresar primero el operador y el numero de venta por web o QR antes de usar la búsqueda por voz.", Toast.LENGTH_LONG).show();
                        reiniciaMenu();
                    }else{

                        // Torna visible el listado de materiales y lo inicia.
                        tvTituloListado.setVisibility(View.VISIBLE);

                        lvMateriales.setVisibility(View.VISIBLE);

                        llMateriales.setVisibility(View.VISIBLE);



                        // Reconocimiento de voz.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga el material a buscar");
                        // A device without a speech recognizer throws ActivityNotFoundException
                        // here and only gets a toast.
                        try {
                            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
                        }catch (ActivityNotFoundException a){
                            Toast.makeText(getApplicationContext(),"No funciona", Toast.LENGTH_SHORT).show();
                        }catch (NullPointerException n){
                            n.printStackTrace();
                        }
                    }

                    // Runs after both branches, so a failed precondition schedules two resets,
                    // each checking the first item after 3000 ms.
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_web:
                    reiniciaMenu();
                    return true;
            }

            return false;
        }
    };

    /**
     * Waits 3000 ms and then checks menu item 0, so the highlighted option goes back to the first
     * item after an action such as opening the QR dialog; the Handler posts on the looper of the
     * calling thread, the main thread here.
     */
    private void reiniciaMenu(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigation.getMenu().getItem(0).setChecked(true);
                    }
                });
            }
        }, 3000);
    }

    /**
     * Inflates the layout, binds one adapter to each list, wires the save button and the
     * navigation, and opens the QR dialog immediately so scanning is the first step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_egreso3);
        context = this;
        activity = this;
        tvTituloListado = findViewById(R.id.tvMaterialesEgresoTitulo);
        tvUsuarioVenta = findViewById(R.id.tvUsuarioVenta);
        ivEmpleado = findViewById(R.id.ivMaterialEgresoEmpleado);
        llMateriales = findViewById(R.id.llMaterialesEgreso);
        llConDevolucion = findViewById(R.id.llMaterialesEgresosConDev);
        lvMateriales = findViewById(R.id.lvMaterialesEgreso);
        lvMaterialesInsumosHerramientas = findViewById(R.id.lvMaterialesInsumoHerramientaEgreso);
        tvUsuarioVenta.setText("Seleccione la forma de ingreso del operador y la orden de venta.");

        mAdaptador = new AdapterMateriales3(context);
        lvMateriales.setAdapter(mAdaptador);
        mAdaptadorInsumosHerramientas = new AdapterMateriales3(context);
        lvMaterialesInsumosHerramientas.setAdapter(mAdaptadorInsumosHerramientas);


        // Start with no operator and an empty sale number; the navigation handler and the QR
        // branches test these values.
        idOperario = 0;
        numeroVenta = "";

        fabGuardar = findViewById(R.id.fabMaterialesEgreso3Guardar);
        fabGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si hay insumos o herrameintas se dibuja la firma.
                if(mAdaptadorInsumosHerramientas.listadoItems.size() > 0 ){
                    // brFirma is registered before the signature dialog is shown, so it is already
                    // listening for the BRFIRMA broadcast that carries the result.
                    AlertFirma alertFirma = new AlertFirma(activity,false,0.0);
                    LocalBroadcastManager.getInstance(context).registerReceiver(
                            brFirma, new IntentFilter(BRFIRMA));
                    alertFirma.mostrar();

                }else{ // No hay insumos o herramientas. No requiere firma.
                    // Without insumos or herramientas the save goes straight through, and
                    // ATGuardaMateriales then adds no firma parameter.
                    guardarEgreso(null);
                }


            }
        });

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        dialogLeerQR();
    }

    // Broadcast que recibe cuando se guardo los materiales.
    private BroadcastReceiver brGuardar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actualiza el dialogo de guardado por pasos y luego cierra la activity.
            for(int i = 0; i < 4; i++){
                final int paso = i;
                // Steps fire at 250 + i*(i+1)*200 ms, that is 250, 650, 1450 and 2650 ms for i =
                // 0..3, so icon, title, message and closing appear in that order with growing
                // pauses.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (paso) {
                            case 0:
                                dialogGuardado
                                        .setIcon(getResources()
                                                .getDrawable(R.drawable.ic_check_black));
                                break;
                            case 1:
                                dialogGuardado.setTitle("Finalizado");
                                break;
                            case 2:
                                dialogGuardado.setMessage("Los egresos se han guardado correctamente.");
                                break;
                            case 3:
                                dialogGuardado.dismiss();
                                // The activity closes only at the last step, after the dialog has
                                // been dismissed.
                                finish();
                                break;
                        }
                    }
                }, 250 + (i * (i + 1) * 200));
            }

            // Unregistered at once while the posted steps still run, so another save broadcast
            // would not replay the sequence.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

        }
    };

    // Broadcast que recibe la firma generada.
    private BroadcastReceiver brFirma = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The signature string is passed on unchanged; ATGuardaMateriales URL-encodes it when
            // building the request.
            String firma = intent.getStringExtra("FIRMA");
            guardarEgreso(firma);

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };


    /**
     * Merges both lists, starts the upload and shows a progress dialog. This runs on the main
     * thread from a click or a local broadcast, so the task's onPostExecute cannot run before this
     * method returns; that is why registering brGuardar and creating dialogGuardado after execute
     * still happens before the result is handled.
     */
    private void guardarEgreso(String firma){

        ArrayList<DataMaterial> listadoCompleto = new ArrayList<>();
        // Tipo 0 materials come first in the upload, followed by insumos and herramientas.
        listadoCompleto.addAll(mAdaptador.listadoItems);
        listadoCompleto.addAll(mAdaptadorInsumosHerramientas.listadoItems);
        ATGuardaMateriales at = new ATGuardaMateriales(context, listadoCompleto, firma);
        at.execute();
        LocalBroadcastManager.getInstance(context).registerReceiver(brGuardar, new IntentFilter(ATGuardaMateriales.BRGUARDAMATERIAL));
        dialogGuardado = new ProgressDialog(context);
        dialogGuardado.setMessage("Guardando el egreso de materiales");
        dialogGuardado.setTitle("Aguarde...");
        dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_materiales_egresos));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogGuardado.show();
            }
        });

    }

    /**
     * Builds a fresh scan dialog with its own detector and camera source. It resets the
     * per-material state (last QR text, downloaded flag, material, alert and the once-only flag)
     * but keeps idOperario and idVenta, whose checkboxes are restored from their current values.
     */
    private void dialogLeerQR(){
        ultimoresultadoqr = "";
        materialDescargado = false;
        material = new DataMaterial();
        alert = null;
        // Lets iniciarAlert open the egreso alert again for the next material.
        llamadoiniciar = false;
        final AlertDialog.Builder builderQR = new AlertDialog.Builder(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_materiales_egreso_qr3, null);
        builderQR.setView(view);
        builderQR.setTitle("Apunte hacia el código QR");

        surfaceView = view.findViewById(R.id.svMaterialesEgreso3);
        // Iniciar la aniamcion solo en linea para avisar que se esta leyendo.
        RelativeLayout rlLineaAnimada = view.findViewById(R.id.rlLineaMovimiento);

        // Settear efecto de animado.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(),R.anim.move_line);
        rlLineaAnimada.clearAnimation();
        animation.setInterpolator(new LinearInterpolator());
        rlLineaAnimada.startAnimation(animation);


        tvUsuario = view.findViewById(R.id.tvMaterialesEgreso3Usuario);
        tvVenta = view.findViewById(R.id.tvMaterialesEgreso3Venta);
        tvMaterial = view.findViewById(R.id.tvMaterialesEgreso3Material);
        ivUsuario = view.findViewById(R.id.ivMaterialesEgreso3checkEmpleado);
        ivVenta = view.findViewById(R.id.ivMaterialesEgreso3checkVenta);
        ivMaterial = view.findViewById(R.id.ivMaterialesEgreso3checkMaterial);

        ivIndicarUsuario = view.findViewById(R.id.ivMaterialesEgreso3indicarEmpleado);
        ivIndicarVenta = view.findViewById(R.id.ivMaterialesEgreso3indicarVenta);
        ivIndicarMaterial = view.findViewById(R.id.ivMaterialesEgreso3indicarMaterial);

        // Operator and sale persist between scans, so their checkboxes and labels appear already
        // filled.
        if(idOperario > 0){
            ivUsuario.setImageResource(R.drawable.ic_check_box_ok_24dp);
            tvUsuario.setText("Usuario: " + nombreOperario);
        }

        if(idVenta > 0){
            ivVenta.setImageResource(R.drawable.ic_check_box_ok_24dp);
            tvVenta.setText("Venta: " + numeroVenta);
        }


        // Cancel only closes the scan dialog; the lists collected so far are left untouched.
        builderQR.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // reiniciar etiqueta del menu
                reiniciaMenu();
                dialog.dismiss();

            }
        });


        dialogQR = builderQR.create();
        // Not cancelable by back or outside touch, so the dialog closes only through Cancel or
        // iniciarAlert.
        dialogQR.setCancelable(false);

        // Detects QR codes only; the camera asks for a 2048x1536 preview with autofocus.
        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(2048,1536)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Starting the camera needs the CAMERA permission; when it is missing a request is
                // made with code 100 and onRequestPermissionsResult starts the camera if it is
                // granted.
                try {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                ActivityMaterialesEgreso3.this,
                                new String[]{Manifest.permission.CAMERA},
                                100);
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
                // Stops the camera whenever the preview surface is destroyed.
                cameraSource.stop();
            }
        });
        // Detections arrive on the detector's processing thread rather than the UI thread, which
        // is why view changes below are posted with runOnUiThread. The payload is routed by
        // substring: text containing cu is an operator, otherwise text with both cv and nv is a
        // sale, otherwise text with the codigo key is a material.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrs = detections.getDetectedItems();

                if(qrs.size()!=0){
                // Only the first code of a frame is used; the same code keeps being detected on
                // later frames while the camera points at it.
                final String resultado = qrs.valueAt(0).displayValue;

                Log.v("// BIA MOBILE //","QR DETECTADO");
                Log.v("// BIA MOBILE //","obtenido:" + resultado.toString());

                // The cu test comes first, so a payload containing both cu and cv is treated as an
                // operator.
                if(resultado.contains("cu")){ // Si posee el indicador de operario
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Si el operario ya fue indicado. El usuario tiene que limpiar antes de hacer esto.
                                if(idOperario == 0){
                                    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.camara);
                                    mediaPlayer.start();
                                    JSONObject objeto = new JSONObject(resultado);
                                    String operario = objeto.getString("cu");
                                    idOperario = Integer.valueOf(operario);

                                    // Registra el receiver y descarga los datos del empleado.
                                    LocalBroadcastManager.getInstance(context).registerReceiver(
                                            mMessageReceiver, new IntentFilter("DESCARGAEMPLEADOS"));

                                    // mMessageReceiver, registered just above, fills the name and
                                    // photo once DESCARGAEMPLEADOS arrives; the checkbox is ticked
                                    // straight away.
                                    ATDescargaEmpleados at = new ATDescargaEmpleados(context,idOperario);
                                    at.execute();
                                    ivUsuario.setImageResource(R.drawable.ic_check_box_ok_24dp);
                                }else{
                                    // Later frames of an operator code already taken land here and
                                    // show indicators for whatever is still missing.
                                    alertarQR();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }else if(resultado.contains("cv") && resultado.contains("nv")){ // Si setean el indicador de venta


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Si la venta ya fue indicada. El usuario tiene que limpiar antes de poder ingresar otro.
                                if(idVenta == 0){
                                    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.camara);
                                    mediaPlayer.start();
                                    // cv becomes idVenta and nv the sale number shown in both
                                    // labels.
                                    JSONObject objeto = new JSONObject(resultado);
                                    idVenta = objeto.getInt("cv");
                                    numeroVenta = objeto.getString("nv");
                                    tvVenta.setText("Venta: " + numeroVenta);
                                    ivVenta.setImageResource(R.drawable.ic_check_box_ok_24dp);
                                    tvUsuarioVenta.setText(nombreOperario + "\n" + numeroVenta);
                                }else{
                                    alertarQR();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Called for every sale frame, so a material waiting only for the sale
                            // opens as soon as the sale is read.
                            iniciarAlert();
                        }
                    });
                }else if(!ultimoresultadoqr.equals(resultado) && resultado.contains(JSON_CODIGO)){ // Si setean un material

                    // Unlike the operator and sale branches, which rely on their zero checks,
                    // material codes are deduplicated against the last text handled.
                    ultimoresultadoqr = resultado;
                    Log.v("// BIA MOBILE //", resultado);

                    try{
                        // A new material replaces the previous one, and materialDescargado stays
                        // false until its details broadcast arrives.
                        material = new DataMaterial();
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.camara);
                        mediaPlayer.start();
                        JSONObject objeto = new JSONObject(resultado);
                        int materialID = objeto.getInt(JSON_CODIGO);
                        material.setIdArticulo(materialID);
                        // Registrar broadcast del material levantado.
                        LocalBroadcastManager.getInstance(context)
                                .registerReceiver(mMaterialDescargado, new IntentFilter(BRMATERIALDESCARGADO));
                        // The alert receives a material with only its article id set;
                        // mMaterialDescargado later takes the material back from it.
                        alert = new AlertEgreso(ActivityMaterialesEgreso3.this,material);
                        materialDescargado = false;
                        // This branch runs on the detector thread, so only the checkbox change is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivMaterial.setImageResource(R.drawable.ic_check_box_ok_24dp);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                }

            }
        });
        dialogQR.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Concedida la cámara, se inicia como lo hace surfaceCreated.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows an indicator next to each value still missing: operator or sale when its id is zero,
     * material when the field is null.
     */
    public void alertarQR(){
        if(idOperario == 0){
            ivIndicarUsuario.setVisibility(View.VISIBLE);
        }else{
            ivIndicarUsuario.setVisibility(View.INVISIBLE);
        }

        if(idVenta == 0){
            ivIndicarVenta.setVisibility(View.VISIBLE);

        }else{
            ivIndicarVenta.setVisibility(View.INVISIBLE);
        }

        if(material == null){
            ivIndicarMaterial.setVisibility(View.VISIBLE);
        }else{
            ivIndicarMaterial.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles the employee download: RESULTADO holds a JSON array of employees, each with codigo,
     * nombre and a Base64 imagen. Every element overwrites empleado and nombreOperario, so with
     * several elements the last one is shown. A malformed array only logs, and the receiver still
     * unregisters and calls iniciarAlert.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String contenido = intent.getStringExtra("RESULTADO");
            int mensaje = intent.getIntExtra("MENSAJE",0);

            Log.v("// BIA MOBILE //", "El contenido descargado es: "+contenido.toString());

            try {
                JSONArray jArray= new JSONArray(contenido.toString());
                for(int i=0; i < jArray.length(); i++){

                    JSONObject objEmpleado = jArray.getJSONObject(i);
                    // Flag 0 selects Base64's default alphabet; decodeByteArray returns null when
                    // the bytes are not a decodable image.
                    byte[] foto = Base64.decode(objEmpleado.getString("imagen"), 0);
                    Bitmap imagenBitmap = BitmapFactory.decodeByteArray(foto,0,foto.length);

                    // Here codigo is the employee's code, read from the download rather than from
                    // a QR.
                    empleado = new DataEmpleado(objEmpleado.getInt("codigo"),objEmpleado.getString("nombre"),imagenBitmap);
                    nombreOperario = empleado.getNombre();
                    Log.v("// BIA MOBILE SERVICE//","Recibiendo un empleado. " + objEmpleado.getString("nombre"));
                    // Poner datos en el visor.
                    ivEmpleado.setImageBitmap(empleado.getFoto());
                    tvUsuario.setText("Usuario: " + empleado.getNombre());
                    // numeroVenta may still be empty, leaving only the name in this label.
                    tvUsuarioVenta.setText(nombreOperario + "\n" + numeroVenta);
                    tvUsuarioVenta.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Si ya se cargo el material hara el alert.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // A material scanned before the operator is opened from here once the employee data
            // arrives.
            iniciarAlert();

        }
    };





    /**
     * Runs once the material's details are ready: copies the material back from the alert, marks
     * it downloaded and retries iniciarAlert.
     */
    private BroadcastReceiver mMaterialDescargado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Desde el alert obtiene el material descargado.
            material = alert.getMaterial();
            materialDescargado = true;


            iniciarAlert();

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    /**
     * Keeps the egreso alert from opening twice for one scan, since several receivers and repeated
     * sale frames call iniciarAlert; dialogLeerQR resets it.
     */
    boolean llamadoiniciar = false;
    /**
     * Opens the egreso dialog once all inputs are ready. With a tipo of zero or less a sale is
     * required: tipo 0 with idVenta 0 only logs and waits, while tipo 2 with idVenta 0 opens at
     * once.
     */
    private void iniciarAlert(){
        Log.v("// BIA MOBILE //","INICIAR ALERT!-> Recibido");
        // Debera chequear si el valor ya fue cargado.
        if(idOperario > 0 && material != null && materialDescargado){

            Log.v("// BIA MOBILE //","INICIAR ALERT!-> idOperario:" + idOperario);
            Log.v("// BIA MOBILE //","INICIAR ALERT!-> material:" + material.getDescripcion());

            if(material.getTipo() <= 0 && idVenta <= 0 ){
                Log.v("// BIA MOBILE //","INICIAR ALERT!-> NO HAY VENTA TODAVIA");
                Log.v("// BIA MOBILE //","INICIAR ALERT!-> TIPO " + material.getTipo());

            }else{
                Log.v("// BIA MOBILE //","INICIAR ALERT!-> TENGO TODO... INICIAR");

                if(!llamadoiniciar){
                    dialogQR.dismiss();
                    alert.crearAlert();
                    alert.mostrar();
                    // The egreso result is awaited on MaterialEgresado only after the alert is
                    // shown, and mBRMaterialEgresado handles it.
                    LocalBroadcastManager.getInstance(context).registerReceiver(mBRMaterialEgresado, new IntentFilter("MaterialEgresado"));
                    llamadoiniciar = true;


                }


            }
        }else{
            Log.v("// BIA MOBILE //","INICIAR ALERT!-> NO HAY MATERIAL O NO HAY OPERARIO TODAVIA");
        }
    }


    // broadcastrecibe al haber finalizado el egreso.
    private BroadcastReceiver mBRMaterialEgresado = new BroadcastReceiver() {
        // Receives the finished egreso, rebuilds the material from the intent extras, files it by
        // tipo and reopens the scanner after 600 ms.
        @Override
        public void onReceive(Context context, Intent intent) {

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            DataMaterial matTemp = new DataMaterial(intent);
            // Si es material (tipo 0).
            if(matTemp.getTipo() == 0) {
                lvMateriales.setVisibility(View.VISIBLE);
                mAdaptador.agregarMaterial(matTemp);
            }else{ // Si es herramiento / insumo (tipo != 0).
                lvMaterialesInsumosHerramientas.setVisibility(View.VISIBLE);
                mAdaptadorInsumosHerramientas.agregarMaterial(matTemp);
            }

            // Devolver al estado original el lector QR.
            Handler handler = new Handler();
            // Reopening the scanner resets the material state but keeps operator and sale, so the
            // next item needs only its own code.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogLeerQR();
                }
            }, 600 );
        }
    };


    /**
     * List adapter backed by listadoItems; each DataMaterial holds parallel lists (panioles,
     * cantidades, umdesc, umid) whose entries at the same index form one withdrawal row.
     */
    class AdapterMateriales3 extends BaseAdapter {
        ArrayList<DataMaterial> listadoItems;
        Context context;

        public AdapterMateriales3(Context c) {
            context = c;
            listadoItems = new ArrayList<>();
        }

        /**
         * Adds a material or, when one with the same idArticulo is already listed, appends its
         * entries to that item instead of making a new row; an item with cantidades [2] receiving
         * the same article with [3] ends with [2, 3]. The inner loop runs over the size of
         * cantidades, so the other incoming lists must be at least that long.
         */
        public void agregarMaterial(DataMaterial material) {
            // si ya existe el material en la lista, agrega las cantidades de este.
            boolean materialenlistado = false;
            for (int i = 0; i < listadoItems.size(); i++) {
                if (listadoItems.get(i).getIdArticulo() == material.getIdArticulo()) {
                    // agrega nuevas cantidades a las originales.
                    for (int j = 0; j < material.getCantidades().size(); j++) {
                        listadoItems.get(i).getListadopanioles().add(material.getListadopanioles().get(j));
                        listadoItems.get(i).getCantidades().add(material.getCantidades().get(j));
                        listadoItems.get(i).getUmdesc().add(material.getUmdesc().get(j));
                        listadoItems.get(i).getUmid().add(material.getUmid().get(j));
                    }
                    materialenlistado = true;
                }
            }
            if(materialenlistado == false){
                listadoItems.add(material);
            }

            notifyDataSetChanged();


        }
        /**
         * Every change to either list also reveals llConDevolucion.
         */
        @Override
        public void notifyDataSetChanged() {
            llConDevolucion.setVisibility(View.VISIBLE);
            super.notifyDataSetChanged();
        }

        /**
         * posicion must be a valid index, otherwise ArrayList.remove throws
         * IndexOutOfBoundsException.
         */
        public void borrarMaterial(int posicion) {
            listadoItems.remove(posicion);
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list, so changes made by the caller affect what the adapter
         * shows.
         */
        public ArrayList<DataMaterial> guardarListado() {
            return listadoItems;
        }


        @Override
        public int getCount() {
            return listadoItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // carga del listview de materiales en la activity.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through the ViewHolder tag so findViewById runs only when a row is
            // first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_material_egreso, null);
                holder = new ViewHolder();
                holder.tvItemCodigo = convertView.findViewById(R.id.tv_Item_Material_Codigo_Egreso);
                holder.tvItemDescripcion = convertView.findViewById(R.id.tv_Item_Material_Descripcion_Egreso);
                holder.tvItemCantidad = convertView.findViewById(R.id.tv_Item_Material_Cantidad_Egreso);
                holder.imgDataMaterial = convertView.findViewById(R.id.iv_Item_Imagen_Material_Egreso);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (listadoItems.size() == 0) {
                return null;
            }
            DataMaterial material = listadoItems.get(position);


            Log.v("// BIA MOBILE //", "/------------- MATERIAL DEL ADAPTADOR ----------------/");
            Log.v("// BIA MOBILE //", "IDARTICULO: " + material.getIdArticulo());
            Log.v("// BIA MOBILE //", "DESCRIPCION: " + material.getDescripcion());

            Log.v("// BIA MOBILE //","El material agregado contiene " + material.getCantidades().size()+" cantidades");
            for(int i = 0; i < material.getCantidades().size(); i++){
                Log.v("// BIA MOBILE //","CANTIDAD " + i +" -> "+ String.valueOf(material.getCantidades().get(i)));
            }
            Log.v("// BIA MOBILE //","El material agregado contiene " + material.getUmdesc().size()+"unidades");
            for(int i = 0; i < material.getUmdesc().size(); i++){
                Log.v("// BIA MOBILE //","UM DESC: " + i +" -> "+ material.getUmdesc().get(i));
            }

            // The image is filled lazily the first time a row is drawn, on the item held in the
            // list.
            if(material.getImagen() == null){
                Log.v("// BIA MOBILE //", "La imagen es nula, levantando");
                listadoItems.get(position).setImangenDesdeRuta();
            }
            Log.v("// BIA MOBILE //", "La imagen deberia estar cargada");
            // Carga la imagen de la ruta local o web segun la red.
            String full = "";
            // Picks the local or the web image URL depending on RecursosBIA.isWifiAASA.
            if(RecursosBIA.isWifiAASA(context)){
                full = material.getFullrutaurllocal();
            }else{
                full = material.getFullrutaurlweb();
            }
            Picasso.get().load(full).fit().into(holder.imgDataMaterial);
            holder.tvItemCodigo.setText(material.getCodigoInterno());
            holder.tvItemDescripcion.setText(material.getDescripcion());
            String cantidadtexto = "Cantidad: ";
            // One quantity-unit token per entry: cantidades [2, 5] with umdesc [m, u] gives
            // Cantidad: 2-m 5-u followed by a trailing space.
            for(int i = 0; i < material.getCantidades().size(); i++){
                cantidadtexto += String.valueOf(material.getCantidades().get(i)) + "-" + material.getUmdesc().get(i) + " ";
            }
            Log.v("// BIA MOBILE //", "La cadena de cantidad es:" + cantidadtexto);
            holder.tvItemCantidad.setText(cantidadtexto);


            return convertView;
        }

        private class ViewHolder {
            private ImageView imgDataMaterial;
            private TextView tvItemDescripcion;
            private TextView tvItemCodigo;
            private TextView tvItemCantidad;
        }
    }





    /**
     * Uploads the withdrawal rows as one GET request and reports success with a local broadcast.
     * As an inner class it reads the activity's idVenta, idOperario, context, brGuardar and
     * dialogGuardado.
     */
    class ATGuardaMateriales extends AsyncTask<String, Integer, Boolean> {
        // Guarda los egresos de materiales.
        private static final String URLLOCAL = "http://192.168.1.3/cargaweb/egreso_guardar.php?datos=";
        private static final String URLREMOTA = "http://servidor.example:8006/cargaweb/egreso_guardar.php?datos=";
        private String charset = "UTF-8";
        private Context Contexto;
        private String url;
        private HttpURLConnection conn;
        private URL URLObjeto;
        private StringBuilder result;
        private JSONArray jArrayArticulos;
        private JSONArray jsonArrayCantidades;

        // mensaje informado por broadcast.
        public static final String BRGUARDAMATERIAL = "GuardaMaterial";
        /**
         * Extra name and value of the success broadcast that brGuardar handles.
         */
        public static final String MENSAJE = "MENSAJE";
        public static final int GUARDADOOK = 2;



        // Arma la URL con los egresos a guardar.
        public ATGuardaMateriales(Context contexto, ArrayList<DataMaterial> materiales, String firma) {
            // The whole request URL is built here: one JSON object per quantity entry, each with
            // the same venta and operarioTemp. Two materials with 2 and 1 cantidades give an array
            // of 3 objects.
            Contexto = contexto;

            // Server choice follows the same network test used for the images.
            if(RecursosBIA.isWifiAASA(Contexto)){
                url = URLLOCAL;
            }else{
                url = URLREMOTA;
            }
            jArrayArticulos = new JSONArray();
            jsonArrayCantidades = new JSONArray();


            for(int x = 0; x < materiales.size(); x++){
                JSONObject jsArticulo = new JSONObject();
                for(int y = 0; y < materiales.get(x).getCantidades().size(); y++){
                    JSONObject jsObjeto = new JSONObject();
                    Log.v("// BIA MOBILE //","Insertando nueva cantidad");
                    try {
                        jsObjeto.put("venta", idVenta);
                        jsObjeto.put("operarioTemp", idOperario);
                        jsObjeto.put("articulo", materiales.get(x).getIdArticulo());
                        jsObjeto.put("paniol", materiales.get(x).getPanioles().get(y));
                        jsObjeto.put("cantidad", materiales.get(x).getCantidades().get(y));
                        jsObjeto.put("um", materiales.get(x).getUmid().get(y));
                        jArrayArticulos.put(jsObjeto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            Log.v("// BIA MOBILE //","Cantidad JSON Object" + jArrayArticulos.length());

            // The JSON text is appended after datos= as it is; only the firma is URL-encoded.
            url += jArrayArticulos.toString();

            // Agrega la firma codificada si existe.
            if(firma != null){
                try {
                    // URL-encoding keeps any reserved characters in the signature from altering
                    // the query string.
                    url += "&firma=" + URLEncoder.encode(firma, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }




        }


        /**
         * Sends the GET with a 20 s connect timeout and reads the whole body into result. result
         * stays null when connecting or opening the input stream fails; both paths return null, so
         * onPostExecute judges the outcome by result.
         */
        @Override
        protected Boolean doInBackground(String... enlaces) {
            try {
                // The log drops everything from &firma= on, keeping the signature out of it.
                Log.v("// BIA MOBILE //", "URL a Subir: " + url.split("&firma=")[0]);
                URLObjeto = new URL(url);

                conn = (HttpURLConnection) URLObjeto.openConnection();

                conn.setDoOutput(false);
                //set request type
                conn.setRequestMethod("GET");
                //add header information
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(20000);
                //connect with server
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String line;

                //Read Server Response
                while ((line = reader.readLine()) != null) {
                    //Appending all response to result string
                    result.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            conn.disconnect();
            return null;

        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // Sin respuesta del servidor no se guardo nada: el listado queda para reintentar.
            if (result == null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(brGuardar);
                dialogGuardado.dismiss();
                Toast.makeText(context, "Error al guardar el egreso. Vuelva a intentarlo.", Toast.LENGTH_LONG).show();
                return;
            }
            // Avisa por broadcast que finalizo el guardado del egreso.
            Intent intent = new Intent(BRGUARDAMATERIAL);
            intent.putExtra(MENSAJE, GUARDADOOK);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }



}
