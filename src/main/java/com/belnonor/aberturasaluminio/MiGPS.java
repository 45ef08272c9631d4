/*
 * Reads the last known positions from the GPS and network providers and exposes each as a
 * latitude/longitude pair, with 0 when unavailable. The constructor calls Actualizar once; call it
 * again to refresh, because only cached last-known locations are read and no new fix is requested.
 * On Android 6 and later, Actualizar needs both location permissions. Without them it shows a
 * toast and hands off to PermisosApp; with them but both providers off, it shows a dialog that
 * leads to the location settings.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

public class MiGPS {

    /**
     * Backs the AGPS getters, while LocalizacionGPS backs the GPS getters; both stay null until a
     * fetch finds a cached location.
     */
    private Location LocalizacionNETWORK;
    private Location LocalizacionGPS;
    private LocationManager AdministradorLocalizacion;
    private Context Contexto;
    private Activity ActividadActual;

    public MiGPS (Activity activity ) {

        ActividadActual = activity;
        // The base context serves the toast and PermisosApp; the activity serves the dialog, the
        // permission checks and the settings screen.
        Contexto = activity.getBaseContext();
        AdministradorLocalizacion = (LocationManager) ActividadActual.getSystemService(Context.LOCATION_SERVICE);

        Actualizar();
    }

    /**
     * True when either provider is on; decides between fetching locations and showing the alert.
     */
    private boolean algunGPSHabilitado(){
        boolean GPSHabilitado = AdministradorLocalizacion.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean NetworkHabilitado = AdministradorLocalizacion.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (GPSHabilitado || NetworkHabilitado);
    }

    /**
     * Also needs a non-null location, so the getters and log lines never call methods on null.
     */
    private boolean GPSHabilitado(){
        return (AdministradorLocalizacion.isProviderEnabled(LocationManager.GPS_PROVIDER) && LocalizacionGPS!=null);
    }

    private boolean AGPSHabilitado(){
        return (AdministradorLocalizacion.isProviderEnabled(LocationManager.NETWORK_PROVIDER)&&LocalizacionNETWORK !=null);
    }

    private void MostrarAlerta(){

        // The dialog only opens the settings screen; nothing here fetches again when the user
        // returns, so Actualizar has to be called again for new values.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActividadActual);
        builder.setTitle("Es necesario habilitar su localización:")
                .setMessage("Es necesario saber su ubicación actual para usar el GPS.\n" +
                        "Acepte para confirmar")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Show location settings when the user acknowledges the alert dialog
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ActividadActual.startActivity(intent);
                    }
                });
        builder.show();
    }

    public void Actualizar(){

        // Runtime permission checks exist only from API 23; below that, install-time permissions
        // are assumed and the locations are read directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if ((ActividadActual.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ActividadActual.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                if(algunGPSHabilitado()) {
                    AdministradorLocalizacion = (LocationManager) ActividadActual.getSystemService(Context.LOCATION_SERVICE);
                    // Both locations are fetched before the checks below, because GPSHabilitado
                    // and AGPSHabilitado test them for null.
                    LocalizacionGPS = AdministradorLocalizacion.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    LocalizacionNETWORK = AdministradorLocalizacion.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (GPSHabilitado()) {
                        LocalizacionGPS = AdministradorLocalizacion.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.v("// BIA MOBILE //", "GPS: " + LocalizacionGPS.getLatitude() + " - " + LocalizacionGPS.getLongitude());
                    }

                    if (AGPSHabilitado()) {
                        LocalizacionNETWORK = AdministradorLocalizacion.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        Log.v("// BIA MOBILE //", "Network: " + LocalizacionNETWORK.getLatitude() + " - " + LocalizacionNETWORK.getLongitude());
                    }

                    Log.v("// BIA MOBILE //", "Permisos OK! Version Nueva!Obtenidas las coordenadas");
                    Log.v("// BIA MOBILE //","GPS: " + getGPSLatitud() + " - " + getGPSLongitud());
                    Log.v("// BIA MOBILE //","Network: " + getAGPSLatitud() + " - " + getAGPSLongitud());
                }else{
                    MostrarAlerta();
                }
            } else {
                Toast.makeText(Contexto, "Error al acceder al GPS. Acepte los permisos cuando se le indique.",Toast.LENGTH_SHORT).show();
                // Previously held locations are left as they were (null on the first call), so the
                // getters keep returning 0 until a later Actualizar succeeds.
                PermisosApp permisos = new PermisosApp(ActividadActual, Contexto);
                if (permisos.DebeSolicitar())
                    permisos.Solictar();
            }
        }else{
            // On older versions both locations are read without checking whether the providers are
            // enabled; the getters still apply that check.
            AdministradorLocalizacion = (LocationManager) ActividadActual.getSystemService(Context.LOCATION_SERVICE);
            LocalizacionGPS = AdministradorLocalizacion.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LocalizacionNETWORK = AdministradorLocalizacion.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.v("// BIA MOBILE //", "PermisosOK!Version vieja!Obtenidas las coordenadas");
        }
        // Logged on every path, showing 0 for any pair that is unavailable.
        Log.v("// BIA MOBILE //","GPS: "+ getGPSLatitud() + " - " + getGPSLongitud());
        Log.v("// BIA MOBILE //","Network: " + getAGPSLatitud() + " - "+ getAGPSLongitud());
    }

    /**
     * Returns 0 when the GPS provider is off or has no cached fix, so a real coordinate of 0 can't
     * be told apart from "no data".
     */
    public double getGPSLatitud(){
        if (GPSHabilitado())
            return LocalizacionGPS.getLatitude();
        else
            return 0;
    }

    public double getGPSLongitud(){
        if (GPSHabilitado())
            return LocalizacionGPS.getLongitude();
        else
            return 0;
    }

    /**
     * Same rule for the network provider: 0 unless it is enabled and has a cached location.
     */
    public double getAGPSLatitud(){
        if (AGPSHabilitado())
            return LocalizacionNETWORK.getLatitude();
        else
            return 0;
    }

    public double getAGPSLongitud(){
        if (AGPSHabilitado())
            return LocalizacionNETWORK.getLongitude();
        else
            return 0;
    }
}
