/*
 * String constants naming the visit columns: photos, each with a matching "subida" column, plus
 * address, locality, date, two latitude and longitude pairs, and the last-update and sync times.
 */
package com.belnonor.aberturasaluminio;

import android.provider.BaseColumns;

public class ColumnasVisitas implements BaseColumns {
    public static String Id = "id";
    public static String IdOnline = "idonline";
    public static String Usuario = "usuario";
    public static String FotoCartel = "fotocartel";
    public static String FotoCartelSubida = "fotocartelsubida";
    public static String FotoObra = "fotoobra";
    public static String FotoObraSubida = "fotoobrasubida";
    public static String Direccion = "direccion";
    public static String Localidad = "localidad";
    public static String Fecha = "fecha";
    public static String GPSLatitud = "gpslatitud";
    public static String GPSLongitud = "gpslongitud";
    public static String AGPSLatitud = "agpslatitud";
    public static String AGPSLongitud = "agpslongitud";
    public static String UltimaActualizacion = "ultimaactualizacion";
    /**
     * The constant is named UltimaSincronizacion, but the column it names is fechasincronizacion.
     */
    public static String UltimaSincronizacion = "fechasincronizacion";


    /**
     * The Borradas_ constants form a second set for deleted visits. Borradas_Id and
     * Borradas_IdOnline hold the same strings as Id and IdOnline, so either name gives the same
     * column.
     */
    public static String Borradas_Id = "id";
    public static String Borradas_IdOnline = "idonline";
    public static String Borradas_Sincronizada = "sincronizada";

}
