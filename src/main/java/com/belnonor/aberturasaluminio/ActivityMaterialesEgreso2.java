/*
 * Records the materials issued from stock (egreso) for one operator and one sale, then saves them
 * to a server. The operator and sale come either from scanned QR codes or from a server web page
 * that calls back through the HTMLOUT JavaScript bridge. Items are then added through the web item
 * page, the QR item dialog or a voice search, and each path ends by adding a DataMaterial to
 * mAdaptador. idOperario, idVenta and numeroVenta are written from the bridge and detector threads
 * and read by the bottom menu, whose item paths stay closed until an operator and a sale number
 * are set. Saving turns the adapter list into JSON sent in a GET query, and the success broadcast
 * drives a short dialog sequence before the activity finishes. Broadcast receivers are registered
 * just before each asynchronous step and unregistered when its message is handled.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receivers are registered only for the span of one asynchronous step, so a step's broadcast is
 * lost if its receiver is not registered first; every place that starts a task or dialog below
 * registers before starting.
 */
public class ActivityMaterialesEgreso2 extends AppCompatActivity {

    /**
     * Material picked in the voice-search selector; it is handed to AlertEgreso so the quantities
     * can be entered for it.
     */
    DataMaterial materialSeleccionado;
    /// VOICE
    private static final int REQ_CODE_SPEECH_INPUT = 200;
    /**
     * Operator and sale lookup page. The local address is used when
     * RecursosBIA.isWifiAASA(context) returns true and the remote one otherwise; the item page and
     * the save endpoint choose their address the same way.
     */
    private static final String URLLOCALOPERADOR="http://192.168.1.3/cargaweb/articulo_venta_operador_buscar.php",
            URLREMOTAOPERADOR="http://servidor-remoto.example:8006/cargaweb/articulo_venta_operador_buscar.php";
    /**
     * Item page for the web add-item dialog; the hosts of these two addresses are also the only
     * hosts that dialog's WebViewClient lets the page navigate to.
     */
    private static final String URLLOCALITEM="http://192.168.1.3/cargaweb/egreso_item.php",
            URLREMOTAITEM="http://servidor-remoto.example:8006/cargaweb/egreso_item.php";
    private TextView tvUsuarioVenta;
    private TextView tvTituloListado;
    private ListView lvMateriales;
    private FloatingActionButton fabGuardar;
    private ImageView ivEmpleado;
    Context context;
    /**
     * Both web dialogs are built ahead of time and only shown by the menu listener;
     * dialogWebAgregarItem is rebuilt after each item arrives.
     */
    Dialog dialogWebUsuarioVenta, dialogWebAgregarItem;
    AlertDialog alertSelectorMateriales;
    AdapterMateriales2 mAdaptador;
    private WebView wvUsuarioVenta;
    /**
     * volatile because getCabecera writes these from the JavaScript bridge thread and the QR
     * detector thread reads them. 0 means not known yet, and the item menu entries require
     * idOperario to be non-zero. dialogLeerQRUsuarioVenta resets idOperario but not idVenta.
     */
    volatile int idVenta=0,
            idOperario=0;
    /**
     * Sale number; an empty string means no sale is chosen. onCreate sets it to "" before the menu
     * listener is attached, so the length() checks there never see null.
     */
    volatile String numeroVenta;
    String nombreOperario;
    private LinearLayout llMateriales;
    ProgressDialog dialogGuardado;
    /**
     * One flag shared by the keyboard buttons of both web dialogs, so toggling in one dialog
     * changes what the other button does next.
     */
    private boolean verTeclado;
    /**
     * cameraSource and barcodeDetector are rebuilt each time the QR operator dialog opens.
     * barcodeDetector is set to null once both operator and sale are known, and the close-out
     * runnable uses that null as its run-once marker.
     */
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    SurfaceView svCamaraQR;
    String ultimoresultadoqr = "";

