package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

class ATDescargaEmpleados extends AsyncTask <Void, Void, Void> {

    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/empleados_app.php";
    private static final String URLREMOTA = "http://servidor-app.example:8006/cargaweb/empleados_app.php";
    String url;
    private Context contexto;

    public static final String BRDESCARGAEMPLEADO = "DESCARGAEMPLEADOS";
    public static final String RESULTADO = "RESULTADO";
    public static final String MENSAJE = "MENSAJE"; //Bundle message
    public static final int DESCARGAOK = 1;
    public static final int CARGAFOTOOK = 2;

    private URL urlObjeto;
    private HttpURLConnection conn;
    private String charset = "UTF-8";
    private StringBuilder result;
    private JSONArray jArray;

    public ATDescargaEmpleados(Context _contexto, int descIdEmpleado){

        contexto = _contexto;

        //Defino la ruta segun la red
        if(RecursosBIA.isWifiAASA(contexto)){
            url = URLLOCAL;
        }else{
            url = URLREMOTA;
        }

        //Si lo pasó, coloco el ID del empleado
        if(descIdEmpleado != 0){
            url = url + "?id=" + descIdEmpleado;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {


        //Obtener Json.
        try
        {
            urlObjeto = new URL(url);

            // Abrir conexión por HttpURLConnection
            conn = (HttpURLConnection) urlObjeto.openConnection();
            conn.setDoOutput(false);

            // Definir el método de envio entre GET/POST
            conn.setRequestMethod("GET");

            //Definir forma de ACCESO
            conn.setRequestProperty("Accept-Charset", charset);

            //Definir tiempo de conexión en milisegundos (20 seg)
            conn.setConnectTimeout(20000);

            // Realizar la conexión a la URL
            conn.connect();

        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }


        //Recibir datos desde el server
        try
        {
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
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Cerrar conexión
        conn.disconnect();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent resultadoDescarga = new Intent(BRDESCARGAEMPLEADO);

        //Guardar el mensaje en el bundle
        resultadoDescarga.putExtra(MENSAJE, DESCARGAOK);
        //Vacío si falló la descarga
        resultadoDescarga.putExtra(RESULTADO, result != null ? result.toString() : "");

        LocalBroadcastManager.getInstance(contexto).sendBroadcast(resultadoDescarga);
    }
}
