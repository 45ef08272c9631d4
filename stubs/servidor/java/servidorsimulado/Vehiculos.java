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
 * Stand-in for the firm's vehicle services (POST /servicio/controlador/index.php get_vehiculo,
 * /aasa_com/controlador/index.php save_entrega and save_devolucion), its employees page
 * (/cargaweb/empleados_app.php[?id=]) and its statistics page (/estadisticas/index.php: the visits
 * and contacts it holds, per user). Vehicles, hand-outs ("entregas") and employees are in datos.
 */
class Vehiculos {

    static void registrar(Servidor servidor) {
        servidor.agregarRuta("/servicio/controlador/index.php", p -> listar(servidor, p));
        servidor.agregarRuta("/aasa_com/controlador/index.php", p -> guardar(servidor, p));
        servidor.agregarRuta("/cargaweb/empleados_app.php", p -> empleados(servidor, p));
        servidor.agregarRuta("/estadisticas/index.php", p -> estadisticas(servidor));
    }

    // Every vehicle; those out carry the date, the driver and the id of their open hand-out
    private static Respuesta listar(Servidor servidor, Peticion p) throws JSONException {
        if (!"get_vehiculo".equals(p.get("servicio"))) return estado("error");
        JSONArray registros = new JSONArray();
        synchronized (servidor.datos()) {
            JSONArray vehiculos = servidor.datos().getJSONArray("vehiculos");
            for (int i = 0; i < vehiculos.length(); i++) {
                JSONObject vehiculo = new JSONObject(vehiculos.getJSONObject(i).toString());
                JSONObject entrega = abierta(servidor, "interno", vehiculo.getInt("idvehiculo"));
                vehiculo.put("disponible", entrega == null ? 1 : 0);
                if (entrega != null) {
                    vehiculo.put("fecha", entrega.getString("fecha")).put("identrega", entrega.getInt("identrega"))
                            .put("chofer", empleado(servidor, entrega.getInt("operario")).getString("nombre"));
                }
                registros.put(vehiculo);
            }
        }
        return Respuesta.json(new JSONObject().put("status", "success").put("records", registros));
    }

    // save_entrega opens a hand-out of an available vehicle to an employee; save_devolucion closes one
    private static Respuesta guardar(Servidor servidor, Peticion p) throws JSONException {
        Map<String, String> filtro = filtro(p.get("filtro"));
        synchronized (servidor.datos()) {
            JSONArray entregas = servidor.datos().getJSONArray("entregas");
            if ("save_entrega".equals(p.get("servicio"))) {
                int interno = entero(filtro.get("interno")), operario = entero(filtro.get("operario"));
                if (!existe(servidor, "vehiculos", "idvehiculo", interno) || !existe(servidor, "empleados", "codigo", operario)
                        || abierta(servidor, "interno", interno) != null || !png(filtro.get("firma_entrega"))) return estado("error");
                int id = 1;
                for (int i = 0; i < entregas.length(); i++) id = Math.max(id, entregas.getJSONObject(i).getInt("identrega") + 1);
                entregas.put(new JSONObject().put("identrega", id).put("interno", interno).put("operario", operario)
                        .put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
                        .put("firma_entrega", filtro.get("firma_entrega")));
                return estado("success");
            }
            if ("save_devolucion".equals(p.get("servicio"))) {
                JSONObject entrega = abierta(servidor, "identrega", entero(filtro.get("codigo")));
                if (entrega == null || !png(filtro.get("firma_devolucion"))) return estado("error");
                entrega.put("devuelto", Servidor.ahora()).put("limpio", entero(filtro.get("limpio")))
                        .put("despejado", entero(filtro.get("despejado")))
                        .put("observaciones", filtro.containsKey("observaciones") ? filtro.get("observaciones") : "")
                        .put("firma_devolucion", filtro.get("firma_devolucion"));
                return estado("success");
            }
        }
        return estado("error");
    }

