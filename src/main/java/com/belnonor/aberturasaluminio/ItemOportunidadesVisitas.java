/*
 * Plain holder for a title text and a circle text, both public and set once in the constructor.
 */
package com.belnonor.aberturasaluminio;

 class ItemOportunidadesVisitas {
    public String TextoTitulo;
    public String TextoCirculo;

    public ItemOportunidadesVisitas(String TextoTitulo, String TextoCirculo) {
        this.TextoTitulo = TextoTitulo;
        this.TextoCirculo = TextoCirculo;
    }
}
