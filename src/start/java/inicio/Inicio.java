package inicio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servidorsimulado.Servidor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as the launcher or `am start` would do it on a phone: starts the server
 * stand-in, puts the device on Wi-Fi with a camera and a location fix, grants the manifest's
 * permissions and launches the
 * MAIN/LAUNCHER activity, or the screen named by -Dpantalla with the extras of -Dextras
 * ("name=value name=value": whole numbers go as int, the rest as String). The main looper then runs,
 * so that screens follow each other as in a task (a finished screen hands its result to the one
 * that started it for one); each screen that comes up has its visible texts printed and a picture
 * saved under target/pantallas/. Toasts and dialogs are printed as they show; services the app
 * starts are created.
 */
@RunWith(Corredor.class)
@Config(shadows = CamaraSimulada.class)
public class Inicio {
    private static final long SEGUNDOS = Long.getLong("segundos", 10);
    private final File carpeta = new File("target/pantallas");
    private int pantallas = 0;

    @Test
    public void iniciar() throws Exception {
        Servidor.iniciar();
        Dispositivo.conectarWifi(System.getProperty("wifi", "Casa"));
        Dispositivo.concederPermisos();
        Dispositivo.preparar();
        carpeta.mkdirs();

        // the task's activities, the top one first, and who started each for a result
        Deque<Activity> pila = new ArrayDeque<>();
        Map<Activity, Activity> llamadores = new HashMap<>();
        pila.push(Dispositivo.abrir(intentInicial()));
        mostrar(pila.peek());
        Toast toastVisto = null;
        Dialog dialogoVisto = null;
        for (long t = 0; t < SEGUNDOS * 1000; t += 100) {
            Dispositivo.pasar(100);
            for (Intent servicio; (servicio = shadowOf(Dispositivo.app()).getNextStartedService()) != null; ) {
                Dispositivo.crearServicio(servicio);
            }
            Intent intent = shadowOf(Dispositivo.app()).getNextStartedActivity();
            if (intent != null) {
                Activity arriba = pila.peek();
                ShadowActivity.IntentForResult pedido = arriba == null ? null : shadowOf(arriba).peekNextStartedActivityForResult();
                boolean paraResultado = pedido != null && pedido.intent.filterEquals(intent);
                if (paraResultado) shadowOf(arriba).getNextStartedActivityForResult();
                Activity nueva = Dispositivo.abrir(intent);
                if (nueva != null) {
                    if (arriba != null) Dispositivo.tapar(arriba);
                    if (paraResultado) llamadores.put(nueva, arriba);
                    pila.push(nueva);
                    mostrar(nueva);
                    t = 0;
                }
            }
            while (!pila.isEmpty() && pila.peek().isFinishing()) {
                Activity terminada = pila.pop();
                Dispositivo.cerrar(terminada);
                if (!pila.isEmpty() && !pila.peek().isFinishing()) {
                    Dispositivo.volver(pila.peek(), llamadores.remove(terminada));
                    mostrar(pila.peek());
                    t = 0;
                }
            }
            if (pila.isEmpty()) {
                System.out.println("== (the app has no screen left)");
                return;
            }
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toastVisto) {
                toastVisto = ShadowToast.getLatestToast();
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialogo = ShadowDialog.getLatestDialog();
            if (dialogo != null && dialogo != dialogoVisto && dialogo.isShowing()) {
                dialogoVisto = dialogo;
                Dispositivo.pasar(100);
                Dispositivo.crearSuperficies(dialogo.getWindow().getDecorView());
                System.out.println("  [dialog]");
                for (String texto : textos(dialogo.getWindow().getDecorView())) System.out.println("    " + texto);
            }
        }
    }

    private Class<? extends Activity> claseInicial() throws ClassNotFoundException {
        String pantalla = System.getProperty("pantalla", "");
        if (pantalla.isEmpty()) {
            Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(Dispositivo.app().getPackageName());
            List<ResolveInfo> actividades = Dispositivo.app().getPackageManager().queryIntentActivities(lanzador, 0);
            pantalla = actividades.get(0).activityInfo.name;
        } else if (!pantalla.contains(".")) {
            pantalla = "com.belnonor.aberturasaluminio." + pantalla;
        }
        return Class.forName(pantalla).asSubclass(Activity.class);
    }

    private Intent intentInicial() throws ClassNotFoundException {
        Intent intent = new Intent(Dispositivo.app(), claseInicial());
        for (String extra : System.getProperty("extras", "").trim().split("\\s+")) {
            int igual = extra.indexOf('=');
            if (igual < 0) continue;
            String nombre = extra.substring(0, igual), valor = extra.substring(igual + 1);
            if (valor.matches("-?\\d+")) intent.putExtra(nombre, Integer.parseInt(valor));
            else intent.putExtra(nombre, valor);
        }
        return intent;
    }

    private void mostrar(Activity actividad) throws Exception {
        Dispositivo.pasar(300);
        View decor = actividad.getWindow().getDecorView();
        String nombre = String.format("%02d_%s", ++pantallas, actividad.getClass().getSimpleName());
        System.out.println("== " + nombre);
        for (String texto : textos(decor)) System.out.println("  " + texto);
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap imagen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(imagen));
            try (FileOutputStream salida = new FileOutputStream(new File(carpeta, nombre + ".png"))) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
            }
        }
    }

    /** The texts a user sees in a view tree, in order. */
    public static List<String> textos(View vista) {
        List<String> textos = new ArrayList<>();
        if (!vista.isShown()) return textos;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof WebView && ((WebView) vista).getUrl() != null) textos.add("[web] " + ((WebView) vista).getUrl());
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) textos.addAll(textos(((ViewGroup) vista).getChildAt(i)));
        }
        return textos;
    }
}
