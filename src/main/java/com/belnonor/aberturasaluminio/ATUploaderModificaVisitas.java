/*
 * Uploads an edited visit as a GET request in the background. When the server's JSON reply carries
 * a nonzero "id", it passes the local id to DBVisita.RegistraSincronizacion. The first argument is
 * the query string appended to the endpoint, and the second is the local id as a decimal string. A
 * zero local id only logs a message and returns. The response body is collected line by line into
 * result and parsed as is. Caught I/O and JSON exceptions are printed rather than rethrown, and
 * they leave the database untouched.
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
import org.json.JSONException;
import org.json.JSONObject;

class ATUploaderModificaVisitas extends AsyncTask<String, Void, Void> {

    /**
     * The endpoint ends in "?", and the caller's query string is appended verbatim without
     * encoding.
     */
    private static final String URL="http://server.example:8006/estadisticas/querybloques/app_visita_edicion.php?";

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String charset = "UTF-8";

    /**
     * Null until the response stream opens, so a null value after the read step means no reply was
     * obtained.
     */
    private StringBuilder result;
    private JSONArray jArray;

    private Context Contexto;
// ---------------------------------------------------------------------------------------------------------------------------------------------------------
// CONSTRUCTOR DE CLASE
// ---------------------------------------------------------------------------------------------------------------------------------------------------------

    public ATUploaderModificaVisitas(Context Contexto)
    {
        this.Contexto=Contexto;
    }


// ---------------------------------------------------------------------------------------------------------------------------------------------------------
// SUBE LA INFORMACION AL SERVIDOR
// ---------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected Void doInBackground(String... parametros) {
        String Valores = parametros[0];
        // A non-numeric second argument throws NumberFormatException, which is not caught here.
        int IdLocal=Integer.valueOf(parametros[1]);

        if ( IdLocal == 0 ) {
            // Without a local id there is no row to mark, so the upload is not attempted.
            Log.v("// SYNC SERVICE//","Se necesita el idlocal para realizar la sincronizacion");
            return null;
        } else {
            // SUBO LA INFORMACION A LA WEB
            try {
                URLObjeto = new URL(URL + Valores );
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                // Bounds only the connect phase to 20 seconds; reading is not limited here.
                conn.setConnectTimeout(20000);
                conn.connect();
            } catch (IOException e) {
                // Error de conexion - No hay señal de datos
                e.printStackTrace();
            }

            // OBTENGO LA RESPUESTA DE LA WEB
            try {
                BufferedInputStream inet = new BufferedInputStream(conn.getInputStream());
                BufferedReader bb = new BufferedReader(new InputStreamReader(inet));
                String inicio;
                result = new StringBuilder();
                while ((inicio = bb.readLine()) != null) {
                    // Lines are appended without separators, so a multi-line JSON reply becomes
                    // one string.
                    result.append(inicio);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // CIERRO CONEXION
            conn.disconnect();

            // SIN RESPUESTA DE LA WEB
            if (result == null) {
                // The builder is created only after getInputStream succeeds, so a connection
                // failure or HTTP error status ends the task here.
                return null;
            }

            // PROCESO LA RESPUESTA SI EL ID==0 ENTONCES NO SE SINCRONIZO BIEN O HUBO UN ERROR
            try {
                // Unlike the contact-edit uploader, the body is parsed without removing non-ASCII
                // characters. A body that is not a JSON object or lacks "id" ends in the catch
                // below.
                JSONObject JSONInternet = new JSONObject(result.toString());

                if ( JSONInternet.getInt("id") == 0 )
                {
                    // No actualizo nada
                }else
                {
                    // Reached only for a nonzero id; zero means the edit was not accepted and the
                    // row stays pending.
                    new DBVisita(Contexto).RegistraSincronizacion(IdLocal);
                }

            } catch (JSONException e) {
                // No recibio nada el JSON
                e.printStackTrace();
            }
        }
        // Always null; callers learn the outcome only from the database.
        return null;
    }

}
