/*
 * Holds one stock item (id, code, description, stock) and classifies it from the first letter of
 * its code: 'P' marks it as paniol and 'S' as sector. The constructor and setCodigo apply the same
 * rule, while setEsPaniol and setEsSector change a flag directly without touching the code.
 */
package com.belnonor.aberturasaluminio;

public class DataPaniol {


	/**
	 * String keys named after the fields; no code in this class reads them.
	 */
	public final static String CODIGO="codigo";
	public final static String ID="id";
	public final static String DESCRIPCION="descripcion";
	public final static String STOCK="stock";
	public final static String ESSECTOR="essector";
	public final static String ESPANIOL="espaniol";
	
	
	private int id;
	private String codigo; 
	private String descripcion;
	private double stock;
	private boolean esPaniol;
	private boolean esSector;
	
	
	// ------------------------------ CONSTRUCTORES ---------------------------------
	

	public DataPaniol(int pId,
			String pCodigo, 
			String pDescripcion,
			double pStock){
		
		
		id=pId;
		codigo=pCodigo;
		descripcion=pDescripcion;
		stock=pStock;
		
		//Al crear el objeto, hay que indicar el codgio,
		//por el codigo se sabe es sector o paniol
		
		if (pCodigo!= null && pCodigo.length()>0 && pCodigo.charAt(0) == 'P' ){
			// Exactly one flag is set for each recognized letter; for a null, empty or other code
			// both flags stay at Java's default false.
			esPaniol=true;
			esSector=false;
		}
		else if (pCodigo!= null && pCodigo.length()>0 && pCodigo.charAt(0) == 'S' ){
			esPaniol=false;
			esSector=true;
		}
		
	}
	
	
	public DataPaniol(){
		
		id=0;
		codigo="";
		descripcion="";
		stock=0;
		
		esPaniol=false;
		esSector=false;
		
	}
	
	
	
	//--------------- GETTER and SETTER ----------------------------
	
	
	public int getId() {
		return id;
	}



	public void setId(int pId) {
		this.id = pId;
	}



	public String getCodigo() {
		return codigo;
	}



	public void setCodigo(String pCodigo) {
		
		
		codigo = pCodigo;
		
		// A code like "P12" sets paniol and "S3" sets sector; a null, empty or other code such as
		// "X1" leaves both flags as they were before.
		if (pCodigo!= null && pCodigo.length()>0 && pCodigo.charAt(0) == 'P' ){
			esPaniol=true;
			esSector=false;
		}
		else if (pCodigo!= null && pCodigo.length()>0 && pCodigo.charAt(0) == 'S' ){
			esPaniol=false;
			esSector=true;
		}
	}



	public String getDescripcion() {
		return descripcion;
	}



	public void setDescripcion(String pDescripcion) {
		this.descripcion = pDescripcion;
	}



	public double getStock() {
		return stock;
	}



	public void setStock(double pStock) {
		this.stock = pStock;
	}



	public boolean isEsPaniol() {
		return esPaniol;
	}



	public void setEsPaniol(boolean pEsPaniol) {
		this.esPaniol = pEsPaniol;
	}



	public boolean isEsSector() {
		return esSector;
	}



	public void setEsSector(boolean pEsSector) {
		this.esSector = pEsSector;
	}
	
	
	
}
