/*
 * registrar binds six /cargaweb/ paths to handlers that each work under the lock on s.datos(), the
 * shared JSON store that Materiales also reads and writes. guardar checks every row before
 * changing anything. An unknown article, an unknown operator, an unknown nonzero sale, a quantity
 * that is not positive, or stock below the running total for that article and storeroom returns an
 * error and leaves stock untouched. That total is kept in a map keyed "id/paniol", so rows of 3
 * and 4 against a stock of 5 fail on the second. Only then does a second pass subtract and log
 * each row. A tipo 2 article also adds a loan whose id is one above the highest so far, starting
 * at 1. prestados reports cantidad minus devuelta, or devuelta alone, and skips rows at zero.
 * devolver takes back no more than that remainder and needs a signature that Vehiculos.png
 * accepts. Both guardar and devolver first turn spaces in the signature into '+'. The two pages
 * build forms whose values pass through Materiales.html.
 */
package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * Stand-in for the server's stock issue side (/cargaweb/), over Materiales' article model:
 * egreso_guardar.php takes the issued quantities out of their storerooms' stock and logs them with
 * the sale, the operator and the signature; what goes out with return (tipo 2) stays lent
 * ("prestamos", one stock movement id each) until articulo_devolucion_guardar.php takes it back;
 * articulo_devolver.php and articulo_devueltos.php list what is out and what came back. The older
 * egreso screen's pages: articulo_venta_operador_buscar.php (sale and operator, handed to
 * HTMLOUT.getCabecera) and egreso_item.php (an article's quantities, handed to HTMLOUT.getItem).
 * Sales ("ventas") and employees ("empleados") are in datos.
 */
class Egresos {
    private static final String CARGAWEB = Materiales.CARGAWEB;

    static void registrar(Servidor s) {
        s.agregarRuta(CARGAWEB + "egreso_guardar.php", p -> guardar(s, p));
        s.agregarRuta(CARGAWEB + "articulo_devolver.php", p -> prestados(s, false));
        s.agregarRuta(CARGAWEB + "articulo_devueltos.php", p -> prestados(s, true));
        s.agregarRuta(CARGAWEB + "articulo_devolucion_guardar.php", p -> devolver(s, p));
        s.agregarRuta(CARGAWEB + "articulo_venta_operador_buscar.php", p -> paginaCabecera(s));
        s.agregarRuta(CARGAWEB + "egreso_item.php", p -> paginaItem(s, p));
    }

    private static String fecha() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /*---------------------------------------------------------------------------------------------
     // ISSUE AND RETURN
     ---------------------------------------------------------------------------------------------*/
    // datos=[{"venta":V,"operario":O,"articulo":A,"paniol":P,"cantidad":C,"um":U},..][&firma=base64 PNG]
    // (the older screens send the operator as "operarioTemp"): all or nothing, each quantity × its
    // unit's factor comes off its storeroom, if the storeroom holds it
    private static Respuesta guardar(Servidor s, Peticion p) throws JSONException {
        JSONArray datos = new JSONArray(p.get("datos"));
        String firma = p.get("firma") == null ? null : p.get("firma").replace(' ', '+');
        synchronized (s.datos()) {
            Map<String, Double> pedido = new HashMap<>();
            for (int i = 0; i < datos.length(); i++) {
                JSONObject d = datos.getJSONObject(i);
                JSONObject a = Materiales.articulo(s, d.getInt("articulo"));
                if (a == null) return Respuesta.texto("Error: artículo desconocido");
                if (Materiales.porCodigo(s.datos().getJSONArray("empleados"), operario(d)) == null) return Respuesta.texto("Error: operario desconocido");
                if (d.optInt("venta") != 0 && Materiales.porCodigo(s.datos().getJSONArray("ventas"), d.optInt("venta")) == null) {
                    return Respuesta.texto("Error: venta desconocida");
                }
                double cantidad = d.getDouble("cantidad") * Materiales.factor(a, d.optInt("um"));
                double total = pedido.merge(a.getInt("id") + "/" + d.getInt("paniol"), cantidad, Double::sum);
                if (cantidad <= 0 || Materiales.stock(a, d.getInt("paniol")) < total) return Respuesta.texto("Error: stock insuficiente");
            }
            JSONArray prestamos = s.datos().getJSONArray("prestamos");
            for (int i = 0; i < datos.length(); i++) {
                JSONObject d = datos.getJSONObject(i);
                JSONObject a = Materiales.articulo(s, d.getInt("articulo"));
                int panol = d.getInt("paniol");
                double cantidad = d.getDouble("cantidad") * Materiales.factor(a, d.optInt("um"));
                Materiales.sumarStock(a, panol, -cantidad);
                JSONObject extra = new JSONObject().put("venta", d.optInt("venta")).put("operario", operario(d)).putOpt("firma", firma);
                if (a.getInt("tipo") == 2) {
                    int id = 1;
                    for (int j = 0; j < prestamos.length(); j++) id = Math.max(id, prestamos.getJSONObject(j).getInt("idstockmovimiento") + 1);
                    extra.put("idstockmovimiento", id);
                    prestamos.put(new JSONObject().put("idstockmovimiento", id).put("articulo", a.getInt("id")).put("panol", panol)
                            .put("cantidad", cantidad).put("operario", operario(d)).put("venta", d.optInt("venta")).put("fecha", fecha())
                            .putOpt("firma", firma));
                }
                Materiales.registrarMovimiento(s, "egreso", a.getInt("id"), panol, -cantidad, extra);
            }
        }
        return Respuesta.texto("ok");
    }

    private static int operario(JSONObject d) {
        return d.has("operario") ? d.optInt("operario") : d.optInt("operarioTemp");
    }

    // What is still out (articulo_devolver.php) or what came back, on the day of its last return
    // (articulo_devueltos.php), with who took it out
    private static Respuesta prestados(Servidor s, boolean devueltos) throws JSONException {
        JSONArray salida = new JSONArray();
        synchronized (s.datos()) {
            JSONArray prestamos = s.datos().getJSONArray("prestamos");
            for (int i = 0; i < prestamos.length(); i++) {
                JSONObject pr = prestamos.getJSONObject(i);
                double devuelta = pr.optDouble("devuelta", 0), cantidad = devueltos ? devuelta : pr.getDouble("cantidad") - devuelta;
                if (cantidad <= 0) continue;
                JSONObject a = Materiales.articulo(s, pr.getInt("articulo"));
                JSONObject empleado = Materiales.porCodigo(s.datos().getJSONArray("empleados"), pr.getInt("operario"));
                salida.put(new JSONObject().put("codigo", a.getInt("id")).put("descripcion", a.getString("descripcion"))
                        .put("codigo_articulo", a.getString("codigoInterno")).put("fecha", pr.getString(devueltos ? "devuelto" : "fecha"))
                        .put("responsable", empleado == null ? "" : empleado.getString("nombre")).put("cantidad", cantidad)
                        .put("idstockmovimiento", pr.getInt("idstockmovimiento")));
            }
        }
        return Respuesta.json(salida);
    }

    // idstockmovimiento=&cantidad=&firma=: up to what is still out goes back into the storeroom it
    // came from, signed
    private static Respuesta devolver(Servidor s, Peticion p) throws JSONException {
        String firma = p.get("firma") == null ? "" : p.get("firma").replace(' ', '+');
        double cantidad;
        try {
            cantidad = Double.parseDouble(p.get("cantidad").trim());
        } catch (RuntimeException e) {
            return Respuesta.texto("Error: cantidad no válida");
        }
        synchronized (s.datos()) {
            JSONObject pr = null;
            JSONArray prestamos = s.datos().getJSONArray("prestamos");
            for (int i = 0; i < prestamos.length(); i++) {
                if (prestamos.getJSONObject(i).getInt("idstockmovimiento") == p.entero("idstockmovimiento", 0)) pr = prestamos.getJSONObject(i);
            }
            if (pr == null || cantidad <= 0 || cantidad > pr.getDouble("cantidad") - pr.optDouble("devuelta", 0)) return Respuesta.texto("Error: devolución no válida");
            if (!Vehiculos.png(firma)) return Respuesta.texto("Error: falta la firma");
            Materiales.sumarStock(Materiales.articulo(s, pr.getInt("articulo")), pr.getInt("panol"), cantidad);
            pr.put("devuelta", pr.optDouble("devuelta", 0) + cantidad).put("devuelto", fecha()).put("firma_devolucion", firma);
            Materiales.registrarMovimiento(s, "devolucion", pr.getInt("articulo"), pr.getInt("panol"), cantidad,
                    new JSONObject().put("idstockmovimiento", pr.getInt("idstockmovimiento")).put("firma", firma));
        }
        return Respuesta.texto("ok");
    }

    /*---------------------------------------------------------------------------------------------
     // THE OLDER EGRESO SCREEN'S PAGES (ActivityMaterialesEgreso2): their forms call HTMLOUT
     ---------------------------------------------------------------------------------------------*/
    private static final String CABEZA = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n"
            + "function cabecera(f){ var v = f.venta.options[f.venta.selectedIndex];\n"
            + "  HTMLOUT.getCabecera(parseInt(v.value), v.text, parseInt(f.operario.value)); return false; }\n"
            + "function item(f){ var p = [], c = [], u = [], ui = [];\n"
            + "  for (var i = 0; f['paniol_' + i]; i++) { var n = parseInt(f['cantidad_' + i].value) || 0, um = f['um_' + i];\n"
            + "    if (n <= 0) continue; p.push(f['paniol_' + i].value); c.push(n); ui.push(um.value); u.push(um.options[um.selectedIndex].text); }\n"
            + "  if (c.length == 0) { alert('No es posible egresar 0 cantidades.'); return false; }\n"
            + "  HTMLOUT.getItem(parseInt(f.articulo.value), f.codigo.value, f.descripcion.value, f.imagen.value, p.join(','), c.join(','),\n"
            + "    f.rubro.value, u.join(','), ui.join(',')); return false; }\n"
            + "</script></head><body>\n";

    // The sales and the employees; the form hands the chosen pair to HTMLOUT.getCabecera
    private static Respuesta paginaCabecera(Servidor s) throws JSONException {
        StringBuilder h = new StringBuilder(CABEZA).append("<form onsubmit=\"return cabecera(this)\">\n<p>Venta <select name=\"venta\">");
        synchronized (s.datos()) {
            opciones(h, s.datos().getJSONArray("ventas"), "numero");
            h.append("</select></p>\n<p>Operario <select name=\"operario\">");
            opciones(h, s.datos().getJSONArray("empleados"), "nombre");
        }
        return Respuesta.texto(h.append("</select></p>\n<button type=\"submit\">Aceptar</button></form></body></html>\n"));
    }

    private static void opciones(StringBuilder h, JSONArray filas, String texto) throws JSONException {
        for (int i = 0; i < filas.length(); i++) {
            h.append("<option value=\"").append(filas.getJSONObject(i).getInt("codigo")).append("\">")
                    .append(Materiales.html(filas.getJSONObject(i).getString(texto))).append("</option>");
        }
    }

    // Without ?id=, the articles, each a link to its page; with it, a quantity and a unit for each
    // storeroom holding the article: the form hands those not 0 to HTMLOUT.getItem
    private static Respuesta paginaItem(Servidor s, Peticion p) throws Exception {
        StringBuilder h = new StringBuilder(CABEZA);
        synchronized (s.datos()) {
            JSONObject a = Materiales.articulo(s, p.entero("id", 0));
            if (a == null) {
                JSONArray articulos = s.datos().getJSONArray("articulos");
                for (int i = 0; i < articulos.length(); i++) {
                    JSONObject art = articulos.getJSONObject(i);
                    h.append("<p><a href=\"egreso_item.php?id=").append(art.getInt("id")).append("\">").append(Materiales.html(art.getString("codigoInterno")))
                            .append(" - ").append(Materiales.html(art.getString("descripcion"))).append("</a></p>\n");
                }
                return Respuesta.texto(h.append("</body></html>\n"));
            }
            byte[] foto = Materiales.fotoBytes(a);
            h.append("<h3>").append(Materiales.html(a.getString("codigoInterno") + " - " + a.getString("descripcion"))).append("</h3>\n")
                    .append("<form onsubmit=\"return item(this)\">\n");
            oculto(h, "articulo", String.valueOf(a.getInt("id")));
            oculto(h, "codigo", a.getString("codigoInterno"));
            oculto(h, "descripcion", a.getString("descripcion"));
            oculto(h, "rubro", a.getString("rubro"));
            oculto(h, "imagen", foto == null ? "" : Base64.getEncoder().encodeToString(foto));
            StringBuilder unidades = new StringBuilder();
            JSONArray um = a.getJSONArray("unidades");
            for (int i = 0; i < um.length(); i++) {
                int codigo = um.getJSONObject(i).getInt("codigo");
                unidades.append("<option value=\"").append(codigo).append("\">").append(Materiales.html(Materiales.descripcionUnidad(s, codigo))).append("</option>");
            }
            h.append("<table>\n");
            JSONArray panoles = s.datos().getJSONArray("panoles");
            for (int i = 0, fila = 0; i < panoles.length(); i++) {
                JSONObject panol = panoles.getJSONObject(i);
                if (!a.getJSONObject("stock").has(String.valueOf(panol.getInt("codigo")))) continue;
                h.append("<tr><td>").append(Materiales.html(panol.getString("codigoPanol") + " - " + panol.getString("descripcion"))).append("</td><td>")
                        .append(Materiales.stock(a, panol.getInt("codigo"))).append("</td><td><input type=\"hidden\" name=\"paniol_").append(fila)
                        .append("\" value=\"").append(panol.getInt("codigo")).append("\"><input name=\"cantidad_").append(fila).append("\" value=\"0\"></td><td><select name=\"um_")
                        .append(fila++).append("\">").append(unidades).append("</select></td></tr>\n");
            }
        }
        return Respuesta.texto(h.append("</table>\n<button type=\"submit\">Agregar</button></form></body></html>\n"));
    }

    private static void oculto(StringBuilder h, String nombre, String valor) {
        h.append("<input type=\"hidden\" name=\"").append(nombre).append("\" value=\"").append(Materiales.html(valor)).append("\">\n");
    }
}
