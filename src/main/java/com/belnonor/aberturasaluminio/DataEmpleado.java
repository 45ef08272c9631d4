/*
 * Holds an employee's id, name and picture. They are either given directly or parsed from JSON
 * array text, in which case only the first object is read and its Base64 image is decoded into a
 * Bitmap.
 */
package com.belnonor.aberturasaluminio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empleado tal como lo da empleados_app.php: código, nombre y foto.
 */
public class DataEmpleado {
    private int Id;
    private String Nombre;
    private Bitmap Foto;

    public DataEmpleado(int id, String nombre, Bitmap foto) {
        Id = id;
        Nombre = nombre;
        Foto = foto;
    }

    //Primer empleado de la respuesta de empleados_app.php?id=
    public DataEmpleado(String json) {
        // On a JSONException, the fields set before the failure stay set and the rest keep their
        // defaults. For example, a missing "imagen" key leaves Id and Nombre filled and Foto null.
        try {
            JSONObject empleado = new JSONArray(json).getJSONObject(0);
            Id = empleado.getInt("codigo");
            Nombre = empleado.getString("nombre");
            // Base64.decode throws IllegalArgumentException on malformed input, and this catch
            // does not cover it.
            byte[] imagen = Base64.decode(empleado.getString("imagen"), Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a decodable image.
            Foto = BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return Id;
    }

    public String getNombre() {
        return Nombre;
    }

    public Bitmap getFoto() {
        return Foto;
    }
}
