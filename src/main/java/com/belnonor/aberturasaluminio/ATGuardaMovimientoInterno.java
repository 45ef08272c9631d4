/*
 * Sends one internal stock movement of an article, between an origin and a destination panol, to
 * the server as a GET request, then broadcasts whether the server accepted it. The constructor
 * encodes all five values as query parameters on the local or remote URL, chosen by
 * RecursosBIA.isWifiAASA. doInBackground counts the reply as successful only when its text
 * contains "exitosa". onPostExecute sends that boolean under BRKEYRESULTADO with the
 * IF_MOVIMIENTOINTERNO action.
 */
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

public class ATGuardaMovimientoInterno extends AsyncTask<Void, Void, Boolean> {
    public static final String IF_MOVIMIENTOINTERNO    = "IntentFilter_MovimientoInterno";
    private static final String URLLOCAL = "http://192.168.1.3/cargaweb/articulo_movimiento_interno_guardar.php?";
    private static final String URLREMOTA = "http://remote-host.example:8006/cargaweb/articulo_movimiento_interno_guardar.php?";

    /**
     * These are the parameter prefixes. The base URLs already end in "?", so the first prefix
     * follows it directly and the rest are joined with "&".
     */
    private static final String ID="articulo=";
    private static final String PANORG="panol_origen=";
    private static final String PANDST="panol_destino=";
    private static final String CANT="cantidad=";
    private static final String UM="unidad_medida=";

    public static final String BRKEYRESULTADO  = "resultado";

    private String          url;

    private URL URLObjeto;
    private HttpURLConnection conn;
    private String          charset = "UTF-8";


    Context contexto;
    private StringBuilder result;

    public ATGuardaMovimientoInterno(Context contexto, int idArticulo, int PanolOrigen, int PanolDestino, int Cantidad, int UnidadMedida) {
        this.contexto = contexto;
        if (RecursosBIA.isWifiAASA(this.contexto)) url=URLLOCAL; else url=URLREMOTA;
        // For example, article 12 moving from 3 to 7 with quantity 5 and unit 1 gives
        // "...guardar.php?articulo=12&panol_origen=3&panol_destino=7&cantidad=5&unidad_medida=1".
        // All values are ints, so nothing needs URL encoding.
        url=url+ID+idArticulo+"&"+PANORG+PanolOrigen+"&"+PANDST+PanolDestino+"&"+CANT+Cantidad+"&"+UM+UnidadMedida;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try    {
            URLObjeto = new URL(url);
            conn = (HttpURLConnection) URLObjeto.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", charset);
            conn.setConnectTimeout(20000);
            conn.connect();
        }    catch (IOException e) { e.printStackTrace();  }
        try
        {
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            result = new StringBuilder();
            String line;
            while((line=br.readLine()) != null) result.append(line);
        }
        catch (IOException e) { e.printStackTrace(); }
        conn.disconnect();
        // result stays null if reading failed before the builder was created, and that counts as
        // failure. Any reply that does not contain "exitosa" also returns false.
        return result != null && result.toString().contains("exitosa");
    }


    @Override
    protected void onPostExecute(Boolean resultado) {
        super.onPostExecute(resultado);
        Intent intent = new Intent(IF_MOVIMIENTOINTERNO);
        // The outcome is stored as a boolean extra, which receivers read with getBooleanExtra
        // under BRKEYRESULTADO.
        intent.putExtra(BRKEYRESULTADO,resultado);
        LocalBroadcastManager.getInstance(contexto).sendBroadcast(intent);
      }
}
