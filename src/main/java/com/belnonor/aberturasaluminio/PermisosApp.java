/*
 * Finds which of five dangerous permissions are not yet granted and asks the user for only those:
 * fine and coarse location, camera, and read and write external storage. DebeSolicitar tells
 * whether asking is needed, and Solictar shows the system dialog. The user's answer arrives in the
 * Activity's onRequestPermissionsResult with request code 1.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Permisos peligrosos que la aplicación pide al usuario: ubicación (GPS y nombre del Wi-Fi),
 * cámara y almacenamiento (fotos).
 */
public class PermisosApp {
    /**
     * Request code that onRequestPermissionsResult receives for this request.
     */
    private static final int CODIGOSOLICITUD = 1;
    private static final String[] PERMISOS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity Actividad;
    private Context Contexto;

    public PermisosApp(Activity actividad, Context contexto) {
        Actividad = actividad;
        Contexto = contexto;
    }

    public boolean DebeSolicitar() {
        // Below Android M (API 23) these permissions are granted at install, and the && skips
        // Faltantes entirely.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Faltantes().isEmpty();
    }

    public void Solictar() {
        // The permissions are checked again at call time, so one granted since DebeSolicitar is
        // not asked for again.
        ArrayList<String> faltantes = Faltantes();
        ActivityCompat.requestPermissions(Actividad, faltantes.toArray(new String[0]), CODIGOSOLICITUD);
    }

    /**
     * Keeps the order of PERMISOS and returns an empty list when every permission is granted.
     */
    private ArrayList<String> Faltantes() {
        ArrayList<String> faltantes = new ArrayList<>();
        for (String permiso : PERMISOS) {
            if (ContextCompat.checkSelfPermission(Contexto, permiso) != PackageManager.PERMISSION_GRANTED) {
                faltantes.add(permiso);
            }
        }
        return faltantes;
    }
}
