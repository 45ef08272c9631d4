/*
 * Keeps, through the app's content provider, a table of deleted visits identified only by their
 * online id, so each deletion can later be sent out and marked as done. Insertar adds a row,
 * ConsultaSincronizacion lists the online ids whose synchronized flag is 0, Sincronizar sets that
 * flag to 1 for one id, and ReiniciarSincronizacion puts every row back to 0. All methods share
 * the resolver and the reusable ContentValues set up by Inicializar, which both constructors call
 * first. MostrarTabla only writes the table's contents to the log.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class DBVisitasBorradas {

	
	//Contexto de la app
	private Context Contexto;
	private ContentResolver CR;
	private Uri UriVisitasBorradas;
	private ContentValues Registro;
	
	private int IdOnline;
	private DataVisita NuevaVisita;
	
	
	
	public DBVisitasBorradas (Context cont, int pIdOnline){
		Inicializar(cont);
		// Set after Inicializar, which resets IdOnline to 0; in the other order the passed value
		// would be lost.
		IdOnline = pIdOnline;
	}
	
	
	public DBVisitasBorradas (Context cont){
		Inicializar(cont);
	}
	
	
	//Inicializacion comun a los constructores
	private void Inicializar(Context cont){
		Contexto = cont;
		IdOnline = 0;
		// One ContentValues is reused by every write method of this instance; each clears it first.
		Registro = new ContentValues();
		CR = Contexto.getContentResolver();
		UriVisitasBorradas = ContentProviderVisitasBorradas.CONTENT_URI;
	}

	
	
	
	
	
	//--INSERCION ------------------------------------
	
		public int Insertar(int pParamIdOnline){
		
			//Solo se guarda el id online de la visita, no se guarda su id local.
			//La aplicacion usa el id online para eliminar
			if(pParamIdOnline!=0){
				
				Log.v("// BIA MOBILE //", "Insertando la visita borrada para ser sincronizada:"+ pParamIdOnline +"idOnline");
				
				Registro.clear();
				Registro.put(ColumnasVisitas.Borradas_IdOnline, pParamIdOnline);
				
				Uri nuevoUri = CR.insert(UriVisitasBorradas, Registro);
				
				// Each insert writes the whole table to the log, so every insertion also runs a
				// full query.
				MostrarTabla();
				
				// The provider's returned Uri ends in the new row id, which is parsed here; a Uri
				// ending in /5 gives 5.
				return Integer.valueOf( nuevoUri.getLastPathSegment() );
			}
			else{
				
				Log.v("// BIA MOBILE //", "La visita borrada no tiene idonline");
				return 0;
			}
		}

	
	
	
	//CONSULTA TABLA
	
		//devuelve lista de id online de visitas borradas sin sincronizar
		public ArrayList<Integer> ConsultaSincronizacion(){
			
			
			ArrayList<Integer> pListaVisitas = new ArrayList<Integer>();
			

			String[] columnas={ColumnasVisitas.Borradas_IdOnline};
			
			// Pending rows are those whose synchronized column equals the argument "0"; rows
			// already marked 1 are left out.
			String where=ColumnasVisitas.Borradas_Sincronizada+"=?";
			
			String[] argumentos={
							"0"
						   };
			
			String orderBy=null;
			
			Cursor c=CR.query(UriVisitasBorradas, columnas, where, argumentos, orderBy);
			
			// An empty cursor skips the loop, so the result is an empty list rather than an error.
			if (c.getCount()>0){
				c.moveToFirst();
				
				do{
					
					int idonline = (c.getInt(c.getColumnIndex(ColumnasVisitas.Borradas_IdOnline)));
					
					// A stored online id of 0 is logged and left out of the returned list.
					if(idonline!=0){
					
						pListaVisitas.add(idonline);
						
					}
					else{
						
						Log.v("// BIA MOBILE //", "No tiene idOnline para ser borrado");
					}
					
								
				} while(c.moveToNext());
			}
			
			c.close();
			
			
			Log.v("// BIA MOBILE //",("Listando la cantidad de visitas borradas para sincronizar:" + pListaVisitas.size()));
			
			return pListaVisitas;
			
		}
		
		
		
		//MARCA SINCRONIZADA
		public int Sincronizar(int pIdOnline){
		 
		        Log.v("// BIA MOBILE //", "Registrando la sincronizaci\u00F3n de la visita borrada");
		       
		       //ponemos el campo en 1
		       Registro.clear();
		       Registro.put(ColumnasVisitas.Borradas_Sincronizada, 1);
		 
		       //filtramos SOLO la visita con este id online
		       String clausula=ColumnasVisitas.Borradas_IdOnline+"=?";
		         
		       String[] argumentos={String.valueOf(pIdOnline)};
		 
		       // Returns how many rows were updated: 0 if no row holds this id, and more than 1 if
		       // the same id was inserted twice.
		       return CR.update(UriVisitasBorradas, Registro, clausula, argumentos) ;
		         
		}
		
		public void ReiniciarSincronizacion(){
			
			
			//ponemos el campo en 0 en todos los registros
			Registro.clear();
			Registro.put(ColumnasVisitas.Borradas_Sincronizada, 0);
			
			// A null selection updates every row, so ConsultaSincronizacion will return all stored
			// ids again.
			CR.update(UriVisitasBorradas, Registro, null, null);
		}
		
		
		
		 public void MostrarTabla(){
				
			 
			 	 int idlocal;
			 	 int idonline;
			 	 int sincro;
					
					String where=null;
					
					String[] argumentos=null;
					
					String orderBy=null;
				
					
					// A null projection returns every column, which the three getColumnIndex
					// lookups below need.
					Cursor c=CR.query(UriVisitasBorradas, null, where, argumentos, orderBy);
					
					
					Log.v("// BIA MOBILE //", "----   TABLA DE VISITAS BORRADAS   -----");
					Log.v("// BIA MOBILE //", "|    id local   |  id online |  sincro  |");
					
					if (c.moveToFirst()){
						 
						do{
							idlocal = (c.getInt(c.getColumnIndex(ColumnasVisitas.Borradas_Id)));
							idonline = (c.getInt(c.getColumnIndex(ColumnasVisitas.Borradas_IdOnline)));
							sincro = (c.getInt(c.getColumnIndex(ColumnasVisitas.Borradas_Sincronizada)));
							
							Log.v("// BIA MOBILE //", "| " + idlocal + " | " + idonline + " | " + sincro );
							
							
							
						} while(c.moveToNext());
					}
					c.close();
			 }

}
