/*
 * Lets the user search the web for images by text, preview one and save it as a local picture
 * file. A button click runs ATCargarImagenes, which queries the Google Custom Search JSON API and
 * broadcasts EMISOR_BUSCAR when done. The receiver then fills the grid through AdapterImagenes,
 * and a tap opens a Picasso preview. Its "Guardar" button runs ATDescargaImagen, which decodes the
 * bitmap and broadcasts EMISOR_DESCARGAR; the receiver then shrinks it, writes it and finishes the
 * activity with RESULT_OK. The tasks and the receiver share state through the activity fields
 * listadoImagenes, imagen, limitealcanzado and progress, and each task's result is read only after
 * its broadcast.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMaterialesBuscarWeb extends AppCompatActivity {

    Context contexto;
    Activity activity;
    ProgressDialog progress;
    /**
     * RECEPTOR is the action both tasks broadcast and the receiver filters on, EMISOR is the extra
     * key, and the codes 10 and 11 choose the receiver branch.
     */
    private static final String RECEPTOR = "receptorBR";
    private static final String EMISOR = "emisorBR";
    private static final int EMISOR_BUSCAR = 10;
    private static final int EMISOR_DESCARGAR = 11;

    /**
     * Links from the latest search; the adapter and the click handler both index it by the same
     * grid position.
     */
    ArrayList<String> listadoImagenes;
    GridView gvImagenes;

    /**
     * Set on the background thread by ATCargarImagenes when the response names dailyLimitExceeded,
     * and read on the main thread after the EMISOR_BUSCAR broadcast.
     */
    boolean limitealcanzado = false;

    /**
     * Written by ATDescargaImagen in the background and read by the receiver only after that task
     * broadcasts EMISOR_DESCARGAR from onPostExecute, so the finished decode is visible there.
     */
    Bitmap imagen;

    //Receiver para capturar los emisores.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra yields 0, which matches neither branch and is ignored.
            int emisor = intent.getIntExtra(EMISOR, 0);
            if (emisor == EMISOR_BUSCAR) {
                // Closes the indeterminate dialog opened by the search button click.
                progress.dismiss();
                if (limitealcanzado == true) {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage("Se ha alcanzado el número máximo de consultas por día.")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                // The empty handler only lets the button close the dialog, since
                                // AlertDialog buttons dismiss it themselves.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                } else {
                    // The adapter reads listadoImagenes directly, and that list is replaced when
                    // each ATCargarImagenes ends, on the main thread.
                    AdapterImagenes adapterImagenes = new AdapterImagenes(contexto);
                    // A new adapter is built for each finished search, so the grid shows the list
                    // just assigned in onPostExecute.
                    gvImagenes.setAdapter(adapterImagenes);
                    gvImagenes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                            mostrarImagen(listadoImagenes.get(position));
                        }
                    });
                }
            } else if (emisor == EMISOR_DESCARGAR) {
                Log.v("//BIA-MOBILE//", "Se ha descargado correctamente la imagen.");
                if (imagen != null) {
                    OutputStream output;
                    try {
                        Log.v("//BIA-MOBILE//", "Verificando el tamaño de la imagen");
                        // Only images wider or taller than 600 px are shrunk, keeping the aspect
                        // ratio with integer division. For example, 1200x800 gives 800*600/1200 =
                        // 400, so 600x400; 1000x333 gives 199.8, truncated to 199; a square
                        // 900x900 takes the else branch and becomes 600x600.
                        if ((imagen.getWidth() > 600) || (imagen.getHeight() > 600)) {
                            Log.v("//BIA-MOBILE//", "El tamaño de ancho o de alto es mayor a 600");
                            Integer nuevodato;
                            if (imagen.getWidth() > imagen.getHeight()) {
                                Log.v("//BIA-MOBILE//", "Es más ancho que alto");
                                nuevodato = (imagen.getHeight() * 600) / imagen.getWidth();
                                Log.v("//BIA-MOBILE//", "Nuevas dimensiones: 600x"+nuevodato);
                                imagen = RecursosBIA.getResizedBitmap(imagen,600,nuevodato);
                            } else {
                                Log.v("//BIA-MOBILE//", "Es mas alto que ancho");
                                nuevodato = (imagen.getWidth() * 600) / imagen.getHeight();
                                Log.v("//BIA-MOBILE//", "Nuevas dimensiones: "+nuevodato+"x600");
                                imagen = RecursosBIA.getResizedBitmap(imagen,nuevodato,600);
                            }
                        }
                        // Replaces the VM policy with one that enables no checks, so no VM-level
                        // StrictMode detection applies from here on.
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                        File myDir=getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // Each save writes the same file name in the app's external pictures
                        // directory, overwriting the previous one.
                        File file = new File(myDir, "/MaterialTMP"+".jpg");

                        output = new FileOutputStream(file);
                        imagen.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.close();
                        // Runs only after the file is closed without an exception; any failure is
                        // just printed, and the activity stays open.
                        avisarDescarga();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_buscar_web);
        contexto = this;
        activity = this;

        final EditText etBuscar = (EditText) findViewById(R.id.etImageSearchBuscar);
        Button btBuscar = (Button) findViewById(R.id.btImageSearchBuscar);
        gvImagenes = (GridView) findViewById(R.id.gvImageSearchImagenes);

        btBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecursosBIA.hideKeyboard(activity);
                // Each click opens a new dialog and overwrites progress, and the receiver's
                // EMISOR_BUSCAR branch closes it.
                progress = ProgressDialog.show(contexto, "Buscando...", "Aguarde mientras se descargan las imágenes.", true);
                // The typed text is URL-encoded inside the task's constructor.
                ATCargarImagenes atCargarImagenes = new ATCargarImagenes(contexto, etBuscar.getText().toString());
                atCargarImagenes.execute();
            }
        });
        // The receiver stays registered until onDestroy, so a search or a download that ends
        // while the activity is paused is still received.
        LocalBroadcastManager.getInstance(contexto).registerReceiver(mMessageReceiver, new IntentFilter(RECEPTOR));
    }

    // Función para emitir datos del receptor del broadcast.
    private void sendMessage(int emisor) {
        Intent intent = new Intent(RECEPTOR);
        intent.putExtra(EMISOR, emisor);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows a notice and, one second later, closes it, sets RESULT_OK with no data intent and
     * finishes. The Handler is created on the main thread, where the receiver calls this, so the
     * runnable runs there too.
     */
    private void avisarDescarga(){
        progress = new ProgressDialog(contexto);
        progress.setTitle("Atención.");
        progress.setMessage("Descarga finalizada correctamente.");
        progress.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                progress.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        };
        handler.postDelayed(r, 1000);
    }

    private void mostrarImagen(final String ruta){
        AlertDialog.Builder dialogo;
        // From Lollipop on, the preview uses the Holo light dialog theme without an action bar;
        // older versions use the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogo = new AlertDialog.Builder(contexto,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }else{
            dialogo = new AlertDialog.Builder(contexto);
        }
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_imagesearch_mostrar, null);
        ImageView ivImagen = (ImageView) view.findViewById(R.id.ivImageSearchMostrarImagen);
        // Both cache policies make Picasso skip its memory cache and the HTTP disk cache, so the
        // preview is fetched anew each time.
        Picasso.get()
                .load(ruta)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(ivImagen);
        dialogo.setView(view)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // The download's result comes back through the receiver's EMISOR_DESCARGAR
                        // branch, which saves it.
                        ATDescargaImagen atDescargaImagen = new ATDescargaImagen(contexto,ruta);
                        atDescargaImagen.execute();
                    }
                });
        dialogo.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Serves the links in listadoImagenes as grid cells, each loaded by Picasso from its URL.
     */
    class AdapterImagenes extends BaseAdapter {
        Context contexto;

        public AdapterImagenes(Context context) {
            this.contexto = context;
        }

        @Override
        public int getCount() {
            // listadoImagenes is not null here, because the adapter is only created after
            // onPostExecute has assigned it.
            return listadoImagenes.size();
        }

        @Override
        public Object getItem(int position) {
            return listadoImagenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item has id 0, so the click handler relies on the position and ignores the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // On a recycled view this fresh holder is replaced by the one stored in the tag, so
            // findViewById runs once for each inflated view.
            ViewHolder viewHolder = new ViewHolder();
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_imagesearch_imagen, null);
                viewHolder.ivImagen = (ImageView) convertView.findViewById(R.id.ivItemImage);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Picasso cancels any earlier request bound to the same recycled ImageView, so a
            // reused cell shows only its current link.
            Picasso.get()
                    .load(listadoImagenes.get(position))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(viewHolder.ivImagen);
            return convertView;
        }

        private class ViewHolder {
            public ImageView ivImagen;
        }
    }

    /**
     * This task makes one Custom Search request and collects each item's "link" into
     * listadoImagenes when it ends, then broadcasts EMISOR_BUSCAR.
     */
    class ATCargarImagenes extends AsyncTask<String, Void, Void> {
        private static final String ITEMS = "items";
        private static final String LINK = "link";
        private static final String PAGINA = "&start";

        /**
         * The base query asks for image results limited to the jpg file type, and the constructor
         * appends the search terms as "q".
         */
        String URL = "https://www.googleapis.com/customsearch/v1?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&as_filetype=jpg&searchType=image";
        String charset = "UTF-8";
        Context contexto;
        private StringBuilder result;
        HttpURLConnection conn;
        private URL URLObjeto;
        // Filled in the background and handed to listadoImagenes in onPostExecute, so the grid's
        // list never changes while the grid reads it.
        private ArrayList<String> imagenes;

        public ATCargarImagenes(Context context, String KEY) {
            this.contexto = context;
            try {
                // URLEncoder encodes a space as a plus, so "perfil aluminio" becomes
                // "&q=perfil+aluminio".
                URL += "&q=" + URLEncoder.encode(KEY, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            imagenes = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.v("//BIA-MOBILE//", "Buscando imágenes");
            // A fresh buffer for each run, filled by the reading loop below.
            result = new StringBuilder();
            try {
                URLObjeto = new URL(URL);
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
                // A refused search (an HTTP error, as when the daily quota is used up) sends its
                // reason in the error stream.
                InputStream respuesta = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
                BufferedInputStream in = new BufferedInputStream(respuesta);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                Log.v("//BIA-MOBILE//", "Guardando resultados");
                // Lines are joined without separators, which the JSON parser accepts because line
                // breaks are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                // An empty body, or a response without "items", throws JSONException here and
                // leaves the list empty, so the grid shows nothing. An error response that names
                // the daily limit sets limitealcanzado first.
                JSONObject jsonObjectTotal = new JSONObject(result.toString());
                if (jsonObjectTotal.has("error") && result.toString().contains("dailyLimitExceeded")) {
                    limitealcanzado = true;
                }
                // The array and each item are re-parsed from their string forms, and items without
                // "link" are skipped. For those with "error", the whole body, not just the item,
                // is checked for the daily-limit reason.
                JSONArray jsonArray = new JSONArray(jsonObjectTotal.getJSONArray(ITEMS).toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectItem = new JSONObject(jsonArray.get(i).toString());
                    if (jsonObjectItem.has(LINK)) {
                        imagenes.add(jsonObjectItem.getString(LINK));
                    } else {
                        if (jsonObjectItem.has("error")) {
                            if (result.toString().contains("dailyLimitExceeded")) {
                                limitealcanzado = true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            conn.disconnect();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Also logs each kept link with its index before notifying the receiver.
            listadoImagenes = imagenes;
            for (int i = 0; i < listadoImagenes.size(); i++) {
                Log.v("//BIA-MOBILE//", "Imagen nro " + i + ": " + listadoImagenes.get(i));
            }
            Log.v("//BIA-MOBILE//", "Finalizado");

            // Delivered on the main thread to the receiver's EMISOR_BUSCAR branch, which closes
            // the dialog and either warns about the limit or fills the grid.
            sendMessage(EMISOR_BUSCAR);
        }
    }

    /**
     * Downloads the full image behind a chosen link, decodes it into the activity field imagen,
     * then broadcasts EMISOR_DESCARGAR so the receiver can shrink and save it.
     */
    class ATDescargaImagen extends AsyncTask<Void, Void, Void> {

        String URL;
        Context contexto;
        String charset = "UTF-8";
        HttpURLConnection conn;
        private URL URLObjeto;

        public ATDescargaImagen(Context context, String ruta){
            URL = ruta;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URLObjeto = new URL(URL);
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
                InputStream ims = conn.getInputStream();
                // decodeStream returns null for data it cannot decode; imagen then stays null, and
                // the receiver skips the save.
                imagen = BitmapFactory.decodeStream(ims);
            } catch (Exception ex) {
                Log.e("Error",ex.getMessage());
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(imagen != null) {
                Log.v("//BIA-MOBILE//", "Tengo la imagen!");
            }else{
                Log.v("//BIA-MOBILE//", "Error en la imagen");
            }
            // The broadcast is sent whether or not decoding succeeded; the receiver checks imagen
            // before writing anything.
            sendMessage(EMISOR_DESCARGAR);
        }

    }
}
