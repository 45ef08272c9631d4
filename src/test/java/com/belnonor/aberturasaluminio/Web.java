/*
 * Lets a test act as a page's script over HttpURLConnection: fetch a page, pull its hidden input
 * values and form target out of the HTML with regular expressions, and post the fields back
 * form-encoded.
 */
package com.belnonor.aberturasaluminio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a page's script does in the tests: fetch a page, post its form, read a field's value. */
class Web {
    static byte[] bytes(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException for an error status such as 404, so a failing page
        // ends the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    static String get(String url) throws IOException {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    static String post(String url, Map<String, String> campos) throws IOException {
        StringBuilder cuerpo = new StringBuilder();
        for (Map.Entry<String, String> c : campos.entrySet()) {
            // Fields are joined with & in the map's iteration order, each key and value
            // form-encoded: {q: "a b"} gives q=a+b.
            cuerpo.append(cuerpo.length() > 0 ? "&" : "").append(URLEncoder.encode(c.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(c.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns the default GET into a POST once the body is written.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The value of the named input in a page, or null. */
    static String valor(String pagina, String nombre) {
        // Matches only a double-quoted name followed by one space and its value: <input name="t"
        // value="x"> gives x, but value written before name gives null.
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(nombre) + "\" value=\"([^\"]*)\"").matcher(pagina);
        return m.find() ? m.group(1) : null;
    }

    /** The action of a page's form, made absolute against the page's address. */
    static String accion(String pagina, String direccion) throws IOException {
        Matcher m = Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(pagina);
        // A relative action resolves against the page address: enviar on a page at .../a/b gives
        // .../a/enviar.
        return m.find() ? new URL(new URL(direccion), m.group(1)).toString() : null;
    }
}
