/*
 * Wraps a Calendar that starts at the current moment and formats it in fixed patterns: year-first
 * and day-first slash dates, 24-hour time, the two combined, and a long Spanish phrase with
 * weekday, day and month. setFecha either swaps in another Calendar or parses a day-first text
 * date into the existing one. Each formatter builds a new SimpleDateFormat with the default locale
 * and time zone.
 */
package com.belnonor.aberturasaluminio;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MiFecha {
    private Calendar Fecha;

    public MiFecha (){
        Fecha = Calendar.getInstance();
    }

    public void setFecha(Calendar fecha) {
        // Keeps the caller's Calendar itself, so later changes to it show up in every format.
        this.Fecha = fecha;
    }

    /**
     * Reads the day from characters 0–1, the month from 3–4 and the year from 6–9, as in
     * dd/MM/yyyy; separators aren't checked. The month is reduced by one because Calendar months
     * count from 0, so "12" becomes 11 (December). Only year, month and day change; the time of
     * day stays. A shorter string throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    public void setFecha(String fechaString){
        String Dia = fechaString.substring(0,2)  ;
        String Mes = fechaString.substring(3,5) ;
        String Anio = fechaString.substring(6,10);

        Fecha.set(Integer.valueOf(Anio),Integer.valueOf(Mes)-1,Integer.valueOf(Dia));
    }

    public String FechaCortaAAAAMMDD(){
        Date fecha = new Date( Fecha.getTimeInMillis());
        return new SimpleDateFormat("yyyy/MM/dd").format(fecha);
    }

    public String FechaCortaDDMMAAAA(){
        Date fecha = new Date( Fecha.getTimeInMillis());
        return new SimpleDateFormat("dd/MM/yyyy").format(fecha);
    }

    public String HoraMinuto(){
        Date fecha = new Date( Fecha.getTimeInMillis());
        return new SimpleDateFormat("HH:mm").format(fecha);
    }

    public String FechaHora(){
        // Joins the year-first date and the 24-hour time with one space, giving the yyyy/MM/dd
        // HH:mm shape.
        return  FechaCortaAAAAMMDD() + " " + HoraMinuto();
    }

    public String FechaLaga(){
        // Weekday and month names each end in a space and the day number isn't padded, so the
        // result looks like "Lunes 3 de Marzo " with a trailing space.
        return  DiaSemana(Fecha.get(Calendar.DAY_OF_WEEK))  + Fecha.get(Calendar.DAY_OF_MONTH) + " de " + Mes(Fecha.get(Calendar.MONTH));
    }

    private String DiaSemana(int Dia){
        // "Error" is returned only for a value outside Calendar's seven day constants.
        String Salida = "Error";
        switch (Dia) {
            case Calendar.SUNDAY:
                Salida = "Domingo ";
                break;
            case Calendar.MONDAY:
                Salida = "Lunes ";
                break;
            case Calendar.TUESDAY:
                Salida = "Martes ";
                break;
            case Calendar.WEDNESDAY:
                Salida = "Miércoles ";
                break;
            case Calendar.THURSDAY:
                Salida = "Jueves ";
                break;
            case Calendar.FRIDAY:
                Salida = "Viernes ";
                break;
            case Calendar.SATURDAY:
                Salida = "Sábado ";
                break;
        }
        return  Salida;
    }

    private String Mes(int Mes){
        // Expects Calendar's 0-based MONTH value, not 1–12; passing 12 gives "Error".
        String Salida = "Error";
        switch (Mes) {
            case Calendar.JANUARY:
                Salida = "Enero ";
                break;
            case Calendar.FEBRUARY:
                Salida = "Febrero ";
                break;
            case Calendar.MARCH:
                Salida = "Marzo ";
                break;
            case Calendar.APRIL:
                Salida = "Abril ";
                break;
            case Calendar.MAY:
                Salida = "Mayo ";
                break;
            case Calendar.JUNE:
                Salida = "Junio ";
                break;
            case Calendar.JULY:
                Salida = "Julio ";
                break;
            case Calendar.AUGUST:
                Salida = "Agosto ";
                break;
            case Calendar.SEPTEMBER:
                Salida = "Septiembre ";
                break;
            case Calendar.OCTOBER:
                Salida = "Octubre ";
                break;
            case Calendar.NOVEMBER:
                Salida = "Noviembre ";
                break;
            case Calendar.DECEMBER:
                Salida = "Diciembre ";
                break;
        }
        return  Salida;
    }
}