    /**
     * Checks the first bottom-menu item again after 3 seconds, so the entry just tapped does not
     * stay highlighted. It is called on the UI thread, so the Handler posts to the main looper.
     */
    private void reiniciaMenu(){
        Handler handlerqr = new Handler();
        handlerqr.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        navigation.getMenu().getItem(0).setChecked(true);
                    }
                });
            }
        }, 3000);
    }

    /**
     * The web, QR and mic entries each test idOperario and numeroVenta. When both are set, the
     * list area is shown and that entry's item path opens. Otherwise web and QR open their
     * operator/sale dialog, and mic only shows a toast. Returning true lets the tapped item show
     * as selected until reiniciaMenu resets it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_materiales_web:
                    if ((idOperario!=0) && (numeroVenta.length()!=0)){
                        tvTituloListado.setVisibility(View.VISIBLE);
                        lvMateriales.setVisibility(View.VISIBLE);
                        llMateriales.setVisibility(View.VISIBLE);
                        // Shows the prebuilt dialog whose page began loading when it was built, so
                        // the page may already be ready.
                        dialogWebAgregarItem.show();
                    }else{
                        dialogWebUsuarioVenta.show();
                    }
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_qr:
                    if ((idOperario!=0) && (numeroVenta.length()!=0)){
                        tvTituloListado.setVisibility(View.VISIBLE);
                        lvMateriales.setVisibility(View.VISIBLE);
                        llMateriales.setVisibility(View.VISIBLE);
                        dialogQRAgregarItem();
                    }else{
                        dialogLeerQRUsuarioVenta();
                    }
                    reiniciaMenu();
                    return true;

                case R.id.menu_materiales_mic:
                    if ((idOperario!=0) && (numeroVenta.length()!=0)){
                        tvTituloListado.setVisibility(View.VISIBLE);
                        lvMateriales.setVisibility(View.VISIBLE);
                        llMateriales.setVisibility(View.VISIBLE);
                        // The free-form model in the device's default locale; only the first
                        // recognition alternative is used, in onActivityResult.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Diga el material a buscar");
                        // If no speech recognizer is installed, startActivityForResult throws
                        // ActivityNotFoundException, and the user gets a toast in place of a
                        // crash.
                        try {
                            startActivityForResult(intent,REQ_CODE_SPEECH_INPUT);
                        } catch (ActivityNotFoundException a) {
                            Toast t = Toast.makeText(getApplicationContext(),
                                    "No funciona",
                                    Toast.LENGTH_SHORT);
                            t.show();
                        } catch (NullPointerException n){
                            n.printStackTrace();
                        }
                    }else{
                        Toast.makeText(ActivityMaterialesEgreso2.this, "Es necesario ingresar primero el operador y el numero de venta por web o QR antes de usar la búsqueda por voz.", Toast.LENGTH_LONG ).show();
                        reiniciaMenu();
                    }
                    reiniciaMenu();
                    break;
                // The listing entry does nothing, but the break still reaches return true, so it
                // stays selectable.
                case R.id.menu_materiales_listado:
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    BottomNavigationView navigation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_egreso2);
        context=this;
        tvUsuarioVenta=(TextView)findViewById(R.id.tvUsuarioVenta);
        tvTituloListado=(TextView)findViewById(R.id.tvMaterialesEgresoTitulo);
        ivEmpleado=(ImageView)findViewById(R.id.ivMaterialEgresoEmpleado);
        llMateriales=(LinearLayout)findViewById(R.id.llMaterialesEgreso);
        lvMateriales=(ListView)findViewById(R.id.lvMaterialesEgreso); //lista para los materiales
        tvUsuarioVenta.setText("Seleccione la forma de ingreso del operador y la orden de venta.");
        // The adapter holds the issued materials for the whole activity; the save, the
        // scroll-to-end and the temporary-file cleanup in onDestroy all read it.
        mAdaptador=new AdapterMateriales2(context);
        lvMateriales.setAdapter(mAdaptador);

        // Shown during the save. mMessageReceiver later changes its icon, title and message in
        // steps before dismissing it.
        dialogGuardado=new ProgressDialog(this);
        dialogGuardado.setMessage("Guardando el egreso de materiales");
        dialogGuardado.setTitle("Aguarde...");
        dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_materiales_egresos));
        fabGuardar=(FloatingActionButton)findViewById(R.id.fabMaterialesEgresoGuardar);

        fabGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Not cancelable, so the dialog closes only through Si or No.
            AlertDialog.Builder builder=new AlertDialog.Builder(context);
            builder.setTitle("Guardando el egreso...");
            builder.setMessage("Confirme que desear realizar el egreso de los materiales listados.")
                    .setCancelable(false)
                    .setPositiveButton("Si",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Registered before the task runs so the GuardaMaterial
                                        // broadcast from its onPostExecute finds a receiver. The
                                        // list is taken from the adapter at the moment the user
                                        // confirms.
                                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("GuardaMaterial"));
                                        new ATGuardaMateriales(getApplicationContext(), mAdaptador.guardarListado()).execute();
                                dialogGuardado.show();
                                        dialog.cancel();
                            }
                        })
                        .setNegativeButton("No",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Reset before the dialogs are built so the menu gates start closed.
        idOperario=0;
        numeroVenta="";

        // Building both web dialogs here starts loading their pages now, while the user is still
        // at the QR screen.
        dialogWebUsuarioVenta();
        dialogAgregarItemWeb(0);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // onCreate already runs on the UI thread, so this runs at once and the QR operator/sale
        // dialog is the first screen the user sees.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                dialogLeerQRUsuarioVenta();
            }
        });
    }

    /**
     * Builds, but does not show, the operator/sale web dialog. The page is expected to call
     * HTMLOUT.getCabecera, which closes this dialog and moves this same WebView into the activity
     * layout.
     */
    private void dialogWebUsuarioVenta(){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customTitleView= inflater.inflate(R.layout.alert_materiales_egreso_web_title, null);
        builder.setCustomTitle(customTitleView);

        // wvUsuarioVenta is kept in a field because getCabecera later resizes it and moves it out
        // of the dialog.
        wvUsuarioVenta=new WebView(context);

        String url;
        if(RecursosBIA.isWifiAASA(context)){
            url=URLLOCALOPERADOR;
        }else{
            url=URLREMOTAOPERADOR;
        }

        MyJavaScriptInterface myinterface= new MyJavaScriptInterface(context);
        wvUsuarioVenta.getSettings().setJavaScriptEnabled(true);
        wvUsuarioVenta.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bridge is exposed as HTMLOUT, so the page's JavaScript can call getCabecera and
        // getItem. No WebViewClient is set on this WebView.
        wvUsuarioVenta.addJavascriptInterface(myinterface, "HTMLOUT");
        wvUsuarioVenta.loadUrl(url);
        builder.setView(wvUsuarioVenta);

        ImageButton btnMostrarTeclado=(ImageButton)customTitleView.findViewById(R.id.ib_MostrarTeclado);
        btnMostrarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When verTeclado is true the keyboard is hidden; when false it is shown. The flag
                // is flipped either way.
                if (verTeclado) {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    Log.v("// BIA MOBILE //", "Esconde el teclado");
                    verTeclado = false;
                } else {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    Log.v("// BIA MOBILE //", "Muestra el teclado");
                    verTeclado = true;
                }

                // Clearing the two flags lets the dialog window take input focus so the soft
                // keyboard can attach to the WebView. The window is then asked to keep the
                // keyboard visible.
                Window window = dialogWebUsuarioVenta.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });


        // A cancel by back press or outside tap only resets the bottom menu; any operator or sale
        // already set is kept.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reiniciaMenu();
            }
        });
        dialogWebUsuarioVenta=builder.create();



    }

    /**
     * Each call clears idOperario and numeroVenta and starts a new camera and detector. It reads
     * one or two QR codes: an operator code with keys cu and nombreusuario and a sale code with
     * keys cv and nv. Once both are known, the camera stops, and one second later the dialog
     * closes and the QR item dialog opens.
     */
    private void dialogLeerQRUsuarioVenta(){
        idOperario=0;
        numeroVenta="";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflaterqr = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vistaqr = inflaterqr.inflate(R.layout.alert_materiales_egreso_qr_usuarioventa, null);
        builder.setView(vistaqr);
        builder.setTitle("QR EMPLEADO/VENTA");

        svCamaraQR = (SurfaceView) vistaqr.findViewById(R.id.svMaterialesEgresoUsuarioVenta);
        RelativeLayout llqr = (RelativeLayout) vistaqr.findViewById(R.id.rlLineaMovimiento);
        Animation animlinea = AnimationUtils.loadAnimation(vistaqr.getContext(), R.anim.move_line);
        llqr.clearAnimation();
        animlinea.setInterpolator(new LinearInterpolator());
        llqr.startAnimation(animlinea);

        final TextView tvTusuario=(TextView)vistaqr.findViewById(R.id.tvMaterialesEgresoUsuario);
        final TextView tvTventa=(TextView)vistaqr.findViewById(R.id.tvMaterialesEgresoVenta);

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reiniciaMenu();
                dialog.dismiss();
            }
        });

        final AlertDialog dialogQR = builder.create();
        // Not cancelable, so only Cancelar or a completed scan closes it.
        dialogQR.setCancelable(false);
        // Restricted to QR codes, so other barcode formats in view never reach receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Asks for a 2048x1536 preview with autofocus. The camera starts only in surfaceCreated,
        // once the SurfaceView inside the dialog has a surface.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(2048, 1536).setAutoFocusEnabled(true).build();
        svCamaraQR.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                try {
                    // Without the camera permission, this asks for it with request code 100 and
                    // leaves starting the camera to onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ActivityMaterialesEgreso2.this, new String[]{Manifest.permission.CAMERA}, 100);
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
                // Stops the preview when the surface goes away, as happens when the dialog is
                // dismissed.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }


            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                if (qrCodes.size() != 0) {
                    final String result = qrCodes.valueAt(0).displayValue;

                    Log.v("// BIA MOBILE //","QR DETECTADO");
                    Log.v("// BIA MOBILE //","obtenido:"+result.toString());
                    // A substring test, not a JSON parse: {"cu":"12","nombreusuario":"X"} passes.
                    // A code that holds both key pairs passes this test and the sale test below.
                    // JSON errors are only logged.
                    if ((result.contains("cu")) && (result.contains("nombreusuario")))
                    {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The shutter sound plays only on the first operator read. The
                                    // same code seen in later frames is parsed again without a
                                    // sound.
                                    if (idOperario==0){
                                        MediaPlayer.create(context, R.raw.camara).start();
                                    }

                                    JSONObject jsonObj= new JSONObject(result);
                                    String CodUser = jsonObj.getString("cu");
                                    String NombreUsuario = jsonObj.getString("nombreusuario");

                                    nombreOperario=NombreUsuario;
                                    tvTusuario.setText("Usuario: "+NombreUsuario);
                                    // cu must be a decimal integer string for Integer.valueOf;
                                    // "12" gives 12.
                                    idOperario=Integer.valueOf(CodUser);
                                    // Registered before the download starts so its result,
                                    // carrying ATDescargaEmpleados.DESCARGAOK, reaches
                                    // mMessageReceiver, which sets the operator's photo.
                                    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("DESCARGAEMPLEADOS"));
                                    new ATDescargaEmpleados(context, idOperario).execute();
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    if((result.contains("cv")) && (result.contains("nv")) )
                    {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The sound plays only while idVenta is still 0, and this
                                    // dialog does not reset idVenta. A sale set in an earlier scan
                                    // therefore silences the next one.
                                    if (idVenta==0){
                                        MediaPlayer.create(context, R.raw.camara).start();
                                    }
                                    JSONObject jsonObj= new JSONObject(result);

                                    // org.json's getInt accepts a JSON number or a numeric string.
                                    int CodigoVenta = jsonObj.getInt("cv");
                                    String NumeroVenta = jsonObj.getString("nv");

                                    idVenta=CodigoVenta;
                                    numeroVenta=NumeroVenta;
                                    tvTventa.setText("Venta: "+NumeroVenta);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                     }

                    // This check runs on the detector thread right after the updates are posted,
                    // so it can miss values this frame's posts have not yet written; a later frame
                    // of the same code then passes.
                    if ((idOperario!=0) && (numeroVenta != null) && (numeroVenta.length() > 0) )
                    {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // Solo el primer cuadro con operario y venta cierra la lectura.
                                if (barcodeDetector == null) return;
                                // Stopping the camera and releasing the detector ends further
                                // receiveDetections calls from this session.
                                cameraSource.stop();
                                barcodeDetector.release();
                                barcodeDetector = null;
                                Handler handlerqr = new Handler();
                                // The one-second pause leaves both names visible in the dialog
                                // before it closes and the QR item dialog opens.
                                handlerqr.postDelayed(new Runnable() {
                                    public void run() {
                                        dialogQR.dismiss();
                                        lvMateriales.setVisibility(View.VISIBLE);
                                        // Shows the operator name on the first line and the sale
                                        // number on the second.
                                        tvUsuarioVenta.setText(nombreOperario + "\n" + numeroVenta);
                                        tvUsuarioVenta.setVisibility(View.VISIBLE);
                                        tvTituloListado.setVisibility(View.VISIBLE);
                                        dialogQRAgregarItem();
                                    }
                                }, 1000);

                            }
                        });

                    }else {
                        Log.v("// BIA MOBILE //","Falta algo..."+numeroVenta+" - "+idOperario);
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
                cameraSource.start(svCamaraQR.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bridge object exposed to page JavaScript as HTMLOUT in both WebViews. WebView calls
     * these methods on its own background bridge thread, not the UI thread, which is why each
     * method posts its view work with runOnUiThread.
     */
    class MyJavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        public MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getCabecera(int idventa,String nroventa, int idoperario){
            Log.v("// BIA MOBILE //","Recibida la cabecera");
            idVenta=idventa;
            numeroVenta=nroventa;
            idOperario=idoperario;
            Log.v("// BIA MOBILE //","Datos recibidos:"+numeroVenta+"-"+idOperario);

            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    lvMateriales.setVisibility(View.VISIBLE);
                    // Converts 100 dp to pixels for the current display; on a 2.0 density screen
                    // this gives 200 px.
                    wvUsuarioVenta.setLayoutParams (new LinearLayout.LayoutParams(wvUsuarioVenta.getLayoutParams().width,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics())));
                    dialogWebUsuarioVenta.cancel();
                    dialogWebUsuarioVenta.dismiss();
                    // A View can have only one parent, and addView below throws
                    // IllegalStateException if the WebView is still attached to the dialog's
                    // container.
                    if (wvUsuarioVenta.getParent() != null) {
                        ((ViewGroup)wvUsuarioVenta.getParent()).removeView(wvUsuarioVenta);
                    }
                    // The title is looked up before removeAllViews, while it is still a child. The
                    // views are then put back in the order WebView, title, list.
                    TextView tvt=(TextView)llMateriales.findViewById(R.id.tvMaterialesEgresoTitulo);
                    llMateriales.removeAllViews();
                    llMateriales.addView(wvUsuarioVenta);
                    llMateriales.addView(tvt);
                    llMateriales.addView(lvMateriales);
                    llMateriales.setVisibility(View.VISIBLE);
                    reiniciaMenu();
                }
            });


        }

        @JavascriptInterface
        public void getItem(int idarticulo,String codinterno,String descripcion,String imagen,String paniol,String cantidades,String rubro,String u,String ui){
            Log.v("// BIA MOBILE //","Recibido el item");
            ArrayList<String> arrayPaniol = new ArrayList<String>(Arrays.asList(paniol.split(",")));
            ArrayList<String> arrayCantidad = new ArrayList<String>(Arrays.asList(cantidades.split(",")));
            ArrayList<String> arrayUmnombre = new ArrayList<String>(Arrays.asList(u.split(",")));
            ArrayList<String> arrayUmid = new ArrayList<String>(Arrays.asList(ui.split(",")));
            ArrayList<Integer> arrayFinalCantidades = new ArrayList<Integer>();
            ArrayList<Integer> arrayFinalPanioles= new ArrayList<Integer>();
            ArrayList<String> arrayUmnombre2= new ArrayList<String>();
            ArrayList<Integer>arrayUmid2= new ArrayList<Integer>();

            // Each numeric part goes through Integer.valueOf, so it must be a plain decimal
            // integer. A list shorter than cantidades makes get(i) throw
            // IndexOutOfBoundsException.
            for (int i=0;i<arrayCantidad.size();i++)
            {
                arrayFinalCantidades.add(Integer.valueOf(arrayCantidad.get(i)));
                arrayFinalPanioles.add(Integer.valueOf(arrayPaniol.get(i)));
                arrayUmnombre2.add(arrayUmnombre.get(i));
                arrayUmid2.add(Integer.valueOf(arrayUmid.get(i)));
                Log.v("// BIA MOBILE //","Cantidad "+i+": "+arrayFinalCantidades.get(i));
                Log.v("// BIA MOBILE //","Pañol "+i+": "+arrayFinalPanioles.get(i));

            }

            // The image is decoded on the bridge thread. BitmapFactory.decodeByteArray returns
            // null when the bytes are not an image.
            final byte[] decodedString = Base64.decode(imagen, Base64.DEFAULT);
            final Drawable imagenObtenida = new BitmapDrawable(getResources(),BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            Log.v("// BIA MOBILE //","Articulo:"+idarticulo+"-"+codinterno+"-"+descripcion+"-"+cantidades+"-"+paniol+"-"+rubro);

            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Log.v("// BIA MOBILE //","Cargano el material en el array");
                    DataMaterial mEgreso=new DataMaterial(imagenObtenida,idarticulo, descripcion,codinterno,arrayFinalCantidades,arrayFinalPanioles,rubro,arrayUmnombre2,arrayUmid2,0);
                    // Every item received is appended, even when its article is already in the
                    // list.
                    mAdaptador.agregarMaterial(mEgreso);
                    scrollearAlFinal();
                    // After an item arrives, the dialog is dismissed and rebuilt so the next show
                    // loads a fresh item page. If the dialog is not showing, it is kept as it is.
                    if (dialogWebAgregarItem.isShowing()) {
                        dialogWebAgregarItem.dismiss();
                        dialogAgregarItemWeb(0);
                    }
                }
            });
        }

    }

    /**
     * One receiver for two messages, told apart by the int extra MENSAJE: the employee download
     * result and the save result. It is registered on demand, by the operator QR read and by the
     * save confirmation, and unregistered once a message is handled and in onPause.
     */
    private BroadcastReceiver mMessageReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mensaje= intent.getIntExtra("MENSAJE",0);
            final String contenido=intent.getStringExtra("RESULTADO");
            switch (mensaje){
                case ATDescargaEmpleados.DESCARGAOK://DESCARGA DE EMPLEADOS
                    Log.v("// BIA MOBILE //","El contenido descargado es: "+contenido.toString());
                    JSONArray json_res= null;
                    try {

                        json_res = new JSONArray(contenido.toString());
                        // Each element's base64 imagen is decoded and shown in ivEmpleado. When
                        // the array holds several employees, the last one's photo remains.
                        // DataEmpleado only carries the photo here.
                        for (int k=0;k<json_res.length();k++)
                        {
                            JSONObject objetoJson=json_res.getJSONObject(k);
                            final byte[] decodedString = Base64.decode(objetoJson.getString("imagen"), Base64.DEFAULT);
                            Bitmap foto= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            DataEmpleado empleado=new DataEmpleado(objetoJson.getInt("codigo"), objetoJson.getString("nombre"), foto);
                            Log.v("// BIA MOBILE SERVICE//","Recibiendo un empleado. "+objetoJson.getString("nombre"));
                            ivEmpleado.setImageBitmap(empleado.getFoto());


                        }
                        // Unregistered only after a successful parse; on a JSONException the
                        // receiver stays registered until onPause.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case ATGuardaMateriales.GUARDADOOK://GUARDADO OK DE MATERIALES
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
                    // Schedules four steps at 250+200*k*(k+1) ms: k=0 at 250, k=1 at 650, k=2 at
                    // 1450, k=3 at 2650. That sets the icon, title and message in turn, then
                    // dismisses and finishes about 2.65 s after the broadcast.
                    for (int k=0;k<4;k++){
                        Handler handlerg = new Handler();
                        final int finalK = k;
                        handlerg.postDelayed(new Runnable() {
                            public void run() {
                                switch (finalK){
                                    case 0:
                                        dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_check_black));
                                        break;
                                    case 1:
                                        dialogGuardado.setTitle("Finalizado");
                                        break;

                                    case 2:
                                        dialogGuardado.setMessage("Los egresos se han guardado correctamente.");
                                        break;

                                    case 3:
                                        dialogGuardado.dismiss();

                                        //activity close
                                        finish();
                                        break;
                                }
                            }
                        }, 250+(200*(k*(k+1))));
                    }
                    break;
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the on-demand registrations, so no download or save result reaches this
        // receiver while the activity is paused. mBRMaterialEgresado is not touched here; it stays
        // registered until onDestroy or until its own message arrives.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRMaterialEgresado);
        // Deletes the file at getImagenruta for each listed material when the activity is
        // destroyed, whether or not the list was saved. The list is fetched from the adapter on
        // every iteration.
        for(int k=0;k<mAdaptador.guardarListado().size();k++){
            File tmb=new File(mAdaptador.guardarListado().get(k).getImagenruta());
            tmb.delete();
            Log.v("// BIA MOBILE //","Borrando la imagen temporal numero "+k);
        }
    }


    /**
     * Opens AlertEgreso with true and no material, then registers the receiver for its
     * MaterialEgresado result. That receiver calls this method again, so QR item entry repeats
     * after each item received.
     */
    private void dialogQRAgregarItem(){
       new AlertEgreso(this, true, null);
        LocalBroadcastManager.getInstance(context).registerReceiver(mBRMaterialEgresado, new IntentFilter("MaterialEgresado"));
    }
    /**
     * Handles one message per registration: it unregisters first, builds a DataMaterial from the
     * intent extras, appends it and scrolls to it, then reopens the QR item dialog after 600 ms.
     * The voice path registers this same receiver, so a voice-added item is also followed by the
     * QR item dialog.
     */
    private BroadcastReceiver mBRMaterialEgresado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRMaterialEgresado);
            DataMaterial m=new DataMaterial(intent);
            mAdaptador.agregarMaterial(m);
            scrollearAlFinal();
            Handler handlerg = new Handler();
            handlerg.postDelayed(new Runnable() {
                public void run() {
                    dialogQRAgregarItem();
                }
            }, 600);



        }
    };



    /**
     * Builds, but does not show, the web add-item dialog and stores it in dialogWebAgregarItem.
     * idItem 0 loads the plain page; a non-zero idItem is appended as the id query parameter. Each
     * call creates a new WebView and a new bridge object.
     */
    private void dialogAgregarItemWeb(int idItem){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vista=inflater.inflate(R.layout.alert_materiales_egreso_item,null);
        View titleView = getLayoutInflater().inflate(R.layout.alert_materiales_egreso_item_title, null);
        builder.setCustomTitle(titleView);
        builder.setView(vista);
        final ImageButton btnMostrarTeclado=(ImageButton) titleView.findViewById(R.id.ib_MostrarTeclado);
        // Overriding onCheckIsTextEditor to return true makes this WebView report itself as a text
        // editor, so the input method can connect to it inside the dialog.
        WebView wvItemEgreso=new WebView(this){
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };
        LinearLayout llCantidades=(LinearLayout)vista.findViewById(R.id.ll_Materiales_Egreso_Item);
        llCantidades.addView(wvItemEgreso);

        // Same toggle as in the operator dialog and the same shared verTeclado flag, but it leaves
        // the dialog window flags unchanged.
        btnMostrarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verTeclado)
                {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    Log.v("// BIA MOBILE //","Esconde el teclado");
                    verTeclado = false;
                } else
                {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                    }
                    Log.v("// BIA MOBILE //","Muestra el teclado");
                    verTeclado = true;
                }
            }
        });
        String url;
        if(RecursosBIA.isWifiAASA(this)){
            url=URLLOCALITEM;
        }else{
            url=URLREMOTAITEM;
        }

        // For example, idItem 15 makes the request ".../egreso_item.php?id=15".
        if (idItem!=0){
            url=url+"?id="+idItem;
        }

        MyJavaScriptInterface myinterface= new MyJavaScriptInterface(this);
        wvItemEgreso.getSettings().setJavaScriptEnabled(true);
        wvItemEgreso.getSettings().setJavaScriptEnabled(true);
        wvItemEgreso.addJavascriptInterface(myinterface, "HTMLOUT");
        // Uri.getHost returns null for a URL without a host, so equals fails and such URLs are
        // blocked too. Returning true cancels the navigation; an allowed URL is loaded explicitly
        // and false is returned.
        wvItemEgreso.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // HTMLOUT queda solo para las páginas del servidor de la empresa.
                String host = Uri.parse(url).getHost();
                if (!Uri.parse(URLLOCALITEM).getHost().equals(host) && !Uri.parse(URLREMOTAITEM).getHost().equals(host)) {
                    return true;
                }
                view.loadUrl(url);
                return false;
            }
        });
        wvItemEgreso.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvItemEgreso.loadUrl(url);
        // The dialog is only stored; the menu listener shows it later, by which time the page may
        // have finished loading.
        dialogWebAgregarItem=builder.create();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(vista, InputMethodManager.SHOW_FORCED);


    }

    /**
     * After 500 ms, posts to the list to select its last row, getCount()-1, so 5 rows select
     * position 4, and then hides the keyboard.
     */
    private void scrollearAlFinal(){
        Handler handlerg = new Handler();
        handlerg.postDelayed(new Runnable() {
            public void run() {
                lvMateriales.post(new Runnable() {
                    @Override
                    public void run() {
                        lvMateriales.setSelection(mAdaptador.getCount() - 1);
                        RecursosBIA.hideKeyboard(ActivityMaterialesEgreso2.this);
                    }
                });
            }
        }, 500);
    }

    /**
     * BUSCA LOS MATERIALES QUE COINCIDEN CON LO DICHO Y MUESTRA UN SELECTOR CON LOS ENCONTRADOS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Uses only the first recognition alternative as the search text. ATDescargaMateriales
            // runs the search, and this anonymous subclass takes its result in onPostExecute, back
            // on the UI thread.
            case REQ_CODE_SPEECH_INPUT: {
                try {
                    if (resultCode == RESULT_OK && null != data) {
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (result != null) {
                            // La búsqueda corre en segundo plano: los encontrados se muestran al terminar.
                            ATDescargaMateriales matbuscados = new ATDescargaMateriales(context, result.get(0)) {
                                @Override
                                protected void onPostExecute(ArrayList<DataMaterial> descargados) {
                                    super.onPostExecute(descargados);
                                    try {
                                        final ArrayList<DataMaterial> listadoMaterial = descargados;

                                        if (listadoMaterial != null && listadoMaterial.size() > 0) {
                                            // Slot 0 holds a prompt so the spinner's initial
                                            // selection at position 0 is not a material. Material
                                            // k goes in slot k+1, so 3 materials found give an
                                            // array of length 4.
                                            final String[] opciones = new String[listadoMaterial.size() + 1];
                                            opciones[0] = "Seleccione:";
                                            for (int k = 0; k < listadoMaterial.size(); k++) {
                                                opciones[k + 1] = listadoMaterial.get(k).getCodigoInterno() + "-" + listadoMaterial.get(k).getDescripcion();
                                            }
                                            AlertDialog.Builder builder;
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                builder = new AlertDialog.Builder(ActivityMaterialesEgreso2.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                            } else {
                                                builder = new AlertDialog.Builder(ActivityMaterialesEgreso2.this);
                                            }

                                            LayoutInflater inflaterqr = getLayoutInflater();
                                            View view = inflaterqr.inflate(R.layout.alert_materiales_egreso_voice, null);
                                            final Spinner spMateriales = (Spinner) view.findViewById(R.id.sp_materiales_egreso_buscado);

                                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ActivityMaterialesEgreso2.this, R.layout.simple_dropdown_item_multiline, R.id.nameTextView, opciones) {
                                                @Override
                                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                                    View view;
                                                    // Position 0 is hidden in the dropdown as a
                                                    // zero-height, GONE TextView. super gets null in
                                                    // place of convertView so the hidden placeholder is
                                                    // never reused for a real row. Even positions are
                                                    // light grey and odd positions white.
                                                    if (position == 0) {
                                                        TextView tv = new TextView(getContext());
                                                        tv.setHeight(0);
                                                        tv.setVisibility(View.GONE);
                                                        view = tv;
                                                    } else {
                                                        view = super.getDropDownView(position, null, parent);

                                                        if (position % 2 == 0)
                                                            view.setBackgroundColor(Color.parseColor("#efefef"));
                                                        else
                                                            view.setBackgroundColor(Color.WHITE);
                                                    }
                                                    return view;
                                                }
                                            };
                                            spMateriales.setAdapter(spinnerArrayAdapter);

                                            final LinearLayout ll_Cantidad_Egreso = (LinearLayout) view.findViewById(R.id.ll_Materiales_Egreso_Cantidad);
                                            final ProgressBar pgbar=(ProgressBar)view.findViewById(R.id.pgEgresoVoice);

                                            spMateriales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    // i > 0 skips the automatic selection of position 0
                                                    // when the adapter is set. Position i maps to
                                                    // listadoMaterial.get(i-1), so position 1 is the
                                                    // first material found.
                                                    if (i > 0) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                pgbar.setVisibility(View.VISIBLE);
                                                                Toast.makeText(context.getApplicationContext(), "Cargando material el seleccionado.", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                        materialSeleccionado = listadoMaterial.get(i-1);
                                                        ll_Cantidad_Egreso.setVisibility(View.VISIBLE);

                                                        // The selector closes 500 ms later, while
                                                        // AlertEgreso opens right away below.
                                                        Handler handlerqr = new Handler();
                                                        handlerqr.postDelayed(new Runnable() {
                                                            public void run() {
                                                                alertSelectorMateriales.dismiss();
                                                            }
                                                        }, 500);

                                                        // Opens AlertEgreso with false and the chosen
                                                        // material. Its result arrives as a MaterialEgresado
                                                        // broadcast to mBRMaterialEgresado, registered on
                                                        // the next line.
                                                        new AlertEgreso(ActivityMaterialesEgreso2.this, false, materialSeleccionado);
                                                        LocalBroadcastManager.getInstance(context).registerReceiver(mBRMaterialEgresado, new IntentFilter("MaterialEgresado"));
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });
                                            builder.setTitle("Materiales encontrados");
                                            builder.setView(view);
                                            alertSelectorMateriales = builder.create();
                                            alertSelectorMateriales.show();

                                            // Opens the dropdown 100 ms after the dialog shows, so
                                            // the list of matches appears without an extra tap.
                                            Handler handlerqr = new Handler();
                                            handlerqr.postDelayed(new Runnable() {
                                                public void run() {
                                                    spMateriales.performClick();
                                                }
                                            }, 100);

                                        } else {
                                            Toast t = Toast.makeText(getApplicationContext(),
                                                    "No se han encontrado materiales",
                                                    Toast.LENGTH_SHORT);
                                            t.show();
                                        }
                                    } catch (NullPointerException n) {
                                        n.printStackTrace();
                                        Toast t = Toast.makeText(getApplicationContext(),
                                                "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.",
                                                Toast.LENGTH_SHORT);
                                        t.show();
                                    }
                                }
                            };
                            matbuscados.execute();
                        }
                    }
                } catch (Exception e) {
                    Toast t = Toast.makeText(getApplicationContext(),
                            "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.",
                            Toast.LENGTH_SHORT);
                    t.show();
                }

            }
        }
    }
    /**
     * An inner AsyncTask, so it reads idVenta, idOperario, context, dialogGuardado and
     * mMessageReceiver from the activity. The constructor builds the payload from the list it is
     * given. doInBackground sends a GET request and collects the response body into result.
     * onPostExecute then either reports an error or broadcasts GuardaMaterial with GUARDADOOK.
     */
    class ATGuardaMateriales extends AsyncTask<String, Integer, Boolean> {
        private String url;
        /**
         * The action and the extra key match mMessageReceiver's IntentFilter("GuardaMaterial") and
         * its getIntExtra("MENSAJE").
         */
        public static final String BRGUARDAMATERIAL="GuardaMaterial", MENSAJE="MENSAJE";
        public static final int GUARDADOOK=2;

        private URL URLObjeto;
        private static final String URLLOCAL="http://192.168.1.3/cargaweb/egreso_guardar.php?datos=",URLREMOTA="http://servidor-remoto.example:8006/cargaweb/egreso_guardar.php?datos=";
        private Context Contexto;
        private HttpURLConnection conn;
        private String charset="UTF-8";
        private StringBuilder result;
        private JSONArray jArrayArticulos,jsonArrayCantidades;

        /**
         * Produces one JSON object per pair of material and quantity index, with venta and
         * operarioTemp taken from the activity at construction time. For example, material A with
         * two quantity rows and B with one give 3 objects. An empty list gives "[]".
         */
        public ATGuardaMateriales(Context context, ArrayList<DataMaterial> listado){
            Contexto=context;
            if(RecursosBIA.isWifiAASA(Contexto)){
                url=URLLOCAL;
            }else{
                url=URLREMOTA;
            }
            jArrayArticulos=new JSONArray();
            jsonArrayCantidades=new JSONArray();
            for(int k=0;k<listado.size();k++)
            {
                JSONObject jsonArticulos= new JSONObject();
                for (int l=0;l<listado.get(k).getCantidades().size();l++){
                    JSONObject cantidadJsonObjests=new JSONObject();
                    Log.v("// BIA MOBILE //","Insertando nueva cantidad");
                    try {
                        cantidadJsonObjests.put("venta",idVenta);
                        cantidadJsonObjests.put("operarioTemp",idOperario);
                        cantidadJsonObjests.put("articulo",listado.get(k).getIdArticulo());
                        // Index l is also used on getPanioles and getUmid, so those lists must be
                        // at least as long as getCantidades, as getItem builds them.
                        cantidadJsonObjests.put("paniol",listado.get(k).getPanioles().get(l));
                        cantidadJsonObjests.put("cantidad",listado.get(k).getCantidades().get(l));
                        cantidadJsonObjests.put("um",listado.get(k).getUmid().get(l));
                        jArrayArticulos.put(cantidadJsonObjests);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            Log.v("// BIA MOBILE //","Cantidad JSON Object"+jArrayArticulos.length());
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Log.v("// BIA MOBILE //","URL a Subir: "+url+jArrayArticulos.toString());
                // The whole JSON array is appended after datos= in the query string of a GET
                // request.
                URLObjeto= new URL(url+jArrayArticulos.toString());
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                // 20-second connect timeout. A connection failure returns before result is
                // assigned, leaving it null.
                conn.setConnectTimeout(20000);
                conn.connect();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                // Leer la respuesta del servidor
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                result = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.disconnect(); //desconectar
            // Both paths return null; onPostExecute judges the outcome by result instead.
            return null;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Sin respuesta del servidor no se guardó nada: el listado queda para reintentar.
            if (result == null) {
                // On failure, the receiver registered at confirmation time is removed and the
                // progress dialog closed. The adapter list is not cleared, so the user can confirm
                // again.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
                dialogGuardado.dismiss();
                Toast.makeText(context, "Error al guardar el egreso. Vuelva a intentarlo.", Toast.LENGTH_LONG).show();
                return;
            }
            // Any response body, even an empty one, counts as success and starts the closing
            // sequence in mMessageReceiver.
            Intent i=new Intent(BRGUARDAMATERIAL);
            i.putExtra(MENSAJE,GUARDADOOK);

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
