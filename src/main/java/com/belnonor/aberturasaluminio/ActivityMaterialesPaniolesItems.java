/*
 * Shows the materials of one storeroom (pañol) in pages of 25 rows with a text filter, and opens
 * the edit, unit, inventory and internal-move screens for a chosen article. onCreate starts a
 * background download, and its result arrives as a local broadcast that fills listadoMateriales.
 * From there iniciar() sets the page count, the seek bar and the adapter's visible page. The
 * paging buttons, the seek bar and the search all rebuild the visible rows through cargarPagina
 * and AdapterMateriales.actualizar. An internal move registers three receivers and starts three
 * downloads, and opens the move screen only once the image, unit and pañol flags are all true. Any
 * result from a launched screen recreates the activity on the same page.
 */
package com.belnonor.aberturasaluminio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityMaterialesPaniolesItems extends AppCompatActivity {

    ListView lvMateriales;
    ArrayList<DataMaterial> listadoMateriales;
    ArrayList<DataMaterial> listadoMaterialesCompleto;
    Context context;
    /**
     * Rows per page. A list position maps to an index in listadoMateriales as position + (page -
     * 1) * 25, so row 3 on page 2 is index 28.
     */
    private static final int CANT_ARTICULOS_POR_PAGINA = 25;
    /**
     * Current page, counted from 1. It survives recreate() through the "PAGINA" extra that
     * onActivityResult puts on iRecreate.
     */
    int nroPagActual = 1;
    /**
     * Set only by iniciar() from the size of the list currently shown, so a search changes it.
     */
    int nroPagTotal;
    Button btPaginaMenos, btPaginaMas, btBuscar;
    ProgressDialog pd;
    /**
     * These three flags are cleared when a move starts and set by their receivers. Whichever
     * receiver finds all three true calls cargarMovInterno.
     */
    boolean imagenOk;
    boolean unidadesOk;
    boolean paniolesOk;
    SeekBar sbPaginador;
    /**
     * The intent that launched this screen, kept so onActivityResult can add the current page
     * before recreate() relaunches with it.
     */
    Intent iRecreate;
    TextView tvCantidad, tvPagina, tvTitulo;
    EditText etBuscar;
    AdapterMateriales adaptador;
    /**
     * Index into listadoMateriales (not into the page) of the article chosen by long press. The
     * move receivers and cargarMovInterno read it later, so it must not change while a move is
     * being prepared.
     */
    int contextposition = -1;
    public final static int REQ_CODE_EDITAR = 101;
    public final static String INTENFILTER = "INTENT_MATERIAL_PANIOL_ITEM";

    /**
     * Handles the "BRMATERIALES" broadcast registered in onCreate. It unregisters itself first, so
     * it reacts to one download result only.
     */
    BroadcastReceiver mBRMaterialesDescargados = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Desactivo el receptor
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRMaterialesDescargados);

            // Replaces the visible list wholesale; any filtered or paged state is rebuilt by
            // iniciar(). A failed download keeps the empty list and says so.
            if (intent.getBooleanExtra("resultado", false)) {
                // The serialized list replaces listadoMateriales outright. The adapter still holds
                // the previous page until iniciar() hands it a new one.
                listadoMateriales = (ArrayList<DataMaterial>) intent.getSerializableExtra("ARRAYMATERIALES");
            } else {
                Toast.makeText(context, "Error al descargar los materiales del pañol. Intente nuevamente", Toast.LENGTH_LONG).show();
            }
            Log.v("// BIA MOBILE //", "DATOS RECIBIDOS " + listadoMateriales.size() + " REGISTROS");
            // iniciar() also dismisses the progress dialog shown in onCreate, so the wait ends on
            // success and on failure alike.
            iniciar();
        }
    };

    //Intent resultado de la descarga de la imagen del material.
    private BroadcastReceiver mBRImagenRecibida = new BroadcastReceiver() {
        // Handles "IMAGENMATERIAL" for the article at contextposition during a move.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo la imagen");
            if (intent.getBooleanExtra("resultado", false)) {
                // A DataMaterial is built from the broadcast only to read its image path, which is
                // then copied onto the article already in the list.
                DataMaterial material = new DataMaterial(intent);
                listadoMateriales.get(contextposition).setImagenruta(material.getImagenruta());
            }
            // Set whatever the result, so a missing image never holds back the move; it only
            // leaves the old image path in place.
            imagenOk = true;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRImagenRecibida);
            // Each of the three receivers repeats this check, so the move screen opens from
            // whichever result arrives last.
            if (paniolesOk && unidadesOk && imagenOk) {
                cargarMovInterno();
            }
        }
    };

    //Intent resultado de la descarga de los factores.
    private BroadcastReceiver mBRFactoresRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los factores");
            // unidadesOk is set only on success, so without unit factors this receiver does not
            // open the move screen; it closes the dialog instead.
            if (intent.getBooleanExtra("resultado", false)) {
                unidadesOk = true;
                Bundle factores = intent.getBundleExtra("FACTORES");
                // The list brought the stock unit in umdesc: the article's units replace it, in step with umid.
                // umid and factores start empty too, so a move tried again does not add its units twice.
                listadoMateriales.get(contextposition).setUmdesc(new ArrayList<String>());
                listadoMateriales.get(contextposition).setUmid(new ArrayList<Integer>());
                listadoMateriales.get(contextposition).setFactores(new ArrayList<Double>());
                // The serialized factor list is handed to the article, which fills the emptied
                // unit lists from it.
                listadoMateriales.get(contextposition).setUnidadesMedida((ArrayList) factores.getSerializable("FACTORES"));

            } else {
                Toast.makeText(context, "Error al recibir las unidades de medida para este artículo.", Toast.LENGTH_LONG).show();
                // Without units there is no move: the dialog closes.
                pd.dismiss();
            }
            if (paniolesOk && unidadesOk && imagenOk) {
                cargarMovInterno();
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRFactoresRecibidos);
        }
    };

    //Intent resultado de la descarga de los panioles.
    private BroadcastReceiver mBRPaniolesRecibidos = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("// BIA MOBILE //", "Recibiendo los panioles");
            if (intent.getBooleanExtra("resultado", false)) {
                Bundle paniolesBundle = intent.getBundleExtra("PANIOLES");
                // The pañol list arrives inside a Bundle within the intent, under the same
                // "PANIOLES" key at both levels.
                ArrayList<DataPaniol> listadoPanioles = (ArrayList<DataPaniol>) paniolesBundle.getSerializable("PANIOLES");

                // Keeps the first pañol seen for each codigo; later entries with the same codigo are
                // dropped.
                ArrayList<DataPaniol> listadoPaniolesVerificado = new ArrayList<DataPaniol>();
                if (listadoPanioles.size() > 0) {
                    boolean flag;
                    for (int i = 0; i < listadoPanioles.size(); i++) {
                        flag = false;
                        DataPaniol aux = listadoPanioles.get(i);

                        // Compares the candidate with every pañol kept so far. For codes A, B, A
                        // the kept list is A, B.
                        for (int j = 0; j < listadoPaniolesVerificado.size(); j++) {
                            if (listadoPaniolesVerificado.get(j).getCodigo().equals(aux.getCodigo())) {
                                flag = true;
                            } else {
                                Log.v("// BIA MOBILE //", "El paniol no esta incluido todavía");
                            }
                        }

                        if (!flag) {
                            listadoPaniolesVerificado.add(aux);
                        }
                    }
                    // Stored on the article at contextposition; cargarMovInterno later passes it
                    // on through crearIntent.
                    listadoMateriales.get(contextposition).setListadopanioles(listadoPaniolesVerificado);
                    paniolesOk = true;
                }

            } else {
                // An empty or failed download leaves no storeroom to move from (the article
                // screen offers no move then either): the wait ends with the error.
                Toast.makeText(context, "Error al recibir los pañoles de este artículo.", Toast.LENGTH_LONG).show();
                pd.dismiss();
            }
            if (paniolesOk && unidadesOk && imagenOk) {
                cargarMovInterno();
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRPaniolesRecibidos);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_paniol_test);
        context = this;
        iRecreate = getIntent();

        // Storeroom id for the download; 0 when the caller sent none.
        int idPaniol = getIntent().getIntExtra("ID", 0);
        String codigo = getIntent().getStringExtra("CODIGO");
        String nombrePaniol = getIntent().getStringExtra("PANIOL");

        // Recibo la página actual desde la actividad para no volver a la primera página al
        // inventariar o etiquetar, guardo la página para mostrarla luego de hacer el inventariado.
        int pagina = getIntent().getIntExtra("PAGINA", 0);
        if (pagina > 0) {
            nroPagActual = pagina;
        }

        tvTitulo = findViewById(R.id.tvMaterialesPaniolTestItemsTitulo);
        tvCantidad = findViewById(R.id.tvMaterialesPaniolTestItemsCantidad);
        tvPagina = findViewById(R.id.tvMaterialesPaniolTestItemsPagina);
        btPaginaMenos = findViewById(R.id.btMaterialPaniolTestControlMenos);
        btPaginaMas = findViewById(R.id.btMaterialPaniolTestControlMas);
        etBuscar = findViewById(R.id.etMaterialesPaniolTestItemBuscar);
        btBuscar = findViewById(R.id.btMaterialesPaniolTestItemBuscar);
        sbPaginador = findViewById(R.id.sbMaterialPaniolTestPaginador);
        lvMateriales = findViewById(R.id.lvMaterialesPaniolTest);

        // Appends "codigo-nombre" on a new line under the title from the layout.
        tvTitulo.setText(tvTitulo.getText() + "\n" + codigo + "-" + nombrePaniol);

        // Empty here until the download broadcast replaces it.
        listadoMateriales = new ArrayList<DataMaterial>();
        // Holds the full list while a search shows filtered results. Empty means no search is
        // active.
        listadoMaterialesCompleto = new ArrayList<DataMaterial>();

        // The adapter starts with an empty page and gets rows only through actualizar().
        adaptador = new AdapterMateriales(this);
        lvMateriales.setAdapter(adaptador);

        //Configuracion de los botones.
        btPaginaMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 1 is the lower bound; the button never goes below it.
                if (nroPagActual > 1) {
                    nroPagActual--;
                    adaptador.actualizar(cargarPagina(nroPagActual));
                } else {
                    Toast.makeText(context, "No es posible ir a una página anterior", Toast.LENGTH_LONG).show();
                }
            }
        });

        btPaginaMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nroPagTotal is the upper bound, as last computed by iniciar().
                if (nroPagActual < nroPagTotal) {
                    nroPagActual++;
                    adaptador.actualizar(cargarPagina(nroPagActual));
                } else {
                    Toast.makeText(context, "No hay más páginas para mostrar", Toast.LENGTH_LONG).show();
                }
            }
        });

        btBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (etBuscar.getText().toString().trim().length() > 0) {

                    // Only the first search saves the full list. Later searches filter that saved
                    // list, not the previous results, so searching "AB" and then "A" finds every
                    // "A" match.
                    if (listadoMaterialesCompleto.size() == 0) {
                        listadoMaterialesCompleto = listadoMateriales;
                    }
                    buscar(etBuscar.getText().toString().trim());
                } else {
                    // An empty search restores the full list, if a search stored it, and clears the
                    // backup, so the next search takes a fresh copy.
                    if (listadoMaterialesCompleto.size() > 0) {
                        listadoMateriales = listadoMaterialesCompleto;
                        listadoMaterialesCompleto = new ArrayList<DataMaterial>();
                    }
                    // Recomputes pages for the restored list but keeps nroPagActual, so the page
                    // shown is the one the results were on.
                    iniciar();
                }
            }
        });


        // Indeterminate dialog; iniciar() dismisses it after the download broadcast.
        pd = ProgressDialog.show(context, "Descargando", "Aguarde mientras se descargan los materiales del pañol", true);
        // The task reports through the "BRMATERIALES" local broadcast handled by
        // mBRMaterialesDescargados.
        new ATDescargaMaterialesSinImagenes(context, idPaniol).execute();

        LocalBroadcastManager.getInstance(context).registerReceiver(mBRMaterialesDescargados, new IntentFilter("BRMATERIALES"));

        lvMateriales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, ActivityMaterialesABMDrawerNav.class);

                // Turns the page-relative row into an index in listadoMateriales, e.g. row 0 on
                // page 3 is index 50.
                int indice = (position + (nroPagActual - 1) * CANT_ARTICULOS_POR_PAGINA);
                // Opens the article screen with Accion 3 and the article's id, name, category and
                // state. The edit options in both menus send the same extras.
                intent.putExtra("Accion", 3);
                intent.putExtra("IDMaterial", listadoMateriales.get(indice).getIdArticulo());
                intent.putExtra("Nombre", listadoMateriales.get(indice).getDescripcion());
                intent.putExtra("Rubro", listadoMateriales.get(indice).getRubro());
                intent.putExtra("Estado", listadoMateriales.get(indice).getEstado());
                startActivityForResult(intent, REQ_CODE_EDITAR);
            }
        });

        lvMateriales.setLongClickable(true);
        lvMateriales.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                contextposition = position;
                int indice = (contextposition + (nroPagActual - 1) * CANT_ARTICULOS_POR_PAGINA);
                // From here contextposition holds the absolute index that the menu actions and the
                // move receivers use.
                contextposition = indice;
                // A custom dialog showing the article's code and description; the chosen option
                // arrives in opcionelegida.
                AlertContextMenuMateriales menu = new AlertContextMenuMateriales(context);
                menu.setContenido(listadoMateriales.get(contextposition).getCodigoInterno(), listadoMateriales.get(contextposition).getDescripcion());
                menu.setListener(new AlertContextMenuMateriales.MyDialogListener() {
                    @Override
                    public void opcionelegida(int opcion) {
                        switch (opcion) {
                            case AlertContextMenuMateriales.EDITAR:
                                Intent intent = new Intent(context, ActivityMaterialesABMDrawerNav.class);
                                intent.putExtra("Accion", 3);
                                intent.putExtra("IDMaterial", listadoMateriales.get(contextposition).getIdArticulo());
                                intent.putExtra("Nombre", listadoMateriales.get(contextposition).getDescripcion());
                                intent.putExtra("Rubro", listadoMateriales.get(contextposition).getRubro());
                                intent.putExtra("Estado", listadoMateriales.get(contextposition).getEstado());
                                startActivityForResult(intent, REQ_CODE_EDITAR);
                                break;
                            case AlertContextMenuMateriales.EDITARUM:
                                //Lanzar ActivityAgregarUM;
                                Intent intent2 = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                                intent2.putExtra("IDMaterial", listadoMateriales.get(contextposition).getIdArticulo());
                                intent2.putExtra("UM", true);
                                startActivityForResult(intent2, REQ_CODE_EDITAR);
                                break;
                            case AlertContextMenuMateriales.INVENTARIAR:
                                // States 0 and 1 ("Sin estado" and "Preetiquetado" in the adapter)
                                // are refused; only state 2 and above can be inventoried.
                                if (listadoMateriales.get(contextposition).getEstado() <= 1) {
                                    Toast.makeText(context, "No es posible inventariar este artículo", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent3 = new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                                    intent3.putExtra("Accion", 4);
                                    intent3.putExtra("idarticulo", listadoMateriales.get(contextposition).getIdArticulo());
                                    startActivityForResult(intent3, ActivityMaterialesABMDrawerNav.REQ_CODE_INVENTARIAR);
                                }
                                break;
                            case AlertContextMenuMateriales.MOVINTERNO:
                                pd.setMessage("Preparando el artículo para el movimiento interno");
                                pd.show();
                                // A new move waits for its own three results.
                                imagenOk = unidadesOk = paniolesOk = false;
                                // Recibo los resultados: Imagen, Factores y Panioles para el movimiento interno.
                                LocalBroadcastManager.getInstance(context).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                                LocalBroadcastManager.getInstance(context).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
                                LocalBroadcastManager.getInstance(context).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
                                // Each task answers through one of the three actions registered
                                // above, for the same article id.
                                new ATDescargaImagenMaterial(context, listadoMateriales.get(contextposition).getIdArticulo()).execute();
                                new ATDescargaFactores(context, listadoMateriales.get(contextposition).getIdArticulo()).execute();
                                new ATDescargaPanoles(context, listadoMateriales.get(contextposition).getIdArticulo()).execute();
                                break;
                        }
                    }

                    @Override
                    public void opcioncancelada() {

                    }
                });
                menu.show();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also drops move receivers still waiting when the screen closes, such as a move whose
        // downloads never all answered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRMaterialesDescargados);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRImagenRecibida);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRFactoresRecibidos);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRPaniolesRecibidos);

    }

    private void iniciar() {
        // Whole pages plus one, e.g. 60 articles give 60 / 25 + 1 = 3 pages and an empty list
        // gives 1.
        nroPagTotal = (listadoMateriales.size() / CANT_ARTICULOS_POR_PAGINA) + 1;
        // Counts the list currently shown, so after a search it is the number of matches.
        tvCantidad.setText("Cantidad de artículos:" + listadoMateriales.size());
        // The seek bar maximum must be set before cargarPagina sets its progress.
        prepararpaginador();
        // nroPagActual may come from the "PAGINA" extra, so a recreated screen shows the page it
        // was on.
        adaptador.actualizar(cargarPagina(nroPagActual));
        pd.dismiss();
    }

    //Busca en el listado completo los articulos que coinciden en el código interno o en la descripción.
    private void buscar(String texto) {
        ArrayList<DataMaterial> listadoaux = new ArrayList<DataMaterial>();
        for (int i = 0; i < listadoMaterialesCompleto.size(); i++) {
            // Case-sensitive substring match on code or description; "tor" matches "Motor" but not
            // "Tornillo".
            if (listadoMaterialesCompleto.get(i).getCodigoInterno().contains(texto) || listadoMaterialesCompleto.get(i).getDescripcion().contains(texto)) {
                listadoaux.add(listadoMaterialesCompleto.get(i));
            }
        }
        listadoMateriales = listadoaux;
        // The results start on their first page, whatever page the full list was on.
        nroPagActual = 1;
        iniciar();
    }

    private ArrayList<DataMaterial> cargarPagina(int pagina) {
        ArrayList<DataMaterial> resultado = new ArrayList<DataMaterial>();
        // Page 3 covers indices 50 to 74. Indices past the end are skipped, so a page past the end
        // comes back empty.
        int desde = (pagina - 1) * CANT_ARTICULOS_POR_PAGINA;
        int hasta = desde + CANT_ARTICULOS_POR_PAGINA;
        for (int i = desde; i < hasta; i++) {
            if (listadoMateriales.size() > i) {
                resultado.add(listadoMateriales.get(i));
            }
        }
        // Uses nroPagActual rather than the argument; every caller passes nroPagActual, so both
        // agree. setProgress here is not a user change, so the seek bar listener ignores it.
        sbPaginador.setProgress(nroPagActual - 1);
        tvPagina.setText("Página " + nroPagActual + " de " + nroPagTotal);
        return resultado;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request or result code, relaunches the screen on the current
        // page, which downloads the list again.
        iRecreate.putExtra("PAGINA", nroPagActual);
        recreate();
    }

    /**
     * Row views cached in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView tvCodigo;
        public TextView tvDescripcion;
        public TextView tvStock;
        public ImageView ivFoto;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        // The menu is inflated only when the long-pressed view is the materials list.
        if (view.getId() == lvMateriales.getId()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.activity_materiales_contextual, menu);
            menu.setHeaderTitle("Selecione la acción:");
            menu.setHeaderIcon(R.drawable.ic_mode_edit_24dp);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Adds the page offset to contextposition and stores the sum back, which the move
        // receivers then read.
        int indice = (contextposition + (nroPagActual - 1) * CANT_ARTICULOS_POR_PAGINA);
        contextposition = indice;

        switch (item.getItemId()) {
            case R.id.menu_materiales_editar:
                // Acción edicion
                Intent intent = new Intent(context, ActivityMaterialesABMDrawerNav.class);
                intent.putExtra("Accion", 3);
                intent.putExtra("IDMaterial", listadoMateriales.get(indice).getIdArticulo());
                intent.putExtra("Nombre", listadoMateriales.get(indice).getDescripcion());
                intent.putExtra("Rubro", listadoMateriales.get(indice).getRubro());
                intent.putExtra("Estado", listadoMateriales.get(indice).getEstado());
                startActivityForResult(intent, REQ_CODE_EDITAR);
                break;
            case R.id.menu_materiales_editarum:
                //Lanzar ActivityAgregarUM;
                Intent intent2 = new Intent(getApplicationContext(), ActivityMaterialesAgregar.class);
                intent2.putExtra("IDMaterial", listadoMateriales.get(indice).getIdArticulo());
                intent2.putExtra("UM", true);
                startActivityForResult(intent2, REQ_CODE_EDITAR);
                break;
            case R.id.menu_materiales_inventariado:
                //Antes verifica si el articulo esta preetiquetado, sino lanza un error en un toast.
                if (listadoMateriales.get(indice).getEstado() <= 1) {
                    Toast.makeText(context, "No es posible inventariar este artículo", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent3 = new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                    intent3.putExtra("Accion", 4);
                    intent3.putExtra("idarticulo", listadoMateriales.get(indice).getIdArticulo());
                    startActivityForResult(intent3, ActivityMaterialesABMDrawerNav.REQ_CODE_INVENTARIAR);
                }
                break;
            case R.id.menu_materiales_mover:
                pd.setMessage("Preparando el artículo para el movimiento interno");
                pd.show();
                // Clears the three flags so this move waits for its own three results, as in the
                // long-press menu.
                imagenOk = unidadesOk = paniolesOk = false;
                // Recibo los resultados: Imagen, Factores y Panioles para el movimiento interno.
                LocalBroadcastManager.getInstance(context).registerReceiver(mBRImagenRecibida, new IntentFilter("IMAGENMATERIAL"));
                LocalBroadcastManager.getInstance(context).registerReceiver(mBRFactoresRecibidos, new IntentFilter("FACTORESMATERIAL"));
                LocalBroadcastManager.getInstance(context).registerReceiver(mBRPaniolesRecibidos, new IntentFilter("PANIOLESMATERIAL"));
                new ATDescargaImagenMaterial(context, listadoMateriales.get(indice).getIdArticulo()).execute();
                new ATDescargaFactores(context, listadoMateriales.get(indice).getIdArticulo()).execute();
                new ATDescargaPanoles(context, listadoMateriales.get(indice).getIdArticulo()).execute();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void prepararpaginador() {
        // Seek bar positions 0 to nroPagTotal - 1 map to pages 1 to nroPagTotal.
        sbPaginador.setMax(nroPagTotal - 1);
        sbPaginador.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progreso, boolean b) {
                // Only user drags change the page; calls to setProgress in code arrive with
                // fromUser false, so cargarPagina does not trigger itself again.
                if (b) {
                    nroPagActual = progreso + 1;
                    adaptador.actualizar(cargarPagina(nroPagActual));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Runs once the image, units and pañoles have been stored on the article at contextposition,
     * so crearIntent can copy them all into the intent.
     */
    private void cargarMovInterno() {
        //Lanzar intent de mover Interno;
        pd.dismiss();
        Intent intentMovInterno = new Intent(getApplicationContext(), ActivityMaterialesMovimientoInterno.class);
        //Hay que cargar el artículo
        DataMaterial articulo = listadoMateriales.get(contextposition);
        // Carga los elementos genericos de un artículo en el intent.
        intentMovInterno = articulo.crearIntent(intentMovInterno);
        // The move screen's result comes back through onActivityResult, which recreates this
        // screen.
        startActivityForResult(intentMovInterno, ActivityMaterialesABMDrawerNav.REQ_CODE_MOVIMIENTOINTERNO);
    }

    /**
     * Holds only the current page, so its positions are page-relative; callers add the page offset
     * to reach listadoMateriales.
     */
    class AdapterMateriales extends BaseAdapter {
        Context context;
        ArrayList<DataMaterial> listado;
        String url;

        public AdapterMateriales(Context context) {
            this.context = context;
            this.listado = new ArrayList<>();

            // Picks one of two base addresses depending on RecursosBIA.isWifiAASA. The chosen one
            // prefixes every article's image path in getView.
            if (RecursosBIA.isWifiAASA(context)) {
                url = "http://192.168.1.3";
            } else {
                url = "http://servidor.example:8006";
            }

            Log.v("// BIA MOBILE //", "Adapter creado");
        }

        public void actualizar(ArrayList<DataMaterial> listado) {
            // Keeps the list passed in, which cargarPagina builds fresh for each call, and then
            // scrolls back to the first row.
            this.listado = listado;
            Log.v("// BIA MOBILE //", "Actualizando");
            notifyDataSetChanged();
            lvMateriales.smoothScrollToPosition(0);
        }

        @Override
        public int getCount() {
            return listado.size();
        }

        @Override
        public Object getItem(int i) {
            return listado.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the article id.
            return listado.get(i).getIdArticulo();
        }

        @Override
        public View getView(int posicion, View vista, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates and caches the subviews only when the ListView has no recycled row to
            // reuse.
            if (vista == null) {
                vista = LayoutInflater.from(context).inflate(R.layout.item_material_panioles_articulos_test, null);
                viewHolder = new ViewHolder();
                viewHolder.tvCodigo = vista.findViewById(R.id.tvMaterialesPaniolesArticulosCodigo);    //Estado del material
                viewHolder.tvDescripcion = vista.findViewById(R.id.tvMaterialesPaniolesArticulosDescrip);    //Descripcion del material
                viewHolder.tvStock = vista.findViewById(R.id.tvMaterialesPaniolesArticulosStock); //Stock del material
                viewHolder.ivFoto = vista.findViewById(R.id.ivMaterialesPaniolesArticulo);  //Foto del material
                vista.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vista.getTag();
            }

            DataMaterial articulo = listado.get(posicion);
            String strestado;
            // Maps state 0 to 3 to its label; any other value shows an empty label.
            switch (articulo.getEstado()) {
                case 0:
                    strestado = "Sin estado";
                    break;
                case 1:
                    strestado = "Preetiquetado";
                    break;
                case 2:
                    strestado = "Etiquetado";
                    break;
                case 3:
                    strestado = "Inventariado";
                    break;
                default:
                    strestado = "";
                    break;
            }
            viewHolder.tvCodigo.setText(strestado);
            viewHolder.tvDescripcion.setText(articulo.getCodigoInterno() + "\n" + articulo.getDescripcion());
            // German symbols give '.' for thousands and ',' for decimals, with up to two decimals,
            // e.g. 1234567.5 shows as "1.234.567,5".
            DecimalFormat formateadorNumeros = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));
            // The first entry of umdesc is the unit label, e.g. 1234.5 with "kg" shows "1.234,5
            // kg".
            viewHolder.tvStock.setText(String.valueOf(formateadorNumeros.format(articulo.getCantidadTotal()) + " " + articulo.getUmdesc().get(0)));

            // fit() scales the image to the ImageView's size. Loading into a recycled ImageView
            // replaces that view's earlier Picasso request.
            Picasso.get().load(url + articulo.getRutaURL())
                    .fit()
                    .into(viewHolder.ivFoto);
            Log.v("// BIA MOBILE //", "Articulo en el listview" + url + articulo.getRutaURL());

            return vista;
        }
    }
}
