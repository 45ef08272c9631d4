/*
 * Reports a deleted visit id to the remote server and, when the reply names a non-zero id, calls
 * DBVisitasBorradas.Sincronizar with it. The id comes in as the first execute argument, as a
 * string, and 0 skips the request entirely. The task always contacts the fixed remote URL, ignores
 * the local/remote choice the download tasks make, and broadcasts nothing.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ATUploaderEliminaVisitas extends AsyncTask <String, Void, Void> {
    private static final String URL = "http://remote-host.example:8006/estadisticas/querybloques/app_visita_eliminar.php?";
    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";
    private JSONArray jArray;

    private Context Contexto;
    private StringBuilder result;

    public ATUploaderEliminaVisitas(Context context ) {
        Contexto=context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Only strings[0] is used, and a non-numeric value makes Integer.valueOf throw
        // NumberFormatException. For example, "8" produces a request ending in "codigo=8".
        int id=Integer.valueOf(strings[0]);
        if (id == 0) return null;
        try {
            URLObjeto = new URL(URL+"codigo="+String.valueOf(id));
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
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            result = new StringBuilder();
            String line;
            while((line=br.readLine()) != null) {
                result.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace(); }
        //ya me subí el dato y no puedo hacer más que borrar el id si lo hubo...
        conn.disconnect();
        // SIN RESPUESTA DEL SERVIDOR
        if (result == null) {
            return null;
        }
        try {
            JSONObject jObject = new JSONObject(result.toString());
            // The id is overwritten with the id the server returns. {"id":8} synchronizes visit 8,
            // while {"id":0} stops without touching the local database.
            id = jObject.getInt("id");
            if (id==0)   return null;
            DBVisitasBorradas dbVisitasBorradas = new DBVisitasBorradas(Contexto);
            dbVisitasBorradas.Sincronizar(id);
        }catch (JSONException e) {
            // A reply that is not a JSON object with an integer "id" lands here, and nothing is
            // synchronized.
            e.printStackTrace();
        }
        return null;

    }
}
