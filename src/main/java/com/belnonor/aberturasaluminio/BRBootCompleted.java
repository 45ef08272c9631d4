/*
 * Starts ServiceSyncrVisitas on any broadcast it receives, without checking the intent's action.
 * It skips the start when RecursosBIA reports the service already running.
 */
package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BRBootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("// BIA MOBILE //", "Recibido el boot completed. ");
        if (!RecursosBIA.isServiceRunning(context, ServiceSyncrVisitas.class)){
            Intent i = new Intent(context, ServiceSyncrVisitas.class);
            context.startService(i);
        }
    }
}
