package servidorsimulado;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the firm's PHP server, for the tests and the start: plain Java HTTP on 127.0.0.1:8006
 * (the hosts file in stubs/ points every server name of the code here). It serves the data of
 * stubs/servidor/datos.json, kept in memory and changed by the requests, and answers as the app's
 * tasks read the answers. It starts the FTP stand-in (Ftp) with it. The app sends JSON and base64 in GET queries without encoding them, so
 * each request target is read as it comes, from after the method to the last " HTTP/".
 * One server per JVM: its classes stay out of Robolectric's sandbox (see Corredor).
 */
public class Servidor {
    public static final int PUERTO = 8006;
    public static final File DATOS = new File("stubs/servidor/datos.json");
    private static final File CERTIFICADO = new File("target/servidor.p12");
    private static final char[] CLAVE = "servidor".toCharArray();

    /** One request: method, path, query and form parameters, body. */
    public static class Peticion {
        public String metodo, ruta, objetivo, cuerpo = "";
        public final Map<String, String> parametros = new LinkedHashMap<>();

        public String get(String nombre) {
            return parametros.get(nombre);
        }

        public int entero(String nombre, int porDefecto) {
            try {
                return Integer.parseInt(parametros.get(nombre).trim());
            } catch (RuntimeException e) {
                return porDefecto;
            }
        }
    }

    /** One answer: status, content type and bytes. */
    public static class Respuesta {
        final int estado;
        final String tipo;
        final byte[] cuerpo;

        public Respuesta(int estado, String tipo, byte[] cuerpo) {
            this.estado = estado;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }

