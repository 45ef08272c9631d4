/*
 * Keeps a queue of server-side ids of deleted contacts in a separate content provider, so
 * deletions made on the device can be sent to the server later. DBContactos calls Insertar when it
 * deletes a contact that has an online id. ConsultaSincronizacion lists the queued ids whose
 * Sincronizado flag is 0, Sincronizar sets that flag to 1 once an id has been sent, and
 * ReiniciarSincronizacion sets every flag back to 0.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class DBContactosBorrados {

    private   Context Contexto;
    private   DataVisita NuevaVisita;
    private   Uri UriContactosBorrados;
    private   ContentResolver CR;
    /**
     * Shared by Insertar, Sincronizar and ReiniciarSincronizacion; each clears it first, so no
     * key put by one call is sent by a later call on the same instance.
     */
    private   ContentValues Registro;
    private   int IdOnline;

    public DBContactosBorrados(Context contexto, int IdOnline) {
        Inicializar(contexto);
        this.IdOnline = IdOnline;
    }

    public DBContactosBorrados(Context contexto) {
        Inicializar(contexto);
    }

    private void Inicializar(Context contexto){
        Contexto = contexto;
        IdOnline = 0;
        Registro = new ContentValues();
        CR = Contexto.getContentResolver();
        UriContactosBorrados = ContentProviderContactosBorrados.CONTENT_URI;
    }

    /**
     * A 0 id is not queued and returns 0. Otherwise the new row's local id is parsed from the last
     * path segment of the Uri the provider returns, after the whole table is logged.
     */
    public int Insertar(int IdOnline){
        if(IdOnline != 0){
            Log.v("// BIA MOBILE //", "Insertando el contacto borrado para ser sincronizado:" + IdOnline + "idOnline");
            Registro.clear();
            Registro.put(ColumnasContactos.Borrados_IdOnline, IdOnline);
            Uri uri = CR.insert(UriContactosBorrados, Registro);
            MostrarTabla();
            return Integer.valueOf(uri.getLastPathSegment());
        }else{
            Log.v("// BIA MOBILE //", "El contacto borrado no tiene idonline");
            return 0;
        }
    }

    public ArrayList<Integer> ConsultaSincronizacion(){
        ArrayList<Integer> alIdOnline = new ArrayList<Integer>();
        String[] Columnas = new String[] {ColumnasContactos.Borrados_IdOnline};
        String Where = ColumnasContactos.Borrados_Sincronizado + "=?";
        String[] ArgumentosWhere = {"0"};
        Cursor cursor = CR.query(UriContactosBorrados, Columnas, Where, ArgumentosWhere, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            do{
                int idOnline = cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Borrados_IdOnline));
                // Ids of 0 are logged and left out of the list.
                if(idOnline != 0) {
                    alIdOnline.add(idOnline);
                }else{
                    Log.v("// BIA MOBILE //", "El contacto no tiene idOnline para ser borrado");
                }
            }while (cursor.moveToNext());
        }
        cursor.close( );
        Log.v("// BIA MOBILE //", "Listando la cantidad de contactos borrados para sincronizar:" + alIdOnline.size());
        return alIdOnline;
    }

    /**
     * Marks every queued row with that online id as sent and returns how many rows changed.
     * Insertar does not check for an existing row, so one id can have several rows, and all of
     * them are updated together.
     */
    public int Sincronizar(int IdOnline){
        Log.v("// BIA MOBILE //", "Registrando la sincronización de los contactos.");
        Registro.clear();
        Registro.put(ColumnasContactos.Borrados_Sincronizado, 1);
        String Where = ColumnasContactos.Borrados_IdOnline + "=?";
        String[] ArgumentosWhere = {String.valueOf(IdOnline)};
        return  CR.update(UriContactosBorrados, Registro, Where , ArgumentosWhere);
    }

    /**
     * An update with no selection resets every row, so ConsultaSincronizacion lists the whole
     * queue again.
     */
    public void ReiniciarSincronizacion(){
        Registro.clear();
        Registro.put(ColumnasContactos.Borrados_Sincronizado, 0);
        CR.update(UriContactosBorrados, Registro, null , null);
    }

    public void MostrarTabla(){
        Cursor cursor = CR.query(UriContactosBorrados, null, null, null, null);
        Log.v("// BIA MOBILE //", "----   TABLA DE CONTACTOS BORRADOS   -----");
        Log.v("// BIA MOBILE //", "|    id local   |  id online |  sincro  |");
        // moveToFirst returns false on an empty table, so only the two header lines are logged.
        if (cursor.moveToFirst()) {
            do{
                Log.v("// BIA MOBILE //",
                        "| "+cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Borrados_Id))+
                        " | "+cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Borrados_IdOnline))+
                        " | "+cursor.getInt(cursor.getColumnIndex(ColumnasContactos.Borrados_Sincronizado)));
            }while (cursor.moveToNext());
        }
        cursor.close();
    }

}
