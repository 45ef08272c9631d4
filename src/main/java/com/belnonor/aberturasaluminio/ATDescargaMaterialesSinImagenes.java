/*
 * Downloads the articles of one pañol id with their stock and unit of measure and builds a
 * DataMaterial per element of the JSON array. It broadcasts the list together with a flag that is
 * true only when the response was read and fully parsed. The pañol id is fixed into the address by
 * the constructor. doInBackground connects, reads and parses. onPostExecute logs each description
 * and sends both extras.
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Esta clase descarga los materiales de un pañol, con su stock y unidad
 * de medida, desde el servidor web y los envia por broadcast, con el resultado de la descarga.
 */
public class ATDescargaMaterialesSinImagenes extends AsyncTask<String, Integer, ArrayList<DataMaterial>> {
    public final static String BR_DESCARGAMATERIALES = "BRMATERIALES";
    private final static String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_panol_prueba.php?idpanol=";
    private final static String URLREMOTA = "http://inventario.example:8006/cargaweb/articulo_panol_prueba.php?idpanol=";
    /**
     * Extra keys of the broadcast: the list under ARRAYMATERIALES and the descargaOk flag under
     * resultado.
     */
    public final static String BRKEY_DESCARGAMATERIALES = "ARRAYMATERIALES";
    public final static String BRKEY_RESULTADO = "resultado";

    private final static String JSON_DESCRIPCION = "descripcion";
    private final static String JSON_CODIGOINTERNO = "codigoInterno";
    private final static String JSON_CODIGO = "codigo";
    private final static String JSON_ESTADO = "estado";
    private final static String JSON_UM = "unidadMedida";
    private final static String JSON_STOCK = "stock";

    private HttpURLConnection conn;
    private URL URLObjeto;

    private String charset = "UTF-8";
    private String url;

    private JSONArray jArray;
    private StringBuilder result;
    private Context contexto;
    //Solo es verdadero si se leyo y se interpreto la respuesta del servidor.
    private boolean descargaOk;

    /**
     * Constructor de la clase.
     */
    public ATDescargaMaterialesSinImagenes(Context _contexto, int _idPanol) {
        contexto = _contexto;
        if (RecursosBIA.isWifiAASA(contexto))
            url = URLLOCAL;
        else url = URLREMOTA;
        // The id follows idpanol= directly, e.g. pañol 7 ends the address with idpanol=7; the
        // address is built once, so the task always queries the pañol given here.
        url += _idPanol;
    }

    @Override
    protected ArrayList<DataMaterial> doInBackground(String... params) {
        // This list is replaced only by another new list, never by null, so onPostExecute can call
        // size without a null check.
        ArrayList<DataMaterial> data = new ArrayList<>();
        try {
            Log.v("// BIA MOBILE //", "Descargando " + url);
            URLObjeto = new URL(url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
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
            // If parsing stops partway, the elements added so far stay in the list and are still
            // broadcast, with descargaOk left false.
            data = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                // Each element gets its own new lists for quantities and unit descriptions, which
                // receive exactly one stock value and one unit text just below.
                DataMaterial elemento = new DataMaterial(null,
                       jsonarray.getJSONObject(i).getInt(JSON_CODIGO),
                       jsonarray.getJSONObject(i).getString(JSON_DESCRIPCION),
                       jsonarray.getJSONObject(i).getString(JSON_CODIGOINTERNO),
                       jsonarray.getJSONObject(i).getInt(JSON_ESTADO),
                       new ArrayList<Integer>(), null, "", new ArrayList<String>(), null, 0);
                elemento.getCantidades().add(jsonarray.getJSONObject(i).getInt(JSON_STOCK));
                elemento.getUmdesc().add(jsonarray.getJSONObject(i).getString(JSON_UM));
                data.add(elemento);
            }
            // Set only after every element was parsed; any exception above leaves it at its
            // default false.
            descargaOk = true;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected void onPostExecute(ArrayList<DataMaterial> result) {
        super.onPostExecute(result);
        // result is the list returned by doInBackground, so it is not null here even after a
        // failed download.
        for (int i = 0; i < result.size(); i++)
            Log.v("// BIA MOBILE //", "Material descargado: " + result.get(i).getDescripcion());
        Intent intBradCast = new Intent(BR_DESCARGAMATERIALES);
        intBradCast.putExtra(BRKEY_DESCARGAMATERIALES, result);
        // Receivers should rely on this flag rather than on the list, since a failure still sends
        // an empty or partial list.
        intBradCast.putExtra(BRKEY_RESULTADO, descargaOk);
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intBradCast);
    }
}
