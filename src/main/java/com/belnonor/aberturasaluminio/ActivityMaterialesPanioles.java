/*
 * Lists pañoles and sectors in two tabs and opens the items screen for a chosen pañol. onCreate
 * shows a progress dialog, builds the tabs, starts ATDescargaPanoles and registers mBRPanioles for
 * "PANIOLESMATERIAL". The receiver sorts the downloaded records by their isEsPaniol and isEsSector
 * flags into listadoPanioles and listadoSectores. It then binds one AdapterPanioles to each
 * ListView, wires the pañol click and closes the dialog. Returning from the items screen recreates
 * the activity, which downloads everything again.
 */
package com.belnonor.aberturasaluminio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityMaterialesPanioles extends AppCompatActivity {
    TabHost th;
    ProgressDialog pdialog;
    ListView lvPanioles, lvSectores;
    ArrayList<DataPaniol> listadoPanioles, listadoSectores;
    AdapterPanioles adaptador, adaptador2;
    boolean esPaniol;

    /**
     * Marks the items screen's result in onActivityResult.
     */
    private static final int REQCODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_panioles);

        pdialog = new ProgressDialog(this);
        pdialog.setTitle("Aguarde");
        pdialog.setMessage("Descargando el listado de pañoles y sectores");
        pdialog.show();



        th = (TabHost)findViewById(R.id.th_SelectorACD);
        th.setup();
        TabHost.TabSpec tSpec = th.newTabSpec("tab1");
        tSpec.setIndicator("PAÑOLES");
        tSpec.setContent(R.id.llMaterialesPaniolesTAB1);
        th.addTab(tSpec);
        th.setup();
        tSpec = th.newTabSpec("tab2");
        tSpec.setIndicator("SECTORES");
        tSpec.setContent(R.id.llMaterialesPaniolesTAB2);
        th.addTab(tSpec);

        lvPanioles = (ListView) findViewById(R.id.lvMaterialesPanioles);
        lvSectores = (ListView) findViewById(R.id.lvMaterialesPaniolesSectores);
        listadoPanioles = new ArrayList<>();
        listadoSectores = new ArrayList<>();



        ATDescargaPanoles atPanioles = new ATDescargaPanoles(this, 0);
        atPanioles.execute();

        LocalBroadcastManager.getInstance(this).registerReceiver(mBRPanioles, new IntentFilter("PANIOLESMATERIAL"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download that ends after the screen is gone finds no receiver and no dialog left.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRPanioles);
        pdialog.dismiss();
    }

    private static class ViewHolder{
        public TextView tvCodigo, tvDescripcion, tvCantidad;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Recreating runs onCreate again, which repeats the download and rebuilds both lists.
            case REQCODE:
                this.recreate();
                break;
        }
    }

    /**
     * Serves either the pañol list or the sector list, chosen by the constructor flag.
     */
    class AdapterPanioles extends BaseAdapter{
        Context context;
        ArrayList<DataPaniol> listado;

        public AdapterPanioles(Context context, boolean esPaniol){
            this.context = context;
            // Keeps a reference to the activity's list itself, so items added to that list show up
            // after notifyDataSetChanged.
            if (esPaniol){
                listado = listadoPanioles;
            }else{
                listado = listadoSectores;
            }
        }

        public String getNombrePaniol(int position){
            return listado.get(position).getDescripcion();
        }

        public String getCodigoPaniol(int position){
            return listado.get(position).getCodigo();
        }

        public int getCantidadMateriales(int position){
            // Truncates the stock toward zero, so a stock of 12.9 gives 12.
            return Double.valueOf(listado.get(position).getStock()).intValue();
        }

        @Override
        public int getCount() {
            return this.listado.size();
        }

        @Override
        public Object getItem(int i) {
            return this.listado.get(i);
        }

        @Override
        public long getItemId(int i) {
            return this.listado.get(i).getId();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            ViewHolder holder;

            if (view==null){
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_material_panioles, null);
                holder = new ViewHolder();
                holder.tvCodigo = (TextView) view.findViewById(R.id.tvMaterialesPaniolesCodigo);
                holder.tvDescripcion = (TextView) view.findViewById(R.id.tvMaterialesPaniolesDescrip);
                holder.tvCantidad = (TextView) view.findViewById(R.id.tvMaterialesPaniolesCantidad);

                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            DataPaniol dato = this.listado.get(i);

            holder.tvCodigo.setText(dato.getCodigo());
            holder.tvDescripcion.setText(dato.getDescripcion());
            // The cast drops the fractional part of the stock before it is shown.
            holder.tvCantidad.setText(String.valueOf((int) dato.getStock()));

            // Sector rows get a blue circle and white text, and only on API 16 or higher, where
            // View.setBackground exists.
            if (dato.isEsSector()){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    holder.tvCodigo.setBackground(context.getResources().getDrawable(R.drawable.circulo_materiales_paniol_azul));
                    holder.tvCodigo.setTextColor(context.getResources().getColor(R.color.blanco));
                }
            }

            return view;
        }
    }

    private BroadcastReceiver mBRPanioles = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "resultado" extra counts as success.
            if(intent.getBooleanExtra("resultado", true)){
                Bundle bundle = intent.getBundleExtra("PANIOLES");
                // The list comes inside a Bundle stored under "PANIOLES", and it is also stored
                // under "PANIOLES" within that Bundle.
                ArrayList<DataPaniol> listaReducida = (ArrayList<DataPaniol>) bundle.getSerializable("PANIOLES");
                if (listaReducida!=null){
                    if (listaReducida.size()>0){
                        //clasifico los datos en paniol y en sector
                        int c=0;
                        DataPaniol dp = new DataPaniol();
                        // Records flagged as neither type are held in dp, with the last one
                        // winning; records with only the pañol flag or only the sector flag go to
                        // their list; records flagged as both are not added to either list.
                        for(c=0;c<listaReducida.size();c++){
                            if (!listaReducida.get(c).isEsPaniol() && !listaReducida.get(c).isEsSector()){
                                dp = listaReducida.get(c);
                            }else{
                                if (listaReducida.get(c).isEsPaniol() && !listaReducida.get(c).isEsSector()){
                                    listadoPanioles.add(listaReducida.get(c));
                                }else{
                                    if (!listaReducida.get(c).isEsPaniol() && listaReducida.get(c).isEsSector()){
                                        listadoSectores.add(listaReducida.get(c));
                                    }
                                }
                            }
                        }
                        // dp is appended after all pañoles; if no record had neither flag, a new
                        // DataPaniol built by its no-argument constructor is appended instead.
                        listadoPanioles.add(dp);
                    }
                }
            }
            // The adapters are built even when the download failed, so the tabs show whatever the
            // lists hold.
            adaptador = new AdapterPanioles(context, true);
            adaptador2 = new AdapterPanioles(context, false);
            lvSectores.setAdapter(adaptador2);
            lvPanioles.setAdapter(adaptador);


            lvPanioles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intentItems = new Intent(context, ActivityMaterialesPaniolesItems.class);
                    // Passes the row's id, code, name and truncated stock; the stock goes under
                    // "NROPAGINAS".
                    intentItems.putExtra("ID",(int) adaptador.getItemId(i));
                    intentItems.putExtra("CODIGO",adaptador.getCodigoPaniol(i));
                    intentItems.putExtra("PANIOL",adaptador.getNombrePaniol(i));
                    intentItems.putExtra("NROPAGINAS", adaptador.getCantidadMateriales(i));
                    // Starting for a result lets onActivityResult reload this screen on return.
                    startActivityForResult(intentItems, REQCODE);
                }
            });

            adaptador.notifyDataSetChanged();
            adaptador2.notifyDataSetChanged();
            pdialog.dismiss();
            // Unregisters itself after the first broadcast, so the lists are filled only once per
            // activity instance.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };
}
