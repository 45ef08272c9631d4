/*
 * Binds to ServiceSyncrVisitas when constructed and sends Messages through a Messenger built from
 * the binder. Messages sent before onServiceConnected wait in Pendientes and go out in order once
 * connected. After a disconnect, Servicio is null again and new messages wait until the system
 * reconnects.
 */
package com.belnonor.aberturasaluminio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Conexión con ServiceSyncrVisitas: los mensajes enviados antes de conectar esperan a la conexión.
 */
public class ServConn implements ServiceConnection {
    private Messenger Servicio;
    private final ArrayList<Message> Pendientes = new ArrayList<>();

    public ServConn(Context contexto) {
        // BIND_AUTO_CREATE creates the service if it is not running.
        contexto.bindService(new Intent(contexto, ServiceSyncrVisitas.class), this, Context.BIND_AUTO_CREATE);
    }

    public void enviarMensaje(Message mensaje) {
        if (Servicio == null) {
            Pendientes.add(mensaje);
            return;
        }
        try {
            // A RemoteException is only logged, and that message is not retried.
            Servicio.send(mensaje);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName nombre, IBinder binder) {
        Servicio = new Messenger(binder);
        // Servicio is already set here, so each enviarMensaje sends directly instead of queuing
        // again; clear runs after the loop so the list is not changed while it is being iterated.
        for (Message mensaje : Pendientes) enviarMensaje(mensaje);
        Pendientes.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName nombre) {
        Servicio = null;
    }
}
