/*
 * Holds one article's data for an Android app: descriptive fields, three stock levels, parallel
 * lists of unit-of-measure ids, descriptions and conversion factors, and a list of pantries whose
 * positions match a list of integer quantities. Objects are built from constructor arguments,
 * filled from unit-of-measure records, or rebuilt from an Intent. crearIntent writes each field
 * and each list element as a separately keyed extra, with a count extra per list, and the Intent
 * constructor and setMaterial read the same keys back. After reading, the image Drawable is
 * decoded again from the stored file path, because only the path travels in the Intent. Helper
 * methods format a unit label with its factor, sum the quantities and build image paths from the
 * article id.
 */
package com.belnonor.aberturasaluminio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class DataMaterial implements Serializable {

	/**
	 * Each of the three path prefixes gets the article id and EXTENSION appended by getRutaURL and
	 * the two full-path getters below, so id 57 gives a name ending in 57.png.
	 */
	private static final String RUTAURL="/DocumentosAASA/articulos_app/";
	private static final String FULLRUTAURLLOCAL="http://192.168.1.3/DocumentosAASA/articulos_app/";
	private static final String EXTENSION=".png";
	private static final String FULLRUTAURLWEB="http://docs-server.example:8006/DocumentosAASA/articulos_app/";

	/**
	 * Device file path that setImagenruta and setImangenDesdeRuta decode into imagen; only this
	 * path, not the Drawable, is written to an Intent.
	 */
	private String imagenruta;
	private Drawable imagen;    
    private int idArticulo;
    private String descripcion;
    private String codigoInterno;
    private int estado;
    /**
     * Public, but getCantidadTotal overwrites it with the sum of cantidades on every call, so a
     * value set directly or through the full constructor lasts only until then.
     */
    public int cantidadTotal;
    private String rubro;
    /**
     * Holds a unit id, not a list position: setUnidadesMedida stores the getId() of the unit
     * flagged as default.
     */
    private int umPredeter;
    private double stockmin;
    private double stockpp;
    private double stockdeseado;
    private int tipo=0;
    
    /**
     * umdesc, umid and factores are parallel, so position j in each describes the same unit, and
     * the formatting methods look up factores by the position the caller uses for the unit.
     */
    private ArrayList<String> umdesc;
    private ArrayList<Integer> umid;
    private ArrayList<Double> factores;
    private ArrayList<DataPaniol> listadopanioles;
    /**
     * Position i holds the quantity for position i of listadopanioles; setListadopanioles rebuilds
     * it from each pantry's stock to keep that pairing.
     */
    private ArrayList<Integer> cantidades;
    
    /**
     * Set only by setUnidadesMedida; it stays null otherwise, including after reading from an
     * Intent.
     */
    private ArrayList<DataUnidadMedida> listadoUM;
    
    /**
     * Intent extra keys shared by crearIntent, the Intent constructor and setMaterial; changing a
     * key on only one side makes the reader fall back to its defaults.
     */
    public static final String IMAGENRUTA="rutaimagen";
    
    public static final String IDARTICULO="idarticulo";
    public static final String DESCRIPCION="descripcion";
    public static final String CODINTERNO="codigointerno";
    public static final String ESTADO="estado";
    
    /**
     * CANTIDADES, UMIDS, UMDESCRIPCIONES, PANIOLES and CANTIDADFACTORES act as prefixes: element j
     * is stored under the prefix plus j, such as umid0 and umid1, while a separate count key says
     * how many to read.
     */
    public static final String CANTIDADES="cantidades";
    public static final String CANTIDADCANTIDADES="cantidadcantidades";
    
    public static final String RUBRO="rubro";
    
    public static final String UMPREDERTERM="umpredeterm";
    public static final String UMDESCRIPCIONES="umdesc";
    public static final String UMIDS="umid";
    public static final String CANTIDADUM="cantidadUM";
    
    public static final String CANTIDADPANIOLES="cantidadPanioles";
    public static final String PANIOLES="panioles";
 
    /**
     * Serves as both the count key and the element prefix for factors: the count is stored under
     * factores and the elements under factores0, factores1 and so on, which stay distinct because
     * of the digit suffix.
     */
    public static final String CANTIDADFACTORES="factores";
    
    public static final String STOCKMIN="stockmin";
    public static final String STOCKPP="stockpp";
    public static final String STOCKDESEADO="stockdeseado";

    public static final String TIPO="tipo";
    
    
	//Con estado; la lista de panioles puede ser null
	public DataMaterial(Drawable dibujo,int idArticulo,String desc,String codint,int estado,ArrayList<Integer> cantidad, ArrayList<Integer> pan,String rub,ArrayList<String> umdes, ArrayList<Integer> umi, int umpred){
		this.tipo=0;
		this.cantidadTotal=0;
		this.imagen=dibujo;
		this.descripcion=desc;
		this.codigoInterno=codint;
		this.estado=estado;
		this.cantidades=cantidad;
		this.idArticulo=idArticulo;
		this.rubro=rub;
		this.umdesc=umdes;
		this.umid=umi;
		this.umPredeter=umpred;
		// Factors start empty here, so getFactor and the two label methods throw
		// IndexOutOfBoundsException for any position until factors are added.
		this.factores=new ArrayList<Double>();
		this.listadopanioles=new ArrayList<DataPaniol>();
		// A null pantry list leaves listadopanioles empty rather than null, so cantidadPanioles
		// returns 0 and crearIntent writes no pantries.
		if(pan!=null){
			for(int i=0;i<pan.size();i++){
				listadopanioles.add(new DataPaniol(pan.get(i),"","",0));
			}
		}
		this.stockpp=0;
		this.stockdeseado=0;
		this.stockmin=0;
	}
	
	/**
	 * Same as the constructor above but with estado fixed at 0 and imagenruta set to an empty
	 * string; pan must not be null here because its size is read directly.
	 */
	public DataMaterial(Drawable dibujo,int idArticulo,String desc,String codint,ArrayList<Integer> cantidad, ArrayList<Integer> pan,String rub,ArrayList<String> umdes, ArrayList<Integer> umi, int umpred){
		this.tipo=0;
		this.cantidadTotal=0;
		this.imagen=dibujo;
		this.imagenruta="";
		this.descripcion=desc;
		this.codigoInterno=codint;
		this.estado=0;
		this.cantidades=cantidad;
		this.idArticulo=idArticulo;
		this.rubro=rub;
		this.umdesc=umdes;
		this.umid=umi;
		this.umPredeter=umpred;
		this.factores=new ArrayList<Double>();
		this.listadopanioles=new ArrayList<DataPaniol>();
		for(int i=0;i<pan.size();i++){
			listadopanioles.add(new DataPaniol(pan.get(i),"","",0));
		}
		this.stockpp=0;
		this.stockdeseado=0;
		this.stockmin=0;
	}
	
	/**
	 * Takes both a Drawable and a path; the path is only stored, not decoded, so imagen stays the
	 * Drawable passed in.
	 */
	public DataMaterial(Drawable dibujo,String imagenruta,int idArticulo,String desc,String codint,int estado,ArrayList<Integer> cantidad, ArrayList<Integer> pan,String rub,ArrayList<String> umdes, ArrayList<Integer> umi, int umpred){
		this.tipo=0;
		this.cantidadTotal=0;
		this.imagen=dibujo;
		this.imagenruta=imagenruta;
		this.descripcion=desc;
		this.codigoInterno=codint;
		this.estado=estado;
		this.cantidades=cantidad;
		this.idArticulo=idArticulo;
		this.rubro=rub;
		this.umdesc=umdes;
		this.umid=umi;
		this.umPredeter=umpred;
		this.factores=new ArrayList<Double>();
		this.listadopanioles=new ArrayList<DataPaniol>();
		for(int i=0;i<pan.size();i++){
			listadopanioles.add(new DataPaniol(pan.get(i),"","",0));
		}
		this.stockpp=0;
		this.stockdeseado=0;
		this.stockmin=0;
	}	

	//Constructor COMPLETO
	public DataMaterial(Drawable dibujo,String imagenruta,int idArticulo,String rubro,String desc,String codint,int estado,ArrayList<String> umdes, ArrayList<Integer> umi, int umpred, ArrayList<Integer> cantidad, ArrayList<Double> factores, ArrayList<DataPaniol> listapaniol,double stockmin,double stockpp,double stockdeseado,int cantidadtotal){
		this.tipo=0;
		this.cantidadTotal=0;
		this.imagen=dibujo;
		this.imagenruta=imagenruta;
		this.idArticulo=idArticulo;
		this.rubro=rubro;
		this.descripcion=desc;
		this.codigoInterno=codint;
		this.estado=estado;
		this.umdesc=umdes;
		this.umid=umi;
		this.umPredeter=umpred;
		this.cantidades=cantidad;
		// The lists are stored as the given references, so later changes by the caller show up
		// here and the reverse; factor j must match unit j of umdes and umi.
		this.factores=factores;
		this.listadopanioles=listapaniol;
		this.stockmin=stockmin;
		this.stockpp=stockpp;
		this.stockdeseado=stockdeseado;
		// Replaces the zero set above, though getCantidadTotal replaces it again with the sum of
		// cantidad when called.
		this.cantidadTotal=cantidadtotal;
	}	
	
	//Constructor desde el intent

	public DataMaterial(Intent i) {
		this.tipo=0;
		this.cantidadTotal=0;
		// Must run before the reads below, because it creates the empty lists the loops append to
		// and sets the defaults kept for any key the Intent lacks.
		inicializar();
		// Each scalar is read only if its key is present, so a missing key keeps the default from
		// inicializar instead of getStringExtra's null.
		if(i.hasExtra(IMAGENRUTA)){
			this.imagenruta=i.getStringExtra(IMAGENRUTA);
		}
		if(i.hasExtra(IDARTICULO)){
			this.idArticulo=i.getIntExtra(IDARTICULO, 0);
		}
		if(i.hasExtra(DESCRIPCION)){
			this.descripcion=i.getStringExtra(DESCRIPCION);
		}
		if(i.hasExtra(CODINTERNO)){
			this.codigoInterno=i.getStringExtra(CODINTERNO);
		}
		if(i.hasExtra(ESTADO)){
			this.estado=i.getIntExtra(ESTADO, 0);
		}		
		if(i.hasExtra(RUBRO)){
			this.rubro=i.getStringExtra(RUBRO);
		}
		if(i.hasExtra(UMPREDERTERM)){
			this.umPredeter=i.getIntExtra(UMPREDERTERM, 0);
		}
		if(i.hasExtra(STOCKMIN)){
			this.stockmin=i.getDoubleExtra(STOCKMIN, 0);
		}
		if(i.hasExtra(STOCKPP)){
			this.stockpp=i.getDoubleExtra(STOCKPP, 0);
		}
		if(i.hasExtra(STOCKDESEADO)){
			this.stockdeseado=i.getDoubleExtra(STOCKDESEADO, 0);
		}
		if(i.hasExtra(TIPO)){
			this.tipo=i.getIntExtra(TIPO, 0);
		}
		int cantidadUM=0;
		//UNIDAD DE MEDIDA
		if(i.hasExtra(CANTIDADUM)){
			cantidadUM=i.getIntExtra(CANTIDADUM, 0);
		}
		Log.v("// BIA MOBILE //","El intent recibe la imagen: "+this.imagenruta);
		Log.v("// BIA MOBILE //","El intent recibe el articulo "+this.idArticulo);
		Log.v("// BIA MOBILE //","El intent recibe la descripcion "+this.descripcion);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de UM "+this.cantidadUM());
		// Units are read by position from umid0 and umdesc0 upward; a missing umdesc key adds null
		// at that position, which keeps both lists the same length.
		for(int j=0;j<cantidadUM;j++){
			this.umid.add(i.getIntExtra(UMIDS+String.valueOf(j), 0));
			this.umdesc.add(i.getStringExtra(UMDESCRIPCIONES+String.valueOf(j)));
		}	
		// No hasExtra check is needed for the counts, because getIntExtra returns 0 for a missing
		// key and the loop is then skipped.
		int cantidadPanioles=i.getIntExtra(CANTIDADPANIOLES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de PANIOLES "+this.cantidadPanioles());
		//PANIOLES Para cada paniol recibo estos datos
		for(int j=0;j<cantidadPanioles;j++){
			// Rebuilds each pantry from four keyed extras; pantry 0, for example, comes from
			// panioles0id, panioles0codigo, panioles0descripcion and panioles0stock.
			DataPaniol pan=new DataPaniol();
			pan.setId(i.getIntExtra(PANIOLES+String.valueOf(j)+"id", 0));
			pan.setCodigo(i.getStringExtra(PANIOLES+String.valueOf(j)+"codigo"));
			pan.setDescripcion(i.getStringExtra(PANIOLES+String.valueOf(j)+"descripcion"));
			pan.setStock(i.getDoubleExtra(PANIOLES+String.valueOf(j)+"stock",0));	
			this.listadopanioles.add(pan);
		}
		
		int cantidadfactores=i.getIntExtra(CANTIDADFACTORES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de Factores"+cantidadfactores);
		//FACTORES
		for(int j=0;j<cantidadfactores;j++){
			this.factores.add(i.getDoubleExtra(CANTIDADFACTORES+String.valueOf(j), 0));
		}
		int cantidadcantidades=i.getIntExtra(CANTIDADCANTIDADES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de Cantidades "+this.cantidadCantidades());
		//CANTIDADES
		for(int j=0;j<cantidadcantidades;j++){
			this.cantidades.add(i.getIntExtra(CANTIDADES+String.valueOf(j), 0));
		}
		Log.v("// BIA MOBILE //","////////FINALIZADO EL PROCESO DE RECUPERACION DEL INTENT//////");
		//Abro la imagen desde la ruta 
		this.setImangenDesdeRuta();
	}

	/**
	 * Empty article: id 0, empty strings, zero stocks and empty lists, with imagen and listadoUM
	 * left null.
	 */
	public DataMaterial() {
		this.tipo=0;
		this.cantidadTotal=0;
		inicializar();
	}

	/**
	 * Resets every field except tipo, cantidadTotal and listadoUM, giving each list a fresh empty
	 * instance.
	 */
	private void inicializar() {
		this.imagenruta="";
		this.imagen=null;
		this.descripcion="";
		this.codigoInterno="";
		this.estado=0;
		this.cantidades=new ArrayList<Integer>();
		this.idArticulo=0;
		this.rubro="";
		this.umdesc=new ArrayList<String>();
		this.umid=new ArrayList<Integer>();
		this.umPredeter=0;
		this.factores=new ArrayList<Double>();
		this.listadopanioles=new ArrayList<DataPaniol>();
		this.stockpp=0;
		this.stockdeseado=0;
		this.stockmin=0;
	}

	public String getImagenruta() {
		return imagenruta;
	}

	/**
	 * Stores the path and decodes that file at once as 32-bit ARGB; decodeFile returns null when
	 * the file can't be decoded, and the Drawable is then built from that null.
	 */
	public void setImagenruta(String imagenruta) {
		this.imagenruta = imagenruta;
		BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp=BitmapFactory.decodeFile(imagenruta,options);
		this.imagen=new BitmapDrawable(bmp);
	}
	
	/**
	 * Decodes the stored imagenruta; the Intent readers call it last so the image matches the path
	 * they have just read.
	 */
	public void setImangenDesdeRuta() {
		BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp=BitmapFactory.decodeFile(this.imagenruta,options);
		this.imagen=new BitmapDrawable(bmp);
		
	}	

	public Drawable getImagen() {
		return imagen;
	}

	public void setImagen(Drawable imagen) {
		this.imagen = imagen;
	}

	public int getIdArticulo() {
		return idArticulo;
	}

	public void setIdArticulo(int idArticulo) {
		this.idArticulo = idArticulo;
	}

	public String getRubro() {
		return rubro;
	}

	public void setRubro(String rubro) {
		this.rubro = rubro;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getCodigoInterno() {
		return codigoInterno;
	}

	public void setCodigoInterno(String codigoInterno) {
		this.codigoInterno = codigoInterno;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public ArrayList<String> getUmdesc() {
		return umdesc;
	}
	
	/**
	 * Appends the unit and its factor to the description, taking the factor at adapterposition. A
	 * whole factor prints without decimals, so description Perfil, factor 6.0 and unit barra give
	 * Perfil(x6 barra) when limitar is true, or Perfil, a newline and (x6 barra) when false. Any
	 * other factor goes through RecursosBIA.round with 2 as the second argument.
	 */
	public String getUmdesExplicita(String umdesc,int adapterposition, boolean limitar) {
		Double factor=this.factores.get(adapterposition);
		String cadena;
		if(limitar){//Limitado
			// factor % 1 is 0 only for whole values: 6.0 % 1 is 0, while 2.5 % 1 is 0.5.
			if(factor%1==0){
				//Entero
				cadena=this.descripcion+"("+"x"+Double.valueOf(factor).intValue()+" "+umdesc+")";
			}else{
				cadena=this.descripcion+"("+"x"+RecursosBIA.round(factor, 2)+" "+umdesc+")";
			}
		}else{//Sin limite
			if(factor%1==0){
				//Entero
				cadena=this.descripcion+"\n"+"(x"+Double.valueOf(factor).intValue()+" "+umdesc+")";
			}else{
				cadena=this.descripcion+"\n"+"(x"+RecursosBIA.round(factor, 2)+" "+umdesc+")";
			}			
		}
		return cadena;
	}

	/**
	 * Uses the same factor lookup and whole-number test as getUmdesExplicita but omits the
	 * description; both values of limitar yield the same text, so factor 6.0 and unit barra give
	 * x6 barra.
	 */
	public String getUmFactExplicita(String umdesc,int adapterposition, boolean limitar) {
		Double factor=this.factores.get(adapterposition);
		String cadena;
		if(limitar){//Limitado
			if(factor%1==0){
				//Entero
				cadena="x"+Double.valueOf(factor).intValue()+" "+umdesc;
			}else{
				cadena="x"+RecursosBIA.round(factor, 2)+" "+umdesc;
			}
		}else{//Sin limite
			if(factor%1==0){
				//Entero
				cadena="x"+Double.valueOf(factor).intValue()+" "+umdesc;
			}else{
				cadena="x"+RecursosBIA.round(factor, 2)+" "+umdesc;
			}			
		}
		return cadena;
	}	
	
	public void setUmdesc(ArrayList<String> umdesc) {
		this.umdesc = umdesc;
	}

	public ArrayList<Integer> getUmid() {
		return umid;
	}

	public void setUmid(ArrayList<Integer> umid) {
		this.umid = umid;
	}

	public int getUmPredeter() {
		return umPredeter;
	}

	public void setUmPredeter(int umPredeter) {
		this.umPredeter = umPredeter;
	}

	/**
	 * Returns a new list of pantry ids in pantry order, so changing it leaves listadopanioles
	 * unchanged.
	 */
	public ArrayList<Integer> getPanioles() {
		ArrayList<Integer> panioles=new ArrayList<Integer>();
		for (int i=0;i<this.listadopanioles.size();i++){
			panioles.add(this.listadopanioles.get(i).getId());
		}
		return panioles;
	}

	/**
	 * Replaces the pantries, so that pantry i is the one cantidad i is taken from. Each pantry gets
	 * only its id, empty codigo and descripcion, and stock 0.
	 */
	public void setPanioles(ArrayList<Integer> panioles) {
		this.listadopanioles=new ArrayList<DataPaniol>();
		for(int i=0;i<panioles.size();i++){
			listadopanioles.add(new DataPaniol(panioles.get(i),"","",0));
		}
	}

	public ArrayList<Integer> getCantidades() {
		return cantidades;
	}

	public void setCantidades(ArrayList<Integer> cantidades) {
		this.cantidades = cantidades;
	}
	
	/**
	 * Recomputes the total on every call by summing cantidades into the public field; quantities
	 * 3, 0 and 5 give 8, and an empty list gives 0.
	 */
	public int getCantidadTotal() {
		this.cantidadTotal=0;
		for(int i=0;i<this.cantidades.size();i++){
			this.cantidadTotal=this.cantidadTotal+this.cantidades.get(i);
		}
		return cantidadTotal;
	}	
	
	/**
	 * Counts units by umid alone; crearIntent writes this many umdesc entries too, so umdesc must
	 * be at least this long.
	 */
	public int cantidadUM(){
		return this.umid.size();
	}
	
	public int cantidadPanioles(){
		return this.listadopanioles.size();
	}	
	
	public int cantidadCantidades(){
		return this.cantidades.size();
	}
	
	/**
	 * Appends each unit's id, description and factor to the three parallel lists, creating any
	 * that are null, so calling it twice doubles the entries. If several units are flagged as
	 * default, the last one's id wins. listadoUM keeps the given list itself.
	 */
	public void setUnidadesMedida(ArrayList<DataUnidadMedida> um){
		this.listadoUM=um;
		if(this.umid==null){
			this.umid=new ArrayList<Integer>();
		}
		if(this.umdesc==null){
			this.umdesc=new ArrayList<String>();
		}
		if(this.factores==null){
			this.factores=new ArrayList<Double>();
		}
		for(int i=0;i<um.size();i++){
			umid.add(um.get(i).getId());
			umdesc.add(um.get(i).getDescripcion());
			if(um.get(i).isEsPredeterminada()){
				this.setUmPredeter(um.get(i).getId());
			}
			factores.add(um.get(i).getFactor());
		}
	}
	
	public ArrayList<DataUnidadMedida> getListadoUM() {
		return listadoUM;
	}

	public ArrayList<DataPaniol> getListadopanioles() {
		return listadopanioles;
	}

	/**
	 * Replacing the pantries also rebuilds cantidades from each pantry's stock, truncated toward
	 * zero by the int cast, so stock 3.7 gives 3; this keeps quantity i paired with pantry i.
	 */
	public void setListadopanioles(ArrayList<DataPaniol> listadopanioles) {
		this.listadopanioles = listadopanioles;
		//Tambien cargo las cantidades
		this.cantidades=new ArrayList<Integer>();
		for(int i=0;i<listadopanioles.size();i++){
			this.cantidades.add((int) listadopanioles.get(i).getStock());
		}
	}

	public ArrayList<Double> getFactores() {
		return factores;
	}

	public void setFactores(ArrayList<Double> factores) {
		this.factores = factores;
	}
	
	/**
	 * posicion must lie within factores or ArrayList throws IndexOutOfBoundsException; setFactor
	 * only replaces an existing entry and can't append.
	 */
	public double getFactor(int posicion){
		return this.factores.get(posicion);
	}
	public void setFactor(double f, int posicion){
		this.factores.set(posicion, f);
	}

	/**
	 * Each list goes in after its count key, so the reader knows how many indexed keys to fetch;
	 * the Drawable itself is not written, only imagenruta. Returns the same Intent it was given,
	 * so calls can be chained.
	 */
	public Intent crearIntent(Intent i) {
		//Carga todos los datos del material como extras del intent
		i.putExtra(IMAGENRUTA, this.imagenruta);
		i.putExtra(IDARTICULO, this.idArticulo);
		i.putExtra(DESCRIPCION, this.descripcion);
		i.putExtra(CODINTERNO, this.codigoInterno);
		i.putExtra(ESTADO,this.estado);
		i.putExtra(RUBRO, this.rubro);
		i.putExtra(UMPREDERTERM, this.umPredeter);
		i.putExtra(STOCKMIN,this.stockmin);
		i.putExtra(STOCKPP,this.stockpp);
		i.putExtra(STOCKDESEADO,this.stockdeseado);
		i.putExtra(TIPO,this.tipo);
		Log.v("// BIA MOBILE //","Agregando la imagen: "+this.imagenruta);
		Log.v("// BIA MOBILE //","Agregando el articulo "+this.idArticulo);
		Log.v("// BIA MOBILE //","Agregando la descripcion "+this.descripcion);
		Log.v("// BIA MOBILE //","Agregando la cantidad de UM "+this.cantidadUM());
		i.putExtra(CANTIDADUM, this.cantidadUM());
		int j=0;
		//UNIDAD DE MEDIDA
		for(j=0;j<this.umid.size();j++){
			Log.v("// BIA MOBILE //","Agregando la UM "+this.umdesc.get(j));
			i.putExtra(UMIDS+String.valueOf(j), this.umid.get(j));
			i.putExtra(UMDESCRIPCIONES+String.valueOf(j), this.umdesc.get(j));
		}
		Log.v("// BIA MOBILE //","Agregando la cantidad de PANIOLES "+this.cantidadPanioles());
		i.putExtra(CANTIDADPANIOLES,this.cantidadPanioles());
		//PANIOLES Para cada paniol agrego estos datos
		for(j=0;j<this.cantidadPanioles();j++){
			Log.v("// BIA MOBILE //","Agregando el paniol "+this.listadopanioles.get(j).getDescripcion());
			i.putExtra(PANIOLES+String.valueOf(j)+"id", this.listadopanioles.get(j).getId());
			i.putExtra(PANIOLES+String.valueOf(j)+"codigo", this.listadopanioles.get(j).getCodigo());
			i.putExtra(PANIOLES+String.valueOf(j)+"descripcion", this.listadopanioles.get(j).getDescripcion());
			// Stock is written as a double and read back with getDoubleExtra under the same key.
			i.putExtra(PANIOLES+String.valueOf(j)+"stock", this.listadopanioles.get(j).getStock());
		}
		Log.v("// BIA MOBILE //","Agregando los de Factores"+this.factores.size());
		//FACTORES
		i.putExtra(CANTIDADFACTORES, this.factores.size());
		for(j=0;j<this.factores.size();j++){
			Log.v("// BIA MOBILE //","Agregando el factor"+j+" es "+String.valueOf(this.factores.get(j)));
			i.putExtra(CANTIDADFACTORES+String.valueOf(j), this.factores.get(j));
		}		
		Log.v("// BIA MOBILE //","Agregando la cantidad de Cantidades "+this.cantidadCantidades());
		//CANTIDADES
		i.putExtra(CANTIDADCANTIDADES, this.cantidadCantidades());
		for(j=0;j<this.cantidades.size();j++){
			Log.v("// BIA MOBILE //","Agregando la cantidad "+j+" es "+String.valueOf(this.cantidades.get(j)));
			i.putExtra(CANTIDADES+String.valueOf(j), this.cantidades.get(j));
		}
		return i;
	}
	
	/**
	 * Reads the same keys as the Intent constructor but into an existing object: scalars change
	 * only when their key is present, and list entries are appended after whatever the lists
	 * already hold, so the lists must not be null. It ends by decoding the image again from
	 * imagenruta, which may have just changed.
	 */
	public void setMaterial(Intent i) {
		if(i.hasExtra(IMAGENRUTA)){
			this.imagenruta=i.getStringExtra(IMAGENRUTA);
		}
		if(i.hasExtra(IDARTICULO)){
			this.idArticulo=i.getIntExtra(IDARTICULO, 0);
		}
		if(i.hasExtra(DESCRIPCION)){
			this.descripcion=i.getStringExtra(DESCRIPCION);
		}
		if(i.hasExtra(CODINTERNO)){
			this.codigoInterno=i.getStringExtra(CODINTERNO);
		}
		if(i.hasExtra(ESTADO)){
			this.estado=i.getIntExtra(ESTADO, 0);
		}		
		if(i.hasExtra(RUBRO)){
			this.rubro=i.getStringExtra(RUBRO);
		}
		if(i.hasExtra(UMPREDERTERM)){
			this.umPredeter=i.getIntExtra(UMPREDERTERM, 0);
		}
		if(i.hasExtra(STOCKMIN)){
			this.stockmin=i.getDoubleExtra(STOCKMIN, 0);
		}
		if(i.hasExtra(STOCKPP)){
			this.stockpp=i.getDoubleExtra(STOCKPP, 0);
		}
		if(i.hasExtra(STOCKDESEADO)){
			this.stockdeseado=i.getDoubleExtra(STOCKDESEADO, 0);
		}
		if(i.hasExtra(TIPO)){
			this.tipo=i.getIntExtra(TIPO, 0);
		}
		int cantidadUM=0;
		//UNIDAD DE MEDIDA
		if(i.hasExtra(CANTIDADUM)){
			cantidadUM=i.getIntExtra(CANTIDADUM, 0);
		}
		Log.v("// BIA MOBILE //","El intent recibe la imagen: "+this.imagenruta);
		Log.v("// BIA MOBILE //","El intent recibe el articulo "+this.idArticulo);
		Log.v("// BIA MOBILE //","El intent recibe la descripcion "+this.descripcion);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de UM "+this.cantidadUM());
		// Read units follow any units already present, so existing entries keep positions 0 onward
		// and factores must grow the same way to stay aligned.
		for(int j=0;j<cantidadUM;j++){
			this.umid.add(i.getIntExtra(UMIDS+String.valueOf(j), 0));
			this.umdesc.add(i.getStringExtra(UMDESCRIPCIONES+String.valueOf(j)));
		}	
		int cantidadPanioles=i.getIntExtra(CANTIDADPANIOLES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de PANIOLES "+this.cantidadPanioles());
		//PANIOLES Para cada paniol recibo estos datos
		for(int j=0;j<cantidadPanioles;j++){
			DataPaniol pan=new DataPaniol();
			pan.setId(i.getIntExtra(PANIOLES+String.valueOf(j)+"id", 0));
			pan.setCodigo(i.getStringExtra(PANIOLES+String.valueOf(j)+"codigo"));
			pan.setDescripcion(i.getStringExtra(PANIOLES+String.valueOf(j)+"descripcion"));
			pan.setStock(i.getDoubleExtra(PANIOLES+String.valueOf(j)+"stock",0));	
			this.listadopanioles.add(pan);
		}
		
		int cantidadfactores=i.getIntExtra(CANTIDADFACTORES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de Factores"+cantidadfactores);
		//FACTORES
		for(int j=0;j<cantidadfactores;j++){
			this.factores.add(i.getDoubleExtra(CANTIDADFACTORES+String.valueOf(j), 0));
		}
		int cantidadcantidades=i.getIntExtra(CANTIDADCANTIDADES, 0);
		Log.v("// BIA MOBILE //","El intent recibe la cantidad de Cantidades "+this.cantidadCantidades());
		//CANTIDADES
		for(int j=0;j<cantidadcantidades;j++){
			this.cantidades.add(i.getIntExtra(CANTIDADES+String.valueOf(j), 0));
		}
		Log.v("// BIA MOBILE //","////////FINALIZADO EL PROCESO DE RECUPERACION DEL INTENT//////");
		//Abro la imagen desde la ruta 
		this.setImangenDesdeRuta();
	}

	public double getStockmin() {
		return stockmin;
	}

	public void setStockmin(double stockmin) {
		this.stockmin = stockmin;
	}

	public double getStockpp() {
		return stockpp;
	}

	public void setStockpp(double stockpp) {
		this.stockpp = stockpp;
	}

	public double getStockdeseado() {
		return stockdeseado;
	}

	public void setStockdeseado(double stockdeseado) {
		this.stockdeseado = stockdeseado;
	}

	//RUTA DE URL
	public String getRutaURL(){	
		// Appends the article id and EXTENSION to the prefix, so id 57 ends in 57.png; the two
		// methods below do the same with their full prefixes.
		return RUTAURL+String.valueOf(this.idArticulo)+EXTENSION;
	}

	public String getFullrutaurllocal(){	
		return FULLRUTAURLLOCAL+String.valueOf(this.idArticulo)+EXTENSION;
	}
	
	public String getFullrutaurlweb(){	
		return FULLRUTAURLWEB+String.valueOf(this.idArticulo)+EXTENSION;
	}

	public int getTipo() {
		return tipo;
	}

	/**
	 * Assigning tipo here also logs it, while the Intent constructor and setMaterial assign the
	 * field directly and log nothing.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
		Log.v("// BIA MOBILE //","Material tipo "+this.tipo);
	}	
}
