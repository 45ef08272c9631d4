/*
 * Shows the materials downloaded for a pañol as a searchable list split into pages of 25. onCreate
 * shows a progress dialog, starts ATDescargaMaterialesSinImagenes and registers
 * mBRMaterialesDescargados for "BRMATERIALES". When the list arrives, iniciar resets to page 1,
 * sizes the seek bar and sends the first slice to the adapter. The page buttons, the seek bar and
 * the search all share listadoMateriales, nroPagActual and nroPagTotal, and they redraw through
 * cargarPagina and AdapterMateriales.actualizar. A search keeps the unfiltered list in
 * listadoMaterialesCompleto so it can be put back when the search text is cleared.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ActivityMaterialesPaniolTest extends AppCompatActivity {
    TextView tvTitulo, tvCantidad, tvPagina;
    Button btPaginaMenos, btPaginaMas, btBuscar;
    EditText etBuscar;
    SeekBar sbPaginador;
    ListView lvMateriales;
    ArrayList<DataMaterial> listadoMateriales, listadoMaterialesCompleto;
    AdapterMateriales adaptador;
    ProgressDialog pd;
    Context context;
    /**
     * Page size, used by iniciar to count pages and by cargarPagina to find the bounds of each
     * slice.
     */
    private static final int CANT_ARTICULOS_POR_PAGINA = 25;
    /**
     * The current page is 1-based and runs from 1 to nroPagTotal; iniciar sets both values again
     * whenever listadoMateriales changes.
     */
    int nroPagActual, nroPagTotal;

    /**
     * Receives the result of the download and starts the first display of the list.
     */
    BroadcastReceiver mBRMaterialesDescargados = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself, so only the first "BRMATERIALES" broadcast is handled.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRMaterialesDescargados);
            // Replaces the list with the downloaded one, which is expected as a Serializable
            // ArrayList under "ARRAYMATERIALES".
            listadoMateriales = (ArrayList<DataMaterial>) intent.getSerializableExtra("ARRAYMATERIALES");
            Log.v("// BIA MOBILE //","DATOS RECIBIDOS "+listadoMateriales.size()+" REGISTROS");
            iniciar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_paniol_test);
        context = this;
        tvTitulo = (TextView) findViewById(R.id.tvMaterialesPaniolTestItemsTitulo);
        tvCantidad = (TextView) findViewById(R.id.tvMaterialesPaniolTestItemsCantidad);
        tvPagina = (TextView) findViewById(R.id.tvMaterialesPaniolTestItemsPagina);
        btPaginaMenos = (Button) findViewById(R.id.btMaterialPaniolTestControlMenos);
        btPaginaMas =  (Button) findViewById(R.id.btMaterialPaniolTestControlMas);
        etBuscar = (EditText) findViewById(R.id.etMaterialesPaniolTestItemBuscar);
        btBuscar = (Button) findViewById(R.id.btMaterialesPaniolTestItemBuscar);
        sbPaginador = (SeekBar) findViewById(R.id.sbMaterialPaniolTestPaginador);
        lvMateriales = (ListView) findViewById(R.id.lvMaterialesPaniolTest);

        tvTitulo.setText(tvTitulo.getText()+"\nPP-Pañol de prueba");

        listadoMateriales = new ArrayList<>();
        listadoMaterialesCompleto = new ArrayList<>();
        adaptador = new AdapterMateriales(this);
        lvMateriales.setAdapter(adaptador);

        btPaginaMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 1 is the lower bound, so the page number never drops below 1.
                if (nroPagActual>1){
                    nroPagActual--;
                    adaptador.actualizar(cargarPagina(nroPagActual));
                }else{
                    Toast.makeText(context,"No es posible ir a una página anterior",Toast.LENGTH_LONG).show();
                }
            }
        });

        btPaginaMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nroPagTotal is the upper bound set by iniciar.
                if(nroPagActual<nroPagTotal){
                    nroPagActual++;
                    adaptador.actualizar(cargarPagina(nroPagActual));
                }else{
                    Toast.makeText(context,"No hay más páginas para mostrar",Toast.LENGTH_LONG).show();
                }
            }
        });

        btBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-blank text filters the list, and blank text puts the full list back;
                // surrounding spaces are trimmed in both cases.
                if (etBuscar.getText().toString().trim().length()>0){
                    //se hizo una búsqueda
                    if (listadoMaterialesCompleto.size()==0){
                        //aún no se ha realizado una busqueda, cuando se busca nuevamente no se guarda el listado total
                        listadoMaterialesCompleto = listadoMateriales;
                    }
                    // Filtering always scans listadoMaterialesCompleto, so each new search starts
                    // from all materials rather than from the previous result.
                    buscar(etBuscar.getText().toString().trim());
                }else{
                    //se limpió el texto de búsqueda
                    if (listadoMaterialesCompleto.size()>0){
                        // The saved full list becomes current again, and the saved copy is emptied
                        // so the next search saves it afresh.
                        listadoMateriales = listadoMaterialesCompleto;
                        listadoMaterialesCompleto = new ArrayList<>();
                    }
                    iniciar();
                }
            }
        });

        //inicialización
        pd = ProgressDialog.show(context,"Descargando","Aguarde mientras se descargan los materiales del pañol",true);
        ATDescargaMaterialesSinImagenes atMateriales = new ATDescargaMaterialesSinImagenes(context, 2);
        atMateriales.execute();

        // The download result comes back as a local broadcast that mBRMaterialesDescargados
        // handles.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBRMaterialesDescargados, new IntentFilter("BRMATERIALES"));


    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBRMaterialesDescargados);
    }

    /**
     * Shows listadoMaterialesCompleto from its first page; it runs after the download, after each
     * search and after the search is cleared.
     */
    private void iniciar(){
        nroPagActual = 1;
        // Integer division plus one; for example, 60 items give 60/25 + 1 = 3 pages.
        nroPagTotal = (listadoMateriales.size()/CANT_ARTICULOS_POR_PAGINA)+1;
        tvCantidad.setText("Cantidad de artículos:"+listadoMateriales.size());
        prepararpaginador();


        adaptador.actualizar(cargarPagina(nroPagActual));
        // Closes the download dialog, which is shown in onCreate.
        pd.dismiss();
    }

    /**
     * Uses a case-sensitive substring match on the internal code or the description, then shows
     * the matches from page 1.
     */
    private void buscar(String texto){
        ArrayList<DataMaterial> aux = new ArrayList<>();
        for(int i=0;i<listadoMaterialesCompleto.size();i++){
            if (listadoMaterialesCompleto.get(i).getCodigoInterno().contains(texto) || listadoMaterialesCompleto.get(i).getDescripcion().contains(texto)){
                aux.add(listadoMaterialesCompleto.get(i));
            }
        }
        listadoMateriales = aux;
        iniciar();
    }

    private ArrayList<DataMaterial> cargarPagina(int numeroPag){
        ArrayList<DataMaterial> listado = new ArrayList<>();
            // For page 3 of 60 items, inicio is 50 and fin is 75, so indices 50 to 59 are copied
            // and the page holds 10 items.
            int inicio = 0+((numeroPag-1)*CANT_ARTICULOS_POR_PAGINA);
            int fin = inicio+CANT_ARTICULOS_POR_PAGINA;
            for(int a=inicio;a<fin;a++){
                // This bound check keeps the last page short instead of reading past the end of
                // the list.
                if (listadoMateriales.size()>a){
                    listado.add(listadoMateriales.get(a));
                }
            }

        // Keeps the seek bar and the label in step with the page, whichever control changed it;
        // this programmatic setProgress reports fromUser as false, so the seek listener does not
        // reload the page.
        sbPaginador.setProgress(nroPagActual-1);
        tvPagina.setText("Página "+nroPagActual+" de "+nroPagTotal);
        return listado;
    }

    private void prepararpaginador(){
        // The seek bar runs from 0 to nroPagTotal-1, one step per page.
        sbPaginador.setMax(nroPagTotal-1);
        sbPaginador.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user turn a position into a page; position 2 loads page 3.
                if (b){
                    nroPagActual = i+1;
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
     * Caches the row's views in its tag, so getView does not search for them again when a row view
     * is reused.
     */
    private static class ViewHolder{
        public TextView tvCodigo, tvDescripcion, tvStock;
        public ImageView ivFoto;
    }

    /**
     * Adapter for one page of materials; actualizar swaps in each new page.
     */
    class AdapterMateriales extends BaseAdapter{
        Context context;
        String url;
        ArrayList<DataMaterial> listado;
        public AdapterMateriales (Context context){
            this.context = context;
            listado = new ArrayList<>();
            // The base address for the image paths depends on RecursosBIA.isWifiAASA and is fixed
            // for the adapter's lifetime.
            if (RecursosBIA.isWifiAASA(context)){
                url = "http://192.168.1.3";
            }else{
                url = "http://remote-host.example:8006";
            }
            Log.v("// BIA MOBILE //","Adapter creado");
        }

        /**
         * Replaces the whole page, redraws the rows and scrolls back to the top.
         */
        public void actualizar(ArrayList<DataMaterial> listado){
            this.listado = listado;
            Log.v("// BIA MOBILE //","Actualizando");
            notifyDataSetChanged();
            lvMateriales.smoothScrollToPosition(0);
        }
        @Override
        public int getCount() {
            return this.listado.size();
        }

        @Override
        public Object getItem(int position) {
            return this.listado.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the article id, not the position in the list.
            return this.listado.get(position).getIdArticulo();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v = view;
            ViewHolder holder;

            // Inflates a new row and its holder only when no recycled view is given.
            if (v==null){
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.item_material_panioles_articulos_test, null);
                holder = new ViewHolder();
                holder.tvCodigo = (TextView) v.findViewById(R.id.tvMaterialesPaniolesArticulosCodigo);
                holder.tvDescripcion = (TextView) v.findViewById(R.id.tvMaterialesPaniolesArticulosDescrip);
                holder.tvStock = (TextView) v.findViewById(R.id.tvMaterialesPaniolesArticulosStock);
                holder.ivFoto = (ImageView) v.findViewById(R.id.ivMaterialesPaniolesArticulo);

                v.setTag(holder);
            }else{
                holder = (ViewHolder) v.getTag();
            }

            DataMaterial dato = this.listado.get(position);
            int estadoNumero = dato.getEstado();
            String estado = "";
            // Maps the state codes 0 to 3 to labels; any other code leaves the label empty.
            switch(estadoNumero){
                case 1:
                    estado = "Preetiquetado";
                    break;
                case 2:
                    estado = "Etiquetado";
                    break;
                case 3:
                    estado = "Inventariado";
                    break;
                case 0:
                    estado = "Sin estado";
                    break;
            }

            holder.tvCodigo.setText(estado);
            holder.tvDescripcion.setText(dato.getCodigoInterno()+"\n"+dato.getDescripcion());
            // Uses German symbols, so 1234.5 is shown as "1.234,5", with at most two decimals.
            DecimalFormat formateador = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.GERMAN));
            // Uses the first unit description, so getUmdesc must hold at least one element.
            holder.tvStock.setText(String.valueOf(formateador.format(dato.getCantidadTotal()))+" "+dato.getUmdesc().get(0));

            // The image path from the material is appended to the base address, and Picasso scales
            // the image to fit the ImageView.
            String urlFinal = url+dato.getRutaURL();
            Picasso.get().load(urlFinal).fit().into(holder.ivFoto);
            Log.v("// BIA MOBILE //","Articulo en el listview"+urlFinal);


            return v;
        }
    }
}
