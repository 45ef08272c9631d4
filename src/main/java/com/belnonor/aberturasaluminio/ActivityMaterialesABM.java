/*
 * Lets the user pick a material by QR scan, voice search or a text search box, then shows a server
 * page for that material in a WebView according to the action passed in the launching Intent
 * (consult, internal movement or entry). Each path rebuilds linkWeb from a base address plus a
 * page suffix plus an id or scanned code, and CargarWebView loads it. The loaded page calls back
 * into the activity through the object registered as HTMLOUT to set the selected material, reveal
 * the edit menu items, open the editor, start an entry or close the screen. The fields linkWeb,
 * idMaterialSeleccionado and accionRecibida are shared by every path. The options menu must exist
 * before mostrarMenu or ocultarMenu run, since both dereference menu_botonera.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesABM extends AppCompatActivity{
    /**
     * Action codes read from the "Accion" extra; they choose the window title, the first
     * navigation label and which page suffix is appended to the base address.
     */
    public static final int ACCION_CONSULTAR = 0;
    public static final int ACCION_MOV_INTERNO = 1;
    public static final int ACCION_INGRESO = 2;

    /**
     * Two base addresses; onCreate and cargarMaterial pick one from RecursosBIA.isWifiAASA, while
     * the QR handler picks one from the remembered wifiLocal flag.
     */
    private static final String WEBEXTMATERIALES = "http://materiales-server.example:8006/cargaweb/";
    private static final String WEBLOCALMATERIALES = "http://192.168.1.3/cargaweb/";
    /**
     * Each suffix ends in a query key, and the material id or scanned code is appended directly
     * after it; PAGINABUSCAR is appended in onCreate with nothing after it.
     */
    private static final String PAGINABUSCAR = "articulo_buscar.php?estado=";
    private static final String PAGINACONSULTAR = "articulo_consultar.php?id=";
    private static final String PAGINAINGRESO = "articulo_ingresar.php?id=";
    private static final String PAGINAMOVIMIENTO = "articulo_movimiento_interno.php?id=";
    /**
     * Keys expected in the JSON text of a scanned QR; descripcion and rubro must both appear as
     * substrings before the text is parsed, and codigo becomes the URL value.
     */
    private static final String JSON_DESCRIPCION= "descripcion";
    private static final String JSON_RUBRO= "rubro";
    private static final String JSON_CODIGO= "codigo";
    /**
     * Request codes that route results: REQUEST_CODE for the camera permission, REQUEST_FOR_RESULT
     * for the editor opened from the page, REQ_CODE_SPEECH_INPUT for voice recognition.
     */
    private static final int REQUEST_CODE = 100;
    private static final int REQUEST_FOR_RESULT = 200;
    private static final int REQ_CODE_SPEECH_INPUT = 1000;

    /**
     * Records which base was chosen so the QR handler can rebuild linkWeb without asking
     * isWifiAASA again.
     */
    boolean wifiLocal = false;

    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    /**
     * Current page address; it is reassigned to a base and then extended, and the WebViewClient
     * compares its host against each navigation.
     */
    String linkWeb;
    WebView wbMateriales;
    /**
     * Defaults to -1 when the extra is absent; -1 matches no case, so cargarMaterial then loads
     * the bare base address.
     */
    int accionRecibida;
    BottomNavigationView navigation;
    Button btMaterialesABMBuscar;
    EditText etMaterialesABMBuscar;
    LinearLayout llMaterialesABMBuscar;
    Activity Actividad;
    /**
     * Defaults to -1; any value of zero or below means no material is chosen and keeps the three
     * edit items hidden. Set by the spinner choice and by the page through botonera.
     */
    int idMaterialSeleccionado;
    DataMaterial materialSeleccionado;
    /**
     * Kept as a field because the spinner listener, registered before the dialog is created, has
     * to dismiss it.
     */
    AlertDialog alertSelectorMateriales;
    /**
     * Kept so onRequestPermissionsResult can start the camera on the scanner dialog's surface once
     * permission is granted.
     */
    SurfaceView sfcamaraQR;

    /**
     * The first item only returns true so it stays checked; QR and microphone switch back to the
     * WebView before opening the scanner or the recognizer. Every handled item calls reiniciaMenu
     * so item 0 is re-checked afterwards.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_materiales_listado:
                    return true;
                case R.id.menu_materiales_qr:
                    ocultarBuscarWeb();
                    MostrarDialogoCamara();
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_mic:
                    ocultarBuscarWeb();
                    promptSpeechInput();
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_web:
                    // When consulting, the web item shows the text search row; in the other modes
                    // it reloads whatever linkWeb currently holds.
                    if (accionRecibida==ACCION_CONSULTAR) mostrarBuscarWeb();
                    else CargarWebView();
                    reiniciaMenu();
                    return true;
            }
            return false;
        }
    };

    /**
     * Assigned in onCreateOptionsMenu; mostrarMenu and ocultarMenu read it, so they rely on the
     * options menu having been created.
     */
    private Menu menu_botonera;

    /**
     * After 3000 ms the first navigation item is checked again and, if no material is selected,
     * the edit items are hidden. The Handler is built on the UI thread here, so runOnUiThread runs
     * its body at once.
     */
    private void reiniciaMenu() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigation.getMenu().getItem(0).setChecked(true);
                        if(idMaterialSeleccionado<=0)ocultarMenu();
                    }
                });
            }

        }, 3000);
    }

    /**
     * Reads the extras, labels the title and first navigation item, registers the page bridge,
     * picks the base address and then takes one of three start paths. Example: Accion=2 and
     * IDMaterial=15 give base + "articulo_ingresar.php?id=15", loaded immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titulo;

        setContentView(R.layout.activity_materiales_abm);

        accionRecibida = getIntent().getIntExtra("Accion",-1);
        idMaterialSeleccionado = getIntent().getIntExtra("IDMaterial",-1);

        // titulo labels the first bottom navigation item; an unknown action leaves it empty.
        switch (accionRecibida){
            case ACCION_CONSULTAR:
                setTitle("Materiales - Buscar");
                titulo = "Mov. interno";
                setTitle("Materiales - Movimiento");
                break;
            case ACCION_MOV_INTERNO:
                setTitle("Materiales - Movimiento");
                titulo = "Mov. interno";
                break;
            case ACCION_INGRESO:
                setTitle("Materiales - Ingreso");
                titulo = "Ingreso...";
                break;
            default:
                titulo = "";
                break;
        }

        Actividad = this;
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.getMenu().getItem(0).setTitle(titulo);
        llMaterialesABMBuscar = (LinearLayout) findViewById(R.id.llMaterialesABMBuscar);
        etMaterialesABMBuscar = (EditText) findViewById(R.id.etMaterialesABMBuscar);
        btMaterialesABMBuscar = (Button) findViewById(R.id.btMaterialesABMBuscar);

        // Page scripts reach MyJavaScriptInterface under the name HTMLOUT, which needs JavaScript
        // enabled on the WebView.
        MyJavaScriptInterface jsInterface = new MyJavaScriptInterface(this);
        wbMateriales = (WebView) findViewById(R.id.wb_Materiales);
        wbMateriales.getSettings().setJavaScriptEnabled(true);
        wbMateriales.addJavascriptInterface(jsInterface, "HTMLOUT");


        if(RecursosBIA.isWifiAASA(this)){
            linkWeb = WEBLOCALMATERIALES;
            wifiLocal = true;
        }else{
            linkWeb = WEBEXTMATERIALES;
            wifiLocal = false;
        }

        // Entry with an id loads its page at once; consult with an id only shows the search row
        // and loads nothing; any other case appends the search suffix and opens the QR scanner.
        if(accionRecibida==ACCION_INGRESO && idMaterialSeleccionado>0){
            linkWeb += PAGINAINGRESO+idMaterialSeleccionado;
            CargarWebView();
        }
        else if(accionRecibida==ACCION_CONSULTAR && idMaterialSeleccionado>0){
            mostrarBuscarWeb();
        }
        else{
            // A later scan or list choice rebuilds linkWeb from the base, so this suffix is only
            // loaded if the web item reloads before that.
            linkWeb+=PAGINABUSCAR;
            MostrarDialogoCamara();
        }

    }

    /**
     * The search row and the WebView are shown alternately; showing the row also clears the typed
     * text.
     */
    private void mostrarBuscarWeb() {
        wbMateriales.setVisibility(View.GONE);
        llMaterialesABMBuscar.setVisibility(View.VISIBLE);
        etMaterialesABMBuscar.setText("");
    }
    private void ocultarBuscarWeb() {
        wbMateriales.setVisibility(View.VISIBLE);
        llMaterialesABMBuscar.setVisibility(View.GONE);
    }
    /**
     * Posted to the UI thread because botonera calls this from the WebView's JavaScript bridge
     * thread, not the main thread.
     */
    private void mostrarMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_botonera.findItem(R.id.menu_materiales_editar).setVisible(true);
                menu_botonera.findItem(R.id.menu_materiales_editarum).setVisible(true);
                menu_botonera.findItem(R.id.menu_materiales_preetiquetado).setVisible(true);
            }
        });
        Log.v("// BIA MOBILE //","Mostrando menu");
    }
    private void ocultarMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_botonera.findItem(R.id.menu_materiales_editar).setVisible(false);
                menu_botonera.findItem(R.id.menu_materiales_editarum).setVisible(false);
                menu_botonera.findItem(R.id.menu_materiales_preetiquetado).setVisible(false);
            }
        });
    }

    /**
     * Stores the menu for the show and hide helpers and hides the edit items when no id came in
     * the Intent. Example: launched from ingresar with IDMaterial=15, the items stay visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.materiales_abm_edit, menu);
        menu_botonera = menu;

        if(idMaterialSeleccionado <= 0) {
            ocultarMenu();
        }
        Log.v("// BIA MOBILE //","El menu se ha creado ->"+idMaterialSeleccionado);
        return true;
    }


    /**
     * Both edit items open ActivityMaterialesAgregar with the current id, editarum adding UM=true;
     * they use startActivity, so returning does not trigger the recreate that the page's editar
     * gets. Returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_materiales_editar:
                intent = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                intent.putExtra("IDMaterial",idMaterialSeleccionado);
                startActivity(intent);
                break;
            case R.id.menu_materiales_editarum:
                intent = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                intent.putExtra("IDMaterial",idMaterialSeleccionado);
                intent.putExtra("UM",true);
                startActivity(intent);
                break;
            case R.id.menu_materiales_preetiquetado:
                // Runs a function of the loaded page; with id 15 the URL is
                // "javascript:preetiquetar(15)".
                wbMateriales.loadUrl("javascript:preetiquetar("+idMaterialSeleccionado+")");
                break;
        }
        return true;
    }


    /**
     * Starts free-form recognition in the device locale; the phrase comes back to onActivityResult
     * under REQ_CODE_SPEECH_INPUT. Without a recognizer app a short toast is shown.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Diga el material a buscar");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),"No funciona",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful return from the editor opened by the page rebuilds the activity with
            // its original Intent extras.
            case REQUEST_FOR_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    recreate();
                }
                // sin break: continúa con el tratamiento del resultado de voz
            case REQ_CODE_SPEECH_INPUT:{
                // The speech branch needs a result Intent; a null data skips all processing.
                if (resultCode == RESULT_OK && null != data) {
                    try {
                        // Only the first recognized phrase is sent as search text.
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if(result!=null) {
                            // onPostExecute runs on the UI thread and separates outcomes: a
                            // non-empty list opens the picker, null reports an error and an empty
                            // list reports no matches.
                            ATDescargaMateriales atDescargaMateriales = new ATDescargaMateriales(getApplicationContext(), result.get(0).toString()) {
                                // Los materiales encontrados se muestran al terminar la descarga, sin esperarla
                                @Override
                                protected void onPostExecute(ArrayList<DataMaterial> listadoMaterial) {
                                    super.onPostExecute(listadoMaterial);
                                    if (listadoMaterial != null && listadoMaterial.size() > 0) {
                                        mostrarListadoMateriales(listadoMaterial);
                                    } else if (listadoMaterial == null) {
                                        Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "No se han encontrado materiales", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            try {
                                atDescargaMateriales.execute();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

        }
    }

    /**
     * Builds the labels with a placeholder at index 0, so label i+1 belongs to material i.
     * Example: two materials give three labels, and label 1 is "codigo - descripcion" of material
     * 0. The dropdown opens on its own 100 ms after the dialog appears.
     */
    private void mostrarListadoMateriales(final ArrayList<DataMaterial> listadoMaterial) {
        final String[] MATERIALES = new String[listadoMaterial.size()+1];
        MATERIALES[0] = "Seleccione:";
        for(int i=0;i<listadoMaterial.size();i++)
            MATERIALES[i+1] = listadoMaterial.get(i).getCodigoInterno()+" - "+
                    listadoMaterial.get(i).getDescripcion();

        AlertDialog.Builder alertDialog;
        // Lollipop and newer use a Holo light dialog theme without action bar; older versions use
        // the default theme.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
            alertDialog = new AlertDialog.Builder(Actividad, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        else
            alertDialog = new AlertDialog.Builder(Actividad);
        LayoutInflater li = getLayoutInflater();
        View alertBuscarMat = li.inflate(R.layout.alert_materiales_buscar_voice, null);

        final Spinner spMateriales = (Spinner) alertBuscarMat.findViewById(R.id.sp_materiales_material_buscado);
        ArrayAdapter<String> aaMateriales =
                new ArrayAdapter<String>(this,R.layout.simple_dropdown_item_multiline, R.id.nameTextView, MATERIALES){
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent) {


                        View view;

                        // The placeholder row is replaced by a zero-height, gone view, so it is
                        // absent from the open list while the closed spinner still shows
                        // "Seleccione:".
                        if (position == 0) {
                            // Oculta el texto "Seleccione:" en la lista desplegable
                            TextView tv = new TextView(getContext());
                            view = tv;
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                        }
                        else {
                            // A null convertView stops the placeholder's TextView from being
                            // recycled into a material row.
                            view = super.getDropDownView(position, null, parent);
                            // Rows alternate: position 1, the first material, is white and
                            // position 2 is light gray.
                            if (position%2 == 0)
                            {
                                // Set the item background color
                                view.setBackgroundColor(Color.parseColor("#efefef"));
                            }
                            else
                            {
                                // Set the alternate item background color
                                view.setBackgroundColor(Color.WHITE);
                            }
                        }



                        return view;
                    }
                };
        final LinearLayout llMaterialesBuscar = (LinearLayout) alertBuscarMat.findViewById(R.id.ll_Materiales_buscar);
        spMateriales.setAdapter(aaMateriales);


        // The spinner's initial selection of 0 also fires this listener and is ignored by the
        // position check; any later choice maps position minus one to the list, sets both
        // selection fields, loads the page and closes the dialog.
        spMateriales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position>0) {
                    materialSeleccionado = listadoMaterial.get(position - 1);
                    idMaterialSeleccionado = listadoMaterial.get(position - 1).getIdArticulo();
                    llMaterialesBuscar.setVisibility(View.VISIBLE);
                    cargarMaterial();
                    alertSelectorMateriales.dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Aceptar loads the page for whatever id is current when pressed; Cancelar only closes the
        // dialog.
        alertDialog.setTitle("Materiales encontrados");
        alertDialog
                .setView(alertBuscarMat)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        cargarMaterial();
                    }
                })

                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        }
                );
        // Stored before showing so the spinner listener can dismiss it.
        alertSelectorMateriales = alertDialog.create();
        alertSelectorMateriales.show();

        // Delayed so the spinner is attached to the visible dialog before its dropdown is opened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spMateriales.performClick();
            }
        },100);



    }

    /**
     * Rebuilds linkWeb from the base so suffixes from earlier loads do not pile up. Example:
     * consult with id 42 gives base + "articulo_consultar.php?id=42" and also hides the search
     * row.
     */
    private void cargarMaterial() {
        if(RecursosBIA.isWifiAASA(Actividad)){
            linkWeb = WEBLOCALMATERIALES;
            wifiLocal = true;
        }else{
            linkWeb = WEBEXTMATERIALES;
            wifiLocal = false;
        }
        switch (accionRecibida){
            case ACCION_CONSULTAR:
                linkWeb += PAGINACONSULTAR + idMaterialSeleccionado;
                ocultarBuscarWeb();
                break;
            case ACCION_MOV_INTERNO:
                linkWeb += PAGINAMOVIMIENTO + idMaterialSeleccionado;
                break;
            case ACCION_INGRESO:
                linkWeb += PAGINAINGRESO + idMaterialSeleccionado;
                break;
        }

        CargarWebView();
    }


    /**
     * A new QR-only detector and camera source are built on every call, with a 2048x1536 preview
     * request and autofocus. The camera starts when the dialog's surface is created, or after the
     * permission is granted; detections arrive off the UI thread and only a matching payload is
     * handled on it.
     */
    private void MostrarDialogoCamara() {
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        cameraSource = new CameraSource
                .Builder(this, barcodeDetector)
                .setRequestedPreviewSize(2048, 1536)
                .setAutoFocusEnabled(true)
                .build();

        AlertDialog.Builder alertDialog;
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
            alertDialog = new AlertDialog.Builder(Actividad, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        else
            alertDialog = new AlertDialog.Builder(Actividad);
        LayoutInflater li = getLayoutInflater();
        View alertCamara = li.inflate(R.layout.alert_materialesabm_qrscanner, null);
        // Cancelar frees the detector and stops the camera.
        alertDialog.setView(alertCamara).setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        barcodeDetector.release();
                        cameraSource.stop();
                    }
                });

        final AlertDialog qrAlert = alertDialog.create();

        qrAlert.show();

        sfcamaraQR = (SurfaceView) alertCamara.findViewById(R.id.sf_CamaraQR);
        final TextView tvDescripcion = (TextView) alertCamara.findViewById(R.id.tv_MaterialesABM_Descripción);
        final TextView tvRubro = (TextView) alertCamara.findViewById(R.id.tv_MaterialesABM_Rubro);
        sfcamaraQR.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {

                    // Without camera permission, asks for it and returns;
                    // onRequestPermissionsResult then starts the camera.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Actividad, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE);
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
                // Stops the camera when the surface goes away, for example when the dialog is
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
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detected code is read.
                if(barcodes.size()!=0) {
                    final String result = barcodes.valueAt(0).displayValue;
                    // Codes lacking either key are skipped and scanning continues with the next
                    // frames.
                    if(result.contains(JSON_DESCRIPCION) && result.contains(JSON_RUBRO)){
                        Actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject respJSON = new JSONObject(result);
                                    tvDescripcion.setText(respJSON.getString(JSON_DESCRIPCION));
                                    tvRubro.setText(respJSON.getString(JSON_RUBRO));
                                    // getString throws JSONException for a missing codigo, which
                                    // is caught below and leaves the camera running.
                                    final String codigoEscaneado = respJSON.getString(JSON_CODIGO);

                                    // Stopped and released at once so no further detections arrive
                                    // after a match.
                                    cameraSource.stop();
                                    barcodeDetector.release();

                                    MediaPlayer mp = MediaPlayer.create(Actividad, R.raw.camara);
                                    mp.start();
                                    if(wifiLocal){
                                        linkWeb = WEBLOCALMATERIALES;
                                    }else{
                                        linkWeb = WEBEXTMATERIALES;
                                    }
                                    // With an unknown action no suffix is added and the code is
                                    // appended straight to the base.
                                    switch (accionRecibida){
                                        case ACCION_CONSULTAR:
                                            linkWeb += PAGINACONSULTAR;
                                            break;
                                        case ACCION_MOV_INTERNO:
                                            linkWeb += PAGINAMOVIMIENTO;
                                            break;
                                        case ACCION_INGRESO:
                                            linkWeb += PAGINAINGRESO;
                                            break;
                                    }
                                    // Example: consult with scanned codigo "1234" gives base +
                                    // "articulo_consultar.php?id=1234".
                                    linkWeb += codigoEscaneado;

                                    CargarWebView();

                                    // The dialog stays open 2000 ms so the parsed description and
                                    // rubro remain visible.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            qrAlert.dismiss();
                                        }
                                    }, 2000);



                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    private void CargarWebView(){
        Toast.makeText(this,"Cargando. Aguarde por favor...", Toast.LENGTH_LONG).show();
        wbMateriales.getSettings().setJavaScriptEnabled(true);

        // With a matching host the method returns false and the WebView loads the page; a link to
        // another host returns true and is not loaded. The host is read from linkWeb at the moment
        // of the click.
        wbMateriales.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Solo se navega dentro del servidor de la empresa, el unico que puede usar HTMLOUT
                return !Uri.parse(linkWeb).getHost().equals(Uri.parse(url).getHost());
            }
        });

        // The zoom depends on screen height in pixels: under 1000 gives 130, under 2000 gives 170,
        // else 300; a 1920-pixel screen gets 170.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int device_lenght = metrics.heightPixels;
        if(device_lenght<1000)wbMateriales.setInitialScale(130);
        else if(device_lenght<2000)wbMateriales.setInitialScale(170);
        else wbMateriales.setInitialScale(300);

        wbMateriales.loadUrl(linkWeb);
    }

    /**
     * Methods exposed to page scripts as HTMLOUT; they run on the WebView's bridge thread, so UI
     * changes go through runOnUiThread as in mostrarMenu.
     */
    class MyJavaScriptInterface {
        Context mContext;

        public MyJavaScriptInterface(Context context) {
            mContext = context;
        }

        /**
         * Stores the page's material id, so later menu actions use it, and reveals the three edit
         * items.
         */
        @JavascriptInterface
        public void botonera(final int idMaterial) {
            idMaterialSeleccionado = idMaterial;
            mostrarMenu();
        }

        /**
         * Opens the editor for a result; on RESULT_OK onActivityResult recreates this activity.
         */
        @JavascriptInterface
        public void editar(final int idMaterial) {
            Intent intent = new Intent(ActivityMaterialesABM.this, ActivityMaterialesAgregar.class);
            intent.putExtra("IDMaterial",idMaterial);
            ActivityMaterialesABM.this.startActivityForResult(intent,REQUEST_FOR_RESULT);
        }

        /**
         * Starts a new instance of this activity in entry mode, which onCreate loads at once
         * because the id is positive.
         */
        @JavascriptInterface
        public void ingresar(final int idMaterial) {
            Intent intent = new Intent(ActivityMaterialesABM.this, ActivityMaterialesABM.class);
            intent.putExtra("IDMaterial",idMaterial);
            intent.putExtra("Accion",ACCION_INGRESO);
            startActivity(intent);
        }

        @JavascriptInterface
        public void cerrar() {
            Actividad.finish();
        }


    }

    /**
     * Only the first grant result is checked; sfcamaraQR belongs to the most recently opened
     * scanner dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Con el permiso concedido se inicia la camara, como al crearse la superficie
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(sfcamaraQR.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void cargarMaterialWeb() {

    }
}
