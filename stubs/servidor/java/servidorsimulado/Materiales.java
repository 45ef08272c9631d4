package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * Part of the firm's PHP server stand-in (see Servidor), for the tests and the start.
 * The server's materials side (/cargaweb/): one model of articles (id, internal code,
 * description, rubro, label state, stock limits sm/pp/sd, tipo, units with factors, stock per
 * storeroom in the base unit, photo), the article form the app shows in a WebView, the articles'
 * photos, and the image search the app asks Google for.
 */
class Materiales {
    static final String CARGAWEB = "/cargaweb/";

    static void registrar(Servidor s) {
        s.agregarRuta(CARGAWEB + "alta_articulo.php", p -> formulario(s, p));
        s.agregarRuta(CARGAWEB + "alta_articulo_guardar.php", p -> guardar(s, p));
        s.agregarRuta("/DocumentosAASA/articulos_app", p -> foto(s, p));
        s.agregarRuta("/customsearch/v1", p -> buscarImagenes(s, p));
        s.agregarRuta("/imagenes", p -> imagen(s, p));
        s.agregarRuta(CARGAWEB + "articulo_filtrar.php", p -> filtrar(s, p));
        s.agregarRuta(CARGAWEB + "articulo_imagen.php", p -> ficha(s, p, true));
        s.agregarRuta(CARGAWEB + "articulo_sin_imagen.php", p -> ficha(s, p, false));
        s.agregarRuta(CARGAWEB + "articulo_unidad_medida.php", p -> unidades(s, p));
        s.agregarRuta(CARGAWEB + "panol_articulo.php", p -> panoles(s, p));
        s.agregarRuta(CARGAWEB + "articulo_pendientes_oc.php", p -> ordenes(s, p));
        s.agregarRuta(CARGAWEB + "ingreso_guardar.php", p -> ingresar(s, p));
        s.agregarRuta(CARGAWEB + "articulo_movimiento_interno_guardar.php", p -> mover(s, p));
        s.agregarRuta(CARGAWEB + "articulo_movimiento_gr.php", p -> grafico(s, p));
        s.agregarRuta(CARGAWEB + "articulo_buscar.php", p -> paginaBuscar(s, p));
        s.agregarRuta(CARGAWEB + "articulo_consultar.php", p -> paginaArticulo(s, p, PAGINACONSULTAR));
        s.agregarRuta(CARGAWEB + "articulo_ingresar.php", p -> paginaArticulo(s, p, PAGINAINGRESAR));
        s.agregarRuta(CARGAWEB + "articulo_movimiento_interno.php", p -> paginaArticulo(s, p, PAGINAMOVER));
        s.agregarRuta(CARGAWEB + "articulo_ingresar_guardar.php", p -> ingresoWeb(s, p));
    }

    /*---------------------------------------------------------------------------------------------
     // THE MODEL
     ---------------------------------------------------------------------------------------------*/
    static JSONObject articulo(Servidor s, int id) throws JSONException {
        return Visitas.buscar(s.datos().getJSONArray("articulos"), id);
    }

    static JSONObject porCodigo(JSONArray lista, int codigo) throws JSONException {
        for (int i = 0; i < lista.length(); i++) if (lista.getJSONObject(i).getInt("codigo") == codigo) return lista.getJSONObject(i);
        return null;
    }

    static String descripcionUnidad(Servidor s, int codigo) throws JSONException {
        JSONObject unidad = porCodigo(s.datos().getJSONArray("unidades"), codigo);
        return unidad == null ? "" : unidad.getString("descripcion");
    }

    /** The article's unit of factor 1, in which its stock is kept. */
    static JSONObject unidadBase(JSONObject articulo) throws JSONException {
        JSONArray unidades = articulo.getJSONArray("unidades");
        for (int i = 0; i < unidades.length(); i++) if (unidades.getJSONObject(i).getDouble("factor") == 1) return unidades.getJSONObject(i);
        return unidades.getJSONObject(0);
    }

    /** How many base units one of the article's unit holds (1 for an unknown unit). */
    static double factor(JSONObject articulo, int unidad) throws JSONException {
        JSONObject u = porCodigo(articulo.getJSONArray("unidades"), unidad);
        return u == null ? 1 : u.getDouble("factor");
    }

    static double stock(JSONObject articulo, int panol) throws JSONException {
        return articulo.getJSONObject("stock").optDouble(String.valueOf(panol), 0);
    }

