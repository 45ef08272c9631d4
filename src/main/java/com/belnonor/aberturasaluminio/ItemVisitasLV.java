/*
 * Holds the primary and secondary text of a list row; the no-argument constructor starts both as
 * "" rather than null. Only the primary text has accessors, while the secondary text is a
 * package-private field.
 */
package com.belnonor.aberturasaluminio;

class ItemVisitasLV {
    String TextoPrincipal, TextoSecundario;

    public ItemVisitasLV(String Principal, String Secundario) {
        this.TextoPrincipal = Principal;
        this.TextoSecundario = Secundario;
    }

    public ItemVisitasLV() {
        this.TextoPrincipal = "";
        this.TextoSecundario = "";
    }

    public String getTextoPrincipal() {
        return TextoPrincipal;
    }

    public void setTextoPrincipal(String textoPrincipal) {
        this.TextoPrincipal = textoPrincipal;
    }
}
