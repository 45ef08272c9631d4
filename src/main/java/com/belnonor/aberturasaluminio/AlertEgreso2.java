/*
 * Shows a full-screen dialog for taking one material out of stock, with up to four rows, one per
 * paniol of the material. The constructor inflates the layout and binds every view. mostrar() then
 * fills the rows from DataMaterial, loads the image and shows the dialog. Each row's UM button
 * rescales the stock shown on screen by the ratio of unit factors and records the chosen unit
 * index in that row's posumBase array. Guardar reads the four quantity fields, writes parallel
 * lists into the material, broadcasts it and dismisses. Any dismissal without saving sends a bare
 * broadcast with the same action.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance is tied to the material passed to its constructor; it holds the dialog, the bound
 * views and the unit chosen for each row.
 */
public class AlertEgreso2 {

    ImageView imagen;

    /**
     * Read to fill the rows and written on save: the four setters replace its quantity, unit and
     * paniol lists before the broadcast intent is built from it.
     */
    DataMaterial material;
    /**
     * Used for the inflater, toasts, the unit spinner and the broadcasts, and it is finished
     * outright when the material has no base unit.
     */
    Activity activity;

    LinearLayout ll_Cantidad_Egreso, llInventariarP1, llInventariarP2, llInventariarP3, llInventariarP4;//VISIBLE CON LA CANTIDAD DE EGRESOS EN LA PANTALLA COMPLETA
    /**
     * The tvCant fields show each row's stock and are rewritten whenever the row's unit changes,
     * so the text on screen is the only copy of the converted value and the next conversion starts
     * from it.
     */
    TextView tvDescripcion, tvRubro, tvPaniol1, tvPaniol2, tvPaniol3, tvPaniol4,
            tvCant1,tvCant2,tvCant3,tvCant4;

    /**
     * Quantities to take out, read as whole numbers in the unit chosen on the same row; each
     * starts as "0".
     */
    EditText etCantidad1, etCantidad2, etCantidad3, etCantidad4;

    Button btUM1, btUM2, btUM3, btUM4, btGuardar;

    /**
     * Minus and plus buttons step the matching quantity field by one.
     */
    ImageView btMenos1, btMas1,btMenos2,btMas2,btMenos3,btMas3,btMenos4,btMas4;

    ScrollView svPantallaCompleta;

    View dialogView;

    //------------------------- ALERT DIALOG
    AlertDialog.Builder builder;
    /**
     * Created from builder on each mostrar() call, so it stays null until the first one; both the
     * save path and the missing-base-unit path dismiss it.
     */
    AlertDialog alertDialog;

    // ---------- POSICION DE UNIDAD DE MEDIDA

    final int posumBase[] = {-1};
    /**
     * Each single-element array belongs to one row (posumBase to row 1, posumBase2 to row 2, and
     * so on) and holds the index into material.getListadoUM() of that row's current unit, or -1
     * when no base unit was found. All four are set to the base unit in cargarPaniolesActuales,
     * moved by the row's UM spinner, and read on save for the unit id and description.
     */
    final int posumBase2[] = {-1};
    final int posumBase3[] = {-1};
    final int posumBase4[] = {-1};

    ProgressBar pbMaterialesEgresoQR;

    //--------------------------------------

    public static final String BR_MATERIALEGRESADO = "MaterialEgresado";
    public static final String BRKEY_MATERIALEGRESADO = "Material";

    /**
     * Set to true only just before a successful save dismisses the dialog, so the dismiss listener
     * skips the bare broadcast; it is never set back to false.
     */
    boolean flagGuardar = false;
    int nrollamado = 0;

    //CREADOR
    public AlertEgreso2(Activity activity, DataMaterial material) {
        this.activity = activity;
        this.material = material;
        // Binding happens here, so every view field is set before mostrar() touches it.
        crearAlert();
    }

    //GETTERS
    public DataMaterial getMaterial() {
        return material;
    }

