/*
 * Maps DataOportunidad objects to and from rows of the Oportunidades SQLite table, offering
 * insert, lookup, listing, sorted listing, update, delete and row count. Each method first asks
 * the AADBHelper for a readable or writable database, stores it in the db field, then runs one
 * query either over the whole table or filtered on the IDONLINE column. Rows are copied field by
 * field through the ColumnasOportunidades names, so a column added to the table has to be added to
 * insertar, actualizar and all three readers. An idOnline of 0 is treated as no key: buscar
 * returns null, and actualizar and borrar return false without opening the database.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class DBOportunidades {

	/**
	 * Created once per instance from the given context and asked for a database handle at the
	 * start of every operation.
	 */
	private AADBHelper mHelper;	
	Context contexto;
	/**
	 * Each method overwrites this with a fresh handle before using it, so it carries nothing from
	 * one call to the next.
	 */
	SQLiteDatabase db;
	
	public DBOportunidades(Context contexto)
	{
		this.contexto = contexto;
		mHelper = new AADBHelper(this.contexto);
	}
	
	/**
	 * Returns the row id given by SQLiteDatabase.insert, or -1 if the insert fails. ID is not
	 * among the values, so its value comes from the table itself. No duplicate check on IDONLINE
	 * is made here; existeOportunidad provides one.
	 */
	public long insertar(DataOportunidad o)
	{
		db = mHelper.getWritableDatabase();
		
		ContentValues valores = new ContentValues();
		valores.put(ColumnasOportunidades.IDONLINE, o.getIdOnline());
		valores.put(ColumnasOportunidades.USUARIO, o.getIdUsuario());
		valores.put(ColumnasOportunidades.FECHA, o.getFecha());
		valores.put(ColumnasOportunidades.DESCRIPCION, o.getDescripcion());
		valores.put(ColumnasOportunidades.VALORACION, o.getValoracion());
		valores.put(ColumnasOportunidades.GPS, o.getGps());
		valores.put(ColumnasOportunidades.GPSLATITUD, o.getGpsLatitud());
		valores.put(ColumnasOportunidades.GPSLONGITUD, o.getGpsLongitud());
		valores.put(ColumnasOportunidades.FOTO, o.getFoto());		

		Log.v("// BIA MOBILE //","Insertando oportunidad");
		
		return db.insert("Oportunidades", null, valores);
	}
	
	public boolean existeOportunidad(int idOnline)
	{
		DataOportunidad oportunidadBuscada = buscar(idOnline);
		
		// For a non-zero id buscar never returns null, even when nothing matches, so the id
		// comparison is what detects a missing row. An unmatched search leaves idOnline as a new
		// DataOportunidad has it. The null check covers id 0.
		if (oportunidadBuscada != null && oportunidadBuscada.getIdOnline() == idOnline)
		{
			Log.v("// BIA MOBILE //","La oportunidad ya existe= "+oportunidadBuscada.getDescripcion());
			return true;
		} 
		else
		{
			Log.v("// BIA MOBILE //","La oportinudad no existe");
			return false;	
		}
		
	}
	
	/**
	 * If several rows share the idOnline, the loop refills the same object each time and the last
	 * row read wins. With no match the caller gets an unfilled DataOportunidad rather than null.
	 */
	public DataOportunidad buscar(int idOnline)
	{
		if (idOnline == 0)
		{
			return null;
		}
		
		DataOportunidad oportunidadBuscada = new DataOportunidad();
		
		String selection = ColumnasOportunidades.IDONLINE + "=?";
		String[] selectionArgs = {String.valueOf(idOnline)};
		
		db = mHelper.getReadableDatabase();
		
		Cursor cursor = db.query("Oportunidades", null, selection, selectionArgs, null, null, null);
				
		while (cursor.moveToNext())
		{
			oportunidadBuscada.setId(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.ID)));
			oportunidadBuscada.setIdOnline(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.IDONLINE)));
			oportunidadBuscada.setIdUsuario(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.USUARIO)));
			oportunidadBuscada.setFecha(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FECHA)));
			oportunidadBuscada.setDescripcion(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.DESCRIPCION)));
			oportunidadBuscada.setValoracion(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.VALORACION)));
			oportunidadBuscada.setGps(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.GPS)));
			oportunidadBuscada.setGpsLatitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLATITUD)));
			oportunidadBuscada.setGpsLongitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLONGITUD)));
			oportunidadBuscada.setFoto(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FOTO)));
								
		}
		
		cursor.close();
		
		Log.v("// BIA MOBILE //","Devolviendo la oportunnidad encontrada");
		return oportunidadBuscada;
	}
	
	public ArrayList<DataOportunidad> listarTodas()
	{
		db = mHelper.getReadableDatabase();
		
		// No ORDER BY is given, so SQLite decides the row order; use consultarTodosOrdenados when
		// the order matters.
		Cursor cursor = db.query("Oportunidades", null, null, null, null, null, null);
		
		ArrayList<DataOportunidad> oportunidades = new ArrayList<DataOportunidad>();
		
		while (cursor.moveToNext())
		{
			DataOportunidad o = new DataOportunidad();
			o.setId(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.ID)));
			o.setIdOnline(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.IDONLINE)));
			o.setIdUsuario(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.USUARIO)));
			o.setFecha(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FECHA)));
			o.setDescripcion(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.DESCRIPCION)));
			o.setValoracion(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.VALORACION)));
			o.setGps(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.GPS)));
			o.setGpsLatitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLATITUD)));
			o.setGpsLongitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLONGITUD)));
			o.setFoto(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FOTO)));
			oportunidades.add(o);
			
		}
		
		cursor.close();
		Log.v("// BIA MOBILE //","Devolviendo el listado completo de oportunidades");
		return oportunidades;
	}
	
	/**
	 * campoOrden is written into the ORDER BY text as it is, so it must be a column of
	 * Oportunidades. For example, the column named by ColumnasOportunidades.FECHA with
	 * ordenAscendente false gives that name followed by " DESC".
	 */
	public ArrayList<DataOportunidad> consultarTodosOrdenados(String campoOrden, boolean ordenAscendente)
	{
	    String orden = "";
	    
        if (ordenAscendente)
        {
       	 orden = campoOrden + " ASC";
        } else
        {
       	 orden = campoOrden + " DESC";
        }
        
        ArrayList<DataOportunidad> oportunidades = new ArrayList<DataOportunidad>();
		
        db = mHelper.getReadableDatabase();
		 
        Cursor cursor = db.query("Oportunidades", null, null, null, null, null, orden);
		
		// The count check is needed because the do-while reads the first row before it tests
		// moveToNext. On an empty result there is no first row to read.
		if (cursor.getCount() > 0) 
        {
	     	cursor.moveToFirst();
	     	
	     	do 
	     	{
	     	
	     		DataOportunidad o = new DataOportunidad();
	     		o.setId(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.ID)));
				o.setIdOnline(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.IDONLINE)));
				o.setIdUsuario(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.USUARIO)));
				o.setFecha(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FECHA)));
				o.setDescripcion(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.DESCRIPCION)));
				o.setValoracion(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.VALORACION)));
				o.setGps(cursor.getInt(cursor.getColumnIndex(ColumnasOportunidades.GPS)));
				o.setGpsLatitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLATITUD)));
				o.setGpsLongitud(cursor.getFloat(cursor.getColumnIndex(ColumnasOportunidades.GPSLONGITUD)));
				o.setFoto(cursor.getString(cursor.getColumnIndex(ColumnasOportunidades.FOTO)));
				oportunidades.add(o);
							
	     	} while(cursor.moveToNext());
        }
		cursor.close();
		
		 return oportunidades;
	}
	
	
	/**
	 * Rows are matched on the idOnline argument, but IDONLINE is rewritten from the object.
	 * Passing 5 with an object whose idOnline is 8 moves row 5 to key 8. Returns true when at
	 * least one row changed.
	 */
	public boolean actualizar(int idOnline, DataOportunidad oportunidadAActualizar)
	{
		if (idOnline != 0)
		{
			
			String selection = ColumnasOportunidades.IDONLINE + "=?";
			String[] selectionArgs = {String.valueOf(idOnline)};
					
			db = mHelper.getWritableDatabase();
			
			ContentValues valoresAActualizar = new ContentValues();
			valoresAActualizar.put(ColumnasOportunidades.IDONLINE, oportunidadAActualizar.getIdOnline());
			valoresAActualizar.put(ColumnasOportunidades.USUARIO, oportunidadAActualizar.getIdUsuario());
			valoresAActualizar.put(ColumnasOportunidades.FECHA, oportunidadAActualizar.getFecha());
			valoresAActualizar.put(ColumnasOportunidades.DESCRIPCION, oportunidadAActualizar.getDescripcion());
			valoresAActualizar.put(ColumnasOportunidades.VALORACION, oportunidadAActualizar.getValoracion());
			valoresAActualizar.put(ColumnasOportunidades.GPS, oportunidadAActualizar.getGps());
			valoresAActualizar.put(ColumnasOportunidades.GPSLATITUD, oportunidadAActualizar.getGpsLatitud());
			valoresAActualizar.put(ColumnasOportunidades.GPSLONGITUD, oportunidadAActualizar.getGpsLongitud());
			valoresAActualizar.put(ColumnasOportunidades.FOTO, oportunidadAActualizar.getFoto());	
			
			Log.v("// BIA MOBILE //","Modificando oportunidad");
			
			return db.update("Oportunidades", valoresAActualizar, selection, selectionArgs) > 0;
			
		} else
		{
			return false;
		}
	}
	
	/**
	 * Every row carrying that idOnline is removed. The method returns true if at least one was
	 * deleted.
	 */
	public boolean borrar (int idOnline)
	{
		
		if (idOnline != 0)
		{
			
			
			String selection = ColumnasOportunidades.IDONLINE + "=?";
			String[] selectionArgs = {String.valueOf(idOnline)};
					
			db = mHelper.getWritableDatabase();
			
			return db.delete("Oportunidades", selection, selectionArgs) > 0;
		} else
		{
			return false;
		}
	}
	
	public int cantidadRegistros()
	{
		db = mHelper.getReadableDatabase();
		
		// Only ID is projected because only the number of rows is needed.
		String[] columnasAConsultar = {ColumnasOportunidades.ID};
		
		Cursor cursor = db.query("Oportunidades", columnasAConsultar, null, null, null, null, null);
		int cantidad = cursor.getCount();
		cursor.close();
		
		return cantidad;
	}
}
