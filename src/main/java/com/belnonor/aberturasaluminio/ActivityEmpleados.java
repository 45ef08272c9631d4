/*
 * Shows a list of employees, each with name and photo, downloaded by a task started in onCreate.
 * The task's result comes back as a local broadcast. The receiver decodes that JSON array into
 * listadoEmpleados, which the inner adapter reads directly, and then asks the list to redraw.
 */
package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Listado de empleados (nombre y foto), descargado de empleados_app.php.
 */
public class ActivityEmpleados extends AppCompatActivity {

    ListView lvEmpleados;
    /**
     * The receiver appends to this list and the adapter reads it, so the list view shows no rows
     * until the broadcast has been handled.
     */
    ArrayList<DataEmpleado> listadoEmpleados = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empleados);

        lvEmpleados = (ListView) findViewById(R.id.lvEmpleados);
        lvEmpleados.setAdapter(new AdapterEmpleados());

        //Todos los empleados (id 0)
        LocalBroadcastManager.getInstance(this).registerReceiver(brEmpleados, new IntentFilter(ATDescargaEmpleados.BRDESCARGAEMPLEADO));
        // The receiver is registered just before the task runs, so a result broadcast as soon as
        // the task finishes still finds a listener.
        new ATDescargaEmpleados(this, 0).execute();
    }

    private BroadcastReceiver brEmpleados = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver handle one result per registration.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            try {
                // The result extra must be a JSON array of objects with codigo, nombre and imagen.
                // A missing key or unparsable text throws JSONException, which ends the loop and
                // keeps the rows already added.
                JSONArray empleados = new JSONArray(intent.getStringExtra(ATDescargaEmpleados.RESULTADO));
                for (int i = 0; i < empleados.length(); i++) {
                    JSONObject c = empleados.getJSONObject(i);
                    // imagen carries the photo as Base64 text; the decoded bytes become the row's
                    // Bitmap.
                    byte[] foto = Base64.decode(c.getString("imagen"), Base64.DEFAULT);
                    listadoEmpleados.add(new DataEmpleado(c.getInt("codigo"), c.getString("nombre"),
                            BitmapFactory.decodeByteArray(foto, 0, foto.length)));
                }
            } catch (JSONException e) {
                Log.v("// BIA MOBILE //", "Empleados: respuesta no válida");
                Toast.makeText(context, "No se pudo descargar el listado de empleados.", Toast.LENGTH_LONG).show();
            }
            ((BaseAdapter) lvEmpleados.getAdapter()).notifyDataSetChanged();
        }
    };

    class AdapterEmpleados extends BaseAdapter {
        @Override
        public int getCount() {
            return listadoEmpleados.size();
        }

        @Override
        public Object getItem(int position) {
            return listadoEmpleados.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the employee's own id, not from the position.
            return listadoEmpleados.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one, and item_usuario is inflated only
            // otherwise. Both fields are set again either way, so a reused row never shows another
            // employee.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usuario, parent, false);
            }
            DataEmpleado empleado = listadoEmpleados.get(position);
            ((TextView) convertView.findViewById(R.id.tv_NombrePersona)).setText(empleado.getNombre());
            ((ImageView) convertView.findViewById(R.id.img_Usuario)).setImageBitmap(empleado.getFoto());
            return convertView;
        }
    }
}
