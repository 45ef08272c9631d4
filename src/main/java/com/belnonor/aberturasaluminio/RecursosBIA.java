/*
 * Static helpers for running services, Wi-Fi, bitmaps, date text, rounding and units, the soft
 * keyboard, and internal storage size; the only state they share is the company network name.
 * isWifiAASA uses isWifiConnected and getWifiName to tell whether the device is on the Wi-Fi whose
 * SSID is REDABERTURAS. The image helpers each return a Bitmap or a path, so they can be chained:
 * decode, rotate by getRoatationAngle's degrees, resize, and save.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Recursos comunes de la aplicación: red, imágenes, fechas y conversiones.
 */
public class RecursosBIA {
    //RED DE LA EMPRESA
    private static final String REDABERTURAS = "Aberturas de Aluminio";

    /*-----------------------------------------------------------------------------------------------------------------
     // SERVICIOS Y RED
     ------------------------------------------------------------------------------------------------------------------**/
    public static boolean isServiceRunning(Context contexto, Class<?> servicio) {
        // Compares the class's full name with the component of each running service the system
        // reports; Integer.MAX_VALUE asks for all of them.
        ActivityManager manager = (ActivityManager) contexto.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (servicio.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isWifiConnected(Context contexto) {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // All three must hold: there is an active network, it is Wi-Fi, and it is connected. With
        // no active network, red is null and the result is false.
        return red != null && red.getType() == ConnectivityManager.TYPE_WIFI && red.isConnected();
    }

    //Devuelve el SSID con sus comillas, tal como lo da WifiInfo; "" si no hay
    public static String getWifiName(Context contexto) {
        WifiManager wm = (WifiManager) contexto.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // A null info or SSID gives "", which never matches the quoted company name in isWifiAASA.
        if (info == null || info.getSSID() == null) return "";
        return info.getSSID();
    }

    //Verdadero en la red de la empresa: se usa el servidor local
    public static boolean isWifiAASA(Context contexto) {
        // WifiInfo wraps the SSID in double quotes, so the name is quoted before comparing: the
        // SSID must read "Aberturas de Aluminio" with the quotes.
        return isWifiConnected(contexto) && ("\"" + REDABERTURAS + "\"").equals(getWifiName(contexto));
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // IMAGENES
     ------------------------------------------------------------------------------------------------------------------**/
    public static Bitmap ReadFileFromPath(String ruta) {
        // Null and empty paths are not decoded; decodeFile itself returns null for a missing or
        // unreadable file.
        if (ruta == null || ruta.isEmpty()) return null;
        return BitmapFactory.decodeFile(ruta);
    }

    //Grados a girar la foto tomada con la cámara indicada para verla derecha
    public static int getRoatationAngle(Activity activity, int idCamara) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(idCamara, info);
        int grados = 0;
        // ROTATION_0 leaves grados at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: grados = 90; break;
            case Surface.ROTATION_180: grados = 180; break;
            case Surface.ROTATION_270: grados = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the angle is mirrored. With orientation 270 and the display at
            // 90, (270+90)%360 = 0 and (360−0)%360 = 0; with the display at 0 the result is 90.
            return (360 - (info.orientation + grados) % 360) % 360;
        }
        // For the back camera, orientation 90 with the display at 0 gives 90, and at 270 gives
        // (90−270+360)%360 = 180. Adding 360 keeps the value non-negative before the %.
        return (info.orientation - grados + 360) % 360;
    }

    public static Bitmap rotateImage(Bitmap imagen, int grados) {
        Matrix matriz = new Matrix();
        matriz.postRotate(grados);
        // Filter true smooths the rotated pixels; at 90 or 270 degrees the width and height swap.
        return Bitmap.createBitmap(imagen, 0, 0, imagen.getWidth(), imagen.getHeight(), matriz, true);
    }

    public static Bitmap getResizedBitmap(Bitmap imagen, int nuevoAncho, int nuevoAlto) {
        // The aspect ratio is not kept: the image is stretched to exactly the given width and
        // height.
        return Bitmap.createScaledBitmap(imagen, nuevoAncho, nuevoAlto, true);
    }

    public static String saveDrawableToJpg(Context contexto, BitmapDrawable imagen, String nombre) {
        // Written to the app's internal files directory as nombre plus .jpg, replacing any file
        // with that name.
        File archivo = new File(contexto.getFilesDir(), nombre + ".jpg");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            // 100 is the highest JPEG quality.
            imagen.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, salida);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even when writing failed, so the file may be missing or incomplete.
        return archivo.getAbsolutePath();
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // FECHAS
     ------------------------------------------------------------------------------------------------------------------**/
    //Lee "yyyy/MM/dd HH:mm" (también con guiones, como las fechas del servidor)
    public static Calendar ConvertirStringCalendar(String fecha) {
        Calendar calendario = Calendar.getInstance();
        try {
            // Dashes become slashes, so "yyyy-MM-dd HH:mm" text parses the same as "yyyy/MM/dd
            // HH:mm"; a null fecha throws here and is caught below.
            calendario.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).parse(fecha.replace('-', '/')));
        } catch (ParseException | NullPointerException e) {
            Log.v("// BIA MOBILE //", "Fecha no válida: " + fecha);
        }
        return calendario;
    }

    public static String ConvertirCalendarStringDDMMAAAA(Calendar fecha) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(fecha.getTime());
    }

    public static String ConvertirCalendarStringDDMMAAAAHHMM(Calendar fecha) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(fecha.getTime());
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // CONVERSIONES
     ------------------------------------------------------------------------------------------------------------------**/
    public static double round(double valor, int decimales) {
        // Rounds the decimal as Double.toString prints it, not the binary value. round(2.675, 2)
        // gives 2.68, where new BigDecimal(2.675) would round to 2.67.
        return new BigDecimal(Double.toString(valor)).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates: 10 dp at density 1.5 gives 15, and 3 dp
        // gives 4 (4.5 cut down).
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int convierteBoolToInt(boolean valor) {
        return valor ? 1 : 0;
    }

    public static boolean convierteIntToBool(int valor) {
        // Any nonzero value counts as true, not only 1.
        return valor != 0;
    }

    public static void hideKeyboard(Activity activity) {
        View vista = activity.getCurrentFocus();
        // With no focused view, a new view is used; it is not attached to a window, so its window
        // token is null.
        if (vista == null) vista = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
    }

    /*-----------------------------------------------------------------------------------------------------------------
     // MEMORIA
     ------------------------------------------------------------------------------------------------------------------**/
    public static String getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free blocks times block size, in whole megabytes by integer division: 1000 blocks of
        // 4096 bytes give 3MB, since 3.9 is cut to 3.
        return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024)) + "MB";
    }

    public static String getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Same formula, using the total block count instead of the free blocks.
        return (stat.getBlockCountLong() * stat.getBlockSizeLong() / (1024 * 1024)) + "MB";
    }
}
