/*
 * Fetches the pending purchase orders for one article from a PHP endpoint and reports them to the
 * app through a local broadcast. The constructor picks the local or remote server once, using
 * RecursosBIA.isWifiAASA, and appends the article id to build the full GET URL. doInBackground
 * downloads the body, parses it as a JSON array and maps each object to a DataOrdenCompra.
 * onPostExecute then runs on the main thread and broadcasts BR_DESCARGAORDENESCOMPRA. Receivers
 * read BRKEY_RESULTADO first, and the list is present, inside a Bundle under BRKEY_ORDENESCOMPRA,
 * only when that flag is BRRESULTADOOK.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ATDescargaOrdenesCompra extends AsyncTask<String, Integer, ArrayList<DataOrdenCompra>> {

    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_pendientes_oc.php?idarticulo=";
    private static final String URLREMOTA = "http://remote-host.example:8006/cargaweb/articulo_pendientes_oc.php?idarticulo=";
    public static final String BR_DESCARGAORDENESCOMPRA = "DESCARGAORDENESCOMPRA";
    public static final String BRKEY_RESULTADO  = "resultado";
    public static final String BRKEY_ORDENESCOMPRA  = "ORDENESCOMPRA";
    /**
     * BRRESULTADOERROR is defined as the negation of BRRESULTADOOK, so the two flags always
     * differ. Receivers compare the boolean extra against them.
     */
    public static final boolean BRRESULTADOOK  = true;
    public static final boolean BRRESULTADOERROR  = !BRRESULTADOOK;
    /**
     * These are the key names in each JSON object of the reply. getInt, getString or getDouble on
     * a missing key throws JSONException, which ends the loop.
     */
    private static final String JSON_ID = "codigo";
    private static final String JSON_FECHA = "fecha";
    private static final String JSON_NUMERO = "numero";
    private static final String JSON_SALDO = "saldo";
    private static final String JSON_UNIDADMEDIDA = "unidadmedida";

    private String          url;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";
    private JSONArray jArray;

    int idArticulo;

    private Context contexto;
    private StringBuilder result;

    ArrayList<DataOrdenCompra> listado = new ArrayList<>();

    public ATDescargaOrdenesCompra (Context contexto, int idArticulo) {
        this.contexto = contexto;
        if (RecursosBIA.isWifiAASA(contexto)) url=URLLOCAL; else url=URLREMOTA;
        this.idArticulo = idArticulo;
        // The id becomes the value of the trailing idarticulo parameter. For example, id 42 gives
        // a URL ending in "idarticulo=42".
        url=url + idArticulo;
    }

    @Override
    protected ArrayList<DataOrdenCompra> doInBackground(String... strings) {
     // traigo los datos
        try    {
            Log.v("// BIA MOBILE //", "URL: " + url);
            URLObjeto = new URL(url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            // The 20000 ms limit (20 seconds) covers only connection setup, and no read timeout is
            // set.
            conn.setConnectTimeout(20000);
            conn.connect();
        }    catch (IOException e)
        { e.printStackTrace();  }
        try
        {
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            result = new StringBuilder();
            String line;
            // readLine strips line breaks, so the JSON text is joined into one line before
            // parsing.
            while((line=br.readLine()) != null) {
                result.append(line);
            }
        }
        catch (IOException e)
        { e.printStackTrace(); }
        conn.disconnect();
        try
        {
            jArray = new JSONArray(result.toString());
            // A fresh list is started for each run. If a later entry fails to parse, the entries
            // added before it stay in the list and are returned.
            listado = new ArrayList<>();
            for(int i = 0; i < jArray.length(); i++)
            {
                listado.add(new DataOrdenCompra(jArray.getJSONObject(i).getInt(JSON_ID),
                        RecursosBIA.ConvertirStringCalendar(jArray.getJSONObject(i).getString(JSON_FECHA)+" 00:00"),
                        jArray.getJSONObject(i).getString(JSON_NUMERO),
                        jArray.getJSONObject(i).getDouble(JSON_SALDO),
                        jArray.getJSONObject(i).getString(JSON_UNIDADMEDIDA)));
            }
        }
        catch (JSONException e)
        { e.printStackTrace(); }
        catch (Exception ex)
        { ex.printStackTrace(); }
        return listado;
    }

    @Override
    protected void onPostExecute(ArrayList<DataOrdenCompra> result) {
        super.onPostExecute(result);
        Intent intent = new Intent(BR_DESCARGAORDENESCOMPRA);
        // You can also include some extra data.
        if (result.size()>0) {
            intent.putExtra(BRKEY_RESULTADO, BRRESULTADOOK);
            Bundle bundle = new Bundle();
            // The list is stored as a Serializable inside a Bundle. Receivers must call
            // getBundleExtra(BRKEY_ORDENESCOMPRA) and then getSerializable with the same key.
            bundle.putSerializable(BRKEY_ORDENESCOMPRA, result);
            intent.putExtra(BRKEY_ORDENESCOMPRA, bundle);
        }
        else { intent.putExtra(BRKEY_RESULTADO, BRRESULTADOERROR); }
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intent);
    }
}
