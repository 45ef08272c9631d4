/*
 * Calls the articulo_preetiquetar endpoint for one article and forwards the server's raw reply
 * text to the app by local broadcast. The constructor selects the local or remote endpoint with
 * RecursosBIA.isWifiAASA and appends the article id as the id parameter. doInBackground returns
 * the whole body as a string without parsing it. onPostExecute places that string under the
 * "mensaje" extra of an INTENTARTICULOPREETIQUETADO broadcast.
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

public class ATMaterialesPreEtiquetar extends AsyncTask<String, Integer, String> {

    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_preetiquetar.php?id=";
    private static final String URLREMOTA = "http://remote-host.example:8006/cargaweb/articulo_preetiquetar.php?id=";

    public static final String INTENTARTICULOPREETIQUETADO = "ArticuloPreeetiquetado";

    private String          url;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";
    private JSONArray jArray;

    int idArticulo;

    private Context contexto;
    private StringBuilder result;

    public ATMaterialesPreEtiquetar(Context contexto, int idArticulo) {
        this.idArticulo = idArticulo;
        this.contexto = contexto;
        if (RecursosBIA.isWifiAASA(this.contexto)) url=URLLOCAL; else url=URLREMOTA;
        this.idArticulo = idArticulo;
        // The id completes the query string. For example, id 42 gives
        // "articulo_preetiquetar.php?id=42".
        url=url+this.idArticulo;
    }

    @Override
    protected String doInBackground(String... strings) {
        // traigo los datos
        try    {
            URLObjeto = new URL(url);
            Log.v("// BIA MOBILE //","Buscar página:"+url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            conn.setConnectTimeout(20000);
            conn.connect();
        }    catch (IOException e)
        { e.printStackTrace();  }
        // The reply starts empty, so a failed request gives "" rather than a null result.
        result = new StringBuilder();
        try
        {
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            String line;
            while((line=br.readLine()) != null) {
                result.append(line);
            }

        }
        catch (IOException e)
        { e.printStackTrace(); }
        conn.disconnect();
        // Lines are joined without breaks. If reading stops with an IOException, the text read up
        // to that point is returned.
        return result.toString();
    }

    @Override
    protected void onPostExecute(String resultado) {
        super.onPostExecute(resultado);
        Intent intent = new Intent(INTENTARTICULOPREETIQUETADO);
        // "mensaje" is a literal key with no constant, so receivers must use exactly this string.
        // They receive "" when nothing was read.
        intent.putExtra("mensaje",resultado);
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intent);
    }

}