    static double stockTotal(JSONObject articulo) throws JSONException {
        double total = 0;
        JSONObject stock = articulo.getJSONObject("stock");
        for (Iterator<String> i = stock.keys(); i.hasNext(); ) total += stock.getDouble(i.next());
        return total;
    }

    static void sumarStock(JSONObject articulo, int panol, double cantidad) throws JSONException {
        articulo.getJSONObject("stock").put(String.valueOf(panol), stock(articulo, panol) + cantidad);
    }

    /** The article's photo as PNG bytes, or null when it has none. */
    static byte[] fotoBytes(JSONObject articulo) throws java.io.IOException, JSONException {
        Object foto = articulo.opt("foto");
        if (foto instanceof String) return Base64.getMimeDecoder().decode((String) foto);
        if (Boolean.TRUE.equals(foto)) return Servidor.png("articulo" + articulo.getInt("id"), 300, 300);
        return null;
    }

    /** Records a stock movement in the log (in the base unit), stamped now. */
    static void registrarMovimiento(Servidor s, String tipo, int articulo, int panol, double cantidad, JSONObject datos) throws JSONException {
        JSONObject movimiento = datos == null ? new JSONObject() : datos;
        s.datos().getJSONArray("movimientos").put(movimiento.put("tipo", tipo).put("articulo", articulo).put("panol", panol)
                .put("cantidad", cantidad).put("fecha", Servidor.ahora()));
    }

