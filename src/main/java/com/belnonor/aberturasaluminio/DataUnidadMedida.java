package com.belnonor.aberturasaluminio;

import java.io.Serializable;

public class DataUnidadMedida  implements Serializable {


	private int id;
	private String descripcion;
	private double factor;
	private boolean esPredeterminada;
	
	
	//FUNCIONES PREDEFINIDAS ------------------------------
	//descripcion con el factor de conversion, si no es 1
	public String getDescripcionExplicita( String pUnidad, boolean pSinSaltoLinea ) {
		
		//resultado final
		String resutado = descripcion;
		
		if ( factor != 1 ) {
			
			if ( pSinSaltoLinea ) {
				
				// A whole factor is printed without decimals, so 12.0 shows as "12".
				if ( factor % 1 == 0) {
					resutado += "(x" + Double.valueOf ( factor ).intValue() + " " + pUnidad + ")";
				}
				else {
					resutado += "(x"+  RecursosBIA.round( Double.valueOf ( factor )  , 2 ) + " " + pUnidad +  ")";
				}
				
			}
			else {
				
				if ( factor % 1 == 0) {
					resutado += "\n(x" + Double.valueOf ( factor ).intValue() + " " + pUnidad + ")";
				}
				else {
					resutado += "\n(x"+  RecursosBIA.round( Double.valueOf ( factor )  , 2 ) + " " + pUnidad +  ")";
				}
				
			}
			
			
		}
		
		
		return resutado;
		
		
	}
	
	
	
	
	// ------------------------------ CONSTRUCTOR ------------------------------------------
	
	
	
	
	//construtor completo
	public DataUnidadMedida(int pId, String pDescripcion, double pFactor, boolean pEsPredeterminado) {
		
		id = pId;
		descripcion = pDescripcion;
		factor = pFactor;
		esPredeterminada = pEsPredeterminado;
		
	}
	
	
	/**
	 * Leaves descripcion null and factor 0; set both before calling getDescripcionExplicita.
	 */
	public DataUnidadMedida() {
		
	}

	
	
	//Getter and Setter
	
	
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}


	/**
	 * @param pId the id to set
	 */
	public void setId(int pId) {
		id = pId;
	}


	/**
	 * @return the descripcion
	 */
	public String getDescripcion() {
		return descripcion;
	}


	/**
	 * @param pDescripcion descripcion to set
	 */
	public void setDescripcion(String pDescripcion) {
		descripcion = pDescripcion;
	}


	/**
	 * @return the factor
	 */
	public double getFactor() {
		return factor;
	}


	/**
	 * @param pFactor factor para establecer
	 */
	public void setFactor(double pFactor) {
		factor = pFactor;
	}


	/**
	 * @return predeterminada
	 */
	public boolean isEsPredeterminada() {
		return esPredeterminada;
	}


	/**
	 * @param pEsPredeterminada a establecer
	 */
	public void setEsPredeterminada(boolean pEsPredeterminada) {
		esPredeterminada = pEsPredeterminada;
	}
	
	
	
}