        public static Respuesta texto(Object texto) {
            return new Respuesta(200, "text/html; charset=UTF-8", String.valueOf(texto).getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta json(Object json) {
            return new Respuesta(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Manejador {
        Respuesta atender(Peticion peticion) throws Exception;
    }

    private static Servidor instancia;
    private final Map<String, Manejador> rutas = new HashMap<>();
    private JSONObject datos;

    /** Starts the server once per JVM and gives it; later calls give the same one. */
    public static synchronized Servidor iniciar() {
        if (instancia == null) {
            try {
                Servidor servidor = new Servidor();
                servidor.reiniciar();
                servidor.escuchar();
                Ftp.iniciar();
                instancia = servidor;
            } catch (IOException | JSONException | org.apache.ftpserver.ftplet.FtpException e) {
                throw new IllegalStateException("The server stand-in could not start", e);
            }
        }
        return instancia;
    }

    private Servidor() {
        rutas.put("/estadisticas/querybloques/usuarios_app.php", this::usuarios);
        rutas.put("/fotos", p -> imagen(p.ruta));
        Visitas.registrar(this);
        Materiales.registrar(this);
        Vehiculos.registrar(this);
        Panoles.registrar(this);
        Inventario.registrar(this);
        Egresos.registrar(this);
    }

    /** Reloads the data file, dropping every change and every uploaded file. */
    public synchronized void reiniciar() throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(DATOS.toPath()), StandardCharsets.UTF_8));
        File[] subidos = new File(Ftp.CARPETA, "visitas").listFiles();
        if (subidos != null) for (File archivo : subidos) archivo.delete();
    }

    /** The data the server holds; synchronize on it to read or change it. */
    public JSONObject datos() {
        return datos;
    }

    public void agregarRuta(String ruta, Manejador manejador) {
        rutas.put(ruta, manejador);
    }

    public static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /*---------------------------------------------------------------------------------------------
     // USERS
     ---------------------------------------------------------------------------------------------*/
    // All the users, or those changed since fecha (the time of the last download, as the app keeps it)
    private Respuesta usuarios(Peticion p) throws JSONException {
        String fecha = p.get("fecha");
        JSONArray salida = new JSONArray();
        synchronized (datos) {
            JSONArray usuarios = datos.getJSONArray("usuarios");
            for (int i = 0; i < usuarios.length(); i++) {
                JSONObject usuario = usuarios.getJSONObject(i);
                if (fecha == null || usuario.getString("modificado").compareTo(fecha) >= 0) salida.put(usuario);
            }
        }
        return Respuesta.json(salida);
    }

    /** Changes a user's field as the firm's back office would, stamping the change. */
    public void cambiarUsuario(int codigo, String campo, Object valor) throws JSONException {
        synchronized (datos) {
            JSONArray usuarios = datos.getJSONArray("usuarios");
            for (int i = 0; i < usuarios.length(); i++) {
                JSONObject usuario = usuarios.getJSONObject(i);
                if (usuario.getInt("codigo") == codigo) usuario.put(campo, valor).put("modificado", ahora());
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
     // IMAGES
     ---------------------------------------------------------------------------------------------*/
    // A plain placeholder picture, one solid colour per name. It goes as a download: the JVM's
    // URL.getContent() turns image types into an ImageProducer, where the app reads a stream.
    public static Respuesta imagen(String nombre) throws IOException {
        return new Respuesta(200, "application/octet-stream", png(nombre, 120, 120));
    }

    public static byte[] png(String nombre, int ancho, int alto) throws IOException {
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((nombre.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < ancho; x++) for (int y = 0; y < alto; y++) imagen.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", salida);
        return salida.toByteArray();
    }

    /*---------------------------------------------------------------------------------------------
     // HTTP
     ---------------------------------------------------------------------------------------------*/
    // HTTP on 8006 and, with the certificate the build makes (stubs/servidor/certificado.sh), HTTPS
    // on 443 for www.googleapis.com
    private void escuchar() throws IOException {
        escuchar(new ServerSocket(PUERTO, 50, InetAddress.getByName("127.0.0.1")));
        if (!CERTIFICADO.exists()) return;
        try {
            KeyStore claves = KeyStore.getInstance("PKCS12");
            try (InputStream entrada = Files.newInputStream(CERTIFICADO.toPath())) {
                claves.load(entrada, CLAVE);
            }
            KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            fabrica.init(claves, CLAVE);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(fabrica.getKeyManagers(), null, null);
            escuchar(tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void escuchar(final ServerSocket socket) {
        Thread hilo = new Thread(() -> {
            while (true) {
                try {
                    final Socket cliente = socket.accept();
                    new Thread(() -> atender(cliente), "servidor-simulado").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "servidor-simulado");
        hilo.setDaemon(true);
        hilo.start();
    }

    private void atender(Socket cliente) {
        try (Socket c = cliente) {
            InputStream entrada = new BufferedInputStream(c.getInputStream());
            String linea = leerLinea(entrada);
            if (linea == null || linea.isEmpty()) return;
            int largo = 0;
            for (String cabecera = leerLinea(entrada); cabecera != null && !cabecera.isEmpty(); cabecera = leerLinea(entrada)) {
                if (cabecera.toLowerCase(Locale.US).startsWith("content-length:")) largo = Integer.parseInt(cabecera.substring(15).trim());
            }
            byte[] cuerpo = new byte[largo];
            for (int leido = 0; leido < largo; ) {
                int n = entrada.read(cuerpo, leido, largo - leido);
                if (n < 0) break;
                leido += n;
            }
            Peticion p = new Peticion();
            p.metodo = linea.substring(0, linea.indexOf(' '));
            int fin = linea.lastIndexOf(" HTTP/");
            p.objetivo = linea.substring(p.metodo.length() + 1, fin > p.metodo.length() ? fin : linea.length());
            int pregunta = p.objetivo.indexOf('?');
            p.ruta = pregunta < 0 ? p.objetivo : p.objetivo.substring(0, pregunta);
            if (pregunta >= 0) leerParametros(p.objetivo.substring(pregunta + 1), p.parametros);
            p.cuerpo = new String(cuerpo, StandardCharsets.UTF_8);
            if (p.metodo.equals("POST")) leerParametros(p.cuerpo, p.parametros);
            responder(c.getOutputStream(), despachar(p));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Respuesta despachar(Peticion p) {
        Manejador manejador = rutas.get(p.ruta);
        for (String ruta = p.ruta; manejador == null && ruta.lastIndexOf('/') > 0; ) {
            ruta = ruta.substring(0, ruta.lastIndexOf('/'));
            manejador = rutas.get(ruta);
        }
        if (manejador == null) return new Respuesta(404, "text/plain", ("Not found: " + p.ruta).getBytes(StandardCharsets.UTF_8));
        try {
            return manejador.atender(p);
        } catch (Exception e) {
            e.printStackTrace();
            return new Respuesta(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void responder(OutputStream salida, Respuesta r) throws IOException {
        String cabeceras = "HTTP/1.1 " + r.estado + (r.estado == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + r.tipo + "\r\nContent-Length: " + r.cuerpo.length + "\r\nConnection: close\r\n\r\n";
        salida.write(cabeceras.getBytes(StandardCharsets.ISO_8859_1));
        salida.write(r.cuerpo);
        salida.flush();
    }

    private static String leerLinea(InputStream entrada) throws IOException {
        ByteArrayOutputStream linea = new ByteArrayOutputStream();
        int b;
        while ((b = entrada.read()) >= 0 && b != '\n') if (b != '\r') linea.write(b);
        if (b < 0 && linea.size() == 0) return null;
        return new String(linea.toByteArray(), StandardCharsets.UTF_8);
    }

    // name=value pairs split on '&'; %XX and '+' decoded where they stand, anything else kept as sent
    static void leerParametros(String consulta, Map<String, String> parametros) {
        for (String par : consulta.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            parametros.put(decodificar(igual < 0 ? par : par.substring(0, igual)), igual < 0 ? "" : decodificar(par.substring(igual + 1)));
        }
    }

    static String decodificar(String texto) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '+') salida.write(' ');
            else if (bytes[i] == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                salida.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else salida.write(bytes[i]);
        }
        return new String(salida.toByteArray(), StandardCharsets.UTF_8);
    }
}
