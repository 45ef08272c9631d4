package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * The server's side of the visit and contact sync (/estadisticas/querybloques/app_*.php): it
 * stores, changes and deletes what the phone sends, keyed by the ids it hands out, and answers
 * {"id":N} (0 for an id it doesn't know).
 */
class Visitas {
    private static final String RUTA = "/estadisticas/querybloques/";

    static void registrar(Servidor servidor) {
        for (String tabla : new String[]{"visita", "contacto"}) {
            String lista = tabla + "s";
            servidor.agregarRuta(RUTA + "app_" + tabla + "_crear.php", p -> crear(servidor, lista, p));
            servidor.agregarRuta(RUTA + "app_" + tabla + "_edicion.php", p -> editar(servidor, lista, p));
            servidor.agregarRuta(RUTA + "app_" + tabla + "_eliminar.php", p -> eliminar(servidor, lista, p));
        }
    }

    private static Respuesta crear(Servidor servidor, String lista, Peticion p) throws JSONException {
        synchronized (servidor.datos()) {
            JSONArray filas = servidor.datos().getJSONArray(lista);
            int id = 1;
            for (int i = 0; i < filas.length(); i++) id = Math.max(id, filas.getJSONObject(i).getInt("id") + 1);
            JSONObject fila = new JSONObject().put("id", id);
            copiar(p.parametros, fila);
            filas.put(fila);
            return respuesta(id);
        }
    }

    private static Respuesta editar(Servidor servidor, String lista, Peticion p) throws JSONException {
        synchronized (servidor.datos()) {
            JSONObject fila = buscar(servidor.datos().getJSONArray(lista), p.entero("codigo", 0));
            if (fila == null) return respuesta(0);
            copiar(p.parametros, fila);
            return respuesta(fila.getInt("id"));
        }
    }

    private static Respuesta eliminar(Servidor servidor, String lista, Peticion p) throws JSONException {
        synchronized (servidor.datos()) {
            JSONArray filas = servidor.datos().getJSONArray(lista);
            int id = p.entero("codigo", 0);
            for (int i = 0; i < filas.length(); i++) {
                if (filas.getJSONObject(i).getInt("id") == id) {
                    filas.remove(i);
                    return respuesta(id);
                }
            }
            return respuesta(0);
        }
    }

    static JSONObject buscar(JSONArray filas, int id) throws JSONException {
        for (int i = 0; i < filas.length(); i++) if (filas.getJSONObject(i).getInt("id") == id) return filas.getJSONObject(i);
        return null;
    }

    private static void copiar(Map<String, String> parametros, JSONObject fila) throws JSONException {
        for (Map.Entry<String, String> par : parametros.entrySet()) {
            if (!par.getKey().equals("codigo")) fila.put(par.getKey(), par.getValue());
        }
    }

    private static Respuesta respuesta(int id) throws JSONException {
        return Respuesta.json(new JSONObject().put("id", id));
    }
}
