/*
 * Moves a quantity of one material from one of its pañoles to another pañol. onCreate reads the
 * material from the launching Intent, registers brListadoPanioles and starts ATDescargaPanoles; a
 * successful reply stores the full pañol list and calls finalizarDescarga, which fills the origin,
 * destination and unit label lists, wires their spinner buttons and preselects positions. Saving
 * reads those positions, registers brGuardarMovimiento and starts ATGuardaMovimientoInterno under
 * a progress dialog. The save reply changes the dialog text, then after 2.5 s the dialog closes
 * and the screen finishes with RESULT_OK, whether the save succeeded or not.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;

import java.util.ArrayList;

public class ActivityMaterialesMovimientoInterno extends AppCompatActivity {

    public static final String MATERIAL = "material";

    DataMaterial material;
    ProgressBar pbCargando;
    ScrollView svMovInt;

    LinearLayout llPaniolL1;
    ImageView ivImagen;
    TextView tvDescripcion;

    Button btPaniolActual1, btPaniolDestino1;
    Button btUM1;
    EditText etCantidad1;
    ImageButton ibMenos1, ibMas1;

    Button btGuardar;

    /**
     * Display labels, each kept in the same order as its source list so a spinner position indexes
     * the data directly: origin pañoles from the material, all pañoles from the download, and
     * measurement units.
     */
    ArrayList<String> listadoPaniolesActuales = new ArrayList<>();
    ArrayList<String> listadoPaniolesTodos = new ArrayList<>();
    ArrayList<String> listadoUnidadesMedida = new ArrayList<>();
    /**
     * Position of the unit whose factor is 1; stays -1 when there is none.
     */
    int indexUMBase = -1;

    /**
     * Set only by brListadoPanioles after a successful download; the destination id is read from
     * it by position.
     */
    ArrayList<DataPaniol> listadoPanioles;

    Activity activity;
    Context context;

    ProgressDialog pdialog;

    /**
     * posPaniolActual indexes the material's own pañol list, posPaniolDestino indexes
     * listadoPanioles and posUM indexes getUmid(); each is set by finalizarDescarga and then by
     * the spinner callbacks.
     */
    int posPaniolActual, posPaniolDestino, posUM;

    //// BROADCAST QUE ESPERA LA RESPUESTA DE LA CONSULTA DEL MOVIMIENTO /////
    private BroadcastReceiver brGuardarMovimiento = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply without "resultado" counts as a failed save.
            boolean respuesta = intent.getBooleanExtra("resultado", false);

            if (respuesta) {
                pdialog.setMessage("Guardado correctamente.");
            } else {
                pdialog.setMessage("Error al guardar el movimiento interno.");
            }

            // The Handler is created on the UI thread, so the delayed close runs there too; the
            // 2500 ms delay leaves the result message on screen before it goes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pdialog.dismiss();
                                    Intent intent = new Intent();
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                }
                            });
                        }
                    }, 2500);
                }
            });


            LocalBroadcastManager mlb = LocalBroadcastManager.getInstance(context);
            // The delayed close is already posted and still runs after the receiver is removed.
            mlb.unregisterReceiver(brGuardarMovimiento);
        }
    };
    ////////////////////////////////////////////////////////////////////

    private BroadcastReceiver brListadoPanioles = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean state = intent.getBooleanExtra("resultado", false);
            if (state) {
                Bundle bundleResultado = intent.getBundleExtra("PANIOLES");
                // The list travels as a Serializable inside a Bundle, both stored under the same
                // "PANIOLES" key.
                listadoPanioles = (ArrayList<DataPaniol>) bundleResultado.getSerializable("PANIOLES");
                finalizarDescarga();
            } else {
                // On failure finalizarDescarga does not run: the progress bar stays, the pañol row
                // stays as the layout has it, and the spinner buttons get no listeners.
                Toast.makeText(context, "Error al descarga los pañoles. Intente nuevamente", Toast.LENGTH_LONG).show();
            }

            LocalBroadcastManager mlb = LocalBroadcastManager.getInstance(context);
            // One-shot, like brGuardarMovimiento. It is also removed in onDestroy.
            mlb.unregisterReceiver(brListadoPanioles);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_movimiento_interno);

        // context and activity both point at this screen so the anonymous listeners and receivers
        // can reach it.
        context = this;
        activity = this;

        pbCargando = (ProgressBar) findViewById(R.id.pbMaterialesMovIntCargando);

        // The material's data, including its pañoles, factors and units, is read from the
        // launching Intent's extras.
        material = new DataMaterial(getIntent());

        if (material == null) {
            Toast.makeText(context, "No se ha recibido el material a mover. Reintente...", Toast.LENGTH_LONG).show();
            finish();
        }

        tvDescripcion = (TextView) findViewById(R.id.tvMaterialesMovIntDescripcion);
        ivImagen = (ImageView) findViewById(R.id.ivMaterialesMovIntImagen);

        tvDescripcion.setText(material.getCodigoInterno() + " - " + material.getDescripcion());
        ivImagen.setImageDrawable(material.getImagen());

        llPaniolL1 = (LinearLayout) findViewById(R.id.llMaterialesMovIntP1);
        btPaniolActual1 = (Button) findViewById(R.id.btMaterialesMovIntPaniol1);
        btPaniolDestino1 = (Button) findViewById(R.id.btMaterialesMovIntPaniolDestino1);
        btUM1 = (Button) findViewById(R.id.btMaterialesMovIntUM1);
        ibMenos1 = (ImageButton) findViewById(R.id.ibMaterialesMovIntMenos1);
        ibMas1 = (ImageButton) findViewById(R.id.ibMaterialesMovIntMas1);
        etCantidad1 = (EditText) findViewById(R.id.etMaterialesMovIntCantidad1);


        btGuardar = (Button) findViewById(R.id.btMaterialesMovIntGuardar);

        //// REGISTRO EL BroadCastReceiver PARA ESPERA LA RESPUESTA DE LA DESCARGA DE LOS PAÑOLES ////
        final LocalBroadcastManager mlb = LocalBroadcastManager.getInstance(context);
        // Registered before the task starts so that its reply cannot arrive before anything
        // listens.
        mlb.registerReceiver(brListadoPanioles, new IntentFilter("PANIOLESMATERIAL"));
        //////////////////////////////////////////////////////////////////////////////////////////////

        ATDescargaPanoles descargapaniol = new ATDescargaPanoles(context, 0);
        descargapaniol.execute();


        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad;
                // An empty or unreadable quantity counts as 0, which is refused below.
                try {
                    // Integer.valueOf accepts only whole numbers: "2.5" throws, becomes 0 and is
                    // refused, while "3" goes through.
                    cantidad = Integer.valueOf(etCantidad1.getText().toString());
                } catch (NumberFormatException e) {
                    cantidad = 0;
                }



                // Zero and negative quantities are refused with a message and nothing is sent.
                if (cantidad > 0) {
                    // One save per screen: the screen closes once the reply arrives.
                    btGuardar.setEnabled(false);
                    //// REGISTRO EL BroadCastReceiver PARA ESPERA LA RESPUESTA DE LA CONSULTA ////
                    LocalBroadcastManager mlb = LocalBroadcastManager.getInstance(context);
                    mlb.registerReceiver(brGuardarMovimiento, new IntentFilter("IntentFilter_MovimientoInterno"));
                    //////////////////////////////////////////////////////////////////////////////

                    ATGuardaMovimientoInterno guardaMovimientoInterno = new ATGuardaMovimientoInterno(
                            context,
                            material.getIdArticulo(),
                            material.getListadopanioles().get(posPaniolActual).getId(),
                            listadoPanioles.get(posPaniolDestino).getId(),
                            cantidad,
                            material.getUmid().get(posUM));
                    // The origin id comes from the material's own pañoles and the destination id
                    // from the full download, each at its spinner position, and the unit id from
                    // getUmid() at posUM.
                    guardaMovimientoInterno.execute();

                    // The dialog is created here and its text is later replaced by
                    // brGuardarMovimiento.
                    pdialog = new ProgressDialog(context);
                    pdialog.setTitle("Aguarde...");
                    pdialog.setMessage("Guardando el movimiento interno entre pañoles.");
                    pdialog.show();


                } else {
                    Toast.makeText(context, "No es posible mover la cantidad seleccionada", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Runs once, from the first successful pañol reply. The label lists are appended to, not
     * cleared, which holds up because brListadoPanioles unregisters after that reply.
     */
    private void finalizarDescarga() {

        pbCargando.setVisibility(View.GONE);
        // The pañol row is revealed only now, once there are labels to show.
        llPaniolL1.setVisibility(View.VISIBLE);

        for (int i = 0; i < material.getListadopanioles().size(); i++) {
            // Labels are "codigo - descripcion", e.g. code A1 and description Deposito give "A1 -
            // Deposito".
            listadoPaniolesActuales.add(material.getListadopanioles().get(i).getCodigo() + " - " + material.getListadopanioles().get(i).getDescripcion());
        }

        for (int i = 0; i < listadoPanioles.size(); i++) {
            listadoPaniolesTodos.add(listadoPanioles.get(i).getCodigo() + " - " + listadoPanioles.get(i).getDescripcion());
        }

        String textoUnidadBase = "";
        Log.v("// BIA MOBILE //", "Total de Factores :" + material.getFactores().size());
        for (int i = 0; i < material.getFactores().size(); i++) {
            Log.v("// BIA MOBILE //", "Factor --> " + material.getFactores().get(i));
            // A factor of 1 marks the base unit. If several units have factor 1, the last one
            // wins. If none does, textoUnidadBase stays empty.
            if (material.getFactores().get(i) == 1) {
                Log.v("// BIA MOBILE //", "Encontro la unidad base");
                textoUnidadBase = material.getUmdesc().get(i);
                indexUMBase = i;
            }

        }

        for (int i = 0; i < material.getUmdesc().size(); i++) {
            // Each unit label is expressed against the base unit description textoUnidadBase, at the same
            // position as getUmid().
            listadoUnidadesMedida.add(material.getUmFactExplicita(textoUnidadBase, i, true));

        }

        ////// LISTENERS //////
        btPaniolActual1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new SpinnerWindow; the chosen position updates both the field
                // Guardar reads and the button label.
                SpinnerWindow_interface listener_spin = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        posPaniolActual = position;
                        btPaniolActual1.setText(listadoPaniolesActuales.get(posPaniolActual));
                    }
                };
                SpinnerWindow spinner = new SpinnerWindow(listener_spin);
                spinner.showSpinner(context, listadoPaniolesActuales);
            }
        });
        // Origin and destination start at the first entry, which needs each list to hold at least
        // one pañol; with an empty list get(0) throws IndexOutOfBoundsException.
        posPaniolActual = 0;
        btPaniolActual1.setText(listadoPaniolesActuales.get(posPaniolActual));

        btPaniolDestino1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface listener_spin = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        posPaniolDestino = position;
                        btPaniolDestino1.setText(listadoPaniolesTodos.get(posPaniolDestino));
                    }
                };
                SpinnerWindow spinner = new SpinnerWindow(listener_spin);
                spinner.showSpinner(context, listadoPaniolesTodos);
            }
        });
        posPaniolDestino = 0;
        btPaniolDestino1.setText(listadoPaniolesTodos.get(posPaniolDestino));


        //Button spinner
        btUM1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface listener_spin = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        posUM = position;
                        btUM1.setText(listadoUnidadesMedida.get(posUM));
                    }
                };
                SpinnerWindow spinner = new SpinnerWindow(listener_spin);
                spinner.showSpinner(context, listadoUnidadesMedida);
            }
        });
        // The base unit is preselected. When no unit has factor 1 the first unit is, as in the
        // receipt screen.
        posUM = Math.max(indexUMBase, 0);
        // With no units at all the button keeps its layout text instead of failing on get(0).
        if (posUM < listadoUnidadesMedida.size()) {
            btUM1.setText(listadoUnidadesMedida.get(posUM));
        }

        ibMenos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field counts as 0.
                double ent = etCantidad1.getText().length() > 0 ? Double.valueOf(etCantidad1.getText().toString()) : 0;
                int enteroCant;
                // A fractional value is truncated down instead of decremented
                if (ent % 1 == 0) {
                    enteroCant = (int) ent - 1;
                } else {
                    enteroCant = (int) ent;
                }

                // The field never goes below 1: "3" gives 2 and "2.7" gives 2, but "1" gives 0,
                // which is refused with a toast and the text is kept.
                if (enteroCant > 0) {
                    etCantidad1.setText(String.valueOf(enteroCant));
                } else {
                    Toast.makeText(context, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ibMas1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field gives 1 and "3" gives 4, while "2.7" only drops to 2; there is no
                // upper limit.
                double ent = etCantidad1.getText().length() > 0 ? Double.valueOf(etCantidad1.getText().toString()) : 0;
                int enteroCant;
                // A fractional value is truncated instead of incremented
                if (ent % 1 == 0) {
                    enteroCant = (int) ent + 1;
                } else {
                    enteroCant = (int) ent;
                }
                etCantidad1.setText(String.valueOf(enteroCant));
            }
        });

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Backing out also reports RESULT_OK, set before super.onBackPressed so the result is in
        // place when the screen finishes.
        activity.setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
        Log.v("// BIA MOBILE //", "Retornando -1");
        activity.finish();
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final LocalBroadcastManager mlb = LocalBroadcastManager.getInstance(context);
        // A pause keeps waiting for the pañol list, which onCreate asks for once; only a screen
        // that is gone stops receiving it.
        mlb.unregisterReceiver(brListadoPanioles);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
