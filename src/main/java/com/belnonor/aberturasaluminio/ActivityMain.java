/*
 * Splash screen that decides where the app goes on launch. It starts the visit-sync service if it
 * is not running and asks for permissions. Once permissions are held, it branches on the
 * "PrimeraEjecucion" flag in the "Usuario" preferences and on Wifi. With Wifi, a delayed user
 * download starts, and one of two receivers listening for "UsuariosDescargados" picks the next
 * screen: on a first run it clears the flag and opens login; otherwise it shows the improvements
 * screen or chooses login or the main screen from saved credentials. Without Wifi, a first run
 * stops at a message and a later run goes straight to login.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.style.WanderingCubes;

public class ActivityMain extends Activity {

    /**
     * Delay in milliseconds used by each postDelayed here: before starting the user download,
     * before leaving after the first-run download, and before opening the improvements screen.
     */
    private static final int SPLASH_TIME_OUT = 2000;
    /**
     * Alias of this activity, used so inner classes and the permission callback can finish it or
     * take its application context.
     */
    Activity Splash;
    ProgressBar progressBar;

    private Context Contexto = this;

    /**
     * Name of the preferences file; it holds the saved user ID as an int, the saved password, and
     * the "PrimeraEjecucion" flag.
     */
    public static final String ARCHIVOSHPF = "Usuario";
    public static final String SHPF_USUARIO = "NombreUsuario";
    public static final String SHPF_PASSWORD = "Password";

    /**
     * Assigned only in the branch taken when permissions are already held; both receivers read and
     * write it, and they are registered only in that same branch.
     */
    SharedPreferences ArchivoSHPF;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Splash = this;
        progressBar = (ProgressBar) findViewById(R.id.skActualizaUsuarios);
        WanderingCubes wanderingCubes = new WanderingCubes();
        progressBar.setIndeterminateDrawable(wanderingCubes);

        // Started before the permission check, so the sync service is launched even when this
        // activity goes on to request permissions.
        if(! RecursosBIA.isServiceRunning(Splash.getApplicationContext(), ServiceSyncrVisitas.class))
            startService(new Intent(Splash.getApplicationContext(), ServiceSyncrVisitas.class));

        //Permisos de la app
        PermisosApp PermisosApp = new PermisosApp(this,this);
        // When DebeSolicitar is true the rest of startup is skipped; onRequestPermissionsResult
        // relaunches this activity on success so this check runs again.
        if(PermisosApp.DebeSolicitar()) PermisosApp.Solictar();
        else
            {

                boolean Conectado = RecursosBIA.isWifiConnected(ActivityMain.this);
                ArchivoSHPF = getBaseContext().getSharedPreferences(ARCHIVOSHPF, 0);
                // Defaults to true, so a missing key counts as a first run; mMessageReceiver
                // writes false once the first download finishes.
                boolean PrimeraEjecucion = ArchivoSHPF.getBoolean("PrimeraEjecucion", true);

                if (PrimeraEjecucion) {

                    if (Conectado) {
                        Toast.makeText(Splash.getApplicationContext(), "Se debe actualizar obligatoriamente. Aguarde...",
                                Toast.LENGTH_SHORT).show();
                        // Each branch registers a different receiver for the same action, so the
                        // screen chosen after the download depends on which branch ran here;
                        // registration happens before the delayed download is scheduled.
                        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UsuariosDescargados"));
                        progressBar.setVisibility(View.VISIBLE);
                        descargarUsuarios(true);
                    } else {
                        // Without Wifi on a first run the app cannot proceed: the button only
                        // closes the splash, and the flag stays true so the next launch tries
                        // again.
                        Toast.makeText(Splash.getApplicationContext(), "No es posible usar la apliciación. \nDebe conectarse a " +
                                "Wifi para descargar los usuarios.", Toast.LENGTH_SHORT).show();
                        TextView tvUsuario = (TextView) findViewById(R.id.tv_Splashscreen);
                        tvUsuario.setText("Conectese a internet por Wifi y abra nuevamente la aplicación.");
                        Button btnContinua = (Button) findViewById(R.id.btContinuar);
                        btnContinua.setVisibility(View.VISIBLE);
                        btnContinua.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Splash.finish();
                            }
                        });

                    }

                } else {

                    if (Conectado) {
                        Toast.makeText(Splash.getApplicationContext(), "Actualizando usuarios desde el servidor.",
                                Toast.LENGTH_SHORT).show();

                        LocalBroadcastManager.getInstance(this).registerReceiver(mBRUsuariosExistentesActualizados, new IntentFilter("UsuariosDescargados"));
                        Log.v("// BIA MOBILE //", "----------------------------------------------");
                        Log.v("// BIA MOBILE //", "INCIANDO LA DESCARGA DE USUARIOS");
                        Log.v("// BIA MOBILE //", "----------------------------------------------");
                        progressBar.setVisibility(View.VISIBLE);
                        descargarUsuarios(false);
                    } else {
                        // Not a first run and no Wifi: the stored users are used as they are and
                        // login opens at once, with no download.
                        Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        Log.v("// BIA MOBILE //", "Inciando Login de usuarios");
                    }
                }
            }
    }

    /**
     * Handles the end of a download on a later run. If RegistroActualizacion reports improvements
     * to show, the saved credentials are cleared and the improvements screen opens after the
     * delay. Otherwise the saved user goes to ActivityPrincipal, or to login when the check fails.
     */
    private BroadcastReceiver mBRUsuariosExistentesActualizados = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            progressBar.setVisibility(View.GONE);
            RegistroActualizacion RegactualizacionMejoras = new RegistroActualizacion(context);
            boolean HayMejoras = RegactualizacionMejoras.MostrarMejoras();

            Log.v("// BIA MOBILE //", "----------------------------------------------");
            Log.v("// BIA MOBILE //", "----------------------------------------------");
            Log.v("// BIA MOBILE //", "----- SE RECIBIO EL OK DE USUARIOS  -----");
            Log.v("// BIA MOBILE //", "----------------------------------------------");
            Log.v("// BIA MOBILE //", "----------------------------------------------");

            if (! HayMejoras) {

                Log.v("// BIA MOBILE //", "No se muestran mejoras");

                // 0 and "" are the "nothing saved" defaults. Both must be set before the saved
                // password hash is compared with the user's stored one.
                int iUsuario = ArchivoSHPF.getInt(SHPF_USUARIO, 0);
                String sPassword = ArchivoSHPF.getString(SHPF_PASSWORD, "");
                boolean bRespuesta = false;
                DBUsuario BDUsuarios = new DBUsuario(context);

                // For example, iUsuario 7 with a saved password equal to the one stored for user 7
                // gives true and opens the main screen; any mismatch leaves it false and leads to
                // login.
                if (iUsuario != 0 && sPassword.length() > 0 ) bRespuesta = sPassword.equals(BDUsuarios.ConsultarPorID(iUsuario).getPassword());

                if (iUsuario == 0 || sPassword.length() == 0 || !bRespuesta) {
                    Intent loginIntent = new Intent(getApplicationContext(), ActivityLogin.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                    Log.v("// BIA MOBILE //", "Inciando Login de usuarios");

                } else {

                    Log.v("// BIA MOBILE //", "Iniciando el usuario guardado");
                    Intent principalIntent = new Intent(getApplicationContext(), ActivityPrincipal.class);
                    // The main screen receives the saved user ID under the "IDOnline" extra.
                    principalIntent.putExtra("IDOnline", iUsuario);
                    principalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(principalIntent);
                }

            } else {

                // Clearing the saved ID and password makes the next launch that reaches the
                // credential check open login instead of the saved session.
                ArchivoSHPF.edit().putInt(SHPF_USUARIO, 0).apply();
                ArchivoSHPF.edit().putString(SHPF_PASSWORD, "").apply();
                ArchivoSHPF.edit().commit();

                final Handler handlerMejoras = new Handler();
                handlerMejoras.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Intent Novedades = new Intent(getBaseContext(), ActivityNovedades.class);
                        Novedades.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Novedades);

                        Splash.finish();

                        ActivityMain.this.finish();
                    }

                }, SPLASH_TIME_OUT);
            }



        }
    };

    @Override
    protected void onDestroy() {

        // Both receivers are unregistered because which one was registered depends on the branch
        // onCreate took.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBRUsuariosExistentesActualizados);
        super.onDestroy();

    }

    /**
     * Waits SPLASH_TIME_OUT, then runs AsyncTaskDescargaUsuarios on this activity with the
     * first-run flag; the caller has already registered the matching "UsuariosDescargados"
     * receiver.
     */
    private void descargarUsuarios(final boolean primeraejecucion) {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                new AsyncTaskDescargaUsuarios(Splash, primeraejecucion).execute();

            }

        }, SPLASH_TIME_OUT);

    }

    /**
     * First-run completion: marks the first run as done, shows a message, and opens login after
     * the delay. A failure writing the preference only prints the trace, and the screen still
     * moves on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            progressBar.setVisibility(View.GONE);

            try {
                    ArchivoSHPF.edit().putBoolean("PrimeraEjecucion", false).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            TextView tvUsuario = (TextView) findViewById(R.id.tv_Splashscreen);
            tvUsuario.setText("Actualización finalizada. Accediendo al sistema");

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                }

            }, SPLASH_TIME_OUT);

        }

    };

    /**
     * A single denied entry fails the whole request and finishes the activity. On success the
     * activity starts a fresh copy of itself and finishes, so onCreate reruns with permissions
     * held. An empty grantResults array leaves PermisosOK true and takes the success path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean PermisosOK = true;
        for (int i = 0; i < grantResults.length; i++)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) PermisosOK = false;
        }

        if(! PermisosOK)
        {
            Toast.makeText(Contexto, "Falló la solicitud de permisos. No es posible utilizar la aplicación.",
                    Toast.LENGTH_LONG).show();
            Splash.finish();
        }
        else
        {
            Toast.makeText(Contexto, "Permisos obtenidos. Reiniciando la aplicación.",
                    Toast.LENGTH_SHORT).show();

            // This local Intent shadows the Splash field, which is why the next lines reach the
            // activity through this.Splash.
            final Intent Splash = new Intent(getBaseContext(), ActivityMain.class);
            Contexto.startActivity(Splash);
            this.Splash.finish();
        }
    }
}
