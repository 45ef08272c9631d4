package inicio;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device under Robolectric, as the tests and the start set it up: its Wi-Fi, its permissions,
 * and the passing of time on the main looper while background work runs for real.
 */
public class Dispositivo {
    public static final String REDEMPRESA = "Aberturas de Aluminio";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connects the device to the Wi-Fi network named ssid. */
    public static void conectarWifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Leaves the device with no network. */
    public static void sinRed() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Grants every permission the manifest asks for, as a user who accepted them all. */
    public static void concederPermisos() throws PackageManager.NameNotFoundException {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /**
     * Lets time pass until the condition holds or the milliseconds have passed on the main looper's
     * clock; background threads get a quarter of that in real time.
     */
    public static boolean esperar(BooleanSupplier condicion, long milisegundos) {
        for (long t = 0; t < milisegundos; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condicion.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condicion.getAsBoolean();
    }

    /** Lets time pass on the main looper and for background threads. */
    public static void pasar(long milisegundos) {
        esperar(() -> false, milisegundos);
    }

    /** The next activity started, built and shown as Android would, or null. */
    public static Activity siguiente() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : abrir(intent);
    }

    /** The activity the caller started last for a result, built and shown, or null. */
    public static Activity abrirParaResultado(Activity llamador) {
        ShadowActivity.IntentForResult pedido = shadowOf(llamador).getNextStartedActivityForResult();
        if (pedido == null) return null;
        shadowOf(app()).getNextStartedActivity();
        return abrir(pedido.intent);
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    public static void devolverResultado(Activity llamador, Activity llamado) {
        shadowOf(llamador).receiveResult(llamado.getIntent(), shadowOf(llamado).getResultCode(), shadowOf(llamado).getResultIntent());
        pasar(100);
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controladores = new WeakHashMap<>();

    /** Builds and shows the activity an intent names (null if it names none). */
    public static Activity abrir(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controlador = Robolectric.buildActivity(clase, intent).setup();
            controladores.put(controlador.get(), controlador);
            crearSuperficies(controlador.get().getWindow().getDecorView());
            return controlador.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another activity covers this one: it pauses and stops. */
    public static void tapar(Activity actividad) {
        ActivityController<? extends Activity> c = controladores.get(actividad);
        if (c != null && !actividad.isFinishing()) c.pause().stop();
    }

    /** The activity is back on top: it restarts, takes the result it waited for, and resumes. */
    public static void volver(Activity actividad, Activity terminada) {
        ActivityController<? extends Activity> c = controladores.get(actividad);
        if (c != null) c.restart().start();
        if (terminada != null) shadowOf(actividad).receiveResult(terminada.getIntent(), shadowOf(terminada).getResultCode(), shadowOf(terminada).getResultIntent());
        if (c != null) c.resume();
    }

    /** A finished activity goes away. */
    public static void cerrar(Activity actividad) {
        ActivityController<? extends Activity> c = controladores.remove(actividad);
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * The device's back camera (id 0), as the camera shadow knows it; its speaker, which plays any
     * sound; its media provider; and its location, with a fix from the GPS and from the network
     * (in Cipolletti).
     */
    public static void preparar() {
        Robolectric.setupContentProvider(MediaSimulado.class, android.provider.MediaStore.AUTHORITY);
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        trasera.orientation = 90;
        ShadowCamera.addCameraInfo(0, trasera);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(300, 0));
        LocationManager ubicacion = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fijo = new Location(proveedor);
            fijo.setLatitude(proveedor.equals(LocationManager.GPS_PROVIDER) ? -38.9339 : -38.9345);
            fijo.setLongitude(proveedor.equals(LocationManager.GPS_PROVIDER) ? -67.9900 : -67.9912);
            fijo.setTime(System.currentTimeMillis());
            shadowOf(ubicacion).setProviderEnabled(proveedor, true);
            shadowOf(ubicacion).setLastKnownLocation(proveedor, fijo);
        }
    }

    /** Creates a service the app started, as Android does, and lets the app bind to it. */
    public static Service crearServicio(Intent intent) {
        try {
            Class<? extends Service> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service servicio = Robolectric.buildService(clase, intent).create().startCommand(0, 1).get();
            shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), servicio.onBind(intent));
            return servicio;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Set<SurfaceHolder> superficies = Collections.newSetFromMap(new WeakHashMap<>());

    /** Creates the surfaces of the shown SurfaceViews under a view, as the window manager does. */
    public static void crearSuperficies(View vista) {
        if (!vista.isShown()) return;
        if (vista instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(vista)).getFakeSurfaceHolder();
            if (superficies.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, vista.getWidth(), vista.getHeight());
                }
            }
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) crearSuperficies(((ViewGroup) vista).getChildAt(i));
        }
    }
}
