/*
 * A content provider that sends every call straight to one table of AADBHelper's database; each
 * subclass fixes the table and its Uri through the constructor. onCreate has to run before any
 * operation, because it creates the helper that every operation uses. No operation reads the
 * incoming Uri, so a path or id added to it changes nothing.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Proveedor sobre una tabla de la base de AADBHelper. Cada ContentProvider* indica su tabla y su URI.
 */
public abstract class ContentProviderAADB extends ContentProvider {
    static final String AUTORIDAD = "com.belnonor.aberturasaluminio.";

    private final String Tabla;
    private final Uri UriContenido;
    private AADBHelper Helper;

    ContentProviderAADB(String tabla, Uri uriContenido) {
        Tabla = tabla;
        UriContenido = uriContenido;
    }

    @Override
    public boolean onCreate() {
        Helper = new AADBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] argumentos, String orden) {
        // groupBy and having are passed as null; the selection, its arguments and the order go
        // through unchanged.
        return Helper.getReadableDatabase().query(Tabla, proyeccion, seleccion, argumentos, null, null, orden);
    }

    //Devuelve la URI terminada en el id nuevo; 0 si no se insertó
    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        long id = Helper.getWritableDatabase().insert(Tabla, null, valores);
        // SQLiteDatabase.insert returns -1 on failure, and Math.max turns that into 0.
        return ContentUris.withAppendedId(UriContenido, Math.max(id, 0));
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        return Helper.getWritableDatabase().update(Tabla, valores, seleccion, argumentos);
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        return Helper.getWritableDatabase().delete(Tabla, seleccion, argumentos);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }
}
