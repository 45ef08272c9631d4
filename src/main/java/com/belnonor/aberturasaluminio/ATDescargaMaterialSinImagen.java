/*
 * Fetches one article by id from the web server without an image, fills a DataMaterial from the
 * first object of the JSON array and broadcasts the outcome inside the app. The constructor picks
 * the server from the Wi-Fi check. doInBackground connects, reads the body into result and parses
 * it, returning null on any failure. onPostExecute, on the main thread, sends the result flag and,
 * on success, the article fields.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase descarga el material, sin imagen, desde el servidor web
 * y avisa el resultado por broadcast.
 */
public class ATDescargaMaterialSinImagen extends AsyncTask<Void, Void, DataMaterial> {
    /**
     * This action string equals the one in ATDescargaImagenMaterial, so a receiver registered for
     * it gets the broadcasts of both tasks.
     */
    public final static String BR_DESCARGAMATERIALSINIMAGEN = "IMAGENMATERIAL";
    private final static String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_sin_imagen.php?idarticulo=";
    private final static String URLREMOTA = "http://inventario.example:8006/cargaweb/articulo_sin_imagen.php?idarticulo=";
    //Las keys para obtener los datos del intent
    public final static String BRKEY_RESULTADO = "resultado";
    public final static String BRKEY_MATERIALCOMPLETO = "MATERIALCOMPLETO";
    public final static String BRKEY_IMAGENDRAWABLE = "IMAGEN";

    /**
     * Values stored under BRKEY_RESULTADO: false when doInBackground returned null, true when the
     * article was parsed.
     */
    public final static boolean BRRESULTADOERROR = false;
    public final static boolean BRRESULTADOOK = true;
    private final static String JSON_DESCRIPCION = "descripcion";
    private final static String JSON_RUBRO = "rubro";
    private final static String JSON_CODINTERNO = "codigo";
    private final static String JSON_ESTADO = "estado";
    private final static String JSON_STOCKMIN = "sm";
    private final static String JSON_STOCKPP = "pp";
    private final static String JSON_STOCKDESEADO = "sd";
    /**
     * Here the type comes from the "tipo" key, whereas the image download reads it from
     * "devolucion".
     */
    private final static String JSON_TIPO = "tipo";


    private HttpURLConnection conn;
    private URL URLObjeto;

    private String charset = "UTF-8";
    private String url;

    private JSONArray jArray;
    private StringBuilder result;
    private byte[] decodedString;
    private int idArticulo;
    private Context Contexto;
    /**
     * Set only by a successful parse; onPostExecute uses it in the non-null case, where it is the
     * same object as its parameter.
     */
    DataMaterial dataMaterial;
    /**
     * Constructor de la clase.
     */
    public ATDescargaMaterialSinImagen(Context _Contexto, int _idArticulo) {
        Contexto = _Contexto;
        idArticulo = _idArticulo;
        // The address is fixed at construction; later network changes do not affect this task.
        if (RecursosBIA.isWifiAASA(Contexto)) {
            url = URLLOCAL;
        } else
            url = URLREMOTA;
    }

    @Override
    protected DataMaterial doInBackground(Void... params) {
        try {
            // The id is appended as decimal text, e.g. id 42 ends the query with idarticulo=42.
            URLObjeto = new URL(url + idArticulo);
            Log.v("// BIA MOBILE //", "Buscar página:" + url +  idArticulo);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            // Only connecting is limited, to 20 seconds; reading the body has no timeout set here.
            conn.setConnectTimeout(20000);
            conn.connect();
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Leer
        try {
            //Obtener el resultado como inputstream
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            result = new StringBuilder();
            String line;
            // Line breaks are dropped, so the whole response becomes one string before parsing.
            while( (line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch(IOException e ) {
            e.printStackTrace();
        }
        conn.disconnect();
        try {
            Log.v("// BIA MOBILE //", "Resultados de la busqueda:" + result.toString());
            //Crear un arrayjson a partir del resultado
            JSONArray jsonarray = new JSONArray(result.toString());
            // Only the first element is read; an empty array throws JSONException and the task
            // returns null.
            JSONObject objetoJson = jsonarray.getJSONObject(0);
            dataMaterial = new DataMaterial();
            dataMaterial.setIdArticulo(idArticulo);
            dataMaterial.setDescripcion(objetoJson.getString(JSON_DESCRIPCION));
            dataMaterial.setCodigoInterno(objetoJson.getString(JSON_CODINTERNO));
            dataMaterial.setRubro(objetoJson.getString(JSON_RUBRO));
            dataMaterial.setEstado(objetoJson.getInt(JSON_ESTADO));
            dataMaterial.setStockmin(objetoJson.getDouble(JSON_STOCKMIN));
            dataMaterial.setStockpp(objetoJson.getDouble(JSON_STOCKPP));
            dataMaterial.setStockdeseado(objetoJson.getDouble(JSON_STOCKDESEADO));
            // getInt and getDouble throw when a key is missing or not numeric, so every key read
            // above is required for a non-null result.
            dataMaterial.setTipo(objetoJson.getInt(JSON_TIPO));

            return dataMaterial;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // retornar null
        return null;
    }

    @Override
    protected void onPostExecute(DataMaterial result) {
        super.onPostExecute(result);
        Intent intBroadcast = new Intent(BR_DESCARGAMATERIALSINIMAGEN);
        // On failure only the false flag is sent; on success the intent returned by crearIntent,
        // carrying the article, replaces the one built here.
        if (result == null) {
            intBroadcast.putExtra(BRKEY_RESULTADO, BRRESULTADOERROR);
        } else {
            intBroadcast.putExtra(BRKEY_RESULTADO, BRRESULTADOOK);
            intBroadcast = dataMaterial.crearIntent(intBroadcast);
        }
        LocalBroadcastManager.getInstance(Contexto).sendBroadcast(intBroadcast);
    }
}
