/*
 * Fetches, for one article, the DataPaniol records returned by the panol_articulo endpoint and
 * broadcasts them inside the app. The constructor chooses the local or remote host via
 * RecursosBIA.isWifiAASA and adds the idarticulo query parameter. doInBackground performs a GET,
 * reads the body, parses a JSON array and builds one DataPaniol per object. It takes the quantity
 * from "stock" when that key is present and from "cantidad" otherwise. onPostExecute sends
 * BR_DESCARGAPANIOLES with the result flag and the article id in both outcomes, and adds the list
 * only on success.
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

class ATDescargaPanoles extends AsyncTask<String, Integer, ArrayList<DataPaniol>> {

    private static final String URLLOCALPANOL = "http://192.168.1.3/cargaweb/panol_articulo.php";
    private static final String URLREMOTAPANOL = "http://remote-host.example:8006/cargaweb/panol_articulo.php";
    public static final String BR_DESCARGAPANIOLES = "PANIOLESMATERIAL";
    public static final String BR_DESCARGAPANIOLESACTUAL = "PANIOLESMATERIALACTUAL";
    public static final String BRKEY_RESULTADO  = "resultado";
    public static final String BRKEY_PANIOLES = "PANIOLES";
    public static final String BRKEY_ARTICULO = "ARTICULO";
    /**
     * These are the result flags sent under BRKEY_RESULTADO, with the error value defined as the
     * negation of the OK value.
     */
    public static final boolean BRRESULTADOOK  = true;
    public static final boolean BRRESULTADOERROR  = !BRRESULTADOOK;
    /**
     * Every object needs codigo, codigoPanol and descripcion, plus either stock or cantidad.
     * Otherwise a getter throws and the loop stops, keeping the entries already added.
     */
    private static final String JSON_PANIOLID="codigo";
    private static final String JSON_PANIOLCODIGO="codigoPanol";
    private static final String JSON_PANIOLDESCRIP="descripcion";
    private static final String JSON_PANIOLSTOCK="stock";
    private static final String JSON_PANIOLCANTIDAD="cantidad";

    private String          url;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";
    private JSONArray jArray;

    int idArticulo;
    private Context  Contexto;
    private StringBuilder result;


    ArrayList<DataPaniol>listadoPanioles=new ArrayList<>();

    public ATDescargaPanoles (Context contexto, int idArticulo) {
        Contexto = contexto;
        if (RecursosBIA.isWifiAASA(Contexto)) url=URLLOCALPANOL; else url=URLREMOTAPANOL;
        this.idArticulo = idArticulo;
        // The base URL here has no query string, so "?idarticulo=" is added in this line. For
        // example, id 7 gives "panol_articulo.php?idarticulo=7".
        url=url+"?idarticulo="+idArticulo;
    }

    @Override
    protected ArrayList<DataPaniol> doInBackground(String... strings) {
        // traigo los datos
        try    {
            Log.v("// BIA MOBILE //", "URL: "+url);
            URLObjeto = new URL(url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            // The 20-second limit applies only to establishing the connection, not to reading the
            // reply.
            conn.setConnectTimeout(20000);
            conn.connect();
        }    catch (IOException e) { e.printStackTrace();  }
        try
        {
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            // Lines are appended without separators, which a JSON array parses the same way.
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            result = new StringBuilder();
            String line;
            while((line=br.readLine()) != null) result.append(line);
        }
        catch (IOException e) { e.printStackTrace(); }
        conn.disconnect();
        try     {
            jArray = new JSONArray(result.toString());
            // The list is reset before parsing, so a failed parse returns an empty list or only
            // the entries read before the failure.
            listadoPanioles=new ArrayList<>();
            for(int i = 0; i < jArray.length(); i++)  {
                // has() picks the quantity field for each object separately. An object with
                // "stock":5.0 yields 5.0, while an object without stock uses its cantidad value,
                // so one reply may mix both shapes.
                if (jArray.getJSONObject(i).has(JSON_PANIOLSTOCK)) {
                    listadoPanioles.add(new DataPaniol(jArray.getJSONObject(i).getInt(JSON_PANIOLID),
                            jArray.getJSONObject(i).getString(JSON_PANIOLCODIGO),
                            jArray.getJSONObject(i).getString(JSON_PANIOLDESCRIP),
                            jArray.getJSONObject(i).getDouble(JSON_PANIOLSTOCK)));
                }
                else {
                    listadoPanioles.add(new DataPaniol(jArray.getJSONObject(i).getInt(JSON_PANIOLID),
                            jArray.getJSONObject(i).getString(JSON_PANIOLCODIGO),
                            jArray.getJSONObject(i).getString(JSON_PANIOLDESCRIP),
                            jArray.getJSONObject(i).getDouble(JSON_PANIOLCANTIDAD)));
                }
            }
        }
        catch (JSONException e)  { e.printStackTrace(); }
        catch (Exception ex)  { ex.printStackTrace(); }
        // Returns whatever was collected, which is empty if nothing could be parsed.
        return listadoPanioles;
    }

    @Override
    protected void onPostExecute(ArrayList<DataPaniol> result) {
        super.onPostExecute(result);
        Intent intent = new Intent(BR_DESCARGAPANIOLES);
        // You can also include some extra data.
        if (result.size()>0) {
            intent.putExtra(BRKEY_RESULTADO, BRRESULTADOOK);
            // The article id lets a receiver match the reply to its request when downloads for
            // several articles are running.
            intent.putExtra(BRKEY_ARTICULO, idArticulo);
            Bundle bundle= new Bundle();
            bundle.putSerializable(BRKEY_PANIOLES,result);
            intent.putExtra(BRKEY_PANIOLES,bundle);
            Log.v("// BIA MOBILE //", "ASYNC PANIOLES -> Retornando Panioles");
        }
        else {
            // The id is sent on failure too, so a receiver can still tell which article got no
            // data.
            intent.putExtra(BRKEY_ARTICULO, idArticulo);
            intent.putExtra(BRKEY_RESULTADO, BRRESULTADOERROR);
        }   //no se pudieron descargar los panoles.
        // LocalBroadcastManager delivers only within this app process, and receivers must be
        // registered for BR_DESCARGAPANIOLES to get the reply.
        LocalBroadcastManager.getInstance(Contexto).sendBroadcast(intent);
    }
}
