/*
 * Records the arrival of one material into up to four storage locations (pañoles), each with its
 * own quantity and unit of measure, then spreads the total over open purchase orders before
 * sending it to a server. A material is picked by QR scan, voice search or text search.
 * iniciarDescarga then starts five background downloads whose answers come back as local
 * broadcasts; their receivers fill shared fields and set the flags paniolesOk, unidadesOk and
 * paniolesActualesOK. Only when all three flags are true does finalizarCarga bind the quantity
 * rows and their listeners. Continuar converts every row to the base unit, asignarOC matches that
 * total against orders through AdapterListadoOC, ATGuardaMateriales sends it, and brGuardado
 * closes the screen on success.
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;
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
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesIngreso extends AppCompatActivity {

    /**
     * Same object as contexto, typed as Activity for the calls that need one: dialog builders, the
     * permission request, the keyboard helper and runOnUiThread from the barcode detector.
     */
    Activity activity;
    /**
     * Labels "codigo-descripcion" built in finalizarCarga index for index with listadoPanioles, so
     * a position chosen in a popup also indexes the pañol itself; cargarPanioles relies on both
     * lists having the same length.
     */
    ArrayList<String> listadoPanBT;
    /**
     * Units of measure of the current material, filled by mBRFactoresRecibidos; each factor
     * converts a quantity in that unit to the base unit, the one whose factor is 1.
     */
    ArrayList<DataUnidadMedida> listadoUM;
    /**
     * Every pañol, deduplicated by codigo, from the download started with article 0; the four row
     * pickers choose from it and the ids sent on save come from it.
     */
    ArrayList<DataPaniol> listadoPanioles;
    /**
     * Starts empty so asignarOC and AdapterListadoOC can run even when the order download fails;
     * brOrdenesCompra replaces it only on a successful answer.
     */
    ArrayList<DataOrdenCompra> listadoOC = new ArrayList<>();
    Context contexto;
    ImageView ivMaterialesABMVerImagen;
    ProgressBar pbMaterialesABMVerCargandoImagen;
    TextView tvMaterialesABMVerNombre;
    TextView tvMaterialesABMVerRubro;
    TextView tvMaterialesABMVerEstado;
    LinearLayout llMaterialesABMBuscar;
    LinearLayout llMaterialesABMVer;
    EditText etMaterialesABMBuscar;
    Button btMaterialesABMBuscar;
    /**
     * Becomes true once the current pañoles of the selected article have arrived, or their
     * download failed; together with paniolesOk and unidadesOk it gates finalizarCarga.
     */
    boolean paniolesActualesOK = false;
    LinearLayout llMaterialesIngresoP1;
    LinearLayout llMaterialesIngresoP2;
    LinearLayout llMaterialesIngresoP3;
    LinearLayout llMaterialesIngresoP4;
    ImageButton ibEliminaP1;
    ImageButton ibEliminaP2;
    ImageButton ibEliminaP3;
    ImageButton ibEliminaP4;
    Button btIngresoP1;
    Button btIngresoP2;
    Button btIngresoP3;
    Button btIngresoP4;
    Button btIngresoUM1;
    Button btIngresoUM2;
    Button btIngresoUM3;
    Button btIngresoUM4;
    Button btContinuar;
    ImageButton ibIngresoMenos1;
    ImageButton ibIngresoMenos2;
    ImageButton ibIngresoMenos3;
    ImageButton ibIngresoMenos4;
    ImageButton ibIngresoMas1;
    ImageButton ibIngresoMas2;
    ImageButton ibIngresoMas3;
    ImageButton ibIngresoMas4;
    EditText etIngresoCant1;
    EditText etIngresoCant2;
    EditText etIngresoCant3;
    EditText etIngresoCant4;
    Button btAgregarPaniol;
    TextView tvDescripcion;
    TextView tvRubro;

    /**
     * Kept so the spinner's selection listener can close the dialog that contains it.
     */
    AlertDialog alertSelectorMateriales;
    /**
     * The material being entered. onCreate fills it from intent extras, while mBRImagenRecibida
     * and the search picker replace it with a new instance, so units and pañoles set on it belong
     * to whichever instance is current at that moment.
     */
    DataMaterial materialSeleccionado;
    /**
     * -1 means no material yet, which makes onCreate open the QR camera; a QR scan or a search
     * pick overwrites it before the downloads start.
     */
    int idMaterialSeleccionado;
    /**
     * A RESULT_OK returned for this request code makes onActivityResult recreate the activity.
     */
    private static final int REQUEST_FOR_RESULT = 200;
    /**
     * Identifies the speech recognizer result in onActivityResult.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 1000;
    /**
     * Request code of the camera permission; onRequestPermissionsResult starts the camera only for
     * this code.
     */
    private static final int REQUEST_CODE = 100;
    BottomNavigationView navigation;
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    SurfaceView sfCamara;

    /**
     * Set by the pañol and factor receivers and all cleared by reiniciarBusqueda, so a new search
     * waits again for fresh broadcasts before finalizarCarga runs.
     */
    boolean paniolesOk;
    boolean unidadesOk;
    boolean imagenOk;

    /**
     * Index into listadoPanioles and listadoPanBT of the pañol chosen in each of the four rows;
     * reiniciarPanioles sets them to 0, and cargarPanioles or the row pickers move them.
     */
    int posicionP1;
    int posicionP2;
    int posicionP3;
    int posicionP4;
    /**
     * Index into listadoUM of each row's current unit; they start at posicionUMBase, and each unit
     * picker reads its old value to convert the typed quantity before updating it.
     */
    int posicionUM1;
    int posicionUM2;
    int posicionUM3;
    int posicionUM4;
    /**
     * Size of the material's pañol list at the last redraw; at four the add button is hidden.
     */
    int cantPaniolesMostrados;
    /**
     * Index and description of the unit with factor 1, found in finalizarCarga; the description
     * goes into every unit label and the index picks the unit id sent on save.
     */
    int posicionUMBase;
    String textoUnidadBase;

    /**
     * Created when the entry is accepted in asignarOC, then updated step by step and dismissed by
     * brGuardado.
     */
    ProgressDialog dialogGuardado;

    /**
     * cantidadAsignada is the saldo sum of the orders currently selected; cantidadSinAsignar is
     * the remainder frozen by the "sin asignar" checkbox. Both are reset at each asignarOC, and
     * accepting needs their sum to reach the total.
     */
    double cantidadAsignada;
    double cantidadSinAsignar;

    /**
     * Three seconds after a search mode starts, the first navigation item is checked again, so the
     * QR, voice and web entries act as one-shot actions instead of staying selected.
     */
    private void reiniciaMenu(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMaterialesIngreso.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigation.getMenu().getItem(0).setChecked(true);
                    }
                });
            }
        }, 3000);
    }


    /**
     * The first item returns true and does nothing; each of the other three clears the pañol rows,
     * opens its search mode and schedules reiniciaMenu. Unknown ids return false, so they are not
     * shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_materiales_listado:
                    return true;
                // The search box is hidden first because the scan replaces any typed search.
                case R.id.menu_materiales_qr:
                    ocultarBuscarWeb();
                    reiniciarPanioles();
                    MostrarDialogoCamara();
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_mic:
                    ocultarBuscarWeb();
                    reiniciarPanioles();
                    promptSpeechInput();
                    reiniciaMenu();
                    return true;
                // Only this mode leaves the search box visible; mostrarBuscarWeb shows it through
                // reiniciarBusqueda.
                case R.id.menu_materiales_web:
                    reiniciarPanioles();
                    mostrarBuscarWeb();
                    reiniciaMenu();
                    return true;
            }
            return false;
        }

    };

    /**
     * Receives the "BRMATERIAL" broadcast of the text search started by the search button. A list,
     * even an empty one, opens the picker dialog; a missing list means the download failed and
     * only a toast is shown.
     */
    private BroadcastReceiver mBReceiverMaterial = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<DataMaterial> listado = (ArrayList<DataMaterial>)intent.getSerializableExtra("ArrayMateriales");
            if(listado != null) {
                mostrarListadoMateriales(listado);
            } else {
                Toast.makeText(context, "Error al buscar los materiales. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
            }

            // Unregistering after one message keeps one registration per search; the search button
            // registers it again each time, and onDestroy unregisters it again, which
            // LocalBroadcastManager ignores when it is no longer registered.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBReceiverMaterial);
        }
    };

    /**
     * On a successful answer the material is rebuilt from the broadcast extras and its image is
     * loaded from the stored path; in either case mostrarMaterial then shows the panel, so a
     * failed image download still shows the earlier data.
     */
    private BroadcastReceiver mBRImagenRecibida = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo la imagen");
            if(intent.getBooleanExtra("resultado",false)){
                materialSeleccionado = new DataMaterial(intent);
                materialSeleccionado.setImangenDesdeRuta();
                ivMaterialesABMVerImagen.setImageDrawable(materialSeleccionado.getImagen());
                ivMaterialesABMVerImagen.setVisibility(View.VISIBLE);
                // mostrarMaterial, called just below, overwrites this text with "codigo -
                // descripcion".
                tvMaterialesABMVerNombre.setText(materialSeleccionado.getDescripcion());
                tvMaterialesABMVerRubro.setText(materialSeleccionado.getRubro());

            }

            mostrarMaterial();

            // Unregister inmediatamente el receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRImagenRecibida);
        }
    };

    /**
     * On success it stores the unit list both here and on the material and marks unidadesOk. On
     * failure it hides the progress bar and leaves unidadesOk false, so finalizarCarga does not
     * run for this material until a new search.
     */
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los factores");
            if(intent.getBooleanExtra("resultado",false)){
                unidadesOk = true;
                Bundle args = intent.getBundleExtra("FACTORES");
                listadoUM = (ArrayList<DataUnidadMedida>)args.getSerializable("FACTORES");
                materialSeleccionado.setUnidadesMedida(listadoUM);

            }else{
                Toast.makeText(context,"Error al recibir las unidades de medida para este artículo.",Toast.LENGTH_LONG).show();
                pbMaterialesABMVerCargandoImagen.setVisibility(View.GONE);
            }

            // The same three-flag test sits in the pañol receiver because the broadcasts can
            // arrive in any order; whichever receiver completes the set triggers finalizarCarga.
            if(paniolesOk && unidadesOk && paniolesActualesOK){
                finalizarCarga();
            }

            // Unregister inmediatamente el receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRFactoresRecibidos);
        }
    };

    /**
     * One receiver serves both pañol downloads started by iniciarDescarga: an ARTICULO extra above
     * 0 marks the article's current pañoles, while 0 or no extra marks the full list. Both lists
     * drop repeated codigos and keep the first occurrence; for example codes A, B, A give A, B.
     */
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los panioles");
            if(intent.getBooleanExtra("resultado",false)){
                Bundle args = intent.getBundleExtra("PANIOLES");
                ArrayList<DataPaniol> listado = (ArrayList<DataPaniol>)args.getSerializable("PANIOLES");
                // A successful but empty answer sets neither flag, so the load waits for another
                // broadcast to complete it.
                if(listado.size() > 0){
                    if(intent.getIntExtra("ARTICULO",0)>0){
                        ArrayList<DataPaniol> listadoPaniolesNuevo = new ArrayList<>();
                        for(int i = 0;i<listado.size();i++){
                            DataPaniol recibido = listado.get(i);
                            boolean yaesta = false;
                            // The inner scan compares the new entry with every kept one; yaesta
                            // can only turn true, so any single match excludes it.
                            for(int j = 0;j<listadoPaniolesNuevo.size();j++){
                                if(listadoPaniolesNuevo.get(j).getCodigo().equals(recibido.getCodigo())){
                                    yaesta = true;
                                }else{
                                    Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                                }
                            }//Termina el for que busca si ya esta en la lista
                            if(!yaesta){
                                Log.v("// BIA MOBILE //",
                                        "Recibido el paniol : "+recibido.getDescripcion() + " - Stock: "+ recibido.getStock());
                                listadoPaniolesNuevo.add(recibido);
                            }

                        }
                        // This list becomes the rows drawn by cargarPanioles, entry k on row k+1,
                        // and the row pickers later overwrite its entries by index.
                        materialSeleccionado.setListadopanioles(listadoPaniolesNuevo);
                        paniolesActualesOK = true;
                        Log.v("// BIA MOBILE //","RECIBIENDO LOS PANIOLES ACTUALES");
                    }else{
                        // Rebuilt from scratch, so a second full-list broadcast replaces the first
                        // instead of adding to it.
                        listadoPanioles = new ArrayList<>();
                        for(int i = 0;i<listado.size();i++){
                            DataPaniol recibido = listado.get(i);
                            boolean yaesta = false;
                            for(int j = 0;j<listadoPanioles.size();j++){
                                if(listadoPanioles.get(j).getCodigo().equals(recibido.getCodigo())){
                                    yaesta = true;
                                }else{
                                    Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                                }
                            }//Termina el for que busca si ya esta en la lista
                            if(!yaesta){
                                listadoPanioles.add(recibido);
                            }

                        }
                        Log.v("// BIA MOBILE //","RECIBIENDO TODOS LOS PANIOLES");
                        paniolesOk = true;
                    }
                }

            }else{
                Log.v("// BIA MOBILE //","Error en la busqueda de panioles");
                // A failed current-pañol download still counts as done, which lets the screen load
                // with no preassigned pañoles; a failed full list leaves paniolesOk false and
                // finalizarCarga waiting.
                if(intent.getIntExtra("ARTICULO",0)>0){
                    paniolesActualesOK = true;
                    Log.v("// BIA MOBILE //","No hay panioles para este artículo");
                }
            }

            if(paniolesOk && unidadesOk && paniolesActualesOK){
                finalizarCarga();
            }

            // The receiver stays registered until both pañol answers have arrived, since removing
            // it after the first would lose the second.
            if(paniolesActualesOK && paniolesOk){
                // Unregister inmediatamente el receiver
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRPaniolesRecibidos);
            }

        }
    };

    /**
     * On success the order list is replaced. In every case Continuar becomes visible, so the
     * button appears only after the order download has answered.
     */
    private BroadcastReceiver brOrdenesCompra = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("resultado",false)) {
                Bundle args = intent.getBundleExtra("ORDENESCOMPRA");
                listadoOC = (ArrayList<DataOrdenCompra>) args.getSerializable("ORDENESCOMPRA");
            }
            btContinuar.setVisibility(View.VISIBLE);
            LocalBroadcastManager.getInstance(contexto).unregisterReceiver(brOrdenesCompra);

        }
    };

    /**
     * Turns the material panel off and on again, which requests a new layout of it after the rows
     * change visibility.
     */
    private void refreshLayout(){
        llMaterialesABMVer.setVisibility(View.GONE);
        llMaterialesABMVer.setVisibility(View.VISIBLE);
    }

    /**
     * Reads IDMaterial from the launching intent: -1 opens the QR scanner at once, while any other
     * id takes the optional Nombre, Estado and Rubro extras as a preview and starts the downloads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_ingreso);

        // Set before any listener or receiver is created, since all of them read these fields.
        contexto = this;
        activity = this;
        materialSeleccionado = new DataMaterial();

        //Leo el id enviado por activity anterior, si es -1 inicia la cámara, sino continua en la ejecución.
        idMaterialSeleccionado = getIntent().getIntExtra("IDMaterial",-1);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // The first menu item keeps no title; it only serves as the resting selection restored by
        // reiniciaMenu.
        navigation.getMenu().getItem(0).setTitle("");

        //Inicializo componentes
        llMaterialesABMBuscar = (LinearLayout) findViewById(R.id.llMaterialesABMBuscar);
        etMaterialesABMBuscar = (EditText) findViewById(R.id.etMaterialesABMBuscar);
        btMaterialesABMBuscar = (Button) findViewById(R.id.btMaterialesABMBuscar);
        btContinuar = (Button)findViewById(R.id.btMaterialesIngresoContinuar);


        // Deletes the image file of the previous material, if any, then registers the receiver
        // before starting the task so its broadcast cannot arrive unheard.
        btMaterialesABMBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(materialSeleccionado.getImagenruta()!=null && materialSeleccionado.getImagenruta().length()>0){
                    File imgfile = new File(materialSeleccionado.getImagenruta());
                    imgfile.delete();
                }
                // Registered through the application context while the receiver unregisters with
                // its own; LocalBroadcastManager.getInstance keeps one instance per process, so
                // both calls reach the same registry.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBReceiverMaterial, new IntentFilter("BRMATERIAL"));
                ATDescargaMateriales descargaMaterial = new ATDescargaMateriales(contexto,etMaterialesABMBuscar.getText().toString());
                descargaMaterial.execute();
                RecursosBIA.hideKeyboard(activity);
            }
        });
        ivMaterialesABMVerImagen = (ImageView) findViewById(R.id.ivMaterialesVerImagen);
        pbMaterialesABMVerCargandoImagen = (ProgressBar) findViewById(R.id.pbMaterialesVerImagen);
        // Looked up a second time with the same id, which yields the same view.
        llMaterialesABMBuscar = (LinearLayout) findViewById(R.id.llMaterialesABMBuscar);
        llMaterialesABMVer = (LinearLayout)findViewById(R.id.llMaterialesABMVer);
        tvMaterialesABMVerNombre = (TextView)findViewById(R.id.tvMaterialesVerNombre);
        tvMaterialesABMVerRubro = (TextView)findViewById(R.id.tvMaterialesVerRubro);
        tvMaterialesABMVerEstado = (TextView)findViewById(R.id.tvMaterialesVerEstado);

        //Si el id es -1 muestro la cámara de inmediato, sino lo inicio ahora.
        if(idMaterialSeleccionado==-1) {
            // No id was passed, so a material has to be scanned first; the downloads then start
            // from the QR processor.
            MostrarDialogoCamara();
        }else {
            if (getIntent().hasExtra("Nombre")) {
                materialSeleccionado.setDescripcion(getIntent().getStringExtra("Nombre"));
                materialSeleccionado.setEstado(getIntent().getIntExtra("Estado", 0));
                materialSeleccionado.setRubro(getIntent().getStringExtra("Rubro"));
            }

            //Busco el material ahora
            iniciarDescarga();
        }
    }

    /**
     * Puts the screen back into search state. It hides the image and panel, shows the progress bar
     * for the next load, empties the text, and clears all load flags so finalizarCarga waits for
     * new answers. The add-pañol button exists only after finalizarCarga has run once, hence the
     * null checks.
     */
    private void reiniciarBusqueda(){
        ivMaterialesABMVerImagen.setVisibility(View.GONE);
        pbMaterialesABMVerCargandoImagen.setVisibility(View.VISIBLE);
        llMaterialesABMVer.setVisibility(View.GONE);
        llMaterialesABMBuscar.setVisibility(View.VISIBLE);
        etMaterialesABMBuscar.setText("");
        if(btAgregarPaniol!=null) {
            btAgregarPaniol.setVisibility(View.GONE);
        }
        if(btContinuar!=null) {
            btContinuar.setVisibility(View.GONE);
        }
        paniolesOk = false;
        unidadesOk = false;
        imagenOk = false;
        paniolesActualesOK = false;
    }

    /**
     * Hides the four rows and resets their pañol positions to 0; the rows are bound only in
     * finalizarCarga, so before that the null checks skip them.
     */
    private void reiniciarPanioles(){
        if(llMaterialesIngresoP1!=null) {
            llMaterialesIngresoP1.setVisibility(View.GONE);
        }
        if(llMaterialesIngresoP2!=null) {
            llMaterialesIngresoP2.setVisibility(View.GONE);
        }
        if(llMaterialesIngresoP3!=null) {
            llMaterialesIngresoP3.setVisibility(View.GONE);
        }
        if(llMaterialesIngresoP4!=null) {
            llMaterialesIngresoP4.setVisibility(View.GONE);
        }
        posicionP1 = posicionP2 = posicionP3 = posicionP4 = 0;
    }

    /**
     * The panel is hidden here and again inside reiniciarBusqueda, which also shows the search
     * box.
     */
    private void mostrarBuscarWeb(){
        //Oculto el RL ver material y muestro buscar desde la web
        llMaterialesABMVer.setVisibility(View.GONE);
        reiniciarBusqueda();
    }

    private void ocultarBuscarWeb(){
        llMaterialesABMBuscar.setVisibility(View.GONE);
    }

    /**
     * Shows the material panel with "codigo - descripcion", a state label and the rubro. States 0
     * to 3 have labels; any other value leaves the previous text in place.
     */
    private void mostrarMaterial(){
        ocultarBuscarWeb();
        llMaterialesABMVer.setVisibility(View.VISIBLE);
        tvMaterialesABMVerNombre.setText(materialSeleccionado.getCodigoInterno()+" - "+materialSeleccionado.getDescripcion());




        switch(materialSeleccionado.getEstado()){
            case 0: {
                tvMaterialesABMVerEstado.setText("SIN ESTADO");
            }break;
            case 1: {
                tvMaterialesABMVerEstado.setText("PREETIQUETADO");
            }
            break;
            case 2: {
                tvMaterialesABMVerEstado.setText("ETIQUETADO");
            }
            break;
            case 3: {
                tvMaterialesABMVerEstado.setText("INVENTARIADO");
            }
            break;
        }
        tvMaterialesABMVerRubro.setText(materialSeleccionado.getRubro());
        tvMaterialesABMVerRubro.setVisibility(View.VISIBLE);


    }

    /**
     * Runs when units, all pañoles and the article's current pañoles have arrived. It binds the
     * row views, builds the pañol labels, finds the base unit, and wires each row's pickers and
     * plus/minus buttons plus the add and Continuar buttons. It finally draws the rows through
     * cargarPanioles. A new search runs it again, and each listener is replaced.
     */
    private void finalizarCarga(){
        Log.v("// BIA MOBILE //","FINALIZANDO LA CARGA");
        Log.v("// BIA MOBILE //","-------------------");
        Log.v("// BIA MOBILE //","Inicia muestra de pañoles");
        // Hides the progress bar now that all data has arrived.
        pbMaterialesABMVerCargandoImagen.setVisibility(View.GONE);

        llMaterialesIngresoP1 = (LinearLayout)findViewById(R.id.llMaterialesIngresoP1);
        llMaterialesIngresoP2 = (LinearLayout)findViewById(R.id.llMaterialesIngresoP2);
        llMaterialesIngresoP3 = (LinearLayout)findViewById(R.id.llMaterialesIngresoP3);
        llMaterialesIngresoP4 = (LinearLayout)findViewById(R.id.llMaterialesIngresoP4);
        ibEliminaP1 = (ImageButton) findViewById(R.id.ibMaterialesIngresoEliminarPaniol1);
        ibEliminaP2 = (ImageButton) findViewById(R.id.ibMaterialesIngresoEliminarPaniol2);
        ibEliminaP3 = (ImageButton) findViewById(R.id.ibMaterialesIngresoEliminarPaniol3);
        ibEliminaP4 = (ImageButton) findViewById(R.id.ibMaterialesIngresoEliminarPaniol4);
        btIngresoP1 = (Button) findViewById(R.id.btMaterialesIngresoPaniol1);
        btIngresoP2 = (Button) findViewById(R.id.btMaterialesIngresoPaniol2);
        btIngresoP3 = (Button) findViewById(R.id.btMaterialesIngresoPaniol3);
        btIngresoP4 = (Button) findViewById(R.id.btMaterialesIngresoPaniol4);
        btIngresoUM1 = (Button)findViewById(R.id.btMaterialesIngresoUM1);
        btIngresoUM2 = (Button)findViewById(R.id.btMaterialesIngresoUM2);
        btIngresoUM3 = (Button)findViewById(R.id.btMaterialesIngresoUM3);
        btIngresoUM4 = (Button)findViewById(R.id.btMaterialesIngresoUM4);
        ibIngresoMenos1 = (ImageButton)findViewById(R.id.btMaterialesIngresoMenos1);
        ibIngresoMenos2 = (ImageButton)findViewById(R.id.btMaterialesIngresoMenos2);
        ibIngresoMenos3 = (ImageButton)findViewById(R.id.btMaterialesIngresoMenos3);
        ibIngresoMenos4 = (ImageButton)findViewById(R.id.btMaterialesIngresoMenos4);
        ibIngresoMas1 = (ImageButton)findViewById(R.id.btMaterialesIngresoMas1);
        ibIngresoMas2 = (ImageButton)findViewById(R.id.btMaterialesIngresoMas2);
        ibIngresoMas3 = (ImageButton)findViewById(R.id.btMaterialesIngresoMas3);
        ibIngresoMas4 = (ImageButton)findViewById(R.id.btMaterialesIngresoMas4);
        etIngresoCant1 = (EditText)findViewById(R.id.etMaterialesIngresoCantidad1);
        etIngresoCant2 = (EditText)findViewById(R.id.etMaterialesIngresoCantidad2);
        etIngresoCant3 = (EditText)findViewById(R.id.etMaterialesIngresoCantidad3);
        etIngresoCant4 = (EditText)findViewById(R.id.etMaterialesIngresoCantidad4);
        btAgregarPaniol = (Button)findViewById(R.id.btMaterialesIngresoAgregarPaniol);

        // Built fresh on every load; entry i describes listadoPanioles entry i.
        listadoPanBT = new ArrayList<>();
        for(int i = 0;i<listadoPanioles.size();i++){
            listadoPanBT.add(listadoPanioles.get(i).getCodigo()+"-"+listadoPanioles.get(i).getDescripcion());
        }

        // Row 1 picker: the chosen index sets the label, posicionP1 and slot 0 of the material's
        // pañol list, so cargarPanioles redraws the same choice when another row is added.
        btIngresoP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btIngresoP1.setText(listadoPanBT.get(position));
                        posicionP1 = position;
                        //La fila guarda el pañol elegido, para mostrarlo al recargar las filas.
                        materialSeleccionado.getListadopanioles().set(0, listadoPanioles.get(position));
                    }
                };
                // The callback is handed to the SpinnerWindow constructor, and showSpinner then
                // lists the pañol labels.
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        // Same picker for row 2, writing slot 1 of the material's list.
        btIngresoP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btIngresoP2.setText(listadoPanBT.get(position));
                        posicionP2 = position;
                        //La fila guarda el pañol elegido, para mostrarlo al recargar las filas.
                        materialSeleccionado.getListadopanioles().set(1, listadoPanioles.get(position));
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        // Same picker for row 3, writing slot 2.
        btIngresoP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btIngresoP3.setText(listadoPanBT.get(position));
                        posicionP3 = position;
                        //La fila guarda el pañol elegido, para mostrarlo al recargar las filas.
                        materialSeleccionado.getListadopanioles().set(2, listadoPanioles.get(position));
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });

        // Same picker for row 4, writing slot 3; row 4 is visible only when the list has a fourth
        // entry, so the slot it writes exists.
        btIngresoP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btIngresoP4.setText(listadoPanBT.get(position));
                        posicionP4 = position;
                        //La fila guarda el pañol elegido, para mostrarlo al recargar las filas.
                        materialSeleccionado.getListadopanioles().set(3, listadoPanioles.get(position));
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });

        final ArrayList<String> listadoUMBT = new ArrayList<>();
        //Busco la posición con la UM base
        posicionUMBase = 0;
        // Finds the unit with factor 1. With several, the last one wins; with none, index 0 stays
        // and textoUnidadBase keeps its earlier value.
        for(int i = 0;i<listadoUM.size();i++){
            if(listadoUM.get(i).getFactor()==1){
                posicionUMBase = i;
                textoUnidadBase = listadoUM.get(i).getDescripcion();
            }
        }
        // Labels for the unit popups, each described against the base unit text.
        for(int i = 0;i<listadoUM.size();i++){

            listadoUMBT.add(listadoUM.get(i).getDescripcionExplicita(textoUnidadBase, true));
        }
        // Each row starts in the base unit, and its button label is set to match right after the
        // listener.
        posicionUM1 = posicionUMBase;
        // Row 1 unit picker: before switching, the typed quantity is converted as quantity × old
        // factor ÷ new factor. For example, 3 in a unit of factor 12 switched to the base unit
        // becomes 36, and 10 base units switched to factor 12 give 0.8333, shown as 0.83. An empty
        // field counts as 0.
        btIngresoUM1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        //Si cambio la unidad, convierto la cantidad indicada.
                        double factorInicial = listadoUM.get(posicionUM1).getFactor();
                        double factorNuevo = listadoUM.get(position).getFactor();
                        double cantidadIngresada = etIngresoCant1.getText().length()>0 ? Double.valueOf(etIngresoCant1.getText().toString()) : 0;
                        double cantidadNueva = (cantidadIngresada * factorInicial)/factorNuevo;
                        //Indico la cantidad convertida
                        if(cantidadNueva % 1 == 0) {
                            // A whole result is written without decimals, so 36.0 appears as 36.
                            etIngresoCant1.setText(String.valueOf((int) cantidadNueva));
                        }else{
                            // Any other result is rounded to two decimals by RecursosBIA.round.
                            etIngresoCant1.setText(String.valueOf(RecursosBIA.round(cantidadNueva, 2)));
                        }

                        btIngresoUM1.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase, true));
                        // Updated after the conversion, since the conversion reads the old
                        // position.
                        posicionUM1 = position;
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        btIngresoUM1.setText(listadoUMBT.get(posicionUMBase));
        posicionUM2 = posicionUMBase;
        // Same conversion for row 2, using posicionUM2.
        btIngresoUM2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        //Si cambio la unidad, convierto la cantidad indicada.
                        double factorInicial = listadoUM.get(posicionUM2).getFactor();
                        double factorNuevo = listadoUM.get(position).getFactor();
                        double cantidadIngresada = etIngresoCant2.getText().length()>0 ? Double.valueOf(etIngresoCant2.getText().toString()) : 0;
                        double cantidadNueva = (cantidadIngresada * factorInicial)/factorNuevo;
                        //Indico la cantidad convertida
                        if(cantidadNueva % 1 == 0) {
                            etIngresoCant2.setText(String.valueOf((int) cantidadNueva));
                        }else{
                            etIngresoCant2.setText(String.valueOf(RecursosBIA.round(cantidadNueva, 2)));
                        }

                        btIngresoUM2.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase, true));
                        posicionUM2 = position;
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        btIngresoUM2.setText(listadoUMBT.get(posicionUMBase));
        posicionUM3 = posicionUMBase;
        // Same conversion for row 3, using posicionUM3.
        btIngresoUM3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        //Si cambio la unidad, convierto la cantidad indicada.
                        double factorInicial = listadoUM.get(posicionUM3).getFactor();
                        double factorNuevo = listadoUM.get(position).getFactor();
                        double cantidadIngresada = etIngresoCant3.getText().length()>0 ? Double.valueOf(etIngresoCant3.getText().toString()) : 0;
                        double cantidadNueva = (cantidadIngresada * factorInicial)/factorNuevo;
                        //Indico la cantidad convertida
                        if(cantidadNueva % 1 == 0) {
                            etIngresoCant3.setText(String.valueOf((int) cantidadNueva));
                        }else{
                            etIngresoCant3.setText(String.valueOf(RecursosBIA.round(cantidadNueva, 2)));
                        }

                        btIngresoUM3.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase, true));
                        posicionUM3 = position;
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        btIngresoUM3.setText(listadoUMBT.get(posicionUMBase));
        posicionUM4 = posicionUMBase;
        // Same conversion for row 4, using posicionUM4.
        btIngresoUM4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerWindow_interface popUp = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        //Si cambio la unidad, convierto la cantidad indicada.
                        double factorInicial = listadoUM.get(posicionUM4).getFactor();
                        double factorNuevo = listadoUM.get(position).getFactor();
                        double cantidadIngresada = etIngresoCant4.getText().length()>0 ? Double.valueOf(etIngresoCant4.getText().toString()) : 0;
                        double cantidadNueva = (cantidadIngresada * factorInicial)/factorNuevo;
                        //Indico la cantidad convertida
                        if(cantidadNueva % 1 == 0) {
                            etIngresoCant4.setText(String.valueOf((int) cantidadNueva));
                        }else{
                            etIngresoCant4.setText(String.valueOf(RecursosBIA.round(cantidadNueva, 2)));
                        }

                        btIngresoUM4.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase, true));
                        posicionUM4 = position;
                    }
                };
                SpinnerWindow popUpMenu = new SpinnerWindow(popUp);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        btIngresoUM4.setText(listadoUMBT.get(posicionUMBase));

        // Minus for row 1: a whole quantity drops by one, and a fractional one is cut to its
        // integer part, so 2.7 becomes 2. The result must stay above 0: 1 and 0.5 both give 0 and
        // are refused with a toast, leaving the field unchanged.
        ibIngresoMenos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant1.getText().length()>0 ? Double.valueOf(etIngresoCant1.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal - 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                //Puede disminuir hasta llegar a 0
                if(cantidadIngresadaInt>0){
                    etIngresoCant1.setText(String.valueOf(cantidadIngresadaInt));
                }else{
                    Toast.makeText(contexto, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same minus rule for row 2.
        ibIngresoMenos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant2.getText().length()>0 ? Double.valueOf(etIngresoCant2.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal - 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                //Puede disminuir hasta llegar a 0
                if(cantidadIngresadaInt>0){
                    etIngresoCant2.setText(String.valueOf(cantidadIngresadaInt));
                }else{
                    Toast.makeText(contexto, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same minus rule for row 3.
        ibIngresoMenos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant3.getText().length()>0 ? Double.valueOf(etIngresoCant3.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal - 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                //Puede disminuir hasta llegar a 0
                if(cantidadIngresadaInt>0){
                    etIngresoCant3.setText(String.valueOf(cantidadIngresadaInt));
                }else{
                    Toast.makeText(contexto, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same minus rule for row 4.
        ibIngresoMenos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant4.getText().length()>0 ? Double.valueOf(etIngresoCant4.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal - 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                //Puede disminuir hasta llegar a 0
                if(cantidadIngresadaInt>0){
                    etIngresoCant4.setText(String.valueOf(cantidadIngresadaInt));
                }else{
                    Toast.makeText(contexto, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Plus for row 1: a whole quantity rises by one and an empty field gives 1, but a
        // fractional one is only cut to its integer part, so 2.7 becomes 2.
        ibIngresoMas1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant1.getText().length()>0 ? Double.valueOf(etIngresoCant1.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal + 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                etIngresoCant1.setText(String.valueOf(cantidadIngresadaInt));
            }
        });

        // Same plus rule for row 2.
        ibIngresoMas2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant2.getText().length()>0 ? Double.valueOf(etIngresoCant2.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal + 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                etIngresoCant2.setText(String.valueOf(cantidadIngresadaInt));
            }
        });

        // Same plus rule for row 3.
        ibIngresoMas3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant3.getText().length()>0 ? Double.valueOf(etIngresoCant3.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal + 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                etIngresoCant3.setText(String.valueOf(cantidadIngresadaInt));
            }
        });

        // Same plus rule for row 4.
        ibIngresoMas4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresadaOriginal = etIngresoCant4.getText().length()>0 ? Double.valueOf(etIngresoCant4.getText().toString()) : 0;
                int cantidadIngresadaInt;
                if(cantidadIngresadaOriginal%1==0){
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal + 1;
                }else{
                    cantidadIngresadaInt = (int)cantidadIngresadaOriginal;
                }
                etIngresoCant4.setText(String.valueOf(cantidadIngresadaInt));
            }
        });


        // Appends a blank pañol to the material's list and redraws, which adds one visible row;
        // cargarPanioles hides this button once four rows exist.
        btAgregarPaniol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialSeleccionado.getListadopanioles().add(new DataPaniol());
                cargarPanioles();
            }
        });

        // Reads the four fields, treating empty ones as 0, and refuses to go on when all are 0.
        // Otherwise each quantity is converted to the base unit with its row's factor, and the sum
        // goes to asignarOC. For example, 2 in a unit of factor 12 plus 5 base units gives 29.
        btContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double cantidadIngresada1 = 0;
                double cantidadIngresada2 = 0;
                double cantidadIngresada3 = 0;
                double cantidadIngresada4 = 0;
                if(etIngresoCant1.getText().toString().length()>0){
                    cantidadIngresada1 = Double.valueOf(etIngresoCant1.getText().toString());
                }
                if(etIngresoCant2.getText().toString().length()>0){
                    cantidadIngresada2 = Double.valueOf(etIngresoCant2.getText().toString());
                }
                if(etIngresoCant3.getText().toString().length()>0){
                    cantidadIngresada3 = Double.valueOf(etIngresoCant3.getText().toString());
                }
                if(etIngresoCant4.getText().toString().length()>0){
                    cantidadIngresada4 = Double.valueOf(etIngresoCant4.getText().toString());
                }

                //Verifico que haya algúna cantidad, sino no envío nada.

                if(cantidadIngresada1==0 && cantidadIngresada2==0 && cantidadIngresada3==0 && cantidadIngresada4==0 ){
                    Toast.makeText(contexto, "Debe ingresar al menos una cantidad en un pañol para continuar", Toast.LENGTH_LONG).show();
                }else {
                    //Paso a la UM Base
                    double cantidad1 = (cantidadIngresada1 * listadoUM.get(posicionUM1).getFactor());
                    double cantidad2 = (cantidadIngresada2 * listadoUM.get(posicionUM2).getFactor());
                    double cantidad3 = (cantidadIngresada3 * listadoUM.get(posicionUM3).getFactor());
                    double cantidad4 = (cantidadIngresada4 * listadoUM.get(posicionUM4).getFactor());
                    double cantidadTotal = cantidad1+cantidad2+cantidad3+cantidad4;
                    asignarOC(cantidadTotal);

                }//Termina el if/else que verifica cantidades.

            }
        });

        // Rows are drawn only after all listeners are attached, because an empty pañol list makes
        // cargarPanioles click the add button.
        cargarPanioles();
        refreshLayout();
    }

    /**
     * Opens the purchase-order dialog for a total already in base units. The adapter preselects
     * suggested orders, and cantidadAsignada starts at their saldo sum. Tapping an order adds or
     * removes its whole saldo, and the checkbox lets the rest stay unassigned. Accepting needs
     * assigned plus unassigned to reach the total before the save task starts.
     */
    private void asignarOC(final double cantidadtotal){
        cantidadAsignada = 0;
        cantidadSinAsignar = 0;
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(contexto, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.alert_materiales_ingreso_asignaroc,null);

        final ListView lvListadoOC = (ListView)view.findViewById(R.id.lvMaterialesIngresoAsignaOC);
        final TextView tvTituloOC = (TextView)view.findViewById(R.id.tvMAterialesIngresoTituloOC);
        final TextView tvTitulo = (TextView)view.findViewById(R.id.tvMaterialesIngresoAsignaOCTitulo);
        final AdapterListadoOC adaptador = new AdapterListadoOC(contexto,cantidadtotal);
        final CheckBox cbSinAsignar = (CheckBox)view.findViewById(R.id.cbMaterialesIngresoSinAsignarOC);
        lvListadoOC.setAdapter(adaptador);
        // For example, a total of 30 with order saldos 30 and 10 preselects the first, so the
        // assigned amount starts at 30 and the title reads "Asignación completa".
        cantidadAsignada = adaptador.getAsignadaDefecto();

        if((cantidadtotal - cantidadAsignada)>0){
            cbSinAsignar.setVisibility(View.VISIBLE);
            // intValue truncates, so a remainder of 29.5 shows as "29 pendientes de asignar".
            tvTitulo.setText(String.valueOf(Double.valueOf(cantidadtotal - cantidadAsignada).intValue())+" pendientes de asignar");
        }else{
            tvTitulo.setText("Asignación completa");
            cbSinAsignar.setVisibility(View.GONE);
        }


        final AdapterView.OnItemClickListener onICL = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataOC oc = (DataOC)adaptador.getItem(position);
                //Si ya estaba seleccionada la quito
                if(oc.isSeleccionda()){
                    // Removing an order subtracts its whole saldo, even for an order that only
                    // partly fitted.
                    cantidadAsignada = cantidadAsignada - oc.getSaldo();
                }else {
                    //Si la esta agregando
                    if(cantidadtotal > cantidadAsignada) {
                        // Adding is allowed while anything is pending and always adds the full
                        // saldo, so the sum may pass the total. With 30 to assign, 20 assigned and
                        // a saldo of 25, the sum becomes 45, and further additions are refused.
                        cantidadAsignada = cantidadAsignada + oc.getSaldo();
                    }else{
                        Toast.makeText(contexto,"No tiene pendientes de asignar",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                Log.v("// BIA MOBILE //","ASIGNA OC -> Recalculando");
                //Actualizo el adapter
                adaptador.setSeleccion(position,!oc.isSeleccionda());

                // Zero or an excess counts as complete and hides the checkbox.
                if((cantidadtotal - cantidadAsignada)<=0){
                    tvTitulo.setText("Asignación completa");
                    cbSinAsignar.setVisibility(View.GONE);
                }else{
                    cbSinAsignar.setVisibility(View.VISIBLE);
                    tvTitulo.setText(String.valueOf(Double.valueOf(cantidadtotal - cantidadAsignada).intValue())+" pendientes de asignar");
                }


            }
        };
        lvListadoOC.setOnItemClickListener(onICL);

        //Click en check sin asignar
        cbSinAsignar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking freezes the current remainder as unassigned and detaches the list
                // listener, so the amounts cannot change under it; unchecking restores the
                // listener and clears the remainder.
                if(cbSinAsignar.isChecked()){
                    tvTitulo.setText("Asignación completa");
                    lvListadoOC.setOnItemClickListener(null);
                    cantidadSinAsignar = cantidadtotal - cantidadAsignada;
                }else{
                    lvListadoOC.setOnItemClickListener(onICL);
                    cantidadSinAsignar = 0;
                    tvTitulo.setText(String.valueOf(Double.valueOf(cantidadtotal - cantidadAsignada).intValue())+" pendientes de asignar");
                }
            }
        });

        // With no orders the list is hidden and the checkbox is clicked in code; performClick
        // toggles it to checked and runs its listener, so the whole total becomes unassigned, for
        // example 29 of 29.
        if(listadoOC.size()==0){
            tvTituloOC.setVisibility(View.GONE);
            lvListadoOC.setVisibility(View.GONE);
            cbSinAsignar.performClick();
        }


        alert.setTitle("Asignar orden de compra");
        alert.setView(view);
        // Accept checks that assigned plus unassigned reach the total. If not, a toast is shown
        // and, as with any AlertDialog button, the dialog still closes. Otherwise it builds the
        // save payload and starts ATGuardaMateriales.
        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Verifico que el ingreso total no supere lo asignado
                if(cantidadAsignada+cantidadSinAsignar<cantidadtotal){
                    Log.v("// BIA MOBILE //","INGRESO MATERIALES: Asignados "+cantidadAsignada+" - Sin asignar "+cantidadSinAsignar);
                    Toast.makeText(contexto,"No puede guardar un ingreso con cantidades pendientes.",Toast.LENGTH_LONG).show();

                }else{
                    //Ahora preparo la información a enviar, debo obtener el id de paniol + la cantidad.
                    //Leo los pañoles asignados
                    ArrayList<Integer> idPanioles = new ArrayList<>();
                    ArrayList<Double> cantidades = new ArrayList<>();
                    // Only rows whose quantity is above this minimum are sent, each as a pañol id
                    // plus its quantity in base units; the two lists grow together, so index k of
                    // one matches index k of the other.
                    final double CANTIDADMINIMA = 0;
                    if(etIngresoCant1.getText().toString().length()>0 && Double.valueOf(etIngresoCant1.getText().toString())>CANTIDADMINIMA){
                        // posicionP1 indexes listadoPanioles, so the id comes from the full list
                        // chosen in the row picker.
                        idPanioles.add(listadoPanioles.get(posicionP1).getId());
                        cantidades.add((Double.valueOf(etIngresoCant1.getText().toString())) * listadoUM.get(posicionUM1).getFactor());
                    }
                    if(etIngresoCant2.getText().toString().length()>0 && Double.valueOf(etIngresoCant2.getText().toString())>CANTIDADMINIMA){
                        idPanioles.add(listadoPanioles.get(posicionP2).getId());
                        cantidades.add((Double.valueOf(etIngresoCant2.getText().toString())) * listadoUM.get(posicionUM2).getFactor());
                    }
                    if(etIngresoCant3.getText().toString().length()>0 && Double.valueOf(etIngresoCant3.getText().toString())>CANTIDADMINIMA){
                        idPanioles.add(listadoPanioles.get(posicionP3).getId());
                        cantidades.add((Double.valueOf(etIngresoCant3.getText().toString())) * listadoUM.get(posicionUM3).getFactor());
                    }
                    if(etIngresoCant4.getText().toString().length()>0 && Double.valueOf(etIngresoCant4.getText().toString())>CANTIDADMINIMA){
                        idPanioles.add(listadoPanioles.get(posicionP4).getId());
                        cantidades.add((Double.valueOf(etIngresoCant4.getText().toString())) * listadoUM.get(posicionUM4).getFactor());
                    }

                    //Ahora leo las OC seleccionadas
                    ArrayList<DataOC> listadoSeleccionado = adaptador.getListadoSeleccionado();
                    //Copio solo el id a una lista para enviar
                    ArrayList<Integer> idOC = new ArrayList<>();
                    // Only the ids of the selected orders are sent.
                    for(int i = 0;i<listadoSeleccionado.size();i++){
                        idOC.add(listadoSeleccionado.get(i).getId());
                    }
                    //Si queda cantidad sin asignar asigno -1 como punto de referencia
                    if(cantidadSinAsignar>0){
                        // -1 marks that part of the total stays unassigned; for example, orders 7
                        // and 9 with a remainder give 7, 9, -1.
                        idOC.add(-1);
                    }

                    //Creo el progressdialog de guardado
                    dialogGuardado = new ProgressDialog(contexto);
                    dialogGuardado.setMessage("Guardando el ingreso de materiales");
                    dialogGuardado.setTitle("Aguarde...");
                    dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_materiales_ingresos));
                    dialogGuardado.show();
                    //Preparo e inicio la tarea para guardar el ingreso
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(brGuardado, new IntentFilter("GuardaMaterial"));
                    // The unit sent is the base unit, matching the base-unit quantities; the
                    // receiver for "GuardaMaterial" is registered just before, so the task's
                    // broadcast is heard.
                    ATGuardaMateriales enviar = new ATGuardaMateriales(contexto, idOC, materialSeleccionado.getIdArticulo(), idPanioles, cantidades,
                                                                        listadoUM.get(posicionUMBase).getId());
                    enviar.execute();

                    Log.v("// BIA MOBILE //","Guardando la OC: ");
                    for(int i = 0;i<idOC.size();i++){
                        Log.v("// BIA MOBILE //","ID " + idOC.get(i));
                    }
                }
            }
        });

        alert.show();


    }

    /**
     * Redraws the rows from the material's pañol list. Row k+1 shows when the list has more than k
     * entries; it takes its label and position from the pañol with the same id in listadoPanioles,
     * and its quantity is reset to "0". Rows beyond the list are hidden, with the first label as
     * default.
     */
    private void cargarPanioles(){
        reiniciarPanioles();
        cantPaniolesMostrados = materialSeleccionado.getListadopanioles().size();
        // Below four rows the add button stays available.
        if(cantPaniolesMostrados<4){
            btAgregarPaniol.setVisibility(View.VISIBLE);
        }else{
            btAgregarPaniol.setVisibility(View.GONE);
        }

        if(materialSeleccionado.getListadopanioles().size()>0){

            //Busco al paniol ahora
            for(int i = 0;i<listadoPanBT.size();i++) {
                // The loop bound is listadoPanBT but the index reads listadoPanioles; both were
                // built together in finalizarCarga with the same length. When no id matches, the
                // row keeps position 0 from reiniciarPanioles and its previous label.
                if(listadoPanioles.get(i).getId()==materialSeleccionado.getListadopanioles().get(0).getId()){
                   btIngresoP1.setText(listadoPanBT.get(i));
                   posicionP1 = i;
                   etIngresoCant1.setText("0");
                   // Setting i to the size ends the search at the first match.
                   i = listadoPanBT.size();
                }
            }
            llMaterialesIngresoP1.setVisibility(View.VISIBLE);
        }else{
            //Dejo U1 por defecto
            llMaterialesIngresoP1.setVisibility(View.GONE);
            // Needs at least one pañol in the full list, as do the other default labels below.
            btIngresoP1.setText(listadoPanBT.get(0));
            // Clicking add appends a blank pañol and calls cargarPanioles again, which now finds
            // one entry and shows row 1, so an empty list ends up with one visible row.
            btAgregarPaniol.performClick();

        }
        if(materialSeleccionado.getListadopanioles().size()>1){
            for(int i = 0;i<listadoPanBT.size();i++) {
                if(listadoPanioles.get(i).getId()==materialSeleccionado.getListadopanioles().get(1).getId()){
                    btIngresoP2.setText(listadoPanBT.get(i));
                    posicionP2 = i;
                    etIngresoCant2.setText("0");
                    i = listadoPanBT.size();
                }
            }
            llMaterialesIngresoP2.setVisibility(View.VISIBLE);
        }else{
            //Dejo U1 por defecto
            llMaterialesIngresoP2.setVisibility(View.GONE);
            btIngresoP2.setText(listadoPanBT.get(0));



        }
        if(materialSeleccionado.getListadopanioles().size()>2){
            for(int i = 0;i<listadoPanBT.size();i++) {
                if(listadoPanioles.get(i).getId()==materialSeleccionado.getListadopanioles().get(2).getId()){
                    btIngresoP3.setText(listadoPanBT.get(i));
                    posicionP3 = i;
                    etIngresoCant3.setText("0");
                    i = listadoPanBT.size();
                }
            }
            llMaterialesIngresoP3.setVisibility(View.VISIBLE);
        }else{
            //Dejo U1 por defecto
            btIngresoP3.setText(listadoPanBT.get(0));
            llMaterialesIngresoP3.setVisibility(View.GONE);
        }
        if(materialSeleccionado.getListadopanioles().size()>3){
            for(int i = 0;i<listadoPanBT.size();i++) {
                if(listadoPanioles.get(i).getId()==materialSeleccionado.getListadopanioles().get(3).getId()){
                    btIngresoP4.setText(listadoPanBT.get(i));
                    posicionP4 = i;
                    etIngresoCant4.setText("0");
                    i = listadoPanBT.size();
                }
            }
            llMaterialesIngresoP4.setVisibility(View.VISIBLE);
        }else{
            //Dejo U1 por defecto
            btIngresoP4.setText(listadoPanBT.get(0));
            llMaterialesIngresoP4.setVisibility(View.GONE);
        }

        // Lays the panel out again after the row visibility changes.
        refreshLayout();
    }


    /**
     * Handles the save result once: it unregisters first. Any MENSAJE other than GUARDADOOK,
     * including a missing one, closes the progress dialog with an error toast and keeps the screen
     * open for another attempt.
     */
    private BroadcastReceiver brGuardado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brGuardado);
            if(intent.getIntExtra(ATGuardaMateriales.MENSAJE, ATGuardaMateriales.GUARDADOERROR) != ATGuardaMateriales.GUARDADOOK){
                dialogGuardado.dismiss();
                Toast.makeText(contexto, "Error al guardar el ingreso de materiales. Intente nuevamente.", Toast.LENGTH_LONG).show();
                return;
            }
            // Success plays four steps at i(i+1)·200+250 ms, that is 250, 650, 1450 and 2650. They
            // set the check icon, then the title, then the message, and finally close the dialog,
            // return RESULT_OK and finish.
            for (int i = 0; i < 4; i++) {

                Handler handler = new Handler();
                final int finalI = i;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (finalI) {
                            case 0:
                                dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_check_black));
                                break;
                            case 1:
                                dialogGuardado.setTitle("Finalizado");
                                break;
                            case 2:
                                dialogGuardado.setMessage("Los ingresos se han guardado correctamente.");
                                break;
                            case 3:
                                dialogGuardado.dismiss();
                                ActivityMaterialesIngreso.this.setResult(RESULT_OK);
                                finish();
                                break;
                        }
                    }
                }, (i * (i + 1) * 200) + 250);
            }
        }

    };

    /**
     * Unregisters all five receivers whether or not they are still registered, since
     * LocalBroadcastManager ignores unknown ones, then deletes the downloaded image file if it
     * exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRImagenRecibida);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRFactoresRecibidos);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRPaniolesRecibidos);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBReceiverMaterial);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(brOrdenesCompra);

        //Borro la imagen descargada, si hay una
        if(materialSeleccionado.getImagenruta()!=null){
            File imgfile = new File(materialSeleccionado.getImagenruta());
            if(imgfile.exists()){
                imgfile.delete();
            }
        }
    }

    /**
     * Showing google speech input dialog -> dialogo por voz
     * */
    private void promptSpeechInput() {
        // Clears the current material and search box, then asks the system recognizer for
        // free-form speech in the device language. Without a recognizer app,
        // startActivityForResult throws ActivityNotFoundException and only a toast is shown.
        reiniciarBusqueda();
        ocultarBuscarWeb();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Diga el material a buscar");

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    "No funciona",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * REQUEST_FOR_RESULT with RESULT_OK recreates the activity. For speech, the first recognition
     * candidate becomes the search text.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FOR_RESULT:

                if(resultCode==RESULT_OK){
                    recreate();
                }
                break;
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {

                    try {
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (result != null) {

                            //El listado se muestra cuando termina la descarga, sin esperarla en el hilo principal.
                            ATDescargaMateriales descargaMateriales = new ATDescargaMateriales(contexto, result.get(0).toString()){
                                // Overriding onPostExecute replaces the task's own result
                                // handling, so the voice search shows its list directly and needs
                                // no BRMATERIAL receiver. Unlike the text search, an empty list
                                // shows a toast instead of an empty picker.
                                @Override
                                protected void onPostExecute(ArrayList<DataMaterial> listadoEncontrado) {
                                    if(listadoEncontrado!=null && listadoEncontrado.size()>0) {
                                        mostrarListadoMateriales(listadoEncontrado);
                                    }else{
                                        Toast.makeText(getApplicationContext(), "No se han encontrado materiales", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            descargaMateriales.execute();
                        }//Termina el if si hay resultados de búsqueda
                    } catch (Exception e) {
                        // Any exception while reading the results or starting the task ends in
                        // this toast.
                        Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                    }

                }

                break;
            }

        }
    }

    /**
     * Opens the QR scanner: a detector limited to QR codes feeds a camera source that requests a
     * 2048×1536 preview with autofocus, shown in a dialog. The camera starts when the preview
     * surface is created, or after the permission is granted. A code whose text contains "codigo"
     * is parsed as JSON and its value becomes the material id. The camera then stops, a sound
     * plays, the downloads start, and the dialog closes two seconds later.
     */
    private void MostrarDialogoCamara() {//Click en selector por QR
        reiniciarBusqueda();
        ocultarBuscarWeb();

        //Preparo QR
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(2048, 1536)
                .setAutoFocusEnabled(true)
                .build();

        AlertDialog.Builder alert;
        //Selección automática del theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the Holo light theme without action bar is used; older versions
            // take the default theme.
            alert = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            alert = new AlertDialog.Builder(activity);
        }

        //inflar layout
        LayoutInflater layoutInflater = getLayoutInflater();
        View convertview = layoutInflater.inflate(R.layout.alert_materialesabm_qrscanner,null);

        alert.setView(convertview)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Libero el detector y detengo la cámara
                        barcodeDetector.release();
                        // Cancel releases the detector and stops the camera; the surface callback
                        // stops it again when the preview goes away.
                        cameraSource.stop();
                    }
                });


        final AlertDialog ad = alert.create();

        // The layout was inflated above, so its views can be read whether or not the dialog is
        // already on screen.
        ad.show();

        //Puedo leer ya el SurfaceView, se creó con el inflate.
        sfCamara = (SurfaceView)convertview.findViewById(R.id.sf_CamaraQR);

        //Obtengo las referencias a los textview para cambiarles el contenido apenas lea el QR.
        tvDescripcion = (TextView)convertview.findViewById(R.id.tv_MaterialesABM_Descripción);
        tvRubro = (TextView)convertview.findViewById(R.id.tv_MaterialesABM_Rubro);

        //Agrego el holder callback al surfaceview
        sfCamara.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without camera permission it asks for it and returns;
                    // onRequestPermissionsResult then starts the camera on this same holder.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                        return;
                    }

                    cameraSource.start(holder);
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when its surface goes away, for example when the dialog
                // closes.
                cameraSource.stop();
            }
        });

        //Agrego el procesador para indicarle que hacer una vez que lee el QR.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            // Called by the detector with each frame's results away from the UI thread, so the
            // work below is posted with runOnUiThread.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // Frames without codes are ignored.
                if(qrcodes.size()!=0){//Proporciono una acción cuando lee el QR

                    // Only the first code in the frame is read.
                    final String result = qrcodes.valueAt(0).displayValue.toString();

                    // Text without "codigo" is ignored, and text that is not valid JSON only logs
                    // the JSONException.
                    if(result.contains("codigo")){
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    final String objeto = object.getString("codigo");
                                    // The code becomes the id passed to every download in
                                    // iniciarDescarga.
                                    idMaterialSeleccionado = Integer.valueOf(objeto);
                                    // Stopping the camera here ends the frames that feed the
                                    // detector before the downloads begin.
                                    cameraSource.stop();
                                    barcodeDetector.release();
                                    MediaPlayer mp = MediaPlayer.create(activity,R.raw.camara);
                                    mp.start();
                                    iniciarDescarga();

                                    // The dialog is closed two seconds after the read.
                                    android.os.Handler handler = new android.os.Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ad.dismiss();
                                        }
                                    }, 2000);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }//Termina Run para el Runnable del activity
                        });//Termina el Runnable del activity
                    }//Termina el if si leyó un código de material
                }//Termina el if si leyó de verdad
            }//Termina el receiveDetection
        });//Termina el setProcessor
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Con el permiso de la cámara concedido inicio la cámara, como al crear la vista previa.
        if(requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            try {
                // Starts the camera on the preview surface of the open scanner dialog, as
                // surfaceCreated would have done with the permission already granted.
                cameraSource.start(sfCamara.getHolder());
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    //Se llama a este metodo cuando hay que iniciar la descarga del material seleccionado.
    private void iniciarDescarga(){
        // Registers the three material receivers and the order receiver before any task runs, so
        // no answer can be missed; each receiver unregisters itself after its answer. It then
        // starts five downloads for the selected id: orders, image, unit factors, the article's
        // current pañoles and, with id 0, every pañol.
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(brOrdenesCompra, new IntentFilter("DESCARGAORDENESCOMPRA"));
        //Descargo las OC
        ATDescargaOrdenesCompra ordenesCompra = new ATDescargaOrdenesCompra(contexto,idMaterialSeleccionado);
        ATDescargaImagenMaterial imagen = new ATDescargaImagenMaterial(contexto,idMaterialSeleccionado);
        ATDescargaFactores factores = new ATDescargaFactores(contexto,idMaterialSeleccionado);
        ATDescargaPanoles panolesActuales = new ATDescargaPanoles(contexto,idMaterialSeleccionado);
        // Article 0 asks for the full list; mBRPaniolesRecibidos tells the two answers apart by
        // their ARTICULO extra.
        ATDescargaPanoles panolesTodos = new ATDescargaPanoles(contexto, 0);
        ordenesCompra.execute();
        imagen.execute();
        factores.execute();
        panolesActuales.execute();
        panolesTodos.execute();
    }

    //Muestra el listado de materiales encontrados.
    private void mostrarListadoMateriales(final ArrayList<DataMaterial> listadoMaterial){

        //Preparo el listado de opciones.


        final String[] listado = new String[listadoMaterial.size()+1];
        // Position 0 holds a placeholder, so the spinner's initial selection does nothing;
        // material k sits at position k+1.
        listado[0] = "Seleccione:";

        for(int i = 0; i<listadoMaterial.size();i++){
            listado[i+1] =  listadoMaterial.get(i).getCodigoInterno() + " - " + listadoMaterial.get(i).getDescripcion();
        }

        AlertDialog.Builder constructor = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            constructor = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            constructor = new AlertDialog.Builder(activity);
        }
        LayoutInflater inflater= getLayoutInflater();
        View vista =inflater.inflate(R.layout.alert_materiales_buscar_voice,null);

        final Spinner spMateriales = (Spinner)vista.findViewById(R.id.sp_materiales_material_buscado);
        // The placeholder's drop-down view is a hidden zero-height TextView, so only the materials
        // appear in the open list.
        final ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_multiline, R.id.nameTextView, listado) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // A null convertView forces a fresh row, so the hidden placeholder view is
                    // never reused for a material.
                    mView = super.getDropDownView(position, null, parent);
                    // Positions count the placeholder, so the first material (position 1) is white
                    // and the second is grey.
                    if(position%2 == 0)
                    {
                        // Set the background color for even item number.
                        mView.setBackgroundColor(
                                Color.parseColor("#efefef"));
                    }
                    else
                    {
                        // Set the background color for odd item number
                        mView.setBackgroundColor(Color.WHITE);
                    }
                }
                return mView;
            }
        };
        spMateriales.setAdapter(adp);



        final LinearLayout ll_Cantidad_Egreso = (LinearLayout)vista.findViewById(R.id.ll_Materiales_buscar);

        spMateriales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and is ignored.
                if(position > 0){
                    // The picked material replaces the current one and its article id feeds the
                    // downloads; the selector then closes without waiting for Aceptar.
                    materialSeleccionado = listadoMaterial.get(position-1);
                    idMaterialSeleccionado = listadoMaterial.get(position-1).getIdArticulo();
                    ll_Cantidad_Egreso.setVisibility(View.VISIBLE);


                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
                    iniciarDescarga();

                    //Muestro el material seleccionado
                    mostrarMaterial();
                    alertSelectorMateriales.dismiss();
                }

            } //Termina el metodo onItemSelected


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        constructor.setTitle("Materiales encontrados");
        constructor.setView(vista).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Aceptar only redisplays the panel for whatever material is current.
                mostrarMaterial();

            }
        })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertSelectorMateriales = constructor.create();
        alertSelectorMateriales.show();
        // Opens the spinner's list 100 ms after the dialog is shown, so the user sees the choices
        // without an extra tap.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                spMateriales.performClick();
            }
        }, 100);
    }


    /**
     * Holds the views of one order row, stored as the row's tag so a recycled row skips the
     * lookups.
     */
    private static class ViewHolder {

        public ImageView ivDestacado;
        public TextView tvFechaNumero;
        public TextView tvSaldoUM;
        public CheckBox cbSeleccionado;

    }

    /**
     * Adapter over its own DataOC copies of listadoOC, so selection state lives in the copies and
     * listadoOC stays untouched. The constructor orders and preselects them for the given total
     * through ordenar; getAsignadaDefecto and getListadoSeleccionado read that state back for
     * asignarOC.
     */
    class AdapterListadoOC extends BaseAdapter {
        Context context;
        double totalingresado;
        ArrayList<DataOC> listado;

        public AdapterListadoOC(Context context, final double totalingresado) {

            this.context = context;
            this.totalingresado = totalingresado;
            listado = new ArrayList<>();
            // ordenar puts suggested orders first: an order whose saldo equals the total exactly,
            // or else a greedy set that fits within it.
            ordenar();
        }

        //Arma el listado poniendo primero las OC sugeridas para la cantidad ingresada.
        private void ordenar(){

            //Primero busco las OC con el mismo saldo.
            for(int i = 0;i<listadoOC.size();i++){
                // Exact equality on doubles. The first match is placed first and marked suggested
                // and selected; every other order follows unselected in its original order. For a
                // total of 30 and saldos 10, 30, 20, the list becomes 30, 10, 20.
                if(listadoOC.get(i).getSaldo()==totalingresado){
                    listado.add(new DataOC(listadoOC.get(i).getId(),listadoOC.get(i).getFecha(),
                            listadoOC.get(i).getNumero(),listadoOC.get(i).getSaldo(),
                            listadoOC.get(i).getDescripcionUnidadMedida(), true, true));

                    for(int j = 0;j<listadoOC.size();j++){
                        if(j!=i){
                            listado.add(new DataOC(listadoOC.get(j).getId(),listadoOC.get(j).getFecha(),
                                    listadoOC.get(j).getNumero(),listadoOC.get(j).getSaldo(),
                                    listadoOC.get(j).getDescripcionUnidadMedida(), false, false));
                        }
                    }
                    //Con la primera OC del mismo saldo el listado ya esta completo.
                    break;
                }//Termina el if buscando el saldo igual.
            }
            //Si aún esta vacío hago otra prueba.
            if(listado.size()==0){
                // Greedy pass: in original order, each saldo that fits in what remains is
                // suggested, selected and added. For a total of 30 with saldos 20, 15, 10, the 20
                // fits and leaves 10, the 15 does not fit, and the 10 fits and leaves 0; the list
                // is 20, 10, then 15 unselected.
                double saldoTotal = 0;
                //Guardo las posiciones
                ArrayList<Integer> seleccionados = new ArrayList<>();
                for(int i = 0;i<listadoOC.size();i++){
                    //Cuando sea menor sumo los saldos.
                    if(listadoOC.get(i).getSaldo() <=(totalingresado - saldoTotal) ){
                        listado.add(new DataOC(listadoOC.get(i).getId(),listadoOC.get(i).getFecha(),
                                listadoOC.get(i).getNumero(),listadoOC.get(i).getSaldo(),
                                listadoOC.get(i).getDescripcionUnidadMedida(), true, true));
                        //Si lo encuentra lo sumo.
                        saldoTotal = saldoTotal + listadoOC.get(i).getSaldo();
                        //Guardo el número para no repetirlo al final.
                        seleccionados.add(i);
                    }
                }

                //Ahora agrego los que faltan.
                for(int i=0;i<listadoOC.size();i++){
                    // seleccionados holds original indexes, so contains compares with the boxed
                    // loop index, and each unchosen order is added once.
                    if(!seleccionados.contains(i)) {
                        listado.add(new DataOC(listadoOC.get(i).getId(), listadoOC.get(i).getFecha(),
                                listadoOC.get(i).getNumero(), listadoOC.get(i).getSaldo(),
                                listadoOC.get(i).getDescripcionUnidadMedida(), false, false));
                    }
                }
            }


        }

        //Marca o desmarca la OC indicada.
        public void setSeleccion(int i, boolean estado) {
            // Flips one order's selection and redraws, so its checkbox follows.
            listado.get(i).setSeleccionda(estado);
            Log.v("// BIA MOBILE //", "OC Seleccionada: " + listado.get(i) + " - " + estado);
            notifyDataSetChanged();
        }
        //Devuelve la suma de los saldos de las OC destacadas.
        public double getAsignadaDefecto() {
            // Sums the saldos of suggested orders; ordenar marks suggested orders as selected too,
            // so this equals the selected sum before any tap.
            double totalasignado = 0;

            for(int i = 0;i<listado.size();i++){
                if(listado.get(i).isDestacada()){
                    //Agrego su saldo al Total asignado.
                    totalasignado = totalasignado + listado.get(i).getSaldo();
                }
            }


            return totalasignado;
        }

        @Override
        public int getCount() {
            return listado.size();
        }

        @Override
        public Object getItem(int position) {
            return listado.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The order's own id serves as the item id.
            return listado.get(position).getId();
        }

        //Devuelve el listado solo con las OC seleccionadas.
        public ArrayList<DataOC> getListadoSeleccionado(){
            // Returns the selected copies in list order; asignarOC takes only their ids.
            ArrayList<DataOC> listadoSeleccionado = new ArrayList<>();

            for(int i = 0;i<listado.size();i++){
                if(listado.get(i).seleccionda){
                    listadoSeleccionado.add(listado.get(i));
                }
            }

            return listadoSeleccionado;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Inflates only when no row can be recycled; a recycled row brings its ViewHolder in
            // its tag.
            if(convertView == null) {
                //Creo el convert porque todavía no se puede reutilizar.
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_material_ingreso_orden_compra, null);

                viewHolder = new ViewHolder();
                viewHolder.ivDestacado = (ImageView) convertView.findViewById(R.id.ivMaterialesIngresoAsignaOCDestacado);
                viewHolder.tvFechaNumero = (TextView) convertView.findViewById(R.id.tvMaterialesIngresoAsignaOCFechaNumero);
                viewHolder.tvSaldoUM = (TextView) convertView.findViewById(R.id.tvMaterialesIngresoAsignaOCSaldoUnidad);
                viewHolder.cbSeleccionado = (CheckBox)convertView.findViewById(R.id.cbMaterialesIngresoAsignaOCSeleccion);


                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //Reemplazo la información de ese item.
            DataOC op = listado.get(position);
            // INVISIBLE keeps the icon's space, so suggested and other rows stay aligned.
            if(op.destacada){
                viewHolder.ivDestacado.setVisibility(View.VISIBLE);
            }else{
                viewHolder.ivDestacado.setVisibility(View.INVISIBLE);
            }
            viewHolder.tvFechaNumero.setText(RecursosBIA.ConvertirCalendarStringDDMMAAAA(op.getFecha()) + " - " + op.getNumero());
            viewHolder.tvSaldoUM.setText(String.valueOf(op.getSaldo()) +" "+ op.getDescripcionUnidadMedida());
            // Set on each bind, since recycled rows carry the previous order's state; the code
            // attaches no listener to the checkbox, and selection changes come from the list's
            // item listener in asignarOC.
            viewHolder.cbSeleccionado.setChecked(op.isSeleccionda());
            return convertView;
        }
    }//Termina el adaptador de listado de OC

    //Agrega a la OC si es sugerida (destacada) y si está seleccionada.
    class DataOC extends DataOrdenCompra{
        /**
         * destacada marks an order suggested by ordenar and shows the highlight icon; seleccionda
         * marks it as part of the assignment and drives the checkbox.
         */
        boolean destacada;
        boolean seleccionda;

        /**
         * This constructor leaves both flags false.
         */
        public DataOC(int id, Calendar fecha, String numero, double saldo, String descripcionMedida) {
            super(id, fecha, numero, saldo, descripcionMedida);
        }

        public DataOC(int id, Calendar fecha, String numero, double saldo, String descripcionMedida, boolean destacada, boolean seleccionada){
            super(id, fecha, numero, saldo, descripcionMedida);
            this.destacada = destacada;
            this.seleccionda = seleccionada;
        }

        public boolean isDestacada() {
            return destacada;
        }

        public void setDestacada(boolean destacada) {
            this.destacada = destacada;
        }

        public boolean isSeleccionda() {
            return seleccionda;
        }

        public void setSeleccionda(boolean seleccionda) {
            this.seleccionda = seleccionda;
        }
    }

    //Clase AT que realiza el guardado del ingreso de materiales.
    class ATGuardaMateriales extends AsyncTask<String, Integer, Boolean> {

        /**
         * ATGuardaMateriales builds one JSON object with the order ids, article, pañol ids,
         * base-unit quantities and unit id, sends it in the query string of a GET request, and
         * broadcasts the outcome. MENSAJE is the extra key, BRGUARDAMATERIAL the action asignarOC
         * listens for, and GUARDADOOK or GUARDADOERROR its value.
         */
        public static final String MENSAJE = "MENSAJE";
        public static final String BRGUARDAMATERIAL = "GuardaMaterial";
        public static final int GUARDADOOK = 2;
        public static final int GUARDADOERROR = 0;

        private HttpURLConnection conn;
        private URL URLObjeto;
        private String url;
        private static final String URLREMOTA = "http://servidor.example:8006/cargaweb/ingreso_guardar.php?datos=";
        private static final String URLLOCAL = "http://192.168.1.3/cargaweb/ingreso_guardar.php?datos=";
        private JSONArray jArrayArticulos;
        private JSONArray jsonArrayCantidades;
        Context Contexto;
        private StringBuilder result;
        private String charset = "UTF-8";


        public ATGuardaMateriales(Context context, ArrayList<Integer> idOC,
                                  int idArticulo, ArrayList<Integer> idPaniol, ArrayList<Double> cantidad, int idUnidadMedida){

            Contexto = context;

            // RecursosBIA.isWifiAASA chooses between the two base addresses: the local one when it
            // returns true, otherwise the remote one.
            if(RecursosBIA.isWifiAASA(Contexto)){
                url = URLLOCAL;
            }else{
                url = URLREMOTA;
            }//Si no esta en una wifi de la empresa usa la url remota.

            //Preparo el Array
            jArrayArticulos = new JSONArray();
            jsonArrayCantidades = new JSONArray();
            JSONObject jsonObject2 = new JSONObject();
            JSONObject jsonObject = new JSONObject();

            //Creo JSON para enviar
            try {

                jsonObject.put("venta", "");
                // The order ids, including the -1 remainder marker, go under this key. Lists are
                // put as they are, and doInBackground turns them into JSON arrays.
                jsonObject.put("operarioTemp",idOC);
                jsonObject.put("articulo", idArticulo);
                jsonObject.put("paniol", idPaniol);
                jsonObject.put("cantidad", cantidad);
                jsonObject.put("um", idUnidadMedida);

                // The array carries a single object per save.
                jArrayArticulos.put(jsonObject);

            }
            catch (JSONException e) {
                e.printStackTrace();
            }


        }//Termina el constructor.


        @Override
        protected Boolean doInBackground(String... params) {

            //Paso 1, convierto el array de json a string
            String urlparameters = jArrayArticulos.toString().replace("\"[","[").replace("]\"","]");
            // The replace calls strip quotes around any bracketed list, so a list serialized as
            // "[7, 9]" is sent as [7, 9]; backspace characters are also removed.
            urlparameters = urlparameters.replace("\b","");

            try {
                Log.v("// BIA MOBILE //", "URL a Subir: " + url + urlparameters);

                //Preparo la URL
                URLObjeto = new URL(url + urlparameters);



                //Iniciar Objeto de conexion
                conn = (HttpURLConnection) URLObjeto.openConnection();
                // A GET with no body, a 20-second connect timeout and UTF-8 requested for the
                // answer.
                conn.setDoOutput(false);
                //Indicamos el tipo de Request
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(20000);

                conn.connect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedInputStream bufferedInputStream;
            try {
                // Reads the whole answer into result, joining lines without their line breaks.
                bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                //Preparo BufferedReader para transferir los datos de la URL
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                //Creo el sb para recibir los nuevos datos
                result = new StringBuilder();
                String line;
                // result is created only once the input stream has opened, so a non-null result,
                // which doInBackground returns as success, means the server answered; the text
                // itself is not inspected.
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Cierro conexion
            conn.disconnect();

            //Sin respuesta leida el ingreso no se guardo.
            return result != null;
        }//Termina el doInBackground


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            //Hago broadcast del guardado
            Intent intentActualiza = new Intent(BRGUARDAMATERIAL);
            // Runs on the UI thread after doInBackground; true maps to GUARDADOOK and false to
            // GUARDADOERROR, and brGuardado reacts to that value.
            intentActualiza.putExtra(MENSAJE,aBoolean ? GUARDADOOK : GUARDADOERROR);

            LocalBroadcastManager.getInstance(contexto).sendBroadcast(intentActualiza);
        }
    }


}
