package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * Part of the firm's PHP server stand-in (see Servidor), for the tests and the start.
 * The server's label and inventory side (/cargaweb/), over the articles of Materiales: the lists
 * of articles by label state (0 none, 1 pre-labelled, 2 labelled, 3 inventoried) with their count
 * and pages, pre-labelling an article, its inventory (stock per storeroom, limits, state) and its
 * tipo (0 no return, 1 consumable, 2 with return).
 */
class Inventario {
    static void registrar(Servidor s) {
        s.agregarRuta(Materiales.CARGAWEB + "articulo_noetiquetado.php", p -> listado(s, p, 0));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_preetiquetado.php", p -> listado(s, p, 1));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_etiquetado.php", p -> listado(s, p, 2));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_inventariado.php", p -> listado(s, p, 3));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_inventariar.php", p -> inventariar(s, p));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_preetiquetar.php", p -> preetiquetar(s, p));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_devolucion.php", p -> devolucion(s, p));
    }

    // ?descripcion=&cantidad=N: {"paginas","cantidad"} of the articles in the state whose
    // description or internal code holds the text; with &pagina=P (from 0), that page of them
    private static Respuesta listado(Servidor s, Peticion p, int estado) throws Exception {
        String texto = p.get("descripcion") == null ? "" : p.get("descripcion").toLowerCase(Locale.ROOT).trim();
        int porPagina = Math.max(1, p.entero("cantidad", 100));
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            List<JSONObject> elegidos = new ArrayList<>();
            for (int i = 0; i < articulos.length(); i++) {
                JSONObject a = articulos.getJSONObject(i);
                if (a.getInt("estado") == estado && (a.getString("descripcion").toLowerCase(Locale.ROOT).contains(texto)
                        || a.getString("codigoInterno").toLowerCase(Locale.ROOT).contains(texto))) elegidos.add(a);
            }
            if (p.get("pagina") == null) {
                return Respuesta.json(new JSONObject().put("paginas", (elegidos.size() + porPagina - 1) / porPagina).put("cantidad", elegidos.size()));
            }
            JSONArray pagina = new JSONArray();
            for (int i = p.entero("pagina", 0) * porPagina; i >= 0 && i < elegidos.size() && pagina.length() < porPagina; i++) {
                JSONObject a = elegidos.get(i);
                byte[] foto = Materiales.fotoBytes(a);
                pagina.put(new JSONObject().put("codigo", a.getInt("id")).put("codigoInterno", a.getString("codigoInterno"))
                        .put("descripcion", a.getString("descripcion")).put("stock", (int) Materiales.stockTotal(a))
                        .put("imagen", foto == null ? "" : Base64.getEncoder().encodeToString(foto)).put("devolucion", a.getInt("tipo")));
            }
            return Respuesta.json(pagina);
        }
    }

    // ?id=&p1=&c1=&um1=…&p4=&c4=&um4=&sm=&pp=&sd=: the stock counted in each storeroom given (pN 0
    // is no row), quantity × the unit's factor; the three limits; the state inventoried
    private static Respuesta inventariar(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONObject a = Materiales.articulo(s, p.entero("id", 0));
            if (a == null) return Respuesta.texto("Error: artículo desconocido");
            JSONObject contado = new JSONObject();
            for (int i = 1; i <= 4; i++) {
                String panol = String.valueOf(p.entero("p" + i, 0));
                if (panol.equals("0")) continue;
                contado.put(panol, contado.optDouble(panol, 0) + p.entero("c" + i, 0) * Materiales.factor(a, p.entero("um" + i, 0)));
            }
            for (Iterator<String> i = contado.keys(); i.hasNext(); ) {
                String panol = i.next();
                a.getJSONObject("stock").put(panol, contado.getDouble(panol));
            }
            for (String limite : new String[]{"sm", "pp", "sd"}) a.put(limite, p.entero(limite, a.getInt(limite)));
            a.put("estado", 3);
        }
        return Respuesta.texto("ok");
    }

    private static Respuesta preetiquetar(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONObject a = Materiales.articulo(s, p.entero("id", 0));
            if (a == null) return Respuesta.texto("Error: artículo desconocido");
            a.put("estado", 1);
        }
        return Respuesta.texto("ok");
    }

    // ?codigo=&estado=: the article's tipo
    private static Respuesta devolucion(Servidor s, Peticion p) throws JSONException {
        synchronized (s.datos()) {
            JSONObject a = Materiales.articulo(s, p.entero("codigo", 0));
            int tipo = p.entero("estado", -1);
            if (a == null || tipo < 0 || tipo > 2) return Respuesta.texto("Error: artículo o tipo desconocido");
            a.put("tipo", tipo);
        }
        return Respuesta.texto("ok");
    }
}
