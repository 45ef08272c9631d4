/*
 * Sends an article id and an estado value to the articulo_devolucion endpoint with a GET request,
 * choosing the local or remote host through RecursosBIA.isWifiAASA. The reply body is read into
 * the result field and then left there. The task returns null, has no onPostExecute and sends no
 * broadcast, so callers get no outcome from it.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

class ATSetConDevolucion extends AsyncTask<Void, Void, Void> {
    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_devolucion.php?codigo=";
    private static final String URLREMOTA = "http://remote-host.example:8006/cargaweb/articulo_devolucion.php?codigo=";

    private String          url;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";
    private JSONArray jArray;

    int idArticulo;
    Context context;
    boolean conDevolucion;
    private Context  Contexto;
    private StringBuilder result;

    public ATSetConDevolucion(Context context, int idArticulo, int estado) {
        this.context = context;
        this.idArticulo=idArticulo;
        if (RecursosBIA.isWifiAASA(context)) url=URLLOCAL; else url=URLREMOTA;
        // For example, id 42 with estado 1 gives "articulo_devolucion.php?codigo=42&estado=1".
        // Both values are ints and are sent as-is.
        url=url+String.valueOf(idArticulo)+"&estado="+estado;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URLObjeto = new URL(url);
            Log.v("// BIA MOBILE //", "Buscar página:" + url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            conn.setConnectTimeout(20000);
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // HttpURLConnection.getInputStream throws IOException for HTTP status codes of 400 and
            // above, and that exception is caught below.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) result.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
        // The result type is Void, so null is the only possible return value.
        return null;
    }
}
