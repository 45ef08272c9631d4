/*
 * Runs one materials-egress session: a QR scanner activity identifies the operator, the sale and
 * each material, and reports each one back to this activity by local broadcast. Background tasks
 * download the operator's and the material's details into temporary fields. onActivityResult
 * copies those into confirmed fields, then opens an AlertEgreso2 dialog whose "MaterialEgresado"
 * broadcast adds the material to one of two lists by its type. The save button merges both lists,
 * asking for a signature first when the second list has items. ATGuardaMateriales sends everything
 * as JSON in one GET request and broadcasts success back, which animates the progress dialog and
 * closes the activity. Most receivers are registered just before the step that fires them and
 * unregister themselves in onReceive.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class ActivityMaterialesEgreso4 extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the voice recognizer's result from the QR
     * scanner's result.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 200;
    private static final int REQCODE_ESCANERQR = 201;
    private TextView tvTitulo, tvUsuario, tvVenta, tvTituloListado;
    private LinearLayout llEncabezado, llMateriales;
    private ImageView ivEmpleado;
    private ListView lvMateriales, lvMaterialesInsumosHerramientas;
    /**
     * mAdaptador only receives materials of tipo 0, and mAdaptadorInsumosHerramientas receives
     * every other tipo; brMaterialEgresado does the routing. Each adapter keeps its own list.
     */
    AdapterMateriales3 mAdaptador, mAdaptadorInsumosHerramientas;
    private FloatingActionButton fabGuardar;
    BottomNavigationView navigation;
    Context context;
    Activity activity;
    LinearLayout llSinDevolucion, llConDevolucion;
    /**
     * Created in guardarEgreso. brGuardar updates it step by step on success, and
     * ATGuardaMateriales.onPostExecute dismisses it on failure.
     */
    ProgressDialog dialogGuardado;


    /**
     * Each handled item returns true, so the bar marks it selected. Most branches call
     * reiniciaMenu, which moves the highlight back to the first item after a delay.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_materiales_qr:
                    Intent intent = new Intent(context, ActivityMaterialesEgresosQR.class);

                    // Once an operator is confirmed, only its name is passed to the scanner as
                    // "nombreusuario". The operator receiver is registered only while none is
                    // confirmed, so a known operator is not downloaded again.
                    if (operario != null) {
                        intent.putExtra("nombreusuario", operario.getNombre());
                    } else {
                        LocalBroadcastManager.getInstance(context).registerReceiver(brOperarioEgresoQR, new IntentFilter(BROPERARIO));
                    }
                    // An idVenta of 0 means no sale is confirmed yet. In that case the sale
                    // receiver is registered; otherwise the confirmed number goes out as "nv".
                    if (idVenta != 0) {
                        intent.putExtra("nv", nroVenta);
                    } else {
                        LocalBroadcastManager.getInstance(context).registerReceiver(brVentaEgresoQR, new IntentFilter(BRVENTA));
                    }

                    // The material receiver is registered on every scan, because each scan can add
                    // a new material.
                    LocalBroadcastManager.getInstance(context).registerReceiver(brMaterialEgresoQR, new IntentFilter(BRMATERIAL));

                    startActivityForResult(intent, REQCODE_ESCANERQR);
                    reiniciaMenu();
                    return true;
                case R.id.menu_materiales_mic:

                    // Voice search needs the temporary operator, with a nonzero id, and the
                    // temporary sale id and number filled in. The QR receivers set these values
                    // before onActivityResult confirms them.
                    if (operarioTemp != null && operarioTemp.getId() != 0 && idVentaTemp != 0 && nroVentaTemp.length() != 0) {
                        tvTituloListado.setVisibility(View.VISIBLE);
                        lvMateriales.setVisibility(View.VISIBLE);
                        llMateriales.setVisibility(View.VISIBLE);

                        Intent inVoz = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        inVoz.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        inVoz.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        inVoz.putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga el material a buscar");
                        // ActivityNotFoundException means no speech recognizer can handle the
                        // intent, and the user gets a short toast.
                        try {
                            startActivityForResult(inVoz, REQ_CODE_SPEECH_INPUT);

                        } catch (ActivityNotFoundException a) {
                            Toast.makeText(getApplicationContext(), "No funciona", Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException n) {
                            n.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, "Es necesario ingresar primero el operador y el número de venta por QR antes de usar la búsqueda por voz.", Toast.LENGTH_LONG).show();
                        reiniciaMenu();
                    }
                    reiniciaMenu();
                    return true;
                // Returns true without calling reiniciaMenu, so this item stays highlighted.
                case R.id.menu_materiales_listado:

                    return true;
                case R.id.menu_materiales_web:
                    reiniciaMenu();
                    return true;
            }
            return false;
        }
    };

    /**
     * Waits 3000 ms, then checks menu item 0 again. The Handler is created on the calling thread,
     * which is the UI thread when the navigation listener calls it. runOnUiThread keeps the menu
     * change on the main thread either way.
     */
    private void reiniciaMenu() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_egreso4);
        context = this;
        activity = this;

        tvTitulo = findViewById(R.id.tvMaterialesEgresoTituloInfo);
        llEncabezado = findViewById(R.id.llMaterialesEgresoEncabezado);
        tvUsuario = findViewById(R.id.tvMaterialesEgresoUsuario);
        tvVenta = findViewById(R.id.tvMaterialesEgresoVenta);
        tvTituloListado = findViewById(R.id.tvMaterialesEgresoTitulo);
        ivEmpleado = findViewById(R.id.ivMaterialEgresoEmpleado);
        llMateriales = findViewById(R.id.llMaterialesEgreso);
        llSinDevolucion = findViewById(R.id.llMaterialesEgresosSinDev);
        llConDevolucion = findViewById(R.id.llMaterialesEgresosConDev);

        lvMateriales = findViewById(R.id.lvMaterialesEgreso);
        lvMaterialesInsumosHerramientas = findViewById(R.id.lvMaterialesInsumoHerramientaEgreso);
        mAdaptador = new AdapterMateriales3(context);
        lvMateriales.setAdapter(mAdaptador);
        mAdaptadorInsumosHerramientas = new AdapterMateriales3(context);
        lvMaterialesInsumosHerramientas.setAdapter(mAdaptadorInsumosHerramientas);

        fabGuardar = findViewById(R.id.fabMaterialesEgreso4Guardar);

        fabGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A signature is only asked for when the insumos/herramientas list has items.
                // brFirma is registered before the dialog is shown so its FIRMA broadcast cannot
                // be missed. With no such items the save goes ahead with a null firma, and the
                // request then has no firma parameter.
                if (mAdaptadorInsumosHerramientas.listadoItems.size() > 0) {
                    AlertFirma alert = new AlertFirma(activity, false, 0);
                    LocalBroadcastManager.getInstance(context).registerReceiver(brFirma, new IntentFilter(BRFIRMA));
                    alert.mostrar();
                } else {
                    guardarEgreso(null);
                }
            }
        });
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Receives the signature text under "FIRMA" and starts the save with it. It unregisters after
     * one use, so each click that shows AlertFirma registers it again.
     */
    private BroadcastReceiver brFirma = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String firma = intent.getStringExtra("FIRMA");
            guardarEgreso(firma);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    /**
     * Joins both adapters' lists into one new list, tipo-0 materials first, and starts the upload.
     * Registering brGuardar after execute() still works, because onPostExecute runs on the main
     * thread only after this method has returned.
     */
    private void guardarEgreso(String firma) {
        ArrayList<DataMaterial> listado = new ArrayList<>();
        listado.addAll(mAdaptador.guardarListado());
        listado.addAll(mAdaptadorInsumosHerramientas.guardarListado());
        ATGuardaMateriales at = new ATGuardaMateriales(context, listado, firma);
        at.execute();
        LocalBroadcastManager.getInstance(context).registerReceiver(brGuardar, new IntentFilter(ATGuardaMateriales.BRGUARDAMATERIAL));
        dialogGuardado = new ProgressDialog(context);
        dialogGuardado.setMessage("Guardando el egreso de materiales");
        dialogGuardado.setTitle("Aguarde...");
        dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_materiales_egresos));

        // Shows the dialog through runOnUiThread so it is shown on the main thread whichever path
        // called this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogGuardado.show();
            }
        });
    }

    /**
     * Schedules four UI steps at 250 + 200·n·(n+1) ms. Step 0 runs at 250 ms, step 1 at 650 ms,
     * step 2 at 1450 ms and step 3 at 2650 ms. The last step dismisses the dialog and finishes the
     * activity.
     */
    private BroadcastReceiver brGuardar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            for (int x = 0; x < 4; x++) {
                final int currentStep = x;

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (currentStep) {
                            case 0:
                                dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_check_black));
                                break;
                            case 1://FINALIZADO
                                dialogGuardado.setTitle("Finalizado");
                                break;
                            case 2:
                                dialogGuardado.setMessage("Los egresos se han guardado correctamente.");
                                break;
                            case 3://Cierre del diálogo
                                dialogGuardado.dismiss();
                                finish();
                                break;
                        }
                    }
                }, 250 + 200 * (currentStep * (currentStep + 1)));
            }
            // Unregistering here does not cancel the runnables that were already posted, so the
            // four steps still run.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    //*********************************** SECCIÓN PARA DESCARGAR LO NECESARIO PARA BUSCAR MATERIAL **************************************

    private BroadcastReceiver brVentaEgresoQR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores only into the temporary sale fields. idVenta and nroVenta take these values
            // only if the scanner returns RESULT_OK with RESULTOK_VENTA set.
            idVentaTemp = intent.getIntExtra(BRVENTA_KEYID, 0);
            nroVentaTemp = intent.getStringExtra(BRVENTA_KEYNRO);
            finalizarVentaQR();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    private void finalizarVentaQR() {

    }

    /**
     * Filled by brDescargaOperario from the downloaded data. It becomes the confirmed operario in
     * onActivityResult.
     */
    DataEmpleado operarioTemp;

    private BroadcastReceiver brOperarioEgresoQR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Se recibió el Operario");
            // A missing id extra defaults to 0, and that value is still passed to the download.
            int idOperario = intent.getIntExtra(BROPERARIO_KEYID, 0);
            descargarOperario(idOperario);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    /**
     * materialNuevoTemp collects the parallel downloads for the scanned material. materialNuevo
     * holds the one the scanner confirmed, and that one is handed to AlertEgreso2.
     */
    DataMaterial materialNuevo, materialNuevoTemp;

    private BroadcastReceiver brMaterialEgresoQR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int idMaterial = intent.getIntExtra(BRMATERIAL_KEYID, 0);
            descargarMaterial(idMaterial);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brMaterialEgresoQR);
        }
    };

    /**
     * Registers for "DESCARGAEMPLEADOS" before starting the task, so a fast result still reaches
     * brDescargaOperario.
     */
    private void descargarOperario(int idOperario) {
        ATDescargaEmpleados at = new ATDescargaEmpleados(context, idOperario);
        LocalBroadcastManager.getInstance(context).registerReceiver(brDescargaOperario, new IntentFilter("DESCARGAEMPLEADOS"));
        at.execute();
    }

    private BroadcastReceiver brDescargaOperario = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int mensaje = intent.getIntExtra("MENSAJE", 0);
            String contenido = intent.getStringExtra("RESULTADO");

            Log.v("// BIA MOBILE //", "El contenido descargado es: " + contenido.toString());

            JSONArray jsonArray;
            try {
                // Expects a JSON array of objects with "imagen" (Base64), "codigo" and "nombre".
                // Each element overwrites operarioTemp and sends one broadcast, so with several
                // entries the last one stays. An empty array sets nothing and sends nothing.
                jsonArray = new JSONArray(contenido.toString());

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject c = jsonArray.getJSONObject(i);
                    // BitmapFactory.decodeByteArray returns null when the bytes are not an image,
                    // and the employee is then built with a null photo.
                    byte[] decodedString = Base64.decode(c.getString("imagen"), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    operarioTemp = new DataEmpleado(c.getInt("codigo"), c.getString("nombre"), decodedByte);
                    Log.v("// BIA MOBILE SERVICE//", "Recibiendo un empleado. " + c.getString("nombre"));
                    finalizarDescargaOperario();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    /**
     * Tells the scanner activity the downloaded operator's name on the "EgresosQROperario" action.
     */
    private void finalizarDescargaOperario() {

        Intent in = new Intent("EgresosQROperario");
        in.putExtra("EgresosQROperarioNombre", operarioTemp.getNombre());
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

    /**
     * Reuses or creates the temporary material and sets its id. It clears the three completion
     * flags and then starts three downloads that run in parallel: basic data, unit factors and
     * pañoles. Each receiver sets its flag and calls finalizarDescargaMaterial, which only goes on
     * when all three flags are true.
     */
    private void descargarMaterial(int idMaterial) {
        if (materialNuevoTemp == null) {
            materialNuevoTemp = new DataMaterial();
        }
        materialNuevoTemp.setIdArticulo(idMaterial);
        brImagen = false;
        brPanioles = false;
        brFactores = false;
        Log.v("// BIA MOBILE //", "EGRESOS ESTA DESCARGANDO EL MATERIAL COMPLETO");
        Log.v("// BIA MOBILE //", "BANDERAS: " + brFactores + ", " + brPanioles + ", " + brImagen);

        Log.v("// BIA MOBILE //", "DESCARGANDO MATERIAL SIN IMAGEN");
        // Each receiver is registered right before its own task starts, all on the application
        // context's LocalBroadcastManager.
        ATDescargaMaterialSinImagen atmat = new ATDescargaMaterialSinImagen(activity.getApplicationContext(), materialNuevoTemp.getIdArticulo());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(brDescargaMaterialSinImagen, new IntentFilter("IMAGENMATERIAL"));
        atmat.execute();

        ATDescargaFactores atfac = new ATDescargaFactores(activity.getApplicationContext(), materialNuevoTemp.getIdArticulo());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(brDescargaFactores, new IntentFilter("FACTORESMATERIAL"));
        atfac.execute();

        ATDescargaPanoles atpnl = new ATDescargaPanoles(activity.getApplicationContext(), materialNuevoTemp.getIdArticulo());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(brDescargaPanioles, new IntentFilter("PANIOLESMATERIAL"));
        atpnl.execute();
    }

    /**
     * Sends the scanner the material's description and a boolean type flag. tipo 0 gives false and
     * any other tipo gives true.
     */
    private void finalizarMaterial(String descripcion) {

        Intent in = new Intent("EgresosQRMaterial");
        in.putExtra("EgresosQRMaterialDescrip", descripcion);
        if (materialNuevoTemp.getTipo() == 0) {
            in.putExtra("EgresosQRMaterialTipo", false);
        } else {
            in.putExtra("EgresosQRMaterialTipo", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

    //*********************BROADCAST DEL DOWNLOADMATERIAL**************************

    private boolean brFactores, brPanioles, brImagen;

    /**
     * On success it fills the temporary material from the intent's extras, loads its image from
     * the stored path and sets brImagen.
     */
    private BroadcastReceiver brDescargaMaterialConImagen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo la imagen");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            Log.v("// BIA MOBILE //", "El resultado fue " + resultado);
            if (resultado) {
                materialNuevoTemp.setMaterial(intent);
                materialNuevoTemp.setImangenDesdeRuta();
                brImagen = true;
            }
            finalizarDescargaMaterial();

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
        }
    };

    /**
     * On success it replaces materialNuevoTemp with a new DataMaterial built from the intent. On
     * failure brImagen stays false, so the gate in finalizarDescargaMaterial never lets the
     * material broadcast out.
     */
    private BroadcastReceiver brDescargaMaterialSinImagen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado) {
                materialNuevoTemp = new DataMaterial(intent);
                brImagen = true;
            }
            finalizarDescargaMaterial();
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
        }
    };

    /**
     * On failure the user gets a toast, brFactores stays false and the gate is not checked from
     * here. Either way the receiver unregisters.
     */
    private BroadcastReceiver brDescargaFactores = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los factores");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado) {
                Bundle bundle = intent.getBundleExtra("FACTORES");
                ArrayList listaFactores = (ArrayList) bundle.getSerializable("FACTORES");
                materialNuevoTemp.setUnidadesMedida(listaFactores);
                brFactores = true;
                finalizarDescargaMaterial();
            } else {
                Toast.makeText(context, "Error al recibir las unidades de medida para este artículo.", Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
        }
    };

    /**
     * Works the same way as the factors receiver, but for the list of pañoles and the brPanioles
     * flag.
     */
    private BroadcastReceiver brDescargaPanioles = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los panioles");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado) {
                Bundle bundle = intent.getBundleExtra("PANIOLES");
                ArrayList listaPanioles = (ArrayList) bundle.getSerializable("PANIOLES");
                materialNuevoTemp.setListadopanioles(listaPanioles);
                brPanioles = true;
                finalizarDescargaMaterial();
            } else {
                Toast.makeText(context, "Error al recibir los pañoles de este artículo.", Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
        }
    };

    /**
     * Only goes on once all three downloads have succeeded. For example, if factors and pañoles
     * succeed but the basic data fails, the gate stays closed and the scanner gets no material
     * broadcast.
     */
    private void finalizarDescargaMaterial() {
        if (brFactores && brPanioles && brImagen) {
            finalizarMaterial(materialNuevoTemp.getDescripcion());
        }
    }

    //************************************ FIN DE LA SECCCIÓN PARA DESCARGAR LO NECESARIO PARA BUSCAR MATERIAL *************************************

    //*************************************** SECCIÓN PARA LA AUTO ACTUALIZACIÓN EN EGRESOS *****************************************************

    AlertEgreso2 alert;

    /**
     * Unregisters first, so each AlertEgreso2 session delivers at most one material. An idArticulo
     * above 0 means the egress was confirmed. Type 0 goes to the main list and any other type to
     * the insumos/herramientas list. An id of 0 or less only shows a toast.
     */
    private BroadcastReceiver brMaterialEgresado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brMaterialEgresado);
            DataMaterial material = new DataMaterial(intent);
            if (material.getIdArticulo() > 0) {

                if (material.getTipo() == 0) {
                    lvMateriales.setVisibility(View.VISIBLE);
                    mAdaptador.agregarMaterial(material);
                } else {
                    lvMaterialesInsumosHerramientas.setVisibility(View.VISIBLE);
                    mAdaptadorInsumosHerramientas.agregarMaterial(material);
                }
            } else {
                Toast.makeText(context, "No ha egresado el material", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The speech request code has its own case, but nothing is read from its result data here.
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                break;
            case REQCODE_ESCANERQR:
                if (resultCode == RESULT_OK) {

                    // The scanner's result carries three independent flags. One return can confirm
                    // any mix of operator, sale and material, and each confirmed flag copies its
                    // temporary value into the confirmed field.
                    if (data.getBooleanExtra(RESULTOK_OPERARIO, false)) {
                        operario = operarioTemp;
                        llEncabezado.setVisibility(View.VISIBLE);
                        ivEmpleado.setImageBitmap(operarioTemp.getFoto());
                        ivEmpleado.setVisibility(View.VISIBLE);
                        tvUsuario.setText(operarioTemp.getNombre());
                        tvUsuario.setVisibility(View.VISIBLE);
                        tvTitulo.setVisibility(View.GONE);
                    }

                    if (data.getBooleanExtra(RESULTOK_VENTA, false)) {
                        idVenta = idVentaTemp;
                        nroVenta = nroVentaTemp;
                        tvVenta.setText(nroVenta);
                        tvVenta.setVisibility(View.VISIBLE);
                    }

                    if (data.getBooleanExtra(RESULTOK_MATERIAL, false)) {
                        materialNuevo = materialNuevoTemp;
                        // The dialog is shown before its receiver is registered. This works
                        // because the "MaterialEgresado" broadcast can only come after the user
                        // acts on the dialog.
                        alert = new AlertEgreso2(activity, materialNuevo);
                        alert.mostrar();
                        LocalBroadcastManager.getInstance(context).registerReceiver(brMaterialEgresado, new IntentFilter("MaterialEgresado"));
                    } else {
                        Toast.makeText(context, "Se cancelo el escaner", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Temporary and confirmed pairs: receivers write the Temp fields, and onActivityResult copies
     * them over. An idVenta of 0 means no sale is confirmed.
     */
    int idVentaTemp, idVenta;
    String nroVentaTemp, nroVenta;
    /**
     * Action names and extra keys that this activity shares with the scanner activity and with
     * AlertFirma.
     */
    public static final String BRFIRMA = "BrFIRMA";
    public static final String BROPERARIO = "Egresos4Operario";
    public static final String BROPERARIO_KEYID = "Egresos4OperarioKeyID";
    public static final String BRVENTA = "Egresos4Venta";
    public static final String BRVENTA_KEYID = "Egresos4VentaKeyID";
    public static final String BRVENTA_KEYNRO = "Egresos4VentaKeyNRO";
    public static final String BRMATERIAL = "Egresos4Material";
    public static final String BRMATERIAL_KEYID = "Egresos4MAterialKeyID";
    public static final String BRMATERIALDESCARGADO = "BrMaterialDescargado";
    public static final String RESULTOK_MATERIAL = "Egresos4QRMaterial";
    public static final String RESULTOK_OPERARIO = "Egresos4QROperario";
    public static final String RESULTOK_VENTA = "Egresos4QRVenta";

    /**
     * Null until a scan confirms an operator. ATGuardaMateriales reads its id for every saved row.
     */
    DataEmpleado operario;

    /**
     * An inner class so that agregarMaterial can show and resize the activity's two list sections.
     * Rows are only addressed by position.
     */
    class AdapterMateriales3 extends BaseAdapter {
        Context context;
        ArrayList<DataMaterial> listadoItems;


        public AdapterMateriales3(Context context) {
            this.context = context;
            listadoItems = new ArrayList<>();
        }

        /**
         * Shows the section that belongs to the first material added to an empty adapter. The
         * first tipo-0 item shows the sin-devolución section, which fills the whole height while
         * the con-devolución section is hidden. The first item of any other tipo shrinks a visible
         * sin-devolución section to 200 dp and shows con-devolución.
         */
        public void agregarMaterial(DataMaterial material) {
            llMateriales.setVisibility(View.VISIBLE);
            if (listadoItems.size() == 0 && material.getTipo() == 0) {
                llSinDevolucion.setVisibility(View.VISIBLE);
                if (llConDevolucion.getVisibility() == View.GONE) {
                    llSinDevolucion.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                if (listadoItems.size() == 0) {
                    if (llSinDevolucion.getVisibility() == View.VISIBLE) {
                        llSinDevolucion.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, RecursosBIA.dpToPx(200)));
                    }
                    llConDevolucion.setVisibility(View.VISIBLE);
                }

            }

            // A material whose idArticulo is already in the list is merged into the existing item.
            // Each of its quantities is appended together with the pañol, UM description and UM id
            // at the same index, which keeps the four lists parallel. For example, an item with 1
            // quantity plus a new one with 2 ends with 3 entries. This needs the new material's
            // four lists to be at least as long as its cantidades.
            boolean existe = false;
            for (int x = 0; x < listadoItems.size(); x++) {
                if (listadoItems.get(x).getIdArticulo() == material.getIdArticulo()) {
                    for(int y = 0; y < material.getCantidades().size(); y++){//Ciclo para llegar a todas las cantidades
                        listadoItems.get(x).getListadopanioles().add(material.getListadopanioles().get(y));
                        listadoItems.get(x).getCantidades().add(material.getCantidades().get(y));
                        listadoItems.get(x).getUmdesc().add(material.getUmdesc().get(y));
                        listadoItems.get(x).getUmid().add(material.getUmid().get(y));
                    }
                    existe = true;
                }
            }
            if (!existe) {
                listadoItems.add(material);
            }
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Removes the item by list position. A position outside the list throws
         * IndexOutOfBoundsException.
         */
        public void borrarMaterial(int pos) {
            listadoItems.remove(pos);
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list, not a copy. guardarEgreso copies its references into a
         * new list with addAll.
         */
        public ArrayList<DataMaterial> guardarListado() {
            return listadoItems;
        }

        @Override
        public int getCount() {
            return listadoItems.size();
        }

        /**
         * Callers of getItem get no item object, and every row reports id 0.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the ViewHolder pattern: a row is inflated and bound once, then reused through its
         * tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_material_egreso, null);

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
            DataMaterial item = listadoItems.get(position);
            Log.v("// BIA MOBILE //","/------------- MATERIAL DEL ADAPTADOR ----------------/");
            Log.v("// BIA MOBILE //","IDARTICULO: "+item.getIdArticulo());
            Log.v("// BIA MOBILE //","DESCRIPCION: "+item.getDescripcion());
            Log.v("// BIA MOBILE //","El material agregado contiene "+item.getCantidades().size()+" cantidades");
            for(int x = 0; x < item.getCantidades().size(); x++){
                Log.v("// BIA MOBILE //","CANTIDAD "+x+" -> "+item.getCantidades().get(x));
            }
            Log.v("// BIA MOBILE //","El material agregado contiene "+item.getUmdesc().size()+"unidades");
            for(int x = 0; x < item.getUmdesc().size(); x++){
                Log.v("// BIA MOBILE //","UM DESC: "+x+" -> "+item.getUmdesc().get(x));
            }

            // Loads the image from its stored path when it is missing. The row itself shows the
            // picture through Picasso from a URL.
            if(item.getImagen() == null){
                Log.v("// BIA MOBILE //","La imagen es nula, levantando");
                listadoItems.get(position).setImangenDesdeRuta();
            }

            Log.v("// BIA MOBILE //","La imagen deberia estar cargada");
            String urlImagen;
            // On the local Wi-Fi network the image comes from the local URL, and otherwise from
            // the web URL.
            if (RecursosBIA.isWifiAASA(context)) {
                urlImagen = item.getFullrutaurllocal();
            } else {
                urlImagen = item.getFullrutaurlweb();
            }

            Picasso.get().load(urlImagen).fit().into(holder.imgDataMaterial);

            holder.tvItemCodigo.setText(item.getCodigoInterno());
            holder.tvItemDescripcion.setText(item.getDescripcion());

            // Joins every quantity with its unit, each followed by a space. For example,
            // quantities q0 and q1 with units m and u give "Cantidad: q0-m q1-u ". This needs
            // getUmdesc to be at least as long as getCantidades.
            String cantidad = "Cantidad: ";
            for(int x = 0; x < item.getCantidades().size(); x++){
                cantidad = cantidad + String.valueOf(item.getCantidades().get(x))+"-"+item.getUmdesc().get(x)+" ";
            }
            Log.v("// BIA MOBILE //","La cadena de cantidad es:"+cantidad);

            holder.tvItemCantidad.setText(cantidad);
            return convertView;
        }

        /**
         * Caches the row's three TextViews and its ImageView so getView does not look them up
         * again.
         */
        private class ViewHolder {
            private TextView tvItemCodigo, tvItemDescripcion, tvItemCantidad;
            private ImageView imgDataMaterial;
        }
    }

    //**************************************** SECCIÓN PARA GUARDAR LOS MATERIALES ******************************************

    class ATGuardaMateriales extends AsyncTask<String, Integer, Boolean> {

        /**
         * Two base endpoints, one local and one remote. The constructor picks one based on the
         * network, and the JSON text is appended right after "datos=".
         */
        private static final String url_local = "http://192.168.1.3/cargaweb/egreso_guardar.php?datos=";
        private static final String url_remoto = "http://servidor-remoto.example:8006/cargaweb/egreso_guardar.php?datos=";
        private String url;
        private String charset = "UTF-8";
        private HttpURLConnection conn;
        private URL URLObjeto;
        private JSONArray jsonArrayCantidades, jArrayArticulos;
        private Context Contexto;
        private StringBuilder result;
        public static final String BRGUARDAMATERIAL = "GuardaMaterial";
        public static final String MENSAJE = "MENSAJE";
        public static final int GUARDADOOK = 2;

        /**
         * Builds one JSON object per quantity entry, reading the activity's idVenta and operario
         * directly. For example, two materials with 2 and 1 quantities give 3 objects, and a
         * material with no quantities adds none. The JSON array is appended as its toString()
         * text. Only the signature goes through URLEncoder, as UTF-8.
         */
        public ATGuardaMateriales(Context context, ArrayList<DataMaterial> listadoMateriales, String firma) {
            Contexto = context;
            if (RecursosBIA.isWifiAASA(Contexto)) {
                url = url_local;
            } else {
                url = url_remoto;
            }
            jArrayArticulos = new JSONArray();
            jsonArrayCantidades = new JSONArray();

            for (int x = 0; x < listadoMateriales.size(); x++) {
                JSONObject obj = new JSONObject();
                // Index y reads the pañol list, the quantities and the UM ids in parallel, so they
                // must be at least as long as getCantidades.
                for (int y = 0; y < listadoMateriales.get(x).getCantidades().size(); y++) {
                    obj = new JSONObject();
                    Log.v("// BIA MOBILE //", "Insertando nueva cantidad");
                    try {
                        obj.put("venta", idVenta);
                        obj.put("operario", operario.getId());
                        obj.put("articulo", listadoMateriales.get(x).getIdArticulo());
                        obj.put("paniol", listadoMateriales.get(x).getPanioles().get(y));
                        obj.put("cantidad", listadoMateriales.get(x).getCantidades().get(y));
                        obj.put("um", listadoMateriales.get(x).getUmid().get(y));
                        jArrayArticulos.put(obj);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }
            Log.v("// BIA MOBILE //", "Cantidad JSON Object" + jArrayArticulos.length());
            url += jArrayArticulos.toString();
            if (firma != null) {
                try {
                    url += "&firma=" + URLEncoder.encode(firma, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sends a GET request with a 20 s connect timeout and reads the whole body into result,
         * line by line, dropping the line breaks. The Boolean it returns is null on every path, so
         * success is judged in onPostExecute by whether result was created.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Logs the URL cut at "&firma=", so the signature never goes to the log.
                Log.v("// BIA MOBILE //", "URL a Subir: " + url.split("&firma=")[0]);
                URLObjeto = new URL(url);
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(20000);
                conn.connect();
            } catch (IOException e1) {
                // A connect failure returns before result is created, so result stays null and
                // onPostExecute takes the error path. A read failure later leaves a non-null,
                // possibly partial, result.
                e1.printStackTrace();
                return null;
            }
            try {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String linea;
                while ((linea = reader.readLine()) != null) {
                    result.append(linea);
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Disconnects after both the success and the read-failure paths.
            conn.disconnect();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            // Sin respuesta del servidor no se guardó nada: el listado queda para reintentar.
            if (result == null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(brGuardar);
                dialogGuardado.dismiss();
                Toast.makeText(context, "Error al guardar el egreso. Vuelva a intentarlo.", Toast.LENGTH_LONG).show();
                return;
            }
            // Any non-null response, whatever its content, counts as a success. The success
            // broadcast triggers brGuardar with GUARDADOOK.
            Intent broad = new Intent(BRGUARDAMATERIAL);
            broad.putExtra(MENSAJE, GUARDADOOK);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broad);
        }
    }
    //************************************** FIN **************************************************
}