    static String html(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /*---------------------------------------------------------------------------------------------
     // THE ARTICLE FORM (alta_articulo.php[?id=N][&um=1])
     ---------------------------------------------------------------------------------------------*/
    // Empty for a new article; the article's data with ?id=; its units and factors with &um=1.
    // The photo button asks the app for a picture (HTMLOUT.getFoto) and polls HTMLOUT.setFoto;
    // the save posts the form to alta_articulo_guardar.php, then HTMLOUT.cerrar_alta_articulo().
    private static Respuesta formulario(Servidor s, Peticion p) throws JSONException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Artículo</title><script>\n"
                + "function foto(){ HTMLOUT.getFoto(); setTimeout(esperarFoto, 500); }\n"
                + "function esperarFoto(){ var f = HTMLOUT.setFoto(); if (f == '') { setTimeout(esperarFoto, 500); return; }\n"
                + "  if (f == 'cancelada') return; f = f.replace(/\\s/g, ''); document.getElementById('foto').value = f;\n"
                + "  document.getElementById('vista').src = 'data:image/png;base64,' + f; }\n"
                + "function guardar(){ var form = document.getElementById('articulo'); var x = new XMLHttpRequest();\n"
                + "  x.open('POST', form.action, false); x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  x.send(new URLSearchParams(new FormData(form)).toString()); HTMLOUT.cerrar_alta_articulo(); return false; }\n"
                + "</script></head><body>\n<form id=\"articulo\" method=\"post\" action=\"" + CARGAWEB + "alta_articulo_guardar.php\" onsubmit=\"return guardar()\">\n");
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("id", 0));
            h.append("<input type=\"hidden\" name=\"id\" value=\"").append(a == null ? "" : a.getInt("id")).append("\">\n");
            if (a != null && "1".equals(p.get("um"))) {
                h.append("<h3>Unidades de medida: ").append(html(a.getString("descripcion"))).append("</h3>\n");
                JSONArray unidades = a.getJSONArray("unidades");
                for (int i = 0; i <= unidades.length(); i++) {
                    JSONObject u = i < unidades.length() ? unidades.getJSONObject(i) : null;
                    h.append("<p>").append(selectorUnidad(s, "unidad_" + i, u == null ? 0 : u.getInt("codigo")))
                            .append(" Factor <input name=\"factor_").append(i).append("\" value=\"").append(u == null ? "" : u.get("factor")).append("\">")
                            .append(" Predeterminada <input type=\"radio\" name=\"predeterminada\" value=\"").append(i).append("\"")
                            .append(u != null && u.getInt("predeterminada") == 1 ? " checked" : "").append("></p>\n");
                }
            } else {
                campo(h, "Código interno", "codigoInterno", a == null ? "" : a.getString("codigoInterno"));
                campo(h, "Descripción", "descripcion", a == null ? "" : a.getString("descripcion"));
                campo(h, "Rubro", "rubro", a == null ? "" : a.getString("rubro"));
                if (a == null) h.append("<p>Unidad ").append(selectorUnidad(s, "unidad_0", 0)).append("<input type=\"hidden\" name=\"factor_0\" value=\"1\"></p>\n");
                h.append("<input type=\"hidden\" id=\"foto\" name=\"foto\" value=\"\">\n<img id=\"vista\" width=\"150\"")
                        .append(a != null && a.has("foto") && !a.get("foto").equals(false) ? " src=\"/DocumentosAASA/articulos_app/" + a.getInt("id") + ".png\"" : "")
                        .append(">\n<button type=\"button\" onclick=\"foto()\">Foto</button>\n");
            }
        }
        h.append("<button type=\"submit\">Guardar</button>\n</form></body></html>\n");
        return Respuesta.texto(h);
    }

    private static void campo(StringBuilder h, String etiqueta, String nombre, String valor) {
        h.append("<p>").append(etiqueta).append(" <input name=\"").append(nombre).append("\" value=\"").append(html(valor)).append("\"></p>\n");
    }

    private static String selectorUnidad(Servidor s, String nombre, int elegida) throws JSONException {
        StringBuilder h = new StringBuilder("<select name=\"").append(nombre).append("\"><option value=\"\"></option>");
        JSONArray unidades = s.datos().getJSONArray("unidades");
        for (int i = 0; i < unidades.length(); i++) {
            int codigo = unidades.getJSONObject(i).getInt("codigo");
            h.append("<option value=\"").append(codigo).append("\"").append(codigo == elegida ? " selected" : "").append(">")
                    .append(html(unidades.getJSONObject(i).getString("descripcion"))).append("</option>");
        }
        return h.append("</select>").toString();
    }

    // Stores the form: a new article without id, the changes of one with it; its units when sent
    private static Respuesta guardar(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            JSONObject a = articulo(s, p.entero("id", 0));
            if (a == null) {
                int id = 1;
                for (int i = 0; i < articulos.length(); i++) id = Math.max(id, articulos.getJSONObject(i).getInt("id") + 1);
                a = new JSONObject().put("id", id).put("codigoInterno", "").put("descripcion", "").put("rubro", "").put("estado", 0)
                        .put("sm", 0).put("pp", 0).put("sd", 0).put("tipo", 0).put("unidades", new JSONArray()).put("stock", new JSONObject());
                articulos.put(a);
            }
            for (String campo : new String[]{"codigoInterno", "descripcion", "rubro"}) if (p.get(campo) != null) a.put(campo, p.get(campo));
            if (p.get("foto") != null && !p.get("foto").trim().isEmpty()) a.put("foto", p.get("foto").replaceAll("\\s", "").replace(' ', '+'));
            if (p.get("unidad_0") != null) {
                JSONArray unidades = new JSONArray();
                for (int i = 0; p.parametros.containsKey("unidad_" + i); i++) {
                    if (p.entero("unidad_" + i, 0) == 0) continue;
                    String factor = p.get("factor_" + i) == null || p.get("factor_" + i).trim().isEmpty() ? "1" : p.get("factor_" + i).trim();
                    unidades.put(new JSONObject().put("codigo", p.entero("unidad_" + i, 0)).put("factor", Double.parseDouble(factor))
                            .put("predeterminada", String.valueOf(i).equals(p.get("predeterminada")) ? 1 : 0));
                }
                if (p.get("predeterminada") == null && unidades.length() > 0) unidades.getJSONObject(0).put("predeterminada", 1);
                a.put("unidades", unidades);
            }
            return Respuesta.texto("ok " + a.getInt("id"));
        }
    }

    // The article's photo: the one saved with the form, or a placeholder for the data file's
    private static Respuesta foto(Servidor s, Peticion p) throws Exception {
        String nombre = p.ruta.substring(p.ruta.lastIndexOf('/') + 1);
        byte[] foto;
        synchronized (s.datos()) {
            JSONObject a = articulo(s, Integer.parseInt(nombre.replace(".png", "")));
            foto = a == null ? null : fotoBytes(a);
        }
        return foto == null ? new Respuesta(404, "text/plain", new byte[0]) : new Respuesta(200, "image/png", foto);
    }

    /*---------------------------------------------------------------------------------------------
     // ARTICLES, UNITS, STOREROOMS AND ORDERS, AS THE TASKS READ THEM
     ---------------------------------------------------------------------------------------------*/
    // The articles whose description or internal code holds the text
    private static Respuesta filtrar(Servidor s, Peticion p) throws JSONException {
        String texto = p.get("descripcion") == null ? "" : p.get("descripcion").toLowerCase(Locale.ROOT).trim();
        JSONArray salida = new JSONArray();
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            for (int i = 0; i < articulos.length(); i++) {
                JSONObject a = articulos.getJSONObject(i);
                if (a.getString("descripcion").toLowerCase(Locale.ROOT).contains(texto) || a.getString("codigoInterno").toLowerCase(Locale.ROOT).contains(texto)) {
                    salida.put(new JSONObject().put("codigo", a.getInt("id")).put("descripcion", a.getString("descripcion"))
                            .put("codigoInterno", a.getString("codigoInterno")).put("rubro", a.getString("rubro")).put("estado", a.getInt("estado")));
                }
            }
        }
        return Respuesta.json(salida);
    }

    // One article's sheet: with its photo in base64 (articulo_imagen.php) or without it
    private static Respuesta ficha(Servidor s, Peticion p, boolean conImagen) throws Exception {
        JSONArray salida = new JSONArray();
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("idarticulo", 0));
            if (a != null) {
                JSONObject ficha = new JSONObject().put("descripcion", a.getString("descripcion")).put("codigo", a.getString("codigoInterno"))
                        .put("rubro", a.getString("rubro")).put("estado", a.getInt("estado"))
                        .put("sm", a.getDouble("sm")).put("pp", a.getDouble("pp")).put("sd", a.getDouble("sd"));
                if (conImagen) {
                    byte[] foto = fotoBytes(a);
                    ficha.put("devolucion", a.getInt("tipo")).put("imagen", foto == null ? "" : Base64.getEncoder().encodeToString(foto));
                } else {
                    ficha.put("tipo", a.getInt("tipo"));
                }
                salida.put(ficha);
            }
        }
        return Respuesta.json(salida);
    }

    // The article's units with their factors; stock_minimo marks the default one ("1")
    private static Respuesta unidades(Servidor s, Peticion p) throws JSONException {
        JSONArray salida = new JSONArray();
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("id", 0));
            JSONArray unidades = a == null ? new JSONArray() : a.getJSONArray("unidades");
            for (int i = 0; i < unidades.length(); i++) {
                JSONObject u = unidades.getJSONObject(i);
                salida.put(new JSONObject().put("codigo", u.getInt("codigo")).put("descripcion", descripcionUnidad(s, u.getInt("codigo")))
                        .put("factor", u.getDouble("factor")).put("stock_minimo", String.valueOf(u.getInt("predeterminada"))));
            }
        }
        return Respuesta.json(salida);
    }

    // The storerooms holding the article, with its stock there; with 0, every storeroom and
    // sector with the count of articles it holds
    private static Respuesta panoles(Servidor s, Peticion p) throws JSONException {
        JSONArray salida = new JSONArray();
        int id = p.entero("idarticulo", 0);
        synchronized (s.datos()) {
            JSONArray panoles = s.datos().getJSONArray("panoles");
            JSONArray articulos = s.datos().getJSONArray("articulos");
            JSONObject a = articulo(s, id);
            for (int i = 0; i < panoles.length(); i++) {
                JSONObject panol = panoles.getJSONObject(i);
                int codigo = panol.getInt("codigo");
                double stock = 0;
                if (id == 0) {
                    for (int j = 0; j < articulos.length(); j++) if (stock(articulos.getJSONObject(j), codigo) > 0) stock++;
                } else if (a != null && a.getJSONObject("stock").has(String.valueOf(codigo))) {
                    stock = stock(a, codigo);
                } else {
                    continue;
                }
                salida.put(new JSONObject(panol.toString()).put("stock", stock));
            }
        }
        return Respuesta.json(salida);
    }

    // The article's purchase orders with a balance left, in its base unit
    private static Respuesta ordenes(Servidor s, Peticion p) throws JSONException {
        JSONArray salida = new JSONArray();
        int id = p.entero("idarticulo", 0);
        synchronized (s.datos()) {
            JSONObject a = articulo(s, id);
            JSONArray ordenes = s.datos().getJSONArray("ordenes");
            for (int i = 0; a != null && i < ordenes.length(); i++) {
                JSONObject oc = ordenes.getJSONObject(i);
                if (oc.getInt("articulo") != id || oc.getDouble("saldo") <= 0) continue;
                salida.put(new JSONObject().put("codigo", oc.getInt("codigo")).put("fecha", oc.getString("fecha")).put("numero", oc.getString("numero"))
                        .put("saldo", oc.getDouble("saldo")).put("unidadmedida", descripcionUnidad(s, unidadBase(a).getInt("codigo"))));
            }
        }
        return Respuesta.json(salida);
    }

    /*---------------------------------------------------------------------------------------------
     // STOCK MOVEMENTS
     ---------------------------------------------------------------------------------------------*/
    // datos=[{"venta":..,"operarioTemp":[oc,..(-1)],"articulo":N,"paniol":[..],"cantidad":[..],"um":U}]:
    // each quantity goes into its storeroom; their total comes off the orders listed, in order
    private static Respuesta ingresar(Servidor s, Peticion p) throws JSONException {
        JSONArray datos = new JSONArray(p.get("datos"));
        synchronized (s.datos()) {
            for (int i = 0; i < datos.length(); i++) {
                JSONObject d = datos.getJSONObject(i);
                JSONObject a = articulo(s, d.getInt("articulo"));
                if (a == null) return Respuesta.texto("Error: artículo desconocido");
                registrarIngreso(s, a, d.getJSONArray("paniol"), d.getJSONArray("cantidad"), d.optInt("um", 0), d.getJSONArray("operarioTemp"));
            }
        }
        return Respuesta.texto("ok");
    }

    static void registrarIngreso(Servidor s, JSONObject a, JSONArray panoles, JSONArray cantidades, int unidad, JSONArray ordenes) throws JSONException {
        double factor = factor(a, unidad), total = 0;
        for (int j = 0; j < panoles.length(); j++) {
            double cantidad = cantidades.getDouble(j) * factor;
            sumarStock(a, panoles.getInt(j), cantidad);
            registrarMovimiento(s, "ingreso", a.getInt("id"), panoles.getInt(j), cantidad, new JSONObject().put("ordenes", ordenes));
            total += cantidad;
        }
        for (int j = 0; j < ordenes.length() && total > 0; j++) {
            JSONObject oc = porCodigo(s.datos().getJSONArray("ordenes"), ordenes.getInt(j));
            if (oc == null) continue;
            double descuento = Math.min(oc.getDouble("saldo"), total);
            oc.put("saldo", oc.getDouble("saldo") - descuento);
            total -= descuento;
        }
    }

    // cantidad × the unit's factor from one storeroom to another, if the origin holds it
    private static Respuesta mover(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("articulo", 0));
            int origen = p.entero("panol_origen", 0), destino = p.entero("panol_destino", 0);
            if (a == null || origen == destino) return Respuesta.texto("Error: movimiento no válido");
            double cantidad = p.entero("cantidad", 0) * factor(a, p.entero("unidad_medida", 0));
            if (cantidad <= 0 || stock(a, origen) < cantidad) return Respuesta.texto("Error: stock insuficiente en el pañol de origen");
            sumarStock(a, origen, -cantidad);
            sumarStock(a, destino, cantidad);
            registrarMovimiento(s, "movimiento", a.getInt("id"), origen, -cantidad, null);
            registrarMovimiento(s, "movimiento", a.getInt("id"), destino, cantidad, null);
        }
        return Respuesta.texto("Transferencia exitosa");
    }

    // The article's stock movements over time, from the log: a table with a bar for each
    private static Respuesta grafico(Servidor s, Peticion p) throws JSONException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><table>\n"
                + "<tr><th>Fecha</th><th>Movimiento</th><th>Pañol</th><th>Cantidad</th><th></th></tr>\n");
        synchronized (s.datos()) {
            JSONArray movimientos = s.datos().getJSONArray("movimientos");
            for (int i = 0; i < movimientos.length(); i++) {
                JSONObject m = movimientos.getJSONObject(i);
                if (m.getInt("articulo") != p.entero("idarticulo", 0)) continue;
                JSONObject panol = porCodigo(s.datos().getJSONArray("panoles"), m.getInt("panol"));
                double cantidad = m.getDouble("cantidad");
                h.append("<tr><td>").append(m.getString("fecha")).append("</td><td>").append(m.getString("tipo")).append("</td><td>")
                        .append(panol == null ? "" : html(panol.getString("codigoPanol"))).append("</td><td>").append(cantidad)
                        .append("</td><td><div style=\"height:10px;width:").append(Math.round(Math.min(Math.abs(cantidad), 300)))
                        .append("px;background:").append(cantidad < 0 ? "#c62828" : "#2e7d32").append("\"></div></td></tr>\n");
            }
        }
        return Respuesta.texto(h.append("</table></body></html>\n"));
    }

    /*---------------------------------------------------------------------------------------------
     // IMAGE SEARCH (https://www.googleapis.com/customsearch/v1?...&q=)
     ---------------------------------------------------------------------------------------------*/
    // The stand-in's images whose names hold a word of q
    private static Respuesta buscarImagenes(Servidor s, Peticion p) throws JSONException {
        // Only q is read here: key, cx and every other query parameter are ignored and nothing is
        // checked, unlike the Custom Search JSON API, which refuses a request without a valid API
        // key and search engine id. Matching is a plain substring test of each lowercased word
        // against the names in the data's imagenes list, not a web search.
        JSONArray items = new JSONArray();
        String[] palabras = (p.get("q") == null ? "" : p.get("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        synchronized (s.datos()) {
            JSONArray imagenes = s.datos().getJSONArray("imagenes");
            for (int i = 0; i < imagenes.length(); i++) {
                String nombre = imagenes.getJSONObject(i).getString("nombre");
                for (String palabra : palabras) {
                    if (!palabra.isEmpty() && nombre.contains(palabra)) {
                        // Each item holds only a link, pointing back at this server's /imagenes
                        // route, whereas items from the real API also carry fields such as title
                        // and snippet.
                        items.put(new JSONObject().put("link", "http://servidor.example:8006/imagenes/" + nombre + ".png"));
                        break;
                    }
                }
            }
        }
        // When nothing matches, this still sends an empty items array, while the real API leaves
        // items out of the response when there are no results.
        return Respuesta.json(new JSONObject().put("items", items));
    }

    private static Respuesta imagen(Servidor s, Peticion p) throws Exception {
        String nombre = p.ruta.substring(p.ruta.lastIndexOf('/') + 1).replace(".png", "");
        synchronized (s.datos()) {
            JSONArray imagenes = s.datos().getJSONArray("imagenes");
            for (int i = 0; i < imagenes.length(); i++) {
                JSONObject imagen = imagenes.getJSONObject(i);
                if (imagen.getString("nombre").equals(nombre)) {
                    return new Respuesta(200, "image/png", Servidor.png(nombre, imagen.getInt("ancho"), imagen.getInt("alto")));
                }
            }
        }
        return new Respuesta(404, "text/plain", new byte[0]);
    }

    /*---------------------------------------------------------------------------------------------
     // THE OLDER WEB SCREEN'S PAGES (ActivityMaterialesABM): links and forms call HTMLOUT
     ---------------------------------------------------------------------------------------------*/
    private static final String PAGINACONSULTAR = "consultar", PAGINAINGRESAR = "ingresar", PAGINAMOVER = "mover";
    private static final String SCRIPT = "<script>\n"
            + "function enviar(f){ var datos = new URLSearchParams(new FormData(f)).toString(); var x = new XMLHttpRequest();\n"
            + "  if (f.method == 'get') { x.open('GET', f.action + '?' + datos, false); x.send(); }\n"
            + "  else { x.open('POST', f.action, false); x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded'); x.send(datos); }\n"
            + "  alert(x.responseText); HTMLOUT.cerrar(); return false; }\n"
            + "function preetiquetar(id){ var x = new XMLHttpRequest(); x.open('GET', 'articulo_preetiquetar.php?id=' + id, false); x.send(); location.reload(); }\n"
            + "</script>\n";

    // The articles (in one label state when estado is given), each selectable, to edit or to receive
    private static Respuesta paginaBuscar(Servidor s, Peticion p) throws JSONException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + SCRIPT + "</head><body><table>\n");
        String estado = p.get("estado") == null ? "" : p.get("estado").trim();
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            for (int i = 0; i < articulos.length(); i++) {
                JSONObject a = articulos.getJSONObject(i);
                if (!estado.isEmpty() && !estado.equals(String.valueOf(a.getInt("estado")))) continue;
                int id = a.getInt("id");
                h.append("<tr><td><a href=\"#\" onclick=\"HTMLOUT.botonera(").append(id).append(")\">").append(html(a.getString("codigoInterno")))
                        .append(" - ").append(html(a.getString("descripcion"))).append("</a></td><td>").append(stockTotal(a))
                        .append("</td><td><button onclick=\"HTMLOUT.editar(").append(id).append(")\">Editar</button>")
                        .append("<button onclick=\"HTMLOUT.ingresar(").append(id).append(")\">Ingresar</button></td></tr>\n");
            }
        }
        return Respuesta.texto(h.append("</table></body></html>\n"));
    }

    // One article: its sheet with the stock per storeroom, and the receiving or moving form
    private static Respuesta paginaArticulo(Servidor s, Peticion p, String pagina) throws JSONException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + SCRIPT + "</head>");
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("id", 0));
            if (a == null) return Respuesta.texto(h.append("<body><p>Artículo inexistente</p><button onclick=\"HTMLOUT.cerrar()\">Cerrar</button></body></html>"));
            int id = a.getInt("id");
            h.append("<body onload=\"HTMLOUT.botonera(").append(id).append(")\"><h3>").append(html(a.getString("codigoInterno"))).append(" - ")
                    .append(html(a.getString("descripcion"))).append("</h3><p>").append(html(a.getString("rubro"))).append("</p><table>\n");
            JSONArray panoles = s.datos().getJSONArray("panoles");
            StringBuilder opciones = new StringBuilder(), unidades = new StringBuilder();
            for (int i = 0; i < panoles.length(); i++) {
                JSONObject panol = panoles.getJSONObject(i);
                int codigo = panol.getInt("codigo");
                if (a.getJSONObject("stock").has(String.valueOf(codigo))) {
                    h.append("<tr><td>").append(html(panol.getString("descripcion"))).append("</td><td>").append(stock(a, codigo)).append("</td></tr>\n");
                }
                opciones.append("<option value=\"").append(codigo).append("\">").append(html(panol.getString("descripcion"))).append("</option>");
            }
            JSONArray um = a.getJSONArray("unidades");
            for (int i = 0; i < um.length(); i++) {
                int codigo = um.getJSONObject(i).getInt("codigo");
                unidades.append("<option value=\"").append(codigo).append("\">").append(html(descripcionUnidad(s, codigo))).append("</option>");
            }
            h.append("</table>\n");
            if (pagina.equals(PAGINAINGRESAR)) {
                h.append("<form method=\"post\" action=\"articulo_ingresar_guardar.php\" onsubmit=\"return enviar(this)\">")
                        .append("<input type=\"hidden\" name=\"articulo\" value=\"").append(id).append("\">")
                        .append("<select name=\"paniol\">").append(opciones).append("</select> <input name=\"cantidad\" value=\"0\"> ")
                        .append("<select name=\"um\">").append(unidades).append("</select> <button type=\"submit\">Ingresar</button></form>\n");
            } else if (pagina.equals(PAGINAMOVER)) {
                h.append("<form method=\"get\" action=\"articulo_movimiento_interno_guardar.php\" onsubmit=\"return enviar(this)\">")
                        .append("<input type=\"hidden\" name=\"articulo\" value=\"").append(id).append("\">")
                        .append("<select name=\"panol_origen\">").append(opciones).append("</select> <select name=\"panol_destino\">").append(opciones)
                        .append("</select> <input name=\"cantidad\" value=\"0\"> <select name=\"unidad_medida\">").append(unidades)
                        .append("</select> <button type=\"submit\">Mover</button></form>\n");
            } else {
                h.append("<button onclick=\"HTMLOUT.editar(").append(id).append(")\">Editar</button><button onclick=\"HTMLOUT.ingresar(")
                        .append(id).append(")\">Ingresar</button>\n");
            }
            h.append("<button onclick=\"HTMLOUT.cerrar()\">Cerrar</button></body></html>\n");
        }
        return Respuesta.texto(h);
    }

    // The receiving form of the older screen: one quantity into one storeroom, on no order
    private static Respuesta ingresoWeb(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONObject a = articulo(s, p.entero("articulo", 0));
            double cantidad = Double.parseDouble(p.get("cantidad") == null ? "0" : p.get("cantidad").trim());
            if (a == null || cantidad <= 0) return Respuesta.texto("Error: ingreso no válido");
            registrarIngreso(s, a, new JSONArray().put(p.entero("paniol", 0)), new JSONArray().put(cantidad), p.entero("um", 0), new JSONArray().put(-1));
        }
        return Respuesta.texto("Ingreso registrado");
    }
}
