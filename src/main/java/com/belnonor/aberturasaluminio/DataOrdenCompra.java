/*
 * A purchase order record holding its id, date, number, balance and unit-of-measure description.
 * It has only getters, so its fields are set once in the constructor. Being Serializable, it can
 * be written with Java serialization; Calendar is Serializable too.
 */
package com.belnonor.aberturasaluminio;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Orden de compra pendiente de un artículo, con su saldo en la unidad base.
 */
public class DataOrdenCompra implements Serializable {
    private int Id;
    private Calendar Fecha;
    private String Numero;
    /**
     * Saldo is a double, so fractional quantities can be stored.
     */
    private double Saldo;
    private String DescripcionUnidadMedida;

    public DataOrdenCompra(int id, Calendar fecha, String numero, double saldo, String descripcionUnidadMedida) {
        Id = id;
        Fecha = fecha;
        Numero = numero;
        Saldo = saldo;
        DescripcionUnidadMedida = descripcionUnidadMedida;
    }

    public int getId() {
        return Id;
    }

    public Calendar getFecha() {
        return Fecha;
    }

    public String getNumero() {
        return Numero;
    }

    public double getSaldo() {
        return Saldo;
    }

    public String getDescripcionUnidadMedida() {
        return DescripcionUnidadMedida;
    }
}
