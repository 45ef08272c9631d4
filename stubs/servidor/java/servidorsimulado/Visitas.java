package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import servidorsimulado.Servidor.Peticion;
import servidorsimulado.Servidor.Respuesta;

/**
 * Part of the firm's PHP server stand-in (see Servidor), for the tests and the start.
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
        servidor.agregarRuta("/medicion/web/index.php", p -> todas(servidor));
    }

    // The web page of every visit the server holds (index.php?r=visita), with its contacts
    private static Respuesta todas(Servidor servidor) throws JSONException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Visitas</title></head><body>"
                + "<h3>Todas las visitas</h3><table>\n<tr><th>Visita</th><th>Usuario</th><th>Fecha</th><th>Dirección</th><th>Localidad</th><th>Contactos</th></tr>\n");
        synchronized (servidor.datos()) {
            JSONArray visitas = servidor.datos().getJSONArray("visitas"), contactos = servidor.datos().getJSONArray("contactos");
            for (int i = 0; i < visitas.length(); i++) {
                JSONObject v = visitas.getJSONObject(i);
                StringBuilder nombres = new StringBuilder();
                for (int j = 0; j < contactos.length(); j++) {
                    JSONObject c = contactos.getJSONObject(j);
                    if (c.optString("visita").equals(String.valueOf(v.getInt("id")))) nombres.append(nombres.length() > 0 ? ", " : "").append(c.optString("nombreApellido"));
                }
                h.append("<tr><td>").append(v.getInt("id")).append("</td><td>").append(v.optString("usuario")).append("</td><td>")
                        .append(v.optString("fecha")).append("</td><td>").append(Materiales.html(v.optString("direccion"))).append("</td><td>")
                        .append(v.optString("localidad")).append("</td><td>").append(Materiales.html(nombres.toString())).append("</td></tr>\n");
            }
        }
        return Respuesta.texto(h.append("</table></body></html>\n"));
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
