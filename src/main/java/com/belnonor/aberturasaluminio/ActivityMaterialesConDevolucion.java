/*
 * Shows stock materials that must be returned, split into a pending list and a full list, and
 * records a return after the user signs for it. Two download tasks fetch JSON lists over HTTP and
 * broadcast them back, where brDescarga swaps them into the activity's lists and the adapters.
 * Once both lists have arrived, finalizaDescarga builds the tabs and closes the progress dialog.
 * Tapping a pending row stores its stock-movement id and opens a signature prompt. The signature
 * broadcast starts the save task, and a successful save broadcast animates the dialog and closes
 * the activity.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The local broadcast receivers are fields of this activity, so each one can reach the adapters,
 * the lists and the dialogs directly.
 */
public class ActivityMaterialesConDevolucion extends AppCompatActivity {

    TabHost th;
    TabHost.TabSpec tsTodos, tsPendientes;

    ListView lvEgresados, lvTodos;

    Context context;
    Activity activity;

    AdapterMaterialCD adapterEgresados, adapterTodos;
    /**
     * These references are replaced by brDescarga with the lists that arrive in the broadcasts, so
     * the adapters must read them again after every swap.
     */
    ArrayList<DataMaterialPrestado> listadoMaterialesEgresados, listadoMaterialesTodos;

    /**
     * Each flag is set once its own download has been received, and the tabs are built only when
     * both are true.
     */
    boolean todos = false, egresados = false;

    /**
     * Set when a pending row is tapped and read later by guardarIngreso, so it links the tap to
     * the save that follows the signature.
     */
    int idStockMovimientoDevolver;

