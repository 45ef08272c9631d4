/*
 * Plain holder for a visit's photo path, date-time text and address, all public and set in the
 * constructor.
 */
package com.belnonor.aberturasaluminio;

class ItemVisita {
    public String Foto1, FechaHora, Direccion;

    public ItemVisita(String foto1, String foto2, String FechaHora, String direccion) {
        this.Foto1 =foto1;
        this.FechaHora = FechaHora;
        this.Direccion = direccion;
    }
}
