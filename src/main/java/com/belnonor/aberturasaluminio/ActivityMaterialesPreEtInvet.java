/*
 * Shows a paged, filterable list of articles fetched from a server, or lets the user inventory one
 * article, depending on the "Accion" extra read in onCreate. In list modes each
 * ATDescargaPreEtiquetados run fetches the page count when cantidadPaginas is 0, then one page of
 * 100 rows. Its onPostExecute swaps listadoMateriales and dismisses the ProgressDialog, whose
 * listener attaches or refreshes AdapterMateriales. In inventory mode a full-screen dialog starts
 * four downloads, and broadcast receivers set one flag each until mostrarInventariar can wire the
 * threshold, pañol and unit controls. Saving starts ATArticuloInventariar and finishes with
 * RESULT_OK once an "ok" message arrives.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.SpinnerIOS.SpinnerWindow;
import com.app.SpinnerIOS.SpinnerWindow_interface;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesPreEtInvet extends AppCompatActivity {
    /**
     * Request code used when a list row opens ActivityMaterialesABMDrawerNav.
     */
    public static final int REQ_CODE  = 1000;
    /**
     * Values of the "Accion" extra. CODIGO_ERROR, which is also what a missing extra reads as,
     * makes onCreate return early. CODIGO_INVENTARIARARTICULO opens the inventory dialog, and each
     * of the other four picks a list and its server script.
     */
    public static final int CODIGO_ERROR = 0;
    public static final int CODIGO_PREETIQUETADO = 1;
    public static final int CODIGO_INVENTARIADO = 2;
    public static final int CODIGO_ETIQUETADO = 3;
    public static final int CODIGO_INVENTARIARARTICULO = 4;
    public static final int CODIGO_NOETIQUETADOS = 5;
    ListView lvMaterialesPreetiquetados;
    AlertDialog alertDialog;
    Context contexto;
    Activity activity;
    ArrayList<MaterialPreEtiquetado> listadoMateriales;
    TextView tvTitulo, tvCantidad, tvPaginas;
    AdapterMateriales adaptador;
    ProgressDialog dialog;
    EditText etFiltro;
    Button btBuscar;
    Button btPaginaSiguiente, btPaginaAnterior;
    /**
     * Extra holding the article id in inventory mode. A value of 0 or less, or a missing extra,
     * ends onCreate with a toast.
     */
    public static final String KEY_IDMATERIAL = "idarticulo";
    /**
     * Mode read once from "Accion". The download task and the adapter read it too: the task to
     * pick the script URL, the adapter to decide whether rows show a tipo icon.
     */
    int codigoEjecucion;
    /**
     * Row whose detail screen is open, or -1 when none is.
     */
    int posicionListadoVer = -1;

    //INVENTARIO DE ARTICULOS
    LinearLayout llInventariar;
    LinearLayout llInventariarStockMin;
    /**
     * Four fixed rows, each made of a layout, a pañol button, a quantity field, minus and plus
     * icons, a unit button and a delete icon. Row n shows entry n-1 of materialDescargado's pañol
     * list, and only as many rows are visible as that list has entries.
     */
    LinearLayout llInventariarP1, llInventariarP2, llInventariarP3, llInventariarP4;
    TextView tvNombreArticulo;
    ImageView ivImagenArticulo;
    EditText etCantidad1, etCantidad2, etCantidad3, etCantidad4;
    ImageView btMenos1, btMenos2, btMenos3, btMenos4;
    ImageView btMas1, btMas2, btMas3, btMas4;
    ImageView ivBorrarPaniol1, ivBorrarPaniol2, ivBorrarPaniol3, ivBorrarPaniol4;
    Button btUM1, btUM2, btUM3, btUM4;
    Button btPaniol1, btPaniol2, btPaniol3, btPaniol4;
    /**
     * The three threshold fields share btUMStock. Min's minus and plus also rewrite PP as twice
     * and deseado as six times the new min, while the PP and deseado buttons change only their own
     * field.
     */
    ImageView btMasStockMin, btMasStockPP, btMasStockDeseado;
    ImageView btMenosStockMin, btMenosStockPP, btMenosStockDeseado;
    EditText etCantidadStockMin, etCantidadStockPP, etCantidadStockDeseado;
    Button btUMStock;
    Button btStockFinalizado;
    Button btAgregarPaniol;
    Button btGuardar;
    ScrollView svMaterialesInventariar;
    ProgressBar pbCargando;


    /**
     * Article being inventoried, taken from the KEY_IDMATERIAL extra and sent with the save.
     */
    int idArticuloSeleccionado;
    /**
     * Description of the unit whose factor is 1, set in mostrarInventariar and passed to
     * getDescripcionExplicita for every unit label.
     */
    String textoUnidadBase;

    /**
     * Index in listadoUM of the unit each row's amount is written in, starting at the base unit. A
     * unit's factor counts base units, as the unit switch multiplies by the old factor and divides
     * by the new one.
     */
    int posicionUM1, posicionUM2, posicionUM3, posicionUM4;
    /**
     * Index of each row's pañol in listadoPanioles, whose order listadoPanBT shares. Hidden rows
     * hold 0, and the save sends the pañol id found at each index.
     */
    int posicionP1, posicionP2, posicionP3, posicionP4;
    int posicionUMStock;
    /**
     * Number of rows in use, copied from the pañol list size on every redraw.
     */
    int cantPaniolesMostrados = 0;

    /**
     * Paging state for the list. When cantidadPaginas is 0 the next download first asks for the
     * count. paginaActual is zero-based, and the label shows it plus one.
     */
    int cantidadPaginas=0,cantidadArticulos=0,paginaActual=0;
    /**
     * Article being inventoried. The image receiver copies its data in, and its pañol list is the
     * model behind the visible rows: the watchers, spinners, add and delete handlers all edit that
     * list, and cargarPaniolesActuales redraws the rows from it.
     */
    DataMaterial materialDescargado;
    /**
     * Units for the article, from the factors reply and also stored on materialDescargado.
     * posicionUM1 to 4 and posicionUMStock are indexes into it.
     */
    ArrayList<DataUnidadMedida> listadoUM;
    /**
     * Every pañol, without repeated codigo values. Rows are matched against it by id.
     */
    ArrayList<DataPaniol> listadoPanioles;
    /**
     * The article's own pañoles, without repeated codigo values, which become materialDescargado's
     * pañol list.
     */
    ArrayList<DataPaniol> listadoPaniolesActual;
    /**
     * Spinner labels built as codigo-descripcion in listadoPanioles order, so a picked index fits
     * both lists.
     */
    ArrayList<String> listadoPanBT;

    /**
     * Thresholds captured when btStockFinalizado is pressed, truncated to int. The save sends
     * these, not what the fields hold later.
     */
    int stockmin,stockPP, stockDeseado;

    /**
     * Reads the mode, sets the title and, in inventory mode, opens the inventory dialog.
     * CODIGO_ERROR, or an article id of 0 or less, returns before the paging controls are looked
     * up, leaving the bare layout. CODIGO_PREETIQUETADO keeps the title the layout gives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_preetiquetados);
        activity=this;
        contexto=this;
        // A missing extra reads as 0, which is CODIGO_ERROR.
        codigoEjecucion = getIntent().getIntExtra("Accion",0);
        lvMaterialesPreetiquetados = (ListView)findViewById(R.id.lvMaterialesPreetiquetados);
        listadoMateriales = new ArrayList<>();
        tvTitulo = (TextView)findViewById(R.id.tvMaterialesPreEtiquetadosTitulo);
        tvCantidad = (TextView)findViewById(R.id.tvMaterialesPreEtiquetadosCantidad);
        tvPaginas = (TextView)findViewById(R.id.tvMaterialesPreEtiquetadosPaginas);
        // Created before the switch, so it exists in every mode, including the early returns;
        // onDestroy reads its image path.
        materialDescargado = new DataMaterial();

        switch (codigoEjecucion) {
            case CODIGO_ERROR: {
                return;
            }
            case CODIGO_PREETIQUETADO: {
                break;
            }
            case CODIGO_INVENTARIADO: {
                tvTitulo.setText("Artículos inventariados");
                break;
            }
            case CODIGO_ETIQUETADO: {
                tvTitulo.setText("Artículos etiquetados");
                break;
            }
            case CODIGO_INVENTARIARARTICULO: {
                idArticuloSeleccionado  = getIntent().getIntExtra(KEY_IDMATERIAL,0);
                // crearPantallaInventariar returns right after starting its downloads, so onCreate
                // goes on to wire the paging controls of the layout underneath even in this mode.
                if (idArticuloSeleccionado > 0) {
                    crearPantallaInventariar(idArticuloSeleccionado);
                } else {
                    Toast.makeText(contexto,"Error al recibir el material para inventariar",Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            }
            case CODIGO_NOETIQUETADOS: {
                tvTitulo.setText("Artículos no etiquetados");
                break;
            }
        }

        btPaginaAnterior = (Button) findViewById(R.id.ivMaterialPreEtiquetadoControlMenos);
        btPaginaSiguiente = (Button) findViewById(R.id.ivMaterialPreEtiquetadoControlMas);
        etFiltro = (EditText) findViewById(R.id.etMaterialesPreEtiquetadoItemBuscar);
        btBuscar = (Button) findViewById(R.id.btMaterialesPreEtiquetadoItemBuscar);



        btPaginaAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pre-decrement hands the task the new page, and the label shows that page
                // plus one. For example, on index 2 of 5 pages the click requests page 1 and shows
                // "Página 2 de 5". The count request is skipped because cantidadPaginas is already
                // set.
                if (paginaActual > 0) {
                    mostrarDialog();
                    String filtro = etFiltro.getText().toString();
                    ATDescargaPreEtiquetados tarea = new ATDescargaPreEtiquetados(ActivityMaterialesPreEtInvet.this,filtro,--paginaActual);
                    tvPaginas.setText("Página "+(paginaActual+1)+ " de " + cantidadPaginas);
                    tarea.execute();
                } else {
                    Toast.makeText(ActivityMaterialesPreEtInvet.this,"No existen páginas anteriores",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btPaginaSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indices run from 0 to cantidadPaginas-1. With 3 pages the button works from 0
                // and 1 and shows a toast at 2; while cantidadPaginas is 0 it always shows the
                // toast.
                if (paginaActual<cantidadPaginas-1) {
                    mostrarDialog();
                    String filtro = etFiltro.getText().toString();
                    ATDescargaPreEtiquetados tarea = new ATDescargaPreEtiquetados(ActivityMaterialesPreEtInvet.this,filtro,++paginaActual);
                    tvPaginas.setText("Página "+(paginaActual+1)+ " de " + cantidadPaginas);
                    tarea.execute();
                } else {
                    Toast.makeText(ActivityMaterialesPreEtInvet.this,"No hay más páginas",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarDialog();
                // Resetting the counters makes the task ask for a new count before it fetches page
                // 0. The count step also rewrites both labels on the UI thread.
                cantidadPaginas = 0;
                cantidadArticulos = 0;
                paginaActual = 0;
                String filtro = etFiltro.getText().toString();
                ATDescargaPreEtiquetados tarea = new ATDescargaPreEtiquetados(ActivityMaterialesPreEtInvet.this,filtro,0);
                tarea.execute();
           }
        });

        // Only list modes build this dialog and start the first download, page 0 with an empty
        // filter. In inventory mode the field is assigned later by the inventory code.
        if (codigoEjecucion != CODIGO_INVENTARIARARTICULO) {
            dialog = new ProgressDialog(ActivityMaterialesPreEtInvet.this);
            dialog.setTitle("Descargando");
            dialog.setMessage("Aguarde mientras se descarga el listado de materiales");
            // The first dismiss creates and attaches the adapter, and later ones call
            // notifyDataSetChanged, as onPostExecute does once it has handed over the new rows.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (adaptador == null) {
                        adaptador = new AdapterMateriales(ActivityMaterialesPreEtInvet.this);
                        lvMaterialesPreetiquetados.setAdapter(adaptador);
                    } else {
                        adaptador.notifyDataSetChanged();
                    }
                }
            });
            // The dialog must be showing when onPostExecute runs. Only its dismissal runs the
            // listener above, and onPostExecute dismisses only a showing dialog, so without this
            // call the adapter would never be attached.
            mostrarDialog();
            ATDescargaPreEtiquetados tarea = new ATDescargaPreEtiquetados(this,"",0);
            tarea.execute();
        }

    }

    /**
     * Sets the row click after each page download, replacing the previous listener. It reads
     * listadoMateriales at click time, so the row index always refers to the page on screen. It
     * passes that row's codigo, descripcion, rubro and estado to the detail screen with
     * ACCION_MOSTRAR.
     */
    private void cargarClickLV() {
        lvMaterialesPreetiquetados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int item, long l) {
                Intent intent = new Intent(contexto,ActivityMaterialesABMDrawerNav.class);
                intent.putExtra("Accion",ActivityMaterialesABMDrawerNav.ACCION_MOSTRAR);
                intent.putExtra("IDMaterial", listadoMateriales.get(item).codigo);
                intent.putExtra("Nombre", listadoMateriales.get(item).descripcion);
                intent.putExtra("Rubro", listadoMateriales.get(item).rubro);
                intent.putExtra("Estado", listadoMateriales.get(item).estado);
                // Remembered so onActivityResult can write the returned tipo into this row.
                posicionListadoVer = item;
                startActivityForResult(intent,REQ_CODE);
            }
        }
        );
        // With no header views this moves the selection to the first row, so a freshly loaded page
        // starts at the top.
        lvMaterialesPreetiquetados.setSelectionAfterHeaderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // "TIPOMAT" falls back to -1, as does a result without data (back with RESULT_CANCELED).
        // Only the inventoried list applies a returned tipo, and only when it is 0 or greater.
        int tipo = data == null ? -1 : data.getIntExtra("TIPOMAT",-1);
        if (codigoEjecucion == CODIGO_INVENTARIADO && posicionListadoVer >= 0 && tipo >=0) {
            listadoMateriales.get(posicionListadoVer).tipo = tipo;
            adaptador.notifyDataSetChanged();
            // Cleared so that a later result, with no row opened, changes nothing.
            posicionListadoVer = -1;
        }
    }


    /**
     * Hiding and showing the scroll view again makes it lay out anew, so rows that were just shown
     * or hidden are measured again. It is used after the threshold block hides and after every row
     * redraw.
     */
    private void refreshLayout() {
        svMaterialesInventariar.setVisibility(View.GONE);
        svMaterialesInventariar.setVisibility(View.VISIBLE);
    }

    /**
     * The amount a quantity field holds, 0 when the user has cleared it.
     */
    private double leerCantidad(EditText etCantidad) {
        // "2.5" reads as 2.5. Text that Double.valueOf cannot parse, such as a lone ".", throws
        // NumberFormatException to the caller.
        return etCantidad.getText().length() > 0 ? Double.valueOf(etCantidad.getText().toString()) : 0;
    }

    /**
     * The row's unit as the save sends it: a decimal left by a unit change goes in the base unit
     * (factor 1), with cantidadEnUnidad, so the server's whole amount keeps all of it.
     */
    private int unidadAGuardar(EditText etCantidad, int posicionUM) {
        // Whole amounts keep the row's unit: 3 of a unit with factor 12 go as 3 of that unit. A
        // decimal goes in the first unit whose factor is 1. With no such unit, the row's unit is
        // kept and cantidadEnUnidad rounds the amount.
        if (leerCantidad(etCantidad) % 1 == 0) return posicionUM;
        for (int i = 0; i < listadoUM.size(); i++) {
            if (listadoUM.get(i).getFactor() == 1) return i;
        }
        return posicionUM;
    }

    /**
     * Scales the field by the row's factor over the saved unit's factor, then rounds half up. For
     * example, 2.5 in a unit of factor 12 is saved in the base unit as 2.5 × 12 / 1 = 30, while a
     * whole 4 keeps its unit, a factor ratio of 1, and gives 4. With no base unit, 2.5 is sent as
     * 3.
     */
    private int cantidadEnUnidad(EditText etCantidad, int posicionUM) {
        double factor = listadoUM.get(posicionUM).getFactor() / listadoUM.get(unidadAGuardar(etCantidad, posicionUM)).getFactor();
        return (int) Math.round(leerCantidad(etCantidad) * factor);
    }

    /**
     * Only inventory mode reacts here: it finishes with RESULT_CANCELED and an empty intent. It is
     * called from the dialog's back-key handler after the dialog is cancelled; in list modes it
     * only logs.
     */
    private void cerrarActivity() {
        Log.v("// BIA MOBILE //","Se pulso volver atras...");
        if (codigoEjecucion == CODIGO_INVENTARIARARTICULO) {
            Intent intent = new Intent();
            activity.setResult(Activity.RESULT_CANCELED,intent);
            Log.v("// BIA MOBILE //","Deberia cerrarse");
            activity.finish();
        }
    }

    /**
     * Builds the full-screen inventory dialog and looks up its controls by id on the inflated
     * view. It then starts four downloads for the article: every pañol, the article's own pañoles,
     * its units, and its data with the image. Nothing is filled here; the receivers call
     * mostrarInventariar once all four flags are set.
     */
    private void crearPantallaInventariar(int idArticuloSeleccionado) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto,android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        View view = getLayoutInflater().inflate(R.layout.alert_materiales_invetariar,null);

        // Acts on key-up only, and never on a cancelled key, so one press is handled once.
        // Cancelling the dialog and then calling cerrarActivity finishes the activity with
        // RESULT_CANCELED. Returning true stops the dialog from handling the key itself.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                    if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        arg0.cancel();
                        cerrarActivity();
                        return true;
                    }
                }
                return false;
            }
        });

        svMaterialesInventariar =  (ScrollView)view.findViewById(R.id.svMaterialesInventariar);
        pbCargando = (ProgressBar)view.findViewById(R.id.pbMaterialesInventariarCargando);
        llInventariar = (LinearLayout)view.findViewById(R.id.llMaterialesInventariar);
        builder.setView(view);
        // Shown before any data arrives. The reference is kept so the save receiver can close the
        // dialog.
        alertDialog = builder.show();

        tvNombreArticulo = (TextView)view.findViewById(R.id.tvMaterialesInventariarDescripcion);
        ivImagenArticulo = (ImageView)view.findViewById(R.id.ivMaterialesInventariarImagen);

        llInventariarStockMin = (LinearLayout) view.findViewById(R.id.llMaterialesInvetariarStockMin);

        llInventariarP1 = (LinearLayout) view.findViewById(R.id.llMaterialesInvetariarP1);
        llInventariarP2 = (LinearLayout) view.findViewById(R.id.llMaterialesInvetariarP2);
        llInventariarP3 = (LinearLayout) view.findViewById(R.id.llMaterialesInvetariarP3);
        llInventariarP4 = (LinearLayout) view.findViewById(R.id.llMaterialesInvetariarP4);

        btPaniol1 = (Button) view.findViewById(R.id.btMaterialesInventariarPaniol1);
        btPaniol2 = (Button) view.findViewById(R.id.btMaterialesInventariarPaniol2);
        btPaniol3 = (Button) view.findViewById(R.id.btMaterialesInventariarPaniol3);
        btPaniol4 = (Button) view.findViewById(R.id.btMaterialesInventariarPaniol4);

        ivBorrarPaniol1 = (ImageView)view.findViewById(R.id.ibMaterialesInventariarEliminarPaniol1);
        ivBorrarPaniol2 = (ImageView)view.findViewById(R.id.ibMaterialesInventariarEliminarPaniol2);
        ivBorrarPaniol3 = (ImageView)view.findViewById(R.id.ibMaterialesInventariarEliminarPaniol3);
        ivBorrarPaniol4 = (ImageView)view.findViewById(R.id.ibMaterialesInventariarEliminarPaniol4);

        etCantidad1 = (EditText)view.findViewById(R.id.etMaterialesInventariarCantidad1);
        etCantidad2 = (EditText)view.findViewById(R.id.etMaterialesInventariarCantidad2);
        etCantidad3 = (EditText)view.findViewById(R.id.etMaterialesInventariarCantidad3);
        etCantidad4 = (EditText)view.findViewById(R.id.etMaterialesInventariarCantidad4);

        etCantidadStockMin = (EditText)view.findViewById(R.id.etMaterialesInventariarStockMinCantidad);
        etCantidadStockPP = (EditText)view.findViewById(R.id.etMaterialesInventariarStockPPCantidad);
        etCantidadStockDeseado = (EditText)view.findViewById(R.id.etMaterialesInventariarStockDeseadoCantidad);

        btMenos1 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMenos1);
        btMenos2 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMenos2);
        btMenos3 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMenos3);
        btMenos4 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMenos4);

        btMenosStockMin = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockMinMenos);
        btMenosStockPP = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockPPMenos);
        btMenosStockDeseado = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockDeseadoMenos);

        btMasStockMin = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockMinMas);
        btMasStockPP = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockPPMas);
        btMasStockDeseado = (ImageView)view.findViewById(R.id.btMaterialesInventariarStockDeseadoMas);

        btMas1 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMas1);
        btMas2 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMas2);
        btMas3 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMas3);
        btMas4 = (ImageView)view.findViewById(R.id.btMaterialesInventariarMas4);

        btUM1 = (Button)view.findViewById(R.id.btMaterialesInventariarUM1);
        btUM2 = (Button)view.findViewById(R.id.btMaterialesInventariarUM2);
        btUM3 = (Button)view.findViewById(R.id.btMaterialesInventariarUM3);
        btUM4 = (Button)view.findViewById(R.id.btMaterialesInventariarUM4);
        btUMStock = (Button)view.findViewById(R.id.btMaterialesInventariarStockUM);

        btStockFinalizado = (Button)view.findViewById(R.id.btMaterialesInventariarStockFinalizado);
        btAgregarPaniol  = (Button)view.findViewById(R.id.btMaterialesInventariarAgregarPaniol);

        btGuardar = (Button)view.findViewById(R.id.btMaterialesInventariarGuardar);

        this.idArticuloSeleccionado = idArticuloSeleccionado;
        // The pañol task is built once with 0 and once with the article id. The shared receiver
        // tells their replies apart by the ARTICULO extra.
        ATDescargaPanoles tareaPanioles =new ATDescargaPanoles(contexto,0);
        ATDescargaPanoles tareaPaniolesActuales=new ATDescargaPanoles(contexto,idArticuloSeleccionado);
        ATDescargaFactores tareaFactores = new ATDescargaFactores(contexto,idArticuloSeleccionado);
        ATDescargaImagenMaterial tareaDescargaMaterial = new ATDescargaImagenMaterial(contexto,idArticuloSeleccionado);
        // Cleared before any task starts. Each receiver sets one flag, and mostrarInventariar
        // waits until all four are set.
        descargoPanioles = false;
        descargoPaniolesActuales = false;
        descargoUM = false;
        descargoImagen = false;

        // Registered before any task executes, so its receiver is already in place when a reply is
        // broadcast. One receiver serves both pañol actions.
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIALACTUAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mBRImagenStock, new IntentFilter("IMAGENMATERIAL"));

        tareaPanioles.execute();
        tareaFactores.execute();
        tareaPaniolesActuales.execute();
        tareaDescargaMaterial.execute();

    }

    /**
     * Redraws the four rows from materialDescargado's pañol list. Every row is first hidden and
     * reset to position 0 and "0"; then row n is filled from entry n-1 for each entry present. It
     * is called when the thresholds are accepted and after every add or delete. Units are not
     * reset here; the delete handlers reset them before calling.
     */
    private void cargarPaniolesActuales() {

        llInventariarP1.setVisibility(View.GONE);
        llInventariarP2.setVisibility(View.GONE);
        llInventariarP3.setVisibility(View.GONE);
        llInventariarP4.setVisibility(View.GONE);

        posicionP4 = 0;
        posicionP3 = 0;
        posicionP2 = 0;
        posicionP1 = 0;
        // Watchers come off before the fields are rewritten, so writing "0" and the stock doesn't
        // echo back into the list. Each one is put back only if its entry exists, because a
        // watcher on a missing entry would throw IndexOutOfBoundsException on the next keystroke.
        etCantidad1.removeTextChangedListener(twCant1);
        etCantidad2.removeTextChangedListener(twCant2);
        etCantidad3.removeTextChangedListener(twCant3);
        etCantidad4.removeTextChangedListener(twCant4);

        etCantidad1.setText("0");
        etCantidad2.setText("0");
        etCantidad3.setText("0");
        etCantidad4.setText("0");

        // The list size is the number of rows shown. At four the add button hides, since only four
        // rows exist.
        cantPaniolesMostrados = materialDescargado.getListadopanioles().size();

        if (cantPaniolesMostrados < 4) {
            btAgregarPaniol.setVisibility(View.VISIBLE);
        } else {
            btAgregarPaniol.setVisibility(View.GONE);
        }

        if (materialDescargado.getListadopanioles().size() > 0) {
            // Finds the entry's pañol in listadoPanioles by id, looping over listadoPanBT's size
            // because both lists have the same length. An entry whose id matches none, such as the
            // blank one the add button appends, keeps position 0 and amount 0, and its button
            // keeps the label it had before.
            for (int i =0 ;i < listadoPanBT.size(); i++ ) {
                if (listadoPanioles.get(i).getId() == materialDescargado.getListadopanioles().get(0).getId()) {
                    btPaniol1.setText(listadoPanBT.get(i));
                    posicionP1 = i;
                    // The stock is cast to int, so an entry holding 2.5 shows as 2 after a redraw.
                    etCantidad1.setText(String.valueOf((int)materialDescargado.getListadopanioles().get(0).getStock()));
                    break;
                }
            }
            etCantidad1.addTextChangedListener(twCant1);
            llInventariarP1.setVisibility(View.VISIBLE);
            // Save becomes visible once at least one row exists, and nothing in this class hides
            // it again.
            btGuardar.setVisibility(View.VISIBLE);
        } else {
            llInventariarP1.setVisibility(View.GONE);
            // Hidden rows show the first pañol, which matches the position 0 reset above and is
            // what the save sends for them.
            btPaniol1.setText(listadoPanBT.get(0));
        }

        if (materialDescargado.getListadopanioles().size() > 1) {
            for (int i = 0; i < listadoPanBT.size(); i++) {
                if (listadoPanioles.get(i).getId() == materialDescargado.getListadopanioles().get(1).getId()) {
                    btPaniol2.setText(listadoPanBT.get(i));
                    posicionP2 = i;
                    etCantidad2.setText(String.valueOf((int) materialDescargado.getListadopanioles().get(1).getStock()));
                    break;
                }
            }
            etCantidad2.addTextChangedListener(twCant2);
            llInventariarP2.setVisibility(View.VISIBLE);
        } else {
            llInventariarP2.setVisibility(View.GONE);
            btPaniol2.setText(listadoPanBT.get(0));
        }
        if (materialDescargado.getListadopanioles().size() > 2) {
            for (int i = 0; i < listadoPanBT.size(); i++) {
                if (listadoPanioles.get(i).getId() == materialDescargado.getListadopanioles().get(2).getId()) {
                    btPaniol3.setText(listadoPanBT.get(i));
                    posicionP3 = i;
                    etCantidad3.setText(String.valueOf((int) materialDescargado.getListadopanioles().get(2).getStock()));
                    break;
                }
            }
            etCantidad3.addTextChangedListener(twCant3);
            llInventariarP3.setVisibility(View.VISIBLE);
        }else {
            btPaniol3.setText(listadoPanBT.get(0));
            llInventariarP3.setVisibility(View.GONE);
        }

        if (materialDescargado.getListadopanioles().size() > 3) {
            for (int i = 0; i < listadoPanBT.size(); i++) {
                if (listadoPanioles.get(i).getId() == materialDescargado.getListadopanioles().get(3).getId()) {
                    btPaniol4.setText(listadoPanBT.get(i));
                    posicionP4 = i;
                    etCantidad4.setText(String.valueOf((int) materialDescargado.getListadopanioles().get(3).getStock()));
                    break;
                }
            }
            etCantidad4.addTextChangedListener(twCant4);
            llInventariarP4.setVisibility(View.VISIBLE);
        } else {
            btPaniol4.setText(listadoPanBT.get(0));
            llInventariarP4.setVisibility(View.GONE);
        }
        // Each unit button names the unit its row's posicionUM holds.
        btUM1.setText(listadoUM.get(posicionUM1).getDescripcionExplicita(textoUnidadBase,true));
        btUM2.setText(listadoUM.get(posicionUM2).getDescripcionExplicita(textoUnidadBase,true));
        btUM3.setText(listadoUM.get(posicionUM3).getDescripcionExplicita(textoUnidadBase,true));
        btUM4.setText(listadoUM.get(posicionUM4).getDescripcionExplicita(textoUnidadBase,true));

        refreshLayout();
    }

    /**
     * Called by whichever receiver sets the last of the four flags. It fills the header, builds
     * the pañol and unit labels, and puts every row's unit and the threshold unit on the base
     * unit. It then wires all the buttons and seeds the thresholds. The rows stay hidden until
     * btStockFinalizado calls cargarPaniolesActuales, and after 800 ms the progress bar gives way
     * to the threshold block.
     */
    private void mostrarInventariar() {
        //Nombre y datos básicos del material y su imagen.
        listadoPanBT = new ArrayList<>();
        tvNombreArticulo.setText(materialDescargado.getCodigoInterno() + " - " +materialDescargado.getDescripcion());
        tvNombreArticulo.setVisibility(View.VISIBLE);
        ivImagenArticulo.setImageDrawable(materialDescargado.getImagen());
        ivImagenArticulo.setVisibility(View.VISIBLE);

        //Cargando pañoles y unidades de medida

        for (int i = 0;i < listadoPanioles.size();i++) {
            // Labels are added in listadoPanioles order, so a spinner position picks the matching
            // pañol.
            listadoPanBT.add(listadoPanioles.get(i).getCodigo()+"-"+listadoPanioles.get(i).getDescripcion());
        }
        // Row 1's picker replaces list entry 0 with the chosen object from listadoPanioles and
        // writes the field's amount as its stock, so that same object in listadoPanioles carries
        // the amount too. The callback's position indexes listadoPanBT and listadoPanioles alike.
        btPaniol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btPaniol1.setText(listadoPanBT.get(position));
                        posicionP1 = position;
                        materialDescargado.getListadopanioles().set(0,listadoPanioles.get(position));
                        materialDescargado.getListadopanioles().get(0).setStock(leerCantidad(etCantidad1));
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        // Rows 2 to 4 repeat row 1's picker, for entries 1 to 3.
        btPaniol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btPaniol2.setText(listadoPanBT.get(position));
                        posicionP2 = position;
                        materialDescargado.getListadopanioles().set(1,listadoPanioles.get(position));
                        materialDescargado.getListadopanioles().get(1).setStock(leerCantidad(etCantidad2));
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        btPaniol3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btPaniol3.setText(listadoPanBT.get(position));
                        posicionP3 = position;
                        materialDescargado.getListadopanioles().set(2,listadoPanioles.get(position));
                        materialDescargado.getListadopanioles().get(2).setStock(leerCantidad(etCantidad3));
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        btPaniol4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        btPaniol4.setText(listadoPanBT.get(position));
                        posicionP4 = position;
                        materialDescargado.getListadopanioles().set(3,listadoPanioles.get(position));
                        materialDescargado.getListadopanioles().get(3).setStock(leerCantidad(etCantidad4));
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoPanBT);
            }
        });
        // The base unit is the one with factor 1. If several units have it, the last one wins; if
        // none does, posicionUMBase stays 0 and textoUnidadBase keeps its previous value.
        final ArrayList<String> listadoUMBT = new ArrayList<>();
        int posicionUMBase = 0;
        for (int i = 0 ;i < listadoUM.size(); i++ ) {
            if (listadoUM.get(i).getFactor() == 1) {
                textoUnidadBase = listadoUM.get(i).getDescripcion();
                posicionUMBase = i;
            }
        }
        // Labels are built after textoUnidadBase is found, because each label is described
        // relative to it.
        for (int i = 0; i < listadoUM.size(); i++) {
            listadoUMBT.add(listadoUM.get(i).getDescripcionExplicita(textoUnidadBase,true));
        }

        posicionUM1 = posicionUMBase;
        // Switching a row's unit rewrites the amount so the quantity stays the same: amount × old
        // factor ÷ new factor. Whole results are written without decimals; other results pass
        // through RecursosBIA.round with 2. Rows 2 to 4 work the same way.
        btUM1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        double factorOld = listadoUM.get(posicionUM1).getFactor();
                        double factorNew = listadoUM.get(position).getFactor();
                        // For example, 24 in the base unit (factor 1) switched to a unit of factor
                        // 12 gives 24 × 1 / 12 = 2, shown as "2", while 30 gives 2.5.
                        double conversion = leerCantidad(etCantidad1)*factorOld/factorNew;
                        if ((conversion%1) == 0) {
                            // When row 1's watcher is attached, this setText also stores the
                            // converted amount in entry 0, so the entry's stock is always in the
                            // row's current unit.
                            etCantidad1.setText(String.valueOf((int)conversion));
                        } else {
                            etCantidad1.setText(String.valueOf(RecursosBIA.round(conversion,2)));
                        }
                        btUM1.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase,true));
                        posicionUM1 = position;
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        btUM1.setText(listadoUMBT.get(posicionUMBase));
        btUM2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        double factorOld = listadoUM.get(posicionUM2).getFactor();
                        double factorNew = listadoUM.get(position).getFactor();
                        double conversion = leerCantidad(etCantidad2)*factorOld/factorNew;
                        if ((conversion%1) == 0) {
                            etCantidad2.setText(String.valueOf((int)conversion));
                        } else {
                            etCantidad2.setText(String.valueOf(RecursosBIA.round(conversion,2)));
                        }
                        btUM2.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase,true));
                        posicionUM2 = position;
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        // Rows 2 to 4 start in the base unit like row 1. The order of these assignments and the
        // listeners doesn't matter, because the listeners read the field at click time.
        posicionUM2 = posicionUMBase;
        btUM2.setText(listadoUMBT.get(posicionUMBase));
        btUM3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        double factorOld = listadoUM.get(posicionUM3).getFactor();
                        double factorNew = listadoUM.get(position).getFactor();
                        double conversion = leerCantidad(etCantidad3)*factorOld/factorNew;
                        if ((conversion%1) == 0) {
                            etCantidad3.setText(String.valueOf((int)conversion));
                        } else {
                            etCantidad3.setText(String.valueOf(RecursosBIA.round(conversion,2)));
                        }
                        btUM3.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase,true));
                        posicionUM3 = position;
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        posicionUM3 = posicionUMBase;
        btUM3.setText(listadoUMBT.get(posicionUMBase));
        btUM4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        double factorOld = listadoUM.get(posicionUM4).getFactor();
                        double factorNew = listadoUM.get(position).getFactor();
                        double conversion = leerCantidad(etCantidad4)*factorOld/factorNew;
                        if ((conversion%1) == 0) {
                            etCantidad4.setText(String.valueOf((int)conversion));
                        } else {
                            etCantidad4.setText(String.valueOf(RecursosBIA.round(conversion,2)));
                        }
                        btUM4.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase,true));
                        posicionUM4 = position;
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity,listadoUMBT);
            }
        });
        posicionUM4 = posicionUMBase;
        btUM4.setText(listadoUMBT.get(posicionUMBase));

        // Whole amounts drop by one, and a decimal drops to its integer part: 3 gives 2, and 2.5
        // gives 2. A result of 0 or less is refused, so this button never writes a value below 1;
        // both 1 and 0.5 show a toast. Rows 2 to 4 behave the same way.
        btMenos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad1);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor-1;
                } else {
                    valorInt = (int)valor;
                }

                if (valorInt > 0) {
                    etCantidad1.setText(String.valueOf(valorInt));
                }  else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });
        btMenos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad2);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor-1;
                } else {
                    valorInt = (int)valor;
                }

                if (valorInt > 0) {
                    etCantidad2.setText(String.valueOf(valorInt));
                }  else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });
        btMenos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad3);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor-1;
                } else {
                    valorInt = (int)valor;
                }

                if (valorInt > 0) {
                    etCantidad3.setText(String.valueOf(valorInt));
                }  else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });
        btMenos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad4);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor-1;
                } else {
                    valorInt = (int)valor;
                }

                if (valorInt > 0) {
                    etCantidad4.setText(String.valueOf(valorInt));
                }  else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Whole amounts rise by one, but a decimal is only cut to its integer part: 2 gives 3, and
        // 2.5 gives 2. Rows 2 to 4 behave the same way.
        btMas1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad1);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor+1;
                } else {
                    valorInt = (int)valor;
                }
                etCantidad1.setText(String.valueOf(valorInt));
            }
        });
        btMas2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad2);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor+1;
                } else {
                    valorInt = (int)valor;
                }
                etCantidad2.setText(String.valueOf(valorInt));
            }
        });
        btMas3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad3);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor+1;
                } else {
                    valorInt = (int)valor;
                }
                etCantidad3.setText(String.valueOf(valorInt));
            }
        });
        btMas4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double valor = leerCantidad(etCantidad4);
                int valorInt =0;
                if ((valor%1) ==0) {
                    valorInt = (int)valor+1;
                } else {
                    valorInt = (int)valor;
                }
                etCantidad4.setText(String.valueOf(valorInt));
            }
        });

        // Appends a blank pañol entry and redraws, which shows one more row. The redraw hides this
        // button once four entries exist.
        btAgregarPaniol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.v("// BIA MOBILE //","Agregando Paniol");
                Log.v("// BIA MOBILE //","El nro de panioles mostrados es "+cantPaniolesMostrados);
                materialDescargado.getListadopanioles().add(new DataPaniol());
                cargarPaniolesActuales();

            }
        });

        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four rows are always sent, including hidden ones, which carry "0" and the
                // first pañol and unit. The server takes whole amounts, so a decimal left by a
                // unit change goes in the base unit, and an empty field goes as 0. The stock
                // values sent are the ones saved when btStockFinalizado was pressed, not the
                // current fields.
                ATArticuloInventariar tarea = new ATArticuloInventariar(contexto,idArticuloSeleccionado,stockmin,stockPP,stockDeseado,
                                                                        listadoPanioles.get(posicionP1).getId(),cantidadEnUnidad(etCantidad1,posicionUM1),listadoUM.get(unidadAGuardar(etCantidad1,posicionUM1)).getId(),
                                                                        listadoPanioles.get(posicionP2).getId(),cantidadEnUnidad(etCantidad2,posicionUM2),listadoUM.get(unidadAGuardar(etCantidad2,posicionUM2)).getId(),
                                                                        listadoPanioles.get(posicionP3).getId(),cantidadEnUnidad(etCantidad3,posicionUM3),listadoUM.get(unidadAGuardar(etCantidad3,posicionUM3)).getId(),
                                                                        listadoPanioles.get(posicionP4).getId(),cantidadEnUnidad(etCantidad4,posicionUM4),listadoUM.get(unidadAGuardar(etCantidad4,posicionUM4)).getId());
                tarea.execute();

                // The field now points to this dialog, which mMessageReceiver relabels and closes
                // once the save is confirmed.
                dialog = new ProgressDialog(contexto);
                dialog.setTitle("Aguarde");
                dialog.setMessage("Registrando el inventario del artículo.");
                dialog.show();

                // Waits for the save's reply under the "articuloinventariado" action; onPause
                // unregisters it.
                LocalBroadcastManager.getInstance(contexto).registerReceiver(mMessageReceiver, new IntentFilter("articuloinventariado"));
            }
        });

        // Reads the field truncated to int. Lowering min rewrites PP and deseado from it, so 5
        // becomes min 4, PP 8 and deseado 24. At 0 the button refuses with a toast.
        btMenosStockMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockMin);
                if (cantidad > 0 ) {
                    etCantidadStockMin.setText(String.valueOf(cantidad-1));
                    etCantidadStockPP.setText(String.valueOf((cantidad-1)*2));
                    etCantidadStockDeseado.setText(String.valueOf((cantidad-1)*6));
                } else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btMenosStockPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockPP);
                if (cantidad > 0 ) {
                    etCantidadStockPP.setText(String.valueOf(cantidad-1));
                } else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btMenosStockDeseado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockDeseado);
                if (cantidad > 0 ) {
                    etCantidadStockDeseado.setText(String.valueOf(cantidad-1));
                } else {
                    Toast.makeText(contexto,"No es posible disminuir el valor",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Raising min also rewrites PP and deseado, whatever those fields held: 4 becomes min 5,
        // PP 10 and deseado 30.
        btMasStockMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockMin);
                etCantidadStockMin.setText(String.valueOf(cantidad+1));
                etCantidadStockPP.setText(String.valueOf((cantidad+1)*2));
                etCantidadStockDeseado.setText(String.valueOf((cantidad+1)*6));
            }
        });

        btMasStockPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockPP);
                etCantidadStockPP.setText(String.valueOf(cantidad+1));
            }
        });

        btMasStockDeseado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cantidad = (int) leerCantidad(etCantidadStockDeseado);
                etCantidadStockDeseado.setText(String.valueOf(cantidad + 1));
            }
        });

        // Accepts the thresholds only if all three are above 0. It then stores them, hides the
        // threshold block and draws the pañol rows for the first time. The numbers are taken as
        // shown, in whatever unit btUMStock displays. The 750 ms dialog only covers the redraw.
        btStockFinalizado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((leerCantidad(etCantidadStockMin)) > 0 &&
                        (leerCantidad(etCantidadStockPP)) > 0 &&
                        (leerCantidad(etCantidadStockDeseado)) > 0) {

                    dialog = new ProgressDialog(contexto);
                    dialog.setTitle("Aguarde");
                    dialog.setMessage("Cargando los datos de los pañoles existentes.");
                    dialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    },750);

                    // Double.valueOf followed by intValue truncates, so a field holding 2.7 is
                    // stored as 2.
                    stockmin=Double.valueOf(etCantidadStockMin.getText().toString()).intValue();
                    stockPP=Double.valueOf(etCantidadStockPP.getText().toString()).intValue();
                    stockDeseado=Double.valueOf(etCantidadStockDeseado.getText().toString()).intValue();
                    Log.v("// BIA MOBILE //","El sistema guardo sm "+stockmin+" pp "+stockPP+"y sd "+stockDeseado);

                    llInventariarStockMin.setVisibility(View.GONE);
                    btAgregarPaniol.setVisibility(View.VISIBLE);
                    btStockFinalizado.setVisibility(View.GONE);

                    refreshLayout();
                    cargarPaniolesActuales();


                } else {
                    Toast.makeText(contexto,"El stock mínimo, deseado y el punto de pedido deben ser mayores a 0",Toast.LENGTH_LONG).show();
                }

            }
        });

        // Seeds the thresholds from the downloaded article, cast to int, in the base unit that the
        // stock unit button starts on.
        etCantidadStockMin.setText(String.valueOf((int)materialDescargado.getStockmin()));
        etCantidadStockPP.setText(String.valueOf((int)materialDescargado.getStockpp()));
        etCantidadStockDeseado.setText(String.valueOf((int)materialDescargado.getStockdeseado()));

        // Converts all three threshold fields with the same old and new factors that the row units
        // use. stockmin, stockPP and stockDeseado change only when btStockFinalizado is pressed.
        posicionUMStock = posicionUMBase;
        btUMStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerWindow_interface spinnerWindowInterface = new SpinnerWindow_interface() {
                    @Override
                    public void selectedPosition(int position) {
                        double factorOld = listadoUM.get(posicionUMStock).getFactor();
                        double factorNew = listadoUM.get(position).getFactor();
                        double conversionMin = leerCantidad(etCantidadStockMin)*factorOld/factorNew;
                        double conversionDeseado = leerCantidad(etCantidadStockDeseado)*factorOld/factorNew;
                        double conversionPP = leerCantidad(etCantidadStockPP)*factorOld/factorNew;
                        if ((conversionMin%1) == 0) {
                            etCantidadStockMin.setText(String.valueOf((int)conversionMin));
                        } else {
                            etCantidadStockMin.setText(String.valueOf(RecursosBIA.round(conversionMin,2)));
                        }
                        if ((conversionDeseado%1) == 0) {
                            etCantidadStockDeseado.setText(String.valueOf((int)conversionDeseado));
                        } else {
                            etCantidadStockDeseado.setText(String.valueOf(RecursosBIA.round(conversionDeseado,2)));
                        }
                        if ((conversionPP%1) == 0) {
                            etCantidadStockPP.setText(String.valueOf((int)conversionPP));
                        } else {
                            etCantidadStockPP.setText(String.valueOf(RecursosBIA.round(conversionPP,2)));
                        }
                        btUMStock.setText(listadoUM.get(position).getDescripcionExplicita(textoUnidadBase, true));
                        posicionUMStock = position;
                    }
                };
                new SpinnerWindow(spinnerWindowInterface);
                SpinnerWindow.showSpinner(activity, listadoUMBT);
            }
        });
        btUMStock.setText(listadoUMBT.get(posicionUMBase));

        // One dialog shared by the four delete icons. Each handler shows whichever dialog the
        // field holds at click time, and btStockFinalizado and btGuardar assign new dialogs to
        // that field.
        dialog = new ProgressDialog(contexto);
        dialog.setTitle("Aguarde");
        dialog.setMessage("Eliminando el pañol.");

        // An effectively final copy of the base position, needed because the anonymous handlers
        // below capture it.
        final int finalPosicionUMBase = posicionUMBase;
        // Before entry 0 is removed, each other row not in the base unit has its field converted
        // into its list entry; for example, 2 in a unit of factor 12 is stored as 24. Rows already
        // in the base unit are skipped, because their watcher keeps the entry equal to the field.
        ivBorrarPaniol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                },750);
                // Antes de quitar el pañol, las cantidades de los demás se pasan a la unidad base
                if (posicionUM2 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 1) {
                    double factorOld = listadoUM.get(posicionUM2).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad2) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(1).setStock(conversion);
                }
                if (posicionUM3 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 2) {
                    double factorOld = listadoUM.get(posicionUM3).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad3) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(2).setStock(conversion);
                }
                if (posicionUM4 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 3) {
                    double factorOld = listadoUM.get(posicionUM4).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad4) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(3).setStock(conversion);
                }

                // Every remaining row is now in the base unit, and so is each row's unit.
                posicionUM1 = posicionUM2 = posicionUM3 = posicionUM4 = finalPosicionUMBase;
                // Removal shifts the later entries down by one, so after the redraw row 2's pañol
                // and amount appear in row 1.
                materialDescargado.getListadopanioles().remove(0);
                cargarPaniolesActuales();

            }
        });
        // Works like the first icon, but for entry 1: rows 1, 3 and 4 are converted before entry 1
        // is removed.
        ivBorrarPaniol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                },750);
                if (posicionUM1 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 0) {
                    double factorOld = listadoUM.get(posicionUM1).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad1) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(0).setStock(conversion);
                }
                if (posicionUM3 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 2) {
                    double factorOld = listadoUM.get(posicionUM3).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad3) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(2).setStock(conversion);
                }
                if (posicionUM4 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 3) {
                    double factorOld = listadoUM.get(posicionUM4).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad4) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(3).setStock(conversion);
                }

                // Every remaining row is now in the base unit, and so is each row's unit.
                posicionUM1 = posicionUM2 = posicionUM3 = posicionUM4 = finalPosicionUMBase;
                materialDescargado.getListadopanioles().remove(1);
                cargarPaniolesActuales();
            }
        });
        // Works like the first icon, but for entry 2: rows 1, 2 and 4 are converted first.
        ivBorrarPaniol3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                },750);
                if (posicionUM2 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 2) {
                    double factorOld = listadoUM.get(posicionUM2).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad2) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(1).setStock(conversion);
                }
                if (posicionUM1 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 0) {
                    double factorOld = listadoUM.get(posicionUM1).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad1) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(0).setStock(conversion);
                }
                if (posicionUM4 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 3) {
                    double factorOld = listadoUM.get(posicionUM4).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad4) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(3).setStock(conversion);
                }

                // Every remaining row is now in the base unit, and so is each row's unit.
                posicionUM1 = posicionUM2 = posicionUM3 = posicionUM4 = finalPosicionUMBase;
                materialDescargado.getListadopanioles().remove(2);
                cargarPaniolesActuales();
            }
        });
        // Works like the first icon, but for entry 3: rows 1 to 3 are converted first.
        ivBorrarPaniol4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                },750);
                if (posicionUM2 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 1) {
                    double factorOld = listadoUM.get(posicionUM2).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad2) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(1).setStock(conversion);
                }
                if (posicionUM3 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 2) {
                    double factorOld = listadoUM.get(posicionUM3).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad3) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(2).setStock(conversion);
                }
                if (posicionUM1 != finalPosicionUMBase && materialDescargado.getListadopanioles().size() > 0) {
                    double factorOld = listadoUM.get(posicionUM1).getFactor();
                    double factorNew = listadoUM.get(finalPosicionUMBase).getFactor();
                    double conversion = leerCantidad(etCantidad1) * factorOld / factorNew;
                    materialDescargado.getListadopanioles().get(0).setStock(conversion);
                }

                // Every remaining row is now in the base unit, and so is each row's unit.
                posicionUM1 = posicionUM2 = posicionUM3 = posicionUM4 = finalPosicionUMBase;
                materialDescargado.getListadopanioles().remove(3);
                cargarPaniolesActuales();
            }
        });
        //Tras una breve espera desaparece la barra de progreso y se ve el resto de la pantalla
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the UI thread, where local broadcasts are delivered,
                // so the delayed block already runs there. It reveals the controls and the
                // threshold block with btStockFinalizado, while the pañol rows stay hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        pbCargando.setVisibility( View.GONE);
                        llInventariar.setVisibility(View.VISIBLE);
                        llInventariarStockMin.setVisibility(View.VISIBLE);
                        btStockFinalizado.setVisibility(View.VISIBLE);
                    }
                });
            }
        },800);

    }

    /**
     * Keeps entry 0's stock equal to field 1, in the row's current unit, and an empty field stores
     * 0. cargarPaniolesActuales attaches it only while entry 0 exists, because get(0) would
     * otherwise throw.
     */
    TextWatcher twCant1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (etCantidad1.getText().toString().length() > 0) {
                materialDescargado.getListadopanioles().get(0).setStock(Double.valueOf(etCantidad1.getText().toString()));
            } else {
                materialDescargado.getListadopanioles().get(0).setStock(0.0);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Works like twCant1, for field 2 and entry 1.
     */
    TextWatcher twCant2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (etCantidad2.getText().toString().length() > 0) {
                materialDescargado.getListadopanioles().get(1).setStock(Double.valueOf(etCantidad2.getText().toString()));
            } else {
                materialDescargado.getListadopanioles().get(1).setStock(0.0);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Works like twCant1, for field 3 and entry 2.
     */
    TextWatcher twCant3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (etCantidad3.getText().toString().length() > 0) {
                materialDescargado.getListadopanioles().get(2).setStock(Double.valueOf(etCantidad3.getText().toString()));
            } else {
                materialDescargado.getListadopanioles().get(2).setStock(0.0);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Works like twCant1, for field 4 and entry 3.
     */
    TextWatcher twCant4 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (etCantidad4.getText().toString().length() > 0) {
                materialDescargado.getListadopanioles().get(3).setStock(Double.valueOf(etCantidad4.getText().toString()));
            } else {
                materialDescargado.getListadopanioles().get(3).setStock(0.0);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Handles the article data reply. On success its fields are copied into materialDescargado one
     * by one instead of replacing the object, which keeps the pañol list and units that other
     * receivers may already have stored on it. On failure a toast shows and descargoImagen stays
     * false, so the dialog keeps its progress bar.
     */
    private BroadcastReceiver mBRImagenStock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("// BIA MOBILE //","RECIBIENDO LOS DATOS DEL MATERIAL POR LA IMAGEN");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado) {
                DataMaterial recibido = new DataMaterial(intent);
                materialDescargado.setImagenruta(recibido.getImagenruta());
                materialDescargado.setImangenDesdeRuta();
                materialDescargado.setDescripcion(recibido.getDescripcion());
                materialDescargado.setEstado(recibido.getEstado());
                materialDescargado.setStockmin(recibido.getStockmin());
                materialDescargado.setStockpp(recibido.getStockpp());
                materialDescargado.setStockdeseado(recibido.getStockdeseado());
                materialDescargado.setIdArticulo(recibido.getIdArticulo());
                materialDescargado.setRubro(recibido.getRubro());
                materialDescargado.setCodigoInterno(recibido.getCodigoInterno());
                Log.v("// BIA MOBILE //","RECIBIENDO LOS DATOS DEL MATERIAL POR LA IMAGEN");
                descargoImagen = true;
            } else {
                Toast.makeText(contexto,"Error al recibir datos básicos del material.",Toast.LENGTH_SHORT).show();
            }
            if (descargoUM && descargoPanioles && descargoPaniolesActuales && descargoImagen) {
                mostrarInventariar();
            }
            // Unregistered after the first reply, whether it succeeded or not.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRImagenStock);
        }

    };

    /**
     * Handles the units reply. The list is stored even when empty, but only a non-empty list sets
     * descargoUM, and a failure shows a toast. Either way the receiver unregisters after this one
     * reply.
     */
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los factores");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            if (resultado) {
                Bundle b= intent.getBundleExtra("FACTORES");
                listadoUM = (ArrayList<DataUnidadMedida>) b.getSerializable("FACTORES");
                materialDescargado.setUnidadesMedida(listadoUM);
                if(listadoUM.size()>0) {
                    descargoUM =  true;
                    Log.v("// BIA MOBILE //","RECIBIENDO LAS UNIDADES DE MEDIDA");

                    if (descargoUM && descargoPanioles && descargoPaniolesActuales && descargoImagen) {
                        mostrarInventariar();
                    }
                }
            } else {
                Toast.makeText(context,"Error al recibir las unidades de medida para este artículo.",Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRFactoresRecibidos);

        }

    };

    /**
     * Handles both pañol replies. An ARTICULO extra above 0 marks the article's own list;
     * otherwise the reply is the full list. Each list is rebuilt in order without repeated codigo
     * values. A successful but empty reply sets neither flag.
     */
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //","Recibiendo los panioles");
            boolean resultado = intent.getBooleanExtra("resultado", false);
            ArrayList<DataPaniol> listadoPanRecibido;
            if (resultado) {
                Bundle b= intent.getBundleExtra("PANIOLES");
                listadoPanRecibido = (ArrayList<DataPaniol>) b.getSerializable("PANIOLES");
                if(listadoPanRecibido.size()>0) {
                    if (intent.getIntExtra("ARTICULO", 0) > 0) {
                        listadoPaniolesActual = new ArrayList<DataPaniol>();
                        for (int j = 0; j < listadoPanRecibido.size(); j++) {
                            DataPaniol nuevoPaniol = listadoPanRecibido.get(j);
                            boolean repetido = false;
                            for (int i = 0; i < listadoPaniolesActual.size(); i++ ) {
                                // A pañol whose codigo is already in the new list is dropped and
                                // the first one is kept, so codes A, B, A give A, B.
                                if (listadoPaniolesActual.get(i).getCodigo().equals(nuevoPaniol.getCodigo())) {
                                    repetido = true;
                                } else {
                                    Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                                }
                            }
                            if (repetido == false ) {
                                Log.v("// BIA MOBILE //", "Recibido el paniol : "+nuevoPaniol.getDescripcion()+" - Stock: "+nuevoPaniol.getStock());
                                listadoPaniolesActual.add(nuevoPaniol);
                            }
                        }
                        // The article's list becomes materialDescargado's pañol list, which the
                        // rows are drawn from and edit.
                        materialDescargado.setListadopanioles(listadoPaniolesActual);
                        descargoPaniolesActuales = true;
                        Log.v("// BIA MOBILE //","RECIBIENDO LOS PANIOLES ACTUALES");
                    } else {
                        listadoPanioles = new ArrayList<DataPaniol>();
                        for (int j = 0; j < listadoPanRecibido.size(); j++) {
                            DataPaniol nuevoPaniol = listadoPanRecibido.get(j);
                            boolean repetido = false;
                            for (int i = 0; i < listadoPanioles.size(); i++ ) {
                                if (listadoPanioles.get(i).getCodigo().equals(nuevoPaniol.getCodigo())) {
                                    repetido = true;
                                } else {
                                    Log.v("// BIA MOBILE //","El paniol no esta incluido todavía");
                                }
                            }
                            if (repetido == false ) {
                                listadoPanioles.add(nuevoPaniol);
                            }
                        }
                        Log.v("// BIA MOBILE //","RECIBIENDO TODOS LOS PANIOLES");
                        descargoPanioles = true;
                    }
                    if (descargoUM && descargoPanioles && descargoPaniolesActuales && descargoImagen) {
                        mostrarInventariar();
                    }

                }
            } else if (intent.getIntExtra("ARTICULO", 0) > 0) {
                // The article holds no pañol yet (or its list failed): it starts with no rows.
                descargoPaniolesActuales = true;
                if (descargoUM && descargoPanioles && descargoPaniolesActuales && descargoImagen) {
                    mostrarInventariar();
                }
            } else {
                Toast.makeText(context,"Error al recibir los pañoles.",Toast.LENGTH_LONG).show();
            }
            // This receiver serves two broadcasts, so it is unregistered only once both flags are
            // set. A failed reply for the article counts as its list being done.
            if (descargoPaniolesActuales && descargoPanioles) {
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mBRPaniolesRecibidos);
            }
        }
    };

    /**
     * One flag per download. crearPantallaInventariar clears them before starting the tasks, and
     * each receiver sets its own flag and calls mostrarInventariar if all four are then set.
     */
    private boolean descargoPanioles = false;
    private boolean descargoUM = false;
    private boolean descargoPaniolesActuales = false;
    private boolean descargoImagen = false;

    /**
     * Handles the save reply, and only a message containing "ok" has any effect. The progress
     * dialog then reads "Guardado correctamente", and 2.5 s later both dialogs close and, in
     * inventory mode, the activity finishes with RESULT_OK. Any other message leaves the progress
     * dialog open.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recibido = intent.getStringExtra("mensaje");
            Log.v("// BIA MOBILE //","recibido el "+recibido);
            if (recibido.contains("ok")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage("Guardado correctamente");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        alertDialog.dismiss();
                                        if (codigoEjecucion == CODIGO_INVENTARIARARTICULO) {
                                            Intent intent = new Intent();
                                            activity.setResult(Activity.RESULT_OK,intent);
                                            activity.finish();
                                        }
                                    }
                                });
                            }
                        },2500);

                    }
                });

            }
        }
    };


    /**
     * Unregisters every receiver; LocalBroadcastManager ignores one that isn't registered. Nothing
     * registers them again on resume, so a reply that arrives after a pause is not received.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRFactoresRecibidos);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRPaniolesRecibidos);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRImagenStock);
        super.onPause();
    }

    /**
     * Shows whichever dialog the field holds at that moment; list modes rely on onCreate having
     * built it.
     */
    private void mostrarDialog() {
        dialog.show();
    }

    /**
     * Row views found once per inflated row and kept in its tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public ImageView ivFoto;
        public ImageView ivTipo;
        public TextView tvCodigo;
        public TextView tvDescripcion;
        public TextView tvStock;
    }

    /**
     * Deletes the file at the article's image path, if a file exists there, when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (new File(materialDescargado.getImagenruta()).exists()) {
            new File(materialDescargado.getImagenruta()).delete();
        }
    }

    /**
     * Reads listadoMateriales on every call instead of holding a copy, so replacing that field and
     * calling notifyDataSetChanged shows the new page. esInventariado is fixed when the adapter is
     * built, since the mode never changes.
     */
    class AdapterMateriales extends BaseAdapter {
        Context context;
        boolean esInventariado = false;

        public AdapterMateriales(Context context){
            this.context = context;
            if (codigoEjecucion == CODIGO_INVENTARIADO) {
                esInventariado = true;
            }
        }

        @Override
        public int getCount() {
            return listadoMateriales.size();
        }

        @Override
        public Object getItem(int i) {
            return listadoMateriales.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the server's codigo.
            return listadoMateriales.get(i).codigo;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Views are inflated and cached only for a new row. A recycled row reuses the holder
            // in its tag, so every field below must be set on each call.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_material_panioles_articulos,null);
                holder = new ViewHolder();
                holder.tvCodigo = (TextView) view.findViewById(R.id.tvMaterialesPaniolesArticulosCodigo);
                holder.tvDescripcion = (TextView) view.findViewById(R.id.tvMaterialesPaniolesArticulosDescrip);
                holder.tvStock = (TextView) view.findViewById(R.id.tvMaterialesPaniolesArticulosStock);
                holder.ivFoto = (ImageView) view.findViewById(R.id.ivMaterialesPaniolesArticulo);
                holder.ivTipo = (ImageView) view.findViewById(R.id.ivMaterialesPaniolesTipo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final MaterialPreEtiquetado material = listadoMateriales.get(i);
            // The view named for the description shows codigoInterno, and the one named for the
            // code shows descripcion.
            holder.tvDescripcion.setText(material.codigoInterno);
            holder.tvCodigo.setText(material.descripcion);
            holder.tvStock.setText("");
            if (esInventariado) {
                holder.ivTipo.setVisibility(View.VISIBLE);
                // Icons cover tipo 0, 1 and 2. Any other value sets no icon, so a recycled row
                // keeps the icon it showed before. Rows outside the inventoried list leave ivTipo
                // as the layout has it.
                switch (material.tipo) {
                    case 0: {
                        holder.ivTipo.setImageResource(R.drawable.ic_material_tipo_sindev);
                        break;
                    }
                    case 1: {
                        holder.ivTipo.setImageResource(R.drawable.ic_material_tipo_consum);
                        break;
                    }
                    case 2: {
                        holder.ivTipo.setImageResource(R.drawable.ic_material_tipo_condev);
                        break;
                    }
                }
            }

            // Loads the row's image from the local-network address when RecursosBIA.isWifiAASA is
            // true, and from the remote one otherwise. Both NO_CACHE policies make Picasso skip
            // its memory and disk caches, so each bind fetches the image again.
            if (RecursosBIA.isWifiAASA(context)) {
                Picasso.get()
                        .load(material.getRutaLocal())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.ivFoto);
            } else {
                Picasso.get()
                        .load(material.getRutaWeb())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.ivFoto);
            }
            return view;
        }
    }

    /**
     * Downloads one page of the current mode's list off the UI thread. An AsyncTask runs only
     * once, so every first load, search and paging click builds a new task.
     */
    class ATDescargaPreEtiquetados extends AsyncTask<Void,Void,Void> {

        /**
         * Each list has one script, reachable at a remote host and at a local-network host under
         * the same path.
         */
        private static final String URLREMOTAPREETIQ = "http://servidor.example:8006/cargaweb/articulo_preetiquetado.php";
        private static final String URLREMOTAINVET = "http://servidor.example:8006/cargaweb/articulo_inventariado.php";
        private static final String URLREMOTAETIQ = "http://servidor.example:8006/cargaweb/articulo_etiquetado.php";
        private static final String URLREMOTANOETIQ = "http://servidor.example:8006/cargaweb/articulo_noetiquetado.php";
        private static final String URLLOCALPREETIQ = "http://192.168.1.3/cargaweb/articulo_preetiquetado.php";
        private static final String URLLOCALINVENT = "http://192.168.1.3/cargaweb/articulo_inventariado.php";
        private static final String URLLOCALETIQ = "http://192.168.1.3/cargaweb/articulo_etiquetado.php";
        private static final String URLLOCALNOETIQ = "http://192.168.1.3/cargaweb/articulo_noetiquetado.php";

        private Context Contexto;
        private String url;
        private String descripcion;
        /**
         * Keys of each row object in the page reply. DESCRIPCION also names the filter parameter,
         * and the tipo is read from the "devolucion" key.
         */
        private String CODIGO = "codigo";
        private String CODIGOINTERNO = "codigoInterno";
        private String DESCRIPCION = "descripcion";
        private String STOCK = "stock";
        private String IMAGEN = "imagen";
        private String TIPO = "devolucion";
        private String PAGINA = "pagina";
        private String CANTIDAD = "cantidad";
        /**
         * Page size sent with every request as the "cantidad" parameter; the count reply uses a
         * "cantidad" key for the total instead.
         */
        private String CANT_ART = "100";
        private JSONArray jArray;
        private StringBuilder result;
        private HttpURLConnection conn;
        private URL URLObjeto;
        private String charset = "UTF-8";
        private int nroPagina = 0;
        private Context contexto;
        private ArrayList<MaterialPreEtiquetado> listadoDescargado;


        /**
         * Picks the script from codigoEjecucion and from RecursosBIA.isWifiAASA, which selects the
         * local-network URLs when it returns true. It also keeps the filter and the page for
         * doInBackground.
         */
        public ATDescargaPreEtiquetados(Context contexto, String descripcion, int nroPagina) {
            this.contexto = contexto;
        if (RecursosBIA.isWifiAASA(this.contexto)) {
            switch (codigoEjecucion) {
                case CODIGO_PREETIQUETADO: {
                    url = URLLOCALPREETIQ;
                    break;
                }
                case CODIGO_INVENTARIADO: {
                    url = URLLOCALINVENT;
                    break;
                }
                case CODIGO_ETIQUETADO: {
                    url = URLLOCALETIQ;
                    break;
                }
                case CODIGO_NOETIQUETADOS: {
                    url = URLLOCALNOETIQ;
                    break;
                }
            }
        } else {
            switch (codigoEjecucion) {
                case CODIGO_PREETIQUETADO: {
                    url = URLREMOTAPREETIQ;
                    break;
                }
                case CODIGO_INVENTARIADO: {
                    url = URLREMOTAINVET;
                    break;
                }
                case CODIGO_ETIQUETADO: {
                    url = URLREMOTAETIQ;
                    break;
                }
                case CODIGO_NOETIQUETADOS: {
                    url = URLREMOTANOETIQ;
                    break;
                }
            }
        }
            this.descripcion = descripcion;
            this.nroPagina = nroPagina;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                // Each download fills a list of its own. onPostExecute hands it to listadoMateriales,
                // which the adapter and the click handler read, on the UI thread.
                listadoDescargado = new ArrayList<>();
        }

        /**
         * Builds the query, fetches the page count if cantidadPaginas is 0, then fetches the
         * requested page and parses it into listadoDescargado.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // El filtro se codifica para que no altere la consulta
            String filtro = descripcion;
            try {
                if (descripcion != null) {
                    filtro = URLEncoder.encode(descripcion, charset);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // url gets the filter and page size here and the page number further down, which works
            // because each task runs only once. For example, the filter "perfil 20" adds
            // ?descripcion=perfil+20&cantidad=100, and later &pagina=2.
            url = url + "?"+DESCRIPCION+"="+filtro + "&"+CANTIDAD+"="+CANT_ART;
            // The count request uses the query without a page. It runs for the first download and
            // after a search, since both leave cantidadPaginas at 0.
            if (cantidadPaginas == 0) {
                try {
                    URLObjeto = new URL(url);
                    conn = (HttpURLConnection) URLObjeto.openConnection();
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept-Charset", charset);
                    conn.setConnectTimeout(20000);
                    conn.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {

                    BufferedInputStream buffStream = new BufferedInputStream(conn.getInputStream());
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(buffStream));
                    String line;
                    result = new StringBuilder();

                    while ((line = buffReader.readLine()) != null) {
                        result.append(line);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();

                // The reply's "paginas" and "cantidad" set the totals, and both labels are
                // rewritten on the UI thread. A reply without a readable "paginas", or a null
                // result when reading failed, is logged and leaves cantidadPaginas at 0. Both
                // paging buttons then show a toast, and the next download asks for the count
                // again.
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    cantidadPaginas = jsonObject.getInt("paginas");
                    cantidadArticulos = jsonObject.getInt("cantidad");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvCantidad.setText("Cantidad de articulos: "+cantidadArticulos);
                            tvPaginas.setText("Página "+(paginaActual+1)+ " de " + cantidadPaginas);
                        }
                    });
                } catch (NullPointerException e) {
                    Log.v("// BIA MOBILE //", e.toString());
                } catch (NumberFormatException e){
                    Log.v("// BIA MOBILE //", e.toString());
                } catch (JSONException e) {
                    Log.v("// BIA MOBILE //",e.toString());
                }
            }

            Log.v("// BIA MOBILE //","Total de Paginas "+cantidadPaginas);

            // Pages are sent zero-based, so the page labelled "Página 1" is requested as pagina=0.
            url = url+"&"+PAGINA+"="+nroPagina;

            Log.v("// BIA MOBILE //","URL --> " + url);
            try {
                URLObjeto = new URL(url);
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(20000);
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The page reply starts empty, so a failed request leaves no rows rather than a null
            // result or the count reply.
            result = new StringBuilder();
            try {

                BufferedInputStream buffStream = new BufferedInputStream(conn.getInputStream());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(buffStream));
                String line;

                while ((line = buffReader.readLine()) != null) {
                    result.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.disconnect();

            try {
                // Each element of the array becomes one row. A missing or mistyped key throws and
                // ends the loop, keeping the rows parsed before it. An empty or non-array reply
                // gives no rows.
                jArray = new JSONArray(result.toString());

                for (int i = 0; i < jArray.length(); i++) {
                    MaterialPreEtiquetado nuevoMaterial = new MaterialPreEtiquetado();
                    nuevoMaterial.codigo = jArray.getJSONObject(i).getInt(CODIGO);
                    nuevoMaterial.codigoInterno = jArray.getJSONObject(i).getString(CODIGOINTERNO);
                    nuevoMaterial.descripcion = jArray.getJSONObject(i).getString(DESCRIPCION);
                    nuevoMaterial.stock = jArray.getJSONObject(i).getInt(STOCK);
                    Base64.decode(jArray.getJSONObject(i).getString(IMAGEN), Base64.DEFAULT);
                    // tipo is read only when the key is present. Otherwise it stays 0, which shows
                    // the first tipo icon in the inventoried list.
                    if (jArray.getJSONObject(i).has(TIPO)) {
                        nuevoMaterial.tipo = jArray.getJSONObject(i).getInt(TIPO);
                        Log.v("// BIA MOBILE //","Recibido el tipo");
                    }
                    listadoDescargado.add(nuevoMaterial);
                }
            } catch (JSONException e) {
                Log.v("// BIA MOBILE //",e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listadoMateriales = listadoDescargado;
            // Dismissing runs the listener from onCreate, which on the first download creates the
            // adapter over the list just assigned.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            cargarClickLV();
            // Notified after the selection is set: before it, an empty new list would be asked
            // for the id of the row the selection syncs to.
            if (adaptador != null) {
                adaptador.notifyDataSetChanged();
            }

        }
    }

    /**
     * One row of a list page. The download sets codigo, codigoInterno, descripcion and stock, plus
     * tipo when the reply has it.
     */
    class MaterialPreEtiquetado {

        private static final String RUTAURL= "/DocumentosAASA/articulos_app/";
        private static final String FULLRUTAURLWEB = "http://servidor.example:8006"+RUTAURL;
        private static final String FULLRUTAURLLOCAL = "http://192.168.1.3"+RUTAURL;
        private static final String EXTENSION = ".png";

        int codigo = 0;
        String codigoInterno = "";
        String descripcion = "";
        int stock = 0;
        int tipo;
        int estado;
        String rubro;
        Drawable imagen;

        /**
         * The image URL is built from codigo: the host, the shared image path, the codigo and
         * ".png", so codigo 512 ends in 512.png.
         */
        public String getRutaWeb() {
            return FULLRUTAURLWEB+codigo+EXTENSION;
        }

        public String getRutaLocal() {
            return FULLRUTAURLLOCAL+codigo+EXTENSION;
        }
    }
}
