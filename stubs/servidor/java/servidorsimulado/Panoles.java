package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * Part of the firm's PHP server stand-in (see Servidor), for the tests and the start.
 * The materials menu's counts and the articles held in one storeroom, over the article model of
 * Materiales.
 */
class Panoles {
    static void registrar(Servidor s) {
        s.agregarRuta(Materiales.CARGAWEB + "articulos_estado_cantidad.php", p -> cantidades(s));
        s.agregarRuta(Materiales.CARGAWEB + "articulo_panol_prueba.php", p -> articulos(s, p));
    }

    // How many articles are in each label state
    private static Respuesta cantidades(Servidor s) throws JSONException {
        int[] cantidad = new int[4];
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            for (int i = 0; i < articulos.length(); i++) cantidad[articulos.getJSONObject(i).getInt("estado")]++;
        }
        return Respuesta.json(new JSONObject().put("sin_estado", cantidad[0]).put("preetiquetados", cantidad[1])
                .put("etiquetados", cantidad[2]).put("inventariados", cantidad[3]));
    }

    // The articles held in the storeroom, with their stock there in their base unit
    private static Respuesta articulos(Servidor s, Peticion p) throws JSONException {
        JSONArray salida = new JSONArray();
        int panol = p.entero("idpanol", 0);
        synchronized (s.datos()) {
            JSONArray articulos = s.datos().getJSONArray("articulos");
            for (int i = 0; i < articulos.length(); i++) {
                JSONObject a = articulos.getJSONObject(i);
                if (!a.getJSONObject("stock").has(String.valueOf(panol))) continue;
                salida.put(new JSONObject().put("codigo", a.getInt("id")).put("descripcion", a.getString("descripcion"))
                        .put("codigoInterno", a.getString("codigoInterno")).put("estado", a.getInt("estado"))
                        .put("unidadMedida", Materiales.descripcionUnidad(s, Materiales.unidadBase(a).getInt("codigo")))
                        .put("stock", (int) Materiales.stock(a, panol)));
            }
        }
        return Respuesta.json(salida);
    }
}
