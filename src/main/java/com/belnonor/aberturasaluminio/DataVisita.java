/*
 * Holds one visit record: when it was made and by whom, two photo paths with flags for whether
 * each has been uploaded, an address, a locality, two coordinate pairs, and text timestamps for
 * update and sync. The locality is kept as a numeric code. CodificaLocalidad and
 * DecodificaLocalidad translate between that code and a fixed list of ten town names. getLocalidad
 * and setLocalidad go through them, so callers work with names, while getCodigoLocalidad exposes
 * the raw code. No constructor takes the two timestamp strings; they start empty and must be set
 * afterwards through their setters.
 */
package com.belnonor.aberturasaluminio;

import java.util.Calendar;

public class DataVisita {

    private int IdVisita;
    private int IdOnline;
    /**
     * The default constructor fills this with the current time. The other constructors and
     * setFecha keep the caller's Calendar object itself, so mutating that object later changes
     * this record's date too.
     */
    private Calendar Fecha;
    private int IdUsuario;
    private String FotoCartel;
    /**
     * Stays false until setFotoCartelSubida or the constructor that takes the upload flags sets
     * it.
     */
    private boolean FotoCartelSubida;
    private String FotoObra;
    private boolean FotoObraSubida;
    private String Direccion;
    private int Localidad; //Lo grabamos en codigo numérico que se traduce al nombre
    /**
     * The GPS pair and the AGPS pair are stored independently; both default to 0 when not given.
     */
    private double GPSLatitud;
    private double GPSLongitud;
    private double AGPSLatitud;
    private double AGPSLongitud;
    /**
     * Kept as plain strings with no parsing; both start as "" in every constructor.
     */
    private String FechaActualizacion;
    private String FechaSincronizacion;


    /**
     * Strings start as "" rather than null, so string calls on a fresh record don't fail, and
     * locality 0 decodes back to "".
     */
    public DataVisita() {
        IdVisita = 0;
        IdOnline = 0;
        Fecha = Calendar.getInstance();
        IdUsuario = 0;
        FotoCartel = "";
        FotoCartelSubida = false;
        FotoObra = "";
        FotoObraSubida = false;
        Direccion = "";
        Localidad = 0;
        GPSLatitud = 0;
        GPSLongitud = 0;
        AGPSLatitud = 0;
        AGPSLongitud = 0;
        FechaActualizacion = "";
        FechaSincronizacion = "";
    }

    /**
     * Takes the locality as a name and encodes it, so "Allen" is stored as 5 and an unlisted name
     * is stored as 0. Both upload flags start false.
     */
    public DataVisita(int idVisita, int idOnline, Calendar fecha, int idUsuario, String fotoCartel,
                      String fotoObra, String direccion, String localidad, double gpsLatitud,
                      double gpsLongitud, double agpsLatitud, double agpsLongitud) {

        this.IdVisita = idVisita;
        this.IdOnline = idOnline;
        this.Fecha = fecha;
        this.IdUsuario = idUsuario;
        this.FotoCartel = fotoCartel;
        this.FotoCartelSubida = false;
        this.FotoObra = fotoObra;
        this.FotoCartelSubida = false;
        this.Direccion = direccion;
        this.Localidad = CodificaLocalidad(localidad);
        this.GPSLatitud = gpsLatitud;
        this.GPSLongitud = gpsLongitud;
        this.AGPSLatitud = agpsLatitud;
        this.AGPSLongitud = agpsLongitud;
        this.FechaActualizacion = "";
        this.FechaSincronizacion = "";
    }

    /**
     * Takes the locality code as is, without checking it against the known list; an unlisted code
     * later decodes to "".
     */
    public DataVisita(int idVisita, int idOnline, Calendar fecha, int idUsuario, String fotoCartel,
                      String fotoObra, String direccion, int localidad, double gpsLatitud,
                      double gpsLongitud, double agpsLatitud, double agpsLongitud) {

        this.IdVisita = idVisita;
        this.IdOnline = idOnline;
        this.Fecha = fecha;
        this.IdUsuario = idUsuario;
        this.FotoCartel = fotoCartel;
        this.FotoCartelSubida = false;
        this.FotoObra = fotoObra;
        this.FotoObraSubida = false;
        this.Direccion = direccion;
        this.Localidad = localidad;
        this.GPSLatitud = gpsLatitud;
        this.GPSLongitud = gpsLongitud;
        this.AGPSLatitud = agpsLatitud;
        this.AGPSLongitud = agpsLongitud;
        this.FechaActualizacion = "";
        this.FechaSincronizacion = "";
    }

    /**
     * The only constructor that accepts the two upload flags, so a record whose photos were
     * already sent can be rebuilt with that state.
     */
    public DataVisita(int idVisita, int idOnline, Calendar fecha, int idUsuario, String fotoCartel,
                      boolean fotoCartelSubida, String fotoObra, boolean fotoObraSubida,
                      String direccion, int localidad, double gpsLatitud, double gpsLongitud,
                      double agpsLatitud, double agpsLongitud) {

        this.IdVisita = idVisita;
        this.IdOnline = idOnline;
        this.Fecha = fecha;
        this.IdUsuario = idUsuario;
        this.FotoCartel = fotoCartel;
        this.FotoCartelSubida = fotoCartelSubida;
        this.FotoObra = fotoObra;
        this.FotoObraSubida = fotoObraSubida;
        this.Direccion = direccion;
        this.Localidad = localidad;
        this.GPSLatitud = gpsLatitud;
        this.GPSLongitud = gpsLongitud;
        this.AGPSLatitud = agpsLatitud;
        this.AGPSLongitud = agpsLongitud;
        this.FechaActualizacion = "";
        this.FechaSincronizacion = "";
    }

