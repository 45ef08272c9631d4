/*
 * Holds the column names of the contact table as static strings. BaseColumns adds _ID and _COUNT.
 */
package com.belnonor.aberturasaluminio;

import android.provider.BaseColumns;

public class ColumnasContactos implements BaseColumns {
    public static String Id = "id";
    public static String IdOnline = "idonline";
    public static String NroVisita = "idvisita";
    public static String NombreApellido = "nombreapellido";
    public static String Telefono = "telefono";
    public static String TipoContacto = "tipocontacto";
    public static String UltimaActualizacion = "ultimaactualizacion";
    public static String UltimaSincronizacion = "fechasincronizacion";


    /**
     * The Borrados_ names describe the deleted-contacts table. Borrados_Id and Borrados_IdOnline
     * use the same text as Id and IdOnline.
     */
    public static String Borrados_Id = "id";
    public static String Borrados_IdOnline = "idonline";
    public static String Borrados_Sincronizado = "sincronizado";

}
