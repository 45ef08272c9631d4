/*
 * Exercises the app's local storage directly, without screens. DBVisita and DBContactos store,
 * read, update and delete rows; SincronizaID gives a row the id the server knows it by, and
 * deleting such a row queues that server id in DBVisitasBorradas or DBContactosBorrados.
 * ConsultaSincronizacion on those lists the ids still waiting: Sincronizar takes one off, and
 * ReiniciarSincronizacion puts every row back. Fresh helpers are built on the same Context each
 * time, so each call sees what the earlier ones wrote.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import inicio.Corredor;
import inicio.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Corredor.class)
public class DatosLocalesTest {
    private final Context ctx = Dispositivo.app();

    @Test
    public void visitasYContactosSeGuardanLeenCambianYBorran() throws Exception {
        DataVisita visita = new DataVisita();
        visita.setIdUsuario(1);
        visita.setDireccion("Mitre 100");
        visita.setLocalidad("Cipolletti");
        // Insertar returns the new row's id, which is expected to be positive.
        int id = new DBVisita(ctx, visita).Insertar();
        assertTrue(id > 0);

        // The visit was just inserted, so it is expected among today's visits, with today's date
        // in the format ConsultarPorFechaDDMMAAAA takes.
        String hoy = RecursosBIA.ConvertirCalendarStringDDMMAAAA(Calendar.getInstance());
        ArrayList<DataVisita> delDia = new DBVisita(ctx).ConsultarPorFechaDDMMAAAA(hoy);
        assertEquals(1, delDia.size());
        assertEquals("Mitre 100", delDia.get(0).getDireccion());
        // Localidad "Cipolletti" is expected to come back as code 3.
        assertEquals(3, delDia.get(0).getCodigoLocalidad());

        // ActualizarPorID finds the row by the id set here and returns the count of rows changed,
        // 1.
        visita.setIdVisita(id);
        visita.setDireccion("Roca 200");
        assertEquals(1, new DBVisita(ctx, visita).ActualizarPorID());
        assertEquals("Roca 200", new DBVisita(ctx).ConsultarPorID(id).getDireccion());

        // Both contacts point at the visit through its id, which is how ConsultarPorIDVisita finds
        // them.
        new DBContactos(ctx).InsertarVarios(new ArrayList<>(Arrays.asList(
                new DataContacto("Arquitecto", "Luis Paz", "299111", id),
                new DataContacto("Propietario", "Eva Sol", "299222", id))));
        ArrayList<DataContacto> contactos = new DBContactos(ctx).ConsultarPorIDVisita(id);
        assertEquals(2, contactos.size());

        // Rows known to the server are queued for deletion there; the others just go
        new DBVisita(ctx).SincronizaID(id, 50);
        // Only the first contact gets a server id (70); the second stays local, so deleting it
        // later queues nothing.
        new DBContactos(ctx).SincronizaID(contactos.get(0).getIdContacto(), 70);
        // an edit a moment after the sync, in the same minute, is sent on the next one
        Thread.sleep(5);
        // The existing comment applies here: this edit comes after the sync of contact 70.
        contactos.get(0).setTelefono("299333");
        new DBContactos(ctx).ActualizarTodos(contactos);
        // Both contacts are pending: the second was never synced, and the first was changed after
        // its sync.
        assertEquals(2, new DBContactos(ctx).ConsultaSincronizacion().size());
        // BorrarPorID returns the count of rows deleted, 1 for each contact.
        assertEquals(1, new DBContactos(ctx).BorrarPorID(contactos.get(0).getIdContacto()));
        assertEquals(1, new DBContactos(ctx).BorrarPorID(contactos.get(1).getIdContacto()));
        // Only 70 is queued, since the second contact never had a server id.
        assertEquals(Arrays.asList(70), new DBContactosBorrados(ctx).ConsultaSincronizacion());
        assertEquals(1, new DBVisita(ctx).BorrarPorID(id));
        // The visit had server id 50, so that id is queued.
        assertEquals(Arrays.asList(50), new DBVisitasBorradas(ctx).ConsultaSincronizacion());
        assertEquals(0, new DBVisita(ctx).CantidadRegistros());
    }

    @Test
    public void losBorradosDeUnaMismaInstanciaGuardanCadaUnoSuId() {
        // inserted, one synced, another inserted, all reset: each row keeps its own id and flag
        DBVisitasBorradas visitas = new DBVisitasBorradas(ctx);
        visitas.Insertar(50);
        visitas.Insertar(51);
        visitas.Sincronizar(50);
        visitas.Insertar(52);
        // Sincronizar(50) took 50 off the pending list, while 52, inserted after it, is still
        // listed.
        assertEquals(Arrays.asList(51, 52), visitas.ConsultaSincronizacion());
        visitas.ReiniciarSincronizacion();
        // After the reset all three ids are pending again, in the order they were inserted.
        assertEquals(Arrays.asList(50, 51, 52), visitas.ConsultaSincronizacion());

        DBContactosBorrados contactos = new DBContactosBorrados(ctx);
        contactos.Insertar(70);
        contactos.Insertar(71);
        contactos.Sincronizar(70);
        contactos.Insertar(72);
        assertEquals(Arrays.asList(71, 72), contactos.ConsultaSincronizacion());
        contactos.ReiniciarSincronizacion();
        assertEquals(Arrays.asList(70, 71, 72), contactos.ConsultaSincronizacion());
    }

    @Test
    public void oportunidadesSeListanDeLaMasNueva() {
        DBOportunidades db = new DBOportunidades(ctx);
        // Dates written as "yyyy/MM/dd HH:mm" sort as text in date order, so a newest-first sort
        // gives Portón (05/20), Mampara (04/11), Ventanas (03/01).
        for (String[] datos : new String[][]{{"2026/03/01 10:00", "Ventanas"}, {"2026/05/20 09:15", "Portón"}, {"2026/04/11 18:30", "Mampara"}}) {
            DataOportunidad o = new DataOportunidad();
            o.setIdUsuario(1);
            o.setFecha(datos[0]);
            o.setDescripcion(datos[1]);
            assertTrue(db.insertar(o) > 0);
        }
        // false asks for descending order, newest first.
        ArrayList<DataOportunidad> lista = db.consultarTodosOrdenados(ColumnasOportunidades.FECHA, false);
        assertEquals(3, lista.size());
        assertEquals("Portón", lista.get(0).getDescripcion());
        assertEquals("Mampara", lista.get(1).getDescripcion());
        assertEquals("2026/03/01 10:00", lista.get(2).getFecha());
        assertEquals(3, db.cantidadRegistros());
        // Sorting by VALORACION ascending still returns all three rows.
        assertEquals(3, db.consultarTodosOrdenados(ColumnasOportunidades.VALORACION, true).size());
        // A date passed with dashes to either constructor comes back from getFecha with slashes.
        assertEquals("2026/06/01 12:30", new DataOportunidad(0, 0, 1, "2026-06-01 12:30", "Baranda", 0, false, 0, 0, "").getFecha());
        assertEquals("2026/06/01 12:30", new DataOportunidad(1, "2026-06-01 12:30", "Baranda", 0, false, 0, 0, "").getFecha());
    }
}
