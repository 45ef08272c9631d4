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

class ATArticuloInventariar extends AsyncTask <String , Integer, String>{

    public static final String INTENTARTICULOINVENTARIADO = "articuloinventariado";

    /*
        Codigos JSON unidad factores
     */
    private static final String JSON_UNIDADCODIGO = "codigo";
    private static final String JSON_UNIDADDESCRIPCION = "descripcion";
    private static final String JSON_UNIDADFACTOR = "factor";
    private static final String JSON_UNIDADPREDETERMINADA = "stock_minimo";
    private String url;
    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_inventariar.php?id=";
    private static final String URLREMOTA = "http://servidor-app.example:8006/cargaweb/articulo_inventariar.php?id=";
    private Context Contexto;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String charset = "UTF-8";
    private StringBuilder result;
    private JSONArray jArray;
    int idArticulo;

    public ATArticuloInventariar(Context context, int _idArticulo, int _stockmin, int _stockPP, int _stockDeseado,
                                 int _paniol1, int _cantidad1, int _medida1,
                                 int _paniol2, int _cantidad2, int _medida2,
                                 int _paniol3, int _cantidad3, int _medida3,
                                 int _paniol4, int _cantidad4, int _medida4){

        Contexto = context;

        //Defino la ruta segun la red
        if(RecursosBIA.isWifiAASA(Contexto)){
            url = URLLOCAL;
        }else{
            url = URLREMOTA;
        }

        idArticulo = _idArticulo;
        url += idArticulo;
        if (_cantidad1 > 0) {
            url += "&p1=" + _paniol1 + "&c1=" + _cantidad1 + "&um1=" + _medida1;
        }else{
            url += "&p1=0&c1=0&um1=0";
        }
        if (_cantidad2 > 0) {
            url += "&p2=" + _paniol2 + "&c2=" + _cantidad2 + "&um2=" + _medida2;
        }else{
            url += "&p2=0&c2=0&um2=0";
        }
        if (_cantidad3 > 0) {
            url += "&p3=" + _paniol3 + "&c3=" + _cantidad3 + "&um3=" + _medida3;
        }else{
            url += "&p3=0&c3=0&um3=0";
        }
        if (_cantidad4 > 0) {
            url += "&p4=" + _paniol4 + "&c4=" + _cantidad4 + "&um4=" + _medida4;
        }else{
            url += "&p4=0&c4=0&um4=0";
        }
        url += "&sm=" + _stockmin + "&pp=" + _stockPP + "&sd=" + _stockDeseado;
    }

    protected String doInBackground(String... params) {

        ArrayList<DataUnidadMedida> listaUnidadesMedida = new ArrayList<>();

        //Enviar a la página el inventario del artículo
        //Obtener respuesta.
        try {
            URLObjeto = new URL(url);
            Log.v("// BIA MOBILE //", "Buscar página:"+url);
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

        //Se obtiene el string de la variable buffer con la respuesta (vacío si falló la descarga)
        return result != null ? result.toString() : "";
    }

    @Override
    protected void onPostExecute(String resultado) {
        super.onPostExecute(resultado);

        //Enviar la información a la activity
        Intent resultadoDescarga = new Intent(INTENTARTICULOINVENTARIADO);

        //Guardar el mensaje en el bundle
        resultadoDescarga.putExtra("mensaje", resultado);

        //Enviar bundle
        LocalBroadcastManager.getInstance(Contexto).sendBroadcast(resultadoDescarga);
    }
}
