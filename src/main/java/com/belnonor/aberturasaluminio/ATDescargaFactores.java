package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

class ATDescargaFactores extends AsyncTask <String , Integer, ArrayList<DataUnidadMedida>> {

    public static final String BR_DESCARGAFACTORES = "FACTORESMATERIAL";
    public static final String BRKEY_FACTORES = "FACTORES";
    public static final String BRKEY_RESULTADO = "resultado";
    public static final boolean BRRESULTADOOK = true;
    public static final boolean BRRESULTADOERROR = false;

    /*
        Codigos JSON unidad factores
     */
    private static final String JSON_UNIDADCODIGO = "codigo";
    private static final String JSON_UNIDADDESCRIPCION = "descripcion";
    private static final String JSON_UNIDADFACTOR = "factor";
    private static final String JSON_UNIDADPREDETERMINADA = "stock_minimo";
    private String url;
    private static final String URLLOCALUNIDADES = "http://192.168.1.3/cargaweb/articulo_unidad_medida.php?id=";
    private static final String URLREMOTAUNIDADES = "http://servidor-app.example:8006/cargaweb/articulo_unidad_medida.php?id=";
    private Context Contexto;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String charset = "UTF-8";
    private StringBuilder result;
    private JSONArray jArray;
    int idArticulo;

    public ATDescargaFactores(Context context, int _idArticulo){

        //Defino la ruta segun la red
        Contexto = context;

        if(RecursosBIA.isWifiAASA(Contexto)){
            url = URLLOCALUNIDADES;
        }else{
            url = URLREMOTAUNIDADES;
        }

        idArticulo = _idArticulo;
        url += idArticulo;
    }

    protected ArrayList<DataUnidadMedida> doInBackground(String... params) {


        //Lista que se devolverá al final.
        ArrayList<DataUnidadMedida> listaUnidadesMedida = new ArrayList<>();

        //Buscar en la página los factores
        //Obtener Json.
        try {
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

        //Recibir datos
        try {
            JSONArray jArray = new JSONArray(result.toString());

            //Recorrer lista con las unidades de medida del material que devolvió
            for (int i = 0; i < jArray.length(); i++) {
                boolean bboolPredeterminada;

                //Convertir texto a boolean (es 1 = predeterminada, 0 = NO predeterminada)
                String sPred = jArray.getJSONObject(i).getString(JSON_UNIDADPREDETERMINADA);//stock_minimo

                if(sPred.equals("0")) {
                    bboolPredeterminada = false;
                }else{
                    bboolPredeterminada = true;
                }

                //Ingresar a la lista
                listaUnidadesMedida.add(new DataUnidadMedida(
                        jArray.getJSONObject(i).getInt(JSON_UNIDADCODIGO),
                        jArray.getJSONObject(i).getString(JSON_UNIDADDESCRIPCION),
                        jArray.getJSONObject(i).getDouble(JSON_UNIDADFACTOR),
                        bboolPredeterminada));

                Log.v("// BIA MOBILE //","Unidad de medida agregada, es predeterm: "+bboolPredeterminada);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }//Error de nivel base
        catch (Exception e) {
            e.printStackTrace();
        }

        return listaUnidadesMedida;
    }

    @Override
    protected void onPostExecute(ArrayList<DataUnidadMedida> resultado) {
        super.onPostExecute(resultado);

        //Enviar la información a la activity
        Intent resultadoDescarga = new Intent(BR_DESCARGAFACTORES);

        //Guardar el mensaje en el intent
        if(resultado.size() > 0){
            //Guardar Booleano de búsqueda, TRUE okey, FALSE error.
            resultadoDescarga.putExtra(BRKEY_RESULTADO, BRRESULTADOOK);
            //Guardar la lista con los factores
            Bundle packageListaFact = new Bundle();
            packageListaFact.putSerializable(BRKEY_FACTORES, resultado);
            resultadoDescarga.putExtra(BRKEY_FACTORES, packageListaFact);
        }else{
            resultadoDescarga.putExtra(BRKEY_RESULTADO, BRRESULTADOERROR);
        }

        //Enviar intent
        LocalBroadcastManager.getInstance(Contexto).sendBroadcast(resultadoDescarga);
    }
}
