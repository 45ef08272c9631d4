/*
 * Downloads the vehicle list from a server and shows it in two tabs: vehicles that are out and
 * must be returned, and vehicles that are available. onCreate shows a progress dialog, registers
 * brDescarga and starts ATDescargaVehiculos, which POSTs a request on a background thread, splits
 * the JSON records by availability and broadcasts both lists locally. The receiver replaces the
 * activity's list fields, makes each AdapterVehiculos rebind to them, then builds the tabs and
 * dismisses the dialog. Tapping a row opens ActivityVehiculosEntrega to hand out or take back that
 * vehicle, and any result from it recreates the activity, so the lists are downloaded again.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVehiculos extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for both the hand-out and the return screens;
     * onActivityResult does not check it, so both cases reload the same way.
     */
    public static final int REQ_CODE_RESULT = 1001;

    Context context;
    Activity activity;

    TabHost.TabSpec tsEntregados, tsTodos;
    TabHost th;
    ListView lvEntregados, lvTodos;
    /**
     * The download replaces these references wholesale, not their contents, so adapters must
     * re-read them through their notifyDataSetChanged override. Despite its name, listadoTodos
     * ends up holding only the available vehicles.
     */
    ArrayList<DataVehiculo> listadoEntregados, listadoTodos;
    AdapterVehiculos adapterEntregados, adapterTodos;
    ProgressDialog pdialog, dialogGuardado;

    int idVehiculoDevolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehiculos);

        activity = this;
        context = this;

        // Shown before the download starts and dismissed only in finalizaDescarga, so it covers
        // the screen until the broadcast arrives, whether the download succeeded or not.
        pdialog = new ProgressDialog(context);
        pdialog.setTitle("Aguarde");
        pdialog.setMessage("Descargando el listado de vehículos");
        pdialog.show();


        listadoEntregados = new ArrayList<>();
        listadoTodos = new ArrayList<>();

        lvEntregados = (ListView) findViewById(R.id.lvVehiculosEntregados);
        lvTodos = (ListView) findViewById(R.id.lvVehiculosTodos);

        // The boolean selects the list: true binds to listadoTodos (available vehicles, no date
        // line), false binds to listadoEntregados (vehicles out, with date and driver).
        adapterTodos = new AdapterVehiculos(context, true);
        adapterEntregados = new AdapterVehiculos(context, false);
        lvEntregados.setAdapter(adapterEntregados);
        lvTodos.setAdapter(adapterTodos);

        // Registered before the task is started, so the broadcast sent from onPostExecute cannot
        // be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(brDescarga, new IntentFilter(ATDescargaVehiculos.BRDESCARGAVEHICULOS));
        new ATDescargaVehiculos(context).execute();

        lvTodos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 1 - Entregar el vehiculo (Porque esta disponible)
                Intent intent = new Intent(context, ActivityVehiculosEntrega.class);
                // The mode extra tells the next screen to hand out the vehicle; the DataVehiculo
                // itself travels as an extra too.
                intent.putExtra("CodigoEjecucion", ActivityVehiculosEntrega.ENTREGA);
                intent.putExtra("VEHICULO", adapterTodos.getVehiculo(position));
                startActivityForResult(intent, REQ_CODE_RESULT);
            }
        });

        lvEntregados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 2 - Devolver el vehiculo (Porque esta entregado)
                Intent intent = new Intent(context, ActivityVehiculosEntrega.class);
                // Same screen in return mode; the tapped record carries identrega and the current
                // driver, which are filled only for vehicles that are out.
                intent.putExtra("CodigoEjecucion", ActivityVehiculosEntrega.DEVOLUCION);
                intent.putExtra("VEHICULO", adapterEntregados.getVehiculo(position));
                startActivityForResult(intent, REQ_CODE_RESULT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Despues de haber entregado o devuelto el vehiculo, se refresca la pantalla para volver a poblar las listas.

        Handler handler = new Handler();
        // recreate runs onCreate again, which starts a fresh download; the 1200 ms delay is
        // applied to every result code, including a cancel.
        handler.postDelayed(new Runnable() {
            public void run() {
                recreate();
            }
        }, 1200);
    }
    /**
     * Row adapter shared by both lists; it holds no data of its own beyond a reference to one of
     * the activity's two lists.
     */
    class AdapterVehiculos extends BaseAdapter {

        Context context;
        ArrayList<DataVehiculo> listado;
        boolean todos;

        public AdapterVehiculos(Context context, boolean todos) {
            this.context = context;
            this.todos = todos;
            // Starts empty so getCount returns 0 until the first broadcast triggers
            // notifyDataSetChanged.
            listado = new ArrayList<>();
    }

    public int getIdEntrega(int position) {
        // Only meaningful for vehicles that are out; for available ones identrega was never read
        // from the JSON.
        return listado.get(position).getIdentrega();
    }

    public DataVehiculo getVehiculo(int position) {
        return listado.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        if (todos) {
            listado = listadoTodos;
        } else {
            listado = listadoEntregados;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listado.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            Log.v("// APP MOVIL //", "Obtiene vista");
            // Si no se asigno una vista aun:
            if (convertView == null) {
                // Inflated without a parent, and the holder is stored as the tag so recycled rows
                // skip the findViewById lookups below.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_vehiculo, null);

                viewHolder = new ViewHolder();
                viewHolder.ivMaterial = (ImageView)convertView.findViewById(R.id.iv_Item_Imagen_MaterialCD);
                viewHolder.tvCodigo = (TextView)convertView.findViewById(R.id.tv_Item_MaterialCD_Codigo);
                viewHolder.tvDescripcion = (TextView)convertView.findViewById(R.id.tv_Item_MaterialCD_Descripcion);
                viewHolder.tvCantidad = (TextView) convertView.findViewById(R.id.tv_Item_MaterialCD_Cantidad);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DataVehiculo data = listado.get(position);

            // Server type codes 1 to 4 pick the icon; any other value sets no image, so the view
            // keeps whatever it showed before.
            switch (data.getTipo()) {
                case 1:
                    viewHolder.ivMaterial.setImageResource(R.drawable.ic_camioneta);
                    break;
                case 2:
                    viewHolder.ivMaterial.setImageResource(R.drawable.ic_auto);
                    break;
                case 3:
                    viewHolder.ivMaterial.setImageResource(R.drawable.ic_camion);
                    break;
                case 4:
                    viewHolder.ivMaterial.setImageResource(R.drawable.ic_moto);
                    break;
            }

            viewHolder.tvCodigo.setText(data.getMarca()+" - "+data.getModelo());
            viewHolder.tvDescripcion.setText(data.getPatente());
            // The returns list shows the hand-out date as DD/MM/YYYY followed by the driver; the
            // available list hides this field since those records carry no date or driver.
            if (!todos) {
                viewHolder.tvCantidad.setText(RecursosBIA.ConvertirCalendarStringDDMMAAAA(data.getFecha())+" "+data.getChofer());
            } else {
                viewHolder.tvCantidad.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views; the ids it reads are shared with the material item layout reused
     * by item_vehiculo.
     */
    private static class ViewHolder {
        public ImageView ivMaterial;
        public TextView tvCodigo;
        public TextView tvDescripcion;
        public TextView tvCantidad;
    }


    /**
     * One-shot download: the constructor picks the server, doInBackground fills the two local
     * lists, and onPostExecute hands them to the activity by local broadcast rather than by
     * touching its fields directly.
     */
    class ATDescargaVehiculos extends AsyncTask<Void, Void, Void> {
        public static final String BRRESULTADOTODOS = "resultado1";
        public static final String BRRESULTADOEGRESADOS = "resultado2";
        /**
         * Action of the local broadcast; the two keys above name the extras holding the available
         * list and the list of vehicles that are out.
         */
        public static final String BRDESCARGAVEHICULOS = "DescVehiculos";

        private HttpURLConnection conn;
        private URL urlObjeto;
        private StringBuilder result;
        private JSONArray jArrayVehiculos;

        Context context;
        ArrayList<DataVehiculo> listadoTodos, listadoEgresados;
        private static final String URLLOCAL = "http://192.168.1.3/servicio/controlador/index.php";
        private static final String URLREMOTA = "http://servidor.example:8006/servicio/controlador/index.php";
        /**
         * Request and reply are read and written as UTF-8.
         */
        private String url, charset;
        // Queda en false si el servidor no respondió con el listado.
        private boolean descargado = false;

        // PARAMETROS DE ENTRADA DE LA CONSULTA POST //
        private static final String PARAM_SERVICIO = "servicio";
        /**
         * Form field names of the POST body; the values sent with them are fixed in
         * doInBackground.
         */
        private static final String PARAM_AUDITORIA = "auditoria";
        private static final String PARAM_USUARIO_AUDITORIA = "usuario_auditoria";
        private static final String PARAM_ORIGEN = "origen";
        private static final String PARAM_FILTRO = "filtro";

        // STRING DE ESTADO DE LA CONSULTA //
        private static final String RESP_STATUS = "status";
        /**
         * The reply is used only when its status field equals this value; records then holds the
         * vehicle array as a string.
         */
        private static final String RESP_SUCCESS = "success";
        private static final String RESP_RECORDS = "records";

        // STRING DE LOS JSON DE RESPUESTA DE LA CONSULTA //
        private static final String JSON_IDVEHICULO = "idvehiculo";
        private static final String JSON_MARCA = "marca";
        private static final String JSON_MODELO = "modelo";
        private static final String JSON_PATENTE = "patente";
        private static final String JSON_TIPO = "tipo";
        private static final String JSON_IDENTREGA = "identrega";
        private static final String JSON_FECHA = "fecha";
        private static final String JSON_CHOFER = "chofer";
        private static final String JSON_DISPONIBLE = "disponible";

        public ATDescargaVehiculos(Context context) {
            this.context = context;
            charset = "UTF-8";
            listadoTodos = new ArrayList<>();
            listadoEgresados = new ArrayList<>();
            // On the Wi-Fi network recognised by RecursosBIA the local server address is used,
            // otherwise the remote one.
            if(RecursosBIA.isWifiAASA(context)) {
                url = URLLOCAL;
            } else {
                url = URLREMOTA;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.v("// APP MOVIL //", "URL: "+ url);
                urlObjeto = new URL(url);
                conn = (HttpURLConnection) urlObjeto.openConnection();
                conn.setRequestProperty("Accept-Charset", charset);
                // Limits only the time to connect; reading the reply has no timeout set here.
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                StringBuilder sbParams = new StringBuilder();
                // Builds an application/x-www-form-urlencoded body, each name and value encoded
                // separately and joined with & and =; the filter is sent empty.
                sbParams.append(URLEncoder.encode(PARAM_SERVICIO, charset)).append("=")
                        .append(URLEncoder.encode("get_vehiculo", charset));
                sbParams.append("&").append(URLEncoder.encode(PARAM_AUDITORIA, charset)).append("=")
                        .append(URLEncoder.encode("usuario_demo", charset));
                sbParams.append("&").append(URLEncoder.encode(PARAM_USUARIO_AUDITORIA, charset)).append("=")
                        .append(URLEncoder.encode("2", charset));
                sbParams.append("&").append(URLEncoder.encode(PARAM_ORIGEN, charset)).append("=")
                        .append(URLEncoder.encode("1", charset));
                sbParams.append("&").append(URLEncoder.encode(PARAM_FILTRO, charset)).append("=")
                        .append(URLEncoder.encode("", charset));

                Log.v("// APP MOVIL //", "params:" + sbParams.toString());

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(sbParams.toString());
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            } catch (IOException e1) {
                e1.printStackTrace();
                // A failure while connecting or sending returns early with descargado still false,
                // so onPostExecute shows the error toast and broadcasts two empty lists.
                return null;
            }

            try {
                BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                result = new StringBuilder();
                String line;

                // Lines are joined without separators, which is harmless for JSON.
                while((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            conn.disconnect();

            JSONObject json = null;
            try {
                json = new JSONObject(result.toString());
                //OBTIENE VALOR DE STATUS PARA VERIFICAR SI FUE BIEN O MAL LA CONSULTA
                if(json.has(RESP_STATUS) && json.getString(RESP_STATUS).equals(RESP_SUCCESS)) {
                    jArrayVehiculos = new JSONArray(json.getString(RESP_RECORDS));

                    for (int i=0; i < jArrayVehiculos.length(); i++) {
                        DataVehiculo dato = new DataVehiculo();

                        dato.setIdvehiculo(jArrayVehiculos.getJSONObject(i).getInt(JSON_IDVEHICULO));
                        dato.setMarca(jArrayVehiculos.getJSONObject(i).getString(JSON_MARCA));
                        dato.setModelo(jArrayVehiculos.getJSONObject(i).getString(JSON_MODELO));
                        dato.setPatente(jArrayVehiculos.getJSONObject(i).getString(JSON_PATENTE));
                        dato.setTipo(jArrayVehiculos.getJSONObject(i).getInt(JSON_TIPO));
                        // Records are split by the disponible flag: a record that converts to
                        // false also gets date, driver and delivery id and goes to
                        // listadoEgresados; one that converts to true keeps those fields unset and
                        // goes to listadoTodos.
                        if (!RecursosBIA.convierteIntToBool(jArrayVehiculos.getJSONObject(i).getInt(JSON_DISPONIBLE))) {
                            dato.setFecha(jArrayVehiculos.getJSONObject(i).getString(JSON_FECHA));
                            dato.setChofer(jArrayVehiculos.getJSONObject(i).getString(JSON_CHOFER));
                            dato.setIdentrega(jArrayVehiculos.getJSONObject(i).getInt(JSON_IDENTREGA));
                            dato.setDisponible(false);
                        } else {
                            dato.setDisponible(true);
                        }

                        if (dato.isDisponible()) {
                            listadoTodos.add(dato);
                        } else {
                            listadoEgresados.add(dato);
                        }
                    }

                } else {		//INDICA QUE NO OBTUVO RESULTADOS
                    Log.v("// APP MOVIL //", "ATVehiculos retorando sin vehiculos");
                }
                // Reached only after the whole reply parsed; any JSON error, such as a missing key
                // in one record, skips this and leaves records parsed so far in the lists.
                descargado = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread; the broadcast is sent even after a failure so the activity
         * always leaves its loading state.
         */
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (!descargado) {
                Toast.makeText(context, "No se pudo descargar el listado de vehículos.", Toast.LENGTH_LONG).show();
            }
            Intent in = new Intent(BRDESCARGAVEHICULOS);
            // The ArrayLists are sent as Serializable extras, so the activity receives its own
            // lists rather than this task's.
            in.putExtra(BRRESULTADOTODOS, listadoTodos);
            in.putExtra(BRRESULTADOEGRESADOS, listadoEgresados);
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        }
    }
    private BroadcastReceiver brDescarga = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each list is assigned before its adapter is notified, because the adapter's
            // notifyDataSetChanged reads these fields.
            listadoTodos = (ArrayList<DataVehiculo>) intent.getSerializableExtra(ATDescargaVehiculos.BRRESULTADOTODOS);
            adapterTodos.notifyDataSetChanged();
            listadoEntregados = (ArrayList<DataVehiculo>) intent.getSerializableExtra(ATDescargaVehiculos.BRRESULTADOEGRESADOS);
            adapterEntregados.notifyDataSetChanged();

            // Builds the tabs only after both lists are in place, since the tab labels show their
            // sizes.
            finalizaDescarga();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregistered here in case the activity is destroyed before the download broadcast
        // arrives.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(brDescarga);
    }

    private void finalizaDescarga() {
        th =(TabHost) findViewById(R.id.th_SelectorVehiculos);
        // setup must run before tabs are added to a TabHost found by id.
        th.setup();

        tsEntregados = th.newTabSpec("tab1");
        // Label includes the count, e.g. three vehicles out gives "A devolver (3)"; this is the
        // first tab and so the one shown first.
        tsEntregados.setIndicator("A devolver ("+listadoEntregados.size()+")");
        tsEntregados.setContent(R.id.llVehiculosTAB1);
        th.addTab(tsEntregados);

        th.setup();

        tsTodos = th.newTabSpec("tab2");
        tsTodos.setIndicator("Disponibles ("+listadoTodos.size()+")");
        tsTodos.setContent(R.id.llVehiculosTodosTAB2);
        th.addTab(tsTodos);

        // The receiver is needed once per activity instance; recreate registers a new one.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(brDescarga);
        pdialog.dismiss();
    }

    private void guardarMovimientoVehiculo(String firma) {
    }

    private BroadcastReceiver brFirma = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Hands the FIRMA string extra to guardarMovimientoVehiculo, then the receiver removes
            // itself so it handles a single broadcast.
            guardarMovimientoVehiculo(intent.getStringExtra("FIRMA"));

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    private BroadcastReceiver brGuardar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Schedules four steps on the main thread at 250 + i(i+1)·200 ms: 250 ms sets the
            // check icon, 650 ms the title, 1450 ms the message, and 2650 ms dismisses the dialog
            // and closes the activity.
            for(int i = 0; i < 4; i++) {
                Handler handler = new Handler();
                final int finalI = i;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        switch (finalI) {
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
                            default:
                                break;
                        }
                    }
                }, 250+(i*(i+1)*200));
            }
            // Unregistered right away; the already scheduled steps still run.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

}
