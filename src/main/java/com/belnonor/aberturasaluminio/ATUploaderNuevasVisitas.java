/*
 * Creates a visit on the server from a query string sent by GET. It then stores the id the server
 * assigns against the local row. The arguments are the query string and the local id as a decimal
 * string, and a zero local id ends the task at once. The reply body is joined into result and
 * parsed as a JSON object. A nonzero "id" is taken as the remote id and passed with the local one
 * to DBVisita.SincronizaID. A zero id or a caught I/O or JSON exception leaves the local row as it
 * was.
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

class ATUploaderNuevasVisitas extends AsyncTask<String, Void, Void> {

    /**
     * The endpoint ends in "?", so the first argument is concatenated directly as the query
     * string.
     */
    private static final String URL="http://server.example:8006/estadisticas/querybloques/app_visita_crear.php?";

    private URL URLObjeto;
    private HttpURLConnection conn = null;
    private String charset = "UTF-8";

    /**
     * Remains null unless the response stream opened, which the check after disconnect relies on.
     */
    private StringBuilder result;
    private JSONArray jArray;

    private Context Contexto;
// ---------------------------------------------------------------------------------------------------------------------------------------------------------
// CONSTRUCTOR DE CLASE
// ---------------------------------------------------------------------------------------------------------------------------------------------------------

    public ATUploaderNuevasVisitas(Context Contexto)
    {
        this.Contexto=Contexto;
    }


// ---------------------------------------------------------------------------------------------------------------------------------------------------------
// SUBE LA INFORMACION AL SERVIDOR
// ---------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected Void doInBackground(String... parametros) {
        String Valores = parametros[0];
        // NumberFormatException from a non-numeric id string is not caught by this method.
        int IdLocal=Integer.valueOf(parametros[1]);

        // A local id of zero gives no row to link, so no request is made.
        if ( IdLocal == 0 ) {
            return null;
        } else {
            try {
                // SUBO LOS DATO A LA WEB
                URLObjeto = new URL(URL + Valores );
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                // Only connecting is limited to 20000 ms; no read timeout is set.
                conn.setConnectTimeout(20000);
                conn.connect();
            } catch (IOException e) {
                // ERROR DE CONEXION NO TENGO INTERNET
                e.printStackTrace();
            }

            // OBTENGO EL JSON DESDE LA WEB
            try {
                BufferedInputStream inet = new BufferedInputStream(conn.getInputStream());
                BufferedReader bb = new BufferedReader(new InputStreamReader(inet));
                String inicio;
                result = new StringBuilder();
                while ((inicio = bb.readLine()) != null) {
                    // readLine strips line ends, so the reply is accumulated as a single line.
                    result.append(inicio);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // CIERRO CONEXION
            conn.disconnect();

            // SIN RESPUESTA DE LA WEB
            if (result == null) {
                // Reached when getInputStream failed, such as with no network or an HTTP error
                // status.
                return null;
            }

            try {
                // MARCO ID REMOTA COMO SINCRONIZADO
                JSONObject JSONInternet = new JSONObject(result.toString());
                // getInt also accepts a numeric string such as "42", and it throws JSONException
                // when the key is missing.
                int IdRemota=JSONInternet.getInt("id");

                if ( IdRemota != 0 )
                {
                    // For example, local id 3 and a reply of {"id":42} call SincronizaID(3, 42).
                    new DBVisita(Contexto).SincronizaID(IdLocal,IdRemota);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The task always yields null; its effect is the database update.
        return null;
    }

}