    /**
     * pdialog covers the two downloads, and dialogGuardado covers one save.
     */
    ProgressDialog pdialog, dialogGuardado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_con_devolucion);
        activity = this;
        context = this;

        // Stays open until finalizaDescarga has seen both downloads finish, successful or not.
        pdialog = new ProgressDialog(context);
        pdialog.setTitle("Aguarde");
        pdialog.setMessage("Descargando materiales con devolución");
        pdialog.show();

        listadoMaterialesEgresados = new ArrayList<>();
        listadoMaterialesTodos = new ArrayList<>();

        lvEgresados = (ListView) findViewById(R.id.lvMaterialesEgresadosCD);
        lvTodos = (ListView) findViewById(R.id.lvMaterialesTodosCD);

        // The boolean picks which activity list the adapter reloads in notifyDataSetChanged: true
        // for the full list, false for the pending list.
        adapterTodos = new AdapterMaterialCD(context, true);
        adapterEgresados = new AdapterMaterialCD(context, false);

        lvEgresados.setAdapter(adapterEgresados);
        lvTodos.setAdapter(adapterTodos);

        // Registered before either task starts so that both result broadcasts reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(brDescarga, new IntentFilter(ATDescargaMaterialesConDevolucion.BRDESCARGAMATERIALESCONDEVOLUCION));

        // false fetches the pending list and true fetches the full list, and each task picks its
        // URL in its constructor.
        ATDescargaMaterialesConDevolucion descargaPendientes = new ATDescargaMaterialesConDevolucion(context, false);
        ATDescargaMaterialesConDevolucion descargaTodos= new ATDescargaMaterialesConDevolucion(context, true);

        descargaPendientes.execute();
        descargaTodos.execute();

        lvEgresados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Registered again on every tap, and brFirma unregisters itself after handling a
                // single signature broadcast.
                LocalBroadcastManager.getInstance(context).registerReceiver(brFirma, new IntentFilter("BrFIRMA"));

                // The row's quantity is passed along with the prompt.
                AlertFirma alertFirma = new AlertFirma(activity, true, adapterEgresados.getCantidad(position));

                // Saved here because the signature comes back later through a broadcast that
                // carries no row position.
                idStockMovimientoDevolver = adapterEgresados.getIdStockMovimiento(position);

                alertFirma.mostrar();
            }
        });
    }

    /**
     * Starts the save for the movement tapped last and shows a progress dialog that brGuardar
     * later updates and closes, or that the task closes on failure.
     */
    private void guardarIngreso(String firma, double cantidad){
        // Registered before the task runs so the success broadcast from onPostExecute is received.
        LocalBroadcastManager.getInstance(context).registerReceiver(brGuardar, new IntentFilter(ATGuardaIngresoCD.BRINGRESOCD));

        ATGuardaIngresoCD guardarIngreso = new ATGuardaIngresoCD(context, idStockMovimientoDevolver, cantidad, firma);
        guardarIngreso.execute();

        dialogGuardado = new ProgressDialog(context);
        dialogGuardado.setMessage("Guardando el ingreso de materiales");
        dialogGuardado.setTitle("Aguarde...");
        dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_materiales_egresos));

        // The dialog is shown through runOnUiThread, so the show call runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogGuardado.show();
            }
        });

    }

    /**
     * Called after each download broadcast, and it does nothing until both flags are set, so the
     * tabs are built only once.
     */
    private void finalizaDescarga(){
        if(todos && egresados) {

            th = (TabHost) findViewById(R.id.th_SelectorACD);
            th.setup();

            tsPendientes = th.newTabSpec("tab1");
            // The tab labels carry the list sizes, so a pending list of 3 items shows "Pendientes
            // (3)".
            tsPendientes.setIndicator("Pendientes (" + listadoMaterialesEgresados.size() + ")");
            tsPendientes.setContent(R.id.llMaterialesEgresadosCDTAB1);
            th.addTab(tsPendientes);

            th.setup();

            tsTodos = th.newTabSpec("tab2");
            tsTodos.setIndicator("En Pañoles (" + listadoMaterialesTodos.size() + ")");
            tsTodos.setContent(R.id.llMaterialesTodosCDTAB2);
            th.addTab(tsTodos);

            // Both downloads are done at this point, so the receiver is no longer needed.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(brDescarga);

            pdialog.dismiss();
        }
    }

    /**
     * Caches the row's views in the row's tag so that a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public ImageView ivMaterial;
        public TextView tvCodigo, tvDescripcion, tvCantidad;

    }

    /**
     * Shows one list of lent materials, either pending or full according to the constructor flag.
     */
    class AdapterMaterialCD extends BaseAdapter {

        Context context;
        ArrayList<DataMaterialPrestado> listado;
        boolean todos;

        public AdapterMaterialCD(Context context, boolean todos) {
            this.context = context;
            this.todos = todos;

            // Starts empty, so getCount is 0 until the first notifyDataSetChanged runs.
            this.listado = new ArrayList<>();
        }

        /**
         * Position indexes the adapter's current list, so it must be a visible row index.
         */
        public double getCantidad(int position){
            return this.listado.get(position).getCantidad();
        }

        public int getIdStockMovimiento(int position){
            return this.listado.get(position).getIdstockmovimiento();
        }

        /**
         * Points the adapter at the activity's current list before redrawing, which is why
         * brDescarga assigns the new list before calling this.
         */
        @Override
        public void notifyDataSetChanged() {
            if(this.todos) this.listado = listadoMaterialesTodos;
            else this.listado = listadoMaterialesEgresados;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listado.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            Log.v("// BIA MOBILE //", "Obtiene vista");

            ViewHolder holder;

            // A fresh row is inflated and its holder stored as the tag, while a recycled row
            // reuses the holder it already has.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_material_con_devolucion, null);

                holder = new ViewHolder();
                holder.ivMaterial = (ImageView) convertView.findViewById(R.id.iv_Item_Imagen_MaterialCD);
                holder.tvCodigo = (TextView) convertView.findViewById(R.id.tv_Item_MaterialCD_Codigo);
                holder.tvDescripcion = (TextView) convertView.findViewById(R.id.tv_Item_MaterialCD_Descripcion);
                holder.tvCantidad = (TextView) convertView.findViewById(R.id.tv_Item_MaterialCD_Cantidad);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            DataMaterialPrestado data = listado.get(i);

            holder.tvCodigo.setText(data.getCodigoInterno());
            holder.tvDescripcion.setText(data.getDescripcion());
            // The quantity is cast to int, so 2.7 is shown as "Cant: 2", after the formatted date
            // and the person responsible.
            holder.tvCantidad.setText( RecursosBIA.ConvertirCalendarStringDDMMAAAA(data.getFecha()) + " " + data.getResponsable() + " - Cant: " + (int)data.getCantidad());

            // When RecursosBIA.isWifiAASA is true the local image path is used, otherwise the web
            // path. Both requests skip the memory and network caches, so the image is fetched
            // again on every bind.
            if(RecursosBIA.isWifiAASA(context)){
                Picasso.get()
                        .load(data.getFullrutaurllocal())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.ivMaterial);
            } else {
                Picasso.get()
                        .load(data.getFullrutaurlweb())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.ivMaterial);
            }

            return convertView;
        }
    }

    /**
     * Adds the movement id, the person responsible, the date and the quantity to DataMaterial, and
     * it is Serializable so the list can go into a broadcast extra.
     */
    class DataMaterialPrestado extends DataMaterial implements Serializable {

        private int idstockmovimiento = 0;
        private String responsable = "";
        /**
         * Defaults to the current time, and rows that arrive without a date keep that default.
         */
        private Calendar fecha = Calendar.getInstance();
        private double cantidad = 0;

        public int getIdstockmovimiento() {
            return idstockmovimiento;
        }

        public void setIdstockmovimiento(int idstockmovimiento) {
            this.idstockmovimiento = idstockmovimiento;
        }

        public String getResponsable() {
            return responsable;
        }

        public void setResponsable(String responsable) {
            this.responsable = responsable;
        }

        public Calendar getFecha() {
            return fecha;
        }

        public void setFecha(Calendar fecha) {
            this.fecha = fecha;
        }

        /**
         * Parses the server's date text through RecursosBIA.
         */
        public void setFecha(String sfecha){
            this.fecha = RecursosBIA.ConvertirStringCalendar(sfecha);
        }

        public double getCantidad() {
            return cantidad;
        }

        public void setCantidad(double cantidad) {
            this.cantidad = cantidad;
        }
    }

    /**
     * Downloads one list in the background and always broadcasts a result, even an empty one, so
     * the activity can finish waiting.
     */
    class ATDescargaMaterialesConDevolucion extends AsyncTask<Void, Void, Void> {

        /**
         * These are the JSON keys read from each array element.
         */
        private static final String JSON_CODIGO = "codigo";
        private static final String JSON_DESCRIPCION = "descripcion";
        private static final String JSON_CODIGOINTERNO = "codigo_articulo";
        private static final String JSON_IDSTOCKMOV = "idstockmovimiento";
        private static final String JSON_RESPONSABLE = "responsable";
        private static final String JSON_FECHA = "fecha";
        private static final String JSON_CANTIDAD = "cantidad";

        Context context;

        private static final String URLREMOTADEVOLVER = "http://servidor.example:8006/cargaweb/articulo_devolver.php";
        private static final String URLREMOTATODOS = "http://servidor.example:8006/cargaweb/articulo_devueltos.php";
        private static final String URLLOCALDEVOLVER = "http://192.168.1.3/cargaweb/articulo_devolver.php";
        private static final String URLLOCALTODOS = "http://192.168.1.3/cargaweb/articulo_devueltos.php";
        private String url;
        private URL URLObjeto;
        private HttpURLConnection conn;
        private JSONArray jArrayArticulos;
        private String charset = "UTF-8";
        private StringBuilder result;

        private JSONArray jsonArrayCantidades;

        ArrayList<DataMaterialPrestado> listado;

        boolean esTodos;
        // Queda en false si el servidor no respondió con un listado.
        boolean descargado = false;

        /**
         * This is the broadcast action, and the two extras carry the list and which list it is.
         */
        public static final String BRDESCARGAMATERIALESCONDEVOLUCION = "DescMatConDev";
        public static final String BRRESULTADO = "resultado";
        public static final String BRTODOS = "Todos";


        public ATDescargaMaterialesConDevolucion(Context context, boolean esTodos) {
            this.context = context;
            this.esTodos = esTodos;

            this.listado = new ArrayList<>();

            // The list type and RecursosBIA.isWifiAASA together pick one of the four endpoints.
            if(esTodos){
                if(RecursosBIA.isWifiAASA(context)) this.url = URLLOCALTODOS;
                else this.url = URLREMOTATODOS;
            } else {
                if(RecursosBIA.isWifiAASA(context)) this.url = URLLOCALDEVOLVER;
                else this.url = URLREMOTADEVOLVER;
            }

        }


        /**
         * Connects with GET, reads the body into result line by line, and parses it as a JSON
         * array into listado.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                Log.v("// BIA MOBILE //", "URL a Subir: " + url);

                URLObjeto = new URL(url);
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                // Connect timeout of 20000 ms.
                conn.setConnectTimeout(1000*20);
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // On a failed connect nothing is parsed, and onPostExecute broadcasts an empty
                // list.
                return null;
            }

            try {
                InputStream in = new BufferedInputStream(conn.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String line;

                while((line = reader.readLine()) != null){
                    result.append(line);
                }

            } catch (IOException e) {
            e.printStackTrace();
            }

            conn.disconnect();

            try {
                // Any exception while parsing leaves descargado false, but the elements already
                // added stay in listado.
                JSONArray jsonArray = new JSONArray(result.toString());

                for(int i=0; i < jsonArray.length(); i++){
                    DataMaterialPrestado data = new DataMaterialPrestado();
                    data.setIdArticulo(jsonArray.getJSONObject(i).getInt(JSON_CODIGO));
                    data.setDescripcion(jsonArray.getJSONObject(i).getString(JSON_DESCRIPCION));
                    data.setCodigoInterno(jsonArray.getJSONObject(i).getString(JSON_CODIGOINTERNO));
                    // Elements without a date keep the defaults: the current time, an empty
                    // responsible name, quantity 0 and movement id 0.
                    if(jsonArray.getJSONObject(i).has(JSON_FECHA)) {
                        data.setFecha(jsonArray.getJSONObject(i).getString(JSON_FECHA));
                        data.setResponsable(jsonArray.getJSONObject(i).getString(JSON_RESPONSABLE));
                        data.setCantidad(jsonArray.getJSONObject(i).getDouble(JSON_CANTIDAD));
                        data.setIdstockmovimiento(jsonArray.getJSONObject(i).getInt(JSON_IDSTOCKMOV));
                    }
                    this.listado.add(data);
                }
                descargado = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On failure the user is warned, and the broadcast still goes out so the waiting
            // dialog can close.
            if (!descargado) {
                Toast.makeText(context, "No se pudo descargar el listado de materiales con devolución.", Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(BRDESCARGAMATERIALESCONDEVOLUCION);
            intent.putExtra(BRTODOS, this.esTodos);
            intent.putExtra(BRRESULTADO, this.listado);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

    /**
     * Takes the signature and quantity from the broadcast and starts the save. The quantity
     * defaults to 0 when it is missing.
     */
    private BroadcastReceiver brFirma = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            guardarIngreso(intent.getStringExtra("FIRMA"), intent.getDoubleExtra("CANTIDAD", 0));
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    /**
     * Runs after a successful save and steps the dialog through the icon, the title, the message
     * and then closing.
     */
    private BroadcastReceiver brGuardar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Actualiza el diálogo en pasos escalonados y al final cierra la actividad
            for(int i =0; i<4; i++){
                Handler handler = new Handler();
                final int finalI = i;
                // The delays are 250 + i*(i+1)*200 ms, so they come at 250, 650, 1450 and 2650 ms,
                // and the last step closes the dialog and finishes the activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (finalI){
                            case 0:
                                dialogGuardado.setIcon(getResources().getDrawable(R.drawable.ic_check_black));
                                break;
                            case 1:
                                dialogGuardado.setTitle("Finalizado");
                                break;
                            case 2:
                                dialogGuardado.setMessage("El ingreso del material se guardó correctamente.");
                                break;
                            case 3:
                                dialogGuardado.dismiss();
                                finish();

                                break;
                        }
                    }
                }, 250 + (i*(i+1))*200);
            }

            // Unregisters right away, because the scheduled steps do not depend on the receiver.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

        }
    };

    /**
     * Tells the two downloads apart by the BRTODOS extra, puts the list into the matching activity
     * field, refreshes that adapter and marks that download as done.
     */
    private BroadcastReceiver brDescarga = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, which is treated as the pending list.
            if(intent.getBooleanExtra(ATDescargaMaterialesConDevolucion.BRTODOS, false)) {
                listadoMaterialesTodos = (ArrayList<DataMaterialPrestado>) intent.getSerializableExtra(ATDescargaMaterialesConDevolucion.BRRESULTADO);
                adapterTodos.notifyDataSetChanged();
                todos = true;
            } else {
                listadoMaterialesEgresados = (ArrayList<DataMaterialPrestado>) intent.getSerializableExtra(ATDescargaMaterialesConDevolucion.BRRESULTADO);
                adapterEgresados.notifyDataSetChanged();
                egresados = true;
            }

            // Both downloads arrive here, so the second one to arrive builds the tabs.
            finalizaDescarga();

        }
    };

    /**
     * Sends one return to the server as a GET request whose query holds the movement id, the
     * quantity and the signature.
     */
    class ATGuardaIngresoCD extends AsyncTask<Void, Void, Void> {

        Context context;

        private static final String URLREMOTA = "http://servidor.example:8006/cargaweb/articulo_devolucion_guardar.php?";
        private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_devolucion_guardar.php?";
        private String url;
        private URL URLObjeto;
        private HttpURLConnection conn;
        private String charset = "UTF-8";
        private StringBuilder result;

        private int idStockMov;
        private double cantidad;
        private String firma;

        public static final String BRINGRESOCD = "BRIngresoCD";

        /**
         * Builds the full URL here, so doInBackground only has to connect.
         */
        public ATGuardaIngresoCD(Context context, int idstockmovimiento, double cantidad, String firma) {
            this.context = context;

            this.idStockMov = idstockmovimiento;
            this.cantidad = cantidad;
            this.firma = firma;

            if(RecursosBIA.isWifiAASA(context)) this.url = URLLOCAL;
            else this.url = URLREMOTA;

            Log.v("// BIA MOBILE //", "Firma recibida");

            try {
                // The quantity is written as a double, so id 15 and quantity 2 give
                // "idstockmovimiento=15&cantidad=2.0&firma=" followed by the URL-encoded
                // signature.
                this.url += "idstockmovimiento=" + idstockmovimiento +
                        "&cantidad=" + cantidad +
                        "&firma=" + URLEncoder.encode(firma, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Logs only the part before "&firma=", so the signature is left out of the log.
                Log.v("// BIA MOBILE //", "URL a Subir: " + url.split("&firma=")[0]);

                URLObjeto = new URL(url);
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                conn.setConnectTimeout(1000*20);
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here leaves result null, and onPostExecute treats that as a failure.
                return null;
            }

            try {
                InputStream in = new BufferedInputStream(conn.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String line;

                while((line = reader.readLine()) != null){
                    result.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            conn.disconnect();

            return null;
        }

        /**
         * result is null when connecting or opening the response stream failed. In that case the
         * receiver registered by guardarIngreso is removed, the dialog is closed and the row stays
         * available to try again.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Sin respuesta del servidor no se guardó nada: el material sigue pendiente.
            if (result == null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(brGuardar);
                dialogGuardado.dismiss();
                Toast.makeText(context, "Error al guardar el ingreso del material. Vuelva a intentarlo.", Toast.LENGTH_LONG).show();
                return;
            }
            // Any response body counts as success here, and this broadcast starts brGuardar.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BRINGRESOCD));

        }
    }


}
