/*
 * Tests the user download done by AsyncTaskDescargaUsuarios into DBUsuario. The first download
 * brings every user and later ones bring only users changed on the server. Passwords are kept as
 * DBUsuario.Hash values, an incomplete user aborts the whole download, and a version-21 database
 * has its plain passwords hashed when opened. preparar resets Servidor and registers a local
 * receiver that counts "UsuariosDescargados" broadcasts in avisos, which is how descargar knows a
 * download has ended.
 */
package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * Counts the completed downloads announced during the current test.
     */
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

    /**
     * Takes the running total of announcements, not an increment, so the second download waits for
     * 2.
     */
    private void descargar(int avisosEsperados) {
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> avisos == avisosEsperados, 20000));
    }

    @Test
    public void descargaTodosLosUsuariosYLuegoSoloLosCambiados() throws Exception {
        // No update date has been recorded before the first download.
        assertNull(RegistroActualizacion.LeerFecha(ctx));
        descargar(1);

        ArrayList<Usuario> usuarios = new DBUsuario(ctx).ConsultarTodos();
        assertEquals(3, usuarios.size());
        Usuario ana = new DBUsuario(ctx).ConsultarPorID(1);
        assertEquals("Ana", ana.getNombre());
        assertEquals("Gómez", ana.getApellido());
        assertEquals("usuarioautorizado1", ana.getNombreUsuario());
        // Permissions come back as eight integers, and user 1 has 9 in each.
        assertArrayEquals(new int[]{9, 9, 9, 9, 9, 9, 9, 9}, ana.ConsultarPermisos());
        assertTrue(new File(ana.getFoto()).length() > 0);
        assertArrayEquals(new int[]{3, 2, 0, 0, 0, 0, 1, 0}, new DBUsuario(ctx).ConsultarPorID(2).ConsultarPermisos());
        // A user without a photo on the server gets a null path, not an empty file.
        assertNull(new DBUsuario(ctx).ConsultarPorID(3).getFoto());
        assertTrue(new DBUsuario(ctx).PasswordOK(2, "bruno456"));
        assertFalse(new DBUsuario(ctx).PasswordOK(2, "otra"));
        // Only Hash(id, password) is stored, so the plain text is not kept.
        assertEquals(DBUsuario.Hash(2, "bruno456"), new DBUsuario(ctx).ConsultarPorID(2).getPassword());

        // Bruno's password changes on the server; Carla's local copy differs but she is unchanged there
        Servidor.iniciar().cambiarUsuario(2, "password", "nueva789");
        Usuario carla = new DBUsuario(ctx).ConsultarPorID(3);
        carla.setPassword("local");
        // User 3 is changed only locally. Because the second download skips users unchanged on the
        // server, the local password "local" survives.
        new DBUsuario(ctx, carla).Actualizar();

        descargar(2);
        assertTrue(new DBUsuario(ctx).PasswordOK(2, "nueva789"));
        assertTrue(new DBUsuario(ctx).PasswordOK(3, "local"));
    }

    @Test
    public void unUsuarioIncompletoHaceFallarLaDescarga() throws Exception {
        // A null field on one user is enough to fail the whole download.
        Servidor.iniciar().cambiarUsuario(3, "Materiales", null);
        new AsyncTaskDescargaUsuarios(ctx, true).execute();
        assertTrue(Dispositivo.esperar(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        // The failure is reported by a toast, no broadcast is sent and no date is recorded, so the
        // next download starts from scratch again.
        assertEquals("Error: La actualización no finalizó correctamente.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, avisos);
        assertNull(RegistroActualizacion.LeerFecha(ctx));
    }

    @Test
    public void laBaseDeLaVersionAnteriorPasaLasContraseñasAHash() {
        File archivo = ctx.getDatabasePath("AAdatabase");
        archivo.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(archivo, null);
        // The table schema comes from AADBHelper.onCreate, and one user row is inserted with a
        // plain password.
        new AADBHelper(ctx).onCreate(db);
        ContentValues bruno = new ContentValues();
        bruno.put(ColumnasUsuarios.IdOnline, 2);
        bruno.put(ColumnasUsuarios.Password, "bruno456");
        bruno.put(ColumnasUsuarios.Permisos, "32000010");
        db.insert(AADBHelper.TABLAUSUARIOS, null, bruno);
        // Marking the file as version 21 makes the next DBUsuario open run the upgrade that
        // converts the passwords.
        db.setVersion(21);
        db.close();

        // After the upgrade, the plain password still checks out and the column holds its hash.
        assertTrue(new DBUsuario(ctx).PasswordOK(2, "bruno456"));
        assertEquals(DBUsuario.Hash(2, "bruno456"), new DBUsuario(ctx).ConsultarPorID(2).getPassword());
    }
}
