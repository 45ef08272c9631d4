/*
 * Keeps the statistics page hidden behind a fingerprint check. onCreate picks a lock message from
 * the state of the device's reader, and it starts FingerprintHandler only when fingerprints are
 * enrolled. The static field actual lets the static Desbloquear reach the open screen, which swaps
 * the message for a WebView that loads the server page.
 */
package com.belnonor.aberturasaluminio;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Módulo de estadísticas: bloqueado hasta que FingerprintHandler reconoce una huella, luego muestra
 * la página de estadísticas del servidor.
 */
public class ActivityEstadisticas extends AppCompatActivity {

    private static final String URLESTADISTICAS = "http://servidor.example:8006/estadisticas/index.php";

    //La pantalla abierta, la que desbloquea FingerprintHandler
    private static ActivityEstadisticas actual;

    TextView tvBloqueo;
    WebView wvEstadisticas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estadisticas);
        // Set before authentication starts so Desbloquear can find this screen; a newer instance
        // replaces an older one.
        actual = this;

        tvBloqueo = (TextView) findViewById(R.id.tvEstadisticasBloqueo);
        wvEstadisticas = (WebView) findViewById(R.id.wvEstadisticas);

        // FingerprintManager exists only from Android M (API 23), so on older versions fm is null
        // and the first branch shows the no-reader message.
        FingerprintManager fm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) getSystemService(FINGERPRINT_SERVICE) : null;
        if (fm == null || !fm.isHardwareDetected()) {
            tvBloqueo.setText("Módulo bloqueado.\nEste dispositivo no tiene lector de huellas digitales.");
        } else if (!fm.hasEnrolledFingerprints()) {
            tvBloqueo.setText("Módulo bloqueado.\nNo hay huellas digitales registradas en el dispositivo.");
        } else {
            tvBloqueo.setText("Módulo bloqueado.\nApoye el dedo en el lector de huellas para acceder a las estadísticas.");
            // The handler is started only in this branch, so in the other two cases the module
            // stays locked while the screen is open.
            new FingerprintHandler(this).startAuth(fm, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so destroying an older screen does not detach a
        // newer one.
        if (actual == this) actual = null;
        super.onDestroy();
    }

    //Huella reconocida: muestra las estadísticas
    public static void Desbloquear() {
        // Does nothing once the screen has been destroyed.
        if (actual == null) return;
        actual.tvBloqueo.setVisibility(View.GONE);
        actual.wvEstadisticas.setVisibility(View.VISIBLE);
        actual.wvEstadisticas.loadUrl(URLESTADISTICAS);
    }
}
