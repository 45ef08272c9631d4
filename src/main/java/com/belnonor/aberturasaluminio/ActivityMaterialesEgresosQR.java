/*
 * Scans QR codes with the camera to collect the operator, sale and material for a materials
 * outflow, and returns which of them were gathered. The Mobile Vision detector hands each decoded
 * string to analizarDeteccionQR, which parses it as JSON and calls the matching cargar* method.
 * Those methods send local broadcasts asking for the data and mark the UI. Operator and material
 * replies come back through one-shot receivers. Every finalizar step, and the sale step, ends in
 * cerrarSiHaTerminado, which finishes the activity with RESULT_OK once enough pieces are present.
 * Intent extras can pre-fill the operator, sale and material before scanning starts.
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
import android.support.annotation.NonNull;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesEgresosQR extends AppCompatActivity {
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult, so only the
     * camera request this activity made restarts the camera source.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * These keys are used twice: as intent extra names read in onCreate, and as JSON field names
     * that analizarDeteccionQR first looks for by substring and then parses.
     */
    public static final String JSON_CODIGO = "codigo";
    public static final String JSON_USUARIO_CODIGO = "cu";
    public static final String JSON_USUARIO_NOMBBRE = "nombreusuario";
    public static final String JSON_VENTA_CODIGO = "cv";
    public static final String JSON_VENTA_NUMERO = "nv";
    /**
     * Action names and extra keys of the replies caught by brOperarioDescargado and
     * brMaterialDescargado.
     */
    public static final String BROPERARIO = "EgresosQROperario";
    public static final String BROPERARIO_KEYNOMBRE = "EgresosQROperarioNombre";
    public static final String BRMATERIAL = "EgresosQRMaterial";
    public static final String BRMATERIAL_KEYDESCRIP = "EgresosQRMaterialDescrip";
    public static final String BRMATERIAL_KEYTIPOHERRAMIENTA = "EgresosQRMaterialTipo";
    public static final String RESULTOK = "resultOK";
    public static final String RESULT = "result";
    private Context context;
    private Activity activity;
    private SurfaceView svCamaraQR;
    private ImageView ivCamaraInactiva;
    private RelativeLayout rlMovimiento;
    private ImageView ivOperario;
    private TextView tvOperario;
    private ImageView ivSignoOperario;
    private ProgressBar pbOperario;
    private ImageView ivVenta;
    private TextView tvVenta;
    private ImageView ivSignoVenta;
    private ProgressBar pbVenta;
    private ImageView ivMaterial;
    private TextView tvMaterial;
    private ProgressBar pbMaterial;
    private Button btActivarCamara;
    private ToggleButton tbModoCamara;
    /**
     * Flipped by the activate button; activarCamaraQR and pararCamaraQR also set it, so the button
     * stays in step when a scan stops the camera.
     */
    private boolean camaraActiva;
    private boolean modoAutomatico;
    String nroVenta;
    private int idOperario;
    private int idVenta;
    /**
     * Last decoded string; the detector reports the same code on many consecutive frames, and this
     * keeps each code from being handled more than once in a row.
     */
    private String ultimoresultadoqr;
    /**
     * Set when a piece of data has actually been loaded; these are what cerrarSiHaTerminado
     * checks.
     */
    private boolean flagVenta,flagOperario,flagMaterial;
    /**
     * Set as soon as a QR of that kind is accepted, before the data arrives, so later scans of the
     * same kind are ignored; they are cleared again only when parsing fails.
     */
    private boolean flagQRVenta, flagQROperario, flagQRMaterial;
    /**
     * Comes from the material reply; when true, the material can be closed without a sale.
     */
    private boolean flagHerramienta;
    DataMaterial material;
    private CameraSource cameraSource;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_egresos_qr);
        activity=this;
        context=this;
        svCamaraQR=findViewById(R.id.svMaterialesEgresosQRCamara);
        ivCamaraInactiva=findViewById(R.id.ivMaterialesEgresosQRCamara);
        rlMovimiento=findViewById(R.id.rlLineaMovimiento);
        ivOperario=findViewById(R.id.ivMaterialesEgreso3checkEmpleado);
        tvOperario=findViewById(R.id.tvMaterialesEgreso3Usuario);
        ivSignoOperario=findViewById(R.id.ivMaterialesEgreso3SigAdmUsuario);
        pbOperario=findViewById(R.id.pbMaterialesEgreso3indicarEmpleado);
        ivVenta=findViewById(R.id.ivMaterialesEgreso3checkVenta);
        tvVenta=findViewById(R.id.tvMaterialesEgreso3Venta);
        ivSignoVenta=findViewById(R.id.ivMaterialesEgreso3SigAdmVenta);
        pbVenta=findViewById(R.id.pbMaterialesEgreso3indicarVenta);
        ivMaterial=findViewById(R.id.ivMaterialesEgreso3checkMaterial);
        tvMaterial=findViewById(R.id.tvMaterialesEgreso3Material);
        pbMaterial=findViewById(R.id.pbMaterialesEgreso3indicarMaterial);
        tbModoCamara=findViewById(R.id.tbMaterialesEgresoQRAutomatico);
        btActivarCamara=findViewById(R.id.btMaterialesEgresosQRActivar);
        btActivarCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camaraActiva=!camaraActiva;
                if(camaraActiva){
                    activarCamaraQR();
                } else{
                    pararCamaraQR();
                }
            }
        });
        tbModoCamara.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cambiarModoCamara(isChecked);
            }
        });
        // An operator or sale passed in by the caller counts as already loaded and already
        // scanned, so QR codes of that kind are ignored afterwards.
        if(getIntent().hasExtra(JSON_USUARIO_NOMBBRE)){
            ivOperario.setImageResource(R.drawable.ic_check_box_ok_24dp);
            tvOperario.setText("Operario: "+getIntent().getStringExtra(JSON_USUARIO_NOMBBRE));
            ivSignoOperario.setVisibility(View.GONE);
            flagOperario=true;
            flagQROperario=true;
        }
        if(getIntent().hasExtra(JSON_VENTA_NUMERO)){
            ivVenta.setImageResource(R.drawable.ic_check_box_ok_24dp);
            tvVenta.setText("Venta: "+getIntent().getStringExtra(JSON_VENTA_NUMERO));
            ivSignoVenta.setVisibility(View.GONE);
            flagVenta=true;
            flagQRVenta=true;
        }
        // Without the extra, material still gets an empty DataMaterial, so later code always has
        // an object to write the id into.
        if(getIntent().hasExtra(JSON_CODIGO)){
            material=new DataMaterial();
            material.setIdArticulo(getIntent().getIntExtra(JSON_CODIGO,0));
        } else{
            material=new DataMaterial();
        }
        // Runs last because it attaches a callback to svCamaraQR, which must already be found.
        inicializarCamara(context);
    }

    /**
     * In automatic mode the preview stays visible and the button is hidden; showing the
     * SurfaceView creates its surface, and surfaceCreated then starts the camera, so the camera
     * keeps running with no manual start.
     */
    private void cambiarModoCamara(boolean automatico) {
        modoAutomatico=automatico;
        cambiarModoLineaAnimada(automatico);
        if(automatico){
            ivCamaraInactiva.setVisibility(View.GONE);
            svCamaraQR.setVisibility(View.VISIBLE);
            btActivarCamara.setVisibility(View.GONE);
        } else{
            ivCamaraInactiva.setVisibility(View.VISIBLE);
            svCamaraQR.setVisibility(View.GONE);
            btActivarCamara.setVisibility(View.VISIBLE);
        }
    }

    private void cambiarModoLineaAnimada(boolean activar) {
        if(activar){
            rlMovimiento.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.move_line);
            // Clearing first makes the scan line start again from the beginning instead of
            // stacking on an animation still running.
            rlMovimiento.clearAnimation();
            mAnimation.setInterpolator(new LinearInterpolator());
            rlMovimiento.startAnimation(mAnimation);
        } else{
            rlMovimiento.clearAnimation();
            rlMovimiento.setVisibility(View.GONE);
        }
    }

    /**
     * Wrapped in runOnUiThread because it is also reached from analizarDeteccionQR on the detector
     * thread. The mode toggle is locked while the camera runs so that the two modes cannot clash.
     */
    private void activarCamaraQR() {
        camaraActiva=true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tbModoCamara.setClickable(false);
                ivCamaraInactiva.setVisibility(View.GONE);
                svCamaraQR.setVisibility(View.VISIBLE);
                btActivarCamara.setText("Detener la cámara");
                cambiarModoLineaAnimada(true);
            }
        });
    }
    private void pararCamaraQR() {
        camaraActiva=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tbModoCamara.setClickable(true);
                ivCamaraInactiva.setVisibility(View.VISIBLE);
                svCamaraQR.setVisibility(View.GONE);
                btActivarCamara.setText("Activar la cámara");
                cambiarModoLineaAnimada(false);
            }
        });
    }

    /**
     * The check mark and spinner show right away; the name arrives later through
     * brOperarioDescargado.
     */
    private void cargarOperario(int idoperario) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivOperario.setImageResource(R.drawable.ic_check_box_ok_24dp);
                ivSignoOperario.setVisibility(View.GONE);
                pbOperario.setVisibility(View.VISIBLE);
            }
        });
        // The receiver is registered before the request is sent, so the reply cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(brOperarioDescargado, new IntentFilter(BROPERARIO));
        Intent intOperario=new Intent("Egresos4Operario");
        intOperario.putExtra("Egresos4OperarioKeyID",idoperario);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intOperario);
    }

    private BroadcastReceiver brOperarioDescargado =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String nombre=intent.getStringExtra(BROPERARIO_KEYNOMBRE);
            finalizarOperario(nombre);
            // Unregisters itself after the first reply, so each operator request is answered once;
            // cargarOperario registers it again for the next request.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    private void finalizarOperario(String nombre){
        ivSignoOperario.setVisibility(View.GONE);
        tvOperario.setText("Operario: "+nombre);
        pbOperario.setVisibility(View.GONE);
        flagOperario=true;
        cerrarSiHaTerminado();
    }

    /**
     * Unlike operator and material, the sale needs no reply: the number comes from the QR itself.
     * So flagVenta is set and the close check runs on the UI thread at once, while the broadcast
     * only passes the id and number on.
     */
    private void cargarVenta(int idventa, final String nroventa){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivSignoVenta.setVisibility(View.GONE);
                tvVenta.setText("Venta: "+nroventa);
                ivSignoVenta.setVisibility(View.GONE);
                ivVenta.setImageResource(R.drawable.ic_check_box_ok_24dp);
                flagVenta=true;
                cerrarSiHaTerminado();
            }
        });
        Intent inIDVenta=new Intent("Egresos4Venta");
        inIDVenta.putExtra("Egresos4VentaKeyID",idventa);
        inIDVenta.putExtra("Egresos4VentaKeyNRO",nroventa);
        LocalBroadcastManager.getInstance(context).sendBroadcast(inIDVenta);
    }

    /**
     * The chosen id is stored in material before the description is requested;
     * brMaterialDescargado fills in the rest.
     */
    private void cargarMaterial(int idarticulo) {
        material.setIdArticulo(idarticulo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivMaterial.setImageResource(R.drawable.ic_check_box_ok_24dp);
                pbMaterial.setVisibility(View.VISIBLE);
            }
        });
        Intent intMaterial=new Intent("Egresos4Material");
        intMaterial.putExtra("Egresos4MAterialKeyID",idarticulo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intMaterial);
        LocalBroadcastManager.getInstance(context).registerReceiver(brMaterialDescargado, new IntentFilter(BRMATERIAL));
    }

    private BroadcastReceiver brMaterialDescargado =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibido el material descargado!!!!!");
            String descripcion=intent.getStringExtra(BRMATERIAL_KEYDESCRIP);
            // A reply without the tool extra counts as not a tool, so a sale is then also needed
            // before closing.
            flagHerramienta=intent.getBooleanExtra(BRMATERIAL_KEYTIPOHERRAMIENTA,false);
            finalizarMaterial(descripcion);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    private void finalizarMaterial(String descripcion) {
        tvMaterial.setText("Material: "+descripcion);
        pbMaterial.setVisibility(View.GONE);
        flagMaterial=true;
        cerrarSiHaTerminado();
    }

    /**
     * Closes when the material and operator are loaded and either the material is a tool or a sale
     * is loaded. For example, material and operator with flagHerramienta=false and no sale stay
     * open and show the sale warning sign. The result extras report the three load flags.
     */
    private void cerrarSiHaTerminado() {
        if((flagMaterial&&flagHerramienta&&flagOperario)||(flagMaterial&&flagOperario&&flagVenta)){
            Intent intResult=new Intent();
            intResult.putExtra("Egresos4QROperario",flagOperario);
            intResult.putExtra("Egresos4QRVenta",flagVenta);
            intResult.putExtra("Egresos4QRMaterial",flagMaterial);
            activity.setResult(RESULT_OK,intResult);
            activity.finish();
        } else{
            // Warning signs appear only after the material is known, because only then is it known
            // whether a sale is needed.
            if(flagMaterial){
                if(!flagOperario){
                    ivSignoOperario.setVisibility(View.VISIBLE);
                }
                if(!flagHerramienta){
                    if(!flagVenta){
                        ivSignoVenta.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Runs on the detector's thread, so UI work goes through the runOnUiThread calls inside the
     * cargar* and camera methods.
     */
    private void analizarDeteccionQR(String infoQR) {

        if(infoQR.equals(ultimoresultadoqr)){
        } else{
            ultimoresultadoqr=infoQR;
            boolean correcto=false;
            // Keys are matched by plain substring, and the branches are tried in order, so a
            // payload containing "cu" always goes to the operator branch even if it also holds
            // sale or material keys.
            if(infoQR.contains(JSON_USUARIO_CODIGO)&&!flagQROperario){
                try {
                    flagQROperario=true;
                    // The flag is raised before parsing; if parsing throws, the catch lowers it so
                    // the next scan can try again.
                    if(idOperario==0){
                        JSONObject jsonUsuario=new JSONObject(infoQR);
                        String stridusuario=jsonUsuario.getString(JSON_USUARIO_CODIGO);
                        int idusuario=Integer.valueOf(stridusuario);
                        cargarOperario(idusuario);
                        correcto=true;
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // The same string stays in ultimoresultadoqr, so a retry needs a different
                    // code to be read in between.
                    flagQROperario=false;
                }
            } else if(infoQR.contains(JSON_VENTA_CODIGO)&&infoQR.contains(JSON_VENTA_NUMERO)&&!flagQRVenta){
                try {
                    flagQRVenta=true;
                    if(idVenta==0){
                        JSONObject jsonVenta=new JSONObject(infoQR);
                        int idventa=jsonVenta.getInt(JSON_VENTA_CODIGO);
                        String nroventa=jsonVenta.getString(JSON_VENTA_NUMERO);
                        cargarVenta(idventa,nroventa);
                        correcto=true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    flagQRVenta=false;
                }
            } else if(infoQR.contains(JSON_CODIGO)&&!flagQRMaterial){
                try {
                    flagQRMaterial=true;
                    JSONObject jsonMaterial=new JSONObject(infoQR);
                    int idmaterial=jsonMaterial.getInt(JSON_CODIGO);
                    // Each new material scan starts from a fresh DataMaterial, which replaces any
                    // id taken from the intent.
                    material=new DataMaterial();
                    cargarMaterial(idmaterial);
                    correcto=true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    flagQRMaterial=false;
                }
            }
            // Only a parsed code gives feedback. In manual mode the camera then stops, so each
            // press of the button reads one code.
            if(correcto){
                if(!modoAutomatico){
                    pararCamaraQR();
                }
                MediaPlayer mpEncontrado=MediaPlayer.create(context,R.raw.camara);
                mpEncontrado.start();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Concedida la cámara, se inicia como lo hace surfaceCreated.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(svCamaraQR.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void inicializarCamara(final Context context) {
        final BarcodeDetector detector=new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        // The detector is fed by this camera source; its processor below receives every frame's
        // results.
        cameraSource=new CameraSource.Builder(context,detector).setRequestedPreviewSize(2048,1536).setAutoFocusEnabled(true).build();
        svCamaraQR.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE);
                    } else {
                        cameraSource.start(holder);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Hiding the SurfaceView destroys its surface, so setting it to GONE is what
                // actually stops the camera.
                cameraSource.stop();
            }
        });
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // When several codes are in view, only the first item of the array is read.
                final SparseArray<Barcode> datosDetectados= detections.getDetectedItems();
                if(datosDetectados.size()!=0){
                    String infoQR=datosDetectados.valueAt(0).displayValue;
                    analizarDeteccionQR(infoQR);
                }
            }
        });
    }
}
