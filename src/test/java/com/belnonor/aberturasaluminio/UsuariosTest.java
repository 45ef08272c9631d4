package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;

import inicio.Corredor;
import inicio.Dispositivo;
import servidorsimulado.Servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Corredor.class)
public class UsuariosTest {
    private final Context ctx = Dispositivo.app();
    private int avisos = 0;

    @Before
    public void preparar() throws Exception {
        Servidor.iniciar().reiniciar();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos++;
            }
        }, new IntentFilter("UsuariosDescargados"));
    }

    private void descargar(int avisosEsperados) {
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> avisos == avisosEsperados, 20000));
    }

    @Test
    public void descargaTodosLosUsuariosYLuegoSoloLosCambiados() throws Exception {
        assertNull(RegistroActualizacion.LeerFecha(ctx));
        descargar(1);

        ArrayList<Usuario> usuarios = new DBUsuario(ctx).ConsultarTodos();
        assertEquals(3, usuarios.size());
        Usuario ana = new DBUsuario(ctx).ConsultarPorID(1);
        assertEquals("Ana", ana.getNombre());
        assertEquals("Gómez", ana.getApellido());
        assertEquals("usuarioautorizado1", ana.getNombreUsuario());
        assertArrayEquals(new int[]{9, 9, 9, 9, 9, 9, 9, 9}, ana.ConsultarPermisos());
        assertTrue(new File(ana.getFoto()).length() > 0);
        assertArrayEquals(new int[]{3, 2, 0, 0, 0, 0, 1, 0}, new DBUsuario(ctx).ConsultarPorID(2).ConsultarPermisos());
        assertNull(new DBUsuario(ctx).ConsultarPorID(3).getFoto());
        assertTrue(new DBUsuario(ctx).PasswordOK(2, "bruno456"));
        assertFalse(new DBUsuario(ctx).PasswordOK(2, "otra"));

        // Bruno's password changes on the server; Carla's local copy differs but she is unchanged there
        Servidor.iniciar().cambiarUsuario(2, "password", "nueva789");
        Usuario carla = new DBUsuario(ctx).ConsultarPorID(3);
        carla.setPassword("local");
        new DBUsuario(ctx, carla).Actualizar();

        descargar(2);
        assertTrue(new DBUsuario(ctx).PasswordOK(2, "nueva789"));
        assertTrue(new DBUsuario(ctx).PasswordOK(3, "local"));
    }
}
