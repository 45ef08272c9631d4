/*
 * String constants naming the user columns: id, online id, person name, surname, user name,
 * password, photo and permissions. BaseColumns also brings in _ID and _COUNT.
 */
package com.belnonor.aberturasaluminio;

import android.provider.BaseColumns;

public class ColumnasUsuarios implements BaseColumns {
    public static String Id = "id";
    public static String IdOnline = "idonline";
    public static String UsuarioNombrePersona = "nombrepersona";
    public static String UsuarioApellido = "apellido";
    public static String UsuarioNombre = "nombreusuario";
    public static String Password = "password";
    public static String Foto = "foto";
    public static String Permisos = "permisos";

}
