/*
 * Runs a fingerprint check and reports the outcome as toasts. On success it calls
 * ActivityEstadisticas.Desbloquear before announcing access to the statistics module. Construct it
 * with a context and call startAuth; the platform then calls one of the callback overrides.
 */
package com.belnonor.aberturasaluminio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;

    public FingerprintHandler(Context context){
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Each attempt gets a fresh signal. Without the USE_FINGERPRINT permission the method
        // returns quietly, no scan starts and no callback or toast follows.
        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags 0 and a null handler make the platform deliver callbacks on the main looper, where
        // showing toasts is allowed.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // The platform's error text is appended with no separator.
        Toast.makeText(context, "Error de autenticación de la huella digital." + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, "Falló la autenticación de la huella digital." , Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // The help text from the sensor is appended directly to the fixed message.
        Toast.makeText(context, "Ayuda en la autenticación." + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Runs before the toast, so the unlock happens even if the toast fails to show.
        ActivityEstadisticas.Desbloquear();
        Toast.makeText(context, "Accediendo al módulo de Estadísticas.", Toast.LENGTH_LONG).show();
    }
}
