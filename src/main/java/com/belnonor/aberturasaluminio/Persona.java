/*
 * Holds personal data, but only the name, surname and photo can be read, and only the photo can be
 * changed. The long constructor chains to the two-argument one, so both set the name and surname
 * the same way.
 */
package com.belnonor.aberturasaluminio;

import java.util.Calendar;

/**
 * Datos personales comunes. Usuario la extiende; el último dato del constructor largo es la foto.
 */
public class Persona {
    private String Nombre;
    private String Apellido;
    private String Direccion;
    private String Telefono;
    private String Email;
    private Calendar FechaNac;
    /**
     * The photo is kept as a String, not as an image.
     */
    private String Foto;

    /**
     * Name and surname start as empty strings; every other field stays null.
     */
    public Persona() {
        Nombre = "";
        Apellido = "";
    }

    /**
     * Null arguments are stored as given, with no empty-string default.
     */
    public Persona(String nombre, String apellido) {
        Nombre = nombre;
        Apellido = apellido;
    }

    public Persona(String nombre, String apellido, String direccion, String telefono, String email, Calendar fechaNac, String foto) {
        this(nombre, apellido);
        Direccion = direccion;
        Telefono = telefono;
        Email = email;
        FechaNac = fechaNac;
        Foto = foto;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getApellido() {
        return Apellido;
    }

    public String getFoto() {
        return Foto;
    }

    public void setFoto(String foto) {
        Foto = foto;
    }
}
