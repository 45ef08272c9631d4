/*
 * Stores and reads users through the ContentResolver at ContentProviderUsuarios.CONTENT_URI, keyed
 * by the IdOnline column. Insertar and Actualizar write the user held in the NuevoUsuario field;
 * Insertar switches to Actualizar when that id already exists, so it acts as an upsert. Passwords
 * are written only as the output of Hash, and PasswordOK checks a candidate by hashing it the same
 * way. Permissions are stored as a string of digits built from ConsultarPermisos and split back by
 * DecodificaPermisos. Both read methods replace NuevoUsuario with each row they read, so a later
 * Insertar or Actualizar writes the last user read.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

public class DBUsuario {

	private Context Contexto;
	private ContentValues Registro;
	private ContentResolver CR;
	private Uri UriUsuarios; 
	/**
	 * This field is what Insertar and Actualizar write, and it also holds the result of
	 * ConsultarPorID; every row read replaces it.
	 */
	private Usuario NuevoUsuario;
	
	
	public DBUsuario(Context Contexto, Usuario UsuariodeUsuario)
	{
		Inicializar(Contexto);
		NuevoUsuario = UsuariodeUsuario;
	}
	
	public DBUsuario(Context Ctx) {
		Inicializar(Ctx);
		// Starts from an empty Usuario, which ConsultarPorID returns unchanged when no row
		// matches.
		NuevoUsuario = new Usuario();
		
	}

	private void Inicializar(Context Ctx) {

		Contexto = Ctx;
		
		CR = Contexto.getContentResolver();
		UriUsuarios = ContentProviderUsuarios.CONTENT_URI;
		
	}
	
	public void Insertar ()
	{	
		if(ExisteUsuario(NuevoUsuario.getId()))
		{
			Log.v("// BIA MOBILE //","El usuario ya existe, actualizando");
			Actualizar();
		} else
		{
			Registro = new ContentValues();
			
			Registro.put(ColumnasUsuarios.IdOnline, NuevoUsuario.getId());
			Registro.put(ColumnasUsuarios.UsuarioNombrePersona, NuevoUsuario.getNombre());
			Registro.put(ColumnasUsuarios.UsuarioApellido, NuevoUsuario.getApellido());
			Registro.put(ColumnasUsuarios.UsuarioNombre, NuevoUsuario.getNombreUsuario());
			// Because the id is part of the hashed text, the same password stored under two ids
			// gives two different values.
			Registro.put(ColumnasUsuarios.Password, Hash(NuevoUsuario.getId(), NuevoUsuario.getPassword()));
			Registro.put(ColumnasUsuarios.Foto, NuevoUsuario.getFoto());
			
			String Permisos = "";
			int[] PermisosNumericos = NuevoUsuario.ConsultarPermisos();
			
			// Permission values are appended one after another with no separator, so {1,0,1}
			// becomes "101". DecodificaPermisos reverses this one character per entry.
			for(int a=0; a<PermisosNumericos.length; a++ )
			{
				Permisos += String.valueOf(PermisosNumericos[a]);
			}
			
			Registro.put(ColumnasUsuarios.Permisos, Permisos);
					
			CR.insert(UriUsuarios, Registro);
			
			Log.v("// BIA MOBILE //","Registros insertados");
		}
		
	}

	/**
	 * Does nothing when no row has this id. Every column is rewritten, and the password is
	 * re-hashed from whatever getPassword returns.
	 */
	public void Actualizar ()
	{
		if (ExisteUsuario(NuevoUsuario.getId()))
		{
			
			String clausulaSeleccion = ColumnasUsuarios.IdOnline + "=?";
			String[] ArgumentosSeleccion = {String.valueOf(NuevoUsuario.getId())};	
			
			Log.v("// BIA MOBILE //","Buscando para actualizar el idonline " + clausulaSeleccion + ArgumentosSeleccion[0]);
			 
			Registro = new ContentValues();
			Registro.put(ColumnasUsuarios.IdOnline, NuevoUsuario.getId());
			Registro.put(ColumnasUsuarios.UsuarioNombrePersona, NuevoUsuario.getNombre());
			Registro.put(ColumnasUsuarios.UsuarioApellido, NuevoUsuario.getApellido());
			Registro.put(ColumnasUsuarios.UsuarioNombre, NuevoUsuario.getNombreUsuario());
			Registro.put(ColumnasUsuarios.Password, Hash(NuevoUsuario.getId(), NuevoUsuario.getPassword()));
			Registro.put(ColumnasUsuarios.Foto, NuevoUsuario.getFoto());
			String Permisos = "";
			int[] PermisoNumerico = NuevoUsuario.ConsultarPermisos();
			
			for(int a=0; a<PermisoNumerico.length; a++ )
			{
				Permisos += String.valueOf(PermisoNumerico[a]);
			}
			
			Registro.put(ColumnasUsuarios.Permisos, Permisos);
				
			// The number of changed rows is only logged; callers get no result.
			int cantidadRegistrosActualizados = CR.update(UriUsuarios, Registro, clausulaSeleccion, ArgumentosSeleccion);	
			
			Log.v("// BIA MOBILE //","Registros actualizados " + cantidadRegistrosActualizados );
		}
			
	}
	
	public ArrayList<Usuario> ConsultarTodos ()
	{
		String[] Proyeccion = null;
		
		ArrayList<Usuario> listaUsuarios = new ArrayList<Usuario>();

		Cursor Cur = CR.query(UriUsuarios, Proyeccion,null , null, null);
		
        if (Cur.getCount()>0){
        	Cur.moveToFirst();
        	
        	do {
        		// Password is filled with the stored hash, not the plain text. The four null
        		// arguments are values this method does not read from the cursor.
        		NuevoUsuario = new Usuario(
        				Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioApellido)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioNombrePersona)),
              			null,
              			null,
              			null, 
              			null,
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Foto)),
              			Cur.getInt(Cur.getColumnIndex(ColumnasUsuarios.IdOnline)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioNombre)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Password))
              		);
        		
        		String Permisos = Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Permisos));
        		NuevoUsuario.setPermisos(DecodificaPermisos(Permisos));
                   			
        		listaUsuarios.add(NuevoUsuario);
        		
        	} while(Cur.moveToNext());
        }	
        Cur.close();
        
		return listaUsuarios;
	}
	
	
	/**
	 * When no row matches, this returns NuevoUsuario unchanged: the user given to the constructor,
	 * an empty Usuario, or the last one read by an earlier call. When several rows match, the last
	 * one wins.
	 */
	public Usuario ConsultarPorID (int IdaConsultar)
	{
		
		String clausulaSeleccion = ColumnasUsuarios.IdOnline + "=?";
		String[] ArgumentosSeleccion = {String.valueOf(IdaConsultar)};
		String Proyeccion[] = null;
		
				
		Cursor Cur = CR.query(UriUsuarios, Proyeccion , clausulaSeleccion, ArgumentosSeleccion, null);
		
        if (Cur.getCount()>0)
        {
        	Cur.moveToFirst();
        	
        	do 
        	{
        		NuevoUsuario = new Usuario(
        				Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioApellido)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioNombrePersona)),
              			null,
              			null,
              			null, 
              			null,
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Foto)),
              			Cur.getInt(Cur.getColumnIndex(ColumnasUsuarios.IdOnline)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioNombre)),
              			Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Password))
              		);
        		
        		String Permisos = Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.Permisos));
        		NuevoUsuario.setPermisos(DecodificaPermisos(Permisos)); 			
        		
        	} while(Cur.moveToNext());
        }	
        Cur.close();

		return NuevoUsuario;
	}
	
	public Boolean PasswordOK (int Id, String Password)
	{
		String[] Proyeccion = {ColumnasUsuarios.IdOnline,ColumnasUsuarios.Password};
		String clausulaSeleccion = ColumnasUsuarios.IdOnline + "=?";
		String[] ArgumentosSeleccion ={String.valueOf(Id)};
		
		Cursor Cur = CR.query(UriUsuarios, Proyeccion , clausulaSeleccion, ArgumentosSeleccion, null);
		
		if (Cur.getCount()>0)
        {
			Cur.moveToFirst();
			// Index 1 is Password because the projection lists IdOnline first and Password second.
			String Guardada = Cur.getString(1);
			Cur.close();
		    
		    // Both sides are hex strings made by Hash with the same id. For id 7, the candidate
		    // becomes the digest of "7:" plus the password, and it matches only if it equals what
		    // Insertar stored.
		    if (Hash(Id, Password).equals(Guardada))
		    {
		    	return true;
		    } else return false;
        } else
        {
        	Cur.close();
        	return false;
        }
	}
	
	public boolean ExisteUsuario(int id_online)
	{
		String clausulaSeleccion = ColumnasUsuarios.IdOnline + "=?";
		String[] ArgumentosSeleccion ={String.valueOf(id_online)};
		
		// The result depends only on the row count. The first row is read just for logging, and
		// several rows with the id still give true.
		Cursor Cur = CR.query(UriUsuarios, null , clausulaSeleccion, ArgumentosSeleccion, null);
		
		if (Cur.getCount()>0)
        {
			Cur.moveToFirst();
			Log.v("// BIA MOBILE //","El usuario que existe es " + Cur.getInt(Cur.getColumnIndex(ColumnasUsuarios.IdOnline)) + Cur.getString(Cur.getColumnIndex(ColumnasUsuarios.UsuarioNombre)));
			Log.v("// BIA MOBILE //","Existen " + Cur.getCount() + " registros con ese id");
			Cur.close();
			return true;
        } else
        {
        	Cur.close();
        	return false;
        }
	}
	
	//La contraseña se guarda como hash SHA-256 (hexadecimal) de "id:contraseña", nunca en claro
	static String Hash(int Id, String Password)
	{
		try {
			// SHA-256 yields 32 bytes, so the string built below is always 64 characters long.
			byte[] Resumen = MessageDigest.getInstance("SHA-256").digest((Id + ":" + Password).getBytes("UTF-8"));
			StringBuilder Hexa = new StringBuilder();
			// %02x pads each byte to two lowercase hex digits, so byte 0x0a becomes "0a" and not
			// "a", which keeps every hash the same length.
			for (byte b : Resumen) Hexa.append(String.format("%02x", b));
			return Hexa.toString();
		} catch (Exception e) {
			// getInstance and getBytes declare checked exceptions, and they are wrapped so that
			// callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each character becomes one entry, so "101" gives {1,0,1} and an empty string gives an empty
	 * array. Any character that is not a digit makes Integer.valueOf throw NumberFormatException.
	 */
	private int[] DecodificaPermisos (String Permisos)
	{
		int[] Numericos = new int[Permisos.length()];
		
		for (int a=0; a<Permisos.length(); a++)
		{
			 Numericos[a]=Integer.valueOf(Permisos.substring(a, a+1));
		}
		
		return Numericos;
		
	}
		
}
