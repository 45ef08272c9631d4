/*
 * Drives a material screen that finds an article by QR code, voice or typed text, then shows its
 * data, image, stock per storeroom and a stock colour, or loads a server web page for it,
 * depending on the integer "Accion" extra. Lookups are task objects started with execute(). Their
 * results come back as local broadcasts, caught by receivers that unregister themselves after one
 * delivery, so every lookup registers its receiver before starting its task. Image, unit factors
 * and storeroom stock arrive separately, and the flags paniolesOk and unidadesOk let
 * cargarPanioles run only once both lists are in. The drawer menu is rebuilt from the material's
 * state by mostrarMenu and removed by ocultarMenu, and pages in the WebView call back through the
 * HTMLOUT JavaScript bridge.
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the drawer's item listener. onCreate reads the extras and picks a path;
 * after that, user taps, local broadcasts and activity results drive everything.
 */
public class ActivityMaterialesABMDrawerNav extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Values of the "Accion" extra. Each one sets the title, decides whether the HTMLOUT bridge is
     * attached, and picks the page or panel that cargarMaterial shows. Any other value, including
     * the default -1, makes cargarMaterial load the bare base address.
     */
    public static final int ACCION_CONSULTAR = 0;
    public static final int ACCION_MOV_INTERNO = 1;
    public static final int ACCION_INGRESO = 2;
    public static final int ACCION_MOSTRAR = 3;
    /**
     * This is static, so the action of the most recently created instance is seen by every
     * instance of the class. cargarMaterial and the QR processor read it again, not only onCreate.
     */
    static int accionRecibida;
    /**
     * Request code for the CAMERA permission. onRequestPermissionsResult matches it to start the
     * camera that surfaceCreated could not start.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Request code for the speech recognizer; a recognized phrase becomes a text search in
     * onActivityResult.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 1000;
    /**
     * Request code used by the bridge's editar. A RESULT_OK for it recreates the whole activity.
     */
    private static final int REQUEST_FOR_RESULT = 200;
    /**
     * Both are built fresh on each MostrarDialogoCamara call. They are stopped on Cancel, when the
     * preview surface is destroyed, and after a successful scan.
     */
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    Activity Actividad;

    /**
     * Codes for the inventory and internal-movement screens. On RESULT_OK, onActivityResult
     * reloads the pañoles for both, and also the image for inventory.
     */
    public static final int REQ_CODE_INVENTARIAR = 2000;
    public static final int REQ_CODE_MOVIMIENTOINTERNO = 3000;

    /**
     * Progress dialog shown while a preetiquetado request runs; mBReceiverPreetiquetado dismisses
     * it when the result arrives.
     */
    ProgressDialog dialogPreEti;

    ImageView ivMaterialesABMVerImagen;
    TextView tvMaterialesABMVerNombre,tvMaterialesABMVerRubro;
    Context contexto;
    /**
     * contexto, activity and Actividad all hold this same instance, set in onCreate, so anonymous
     * inner classes can reach the activity without writing the outer this.
     */
    Activity activity;
    /**
     * The local base is chosen when RecursosBIA.isWifiAASA returns true and the external one
     * otherwise. The page suffixes below are appended to the chosen base, followed by the material
     * id.
     */
    private static final String WEBEXTMATERIALES = "http://servidor.example:8006/cargaweb/";
    private static final String WEBLOCALMATERIALES = "http://192.168.1.3/cargaweb/";
    private static final String PAGINABUSCAR = "articulo_buscar.php?estado=";
    private static final String PAGINACONSULTAR = "articulo_consultar.php?id=";
    private static final String PAGINAINGRESO = "articulo_ingresar.php?id=";
    private static final String PAGINAMOVIMIENTO = "articulo_movimiento_interno.php?id=";
    /**
     * Full page address, rebuilt from a base, a page suffix and an id before each load.
     * CargarWebView loads whatever it holds and also compares its host against each link to decide
     * which links stay in the WebView.
     */
    String linkWeb;
    /**
     * Records which base the last network check chose. The QR processor reuses it instead of
     * checking the network again.
     */
    boolean wifiLocal = false;
    /**
     * Id of the current article. It is -1 when none came in the intent, which makes onCreate open
     * the QR scanner. A value above 0 decides whether the drawer menu is shown. Search picks,
     * scans, the bridge's botonera and cargarPanioles overwrite it.
     */
    int idMaterialSeleccionado;
    WebView wbMateriales;
    /**
     * Taken from the "Editable" extra and true by default. When it is false, mostrarMenu builds no
     * drawer toggle and shows no menu items.
     */
    boolean editable;
    LinearLayout llMaterialesABMBuscar, llMaterialesABMVer;
    EditText etMaterialesABMBuscar;
    Button btMaterialesABMBuscar;
    TextView tvMaterialesABMVerEstado,tvDescripcion, tvRubro;
    BottomNavigationView navigation;
    /**
     * Set to false when the user moves the type bar by hand.
     */
    boolean seleccionautomaticaRadioButton = true;
    RangeSeekBar sbTipo;
    Switch swConDevolucion;
    AlertDialog alertSelectorMateriales;
    SurfaceView surfacev;
    ProgressBar pbMaterialesABMVerCargandoImagen;
    /**
     * Unit list from the last factor broadcast. cargarPanioles finds the factor-1 unit in it and
     * builds the picker labels in its order, so it has to be set before cargarPanioles runs.
     */
    ArrayList<DataUnidadMedida> listadoUM;
    Spinner  spMaterialesABMVerPaniolL1UM;
    TextView tvMaterialesABMVerPaniolL1Nombre, tvMaterialesABMVerPaniolL1Cantidad, tvMaterialesABMVerPaniolL2Nombre, tvMaterialesABMVerPaniolL2Cantidad, tvMaterialesABMVerPaniolL3Nombre, tvMaterialesABMVerPaniolL3Cantidad, tvMaterialesABMVerPaniolL4Nombre, tvMaterialesABMVerPaniolL4Cantidad, tvMaterialesABMVerPaniolTotalNombre, tvMaterialesABMVerPaniolTotalCantidad;
    Button btMaterialesABMVerPaniolL1UM,btMaterialesABMVerPaniolL2UM,btMaterialesABMVerPaniolL3UM,btMaterialesABMVerPaniolL4UM,btMaterialesABMVerPaniolTotalUM;
    /**
     * Four storeroom rows and one total row. Only the first four pañoles of a material get a row.
     * The rows are hidden before each new load, so cargarPanioles reveals only the ones it fills.
     */
    RelativeLayout rlMaterialesABMPaniolL1, rlMaterialesABMPaniolL2, rlMaterialesABMPaniolL3, rlMaterialesABMPaniolL4, rlMaterialesABMPaniolTotal;

    DrawerLayout drawer;
    /**
     * The current article. A search pick and the image broadcast replace it as a whole object. The
     * factor and pañol broadcasts store their lists into whichever object is current at that
     * moment.
     */
    DataMaterial materialSeleccionado;
    Toolbar toolbar;
    /**
     * Drawer, toolbar, toggle and navigation view are looked up again on each mostrarMenu call and
     * set to null by ocultarMenu.
     */
    ActionBarDrawerToggle toggle;
    NavigationView navigationView;

    /**
     * Three seconds after a bottom-bar tap, this marks the first item checked again, so the bar
     * does not stay on the tool just used. If no article with an id above 0 has been picked by
     * then, it also hides the drawer menu. The delayed runnable runs on the looper of the thread
     * that created the Handler.
     */
    private void reiniciaMenu(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigation.getMenu().getItem(0).setChecked(true);
                        if (idMaterialSeleccionado <= 0) {
                            ocultarMenu();
                        }
                    }
                });
            }
        }, 3000);
    }

    /**
     * Bottom-bar handler. The web, QR and microphone items each show or hide the search panel,
     * start their tool and schedule reiniciaMenu. Returning true lets the tapped item appear
     * selected; returning false for unknown ids keeps the current selection.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                // The first item starts nothing. onCreate blanks its title, and reiniciaMenu moves
                // the selection back to it.
                case R.id.menu_materiales_listado:
                    break;
                case R.id.menu_materiales_web:
                    mostrarBuscarWeb();
                    //Reinicia el menu
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_qr:
                    ocultarBuscarWeb();
                    MostrarDialogoCamara();
                    //Reinicia el menu
                    reiniciaMenu();
                    return true;
                // This case breaks instead of returning, so it reaches the shared return true
                // below.
                case R.id.menu_materiales_mic:
                    ocultarBuscarWeb();
                    promptSpeechInput();
                    reiniciaMenu();
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Reads the extras, picks the server base, wires the views and the type bar, and applies the
     * action. It then opens the QR scanner if the id is exactly -1, or otherwise starts the three
     * downloads for the received id; any other value, even 0, takes the download path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_abmdrawer_nav);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contexto = this;
        activity = this;
        materialSeleccionado = new DataMaterial();

        // Defaults are action -1, which matches no action case, id -1, which means no article and
        // opens the scanner, and editable true.
        accionRecibida = getIntent().getIntExtra("Accion", -1);
        idMaterialSeleccionado = getIntent().getIntExtra("IDMaterial",-1);
        editable = getIntent().getBooleanExtra("Editable", true);

        Log.v("// APP LOG //", "ACCION: " + accionRecibida);

        //Reviso la web
        if (RecursosBIA.isWifiAASA(this)) {
            linkWeb = WEBLOCALMATERIALES;
            wifiLocal = true;
        } else {
            linkWeb = WEBEXTMATERIALES;
            wifiLocal = false;
        }

        wbMateriales = (WebView) findViewById(R.id.wb_Materiales);
        Actividad = this;

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // Bottom-bar taps go to mOnNavigationItemSelectedListener; drawer taps go to this
        // activity's own onNavigationItemSelected.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The first bottom item is the placeholder that the bar returns to, so its title is
        // cleared.
        navigation.getMenu().getItem(0).setTitle("");

        llMaterialesABMBuscar = (LinearLayout) findViewById(R.id.llMaterialesABMBuscar);
        etMaterialesABMBuscar = (EditText) findViewById(R.id.etMaterialesABMBuscar);
        btMaterialesABMBuscar = (Button) findViewById(R.id.btMaterialesABMBuscar);
        // Typed search. Only a non-empty image path of the previous article is deleted. The
        // one-shot BRMATERIAL receiver is registered before ATDescargaMateriales is executed with
        // the typed text, so the result cannot arrive while nothing is listening.
        btMaterialesABMBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Primero, borro la imagen anterior
                if (materialSeleccionado.getImagenruta() != null) {
                    if (materialSeleccionado.getImagenruta().length() > 0) {
                        File archivoimagen = new File(materialSeleccionado.getImagenruta());
                        archivoimagen.delete();
                    }
                }
                //Empiezo la busqueda
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBReceiverMaterial, new IntentFilter("BRMATERIAL"));
                ATDescargaMateriales atbuscarmaterial = new ATDescargaMateriales(contexto, etMaterialesABMBuscar.getText().toString());
                atbuscarmaterial.execute();
            }
        });

        llMaterialesABMVer = (LinearLayout) findViewById(R.id.llMaterialesABMVer);
        tvMaterialesABMVerNombre = (TextView) findViewById(R.id.tvMaterialesVerNombre);
        tvMaterialesABMVerEstado = (TextView) findViewById(R.id.tvMaterialesVerEstado);
        ivMaterialesABMVerImagen = (ImageView) findViewById(R.id.ivMaterialesVerImagen);
        tvMaterialesABMVerRubro = (TextView) findViewById(R.id.tvMaterialesVerRubro);
        pbMaterialesABMVerCargandoImagen = (ProgressBar) findViewById(R.id.pbMaterialesVerImagen);

        rlMaterialesABMPaniolL1 = (RelativeLayout) findViewById(R.id.rlMaterialesVerPaniolLinea1);
        tvMaterialesABMVerPaniolL1Nombre =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL1Nombre);
        tvMaterialesABMVerPaniolL1Cantidad =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL1Cantidad);
        btMaterialesABMVerPaniolL1UM =  (Button) findViewById(R.id.btMaterialesVerPaniolL1UM);

        rlMaterialesABMPaniolL2 = (RelativeLayout) findViewById(R.id.rlMaterialesVerPaniolLinea2);
        tvMaterialesABMVerPaniolL2Nombre =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL2Nombre);
        tvMaterialesABMVerPaniolL2Cantidad =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL2Cantidad);
        btMaterialesABMVerPaniolL2UM =  (Button) findViewById(R.id.btMaterialesVerPaniolL2UM);

        rlMaterialesABMPaniolL3 = (RelativeLayout) findViewById(R.id.rlMaterialesVerPaniolLinea3);
        tvMaterialesABMVerPaniolL3Nombre =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL3Nombre);
        tvMaterialesABMVerPaniolL3Cantidad =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL3Cantidad);
        btMaterialesABMVerPaniolL3UM =  (Button) findViewById(R.id.btMaterialesVerPaniolL3UM);

        rlMaterialesABMPaniolL4 = (RelativeLayout) findViewById(R.id.rlMaterialesVerPaniolLinea4);
        tvMaterialesABMVerPaniolL4Nombre =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL4Nombre);
        tvMaterialesABMVerPaniolL4Cantidad =  (TextView) findViewById(R.id.tvMaterialesVerPaniolL4Cantidad);
        btMaterialesABMVerPaniolL4UM =  (Button) findViewById(R.id.btMaterialesVerPaniolL4UM);

        rlMaterialesABMPaniolTotal = (RelativeLayout) findViewById(R.id.rlMaterialesVerPaniolLineaTotal);
        tvMaterialesABMVerPaniolTotalNombre =  (TextView) findViewById(R.id.tvMaterialesVerPaniolTotalNombre);
        tvMaterialesABMVerPaniolTotalCantidad =  (TextView) findViewById(R.id.tvMaterialesVerPaniolTotalCantidad);
        btMaterialesABMVerPaniolTotalUM =  (Button) findViewById(R.id.btMaterialesVerPaniolTotalUM);

        // Type bar with three fixed stops, 0, 1 and 2, drawn with the three bitmaps in the order
        // they are added.
        final TextView tvTipo = (TextView)findViewById(R.id.tvMaterialesVerTipo);
        List<Bitmap> stepsBitmaps = new ArrayList<>();
        stepsBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_material_tipo_sindev));
        stepsBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_material_tipo_consum));
        stepsBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_material_tipo_condev));
        sbTipo = (RangeSeekBar) findViewById(R.id.sbMaterialesTipo);
        sbTipo.setSteps(2);
        sbTipo.setStepsBitmaps(stepsBitmaps);
        sbTipo.setRange(0, 2);
        sbTipo.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The float position is rounded to the stored type; for example, 1.8 becomes 2. A
                // change not made by the user sends the type and article id to ATSetConDevolucion.
                // A drag by the user only clears seleccionautomaticaRadioButton.
                materialSeleccionado.setTipo(Math.round(leftValue));
                if (!isFromUser) {
                    ATSetConDevolucion atsetcondev = new ATSetConDevolucion(contexto, materialSeleccionado.getIdArticulo(), materialSeleccionado.getTipo());
                    atsetcondev.execute();
                } else {
                    seleccionautomaticaRadioButton = false;
                }

                // The label uses the truncated position, so stops 0, 1 and 2 map to the three type
                // names. Any other value keeps the previous label.
                switch ((int)leftValue) {
                    case 0:
                        tvTipo.setText("Sin devolución");
                        break;
                    case 1:
                        tvTipo.setText("Consumible");
                        break;
                    case 2:
                        tvTipo.setText("Con devolución");
                        break;
                }
            }
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {}
        });

        //Rescato la accion recibida
        switch (accionRecibida) {
            // CONSULTAR shows the drawer menu only when an id above 0 came in. The article data
            // itself is loaded further down in onCreate.
            case ACCION_CONSULTAR:
                //Consultar
                setTitle("Materiales - Buscar");

                if (idMaterialSeleccionado > 0) {
                    mostrarMenu();
                } else {
                    ocultarMenu();
                }

                break;
            case ACCION_MOV_INTERNO:
                //Movimiento interno
                setTitle("Materiales - Movimiento");
                // Movement and ingreso pages call back into this activity through the bridge named
                // HTMLOUT, so JavaScript is enabled and the bridge attached before any page loads.
                // For movement, the page is loaded later by cargarMaterial or by a scan.
                MyJavaScriptInterface js = new MyJavaScriptInterface(this);
                wbMateriales.getSettings().setJavaScriptEnabled(true);
                wbMateriales.addJavascriptInterface(js, "HTMLOUT");
                break;
            case ACCION_INGRESO:
                //Ingreso
                setTitle("Materiales - Ingreso");
                MyJavaScriptInterface jsb = new MyJavaScriptInterface(this);
                wbMateriales.getSettings().setJavaScriptEnabled(true);
                wbMateriales.addJavascriptInterface(jsb, "HTMLOUT");

                // The ingreso page is loaded at once here. cargarMaterial, called further down for
                // the same id, rebuilds linkWeb from the base, so the suffix is not added twice.
                if (idMaterialSeleccionado > 0) {
                    linkWeb = linkWeb + PAGINAINGRESO + idMaterialSeleccionado;
                    CargarWebView();
                    mostrarMenu();
                } else {
                    ocultarMenu();
                }
                break;
            // Display only. The search panel is hidden and the bottom bar removed, so no scan,
            // voice search or typed search can start from this screen.
            case ACCION_MOSTRAR:
                //Ver material, solamente
                setTitle("Material - Ver");
                ocultarBuscarWeb();
                mostrarMenu();
                navigation.setVisibility(View.GONE);
                break;
        }

        //Si no viene material seleccionado, pedir para capturarlo
        if (idMaterialSeleccionado == -1) {
            MostrarDialogoCamara();
        }
        else {

            //Busco la imagen, paniol y demas cosas, ya que viene de la funcion anterior con el idMaterialSeleccionado cargado
            if (getIntent().hasExtra("Nombre")) {
                // Name, state and rubro passed by the caller fill the material, so the panel has
                // text before the image broadcast replaces the object.
                materialSeleccionado.setDescripcion(getIntent().getStringExtra("Nombre"));
                materialSeleccionado.setEstado(getIntent().getIntExtra("Estado", 0));
                materialSeleccionado.setRubro(getIntent().getStringExtra("Rubro"));
            }
            // Receivers are registered before the tasks execute so no result is broadcast while
            // nobody listens. Each one removes itself after its first delivery.
            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));

            // All stock rows start hidden. cargarPanioles reveals one per pañol, up to four, plus
            // the total when it is above zero.
            rlMaterialesABMPaniolL1.setVisibility(View.GONE);
            rlMaterialesABMPaniolL2.setVisibility(View.GONE);
            rlMaterialesABMPaniolL3.setVisibility(View.GONE);
            rlMaterialesABMPaniolL4.setVisibility(View.GONE);
            rlMaterialesABMPaniolTotal.setVisibility(View.GONE);

            // Three independent downloads. The image broadcast replaces materialSeleccionado and
            // calls cargarMaterial. Factors and pañoles each set a flag, and whichever arrives
            // second runs cargarPanioles.
            ATDescargaImagenMaterial atDescargaImagenMaterial = new ATDescargaImagenMaterial(contexto, idMaterialSeleccionado);
            atDescargaImagenMaterial.execute();
            ATDescargaFactores atDescargaFactores = new ATDescargaFactores(contexto, idMaterialSeleccionado);
            atDescargaFactores.execute();
            ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(contexto, idMaterialSeleccionado);
            atDescargaPanoles.execute();

            // Shows what is already known without waiting for the downloads.
            cargarMaterial();
        }
    }

    /**
     * Removes all five receivers and deletes the downloaded image file when its path is set and
     * the file still exists. For a receiver that is not registered, LocalBroadcastManager finds
     * nothing to remove and returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRImagenRecibida);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRFactoresRecibidos);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBRPaniolesRecibidos);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBReceiverMaterial);
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mBReceiverPreetiquetado);

        if (materialSeleccionado.getImagenruta() != null) {
            File archivoimagen = new File(materialSeleccionado.getImagenruta());
            if (archivoimagen.exists()) {
                archivoimagen.delete();
            }
        }
    }

    /**
     * Stops all five receivers while the activity is paused, so any result broadcast in that time
     * is not received. Resuming does not register them again; only the paths that start a new
     * download do.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBReceiverMaterial);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBReceiverPreetiquetado);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRPaniolesRecibidos);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRFactoresRecibidos);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRImagenRecibida);
    }

    /**
     * Hides and re-shows the material panel so it lays out again after its rows changed.
     */
    private void refreshLayout() {
        llMaterialesABMVer.setVisibility(View.GONE);
        llMaterialesABMVer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the screen to the empty search state. The image is hidden behind the progress bar,
     * all stock rows are hidden and the text is cleared. Both load flags are reset, so
     * cargarPanioles waits for fresh factor and pañol results.
     */
    private void reiniciarBusqueda() {
        ivMaterialesABMVerImagen.setVisibility(View.GONE);
        pbMaterialesABMVerCargandoImagen.setVisibility(View.VISIBLE);

        rlMaterialesABMPaniolL1.setVisibility(View.GONE);
        rlMaterialesABMPaniolL2.setVisibility(View.GONE);
        rlMaterialesABMPaniolL3.setVisibility(View.GONE);
        rlMaterialesABMPaniolL4.setVisibility(View.GONE);
        rlMaterialesABMPaniolTotal.setVisibility(View.GONE);

        llMaterialesABMVer.setVisibility(View.GONE);
        llMaterialesABMBuscar.setVisibility(View.VISIBLE);
        etMaterialesABMBuscar.setText("");

        paniolesOk = false;
        unidadesOk = false;
    }

    /**
     * Switches from the web page and material panel to the typed search panel, and removes the
     * drawer menu.
     */
    private void mostrarBuscarWeb () {
        wbMateriales.setVisibility(View.GONE);
        llMaterialesABMVer.setVisibility(View.GONE);
        ocultarMenu();
        reiniciarBusqueda();
    }

    private void ocultarBuscarWeb () {
        llMaterialesABMBuscar.setVisibility(View.GONE);
    }

    /**
     * Fills the header from materialSeleccionado as "code - description", and shows the rubro. A
     * state outside 0 to 3 leaves the previous state text.
     */
    private void mostrarMaterial() {
        ocultarBuscarWeb();
        llMaterialesABMVer.setVisibility(View.VISIBLE);
        tvMaterialesABMVerNombre.setText(materialSeleccionado.getCodigoInterno() + " - " + materialSeleccionado.getDescripcion());

        switch (materialSeleccionado.getEstado()) {
            case 0:
                tvMaterialesABMVerEstado.setText("SIN ESTADO");
                break;
            case 1:
                tvMaterialesABMVerEstado.setText("PREETIQUETADO");
                break;
            case 2:
                tvMaterialesABMVerEstado.setText("ETIQUETADO");
                break;
            case 3:
                tvMaterialesABMVerEstado.setText("INVENTARIADO");
                break;
        }

        tvMaterialesABMVerRubro.setText(materialSeleccionado.getRubro());
        tvMaterialesABMVerRubro.setVisibility(View.VISIBLE);
    }

    /**
     * Load flags set by the factor and pañol receivers. cargarPanioles runs only when both are
     * true; reiniciarBusqueda sets both back to false.
     */
    boolean paniolesOk;
    boolean unidadesOk;
    /**
     * Description of the factor-1 unit, kept between calls. cargarPanioles passes it to
     * getDescripcionExplicita to label each other unit.
     */
    String unidadbase = "";

    /**
     * Fills up to four pañol rows and a total row from materialSeleccionado and listadoUM, and
     * gives each row a unit picker that converts its shown quantity. Each row keeps its own
     * quantity and previous unit position in one-element arrays, so the click callbacks can update
     * them; all rows start in the base unit. It then records the article id, shows the drawer
     * menu, and after 500 ms hides the keyboard and lays the panel out again.
     */
    private void cargarPanioles() {
        pbMaterialesABMVerCargandoImagen.setVisibility(View.GONE);
        //Primero, coloco los paniones

        int cantidadpanioles = materialSeleccionado.getListadopanioles().size();
        Log.v("// APP LOG //", "Se cargaran " + cantidadpanioles + " panioles a la pantalla");
        // A one-element array, so each row block can add to the total and the total row's picker
        // can later change it.
        final double[] totales = new double[1];

        //Obtengo la lista de unidades de medida y la unidad base.
        final ArrayList<String> listadoSpinnerIOS = new ArrayList<String>();
        // Finds the base unit, the one whose factor is exactly 1; if several match, the last one
        // wins. posicionBase indexes listadoSpinnerIOS to give every button its first label, so
        // the unit list is expected to hold a factor-1 unit.
        int posicionBase = -1;
        for (int j = 0; j < listadoUM.size(); ++j) {
            if (listadoUM.get(j).getFactor() == 1) {
                unidadbase = listadoUM.get(j).getDescripcion();
                posicionBase = j;
            }
        }
        // Picker labels are in the same order as listadoUM, so a picked position is also a factor
        // position. The base unit shows its plain description; every other unit goes through
        // getDescripcionExplicita with the base description.
        for (int j = 0; j < listadoUM.size(); ++j) {
            if (listadoUM.get(j).getFactor() == 1) {
                listadoSpinnerIOS.add(listadoUM.get(j).getDescripcion());
            } else {
                listadoSpinnerIOS.add(listadoUM.get(j).getDescripcionExplicita(unidadbase, true));
            }
        }

        // German symbols make '.' the grouping mark and ',' the decimal mark, with at most two
        // decimals. So 1234.5 prints as 1.234,5 and 1500.0 prints as 1.500.
        final DecimalFormat df = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));

        //Para cada paniol, compongo
        if (cantidadpanioles > 0) {
            //Si el paniol tiene algun valor, lo muestro
            rlMaterialesABMPaniolL1.setVisibility(View.VISIBLE);
            // Spaces in the pañol description become line breaks, while the code and the " - "
            // separator stay on the first line. Code P1 with description "Deposito Norte" shows
            // "P1 - Deposito" above "Norte".
            if (materialSeleccionado.getListadopanioles().get(0).getDescripcion().contains(" ")) {
                tvMaterialesABMVerPaniolL1Nombre.setText(materialSeleccionado.getListadopanioles().get(0).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(0).getDescripcion().replace(" ", "\n"));
            } else {
                tvMaterialesABMVerPaniolL1Nombre.setText(materialSeleccionado.getListadopanioles().get(0).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(0).getDescripcion());
            }

            // An array, so the picker callback can replace the quantity after each conversion. A
            // whole value is cast to int before formatting, so 12.0 prints as 12. Other values go
            // through RecursosBIA.round with 2 first.
            final double[] cantidadactual = {materialSeleccionado.getListadopanioles().get(0).getStock()};
            if (cantidadactual[0] % 1 == 0) {
                tvMaterialesABMVerPaniolL1Cantidad.setText(String.valueOf(df.format((int) cantidadactual[0])));
            } else {
                tvMaterialesABMVerPaniolL1Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(cantidadactual[0], 2))));
            }

            // The total adds the stocks as received, in the base unit, before any conversion.
            totales[0] += cantidadactual[0];

            //Si el usuario toca la unidad de medida, se debera mostrar un cuadro de seleccion en forma de IOS8
            final int[] posicionfactoranterior = {posicionBase};

            // Tapping the unit button opens a picker over listadoSpinnerIOS. The callback handed
            // to the SpinnerWindow constructor converts the row's current value from the previous
            // unit to the chosen one.
            btMaterialesABMVerPaniolL1UM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface layer1interface = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int selectedPosition) {
                            //Se selecciono la posicion
                            //Ahora, multiplico la cantidad anterior (en el TextView se actualiza siempre el valor) por el factor y divido por el nuevo factor.
                            Log.v("// APP LOG //", "Valor actual: " + cantidadactual[0]);
                            double factorviejo = materialSeleccionado.getFactor(posicionfactoranterior[0]);
                            Log.v("// APP LOG //", "Factor actual: " + factorviejo);
                            double factornuevo = materialSeleccionado.getFactor(selectedPosition);
                            Log.v("// APP LOG //", "Factor nuevo; " + factornuevo);
                            // Converts through the base unit as value × old factor ÷ new factor.
                            // With a stock of 12 in the base unit (factor 1) and a unit of factor
                            // 6, 12 × 1 ÷ 6 gives 2. Picking the base unit again gives 2 × 6 ÷ 1 =
                            // 12.
                            double nuevovalor = cantidadactual[0] * factorviejo / factornuevo;
                            Log.v("// APP LOG //", "Nueva unidad: " + nuevovalor);

                            // Stored back, so the next conversion starts from the value now shown
                            // rather than the original stock.
                            cantidadactual[0] = nuevovalor;
                            if (nuevovalor % 1 == 0) {
                                tvMaterialesABMVerPaniolL1Cantidad.setText(String.valueOf(df.format((int) nuevovalor)));
                            } else {
                                tvMaterialesABMVerPaniolL1Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(nuevovalor, 2))));
                            }
                            //Se mantiene actualizado cual fue la selección previa
                            posicionfactoranterior[0] = selectedPosition;
                            // Labels longer than 15 characters get a line break before every
                            // opening parenthesis so they fit on the button.
                            if (listadoSpinnerIOS.get(selectedPosition).length() > 15) {
                                btMaterialesABMVerPaniolL1UM.setText(listadoSpinnerIOS.get(selectedPosition).replace("(", "\n("));
                            } else {
                                btMaterialesABMVerPaniolL1UM.setText(listadoSpinnerIOS.get(selectedPosition));
                            }
                        }
                    };

                    SpinnerWindow spinnerwindow = new SpinnerWindow(layer1interface);
                    SpinnerWindow.showSpinner(ActivityMaterialesABMDrawerNav.this.activity, listadoSpinnerIOS);
                }
            });

            // The button starts with the base unit's label, matching posicionfactoranterior.
            btMaterialesABMVerPaniolL1UM.setText(listadoSpinnerIOS.get(posicionBase));
        }
        // Rows two to four repeat row one's steps with their own quantity and unit position, so
        // changing the unit on one row leaves the others as they are.
        if (cantidadpanioles > 1) {
            //Si el paniol tiene algun valor, lo muestro
            rlMaterialesABMPaniolL2.setVisibility(View.VISIBLE);
            if (materialSeleccionado.getListadopanioles().get(1).getDescripcion().contains(" ")) {
                tvMaterialesABMVerPaniolL2Nombre.setText(materialSeleccionado.getListadopanioles().get(1).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(1).getDescripcion().replace(" ", "\n"));
            } else {
                tvMaterialesABMVerPaniolL2Nombre.setText(materialSeleccionado.getListadopanioles().get(1).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(1).getDescripcion());
            }
            final double[] cantidadactual2 = {materialSeleccionado.getListadopanioles().get(1).getStock()};
            if (cantidadactual2[0] % 1 == 0) {
                tvMaterialesABMVerPaniolL2Cantidad.setText(String.valueOf(df.format((int) cantidadactual2[0])));
            } else {
                tvMaterialesABMVerPaniolL2Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(cantidadactual2[0], 2))));
            }

            totales[0] += cantidadactual2[0];

            //Si el usuario toca la unidad de medida, se debera mostrar un cuadro de seleccion en forma de IOS8
            final int[] posicionfactoranterior2 = {posicionBase};

            btMaterialesABMVerPaniolL2UM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface layer1interface = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int selectedPosition) {
                            //Se selecciono la posicion
                            //Ahora, multiplico la cantidad anterior (en el TextView se actualiza siempre el valor) por el factor y divido por el nuevo factor.
                            Log.v("// APP LOG //", "Valor actual: " + cantidadactual2[0]);
                            double factorviejo = materialSeleccionado.getFactor(posicionfactoranterior2[0]);
                            Log.v("// APP LOG //", "Factor actual: " + factorviejo);
                            double factornuevo = materialSeleccionado.getFactor(selectedPosition);
                            Log.v("// APP LOG //", "Factor nuevo; " + factornuevo);
                            // Same conversion as row one. For example, 3 in a unit of factor 10
                            // switched to factor 1 becomes 30.
                            double nuevovalor = cantidadactual2[0] * factorviejo / factornuevo;
                            Log.v("// APP LOG //", "Nueva unidad: " + nuevovalor);

                            cantidadactual2[0] = nuevovalor;
                            if (nuevovalor % 1 == 0) {
                                tvMaterialesABMVerPaniolL2Cantidad.setText(String.valueOf(df.format((int) nuevovalor)));
                            } else {
                                tvMaterialesABMVerPaniolL2Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(nuevovalor, 2))));
                            }
                            //Se mantiene actualizado cual fue la selección previa
                            posicionfactoranterior2[0] = selectedPosition;
                            if (listadoSpinnerIOS.get(selectedPosition).length() > 15) {
                                btMaterialesABMVerPaniolL2UM.setText(listadoSpinnerIOS.get(selectedPosition).replace("(", "\n("));
                            } else {
                                btMaterialesABMVerPaniolL2UM.setText(listadoSpinnerIOS.get(selectedPosition));
                            }
                        }
                    };

                    SpinnerWindow spinnerwindow = new SpinnerWindow(layer1interface);
                    SpinnerWindow.showSpinner(ActivityMaterialesABMDrawerNav.this.activity, listadoSpinnerIOS);
                }
            });

            btMaterialesABMVerPaniolL2UM.setText(listadoSpinnerIOS.get(posicionBase));
        }
        if (cantidadpanioles > 2) {
            //Si el paniol tiene algun valor, lo muestro
            rlMaterialesABMPaniolL3.setVisibility(View.VISIBLE);
            if (materialSeleccionado.getListadopanioles().get(2).getDescripcion().contains(" ")) {
                tvMaterialesABMVerPaniolL3Nombre.setText(materialSeleccionado.getListadopanioles().get(2).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(2).getDescripcion().replace(" ", "\n"));
            } else {
                tvMaterialesABMVerPaniolL3Nombre.setText(materialSeleccionado.getListadopanioles().get(2).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(2).getDescripcion());
            }
            final double[] cantidadactual3 = {materialSeleccionado.getListadopanioles().get(2).getStock()};
            if (cantidadactual3[0] % 1 == 0) {
                tvMaterialesABMVerPaniolL3Cantidad.setText(String.valueOf(df.format((int) cantidadactual3[0])));
            } else {
                tvMaterialesABMVerPaniolL3Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(cantidadactual3[0], 2))));
            }

            totales[0] += cantidadactual3[0];

            //Si el usuario toca la unidad de medida, se debera mostrar un cuadro de seleccion en forma de IOS8
            final int[] posicionfactoranterior3 = {posicionBase};

            btMaterialesABMVerPaniolL3UM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface layer1interface = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int selectedPosition) {
                            //Se selecciono la posicion
                            //Ahora, multiplico la cantidad anterior (en el TextView se actualiza siempre el valor) por el factor y divido por el nuevo factor.
                            Log.v("// APP LOG //", "Valor actual: " + cantidadactual3[0]);
                            double factorviejo = materialSeleccionado.getFactor(posicionfactoranterior3[0]);
                            Log.v("// APP LOG //", "Factor actual: " + factorviejo);
                            double factornuevo = materialSeleccionado.getFactor(selectedPosition);
                            Log.v("// APP LOG //", "Factor nuevo; " + factornuevo);
                            // For example, 0.5 in factor 4 switched to factor 1 becomes 2, which
                            // is whole and prints as 2.
                            double nuevovalor = cantidadactual3[0] * factorviejo / factornuevo;
                            Log.v("// APP LOG //", "Nueva unidad: " + nuevovalor);

                            cantidadactual3[0] = nuevovalor;
                            if (nuevovalor % 1 == 0) {
                                tvMaterialesABMVerPaniolL3Cantidad.setText(String.valueOf(df.format((int) nuevovalor)));
                            } else {
                                tvMaterialesABMVerPaniolL3Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(nuevovalor, 2))));
                            }
                            //Se mantiene actualizado cual fue la selección previa
                            posicionfactoranterior3[0] = selectedPosition;
                            if (listadoSpinnerIOS.get(selectedPosition).length() > 15) {
                                btMaterialesABMVerPaniolL3UM.setText(listadoSpinnerIOS.get(selectedPosition).replace("(", "\n("));
                            } else {
                                btMaterialesABMVerPaniolL3UM.setText(listadoSpinnerIOS.get(selectedPosition));
                            }
                        }
                    };

                    SpinnerWindow spinnerwindow = new SpinnerWindow(layer1interface);
                    SpinnerWindow.showSpinner(ActivityMaterialesABMDrawerNav.this.activity, listadoSpinnerIOS);
                }
            });

            btMaterialesABMVerPaniolL3UM.setText(listadoSpinnerIOS.get(posicionBase));
        }
        // The fourth row is the last one. Pañoles after the fourth get no row and are not added to
        // the total.
        if (cantidadpanioles > 3) {
            //Si el paniol tiene algun valor, lo muestro
            rlMaterialesABMPaniolL4.setVisibility(View.VISIBLE);
            if (materialSeleccionado.getListadopanioles().get(3).getDescripcion().contains(" ")) {
                tvMaterialesABMVerPaniolL4Nombre.setText(materialSeleccionado.getListadopanioles().get(3).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(3).getDescripcion().replace(" ", "\n"));
            } else {
                tvMaterialesABMVerPaniolL4Nombre.setText(materialSeleccionado.getListadopanioles().get(3).getCodigo() + " - " + materialSeleccionado.getListadopanioles().get(3).getDescripcion());
            }
            final double[] cantidadactual4 = {materialSeleccionado.getListadopanioles().get(3).getStock()};
            if (cantidadactual4[0] % 1 == 0) {
                tvMaterialesABMVerPaniolL4Cantidad.setText(String.valueOf(df.format((int) cantidadactual4[0])));
            } else {
                tvMaterialesABMVerPaniolL4Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(cantidadactual4[0], 2))));
            }

            totales[0] += cantidadactual4[0];

            //Si el usuario toca la unidad de medida, se debera mostrar un cuadro de seleccion en forma de IOS8
            final int[] posicionfactoranterior4 = {posicionBase};

            btMaterialesABMVerPaniolL4UM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface layer1interface = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int selectedPosition) {
                            //Se selecciono la posicion
                            //Ahora, multiplico la cantidad anterior (en el TextView se actualiza siempre el valor) por el factor y divido por el nuevo factor.
                            Log.v("// APP LOG //", "Valor actual: " + cantidadactual4[0]);
                            double factorviejo = materialSeleccionado.getFactor(posicionfactoranterior4[0]);
                            Log.v("// APP LOG //", "Factor actual: " + factorviejo);
                            double factornuevo = materialSeleccionado.getFactor(selectedPosition);
                            Log.v("// APP LOG //", "Factor nuevo; " + factornuevo);
                            // For example, 7 in factor 1 switched to factor 2 gives 3.5, which
                            // prints as 3,5.
                            double nuevovalor = cantidadactual4[0] * factorviejo / factornuevo;
                            Log.v("// APP LOG //", "Nueva unidad: " + nuevovalor);

                            cantidadactual4[0] = nuevovalor;
                            if (nuevovalor % 1 == 0) {
                                tvMaterialesABMVerPaniolL4Cantidad.setText(String.valueOf(df.format((int) nuevovalor)));
                            } else {
                                tvMaterialesABMVerPaniolL4Cantidad.setText(String.valueOf(df.format(RecursosBIA.round(nuevovalor, 2))));
                            }
                            //Se mantiene actualizado cual fue la selección previa
                            posicionfactoranterior4[0] = selectedPosition;
                            if (listadoSpinnerIOS.get(selectedPosition).length() > 15) {
                                btMaterialesABMVerPaniolL4UM.setText(listadoSpinnerIOS.get(selectedPosition).replace("(", "\n("));
                            } else {
                                btMaterialesABMVerPaniolL4UM.setText(listadoSpinnerIOS.get(selectedPosition));
                            }
                        }
                    };

                    SpinnerWindow spinnerwindow = new SpinnerWindow(layer1interface);
                    SpinnerWindow.showSpinner(ActivityMaterialesABMDrawerNav.this.activity, listadoSpinnerIOS);
                }
            });

            btMaterialesABMVerPaniolL4UM.setText(listadoSpinnerIOS.get(posicionBase));
        }
        // The total row appears only when the summed stock is above zero; otherwise it keeps its
        // previous visibility.
        if (totales[0] > 0) {
            rlMaterialesABMPaniolTotal.setVisibility(View.VISIBLE);

            if (totales[0] % 1 == 0) {
                tvMaterialesABMVerPaniolTotalCantidad.setText(String.valueOf(df.format((int) totales[0])));
            } else {
                tvMaterialesABMVerPaniolTotalCantidad.setText(String.valueOf(df.format(RecursosBIA.round(totales[0], 2))));
            }
            //Y el total de todos los panioles
            //Si son menos que el stock minimo, mostrare un color rojo
            //Si son menos que el punto de pedido, mostrare un amarillo
            //Si son menos que el stock deseado, mostrare un verde
            //De lo contrario, azul
            if (totales[0] < materialSeleccionado.getStockmin()) {
                // View.setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlMaterialesABMPaniolTotal.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.border_roundedtotalrojo));
                    btMaterialesABMVerPaniolTotalUM.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalrojo));
                } else {
                    rlMaterialesABMPaniolTotal.setBackground(contexto.getResources().getDrawable(R.drawable.border_roundedtotalrojo));
                    btMaterialesABMVerPaniolTotalUM.setBackground(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalrojo));
                }
            } else if (totales[0] < materialSeleccionado.getStockpp()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlMaterialesABMPaniolTotal.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.border_roundedtotalamarillo));
                    btMaterialesABMVerPaniolTotalUM.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalamarillo));
                } else {
                    rlMaterialesABMPaniolTotal.setBackground(contexto.getResources().getDrawable(R.drawable.border_roundedtotalamarillo));
                    btMaterialesABMVerPaniolTotalUM.setBackground(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalamarillo));
                }
            } else if (totales[0] < materialSeleccionado.getStockdeseado()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlMaterialesABMPaniolTotal.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.border_roundedtotalverde));
                    btMaterialesABMVerPaniolTotalUM.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalverde));
                } else {
                    rlMaterialesABMPaniolTotal.setBackground(contexto.getResources().getDrawable(R.drawable.border_roundedtotalverde));
                    btMaterialesABMVerPaniolTotalUM.setBackground(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalverde));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlMaterialesABMPaniolTotal.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.border_roundedtotalazul));
                    btMaterialesABMVerPaniolTotalUM.setBackgroundDrawable(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalazul));
                } else {
                    rlMaterialesABMPaniolTotal.setBackground(contexto.getResources().getDrawable(R.drawable.border_roundedtotalazul));
                    btMaterialesABMVerPaniolTotalUM.setBackground(contexto.getResources().getDrawable(R.drawable.borde_round_gris_sinlineatotalazul));
                }
            }

            Log.v("// APP LOG //", "Cantidad actual: " + totales[0] + " - SM: " + materialSeleccionado.getStockmin() + " - PP: " + materialSeleccionado.getStockpp() + " - SD: " + materialSeleccionado.getStockdeseado());

            //Si el usuario toca la unidad de medida, se debera mostrar un cuadro de seleccion en forma de IOS8
            final int[] posicionfactoranteriorTotal = {posicionBase};
            // The same array as totales, not a copy, so picker conversions overwrite the total
            // stored there.
            final double[] cantidadtotal = totales;

            btMaterialesABMVerPaniolTotalUM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpinnerWindow_interface layer1interface = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int selectedPosition) {
                            //Se selecciono la posicion
                            //Ahora, multiplico la cantidad anterior (en el TextView se actualiza siempre el valor) por el factor y divido por el nuevo factor.
                            double factorviejo = materialSeleccionado.getFactor(posicionfactoranteriorTotal[0]);
                            double factornuevo = materialSeleccionado.getFactor(selectedPosition);
                            // For example, a total of 24 in the base unit converted to factor 12
                            // becomes 2.
                            double nuevovalor = cantidadtotal[0] * factorviejo / factornuevo;
                            cantidadtotal[0] = nuevovalor;
                            if (nuevovalor % 1 == 0) {
                                tvMaterialesABMVerPaniolTotalCantidad.setText(String.valueOf(df.format((int) nuevovalor)));
                            } else {
                                tvMaterialesABMVerPaniolTotalCantidad.setText(String.valueOf(df.format(RecursosBIA.round(nuevovalor, 2))));
                            }
                            //Se mantiene actualizado cual fue la selección previa
                            posicionfactoranteriorTotal[0] = selectedPosition;
                            if (listadoSpinnerIOS.get(selectedPosition).length() > 15) {
                                btMaterialesABMVerPaniolTotalUM.setText(listadoSpinnerIOS.get(selectedPosition).replace("(", "\n("));
                            } else {
                                btMaterialesABMVerPaniolTotalUM.setText(listadoSpinnerIOS.get(selectedPosition));
                            }
                        }
                    };

                    SpinnerWindow spinnerwindow = new SpinnerWindow(layer1interface);
                    SpinnerWindow.showSpinner(ActivityMaterialesABMDrawerNav.this.activity, listadoSpinnerIOS);
                }
            });

            btMaterialesABMVerPaniolTotalUM.setText(listadoSpinnerIOS.get(posicionBase));
        }

        // Takes the id from the loaded material so drawer actions work on the article now shown.
        idMaterialSeleccionado = materialSeleccionado.getIdArticulo();
        mostrarMenu();
        //Ocultar el teclado
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecursosBIA.hideKeyboard(activity);
                        refreshLayout();
                    }
                });
            }
        }, 500);
    }

    /**
     * One-shot result of a preetiquetado request. It closes the progress dialog. On a non-empty
     * "mensaje" it sets the material to state 1 and rebuilds the menu, which then hides both the
     * preetiquetado and inventariado items. It unregisters itself on both paths, so each request
     * registers it again.
     */
    private BroadcastReceiver mBReceiverPreetiquetado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dialogPreEti.isShowing()) {
                dialogPreEti.dismiss();
            }
            // Sin respuesta del servidor el material no cambia de estado
            if (intent.getStringExtra("mensaje").isEmpty()) {
                Toast.makeText(context, "Error al preetiquetar el material.", Toast.LENGTH_SHORT).show();
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mBReceiverPreetiquetado);
                return;
            }
            // The state is changed locally to match; the article is not downloaded again.
            tvMaterialesABMVerEstado.setText("PREETIQUETADO");
            materialSeleccionado.setEstado(1);
            ocultarMenu();
            mostrarMenu();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBReceiverPreetiquetado);
        }
    };

    /**
     * One-shot result of a typed search. A list opens the pick dialog and null shows an error. It
     * unregisters itself, and the search button registers it again before each search.
     */
    private BroadcastReceiver mBReceiverMaterial = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<DataMaterial> listadomateriales = (ArrayList<DataMaterial>) intent.getSerializableExtra("ArrayMateriales");

            if (listadomateriales != null) {
                mostrarListadoMateriales(listadomateriales);
            } else {
                Toast.makeText(context, "Error al buscar los materiales. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBReceiverMaterial);
        }
    };

    /**
     * Builds a pick dialog of "code - description" rows with a placeholder at index 0, so row n
     * stands for list item n − 1. Picking a real row makes it the current article, starts the
     * image, factor and pañol downloads, and closes the dialog. The dropdown opens by itself 100
     * ms after the dialog appears.
     */
    private void mostrarListadoMateriales (final ArrayList<DataMaterial> listadoMaterial) {
        String[] listadoMaterialesString;
        // One extra slot holds the placeholder: 3 results give an array of 4, with the results at
        // indexes 1 to 3.
        listadoMaterialesString = new String[listadoMaterial.size() + 1];
        listadoMaterialesString[0] = "Seleccione:";
        for (int x = 0; x < listadoMaterial.size(); ++x) {
            listadoMaterialesString[x + 1] = listadoMaterial.get(x).getCodigoInterno() + " - " + listadoMaterial.get(x).getDescripcion();
        }

        //Compongo el dialogo a mostrar
        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the Holo light theme without an action bar; older
        // versions use the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ActivityMaterialesABMDrawerNav.this.Actividad, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            builder = new AlertDialog.Builder(ActivityMaterialesABMDrawerNav.this.Actividad);
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogoBuscarMateriales = inflater.inflate(R.layout.alert_materiales_buscar_voice, null);
        final Spinner spMateriales = (Spinner) dialogoBuscarMateriales.findViewById(R.id.sp_materiales_material_buscado);

        spMateriales.setAdapter(new ArrayAdapter<String>(ActivityMaterialesABMDrawerNav.this, R.layout.simple_dropdown_item_multiline, R.id.nameTextView, listadoMaterialesString) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View v;
                // The placeholder is replaced by a zero-height, gone TextView, so it does not
                // appear in the open list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // null is passed instead of convertView, so a recycled placeholder view is
                    // never reused for a real row.
                    v = super.getDropDownView(position, null, parent);

                    // Intercambio de color de fondo entre filas
                    if (position % 2 == 0) {
                        v.setBackgroundColor(Color.parseColor("#efefef"));
                    } else {
                        v.setBackgroundColor(Color.WHITE);
                    }
                }

                return v;
            }
        });

        final LinearLayout llMaterialesBuscar = (LinearLayout) dialogoBuscarMateriales.findViewById(R.id.ll_Materiales_buscar);
        spMateriales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                //Le mostramos el linear layout
                if (position > 0) {

                    // The spinner starts at the placeholder, and the check above ignores the
                    // callback for it, so only a real pick reaches here. The list index is
                    // position − 1.
                    materialSeleccionado = listadoMaterial.get(position - 1);
                    idMaterialSeleccionado = listadoMaterial.get(position - 1).getIdArticulo();

                    //Registro los broadcast receiver para no entrar en colision con otros metodos
                    llMaterialesBuscar.setVisibility(View.VISIBLE);
                    // Registered before the downloads start, as in onCreate.
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));

                    ATDescargaImagenMaterial atDescargaImagenMaterial = new ATDescargaImagenMaterial(contexto, idMaterialSeleccionado);
                    atDescargaImagenMaterial.execute();
                    ATDescargaFactores atDescargaFactores = new ATDescargaFactores(contexto, idMaterialSeleccionado);
                    atDescargaFactores.execute();
                    ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(contexto, idMaterialSeleccionado);
                    atDescargaPanoles.execute();

                    // Shows the chosen article at once, before its image and stock arrive.
                    cargarMaterial();

                    alertSelectorMateriales.dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        builder.setTitle("Materiales encontrados");
        // Aceptar only reloads the current article with whatever selection is in place; Cancelar
        // only closes the dialog.
        builder.setView(dialogoBuscarMateriales).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogin, int id) {
                cargarMaterial();
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogin, int id) {
            }
        });

        alertSelectorMateriales = builder.create();
        alertSelectorMateriales.show();

        // Opens the dropdown 100 ms later, once the dialog is on screen.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spMateriales.performClick();
            }
        }, 100);
    }

    private void cargarMaterialWeb() {

    }

    /**
     * Checks the network again, rebuilds linkWeb from the matching base and the current id, and
     * then shows content by action. CONSULTAR and MOSTRAR show the panel, movement and ingreso
     * load a web page, and any other action loads the bare base page. Because linkWeb always
     * restarts from a base, repeated calls do not stack suffixes.
     */
    private void cargarMaterial () {

        //Reviso la web
        if (RecursosBIA.isWifiAASA(ActivityMaterialesABMDrawerNav.this)) {
            linkWeb = WEBLOCALMATERIALES;
            wifiLocal = true;
        } else {
            linkWeb = WEBEXTMATERIALES;
            wifiLocal = false;
        }

        //Dependiendo de la acción se muestra la página principal
        switch (accionRecibida){
            // CONSULTAR builds its page address but returns without loading it; only the native
            // panel is shown.
            case ACCION_CONSULTAR:
                //Consultar
                linkWeb = linkWeb + PAGINACONSULTAR + idMaterialSeleccionado;
                //Hago invisible las cajas y muestro el material
                ocultarBuscarWeb();
                mostrarMaterial();
                return;
            case ACCION_MOV_INTERNO:
                //Movimiento interno
                linkWeb = linkWeb + PAGINAMOVIMIENTO + idMaterialSeleccionado;
                CargarWebView();
                break;
            case ACCION_INGRESO:
                //Ingreso
                linkWeb = linkWeb + PAGINAINGRESO + idMaterialSeleccionado;
                CargarWebView();
                break;
            case ACCION_MOSTRAR:
                //Ver material
                mostrarMaterial();
                break;
            default:
                //Sin acción conocida, se carga la web base
                CargarWebView();
                break;
        }
    }

    /**
     * Rebuilds the drawer on the UI thread, so bridge callbacks and broadcasts can call it from
     * any thread. It does nothing when editable is false. Every item is made visible first, then
     * some are hidden by the material's state. The movement item stays only when the material has
     * pañoles.
     */
    private void mostrarMenu() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Muestro el menu Drawer
                if (editable) {
                    // Views are looked up again because ocultarMenu sets these fields to null.
                    toolbar = (Toolbar) findViewById(R.id.toolbar);
                    drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    navigationView = (NavigationView) findViewById(R.id.nav_view);

                    // A new toggle is made on each call, which brings back the navigation icon
                    // that ocultarMenu removes.
                    toggle = new ActionBarDrawerToggle(ActivityMaterialesABMDrawerNav.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.addDrawerListener(toggle);
                    toggle.syncState();

                    navigationView.setNavigationItemSelectedListener(ActivityMaterialesABMDrawerNav.this);

                    Menu menu = navigationView.getMenu();
                    for (int i = 0; i < menu.size(); ++i) {
                        menu.getItem(i).setVisible(true);
                    }

                    Log.v("// APP LOG //", "El estado actual es " + materialSeleccionado.getEstado());

                    // State rules: 0 hides inventariado; 1 hides both preetiquetado and
                    // inventariado; 2, 3 and any other value fall through and hide only
                    // preetiquetado.
                    switch (materialSeleccionado.getEstado()) {
                        case 0:
                            //Material sin estado: no puede ser inventariado
                            menu.findItem(R.id.menu_materiales_inventariado).setVisible(false);
                            break;
                        case 1:
                            //Ya está preetiquetado, todavía no puede ser inventariado
                            menu.findItem(R.id.menu_materiales_preetiquetado).setVisible(false);
                            menu.findItem(R.id.menu_materiales_inventariado).setVisible(false);
                            break;
                        case 2:
                            //Etiquetado. Se le puede aplicar la función de inventario
                        case 3:
                            //Inventariado
                        default:
                            menu.findItem(R.id.menu_materiales_preetiquetado).setVisible(false);
                            break;
                    }

                    // A missing or empty pañol list means there is nothing to move.
                    if (materialSeleccionado.getListadopanioles() == null || materialSeleccionado.getListadopanioles().size() <= 0) {
                        menu.findItem(R.id.menu_materiales_mover).setVisible(false);
                    }
                    else {
                        menu.findItem(R.id.menu_materiales_mover).setVisible(true);
                    }
                }
            }
        });
        Log.v("// APP LOG //", "Mostrando menu");
    }

    /**
     * Drops the drawer references and removes the toolbar's navigation icon on the UI thread; the
     * menu comes back only through mostrarMenu. After one call toolbar is null, so a second call
     * in a row throws at setNavigationIcon and the catch absorbs it.
     */
    private void ocultarMenu () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    drawer = null;
                    toolbar.setNavigationIcon(null);
                    toolbar = null;
                    toggle = null;
                    navigationView = null;
                } catch (NullPointerException n) {
                    //En el caso de que la aplicación se destruya,  intentara borrar cosas del toolbar y generará excepciones. En ese caso, ignoraré este error
                }
            }
        });
    }

    /**
     * Drawer actions for the current id. Ingreso uses REQ_CODE_MOVIMIENTOINTERNO, like movement,
     * so a RESULT_OK from either reloads the pañoles the same way. The drawer is closed after any
     * item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_materiales_editar:
                //Editar material
                Intent editarmaterial = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                editarmaterial.putExtra("IDMaterial", idMaterialSeleccionado);
                startActivity(editarmaterial);
                break;
            case R.id.menu_materiales_editarum:
                //Editar unidades de medida
                Intent editarum = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                editarum.putExtra("IDMaterial", idMaterialSeleccionado);
                editarum.putExtra("UM", true);
                startActivity(editarum);
                break;
            case R.id.menu_materiales_limitesstock:
                crearLimitesStock();
                break;
            case R.id.menu_materiales_grafico:
                //Grafico de stock
                Intent intentGrafico = new Intent(getApplicationContext(), ActivityMaterialesGrafico.class);
                // crearIntent fills the intent from the material object itself, not only from its
                // id.
                intentGrafico = materialSeleccionado.crearIntent(intentGrafico);
                startActivity(intentGrafico);
                break;
            case R.id.menu_materiales_ingresar:
                //Ingreso de material
                Intent editarmaterial3 = new Intent(getApplicationContext(), ActivityMaterialesIngreso.class);
                editarmaterial3.putExtra("IDMaterial", idMaterialSeleccionado);
                startActivityForResult(editarmaterial3, REQ_CODE_MOVIMIENTOINTERNO);
                break;
            case R.id.menu_materiales_mover:
                //Movimiento interno
                Intent editarmaterial2 = new Intent(getApplicationContext(), ActivityMaterialesMovimientoInterno.class);
                editarmaterial2 = materialSeleccionado.crearIntent(editarmaterial2);
                startActivityForResult(editarmaterial2, REQ_CODE_MOVIMIENTOINTERNO);
                break;
            case R.id.menu_materiales_preetiquetado:
                //Preetiquetado
                LocalBroadcastManager.getInstance(contexto).registerReceiver(mBReceiverPreetiquetado, new IntentFilter("ArticuloPreeetiquetado"));
                ATMaterialesPreEtiquetar atPreetiquetar = new ATMaterialesPreEtiquetar(contexto, idMaterialSeleccionado);
                atPreetiquetar.execute();
                dialogPreEti = new ProgressDialog(contexto);
                dialogPreEti.setTitle("Preetiquetando el material...");
                dialogPreEti.setMessage("Aguarde mientras se preetiqueta el material.");
                dialogPreEti.show();
                break;
            case R.id.menu_materiales_inventariado:
                //Inventariado
                Intent intentInventario = new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                intentInventario.putExtra("Accion", ActivityMaterialesPreEtInvet.CODIGO_INVENTARIARARTICULO);
                intentInventario.putExtra("idarticulo", idMaterialSeleccionado);
                startActivityForResult(intentInventario, REQ_CODE_INVENTARIAR);
                break;
        }

        // Looked up again because ocultarMenu may have set the drawer field to null.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Read-only dialog with the three stock limits. Each is cast to int, so decimals are dropped:
     * 12.7 shows as 12. It can only be closed with Cerrar.
     */
    private void crearLimitesStock() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(contexto);
        alertDialogBuilder.setTitle("Limites de stock");

        String mensajeMostrar = "Stock mínimo: " + (int)materialSeleccionado.getStockmin() + "\nPunto de pedido: " + (int)materialSeleccionado.getStockpp() + "\nStock deseado: " + (int)materialSeleccionado.getStockdeseado();
        alertDialogBuilder.setMessage(mensajeMostrar).setCancelable(false).setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Showing speech input dialog
     **/
    private void promptSpeechInput() {
        // Resets the search state, then asks the platform recognizer for free-form speech in the
        // device language. The result returns to onActivityResult under REQ_CODE_SPEECH_INPUT.
        // With no recognizer installed, startActivityForResult throws ActivityNotFoundException
        // and a toast is shown instead.
        reiniciarBusqueda();
        ocultarBuscarWeb();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga el material a buscar");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    "No funciona",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One-shot image result. On success it builds a new DataMaterial from the broadcast and copies
     * over the unit and pañol lists of the previous object, since those broadcasts may already
     * have stored them there; without the copy, a late image would lose them. cargarMaterial runs
     * whether or not an image came.
     */
    private BroadcastReceiver mBRImagenRecibida = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// APP LOG //", "Recibiendo la imagen");

            boolean existeimagen = intent.getBooleanExtra("resultado", false);
            if (existeimagen) {
                //Construyo el DataMaterial con su nueva imagen, conservando las unidades y los pañoles ya recibidos
                DataMaterial materialConImagen = new DataMaterial(intent);
                if (materialSeleccionado.getListadoUM() != null) {
                    materialConImagen.setUnidadesMedida(materialSeleccionado.getListadoUM());
                }
                materialConImagen.setListadopanioles(materialSeleccionado.getListadopanioles());
                // The swap happens before the image is set from the new object, so the panel shows
                // the new article's image, name and rubro.
                materialSeleccionado = materialConImagen;
                materialSeleccionado.setImangenDesdeRuta();
                ivMaterialesABMVerImagen.setImageDrawable(materialSeleccionado.getImagen());
                ivMaterialesABMVerImagen.setVisibility(View.VISIBLE);
                tvMaterialesABMVerNombre.setText(materialSeleccionado.getDescripcion());
                tvMaterialesABMVerRubro.setText(materialSeleccionado.getRubro());
                // Moves the type bar to the article's downloaded type.
                sbTipo.setProgress(materialSeleccionado.getTipo());
            }
            //Ahora, cargo el material
            cargarMaterial ();

            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRImagenRecibida);
        }
    };

    /**
     * One-shot factor result. On success it stores the list in listadoUM and in the material and
     * sets unidadesOk. On failure it shows a toast, hides the progress bar and leaves unidadesOk
     * false, so neither receiver runs cargarPanioles. When this result is the second of the two,
     * it runs cargarPanioles.
     */
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// APP LOG //", "Recibiendo los factores");
            boolean existelista = intent.getBooleanExtra("resultado", false);
            if (existelista) {
                unidadesOk = true;
                //Guardo las unidades de medida del material
                Bundle bundle = intent.getBundleExtra("FACTORES");
                // The list arrives inside a bundle under "FACTORES" and is cast without a check.
                listadoUM  = (ArrayList<DataUnidadMedida>) bundle.getSerializable("FACTORES");

                materialSeleccionado.setUnidadesMedida(listadoUM);
            } else {
                Toast.makeText(context, "Error al recibir las unidades de medida para este artículo.",Toast.LENGTH_LONG).show();
                // The progress bar is hidden here because cargarPanioles, which would hide it,
                // will not run.
                pbMaterialesABMVerCargandoImagen.setVisibility(View.GONE);
            }

            if (paniolesOk && unidadesOk){
                cargarPanioles();
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRFactoresRecibidos);
        }
    };

    /**
     * One-shot pañol result. A non-empty list is stored without repeated codes, keeping the first
     * entry for each code. A failed result counts as no pañoles and sets paniolesOk. A successful
     * but empty list leaves the flag unchanged. Whichever of this result and the factor result
     * comes second runs cargarPanioles.
     */
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// APP LOG //", "Recibiendo los panioles");
            boolean existelista = intent.getBooleanExtra("resultado", false);
            if (existelista) {
                Bundle bundle = intent.getBundleExtra("PANIOLES");
                //Construyo el DataMaterial con todas sus cantidades
                ArrayList<DataPaniol> listadoPaniolesRecibido = (ArrayList<DataPaniol>) bundle.getSerializable("PANIOLES");
                ArrayList<DataPaniol> listadoPaniolesNuevo = new ArrayList<DataPaniol>();

                if (listadoPaniolesRecibido.size() > 0) {
                    //Busco la cantidad de material para cada paniol y actualizo sus datos
                    for (int i = 0; i < listadoPaniolesRecibido.size(); ++i) {

                        //Debo buscar que NO este repetido el paniol para no repetir datos de buscarlo con Select x IDarticulo
                        boolean paniolRepetido = false;
                        DataPaniol dataPaniolNuevo;
                        dataPaniolNuevo = listadoPaniolesRecibido.get(i);

                        // Each new entry is compared by code against every entry kept so far;
                        // codes A, B, A keep A and B.
                        for (int x = 0; x < listadoPaniolesNuevo.size(); ++x) {
                            if (listadoPaniolesNuevo.get(x).getCodigo().equals(dataPaniolNuevo.getCodigo())) {
                                paniolRepetido = true;
                            } else {
                                Log.v("// APP LOG //", "El paniol no esta incluido todavía");
                            }
                        }

                        if (!paniolRepetido) {
                            listadoPaniolesNuevo.add(dataPaniolNuevo);
                        }
                    }

                    // The filtered list replaces the material's pañoles; the mostrarMenu call
                    // inside cargarPanioles then uses it to decide on the movement item.
                    materialSeleccionado.setListadopanioles(listadoPaniolesNuevo);

                    paniolesOk = true;
                }
            } else {
                //Si no hay panioles con el material, marco como OK y sigo. Finaliza el click en QR
                paniolesOk = true;
            }
            if (paniolesOk && unidadesOk){
                cargarPanioles();
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRPaniolesRecibidos);
        }
    };
    /**
     * Receiving activity results (speech input, edition, inventory and internal movement)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes each returning activity by its request code.
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                // Only the first, most likely transcription is searched. The task is a subclass
                // whose onPostExecute, after the parent's, opens the pick dialog, reports no
                // matches, or reports an error on null. No receiver is registered on this path.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (result != null) {
                            //Buscare materiales según la frase dicha (puede tener errores)
                            ATDescargaMateriales atdescargamaterial = new ATDescargaMateriales(contexto, result.get(0).toString()) {
                                //Los materiales encontrados se muestran al terminar la descarga, sin esperarla
                                @Override
                                protected void onPostExecute(ArrayList<DataMaterial> listadomateriales) {
                                    super.onPostExecute(listadomateriales);
                                    if (listadomateriales != null) {
                                        if (listadomateriales.size() > 0) {
                                            mostrarListadoMateriales(listadomateriales);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "No se han encontrado materiales", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            try {
                                atdescargamaterial.execute();
                            } catch (NullPointerException n){
                                n.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error al utilizar la búsqueda por voz. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_FOR_RESULT: {
                // After an edit started from the web page, a RESULT_OK rebuilds the activity from
                // the same starting intent.
                if (resultCode == RESULT_OK) {
                    //Recreo la actividad
                    recreate();
                }
                break;
            }
            case REQ_CODE_INVENTARIAR:
                // After inventory, only the image and pañoles are downloaded again. Factors are
                // not, so unidadesOk keeps its earlier value and the current listadoUM is reused,
                // letting cargarPanioles run as soon as the pañoles arrive.
                if (resultCode == RESULT_OK) {
                    //Actualizo la pantalla mediante los datos
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));

                    rlMaterialesABMPaniolL1.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL2.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL3.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL4.setVisibility(View.GONE);
                    //Vacío los panioles hasta recibirlos de nuevo
                    ArrayList<DataPaniol> listadoPaniol = new ArrayList<DataPaniol>();
                    // The pañol list is emptied first, so the menu and the image receiver do not
                    // carry the old stock forward.
                    materialSeleccionado.setListadopanioles(listadoPaniol);

                    pbMaterialesABMVerCargandoImagen.setVisibility(View.VISIBLE);

                    ATDescargaImagenMaterial atDescargaImagenMaterial = new ATDescargaImagenMaterial(contexto, idMaterialSeleccionado);
                    atDescargaImagenMaterial.execute();
                    ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(contexto, idMaterialSeleccionado);
                    atDescargaPanoles.execute();

                    cargarMaterial();
                } else {
                    Toast.makeText(contexto, "No se registro el inventario del artículo", Toast.LENGTH_LONG).show();
                }
                break;
            case REQ_CODE_MOVIMIENTOINTERNO:
                // After a movement or ingreso, only the pañoles are reloaded. The not-saved
                // message has the same text as the inventory one.
                if (resultCode == RESULT_OK) {
                    //Actualizo la pantalla mediante los datos
                    LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));

                    rlMaterialesABMPaniolL1.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL2.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL3.setVisibility(View.GONE);
                    rlMaterialesABMPaniolL4.setVisibility(View.GONE);
                    //Vacío los panioles hasta recibirlos de nuevo
                    ArrayList<DataPaniol> listadoPaniol = new ArrayList<DataPaniol>();
                    materialSeleccionado.setListadopanioles(listadoPaniol);

                    pbMaterialesABMVerCargandoImagen.setVisibility(View.VISIBLE);

                    // Only the pañol receiver is registered above, so only this task's result is
                    // received here.
                    ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(contexto, idMaterialSeleccionado);
                    atDescargaPanoles.execute();

                    cargarMaterial();
                } else {
                    Toast.makeText(contexto, "No se registro el inventario del artículo", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Opens a dialog with a camera preview that scans QR codes. The camera starts once the preview
     * surface exists and the CAMERA permission is granted, or else after the permission answer. A
     * code whose text contains "codigo" is read as JSON; its value becomes the current id, the
     * camera stops, a sound plays and the page for the action loads, and the dialog closes two
     * seconds later.
     */
    private void MostrarDialogoCamara() {
        // Resets the flags and rows so the scanned article loads from scratch.
        reiniciarBusqueda();
        ocultarBuscarWeb();

        //Creo el detector que reconozca códigos QR
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // Only QR codes are detected, with a requested 2048×1536 preview and autofocus.
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(2048, 1536).setAutoFocusEnabled(true).build();

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ActivityMaterialesABMDrawerNav.this.Actividad, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            builder = new AlertDialog.Builder(ActivityMaterialesABMDrawerNav.this.Actividad);
        }
        LayoutInflater inflater = getLayoutInflater();
        //Se inicia la vista a vincular
        View myLayout = inflater.inflate(R.layout.alert_materialesabm_qrscanner, null);
        //Construyo el Dialog a mostrar
        builder.setView(myLayout).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            // Cancel releases the detector and stops the camera.
            public void onClick(DialogInterface dialogin, int id) {
                //Destruyo la cámara.
                barcodeDetector.release();
                cameraSource.stop();
            }
        });

        final AlertDialog alertCamaraQR = builder.create();
        alertCamaraQR.show();

        //Creo el incializador de camara
        surfacev = (SurfaceView) myLayout.findViewById(R.id.sf_CamaraQR);
        tvDescripcion = (TextView) myLayout.findViewById(R.id.tv_MaterialesABM_Descripción);
        tvRubro = (TextView) myLayout.findViewById(R.id.tv_MaterialesABM_Rubro);
        // The camera can only start on a surface that exists, so starting waits for this callback.
        surfacev.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the permission, the request is sent and this call returns. If it is
                    // granted, onRequestPermissionsResult starts the camera on the same surface.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ActivityMaterialesABMDrawerNav.this.Actividad,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE);

                        return;
                    }
                    cameraSource.start(holder);
                } catch (IOException i) {
                    i.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the preview surface goes away, for example when the dialog
                // closes.
                cameraSource.stop();
            }
        });

        // Receives each frame's detections; UI changes are posted with runOnUiThread. Only the
        // first detected code in a frame is examined.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> qrcode = detections.getDetectedItems();

                if (qrcode.size() != 0) {
                    final String result = qrcode.valueAt(0).displayValue;
                    // Text without "codigo" is ignored and scanning continues.
                    if (result.contains("codigo")) {
                        Actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // For {"codigo":"125"} the id becomes 125 and the page address
                                    // ends in 125. Text that contains "codigo" but is not valid
                                    // JSON throws JSONException, which is printed, and scanning
                                    // continues.
                                    JSONObject jsonObject = new JSONObject(result);
                                    String s = jsonObject.getString("codigo");
                                    final int codigo = Integer.valueOf(s);
                                    idMaterialSeleccionado = codigo;

                                    //Detengo la cámara
                                    cameraSource.stop();
                                    // Camera and detector are stopped before any loading, so
                                    // further frames do not start the same load again.
                                    barcodeDetector.release();

                                    //Se reproduce el sonido
                                    MediaPlayer conectado = MediaPlayer.create(Actividad, R.raw.camara);
                                    conectado.start();

                                    //Reviso la web
                                    if (wifiLocal) {
                                        linkWeb = WEBLOCALMATERIALES;
                                    } else {
                                        linkWeb = WEBEXTMATERIALES;
                                    }

                                    //Dependiendo de la acción se muestra la página principal
                                    switch (accionRecibida) {
                                        // Only CONSULTAR downloads the article's data; the other
                                        // actions only pick their page suffix.
                                        case ACCION_CONSULTAR:
                                            //Consultar
                                            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                                            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
                                            LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));

                                            ATDescargaImagenMaterial atDescargaImagenMaterial = new ATDescargaImagenMaterial(contexto, idMaterialSeleccionado);
                                            atDescargaImagenMaterial.execute();
                                            ATDescargaFactores atDescargaFactores = new ATDescargaFactores(contexto, idMaterialSeleccionado);
                                            atDescargaFactores.execute();
                                            ATDescargaPanoles atDescargaPanoles = new ATDescargaPanoles(contexto, idMaterialSeleccionado);
                                            atDescargaPanoles.execute();
                                            linkWeb = linkWeb + PAGINACONSULTAR;
                                            break;
                                        case ACCION_MOV_INTERNO:
                                            //Movimiento interno
                                            linkWeb = linkWeb + PAGINAMOVIMIENTO;
                                            break;
                                        case ACCION_INGRESO:
                                            //Ingreso
                                            linkWeb = linkWeb + PAGINAINGRESO;
                                            break;
                                    }

                                    //Compongo la web y la cargo en el webview
                                    linkWeb = linkWeb + s;
                                    CargarWebView();

                                    //Espero 2 segundos y cierro el Dialog
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertCamaraQR.dismiss();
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

    /**
     * Loads linkWeb into the WebView with JavaScript on, links to other hosts kept out, and an
     * initial zoom chosen from the screen height.
     */
    private void CargarWebView() {
        Toast.makeText(this, "Cargando. Aguarde por favor...", Toast.LENGTH_LONG).show();
        wbMateriales.getSettings().setJavaScriptEnabled(true);
        wbMateriales.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //Se impide abrir la web en otro navegador, y solo se navega dentro del servidor de la empresa, el unico que puede usar HTMLOUT
                return !Uri.parse(linkWeb).getHost().equals(Uri.parse(url).getHost());
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Zoom by screen height in pixels: under 1000 gives 130 percent, under 2000 gives 170 (a
        // 1920-pixel screen, for example), and anything taller gives 300.
        if (metrics.heightPixels < 1000) {
            wbMateriales.setInitialScale(130);
        } else if (metrics.heightPixels < 2000) {
            wbMateriales.setInitialScale(170);
        } else {
            wbMateriales.setInitialScale(300);
        }
        // Loads whatever linkWeb holds at this moment, so callers must finish building it first.
        wbMateriales.loadUrl(linkWeb);
    }

    /**
     * Only the camera request code with a first result of granted counts; a denial leaves the
     * camera stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Con el permiso concedido se inicia la cámara, como al crearse la superficie
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfacev.getHolder());
            } catch (IOException i) {
                i.printStackTrace();
            }
        }
    }

    /**
     * Always returns RESULT_OK with the material's type under TIPOMAT. It closes the drawer if it
     * is open and then leaves through the default back handling.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The caller receives the type even if the user never changed it.
        returnIntent.putExtra("TIPOMAT",materialSeleccionado.getTipo());
        setResult(Activity.RESULT_OK,returnIntent);

        DrawerLayout dr = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (dr.isDrawerOpen(GravityCompat.START)) {
            dr.closeDrawer(GravityCompat.START);
        }

        super.onBackPressed();
    }

    //JavaScript interface
    class MyJavaScriptInterface {

        Context mContext;

        public MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void cerrar() {
            Actividad.finish();
        }

        /**
         * The page reports a newly picked article id. mostrarMenu posts its work to the UI thread,
         * which this call needs because it arrives on a WebView thread.
         */
        @JavascriptInterface
        public void botonera(int id) {
            idMaterialSeleccionado = id;
            //WEBView dice que llego otro id y debo actualizar el botón para ingresar materiales
            //Creo un MENU para el caso en que se seleccione un material
            mostrarMenu();
        }

        /**
         * Opens the edit screen for the given id. A later RESULT_OK recreates this activity so it
         * shows the edited data.
         */
        @JavascriptInterface
        public void editar(int id) {
            Intent editarMaterial = new Intent(ActivityMaterialesABMDrawerNav.this, ActivityMaterialesAgregar.class);
            editarMaterial.putExtra("IDMaterial", id);
            startActivityForResult(editarMaterial, REQUEST_FOR_RESULT); //200 es el codigo de solicitud por si necesito devolver algo cuando vuelva
        }

        /**
         * Opens ActivityMaterialesABM with the ingreso action for the given id, without waiting
         * for a result.
         */
        @JavascriptInterface
        public void ingresar(int id) {
            Intent intent = new Intent(ActivityMaterialesABMDrawerNav.this, ActivityMaterialesABM.class);
            intent.putExtra("IDMaterial", id);
            intent.putExtra("Accion", ACCION_INGRESO);
            startActivity(intent);
        }
    }

}
