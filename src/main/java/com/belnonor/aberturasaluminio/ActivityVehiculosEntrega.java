/*
 * Runs the handover (entrega) or return (devolución) screen for one vehicle. The integer extra
 * CODIGOEJECUCION picks the mode, and a DataVehiculo comes in as the "VEHICULO" extra. In handover
 * mode a QR scanner reads a JSON code whose "cu" field names the operator, whose record
 * ATDescargaEmpleados fetches and delivers back through a local broadcast; in return mode the user
 * sets clean and clear switches and writes notes instead. Both modes collect a finger-drawn
 * signature in DrawingView, which draws into the shared mBitmap and sets guardable. The save
 * button checks these, shrinks and Base64-encodes the bitmap, posts it with
 * ATGuardarEntregaDevolucion, and closes the screen after a short delay while the upload
 * continues.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVehiculosEntrega extends AppCompatActivity {

    /**
     * Mode read from the CODIGOEJECUCION extra; ENTREGA selects handover, and any other nonzero
     * value falls into the return branch.
     */
    private int codigoejecucion;
    public final static String CODIGOEJECUCION = "CodigoEjecucion";
    public final static int ENTREGA = 1;
    public final static int DEVOLUCION = 2;
    public final static String DESCRIPCION = "Descripcion_Vehiculo-Chofer";
    public final static String TIPO = "TIPO";

    /**
     * Key of the operator id inside a scanned QR JSON; its value is read as a string and parsed as
     * an integer, so a code with "cu":"15" loads operator 15.
     */
    public final static String JSON_USUARIO_CODIGO = "cu";
    public final static String JSON_USUARIO_NOMBBRE = "nombreusuario";

    private RelativeLayout rlContenidoEntrega;
    private TextView tvDescripcion, tvChofer;
    private ProgressBar pbCargandoOperario;
    private EditText etObservaciones;
    private ImageView ivTipo;
    private SurfaceView svQR;
    private Button btGuardar;
    private LabeledSwitch swLimpio, swDespejado;
    /**
     * Stroke paint DrawingView uses both for the live path and for strokes committed to the
     * bitmap; it is assigned at the end of onCreate.
     */
    private Paint mPaint;
    /**
     * Signature image, created by DrawingView.onSizeChanged at the view's size, drawn into on each
     * finger lift, and replaced by its 200x200 resize when saving; it stays null until the view
     * has been measured.
     */
    private Bitmap mBitmap;
    private Context context;
    private Activity activity;
    private DrawingView mv;
    private LinearLayout llSalida, llDevolucion, llFirma;
    /**
     * Operator loaded from a scanned QR; it is null until then, and handover saving requires it
     * with an id above zero.
     */
    private DataEmpleado operario;
    private TextView tvTitulo;
    /**
     * Return-state flags, both starting true and flipped on each click of their switch.
     */
    boolean limpio, despejado;
    private DataVehiculo vehiculo;
    /**
     * Last decoded QR text, kept so that repeated detections of the same code are ignored.
     */
    String ultimoresultadoqr;
    /**
     * Set by the first finger move on the signature pad; both save handlers refuse to save while
     * it is false.
     */
    private boolean guardable;
    /**
     * Only built in handover mode, by inicializarCamara.
     */
    private CameraSource cameraSource;

    /**
     * Signature pad: while the finger moves, strokes are smoothed into mPath and drawn live over
     * mBitmap, then burned into mBitmap through mCanvas when the finger lifts.
     */
    public class DrawingView extends View {

        public int width;
        public  int height;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        Context context;
        /**
         * Outline ring that follows the finger during a stroke and disappears on lift.
         */
        private Paint circlePaint;
        private Path circlePath;

        public DrawingView(Context c) {
            super(c);
            context=c;

            // we set a new Path
            mPath = new Path();

            // and we set a new Paint with the desired attributes
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // A new size discards earlier strokes, since the bitmap is replaced rather than
            // scaled.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Layer order: committed strokes first, then the stroke in progress, then the finger
            // ring.
            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);

            canvas.drawPath( mPath,  mPaint);

            canvas.drawPath( circlePath,  circlePaint);
        }

        private float mX, mY;
        /**
         * Moves smaller than 4 pixels on both axes are skipped, so jitter does not add segments.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            guardable = true;
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves to the midpoint of the old and new points, using the old point as
                // control, which smooths the line; from (10,10) to (20,16) the curve ends at
                // (15,13).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;

                circlePath.reset();
                // Ring of radius 30 centered on the latest accepted point.
                circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
            }
        }
        /**
         * Ends the stroke at the last accepted point, writes it into mBitmap and clears the live
         * path, so onDraw shows it only once, through the bitmap.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            circlePath.reset();
            mCanvas.drawPath( mPath,  mPaint);

            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true keeps the MOVE and UP events of the gesture coming to this view.
            return true;
        }
    }

    /**
     * Receives the operator download result. It is registered in descargarOperario just before
     * each download and unregisters itself after one delivery, so every scan registers it again.
     * Local broadcasts arrive on the main thread, which lets mostrarOperario update views
     * directly.
     */
    private BroadcastReceiver brOperarioDescargado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultado = intent.getStringExtra("RESULTADO");
            mostrarOperario(resultado);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehiculos_entrega);

        // 0 is the default when the extra is missing.
        codigoejecucion = getIntent().getIntExtra(CODIGOEJECUCION, 0);
        vehiculo = (DataVehiculo) getIntent().getSerializableExtra("VEHICULO");

        if (codigoejecucion == 0){
            finish();
        }

        activity = this;
        context = this;
        tvTitulo = (TextView) findViewById(R.id.tvVehiculoEntregaTitulo);
        ivTipo = (ImageView) findViewById(R.id.ivVehiculoTipo);
        tvDescripcion = (TextView) findViewById(R.id.tvVehiculoEntregaDescrip);
        rlContenidoEntrega = (RelativeLayout) findViewById(R.id.rlVehiculoEntrega);
        llSalida = (LinearLayout) findViewById(R.id.llVehiculoEntregaSalida);
        svQR = (SurfaceView) findViewById(R.id.svVehiculoEntregaQR);
        pbCargandoOperario = (ProgressBar) findViewById(R.id.pbVehiculoEntregaOperario);
        tvChofer = (TextView) findViewById(R.id.tvVehiculoEntregaChofer);
        llDevolucion = (LinearLayout) findViewById(R.id.llVehiculoEntregaDevolucion);
        etObservaciones = (EditText) findViewById(R.id.etVehiculoEntregaObserv);
        llFirma = (LinearLayout) findViewById(R.id.llVehiculoEntregaFirma);
        btGuardar = (Button) findViewById(R.id.btVehiculoEntregaGuardar);
        swLimpio = (LabeledSwitch) findViewById(R.id.swVehiculoEntregaLimpio);
        swDespejado = (LabeledSwitch) findViewById(R.id.swVehiculoEntregaDespejado);

        swLimpio.setLabelOn("Limpio");
        swLimpio.setLabelOff("Sucio");
        limpio = true;
        despejado = true;
        swLimpio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpio = !limpio;
            }
        });
        swDespejado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                despejado = !despejado;
            }
        });

        swDespejado.setLabelOn("Despejado");
        swDespejado.setLabelOff("No despejado");

        // Types 1 to 4 pick a vehicle icon; any other value keeps the layout's image.
        switch (vehiculo.getTipo()){
            case 1:
                ivTipo.setImageResource(R.drawable.ic_camioneta);
                break;
            case 2:
                ivTipo.setImageResource(R.drawable.ic_auto);
                break;
            case 3:
                ivTipo.setImageResource(R.drawable.ic_camion);
                break;
            case 4:
                ivTipo.setImageResource(R.drawable.ic_moto);
                break;
        }

        tvDescripcion.setText(vehiculo.getMarca() + " - " + vehiculo.getModelo() + "\n" + vehiculo.getPatente());

        if (codigoejecucion == ENTREGA) {

            llSalida.setVisibility(View.VISIBLE);
            svQR.setVisibility(View.VISIBLE);
            tvChofer.setVisibility(View.GONE);
            llDevolucion.setVisibility(View.GONE);
            setTitle("Vehículos -> Entrega");
            tvTitulo.setText("Entrega de vehículo");

            btGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handover needs both a drawn signature and a loaded operator with a positive
                    // id.
                    if (!guardable || (operario == null || operario.getId()<=0)){
                        Toast.makeText(context, "No se puede guardar... Falta el operario o la firma", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The 200x200 resize keeps the Base64 signature small in the POST body.
                    mBitmap = RecursosBIA.getResizedBitmap(mBitmap,200,200);
                    Toast.makeText(context, "Guardando la entrega del vehículo.", Toast.LENGTH_LONG).show();
                    ATGuardarEntregaDevolucion guardado = new ATGuardarEntregaDevolucion(true);
                    guardado.preparaEntrega(vehiculo.getIdvehiculo(), operario.getId(),base64(mBitmap));
                    guardado.execute();

                    // The screen closes 1.5 seconds after starting the task without waiting for
                    // it; the task keeps running and reports failure itself in onPostExecute.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },1500);
                }
            });

            // The QR camera exists only in handover mode; the return branch never builds
            // cameraSource.
            inicializarCamara(context);
        }else{
            setTitle("Vehículos -> Devolución");
            llSalida.setVisibility(View.GONE);
            llDevolucion.setVisibility(View.VISIBLE);
            tvTitulo.setText("Devolución de vehículo");

            btGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Return checks only for a signature, because the delivery id comes from the
                    // vehicle rather than from a scanned operator.
                    if (!guardable){
                        Toast.makeText(context, "No se ha firmado la devolución", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mBitmap = RecursosBIA.getResizedBitmap(mBitmap,200,200);
                    ATGuardarEntregaDevolucion guardado = new ATGuardarEntregaDevolucion(false);
                    // Sends the delivery id stored in the vehicle together with the switch flags
                    // and the free-text notes.
                    guardado.preparaDevolucion(vehiculo.getIdentrega(),
                            limpio, despejado, etObservaciones.getText().toString(),base64(mBitmap));
                    guardado.execute();
                    Toast.makeText(context, "Guardando la devolución del vehículo.", Toast.LENGTH_LONG).show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },1200);
                }
            });
        }

        // The pad is added to the layout before mPaint is built; views draw only after onCreate
        // returns, so the paint is set before the first onDraw.
        mv = new DrawingView(context);
        llFirma.addView(mv);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
    }

    /**
     * Wires a QR-only detector to a camera preview in svQR. The camera starts when the surface
     * exists and permission is held, and stops when the surface is destroyed. Each batch of
     * detections passes its first code to analizarDeteccionQR.
     */
    private void inicializarCamara(Context context) {
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(2048,1536)
                .setAutoFocusEnabled(true)
                .build();

        svQR.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without permission it asks with request code 100 and returns;
                    // onRequestPermissionsResult starts the camera once permission is granted.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100 /*callbackId*/);
                        return;
                    }
                    cameraSource.start(holder);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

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
                    // When a frame holds several codes, only the first is used.
                    final String resultado = qrCodes.valueAt(0).displayValue;
                    analizarDeteccionQR(resultado);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Concedida la cámara, se inicia como lo hace surfaceCreated.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(svQR.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Called from the detector's callback for every frame with a code; the equality check drops
     * repeats, so one scan triggers one download. Only text containing "cu" is parsed. A JSON
     * failure is logged and ignored, but the text is still recorded as the last result, so the
     * same code is not retried.
     */
    private void analizarDeteccionQR(String resultado) {
        if (resultado.equals(ultimoresultadoqr)) {
            return;
        }
        ultimoresultadoqr = resultado;
        if (resultado.contains(JSON_USUARIO_CODIGO)) {
            JSONObject json = null;
            try {
                json = new JSONObject(resultado);
                cargarOperario(Integer.valueOf(json.getString(JSON_USUARIO_CODIGO)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * View changes are posted with runOnUiThread because this runs from the detector's callback;
     * hiding the preview ends scanning on screen while the download runs.
     */
    private void cargarOperario(int idOperario){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                svQR.setVisibility(View.GONE);
                pbCargandoOperario.setVisibility(View.VISIBLE);
            }
        });

        descargarOperario(idOperario);
    }

    /**
     * Builds the operator from the downloaded JSON text; from here on, handover saving succeeds
     * once a signature exists.
     */
    private void mostrarOperario(String json){
        operario = new DataEmpleado(json);
        pbCargandoOperario.setVisibility(View.GONE);
        tvChofer.setText(operario.getNombre());
        tvChofer.setVisibility(View.VISIBLE);
    }

    private void descargarOperario(int idOperario) {
        // Registering before execute puts the receiver in place before the task can send its
        // broadcast.
        ATDescargaEmpleados descarga = new ATDescargaEmpleados(context, idOperario);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                brOperarioDescargado,
                new IntentFilter("DESCARGAEMPLEADOS"));
        descarga.execute();
    }

    /**
     * Encodes the bitmap as PNG, where the quality value has no effect, then as Base64 with
     * default flags, which add line breaks that URL-encoding later turns into %0A.
     */
    private String base64(Bitmap mBitmap){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Posts one handover or return to the server. The constructor picks the endpoint, one of the
     * prepara methods fills the filtro value, and doInBackground sends the request and sets
     * guardado from the reply.
     */
    class ATGuardarEntregaDevolucion extends AsyncTask {

        private boolean esEntrega;
        // Solo con la respuesta "success" del servidor.
        private boolean guardado = false;
        private final static String URLLOCAL = "http://192.168.1.3/aasa_com/controlador/index.php";
        private final static String URLREMOTA = "http://servidor-remoto.example:8006/aasa_com/controlador/index.php";

        private HttpURLConnection conn;
        StringBuilder parametros;
        private URL urlObjeto;
        private String url;
        private StringBuilder result;
        private String charset = "UTF-8";

        private JSONArray jArrayVehiculos;

        private final static String RESP_STATUS = "status";
        private final static String RESP_SUCCESS = "success";
        private final static String RESP_RECORDS = "records";

        private static final String PARAM_SERVICIO = "servicio";
        private static final String PARAM_AUDITORIA = "auditoria";
        private static final String PARAM_USUARIO_AUDITORIA = "usuario_auditoria";
        private static final String PARAM_ORIGEN = "origen";
        private static final String PARAM_FILTRO = "filtro";

        private static final String PARAM_ENTREGA_IDVEHICULO = "interno";
        private static final String PARAM_ENTREGA_IDOPERARIO = "operario";
        private static final String PARAM_ENTREGA_FIRMA = "firma_entrega";

        private static final String PARAM_DEVOLUCION_CODIGO = "codigo";
        private static final String PARAM_DEVOLUCION_LIMPIO = "limpio";
        private static final String PARAM_DEVOLUCION_DESPEJADO = "despejado";
        private static final String PARAM_DEVOLUCION_OBSERVACIONES = "observaciones";
        private static final String PARAM_DEVOLUCION_FIRMA = "firma_devolucion";


        public ATGuardarEntregaDevolucion(boolean esEntrega) {
            this.esEntrega = esEntrega;
            // The local endpoint is used when RecursosBIA.isWifiAASA returns true, and the remote
            // one otherwise.
            if (RecursosBIA.isWifiAASA(context))
                url = URLLOCAL;
            else
                url = URLREMOTA;
        }

        /**
         * Builds filtro as fields, each prefixed with "¬" and joined without "&"; vehicle 7 and
         * operator 12 give ¬interno=7¬operario=12¬firma_entrega=<encoded signature>. An encoding
         * failure leaves parametros partly built.
         */
        public void preparaEntrega(int idVehiculo, int idOperario, String firma){
            try {
                parametros = new StringBuilder();
                parametros.append("¬"+URLEncoder.encode(PARAM_ENTREGA_IDVEHICULO,
                        charset)+"="+URLEncoder.encode(String.valueOf(idVehiculo), charset));
                parametros.append("¬"+URLEncoder.encode(PARAM_ENTREGA_IDOPERARIO,
                        charset)+"="+URLEncoder.encode(String.valueOf(idOperario), charset));
                parametros.append("¬"+URLEncoder.encode(PARAM_ENTREGA_FIRMA,
                        charset)+"="+URLEncoder.encode(firma, charset));
            } catch (IOException e) {
            }
        }

        /**
         * Uses the same "¬"-prefixed layout. The codigo and the two flags, turned into ints by
         * RecursosBIA.convierteBoolToInt, are appended without URL-encoding, while the notes and
         * the signature are encoded.
         */
        public void preparaDevolucion(int codigo, boolean limpio, boolean despejado,
                                      String observaciones, String firma){

            try {
                parametros = new StringBuilder();
                parametros.append("¬"+URLEncoder.encode(PARAM_DEVOLUCION_CODIGO, charset)+"="+codigo);
                parametros.append("¬"+URLEncoder.encode(PARAM_DEVOLUCION_LIMPIO, charset)+"="+RecursosBIA.convierteBoolToInt(limpio));
                parametros.append("¬"+URLEncoder.encode(PARAM_DEVOLUCION_DESPEJADO, charset)+"="+RecursosBIA.convierteBoolToInt(despejado));
                parametros.append("¬"+URLEncoder.encode(PARAM_DEVOLUCION_OBSERVACIONES, charset)+"="+URLEncoder.encode(observaciones, charset));
                parametros.append("¬"+URLEncoder.encode(PARAM_DEVOLUCION_FIRMA, charset)+"="+URLEncoder.encode(firma, charset));
            } catch (IOException e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // preparar parametros de configuracion
            try {
                Log.v("// BIA MOBILE //", "URL: " + url);
                urlObjeto = new URL(url);
                conn = (HttpURLConnection) urlObjeto.openConnection();
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(20000);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is a form: servicio chooses save_entrega or save_devolucion, three
                // fixed audit fields follow, and filtro carries the prepared fields as they are,
                // so the "¬" markers are sent raw in UTF-8.
                StringBuilder paramsGrupo1 = new StringBuilder();
                paramsGrupo1.append(URLEncoder.encode(PARAM_SERVICIO, charset) + "=");
                if (esEntrega)
                    paramsGrupo1.append(URLEncoder.encode("save_entrega", charset));
                else
                    paramsGrupo1.append(URLEncoder.encode("save_devolucion", charset));
                paramsGrupo1.append("&" + URLEncoder.encode(PARAM_AUDITORIA, charset)
                        + "=" + URLEncoder.encode("auditor_app", charset));
                paramsGrupo1.append("&" + URLEncoder.encode(PARAM_USUARIO_AUDITORIA, charset)
                        + "=" + URLEncoder.encode("2", charset));
                paramsGrupo1.append("&" + URLEncoder.encode(PARAM_ORIGEN, charset)
                        + "=" + URLEncoder.encode("1", charset));
                paramsGrupo1.append("&" + URLEncoder.encode(PARAM_FILTRO, charset)
                        + "=" + parametros);

                // Splitting at "¬firma_" logs only what comes before the signature field, keeping
                // the long Base64 out of the log.
                Log.v("// BIA MOBILE //", "params:" + paramsGrupo1.toString().split("¬firma_")[0]);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(paramsGrupo1.toString());

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

            } catch (IOException e) {
                e.printStackTrace();
                // A failure while connecting or sending returns early, leaving guardado false, so
                // onPostExecute shows the error.
                return null;
            }
            try {
                // If reading fails, result stays null or partial; the parsing below then throws,
                // and the catch-all keeps guardado false.
                BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                result = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.disconnect();
            try {
                JSONObject respuesta = new JSONObject(result.toString());
                Log.v("// BIA MOBILE //", "RESPUESTA --> "+result.toString());
                // Only a status of exactly "success" counts as saved; a missing status or any
                // other value is logged as an error.
                if (!respuesta.has(RESP_STATUS) || !respuesta.getString(RESP_STATUS).equals(RESP_SUCCESS)) {
                    Log.v("// BIA MOBILE //", "GUARDAR ENTREGA/DEVOLUCION ERROR");
                } else {
                    Log.v("// BIA MOBILE //", "GUARDAR ENTREGA/DEVOLUCION OK");
                    guardado = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // La pantalla se cierra al poco de guardar: el aviso va con el contexto de la aplicación.
            if (!guardado) {
                Toast.makeText(getApplicationContext(), esEntrega ? "Error al guardar la entrega del vehículo."
                        : "Error al guardar la devolución del vehículo.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
