package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registra la última descarga de usuarios y las mejoras de cada versión (R.array.mejoras).
 */
public class RegistroActualizacion {
    private static final String PREFERENCIAS = "RegistroActualizacion";
    private static final String FECHA = "FechaUsuarios";
    private static final String VERSIONMEJORAS = "VersionMejoras";

    private Context Contexto;

    public RegistroActualizacion(Context contexto) {
        Contexto = contexto;
    }

    //Guarda el momento de la última descarga de usuarios
    public static void Actualizar(Context contexto) {
        String fecha = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).edit().putString(FECHA, fecha).apply();
    }

    //Fecha de la última descarga, null antes de la primera
    public static String LeerFecha(Context contexto) {
        return contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString(FECHA, null);
    }

    //Verdadero una vez por versión, si hay mejoras para mostrar
    public boolean MostrarMejoras() {
        int version;
        try {
            version = Contexto.getPackageManager().getPackageInfo(Contexto.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        SharedPreferences preferencias = Contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        if (preferencias.getInt(VERSIONMEJORAS, 0) == version) return false;
        preferencias.edit().putInt(VERSIONMEJORAS, version).apply();
        return Contexto.getResources().getStringArray(R.array.mejoras).length > 0;
    }
}