    //METODOS
    public void crearAlert() {
        // Fullscreen light theme without action bar, so the dialog covers the whole screen; the
        // builder is kept so mostrar() can create the dialog later.
        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        // Inflated with no parent because setView attaches it to the dialog window.
        dialogView = activity.getLayoutInflater().inflate(R.layout.alert_materiales_egreso2, null);
        svPantallaCompleta = (ScrollView) dialogView.findViewById(R.id.svMaterialesEgresar2Contenido);

        builder.setView(dialogView);

        levantarObjetos();
    }

    public void mostrar() {
        // Rows, texts and listeners are prepared before the dialog exists; on the first call
        // alertDialog is still null here.
        iniciarInterfaz();

        String rutafinal;

        // The local image URL is used when RecursosBIA.isWifiAASA reports that network, and the
        // web URL in every other case.
        if (RecursosBIA.isWifiAASA(activity.getApplicationContext())) {
            rutafinal = material.getFullrutaurllocal();
        } else {
            rutafinal = material.getFullrutaurlweb();
        }

        // fit() makes Picasso wait until the ImageView is measured and resize the image to its
        // bounds.
        Picasso.get().load(rutafinal).fit().into(imagen);

        alertDialog = builder.create();

        // Runs for every dismissal, whether from the back key, an outside action or the save
        // button.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!flagGuardar) {
                    // Same action as the save broadcast but with no material data added to the
                    // intent.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BR_MATERIALEGRESADO));
                }
            }
        });
        alertDialog.show();

        // Repeated after show(), now that the view sits inside the dialog window.
        refreshLayout();
    }

    public void cerrar() {

    }

    private void levantarObjetos() {
        // Looks up each view by id in the inflated layout; all lookups go through dialogView.
        imagen = (ImageView) dialogView.findViewById(R.id.ivMaterialEgreso2ImagenQR);
        ll_Cantidad_Egreso = (LinearLayout) dialogView.findViewById(R.id.ll_Materiales_Egreso2_Cantidad);
        tvDescripcion = (TextView) dialogView.findViewById(R.id.tv_MaterialesEgreso2_Descripción);
        tvRubro = (TextView) dialogView.findViewById(R.id.tv_MaterialesEgreso2_Rubro);
        llInventariarP1 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgreso2InvetariarP1);
        llInventariarP2 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgreso2InvetariarP2);
        llInventariarP2 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgreso2InvetariarP2);
        llInventariarP3 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgreso2InvetariarP3);
        llInventariarP4 = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgreso2InvetariarP4);

        tvPaniol1 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Paniol1);
        tvPaniol2 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Paniol2);
        tvPaniol3 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Paniol3);
        tvPaniol4 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Paniol4);
        tvCant1 = (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Stock1);
        tvCant2 =  (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Stock2);
        tvCant3 =  (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Stock3);
        tvCant4 =  (TextView) dialogView.findViewById(R.id.tvMaterialesEgresar2Stock4);

        etCantidad1 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresar2Cantidad1);
        etCantidad2 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresar2Cantidad2);
        etCantidad3 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresar2Cantidad3);
        etCantidad4 = (EditText) dialogView.findViewById(R.id.etMaterialesEgresar2Cantidad4);

        btMenos1 =  (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Menos1);
        btMenos2 =  (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Menos2);
        btMenos3 =  (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Menos3);
        btMenos4 =  (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Menos4);

        btMas1 =  (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Mas1);
        btMas2 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Mas2);
        btMas3 = (ImageView)  dialogView.findViewById(R.id.btMaterialesEgresar2Mas3);
        btMas4 = (ImageView) dialogView.findViewById(R.id.btMaterialesEgresar2Mas4);

        btUM1 = (Button) dialogView.findViewById(R.id.btMaterialesEgresar2UM1);
        btUM2 = (Button) dialogView.findViewById(R.id.btMaterialesEgresar2UM2);
        btUM3 = (Button) dialogView.findViewById(R.id.btMaterialesEgresar2UM3);
        btUM4 = (Button) dialogView.findViewById(R.id.btMaterialesEgresar2UM4);

        btGuardar = (Button) dialogView.findViewById(R.id.btMaterialesEgresar2Guardar);
    }

    private void iniciarInterfaz() {
        imagen.setVisibility(View.VISIBLE);
        // Shown as the internal code, a dash and the description.
        tvDescripcion.setText(material.getCodigoInterno() + " - " + material.getDescripcion());
        tvRubro.setText(material.getRubro());
        ll_Cantidad_Egreso.setVisibility(View.VISIBLE);

        // Hides and resets all rows, shows one per paniol and wires the unit, minus and plus
        // buttons.
        cargarPaniolesActuales();

        // Gaining focus clears the field only when it holds exactly "0", so typing replaces the
        // placeholder; "10" is left as is. A field left empty counts as 0 on save.
        etCantidad1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etCantidad1.getText().toString().equals("0")) {
                        etCantidad1.getText().clear();
                    }
                }
            }
        });
        etCantidad2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etCantidad2.getText().toString().equals("0")) {
                        etCantidad2.getText().clear();
                    }
                }
            }
        });
        etCantidad3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etCantidad3.getText().toString().equals("0")) {
                        etCantidad3.getText().clear();
                    }
                }
            }
        });
        etCantidad4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etCantidad4.getText().toString().equals("0")) {
                        etCantidad4.getText().clear();
                    }
                }
            }
        });

        btGuardar.setVisibility(View.VISIBLE);
        // Saves only when at least one row has a nonzero quantity; otherwise a toast is shown and
        // the dialog stays open.
        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int cantidad1, cantidad2, cantidad3, cantidad4;

                // A blank field counts as 0. Any other text must parse as an int, so a value with
                // decimals or grouping dots, or too large for an int, is refused with a message.
                try {
                    if (etCantidad1.getText().toString().length() > 0) {
                        cantidad1 = Integer.valueOf(etCantidad1.getText().toString());
                    } else {
                        cantidad1 = 0;
                    }

                    if (etCantidad2.getText().toString().length() > 0) {
                        cantidad2 = Integer.valueOf(etCantidad2.getText().toString());
                    } else {
                        cantidad2 = 0;
                    }

                    if (etCantidad3.getText().toString().length() > 0) {
                        cantidad3 = Integer.valueOf(etCantidad3.getText().toString());
                    } else {
                        cantidad3 = 0;
                    }

                    if (etCantidad4.getText().toString().length() > 0) {
                        cantidad4 = Integer.valueOf(etCantidad4.getText().toString());
                    } else {
                        cantidad4 = 0;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, "Cantidad incorrecta.", Toast.LENGTH_LONG).show();
                    return;
                }

                // All four zero, with blanks counting as zero, is refused here.
                if (cantidad1 == 0 && cantidad2 == 0 && cantidad3 == 0 && cantidad4 == 0) {
                    Toast.makeText(activity, "No es posible egresar 0 cantidades.", Toast.LENGTH_LONG).show();
                } else {
                    // Four parallel lists: the same index in each list describes one row's
                    // quantity, paniol id, unit id and unit description.
                    ArrayList<Integer> listadoTotalCantidades = new ArrayList<>();
                    ArrayList<Integer> listadoTotalPanioles = new ArrayList<>();
                    ArrayList<Integer> listadoUmsid = new ArrayList<>();
                    ArrayList<String> listadoUMDesc = new ArrayList<>();

                    //vamos agregando en los listados
                    if (cantidad1 != 0) {
                        // Rows are appended in order 1 to 4 and zero rows are skipped, so list
                        // positions need not match row numbers: quantities 0, 5, 0, 2 give
                        // cantidades [5, 2], taken from listadopanioles indices 1 and 3. Rows past
                        // cantidadPanioles keep the "0" set in cargarPaniolesActuales, so their
                        // get(n) is not reached.
                        listadoTotalCantidades.add(Integer.valueOf(cantidad1));
                        listadoTotalPanioles.add(material.getListadopanioles().get(0).getId());
                        // The quantity is not converted; it travels with the id and description of
                        // the unit chosen on that row.
                        listadoUmsid.add(material.getListadoUM().get(posumBase[0]).getId());
                        listadoUMDesc.add(material.getListadoUM().get(posumBase[0]).getDescripcion());
                    }
                    if (cantidad2 != 0) {
                        listadoTotalCantidades.add(Integer.valueOf(cantidad2));
                        listadoTotalPanioles.add(material.getListadopanioles().get(1).getId());
                        listadoUmsid.add(material.getListadoUM().get(posumBase2[0]).getId());
                        listadoUMDesc.add(material.getListadoUM().get(posumBase2[0]).getDescripcion());
                    }
                    if (cantidad3 != 0) {
                        listadoTotalCantidades.add(Integer.valueOf(cantidad3));
                        listadoTotalPanioles.add(material.getListadopanioles().get(2).getId());
                        listadoUmsid.add(material.getListadoUM().get(posumBase3[0]).getId());
                        listadoUMDesc.add(material.getListadoUM().get(posumBase3[0]).getDescripcion());
                    }
                    if (cantidad4 != 0) {
                        listadoTotalCantidades.add(Integer.valueOf(cantidad4));
                        listadoTotalPanioles.add(material.getListadopanioles().get(3).getId());
                        listadoUmsid.add(material.getListadoUM().get(posumBase4[0]).getId());
                        listadoUMDesc.add(material.getListadoUM().get(posumBase4[0]).getDescripcion());
                    }

                    if (listadoTotalCantidades.size() == 0) {
                        Toast.makeText(activity, "No es posible egresar 0", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Agregando item", Toast.LENGTH_SHORT).show();
                        // These setters run before crearIntent because the intent is built from
                        // the material's current lists.
                        material.setCantidades(listadoTotalCantidades);
                        material.setUmid(listadoUmsid);
                        material.setPanioles(listadoTotalPanioles);
                        material.setUmdesc(listadoUMDesc);

                        // Must come before dismiss(), which fires the dismiss listener
                        // synchronously with this flag already set.
                        flagGuardar = true;
                        // The intent carries whatever crearIntent adds from the material, under
                        // the same action as the bare cancel broadcast.
                        Intent itdevolver = material.crearIntent(new Intent(BR_MATERIALEGRESADO));
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(itdevolver);
                        alertDialog.dismiss();
                    }
                }
            }
        });
    }

    private void cargarPaniolesActuales() {
        // All rows are hidden first, and only the first cantidadPanioles of them, four at most,
        // are shown again below.
        llInventariarP1.setVisibility(View.GONE);
        llInventariarP2.setVisibility(View.GONE);
        llInventariarP3.setVisibility(View.GONE);
        llInventariarP4.setVisibility(View.GONE);

        // Resetting to "0" clears values from an earlier display and keeps hidden rows at zero so
        // save skips them.
        etCantidad1.setText("0");
        etCantidad2.setText("0");
        etCantidad3.setText("0");
        etCantidad4.setText("0");

        int cantidadPanioles;
        cantidadPanioles = material.cantidadPanioles();

        // German symbols use '.' for grouping and ',' for decimals, with at most two decimals:
        // 1234567 prints as "1.234.567" and 12.5 as "12,5".
        final DecimalFormat df = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));

        String umBaseDesc = "";

        //detectar UM Base
        for (int i = 0; i < material.getListadoUM().size(); i++) {
            Log.v("// BIA MOBILE //", "Cargando las UM");
            // The factor must equal 1 exactly. The loop doesn't break, so the last factor-1 unit
            // wins: factors [12, 1, 6] give index 1. All four rows then start in that unit.
            if (material.getListadoUM().get(i).getFactor() == 1d) {
                Log.v("// BIA MOBILE //", "UM BASE detectada");
                umBaseDesc = material.getListadoUM().get(i).getDescripcion();
                posumBase[0] = i;
                posumBase2[0] = i;
                posumBase3[0] = i;
                posumBase4[0] = i;
            }
        }

        // Without a factor-1 unit no row has a valid unit index, so the screen is closed instead
        // of being filled (the dialog is dismissed only if an earlier mostrar() created it).
        if (posumBase[0] == -1) {
            // Shows the message, closes the dialog if one exists, finishes the activity and leaves
            // the rows unfilled.
            Toast.makeText(activity, "Error UM BASE no disponible", Toast.LENGTH_LONG).show();
            if (alertDialog != null) alertDialog.dismiss();
            activity.finish();
            return;
        }

        // descripciones de las UM para los botones
        final ArrayList<String> listadoUMBT = new ArrayList<>();

        // Labels are built in getListadoUM() order, so a spinner position is also an index into
        // the material's unit list.
        for (int i = 0; i < material.getListadoUM().size(); i++) {
            Log.v("// BIA MOBILE //", "Creando las descripciones de las UM para el botón");
            // Each label is built with the base unit's description, which getDescripcionExplicita
            // receives along with true.
            listadoUMBT.add(material.getListadoUM().get(i).getDescripcionExplicita(umBaseDesc, true));
        }

        // Row 1 is filled from paniol index 0; rows 2 to 4 follow the same pattern with indices 1
        // to 3.
        if (cantidadPanioles > 0) {
            Log.v("// BIA MOBILE //", "Cargando datos del primer pañol");
            tvPaniol1.setText(material.getListadopanioles().get(0).getCodigo() + "-" + material.getListadopanioles().get(0).getDescripcion());
            // The int cast drops any fraction of the stock before formatting: 1500.75 shows as
            // "1.500".
            tvCant1.setText(String.valueOf(df.format((int) material.getListadopanioles().get(0).getStock())));

            // An effectively final copy, because umBaseDesc is reassigned in the loop above and
            // the anonymous listener can only capture a final local.
            final String finalUmBaseDesc = umBaseDesc;

            // Opens the unit spinner with all unit labels; the chosen position rescales the stock
            // text and becomes the row's unit.
            btUM1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface listener = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {

                            double convertida;
                            double factorActual;
                            double factorNuevo;
                            // The old factor is read before posumBase[0] is overwritten below, so
                            // the conversion goes from the previous unit to the new one.
                            factorActual = material.getListadoUM().get(posumBase[0]).getFactor();
                            factorNuevo = material.getListadoUM().get(position).getFactor();

                            // The shown text is parsed by dropping '.' grouping and turning ','
                            // into a decimal point, then scaled by old factor over new factor. For
                            // example, "1.200" in base units (factor 1) becomes 1200 × 1 / 6 = 200
                            // for a factor-6 unit.
                            convertida = (Double.valueOf(tvCant1.getText().toString().replace(".", "").replace(",", ".")) * factorActual) / factorNuevo;

                            // Whole results print without decimals; others are printed with at
                            // most two. For example, 1200 / 7 prints "171,43", and converting that
                            // back gives 171.43 × 7 = 1200.01, shown as "1.200,01", because each
                            // conversion starts from the rounded text.
                            if (convertida % 1d == 0) {
                                tvCant1.setText(String.valueOf(df.format((int) convertida)));
                            } else {
                                tvCant1.setText(String.valueOf(df.format(RecursosBIA.round(convertida, 2))));
                            }

                            btUM1.setText(material.getListadoUM().get(position).getDescripcionExplicita(finalUmBaseDesc, true));
                            // Stored last so the next selection on this row converts from this
                            // unit.
                            posumBase[0] = position;
                        }
                    };
                    // The listener is handed to SpinnerWindow before the labels are shown.
                    new SpinnerWindow(listener);
                    SpinnerWindow.showSpinner(activity, listadoUMBT);
                }
            });
            // The button starts with the base unit's label, matching posumBase[0] set above.
            btUM1.setText(listadoUMBT.get(posumBase[0]));

            llInventariarP1.setVisibility(View.VISIBLE);
        }

        // Row 2, paniol index 1, unit index kept in posumBase2.
        if (cantidadPanioles > 1) {
            tvPaniol2.setText(material.getListadopanioles().get(1).getCodigo() + "-" + material.getListadopanioles().get(1).getDescripcion());
            tvCant2.setText(String.valueOf(df.format((int) material.getListadopanioles().get(1).getStock())));
            final String finalUmBaseDesc = umBaseDesc;
            btUM2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface listener = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {

                            double convertida;
                            double factorActual;
                            double factorNuevo;
                            factorActual = material.getListadoUM().get(posumBase2[0]).getFactor();
                            factorNuevo = material.getListadoUM().get(position).getFactor();

                            convertida = (Double.valueOf(tvCant2.getText().toString().replace(".", "").replace(",", ".")) * factorActual) / factorNuevo;

                            if (convertida % 1d == 0) {
                                tvCant2.setText(String.valueOf(df.format((int) convertida)));
                            } else {
                                tvCant2.setText(String.valueOf(df.format(RecursosBIA.round(convertida, 2))));
                            }

                            btUM2.setText(material.getListadoUM().get(position).getDescripcionExplicita(finalUmBaseDesc, true));

                            posumBase2[0] = position;
                        }
                    };
                    new SpinnerWindow(listener);
                    SpinnerWindow.showSpinner(activity, listadoUMBT);
                }
            });
            btUM2.setText(listadoUMBT.get(posumBase2[0]));
            llInventariarP2.setVisibility(View.VISIBLE);
        }

        // Row 3, paniol index 2, unit index kept in posumBase3.
        if (cantidadPanioles > 2) {
            tvPaniol3.setText(material.getListadopanioles().get(2).getCodigo() + "-" + material.getListadopanioles().get(2).getDescripcion());
            tvCant3.setText(String.valueOf(df.format((int) material.getListadopanioles().get(2).getStock())));

            final String finalUmBaseDesc = umBaseDesc;
            btUM3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface listener = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {

                            double convertida;
                            double factorActual;
                            double factorNuevo;
                            factorActual = material.getListadoUM().get(posumBase3[0]).getFactor();
                            factorNuevo = material.getListadoUM().get(position).getFactor();

                            convertida = (Double.valueOf(tvCant3.getText().toString().replace(".", "").replace(",", ".")) * factorActual) / factorNuevo;

                            if (convertida % 1d == 0) {
                                tvCant3.setText(String.valueOf(df.format((int) convertida)));
                            } else {
                                tvCant3.setText(String.valueOf(df.format(RecursosBIA.round(convertida, 2))));
                            }

                            btUM3.setText(material.getListadoUM().get(position).getDescripcionExplicita(finalUmBaseDesc, true));
                            posumBase3[0] = position;
                        }
                    };
                    new SpinnerWindow(listener);
                    SpinnerWindow.showSpinner(activity, listadoUMBT);
                }
            });
            btUM3.setText(listadoUMBT.get(posumBase3[0]));
            llInventariarP3.setVisibility(View.VISIBLE);
        }

        // Row 4, paniol index 3, unit index kept in posumBase4; paniols after the fourth get no
        // row.
        if (cantidadPanioles > 3) {
            tvPaniol4.setText(material.getListadopanioles().get(3).getCodigo() + "-" + material.getListadopanioles().get(3).getDescripcion());
            tvCant4.setText(String.valueOf(df.format((int) material.getListadopanioles().get(3).getStock())));
            final String finalUmBaseDesc = umBaseDesc;
            btUM4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerWindow_interface listener = new SpinnerWindow_interface() {
                        @Override
                        public void selectedPosition(int position) {

                            double convertida;
                            double factorActual;
                            double factorNuevo;
                            factorActual = material.getListadoUM().get(posumBase4[0]).getFactor();
                            factorNuevo = material.getListadoUM().get(position).getFactor();

                            convertida = (Double.valueOf(tvCant4.getText().toString().replace(".", "").replace(",", ".")) * factorActual) / factorNuevo;

                            if (convertida % 1d == 0) {
                                tvCant4.setText(String.valueOf(df.format((int) convertida)));
                            } else {
                                tvCant4.setText(String.valueOf(df.format(RecursosBIA.round(convertida, 2))));
                            }

                            btUM4.setText(material.getListadoUM().get(position).getDescripcionExplicita(finalUmBaseDesc, true));

                            posumBase4[0] = position;
                        }
                    };
                    new SpinnerWindow(listener);
                    SpinnerWindow.showSpinner(activity, listadoUMBT);
                }
            });
            btUM4.setText(listadoUMBT.get(posumBase4[0]));
            llInventariarP4.setVisibility(View.VISIBLE);
        }

        // Minus reads the field with the same dot and comma handling as the stock text, treating
        // an empty field as 0.
        btMenos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad1.getText().toString().length() > 0) {
                    // Dots are dropped as grouping, so "2.5" parses as 25, while "2,5" parses as
                    // 2.5.
                    temporal = Double.valueOf(etCantidad1.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                // A whole value is decreased by one; a fractional one is only truncated, so "2,5"
                // becomes 2 and "5" becomes 4.
                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor--;
                } else {
                    valor = (int) temporal;
                }

                // The button never goes below 1: from "1" or "0" the result is 0 or -1, the field
                // is left unchanged and a toast is shown.
                if (valor > 0) {
                    etCantidad1.setText(String.valueOf(valor));
                } else {
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same stepping for row 2.
        btMenos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad2.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad2.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor--;
                } else {
                    valor = (int) temporal;
                }

                if (valor > 0) {
                    etCantidad2.setText(String.valueOf(valor));
                } else {
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same stepping for row 3.
        btMenos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad3.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad3.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor--;
                } else {
                    valor = (int) temporal;
                }

                if (valor > 0) {
                    etCantidad3.setText(String.valueOf(valor));
                } else {
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same stepping for row 4.
        btMenos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad4.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad4.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor--;
                } else {
                    valor = (int) temporal;
                }

                if (valor > 0) {
                    etCantidad4.setText(String.valueOf(valor));
                } else {
                    Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Plus parses the field in the same way: "7" becomes 8, an empty field becomes 1, and
        // "2,5" is truncated to 2 without adding one.
        btMas1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad1.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad1.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor++;
                } else {
                    valor = (int) temporal;
                }

                // There is no upper bound here; save later parses the field as an int.
                etCantidad1.setText(String.valueOf(valor));
            }
        });

        // Same stepping for row 2.
        btMas2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad2.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad2.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor++;
                } else {
                    valor = (int) temporal;
                }

                etCantidad2.setText(String.valueOf(valor));
            }
        });

        // Same stepping for row 3.
        btMas3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad3.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad3.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor++;
                } else {
                    valor = (int) temporal;
                }

                etCantidad3.setText(String.valueOf(valor));
            }
        });

        // Same stepping for row 4.
        btMas4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double temporal = 0;
                if (etCantidad4.getText().toString().length() > 0) {
                    temporal = Double.valueOf(etCantidad4.getText().toString().replace(".", "").replace(",", "."));
                }

                int valor;

                if (temporal % 1d == 0) {
                    valor = (int) temporal;

                    valor++;
                } else {
                    valor = (int) temporal;
                }

                etCantidad4.setText(String.valueOf(valor));
            }
        });

        // Runs after rows have been shown or hidden above.
        refreshLayout();
    }

    // oculta y muestra el contenido para forzar su redibujado
    private void refreshLayout() {
        svPantallaCompleta.setVisibility(View.GONE);
        svPantallaCompleta.setVisibility(View.VISIBLE);
    }
}
