package com.belnonor.aberturasaluminio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import inicio.Dispositivo;

import static org.junit.Assert.assertTrue;

/** The phone's CRM data as the tests need it: the users downloaded, visits of given days, pictures. */
class Crm {
    static void usuarios() {
        Context ctx = Dispositivo.app();
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> new DBUsuario(ctx).ConsultarTodos().size() == 3, 20000));
    }

    /** A visit stored as the phone stores one, dated as given ("yyyy/MM/dd HH:mm"). */
    static int visita(String direccion, String localidad, String fecha, String fotoCartel, String fotoObra) {
        Context ctx = Dispositivo.app();
        DataVisita visita = new DataVisita();
        visita.setIdUsuario(1);
        visita.setDireccion(direccion);
        visita.setLocalidad(localidad);
        visita.setFotoCartel(fotoCartel);
        visita.setFotoObra(fotoObra);
        visita.setGPSLatitud(-38.95);
        visita.setGPSLongitud(-68.06);
        visita.setAGPSLatitud(-38.96);
        visita.setAGPSLongitud(-68.07);
        int id = new DBVisita(ctx, visita).Insertar();
        ContentValues fechada = new ContentValues();
        fechada.put(ColumnasVisitas.Fecha, fecha);
        ctx.getContentResolver().update(ContentProviderVisitas.CONTENT_URI, fechada, ColumnasVisitas.Id + "=?", new String[]{"" + id});
        return id;
    }

    /** A JPEG picture of one colour, as a camera or the gallery leaves it. */
    static File foto(String nombre, int color) throws Exception {
        File archivo = new File(Dispositivo.app().getFilesDir(), nombre);
        Bitmap imagen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(color == 0 ? Color.BLUE : color);
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        }
        return archivo;
    }

    /** Whether the middle of a picture holds the given colour, as a JPEG keeps it. */
    static boolean colorEnMedio(Bitmap imagen, int color) {
        int medio = imagen.getPixel(imagen.getWidth() / 2, imagen.getHeight() / 2);
        return Math.abs(Color.red(medio) - Color.red(color)) < 24 && Math.abs(Color.green(medio) - Color.green(color)) < 24
                && Math.abs(Color.blue(medio) - Color.blue(color)) < 24;
    }
}
