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

import org.json.JSONArray;

class ATDescargaMaterialPorPanoles extends AsyncTask<String, String, Void> {

    private final static String URLLOCALPANOL = "http://192.168.1.3/cargaweb/articulo_panol.php";
    private final static String URLREMOTAPANOL = "http://inventario.example:8006/cargaweb/articulo_panol.php";

    private HttpURLConnection conn;
    private URL URLObjeto;

    private String charset = "UTF-8";
    private String url;

    private JSONArray jArray;
    private StringBuilder result;

    private Context contexto;

    public ATDescargaMaterialPorPanoles(Context _contexto, int _idPanol) {
        contexto = _contexto;
        if (RecursosBIA.isWifiAASA(contexto)) {
            //Si estamos dentro del wifi de la empresa, entonces la direccion es IP
            url = URLLOCALPANOL;
        } else
            url = URLREMOTAPANOL;
        url += "?idpanol=" + _idPanol + "&pagina=";
        Log.v("// BIA MOBILE //", "URL " + url);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            if (params.length == 1) {
                //Si solo se recibe un argumento, si es numero, se recibe la pg, si
                //es un string se busca por descripcion desde la pagina 0
                boolean esNumero = true;
                try {
                    Integer.valueOf(params[0]);
                } catch (NumberFormatException e) {
                    esNumero = false;
                }
                if (!esNumero) {
                    //Si llego hasta aca es porque el argumento NO es numerico
                    url += "0&descripcion=" + URLEncoder.encode(params[0], charset);
                } else {
                    //Entonces es la descarga paginada, o sea, la pg
                    url += params[0];
                }
            } else {
                //Si son dos argumentos, entonces son pg y descripcion
                url += URLEncoder.encode(params[0], charset) + "&descripcion=" + URLEncoder.encode(params[1], charset);
            }
            Log.v("// BIA MOBILE //", "Descargando: " + url);
            URLObjeto = new URL(url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            conn.setConnectTimeout(20000);
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Leer el JSON desde la conexion
        try {
            //Obtener el resultado como inputstream
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intBroadCast = new Intent("INTENT_MATERIAL_PANIOL_ITEM");
        //Si no se pudo leer la respuesta, el broadcast va sin el JSON.
        if (result != null) {
            intBroadCast.putExtra("JSON", result.toString());
        }
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intBroadCast);
    }
}
