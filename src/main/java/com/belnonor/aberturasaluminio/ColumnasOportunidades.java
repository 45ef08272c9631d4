/*
 * Holds the opportunity table's column names as static strings: local and online ids, user, GPS
 * latitude, longitude and flag, date, photo, description and valoracion.
 */
package com.belnonor.aberturasaluminio;

import android.provider.BaseColumns;

public class ColumnasOportunidades implements BaseColumns {

    public static String ID = "id";
    public static String IDONLINE = "idonline";
    public static String USUARIO= "usuario";
    public static String GPSLATITUD = "latitud";
    public static String GPSLONGITUD = "longitud";
    public static String FECHA = "fecha";
    public static String GPS = "gps";
    public static String FOTO = "foto";
    public static String DESCRIPCION = "descripcion";
    public static String VALORACION = "valoracion";

}
