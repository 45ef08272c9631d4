/*
 * Asks the web server for the articles matching a description text and builds one DataMaterial per
 * element of the JSON array, with code, description, internal code and state. The list is then
 * broadcast inside the app. The search text comes from the constructor, not from the arguments to
 * execute. doInBackground connects, reads the body and parses every element. onPostExecute logs
 * each name and sends the list, or null when the response could not be read or parsed.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Esta clase descarga los materiales filtrados por descripcion desde
 * el servidor web y los envia por broadcast.
 */
public class ATDescargaMateriales extends AsyncTask<String, Integer, ArrayList<DataMaterial>> {
    public final static String BR_DESCARGAMATERIAL = "BRMATERIAL";
    private final static String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_filtrar.php?descripcion=";
    private final static String URLREMOTA = "http://inventario.example:8006/cargaweb/articulo_filtrar.php?descripcion=";
    /**
     * Extra key under which the list travels; on failure the value stored under it is null.
     */
    public final static String BRKEY_DESCARGAMATERIAL = "ArrayMateriales";

    private final static String JSON_DESCRIPCION = "descripcion";
    private final static String JSON_CODIGOINTERNO = "codigoInterno";
    private final static String JSON_RUBRO = "rubro";
    private final static String JSON_CODIGO = "codigo";
    private final static String JSON_ESTADO = "estado";

    private HttpURLConnection conn;
    private URL URLObjeto;

    private String charset = "UTF-8";
    private String url, descripcion;

    private JSONArray jArray;
    private StringBuilder result;
    private Context contexto;

    /**
     * Constructor de la clase.
     */
    public ATDescargaMateriales(Context _contexto, String _descripcion) {
        contexto = _contexto;
        descripcion = _descripcion;
        // The server is chosen once here; later network changes do not affect this task.
        if (RecursosBIA.isWifiAASA(contexto))
            url = URLLOCAL;
        else url = URLREMOTA;
    }

    @Override
    protected ArrayList<DataMaterial> doInBackground(String... params) {
        ArrayList<DataMaterial> data = new ArrayList<>();
        try {
            Log.v("// BIA MOBILE //", "Descargando " + url + descripcion);
            // The text is URL-encoded before being appended, e.g. "perfil 20" becomes perfil+20,
            // while the log line above shows it unencoded.
            URLObjeto = new URL(url + URLEncoder.encode(descripcion, charset));
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            // Only connecting is limited, to 20 seconds; reading has no timeout set here.
            conn.setConnectTimeout(20000);
            conn.connect();
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Leer el JSON desde la conexion
        try {
            //Obtener el resultado como inputstream
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            result = new StringBuilder();
            String line;
            while( (line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch(IOException e ) {
            e.printStackTrace();
        }

        conn.disconnect();
        try {
            //Crear un arrayjson a partir del resultado
            JSONArray jsonarray = new JSONArray(result.toString());
            // The list starts empty again here. Each element reads only the keys codigo,
            // descripcion, codigoInterno and estado, and the remaining constructor arguments are
            // null, an empty string or 0.
            data = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                data.add(new DataMaterial(null,
                        jsonarray.getJSONObject(i).getInt(JSON_CODIGO),
                        jsonarray.getJSONObject(i).getString(JSON_DESCRIPCION),
                        jsonarray.getJSONObject(i).getString(JSON_CODIGOINTERNO),
                        jsonarray.getJSONObject(i).getInt(JSON_ESTADO),
                        null, null, "", null, null, 0));
            }

        } catch (JSONException e) {
            //Sin respuesta legible no hay resultado: se envia null, no una lista vacia o a medias
            e.printStackTrace();
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    @Override
    protected void onPostExecute(ArrayList<DataMaterial> result) {
        super.onPostExecute(result);
        // The null check in the loop condition lets a failed download skip logging and still reach
        // the broadcast.
        for (int i = 0; result != null && i < result.size(); i++)
            Log.v("// BIA MOBILE //", "Material descargado: " + result.get(i).getDescripcion());
        Intent intBradCast = new Intent(BR_DESCARGAMATERIAL);
        // The list goes in as a Serializable extra, and a null list is sent as null.
        intBradCast.putExtra(BRKEY_DESCARGAMATERIAL, result);
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intBradCast);
    }
}
