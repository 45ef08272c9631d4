package com.belnonor.aberturasaluminio;

/**
 * Contact linked to a client: IdOnline is the parent client and one client can have many contacts.
 */
public class DataContacto {

	//extension de la TABLA de relaciones de clientes.
	//vinculacion de contactos para un cliente
	
	
	// ---------------------------- CREACION DE LAS VARIABLES -----------------------------------
	private int IdContacto; //puede ser cero y suele serlo cuando se carga el contacto por primera vez
	
	/**
	 * The default constructor does not set this field, so it stays at Java's default of 0.
	 */
	private int IdOnline; //id del cliente que sera el padre de la relacion
	
	private String Tipo; //Contacto/Avisar/Emergencia

	private String ApellidoNombre;
	
	private String Telefono; //Solo un numero.
	
	/**
	 * Number of the visit in which the contact was first used; contacts known before any visit
	 * carry 0.
	 */
	private int NroVisita; //este campo sirve para indicar que esta contacto se uso por primera vez en la visita N° tanta
						   //los contactos se enviaran hasta la visita en que los ingreso
						   //para obtener el 0 por primera vez, se agrega un 0 a todos los contactos que se conocen antes de ingresar
						   //capaz sea peor usar cero por que si el contacto existe y se modifica 10 veces el contacto, seria el mismo
	
	private String FechaActualizacion;
	private String FechaSincronizacion;
	
	// ------------------------------ CONSTRUCTOR-----------------------------------------------
	
	//Constructor completo
	public DataContacto(int pIdContacto, int pIdOnline, String pTipo, 
								String pApellidoNombre,  String pTelefono,
								int pNroVisita)
							
	{
		IdContacto=pIdContacto; //puede ser cero
		IdOnline=pIdOnline; //esnto identifica a que un contacto cuando se envia el registro.
		
		Tipo=pTipo;
		ApellidoNombre=pApellidoNombre;
		Telefono=pTelefono;
		NroVisita=pNroVisita;
		
		// Both dates start as empty strings, never null, until a setter fills them.
		FechaActualizacion="";
		FechaSincronizacion="";
	}
	
	
	
	//Constructor v2 sin los id se dejan en cero
	public DataContacto(String pTipo, 
				String pApellidoNombre,  String pTelefono,
				int pNroVisita)
		
	{
		
		// Both ids start at 0 in this constructor; set them with the setters once the contact is
		// stored.
		IdContacto=0; //puede ser cero
		IdOnline=0; //esnto identifica a que un contacto cuando se envia el registro.
		
		Tipo=pTipo;
		ApellidoNombre=pApellidoNombre;
		Telefono=pTelefono;
		NroVisita=pNroVisita;
		
		FechaActualizacion="";
		FechaSincronizacion="";
}
	
	
	
	
	//Constructor por defecto sin ningun parametro por si se crea una instancia sin los detalles
	public DataContacto(){
		
		IdContacto=0; //puede ser cero y suele serlo cuando se carga el contacto por primera vez
		
		Tipo=""; //Contacto/Avisar/Emergencia

		ApellidoNombre="";
		
		Telefono=""; //Solo un numero.
		
		
		NroVisita=0; //ver explicacion en la arriba
							   
		
		FechaActualizacion="";
		FechaSincronizacion="";
		
	}
	
	
	
	
	
	//--------------------------------    GETTER Y SETTER  ------------------------------------

	/**
	 * @return el tipo
	 */
	public String getTipo() {
		return Tipo;
	}


	/**
	 * @param pParamTipo el tipo para poner
	 */
	public void setTipo(String pParamTipo) {
		Tipo = pParamTipo;
	}


	/**
	 * @return el apellido y el nombre
	 */
	public String getApellidoNombre() {
		return ApellidoNombre;
	}


	/**
	 * @param pParamApellidoNombre el apellido para establecer
	 */
	public void setApellidoNombre(String pParamApellidoNombre) {
		ApellidoNombre = pParamApellidoNombre;
	}


	/**
	 * @return el telefono
	 */
	public String getTelefono() {
		return Telefono;
	}


	/**
	 * @param pParamTelefono el telefono para establecer
	 */
	public void setTelefono(String pParamTelefono) {
		Telefono = pParamTelefono;
	}



	/**
	 * @return el numero de visita donde se agrego segun la data local (tabla contactos)
	 */
	public int getNroVisita() {
		return NroVisita;
	}


	/**
	 * @param pParamNroVisita el numero de visita para poner
	 */
	public void setNroVisita(int pParamNroVisita) {
		NroVisita = pParamNroVisita;
	}


	/**
	 * @return el id del contacto
	 */
	public int getIdContacto() {
		return IdContacto;
	}


	/**
	 * @param pParamIdContacto el id para establecer
	 */
	public void setIdContacto(int pParamIdContacto) {
		IdContacto = pParamIdContacto;
	}


	/**
	 * @return el id online de cliente(padre) para difinir la relacion 1 a muchos (a muchos contactos)
	 */
	public int getIdOnline() {
		return IdOnline;
	}


	/**
	 * @param pParamidOnline el idonline para establecer
	 */
	public void setIdOnline(int pParamidOnline) {
		IdOnline = pParamidOnline;
	}


	/**
	 * @return la fecha en que actualizo por ultima vez el contacto
	 */
	public String getFechaActualizacion() {
		return FechaActualizacion;
	}


	/**
	 * @param pParamFechaActualizacion la Fecha de Actualizacion a poner en el registro
	 */
	public void setFechaActualizacion(String pParamFechaActualizacion) {
		FechaActualizacion = pParamFechaActualizacion;
	}


	/**
	 * @return la Fecha de Sincronizacion 
	 */
	public String getFechaSincronizacion() {
		return FechaSincronizacion;
	}


	/**
	 * @param pParamFechaSincronizacion la fecha para establecer
	 */
	public void setFechaSincronizacion(String pParamFechaSincronizacion) {
		FechaSincronizacion = pParamFechaSincronizacion;
	}
	
}
