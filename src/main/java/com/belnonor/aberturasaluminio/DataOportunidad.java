package com.belnonor.aberturasaluminio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataOportunidad {
	
	
	/**
	 * Local id and online id are separate; 0 in either means not assigned yet.
	 */
	private int id; //id local
	private int idOnline; //se utiliza para actualizar o borrar o validad
	private int idUsuario;
	private Calendar fecha;
	private String descripcion;
	/**
	 * Only 0, 1 and 2 are meant, but neither the constructors nor the setter check the range.
	 */
	private int valoracion; //3 niveles: 0, 1, 2
	private boolean gps;
	private float gpsLatitud;
	private float gpsLongitud;
	private String foto; //ruta, nombre de archivo o foto convertida
	
	
	
	//CONSTRUCTOR 1 (CON FECHA EN STRING)
	public DataOportunidad (int pId, int pIdOnline, int pIdUsuario,
			
			String pFecha,
			String pDescripcion, int pValoracion, boolean pGps,
			float pGpsLatidud, float pGpsLongitud, 
			String pFoto) {
		
		
		//Creamos el grupo fechor
		fecha = Calendar.getInstance();
		
		//Formateamos la fecha/hora --------------------------------
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Reads the pattern "yyyy-MM-dd HH:mm" with HH as the hour of a 24-hour clock. If parsing
		// fails, the error is only printed and fecha keeps the time the object was created.
		Date d = null;
		
		try {
			
			//Pasamos de string a DATE usando el formato
			d = sdf.parse(pFecha);
			fecha.setTimeInMillis(d.getTime());
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		id = pId;
		idOnline = pIdOnline;
		idUsuario = pIdUsuario;
		descripcion = pDescripcion;
		valoracion = pValoracion;
		gps = pGps;
		gpsLatitud = pGpsLatidud;
		gpsLongitud = pGpsLongitud;
		
		foto = pFoto;
		
	}

	
	
	
	// CONSTRUCTOR 2 (por defecto)
	
	public DataOportunidad() {
		
id=0; //id local
idOnline=0; //se utiliza para actualizar o borrar o validad
idUsuario=0;

fecha = Calendar.getInstance(); //se rellena cuando se le pasa el creador

descripcion="";
			
valoracion=0; //3 niveles 0, 1, 2
		
gps=false;

gpsLatitud=0;
gpsLongitud=0;

foto="";

		


	}
	

	//CONSTRUCTOR 3 (CON FECHA EN STRING, sin ID ONLINE, ni ID mismo)
	
public DataOportunidad (int pIdUsuario, String pFecha, 
			String pDescripcion, int pValoracion, boolean pGps,
			float pGpsLatidud, float pGpsLongitud, 
			String pFoto) {
		
		
		//Seguimos mismo formato que el 1 con fecha string
	
		//Creamos el grupo fechor
				fecha = Calendar.getInstance();
				
				//Formateamos la fecha/hora --------------------------------
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = null;
				
				try {
					
					//Pasamos de string a DATE usando el formato
					d = sdf.parse(pFecha);
					fecha.setTimeInMillis(d.getTime());
					
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
		// Ids stay 0 here; setId and setIdOnline fill them later.
		id=0; //id local
		idOnline=0;
		idUsuario=pIdUsuario;
	
		descripcion=pDescripcion;
					
		valoracion=pValoracion; //3 niveles 0, 1, 2
				
		gps=pGps;
		
		gpsLatitud=pGpsLatidud;
		gpsLongitud=pGpsLongitud;
		
		foto = pFoto;
		
}


	
	
	
	
	public int getId() {
		return id;
		}



		public void setId(int pId) {
		id = pId;
		}



		public int getIdOnline() {
		return idOnline;
		}


		public void setFecha(String pFecha) {
			
			// This setter expects "yyyy/MM/dd HH:mm", with slashes and a 24-hour hour, a different
			// pattern from the constructors. On a parse error the previous fecha is kept.
			SimpleDateFormat sdf;

			sdf  = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			
			try {
				Date d = sdf.parse(pFecha);
				fecha.setTime(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
		}
		
		public void setFecha(Calendar pFecha) {
			
			// Stores the caller's Calendar itself, so later changes to it also change this object.
			fecha = pFecha;
			
		}
		
		
		
		
		
		public String getFecha() {
			
		    MiFecha FechaHora = new MiFecha();
		    FechaHora.setFecha(fecha);
		    
		    return FechaHora.FechaHora();
			
			
			}
		
		
		public String getFechaSola() {
			
		    MiFecha FechaHora = new MiFecha();
		    FechaHora.setFecha(fecha);
		    
		    return FechaHora.FechaCortaDDMMAAAA();
			
			
			}
		
		
		
		
		
		
		
		public void setIdOnline(int pIdOnline) {
		idOnline = pIdOnline;
		}




		public int getIdUsuario() {
		return idUsuario;
		}


		public void setIdUsuario(int pIdUsuario) {
		idUsuario = pIdUsuario;
		}



		public String getDescripcion() {
		return descripcion;
		}




		public void setDescripcion(String pDescripcion) {
		descripcion = pDescripcion;
		}


		public int getValoracion() {
		return valoracion;
		}

		
		
		
		public void setValoracion(int pValoracion) {
		valoracion = pValoracion;
		}




		public boolean isGps() {
		return gps;
		}


		/**
		 * Any non-zero value counts as true; getGps gives back 1 or 0.
		 */
		public void setGps(int pInt) {
			
		if ( pInt == 0 ) {
			gps = false;
		}
		else {
			gps = true;
		}
		
		}

		
		
		
		public int getGps() {
			
			if (isGps() ) {
				
				return 1;
			}
			else {
				
				return 0;
				
			}

			}

		
		
		
		public void setGps(boolean pGps) {
		gps = pGps;
		}




		public float getGpsLatitud() {
		return gpsLatitud;
		}




		public void setGpsLatitud(float pGpsLatitud) {
		gpsLatitud = pGpsLatitud;
		}




		public float getGpsLongitud() {
		return gpsLongitud;
		}




		public void setGpsLongitud(float pGpsLongitud) {
		gpsLongitud = pGpsLongitud;
		}




		public String getFoto() {
		return foto;
		}




		public void setFoto(String pFoto) {
		foto = pFoto;
		}




		
	
}
