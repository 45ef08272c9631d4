/*
 * Reads and writes contact rows through the app's contacts content provider, and tracks each row's
 * sync with a server through two stamp columns and an online id. New or edited rows get a fresh
 * UltimaActualizacion stamp, while SincronizaID and RegistraSincronizacion set
 * UltimaSincronizacion. ConsultaSincronizacion picks rows whose online id is still 0 or whose edit
 * stamp is later than their sync stamp. Deleting a row that already has an online id first queues
 * that id in DBContactosBorrados, so the deletion can be sent later. The NuevoContacto field is
 * shared: Insertar reads it and the query methods overwrite it.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBContactos {

    private Context Contexto;
    private Uri UriContactos;
    private ContentResolver CR;
    /**
     * Reused by Insertar and InsertarVarios without being cleared; each call puts the same five
     * keys, so every value is overwritten before each insert.
     */
    private ContentValues Registro;
    /**
     * Source row for Insertar, set by the constructors and by ActualizarTodos. ConsultarTodos,
     * ConsultarPorID, ConsultarPorIDVisita and ConsultaSincronizacion replace it with the last row
     * they read, so a query between setting it and calling Insertar changes what gets inserted.
     */
    private DataContacto NuevoContacto;

    public DBContactos(Context contexto, DataContacto nuevoContacto) {
        Inicializar(contexto);
        NuevoContacto = nuevoContacto;
    }

    public DBContactos(Context contexto) {
        Inicializar(contexto);
        // With no contact given, Insertar writes whatever values a no-argument DataContacto holds.
        NuevoContacto = new DataContacto();
    }

    private void Inicializar(Context contexto){
        Contexto = contexto;
        Registro = new ContentValues();
        CR = Contexto.getContentResolver();
        UriContactos = ContentProviderContactos.CONTENT_URI;
    }

    /**
     * Inserts NuevoContacto with a fresh edit stamp and returns the Uri the provider gives for the
     * new row. Id, IdOnline and UltimaSincronizacion are not put, so those columns take whatever
     * the provider or table supplies.
     */
    public Uri Insertar(){
        Registro.put(ColumnasContactos.TipoContacto, NuevoContacto.getTipo());
        Registro.put(ColumnasContactos.NombreApellido, NuevoContacto.getApellidoNombre());
        Registro.put(ColumnasContactos.Telefono, NuevoContacto.getTelefono());
        Registro.put(ColumnasContactos.NroVisita, NuevoContacto.getNroVisita());
        Registro.put(ColumnasContactos.UltimaActualizacion, ActualizaFecha());
        return CR.insert(UriContactos, Registro);
    }

    /**
     * Inserts each item in list order, each with its own edit stamp, and returns the list size
     * rather than a count of inserts the provider accepted. A null or empty list inserts nothing
     * and returns 0.
     */
    public int InsertarVarios(ArrayList<DataContacto> alContactos){
        if(alContactos != null && alContactos.size() != 0){
            for(int i=0; i<alContactos.size(); i++){
                Registro.put(ColumnasContactos.TipoContacto, alContactos.get(i).getTipo());
                Registro.put(ColumnasContactos.NombreApellido, alContactos.get(i).getApellidoNombre());
                Registro.put(ColumnasContactos.Telefono, alContactos.get(i).getTelefono());
                Registro.put(ColumnasContactos.NroVisita, alContactos.get(i).getNroVisita());
                Registro.put(ColumnasContactos.UltimaActualizacion, ActualizaFecha());
                CR.insert(UriContactos, Registro);
            }
            return  alContactos.size();
        }else{
            return 0;
        }
    }

    public ArrayList<DataContacto> ConsultarTodos(){
        ArrayList<DataContacto> alContactos = new ArrayList<DataContacto>();
        // Null projection, selection and sort order read every column of every row in the
        // provider's default order; an empty table yields an empty list.
        Cursor cursor = CR.query(UriContactos, null, null, null, null);
        if(cursor.getCount()>0){
            // The do-while reads the current row before advancing, so moveToFirst must come first;
            // the count check keeps it off an empty cursor.
            cursor.moveToFirst();
            do{
                NuevoContacto = new DataContacto(cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Id)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.TipoContacto)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.NombreApellido)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.Telefono)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.NroVisita)));
                alContactos.add(NuevoContacto);
            }while (cursor.moveToNext());
        }
        cursor.close( );
        return alContactos;
    }

    /**
     * Matches on the local Id bound as a ? argument. If no row matches, nothing is built and the
     * method returns whatever NuevoContacto already held, from the constructor or an earlier call.
     */
    public DataContacto ConsultarPorID(int ID){
        String Where = ColumnasContactos.Id + "=?";
        String[] ArgumentosWhere = {String.valueOf(ID)};
        Cursor cursor = CR.query(UriContactos, null, Where, ArgumentosWhere, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            do{
                NuevoContacto = new DataContacto(cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Id)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.TipoContacto)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.NombreApellido)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.Telefono)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.NroVisita)));
            }while (cursor.moveToNext());
        }
        cursor.close( );
        return NuevoContacto;
    }

    public int BorrarPorID(int ID){
        String Where = ColumnasContactos.Id + "=?";
        String[] ArgumentosWhere = {String.valueOf(ID)};
        // Si el contacto tiene id online, se registra en la tabla de contactos borrados
        Cursor cursor = CR.query(UriContactos, null, Where, ArgumentosWhere, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            int IdOnline = cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline));
            if(IdOnline > 0) {
                Log.v("// BIA MOBILE //", "Enviando la visita a la tabla de borradas");
                new DBContactosBorrados(Contexto).Insertar(IdOnline);
            }
        }
        cursor.close( );
        // Returns the number of rows the provider reports deleted, 0 when the id is not found.
        return CR.delete(UriContactos, Where, ArgumentosWhere);
    }

    public int BorrarPorVisita(int NroVisita){
        String Where = ColumnasContactos.NroVisita + "=?";
        String[] ArgumentosWhere = {String.valueOf(NroVisita)};
        // Los contactos con id online se registran en la tabla de contactos borrados
        Cursor cursor = CR.query(UriContactos, null, Where, ArgumentosWhere, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            DBContactosBorrados dbContactosBorrados = new DBContactosBorrados(Contexto);
            do{
                int IdOnline = cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline));
                if(IdOnline > 0) {
                    Log.v("// BIA MOBILE //", "Enviando el contacto a la tabla de borrados");
                    dbContactosBorrados.Insertar(IdOnline);
                }
            }while (cursor.moveToNext());
        }
        cursor.close( );
        return CR.delete(UriContactos, Where, ArgumentosWhere);
    }

    /*  Se reciben los valores NUEVOS
    *   Los contactos sin visita asociada se omiten
    *   Si el ID existe en la base de datos, se ACTUALIZA el contacto
    *   Si el ID no existe en la base de datos, se INSERTA el contacto
    * */
    public int ActualizarTodos(ArrayList<DataContacto> AlContactos){
        // Datos is reused across items with the same four keys put each time, so no value carries
        // over from one item to the next. NroVisita and IdOnline are not in it, so an update keeps
        // the row's visit and online id.
        ContentValues Datos = new ContentValues();
        String Where;
        String[] ArgumentosWhere;
        int i;
        for(i=0; i<AlContactos.size(); i++ ){
            if(AlContactos.get(i).getNroVisita() != 0) {
                // The choice uses the item's local IdContacto. The insert branch goes through
                // Insertar, which does not put the Id, so the new row's id comes from the provider
                // rather than from the item.
                if (ExisteContacto(AlContactos.get(i).getIdContacto())) {
                    Datos.put(ColumnasContactos.TipoContacto, AlContactos.get(i).getTipo());
                    Datos.put(ColumnasContactos.NombreApellido, AlContactos.get(i).getApellidoNombre());
                    Datos.put(ColumnasContactos.Telefono, AlContactos.get(i).getTelefono());
                    Datos.put(ColumnasContactos.UltimaActualizacion, ActualizaFecha());
                    Where = ColumnasContactos.Id + "=?";
                    ArgumentosWhere = new String[]{String.valueOf(AlContactos.get(i).getIdContacto())};
                    CR.update(UriContactos, Datos, Where, ArgumentosWhere);
                } else {
                    NuevoContacto = AlContactos.get(i);
                    Log.v("// BIA MOBILE //", "El Id de contacto es:" + Insertar());
                }
            }else{
                Log.v("// BIA MOBILE //", "Es contacto eliminado o no tiene visita asociada");
            }
        }
        // Returns the list size with skipped items included: a list of 3 with one skipped still
        // returns 3. A null list throws at size().
        return i;
    }

    /*  Lista todos los contactos correspondientes a la visita nro NroVisita */
    public ArrayList<DataContacto> ConsultarPorIDVisita(int NroVisita){
        ArrayList<DataContacto> AlContactos = new ArrayList<DataContacto>();
        String Where = ColumnasContactos.NroVisita +"=?";
        String[] ArgumentosWhere = new String[]{String.valueOf(NroVisita)};
        Cursor cursor = CR.query(UriContactos, null, Where, ArgumentosWhere, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                NuevoContacto = new DataContacto(cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Id)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.TipoContacto)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.NombreApellido)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.Telefono)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.NroVisita)));
                AlContactos.add(NuevoContacto);
            }while (cursor.moveToNext());
        }
        cursor.close( );
        Log.v("// BIA MOBILE //", "Devolviendo "+AlContactos.size()+" Contactos leidos.");
        return AlContactos;
    }

    /*  Devuelve TRUE si existe el contacto en la Base de Datos, FALSE si no */
    public boolean ExisteContacto(int Id){
        // Only the Id column is fetched, since only the row count matters.
        String[] Columnas = new String[] {ColumnasContactos.Id};
        String Where = ColumnasContactos.Id + "=?";
        String[] ArgumentosWhere = new String[] {String.valueOf(Id)};
        Cursor cursor = CR.query(UriContactos, Columnas, Where, ArgumentosWhere, null);
        boolean existe;
        if(cursor.getCount() > 0){
            existe = true;
        }else{
            existe = false;
        }
        cursor.close( );
        return existe;
    }

    public ArrayList<DataContacto> ConsultaSincronizacion(){
        Log.v("// BIA MOBILE //", "La base de datos se está consultando para sincronizar contactos");
        // Literal SQL with no bound arguments, comparing two columns of the same row. Both stamps
        // are text from ActualizaFecha, whose year-first, zero-padded layout makes text order
        // match time order. After ReiniciarSincronizacion every row has IdOnline 0, so every row
        // matches.
        String Where = "(" + ColumnasContactos.IdOnline + " = 0) OR " +
                        ColumnasContactos.UltimaActualizacion + ">" + ColumnasContactos.UltimaSincronizacion;
        Log.v("// BIA MOBILE //", "La consulta de contactos sera: "+Where);
        ArrayList<DataContacto> alContactos = new ArrayList<DataContacto>();
        Cursor cursor = CR.query(UriContactos, null, Where, null, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            do{
                NuevoContacto = new DataContacto(cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Id)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.IdOnline)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.TipoContacto)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.NombreApellido)),
                        cursor.getString(cursor.getColumnIndex(ColumnasContactos.Telefono)),
                        cursor.getInt(cursor.getColumnIndex(ColumnasContactos.NroVisita)));
                // Unlike the other queries, the two stamps are copied onto each result as well.
                NuevoContacto.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasContactos.UltimaActualizacion)));
                NuevoContacto.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasContactos.UltimaSincronizacion)));
                alContactos.add(NuevoContacto);
            }while (cursor.moveToNext());
        }
        cursor.close( );
        Log.v("// BIA MOBILE //", "Es necesario actualizar "+alContactos.size()+" contactos.");
        return alContactos;
    }

    public int CantidadRegistros(){
        String[] Columnas = new String[] {ColumnasContactos.Id};
        Cursor cursor = CR.query(UriContactos, Columnas, null, null, null);
        int cantidad = cursor.getCount();
        cursor.close( );
        return cantidad;
    }

    public int CantidadRegistrosSincronizados(){
        String[] Columnas = new String[] {ColumnasContactos.Id};
        // Counts rows with a nonzero online id, that is, rows SincronizaID has linked and
        // ReiniciarSincronizacion has not reset since.
        String Where = ColumnasContactos.IdOnline + "!=?";
        String[] ArgumentosWhere = new String[] {String.valueOf(0)};
        Cursor cursor = CR.query(UriContactos, Columnas, Where, ArgumentosWhere, null);
        int cantidad = cursor.getCount();
        cursor.close( );
        return cantidad;
    }

    /* Guarda el ID online asignado al contacto local y registra la fecha de sincronización */
    public void SincronizaID(int idLocal, int idOnline){
        // An idLocal with no row is ignored. The stamp set here is what ConsultaSincronizacion
        // compares edits against, so the row drops out of that query until it is edited again.
        if(ExisteContacto(idLocal)) {
            String Where = ColumnasContactos.Id + "=?";
            String[] ArgumentosWhere = {String.valueOf(idLocal)};
            ContentValues Datos = new ContentValues();
            Datos.put(ColumnasContactos.IdOnline, idOnline);
            Datos.put(ColumnasContactos.UltimaSincronizacion, ActualizaFecha());
            CR.update(UriContactos, Datos, Where, ArgumentosWhere);
            Log.v("// BIA MOBILE //", "Se sincronizo un contacto id: " + "idLocal - " + idLocal + " : idOnline - " + idOnline);
        }
    }

    /**
     * Takes a visit id, not a contact id, and returns that visit's online id as DBVisita reports
     * it.
     */
    public int ObtenerIdOnlineVisita(int id){
        DBVisita dbVisita = new DBVisita(Contexto);
        return dbVisita.ConsultarPorID(id).getIdOnline();
    }

    /**
     * Produces the date text, a space, and the time down to the millisecond. Both stamp columns
     * use this, so the SQL comparison compares like with like, and an edit made in the same
     * minute as the last sync still comes after it.
     */
    private String ActualizaFecha(){
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Stamps the row as edited now, so ConsultaSincronizacion picks it up again; unknown ids are
     * ignored.
     */
    public void RegistraActualizacion(int idLocal){
        if(ExisteContacto(idLocal)) {
            String Where = ColumnasContactos.Id + "=?";
            String[] ArgumentosWhere = {String.valueOf(idLocal)};
            ContentValues Datos = new ContentValues();
            Datos.put(ColumnasContactos.UltimaActualizacion, ActualizaFecha());
            CR.update(UriContactos, Datos, Where, ArgumentosWhere);
        }
    }

    /**
     * Sets only the sync stamp and leaves IdOnline as it is, so the edit-stamp test no longer
     * selects the row until its next edit.
     */
    public void RegistraSincronizacion(int idLocal){
        if(ExisteContacto(idLocal)) {
            String Where = ColumnasContactos.Id + "=?";
            String[] ArgumentosWhere = {String.valueOf(idLocal)};
            ContentValues Datos = new ContentValues();
            Datos.put(ColumnasContactos.UltimaSincronizacion, ActualizaFecha());
            CR.update(UriContactos, Datos, Where, ArgumentosWhere);
        }
    }

    public void ReiniciarSincronizacion(){
        ContentValues Datos = new ContentValues();
        // One update with no selection clears every row's sync stamp and online id, so the next
        // ConsultaSincronizacion returns all contacts as unsent.
        Datos.put(ColumnasContactos.UltimaSincronizacion, "");
        Datos.put(ColumnasContactos.IdOnline, 0);
        CR.update(UriContactos, Datos, null, null);
    }
}