    // All the employees, or the one of ?id= ([] when there is none), each with a placeholder photo
    private static Respuesta empleados(Servidor servidor, Peticion p) throws Exception {
        int id = p.entero("id", 0);
        JSONArray salida = new JSONArray();
        synchronized (servidor.datos()) {
            JSONArray empleados = servidor.datos().getJSONArray("empleados");
            for (int i = 0; i < empleados.length(); i++) {
                JSONObject empleado = empleados.getJSONObject(i);
                if (id != 0 && empleado.getInt("codigo") != id) continue;
                salida.put(new JSONObject(empleado.toString())
                        .put("imagen", Base64.getEncoder().encodeToString(Servidor.png(empleado.getString("nombre"), 96, 96))));
            }
        }
        return Respuesta.json(salida);
    }

    // The visits each user synced and the contacts of those visits
    private static Respuesta estadisticas(Servidor servidor) throws JSONException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><h2>Visitas y contactos por usuario</h2>"
                + "<table border=\"1\"><tr><th>Usuario</th><th>Visitas</th><th>Contactos</th></tr>");
        synchronized (servidor.datos()) {
            Map<String, String> duenios = new HashMap<>();
            JSONArray visitas = servidor.datos().getJSONArray("visitas"), contactos = servidor.datos().getJSONArray("contactos");
            for (int i = 0; i < visitas.length(); i++) duenios.put(visitas.getJSONObject(i).getString("id"), visitas.getJSONObject(i).optString("usuario"));
            JSONArray usuarios = servidor.datos().getJSONArray("usuarios");
            for (int u = 0; u < usuarios.length(); u++) {
                String codigo = usuarios.getJSONObject(u).getString("codigo");
                int nVisitas = 0, nContactos = 0;
                for (String duenio : duenios.values()) if (codigo.equals(duenio)) nVisitas++;
                for (int i = 0; i < contactos.length(); i++) if (codigo.equals(duenios.get(contactos.getJSONObject(i).optString("visita")))) nContactos++;
                html.append("<tr><td>").append(usuarios.getJSONObject(u).getString("nombre")).append(' ')
                        .append(usuarios.getJSONObject(u).getString("apellido")).append("</td><td>").append(nVisitas)
                        .append("</td><td>").append(nContactos).append("</td></tr>");
            }
        }
        return Respuesta.texto(html.append("</table></body></html>"));
    }

    // "¬clave=valor¬clave=valor...": each pair preceded by "¬", already form-decoded with the body
    private static Map<String, String> filtro(String filtro) {
        Map<String, String> pares = new HashMap<>();
        if (filtro == null) return pares;
        for (String par : filtro.split("¬")) {
            int igual = par.indexOf('=');
            if (igual > 0) pares.put(par.substring(0, igual), par.substring(igual + 1));
        }
        return pares;
    }

    // The hand-out not yet returned whose campo is valor, or null
    private static JSONObject abierta(Servidor servidor, String campo, int valor) throws JSONException {
        JSONArray entregas = servidor.datos().getJSONArray("entregas");
        for (int i = 0; i < entregas.length(); i++) {
            JSONObject entrega = entregas.getJSONObject(i);
            if (entrega.getInt(campo) == valor && !entrega.has("devuelto")) return entrega;
        }
        return null;
    }

    private static JSONObject empleado(Servidor servidor, int codigo) throws JSONException {
        JSONArray empleados = servidor.datos().getJSONArray("empleados");
        for (int i = 0; i < empleados.length(); i++) if (empleados.getJSONObject(i).getInt("codigo") == codigo) return empleados.getJSONObject(i);
        return new JSONObject().put("nombre", "");
    }

    private static boolean existe(Servidor servidor, String lista, String campo, int valor) throws JSONException {
        JSONArray filas = servidor.datos().getJSONArray(lista);
        for (int i = 0; i < filas.length(); i++) if (filas.getJSONObject(i).getInt(campo) == valor) return true;
        return false;
    }

    // A signature is a base64 PNG (the app's Base64.DEFAULT breaks it into lines)
    static boolean png(String firma) {
        try {
            byte[] imagen = Base64.getMimeDecoder().decode(firma);
            return imagen.length > 8 && imagen[1] == 'P' && imagen[2] == 'N' && imagen[3] == 'G';
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int entero(String texto) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Respuesta estado(String estado) throws JSONException {
        return Respuesta.json(new JSONObject().put("status", estado));
    }
}
