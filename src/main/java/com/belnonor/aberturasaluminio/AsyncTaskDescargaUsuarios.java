/*
 * Downloads the user list over HTTP on a background thread and saves each user through DBUsuario,
 * together with photo and permissions. doInBackground runs ParserUsuarios.buscarUsuariosHTTP and
 * turns any exception into a false result. onPostExecute shows a toast in both cases. Only on
 * success does it call RegistroActualizacion.Actualizar and broadcast UsuariosDescargados. The
 * date read from RegistroActualizacion goes to the server as the fecha parameter.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskDescargaUsuarios extends AsyncTask<String, Integer, Boolean> {

    Context Contexto;
    boolean primeraejecucion;

    public AsyncTaskDescargaUsuarios (Context Contexto, boolean primeraejecucion){
        this.Contexto = Contexto;
        this.primeraejecucion = primeraejecucion;
    }

    /**
     * Any exception ends the run with false, including the RuntimeException that wraps a JSON
     * error. Users inserted before the failure stay stored.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        try {
            ParserUsuarios parserUsuarios = new ParserUsuarios(Contexto);
            parserUsuarios.buscarUsuariosHTTP();
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        String mensaje;
        // Only a true result updates RegistroActualizacion and sends the UsuariosDescargados
        // broadcast.
        if (result == true) {
            RegistroActualizacion.Actualizar(Contexto);
            sendMessage();
            mensaje = "Finalizado correctamente.";
        }
        else mensaje = "Error: La actualización no finalizó correctamente.";

        Toast.makeText(Contexto, mensaje, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    /**
     * Sent through LocalBroadcastManager with no extras, so only receivers inside this app that
     * are registered for UsuariosDescargados get it.
     */
    private void sendMessage() {
        Intent intent = new Intent("UsuariosDescargados");
        LocalBroadcastManager.getInstance(Contexto).sendBroadcast(intent);
    }


    /**
     * URLUSUARIOS gets the fecha parameter appended on each call to buscarUsuariosHTTP, so each
     * instance serves a single download.
     */
    class ParserUsuarios{
        private URL URLObjeto;
        private String URLUSUARIOS = "http://servidor.example:8006/estadisticas/querybloques/usuarios_app.php";
        private HttpURLConnection conn;
        private StringBuilder result;
        private JSONArray jArray;
        private String charset = "UTF-8";
        private Context Contexto;

        public ParserUsuarios (Context Contexto){
            this.Contexto = Contexto;
        }

        public void buscarUsuariosHTTP(){
            // Obtener fecha de actualización desde el registro
            String Fecha = RegistroActualizacion.LeerFecha(Contexto);
            // With no stored date the full list is requested. Otherwise the date is appended
            // exactly as stored, without URL encoding.
            if (Fecha != null) URLUSUARIOS +="?fecha="+Fecha;

            try {
                Log.v("// BIA MOBILE //", "url: " + URLUSUARIOS);
                URLObjeto = new URL(URLUSUARIOS);
                conn = (HttpURLConnection) URLObjeto.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", charset);
                // Gives up connecting after 20 seconds.
                conn.setConnectTimeout(20000);
                conn.connect();
            } catch (IOException e1){
                e1.printStackTrace();}
            try{
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String line;
                // Lines are joined with no separator, which a JSON array tolerates.
                while ((line = reader.readLine()) != null)
                    result.append(line);
            } catch (IOException e){
                e.printStackTrace();
            }
            conn.disconnect();
            try {
                // The response must be a JSON array of user objects. A missing key or a wrong type
                // in any record throws JSONException.
                jArray = new JSONArray(result.toString());
                for(int i = 0; i < jArray.length(); i++){
                    JSONObject json_data = jArray.getJSONObject(i);
                    // Only apellido, nombre, codigo, nick and password come from the record; the
                    // other five constructor arguments are passed as null.
                    Usuario NuevoUsuario = new Usuario(
                            json_data.getString("apellido"),
                            json_data.getString("nombre"),
                            null,
                            null,
                            null,
                            null,
                            null,
                            json_data.getInt("codigo"),
                            json_data.getString("nick"),
                            json_data.getString("password")
                    );
                    // getString returns the text "null" for a JSON null, so that text means the
                    // user has no photo and setFoto is skipped.
                    if (!json_data.getString("foto_app").equals("null"))
                        NuevoUsuario.setFoto(DescargaImagenURL(json_data.getString("foto_app"), json_data.getString("nick")));
                    // These lines fix the index order, from 0 for Visitas to 7 for Fotos, and any
                    // reader of the array must use the same order.
                    int permisos[] = new int[8];
                    permisos[0] = json_data.getInt("Visitas");
                    permisos[1] = json_data.getInt("Oportunidades");
                    permisos[2] = json_data.getInt("SegObras");
                    permisos[3] = json_data.getInt("Mediciones");
                    permisos[4] = json_data.getInt("Ajustes");
                    permisos[5] = json_data.getInt("Estadisticas");
                    permisos[6] = json_data.getInt("Materiales");
                    permisos[7] = json_data.getInt("Fotos");
                    for (int d=0; d < permisos.length; d++){
                        Log.v("// BIA MOBILE //", "PERMISO ASYNCTASK " + d + " -> " + permisos[d]);
                    }
                    NuevoUsuario.setPermisos(permisos);

                    // Each user is inserted as soon as it is parsed, so a later bad record leaves
                    // the earlier users stored.
                    DBUsuario db_usuario = new DBUsuario(Contexto, NuevoUsuario);
                    db_usuario.Insertar();
                }
            } catch (JSONException e){
                // Un registro incompleto o mal formado hace fallar la descarga: no se da por finalizada
                throw new RuntimeException(e);
            }
        }

        /**
         * Saves the image at direccion as Load/<nombre>.png under the app's files folder and
         * returns its absolute path. Returns null when the path check fails or the file cannot be
         * opened.
         */
        private String DescargaImagenURL(String direccion, String nombre) {
            try {
                File imagesFolder = new File(Contexto.getFilesDir(), "Load");
                if(!imagesFolder.exists()) imagesFolder.mkdir();
                File image = new File(imagesFolder, nombre + ".png");
                String carpetaCanonica = imagesFolder.getCanonicalPath() + File.separator;
                // Rejects a nick that resolves outside the Load folder, such as one containing
                // "../", by comparing canonical paths that end in a separator.
                if (!image.getCanonicalPath().startsWith(carpetaCanonica)) return null;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(image);
                    URL url = new URL(direccion);
                    // The content is cast to InputStream and the drawable to BitmapDrawable. A
                    // response that is not an image throws here and is only logged.
                    InputStream inputStream = (InputStream) url.getContent();
                    Drawable drawable = Drawable.createFromStream(inputStream, nombre);
                    Bitmap recurso = ((BitmapDrawable) drawable).getBitmap();
                    recurso.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // If the FileOutputStream was never created, out is null here. The
                        // resulting exception reaches the outer catch, which returns null.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return image.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }
}
