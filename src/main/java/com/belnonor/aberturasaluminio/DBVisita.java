/*
 * Stores and reads visit records through the app's visits content provider, turning DataVisita
 * objects into ContentValues rows and rows back into DataVisita objects. The same object also
 * tracks sync state: the remote id (IdOnline), one uploaded flag per photo, and two timestamps,
 * last local change and last sync, which ConsultaSincronizacion compares to build the upload
 * queue. The NuevaVisita field is the input for Insertar and ActualizarPorID, but every query
 * method overwrites it with each row it reads. Calling a query before one of those two methods
 * therefore changes which visit gets written.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class DBVisita {
	
	/**
	 * Kept so BorrarPorID can create a DBVisitasBorradas with the same context.
	 */
	private Context Contexto;	
	/**
	 * Created once in Inicializar and reused by every Insertar call; each call puts the same keys
	 * again, so earlier values are replaced rather than piling up.
	 */
	private ContentValues Registro;
	/**
	 * The visit passed in for writing, and afterwards the last row read by any query method.
	 */
	private DataVisita NuevaVisita;
	private ContentResolver CR;
	private Uri UriVisitas;

	/**
	 * Use this form when the visit will be inserted or updated, since Insertar and ActualizarPorID
	 * read NuevaVisita.
	 */
	public DBVisita(Context c, DataVisita v){
		Inicializar(c);
		NuevaVisita = v;
	}
	
	/**
	 * Starts with an empty DataVisita; suited to queries and the sync helpers, which take ids as
	 * arguments.
	 */
	public DBVisita(Context c){
		Inicializar(c);
		NuevaVisita = new DataVisita();
	}
	
	/**
	 * Shared by both constructors so the resolver and provider URI are set before any method runs.
	 */
	private void Inicializar(Context c){
    	Contexto = c;
        Registro = new ContentValues();
        CR = Contexto.getContentResolver(); 
        UriVisitas = ContentProviderVisitas.CONTENT_URI;
	}
	
	//==================
	// Inserción
	//==================
	
	public int Insertar(){
		// Fecha is not taken from the visit: it is stamped with the current date and time at
		// insert. IdOnline and UltimaSincronizacion are not put, so the new row is left to the
		// provider's defaults for them.
		Registro.put(ColumnasVisitas.Usuario , NuevaVisita.getIdUsuario());
		Registro.put(ColumnasVisitas.Fecha   , new MiFecha().FechaHora());
		Registro.put(ColumnasVisitas.FotoCartel, NuevaVisita.getFotoCartel());
		// Boolean uploaded flags are stored as integers, and the query methods turn them back with
		// convierteIntToBool.
		Registro.put(ColumnasVisitas.FotoCartelSubida, RecursosBIA.convierteBoolToInt(NuevaVisita.isFotoCartelSubida()));
		Registro.put(ColumnasVisitas.FotoObra, NuevaVisita.getFotoObra());
		Registro.put(ColumnasVisitas.FotoObraSubida, RecursosBIA.convierteBoolToInt(NuevaVisita.isFotoObraSubida()));
		Registro.put(ColumnasVisitas.Direccion, NuevaVisita.getDireccion());
		Registro.put(ColumnasVisitas.Localidad, NuevaVisita.getCodigoLocalidad());
		Registro.put(ColumnasVisitas.GPSLatitud, NuevaVisita.getGPSLatitud());
		Registro.put(ColumnasVisitas.GPSLongitud, NuevaVisita.getGPSLongitud());
		Registro.put(ColumnasVisitas.AGPSLatitud, NuevaVisita.getAGPSLatitud());
		Registro.put(ColumnasVisitas.AGPSLongitud, NuevaVisita.getAGPSLongitud());
		// Uses the same timestamp format as UltimaSincronizacion, so the two columns can be
		// compared as text in ConsultaSincronizacion.
		Registro.put(ColumnasVisitas.UltimaActualizacion, ActualizaFecha());
		// The provider returns the URI of the new row; its last path segment is the local id,
		// parsed here and returned.
		return Integer.valueOf(CR.insert(UriVisitas, Registro).getLastPathSegment());
	}
		
	//==================
	// Consultas
	//==================
	public ArrayList<DataVisita> ConsultarTodos() {
		ArrayList<DataVisita> Visitas = new ArrayList<DataVisita>();
		// No projection, selection or sort order: every column of every row, in the provider's
		// default order.
		Cursor cursor = CR.query(UriVisitas, null, null, null, null);
		// The count check guards the do-while, which reads the first row before testing moveToNext
		// and would fail on an empty cursor.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				// Columns are looked up by name, so the provider must return every column listed
				// here.
				NuevaVisita = new DataVisita(
						/* Identificadores*/cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Id)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline)),
						/* Registro de hora*/RecursosBIA.ConvertirStringCalendar(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Fecha))),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Usuario)),
						/* Foto de cartel */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoCartel)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoCartelSubida))),
						/* Foto del trabajo */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoObra)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoObraSubida))),
						/* Localizacion */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Direccion)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Localidad)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLongitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLongitud)));
				// The two timestamps are not constructor parameters, so they are set after the
				// object is built.
				NuevaVisita.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaActualizacion)));
				NuevaVisita.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaSincronizacion)));
				Visitas.add(NuevaVisita);
			}while(cursor.moveToNext());
		}
		// Closed on both the empty and non-empty paths before the list is returned.
		cursor.close();
		return Visitas;
	}
	
	public ArrayList<DataVisita> ConsultarPorFechaDDMMAAAA(String Fecha) {
		
		MiFecha mi_fecha = new MiFecha();
		// The input string is parsed by MiFecha so it can be written back in year-month-day order,
		// the order Fecha is stored in.
		mi_fecha.setFecha(Fecha);
			
		ArrayList<DataVisita> Visitas = new ArrayList<DataVisita>();
		// Prefix match: the short date plus "%" selects every row whose Fecha text begins with
		// that day, whatever time follows it.
		String Where = ColumnasVisitas.Fecha+" LIKE '"+mi_fecha.FechaCortaAAAAMMDD()+"%'";
		Cursor cursor= CR.query(UriVisitas, null, Where, null, null);
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				NuevaVisita= new DataVisita(
						/* Identificadores*/cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Id)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline)),
						/* Registro de hora*/RecursosBIA.ConvertirStringCalendar(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Fecha))),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Usuario)),
						/* Foto de cartel */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoCartel)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoCartelSubida))),
						/* Foto del trabajo */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoObra)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoObraSubida))),
						/* Localizacion */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Direccion)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Localidad)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLongitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLongitud)));
				
				NuevaVisita.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaActualizacion)));
				NuevaVisita.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaSincronizacion)));
				Log.v("// BIA MOBILE //", "Visita encontrada"+mi_fecha);
				Visitas.add(NuevaVisita);
			} while(cursor.moveToNext());
		}else{
			Log.v("// BIA MOBILE //", "No esta devolviendo nada la consulta");
		}
		cursor.close();
		return Visitas;
	}
	
	/**
	 * The query argument is used as the sort order, not as a filter. For example,
	 * ConsultarTodosOrdenados(ColumnasVisitas.Fecha, false) sorts by that column name followed by
	 * " DESC".
	 */
	public ArrayList<DataVisita> ConsultarTodosOrdenados(String query, boolean asc) {
		if (asc) {
			query = query + " ASC";
		} else {
			query = query + " DESC";						
		}

		ArrayList<DataVisita> Visitas = new ArrayList<DataVisita>();
		Cursor cursor = CR.query(UriVisitas, null,null,null, query);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				
				NuevaVisita = new DataVisita(
						/* Identificadores*/cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Id)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline)),
						/* Registro de hora*/RecursosBIA.ConvertirStringCalendar(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Fecha))),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Usuario)),
						/* Foto de cartel */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoCartel)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoCartelSubida))),
						/* Foto del trabajo */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoObra)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoObraSubida))),
						/* Localizacion */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Direccion)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Localidad)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLongitud))
						,cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLongitud)));
				NuevaVisita.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaActualizacion)));
				NuevaVisita.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaSincronizacion)));
				
				Visitas.add(NuevaVisita);
			} while (cursor.moveToNext());
		} 
		cursor.close();
		return Visitas;
	}
	
	/**
	 * Builds the upload queue: each row that still needs a create, a photo upload or an update on
	 * the remote side.
	 */
	public ArrayList<DataVisita> ConsultaSincronizacion() {
		
		// First clause: IdOnline 0 means the visit has never received a remote id.
		String consulta = "("+ColumnasVisitas.IdOnline+" = 0) OR ";
		// Second clause: the visit exists remotely but at least one photo is pending. For example,
		// IdOnline 57 with FotoCartelSubida 1 and FotoObraSubida 0 matches here.
		consulta += "("+ColumnasVisitas.IdOnline+" != 0 AND ("+ColumnasVisitas.FotoCartelSubida+"=0 OR "+ColumnasVisitas.FotoObraSubida+"=0)) OR ";
		// Third clause: both columns hold year-first timestamps from ActualizaFecha, so text order
		// matches time order and a later edit compares greater than the last sync.
		consulta += ColumnasVisitas.UltimaActualizacion+">"+ColumnasVisitas.UltimaSincronizacion;
		
		Log.v("// BIA MOBILE //", "La consulta sera: "+consulta);
		ArrayList<DataVisita> Visitas = new ArrayList<DataVisita>();
		Cursor cursor = CR.query(UriVisitas, null, consulta, null, null);
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				NuevaVisita= new DataVisita(
						/* Identificadores*/cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Id)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline)),
						/* Registro de hora*/RecursosBIA.ConvertirStringCalendar(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Fecha))),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Usuario)),
						/* Foto de cartel */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoCartel)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoCartelSubida))),
						/* Foto del trabajo */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoObra)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoObraSubida))),
						/* Localizacion */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Direccion)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Localidad)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLongitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLongitud))
						);
				NuevaVisita.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaActualizacion)));
				NuevaVisita.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaSincronizacion)));
				
				Visitas.add(NuevaVisita);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return Visitas; 			
	}
	
	/**
	 * If no row has this id the loop never runs, and the method returns whatever NuevaVisita
	 * already held: the constructor's visit or the last row read by an earlier query.
	 */
	public DataVisita ConsultarPorID(int ID){
		String Where = ColumnasVisitas.Id + "=?";
		String IDArg[] = { String.valueOf(ID) };
		
		Cursor cursor = CR.query(UriVisitas, null, Where, IDArg, null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				NuevaVisita= new DataVisita(
						/* Identificadores*/cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Id)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline)),
						/* Registro de hora*/RecursosBIA.ConvertirStringCalendar(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Fecha))),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Usuario)),
						/* Foto de cartel */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoCartel)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoCartelSubida))),
						/* Foto del trabajo */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.FotoObra)),
						RecursosBIA.convierteIntToBool(cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.FotoObraSubida))),
						/* Localizacion */cursor.getString(cursor.getColumnIndex(ColumnasVisitas.Direccion)),
						cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.Localidad)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.GPSLongitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLatitud)),
						cursor.getDouble(cursor.getColumnIndex(ColumnasVisitas.AGPSLongitud)));
				
				NuevaVisita.setFechaActualizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaActualizacion)));
				NuevaVisita.setFechaSincronizacion(cursor.getString(cursor.getColumnIndex(ColumnasVisitas.UltimaSincronizacion)));
			} while(cursor.moveToNext());
		}
		cursor.close();
		return NuevaVisita;
	}
	
	//==================
	// Delete
	//==================
	
	public int BorrarPorID(int ID) {
		String Where = ColumnasVisitas.Id + "=?";
		String IDArg[] = { String.valueOf(ID) };

		// The row is read before deleting, because its IdOnline can no longer be read once the row
		// is gone.
		Cursor cursor = CR.query(UriVisitas, null, Where, IDArg, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			// Verificar idOnline y enviar la id a esa tabla si es necesario para BORRAR
			int idOnline = cursor.getInt(cursor.getColumnIndex(ColumnasVisitas.IdOnline));
			// Only visits that already have a remote id are recorded in DBVisitasBorradas; a visit
			// with IdOnline 0 is simply deleted.
			if (idOnline > 0) {
				//Enviar el id a visitas borradas en la base de datos
				Log.v("// BIA MOBILE //", "Enviando la visita a la tabla de borradas");
				DBVisitasBorradas dbVBorrada = new DBVisitasBorradas(Contexto);
				dbVBorrada.Insertar(idOnline);
			}
		}
		cursor.close();
		// Returns the number of rows the provider deleted, which is 0 when the id did not exist.
		return CR.delete(UriVisitas, Where, IDArg);
	}
	
	
	//==================
	// Update
	//==================	

	public int ActualizarPorID() {
		
		// Updates the row whose id is NuevaVisita's, and returns 0 without writing when that row
		// is missing.
		if (ExisteVisita(NuevaVisita.getIdVisita())) {
		
			Integer i=0;
			ContentValues Actualizar = new ContentValues();
			Actualizar.put(ColumnasVisitas.FotoObra, NuevaVisita.getFotoObra());
			// Both uploaded flags are reset to 0 because the photo paths may have changed, so
			// ConsultaSincronizacion queues the photos again.
			Actualizar.put(ColumnasVisitas.FotoObraSubida, i);
		    Actualizar.put(ColumnasVisitas.FotoCartel, NuevaVisita.getFotoCartel());
		    Actualizar.put(ColumnasVisitas.FotoCartelSubida, i);
		    Actualizar.put(ColumnasVisitas.Direccion, NuevaVisita.getDireccion());
		    Actualizar.put(ColumnasVisitas.Localidad, NuevaVisita.getCodigoLocalidad());
	
		    String Where = ColumnasVisitas.Id + "=?";
		    String IDArg[] = { String.valueOf(NuevaVisita.getIdVisita()) };
		    
		    // Stamping the change time also puts the row back in the queue through the third
		    // clause once it is later than the last sync.
		    Actualizar.put(ColumnasVisitas.UltimaActualizacion, ActualizaFecha());
		    
		   // Returns the number of rows updated by the provider.
		   return CR.update(UriVisitas, Actualizar, Where, IDArg);
		}else{
			return 0;
		}
	}
	
	//==================
	// Devoluciones
	//==================	
	
	public boolean ExisteVisita(int ID){
		boolean existe = false;
		
		// Only the id column is requested, because just the row count matters here.
		String Columnas[]= { ColumnasVisitas.Id };
		String Where = ColumnasVisitas.Id + "=?";
		String IDArg[] = { String.valueOf(ID) }; 
		
		Cursor cursor = CR.query(UriVisitas, Columnas, Where, IDArg, null);
		
		if (cursor.getCount()>0){
			existe=true;	
		}
		cursor.close();
		
		return existe;
	}
	
	public int CantidadRegistros(){
		int cantidad = 0;
		String Columnas[]= { ColumnasVisitas.Id };		
		// Counts every row by fetching only the id column and reading the cursor count.
		Cursor cursor = CR.query(UriVisitas, Columnas, null, null, null);
		cantidad = cursor.getCount();
		cursor.close();
		return cantidad;
	}
	
	public int CantidadRegistrosSincronizados(){
		int cantidad = 0;
		String Columnas[]= { ColumnasVisitas.Id };
		// Rows with a non-zero IdOnline have received a remote id.
		String Where = ColumnasVisitas.IdOnline + "!=?";
		String IDArg[] = { String.valueOf(0) }; 
				
		Cursor cursor = CR.query(UriVisitas, Columnas, Where, IDArg, null);
		cantidad = cursor.getCount();
		cursor.close();
		return cantidad;
	}	
	
	//==================
	// VISITAS TABLET
	//==================
	
	public void SincronizaID(int IdLocal, int IdOnline){
		//Actualiza el id de la BD remota en la local cuando sincroniza

		if (ExisteVisita(IdLocal)) {
			// Does nothing when the local row is missing.
			String Where = ColumnasVisitas.Id + "=?";
			String IDArg[] = { String.valueOf(IdLocal) };
			
			// Guarda el id online correspondiente al id de identificacion local
			ContentValues Actualizar = new ContentValues();
			Actualizar.put(ColumnasVisitas.IdOnline, IdOnline);
			// Registra la fecha de la sincronizacion
			Actualizar.put(ColumnasVisitas.UltimaSincronizacion, ActualizaFecha());
			CR.update(UriVisitas, Actualizar, Where, IDArg);		
			Log.v("// BIA MOBILE //","Se sincronizo un id: idLocal - "+IdLocal+" : idOnline - "+IdOnline);
		}		
	}
	
	/**
	 * Short date followed by hours and minutes. The format is shared by both tracking columns,
	 * which keeps the text comparison in ConsultaSincronizacion chronological.
	 */
	private String ActualizaFecha() {
		MiFecha ahora = new MiFecha();
		return ahora.FechaCortaAAAAMMDD() + " " + ahora.HoraMinuto();
	}
	
	/**
	 * Marks the visit as changed now, so the next ConsultaSincronizacion selects it when this time
	 * is later than its last sync.
	 */
	public void RegistraActualizacion(int IdLocal){
		if (ExisteVisita(IdLocal)) {
			String Where = ColumnasVisitas.Id + "=?";
			String idLocalLetras[] = { String.valueOf(IdLocal) };
			ContentValues Actualizar = new ContentValues();
			Actualizar.put(ColumnasVisitas.UltimaActualizacion, ActualizaFecha());
			CR.update(UriVisitas, Actualizar, Where, idLocalLetras);
		}
	}
	
	/**
	 * Records a sync time without changing IdOnline or the photo flags.
	 */
	public void RegistraSincronizacion(int IdLocal){
		//registra que la ultima sincronizacion relativa al id local es ahora
		if (ExisteVisita(IdLocal)) {
			String Where = ColumnasVisitas.Id + "=?";
			String idLocalLetras[] = { String.valueOf(IdLocal) };
			ContentValues Actualizar = new ContentValues();
			Actualizar.put(ColumnasVisitas.UltimaSincronizacion, ActualizaFecha());
			CR.update(UriVisitas, Actualizar, Where, idLocalLetras);
		}
	}
	
	public void RegistraSincroFoto(int IdLocal, String nombreFoto){
		//registra que la foto se subio exitosamente y actualiza la ultima sincronizacion a ahora
		
		Log.v("// BIA MOBILE //","Acceso a la base de datos: registrando la sincronizacion de la foto:"+nombreFoto);
			
		if (ExisteVisita(IdLocal)) {
			String Where = ColumnasVisitas.Id + "=?";
			String idLocalLetras[] = { String.valueOf(IdLocal) };
			ContentValues Actualizar = new ContentValues();

			
			// Only these two exact file names are recognised; the name decides which uploaded flag
			// is set.
			if(nombreFoto.equals("foto_obra.jpg")){
				Log.v("// BIA MOBILE //","Registrando la foto de obra");
				Actualizar.put(ColumnasVisitas.FotoObraSubida, 1);	
			}else if(nombreFoto.equals("foto_cartel.jpg")){
				Log.v("// BIA MOBILE //","Registrando la foto de cartel");
				Actualizar.put(ColumnasVisitas.FotoCartelSubida, 1);
			}else{
				// Any other name returns before any update, so neither a flag nor the sync time
				// changes.
				return;
			}
			// The sync time is written in the same update as the flag.
			Actualizar.put(ColumnasVisitas.UltimaSincronizacion, ActualizaFecha());
			CR.update(UriVisitas, Actualizar, Where, idLocalLetras);
			Log.v("// BIA MOBILE //","Registrado");
		}
	}
	
	/**
	 * No selection, so the update applies to every row. IdOnline 0 makes each row match the first
	 * clause of ConsultaSincronizacion, and the whole table is uploaded again.
	 */
	public void ReiniciarSincronizacion(){
		ContentValues Actualizar = new ContentValues();
		Actualizar.put(ColumnasVisitas.IdOnline, 0);
		Actualizar.put(ColumnasVisitas.FotoCartelSubida, 0);
		Actualizar.put(ColumnasVisitas.FotoObraSubida, 0);
		Actualizar.put(ColumnasVisitas.UltimaSincronizacion, "");
		CR.update(UriVisitas, Actualizar, null, null);		
	}
	
	
	//==================
	// Debbuging
	//==================
	
	
	public void MostrarVisitasConsola() {
		//Lista en el log todas las visitas y luego las pendientes de sincronizar
		Log.v("// BIA MOBILE //", "------------------------------------------------------------");
		Log.v("// BIA MOBILE //", "------------- LISTANDO POR CONSOLA LAS VISITAS -------------");
		Log.v("// BIA MOBILE //", "------------------------------------------------------------");

		ArrayList<DataVisita> Visitas = new ArrayList<DataVisita>();

		// ConsultarTodos returns a new list, replacing the empty one above; like every query, it
		// also overwrites NuevaVisita.
		Visitas = this.ConsultarTodos();

		for (int indice = 0; indice < Visitas.size(); indice++) {
			Log.v("// BIA MOBILE //", "|  " + Visitas.get(indice).getIdVisita() + " |  "
					+ Visitas.get(indice).getIdOnline() + " |  "
					+ Visitas.get(indice).getLocalidad() + " |  "
					+ Visitas.get(indice).getFechaActualizacion() + " |  "
					+ Visitas.get(indice).getFechaSincronizacion());
		}
		
		//Ahora mostrar la cola de sincronizacion
		ArrayList<DataVisita> Visitas_Sincronizar = new ArrayList<DataVisita>();
		// Logs the same rows ConsultaSincronizacion would hand to a sync, so the queue can be
		// compared with the full table printed above.
		Visitas_Sincronizar = this.ConsultaSincronizacion();
		
		Log.v("// BIA MOBILE //", "-----------ES NECESARIO ACTUALIZAR LAS VISITAS SIGUIENTES ---------");
		for (int indice = 0; indice < Visitas_Sincronizar.size(); indice++){
				Log.v("// BIA MOBILE //", "|  " + Visitas_Sincronizar.get(indice).getIdVisita() + " |  "
				+Visitas_Sincronizar.get(indice).getIdOnline() + " |  "
				+Visitas_Sincronizar.get(indice).getLocalidad() + " |  "
				+Visitas_Sincronizar.get(indice).getFechaActualizacion() + " |  "
				+Visitas_Sincronizar.get(indice).getFechaSincronizacion());
		}
	}
	
	
}