    /**
     * Matching is exact and case-sensitive against ten names; "Neuquén" needs the accented letter,
     * and any variant or unknown text yields 0. A null argument throws NullPointerException,
     * because equals is called on it. Adding a town means adding the same code here and in
     * DecodificaLocalidad.
     */
    public static int  CodificaLocalidad(String localidadTexto){
        int codigoNumerico;

        if (localidadTexto.equals("Gral Fernandez Oro")) {
            codigoNumerico = 2;
        } else if (localidadTexto.equals("Cipolletti")) {
            codigoNumerico = 3;
        } else if (localidadTexto.equals("Allen")) {
            codigoNumerico = 5;
        } else if (localidadTexto.equals("Neuquén")) {
            codigoNumerico = 6;
        } else if (localidadTexto.equals("General Roca")) {
            codigoNumerico = 7;
        } else if (localidadTexto.equals("Centenario")) {
            codigoNumerico = 9;
        } else if (localidadTexto.equals("Cinco Saltos")) {
            codigoNumerico = 15;
        } else if (localidadTexto.equals("Plottier")) {
            codigoNumerico = 19;
        } else if (localidadTexto.equals("Cutral Co")) {
            codigoNumerico = 20;
        } else if (localidadTexto.equals("Zapala")) {
            codigoNumerico = 31;
        } else {
            codigoNumerico = 0;
        }

        return codigoNumerico;
    }

    public int getIdVisita() {
        return IdVisita;
    }

    public void setIdVisita(int idVisita) {
        this.IdVisita = idVisita;
    }

    public int getIdOnline() {
        return IdOnline;
    }

    public void setIdOnline(int idOnline) {
        this.IdOnline = idOnline;
    }

    public Calendar getFecha() {
        return Fecha;
    }

    public void setFecha(Calendar fecha) {
        this.Fecha = fecha;
    }

    public int getIdUsuario() {
        return IdUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.IdUsuario = idUsuario;
    }

    public String getFotoCartel() {
        return FotoCartel;
    }

    public void setFotoCartel(String fotoCartel) {
        this.FotoCartel = fotoCartel;
    }

    public String getFotoObra() {
        return FotoObra;
    }

    public void setFotoObra(String fotoObra) {
        this.FotoObra = fotoObra;
    }

    public String getDireccion() {
        return Direccion;
    }

    /**
     * Returns the town name for the stored code, or "" for 0 or any unlisted code.
     */
    public String getLocalidad() {
        return DecodificaLocalidad(this.Localidad);
    }

    /**
     * An unlisted name silently replaces the previous code with 0.
     */
    public void setLocalidad(String localidad) {
        this.Localidad = CodificaLocalidad(localidad);
    }

    /**
     * Raw stored code, without translation.
     */
    public int getCodigoLocalidad(){
        return Localidad;
    }

    public void setDireccion(String direccion) {
        this.Direccion = direccion;
    }

    public double getGPSLatitud() {
        return GPSLatitud;
    }

    public double getAGPSLatitud() {
        return AGPSLatitud;
    }

    public void setGPSLatitud(double gpsLatitud) {
        this.GPSLatitud = gpsLatitud;
    }

    public void setAGPSLatitud(double agpsLatitud) {
        this.AGPSLatitud = agpsLatitud;
    }

    public double getGPSLongitud() {
        return GPSLongitud;
    }
    public double getAGPSLongitud() {
        return AGPSLongitud;
    }

    public void setGPSLongitud(double gpsLongitud) {
        this.GPSLongitud = gpsLongitud;
    }

    public void setAGPSLongitud(double agpsLongitud) {
        this.AGPSLongitud = agpsLongitud;
    }

    public String getFechaActualizacion() {
        return FechaActualizacion;
    }

    public void setFechaActualizacion(String fechaActualizacion) {
        FechaActualizacion = fechaActualizacion;
    }

    public boolean isFotoCartelSubida() {
        return FotoCartelSubida;
    }

    public void setFotoCartelSubida(boolean fotoCartelSubida) {
        FotoCartelSubida = fotoCartelSubida;
    }

    public boolean isFotoObraSubida() {
        return FotoObraSubida;
    }

    public void setFotoObraSubida(boolean fotoObraSubida) {
        FotoObraSubida = fotoObraSubida;
    }

    public String getFechaSincronizacion() {
        return FechaSincronizacion;
    }

    public void setFechaSincronizacion(String fechaSincronizacion) {
        this.FechaSincronizacion = fechaSincronizacion;
    }

    /**
     * Inverse of CodificaLocalidad: for example, 31 gives "Zapala", and
     * CodificaLocalidad("Zapala") gives 31 back. Codes not in the switch fall through and leave
     * "".
     */
    public static String DecodificaLocalidad(int codigoLocalidad) {
        String nombreLocalidad = "";
        switch (codigoLocalidad) {
            case 0:
                nombreLocalidad = "";
                break;
            case 2:
                nombreLocalidad = "Gral Fernandez Oro";
                break;
            case 3:
                nombreLocalidad = "Cipolletti";
                break;
            case 5:
                nombreLocalidad = "Allen";
                break;
            case 6:
                nombreLocalidad = "Neuquén";
                break;
            case 7:
                nombreLocalidad = "General Roca";
                break;
            case 9:
                nombreLocalidad = "Centenario";
                break;
            case 15:
                nombreLocalidad = "Cinco Saltos";
                break;
            case 19:
                nombreLocalidad = "Plottier";
                break;
            case 20:
                nombreLocalidad = "Cutral Co";
                break;
            case 31:
                nombreLocalidad = "Zapala";
                break;
        }
        return nombreLocalidad;
    }
}
