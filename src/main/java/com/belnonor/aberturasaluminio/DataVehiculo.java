/*
 * Describes a vehicle (brand, model, plate, numeric type) and, for deliveries, when it was used,
 * the driver, the delivery id and whether it is available. The type code is turned into a label by
 * getTipoDescripcion. The date and availability can be read or written either as objects or as
 * string and int forms converted by RecursosBIA helpers. The class is Serializable, so a whole
 * vehicle can be passed as one serialized object.
 */
package com.belnonor.aberturasaluminio;

import java.io.Serializable;
import java.util.Calendar;

public class DataVehiculo implements Serializable {
	
	
	//pick up, automovil, camion, moto.
	private static final String tipo1 = "Pick up";
	/**
	 * Labels returned for type codes 1 to 4, in that order.
	 */
	private static final String tipo2 = "Automóvil";
	private static final String tipo3 = "Camión";
	private static final String tipo4 = "Moto";
	
	private int idvehiculo;
	private String marca;
	private String modelo;
	private String patente;
	
	//1=PickUp, 2=Auto, 3=Camion, 4=Moto
	private int tipo;
	//Se usa en ENTREGAS para definir un vehiculo
	private Calendar fecha; //cuando se hizo.
	private String chofer; //chofer
	private int identrega; //id de la entrega, clave
	
	private boolean disponible;
	
	
	public int getIdvehiculo() {
		return idvehiculo;
	}



	public void setIdvehiculo(int pIdvehiculo) {
		this.idvehiculo = pIdvehiculo;
	}



	public String getMarca() {
		return marca;
	}



	public void setMarca(String pMarca) {
		this.marca = pMarca;
	}



	public String getModelo() {
		return modelo;
	}



	public void setModelo(String pModelo) {
		this.modelo = pModelo;
	}



	public String getPatente() {
		return patente;
	}



	public void setPatente(String pPatente) {
		this.patente = pPatente;
	}



	public int getTipo() {
		return tipo;
	}



	public void setTipo(int pTipo) {
		this.tipo = pTipo;
	}



	public String getTipoDescripcion() {
		
		String s="";
		
		// Any code outside 1 to 4, including the 0 set by the default constructor, gives an empty
		// string; tipo 3 gives "Camión".
		switch (tipo) {
		case 1:
			s = tipo1;
			break;
		case 2:
			s = tipo2;
			break;
		case 3:
			s = tipo3;
			break;
		case 4:
			s = tipo4;
			break;
		}
		
		return s;
		
		
	}
	
	
	
	
	
	

	/**
	 * Returns the stored Calendar itself, so changing it from outside changes this vehicle's date.
	 */
	public Calendar getFecha() {
		return fecha;
	}



	public void setFecha(Calendar pFecha) {
		this.fecha = pFecha;
	}
	
	


	
	public String getFechaString() {
		
		//Cargamos (dd/mm/aaaa HH:mm)
		return (RecursosBIA.ConvertirCalendarStringDDMMAAAAHHMM(fecha));
		
		
	}



	public void setFecha(String pFecha) {
		fecha = ( RecursosBIA.ConvertirStringCalendar(pFecha));
	}

	
	



	public String getChofer() {
		return chofer;
	}



	public void setChofer(String pChofer) {
		this.chofer = pChofer;
	}



	public int getIdentrega() {
		return identrega;
	}



	public void setIdentrega(int pIdentrega) {
		this.identrega = pIdentrega;
	}

	
	
	public boolean isDisponible() {
		return disponible;
	}



	public void setDisponible(boolean pDisponible) {
		this.disponible = pDisponible;
	}
	
	
	/**
	 * Integer form of disponible built by RecursosBIA; setDisponible(int) reads it back through
	 * the matching helper.
	 */
	public int getDisponible() {
		
		return RecursosBIA.convierteBoolToInt(disponible);
		
	}



	public void setDisponible(int pDisponible) {
		disponible = RecursosBIA.convierteIntToBool(pDisponible);
	}


	
	//Constructor simple con los datos del vehiculo.
	public DataVehiculo(int pIdVehiculo,
						String pMarca, 
						String pModelo,
						String pPatente,
						int pTipo) {
		
		
		
		
		idvehiculo = pIdVehiculo;
		marca = pMarca;
		modelo = pModelo;
		patente = pPatente;
		tipo = pTipo;
		// A new vehicle gets the current time, no driver and delivery id 0, and is marked
		// available.
		fecha = Calendar.getInstance();
		chofer = "";
		identrega = 0;
		disponible = true;
		
	}

	
	
	//Constructor completo.
	
	public DataVehiculo(int pIdVehiculo,
			String pMarca, 
			String pModelo,
			String pPatente,
			int pTipo,
			
			Calendar pFecha,
			String pChofer,
			int pIdEntrega,
			boolean pDisponible) {


		
		
		idvehiculo = pIdVehiculo;
		marca = pMarca;
		modelo = pModelo;
		patente = pPatente;
		tipo = pTipo;
		// The given Calendar reference is kept as is, not copied.
		fecha = pFecha;
		chofer = pChofer;
		identrega = pIdEntrega;
		disponible = pDisponible;
		
		}
	
	
	
	
	
	//Constructor por defecto
	
	public DataVehiculo() {
	
	idvehiculo = 0;
	marca = "";
	modelo = "";
	patente = "";
	tipo = 0;
	
	fecha = Calendar.getInstance();
	chofer = "";
	identrega = 0;
	disponible = true;
	
	}
	
	
	
}
