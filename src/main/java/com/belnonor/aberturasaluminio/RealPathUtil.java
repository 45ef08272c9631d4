package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * La ruta de archivo de una imagen elegida en la galería: la imagen se copia a la carpeta de fotos
 * de la aplicación, de donde la visita la lee, la recorta, la sube y la borra al reemplazarla.
 */
public class RealPathUtil {

    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        return copiar(context, uri);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        return copiar(context, uri);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return copiar(context, uri);
    }

    private static String copiar(Context context, Uri uri) {
        String nombre = "Visita_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_galeria.jpg";
        File destino = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nombre);
        try (InputStream entrada = context.getContentResolver().openInputStream(uri);
             OutputStream salida = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = entrada.read(buffer)) > 0; ) salida.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return destino.getAbsolutePath();
    }
}
