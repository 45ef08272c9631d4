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

import org.json.JSONException;
import org.json.JSONObject;

public class ATDescargaCantArtEstado extends AsyncTask{

    public static final String BR_CANTIDADMATERIALES = "CANTIDADMATERIALES";
    public static final String PARAM_SINEST = "sin_estado";
    public static final String PARAM_PREET = "preetiquetados";
    public static final String PARAM_ETIQ = "etiquetados";
    public static final String PARAM_INVEN = "inventariados";

    private String url;
    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulos_estado_cantidad.php";
    private static final String URLREMOTA = "http://servidor-app.example:8006/cargaweb/articulos_estado_cantidad.php";
    private Context contexto;
    private URL URLObjeto;
    private HttpURLConnection conn;
    private String charset = "UTF-8";
    private StringBuilder result;
    private JSONObject jsonObj;
    private int sinestado, preetiq, etiq, invent;

    public ATDescargaCantArtEstado(Context _contexto){

        contexto = _contexto;

        //Defino la ruta segun la red
        if(RecursosBIA.isWifiAASA(contexto)){
            url=URLLOCAL;//LOCAL
        }else{
            url=URLREMOTA;//REMOTA
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {

        //Buscar en la página las cantidades por estado
        //Obtener Json.
        try {
            Log.v("// BIA MOBILE //","Descargando "+url);
            URLObjeto = new URL(url);
            // Abrir conexión por HttpURLConnection
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            // Definir el método de envio entre GET/POST
            conn.setRequestMethod("GET");
            //Definir forma de ACCESO
            conn.setRequestProperty("Accept-Charset", charset);
            //Definir tiempo de conexión en milisegundos (20 seg)
            conn.setConnectTimeout(20000);
            // Realizar la conexión a la URL
            conn.connect();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        //Recibir datos desde el server
        try {

            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());

            //Se utiliza el gestor de "Buffer y Reader" para recibir los datos entrantes
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            //Variable tipo String para cargar cada renglon recibido
            result = new StringBuilder();

            //String para almacenar el renglon actual
            String line;

            while ((line = reader.readLine()) != null)
            {
                //Se agrega el renglon al StringBuilder result
                //Se sigue leyendo el siguiente renglón
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cerrar conexión
        conn.disconnect();


        try {

            jsonObj = new JSONObject(result.toString());
            sinestado = jsonObj.getInt(PARAM_SINEST);
            preetiq = jsonObj.getInt(PARAM_PREET);
            etiq = jsonObj.getInt(PARAM_ETIQ);
            invent = jsonObj.getInt(PARAM_INVEN);

        } catch (JSONException e) {
            e.printStackTrace();
        }//Error de nivel base
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        Intent cantidadMateriales = new Intent(BR_CANTIDADMATERIALES);

        cantidadMateriales.putExtra(PARAM_SINEST, sinestado);
        cantidadMateriales.putExtra(PARAM_PREET, preetiq);
        cantidadMateriales.putExtra(PARAM_ETIQ, etiq);
        cantidadMateriales.putExtra(PARAM_INVEN, invent);

        LocalBroadcastManager.getInstance(contexto).sendBroadcast(cantidadMateriales);

    }
}
