// Reemplazo, en esta máquina, del servicio de certificación, de la consulta de NIT y de la mensajería.
package certificador;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Servidor local que hace el trabajo del certificador (RequestTransaction), de la consulta de
 * NIT (getNIT) y de la mensajeria, con los datos de un archivo JSON propio.
 */
public class ServidorCertificador {
    public static final String DATOS = "stubs/certificador/datos.json";
    static final String NS_FACT = "http://www.fact.com.mx/schema/ws";
    static final String NS_NIT = "http://tempuri.org/";

    private final JsonObject datos;
    private HttpServer servidor;
    private final Map<String, Integer> correlativos = new HashMap<>();
    private final List<Map<String, String>> documentos = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> mensajes = Collections.synchronizedList(new ArrayList<>());

    public ServidorCertificador(String rutaDatos) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(rutaDatos), StandardCharsets.UTF_8)) {
            datos = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** Arranca en 127.0.0.1:port (0 = un puerto libre) con stubs/certificador/datos.json. */
    public static ServidorCertificador start(int port) throws IOException {
        return start(port, DATOS);
    }

    public static ServidorCertificador start(int port, String rutaDatos) throws IOException {
        ServidorCertificador s = new ServidorCertificador(rutaDatos);
        s.servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.servidor.createContext("/webservicefront/factwsfront.asmx", ex -> s.soap(ex, NS_FACT, "RequestTransaction"));
        s.servidor.createContext("/getnit/ConsultaNIT.asmx", ex -> s.soap(ex, NS_NIT, "getNIT"));
        s.servidor.createContext("/enviarWhatsapp/enviar.php", s::mensajeria);
        s.servidor.createContext("/verificar", s::verificar);
        s.servidor.start();
        return s;
    }

    public void stop() {
        if (servidor != null) servidor.stop(0);
    }

    public int getPort() {
        return servidor.getAddress().getPort();
    }

    /** Mensajes enviados: guid, nitEmisor, requestor, telefono, enlace. */
    public List<Map<String, String>> mensajes() {
        synchronized (mensajes) {
            return new ArrayList<>(mensajes);
        }
    }

    /** Documentos certificados: nit, serie, numero, guid, receptor, granTotal, enlace. */
    public List<Map<String, String>> documentos() {
        synchronized (documentos) {
            return new ArrayList<>(documentos);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ServidorCertificador s = start(port, args.length > 1 ? args[1] : DATOS);
        System.out.println("Certificador en http://127.0.0.1:" + s.getPort());
    }

    private void soap(HttpExchange ex, String ns, String metodo) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            responder(ex, 405, "text/plain", "solo POST");
            return;
        }
        String xml;
        try {
            Element cuerpo = hijo(parsear(leerTodo(ex.getRequestBody())), "Body");
            Element m = cuerpo == null ? null : hijo(cuerpo, null);
            if (m == null || !metodo.equals(m.getLocalName()) || !ns.equals(m.getNamespaceURI())) {
                throw new IllegalArgumentException("se esperaba " + metodo + " en " + ns);
            }
            Map<String, String> p = new HashMap<>();
            for (Node n = m.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
            }
            xml = metodo.equals("getNIT") ? getNIT(p) : requestTransaction(p);
        } catch (RuntimeException | IOException e) {
            responder(ex, 500, "text/xml; charset=utf-8", sobre("<soap:Fault>" + t("faultcode", "soap:Client")
                    + t("faultstring", String.valueOf(e)) + "</soap:Fault>"));
            return;
        }
        responder(ex, 200, "text/xml; charset=utf-8", sobre(xml));
    }

    private String requestTransaction(Map<String, String> p) {
        String data1 = p.getOrDefault("Data1", ""), data2 = p.getOrDefault("Data2", "");
        String solicitud = "<Request>" + t("Entity", p.get("Entity")) + t("Data1", data1) + "</Request>";
        switch (data1) {
            case "USUARIO_LOGIN": {
                JsonObject u = new Gson().fromJson(data2, JsonArray.class).get(0).getAsJsonObject();
                JsonObject e = emisor(texto(u, "numero_nit"));
                JsonObject usuario = e == null ? null : buscar(e.getAsJsonArray("usuarios"), "codigo_usuario", texto(u, "codigo_usuario"));
                boolean ok = usuario != null && texto(usuario, "password").equals(texto(u, "password"));
                return resultado(solicitud, null, ok, ok ? "Usuario valido" : "Usuario o clave incorrectos", "");
            }
            case "MINIRTUFRFASES_QUERY_JSON": {
                JsonObject e = emisor(data2.trim());
                JsonArray lista = new JsonArray();
                if (e != null) {
                    for (JsonElement f : e.getAsJsonArray("frases")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("nombre", texto(e, "nombre"));
                        o.addProperty("tipo_frase", texto(f.getAsJsonObject(), "tipo_frase"));
                        o.addProperty("codigo_escenario", texto(f.getAsJsonObject(), "codigo_escenario"));
                        lista.add(o);
                    }
                }
                return resultado(solicitud, null, e != null, e != null ? "OK" : "NIT no afiliado", lista.toString());
            }
            case "ESTABLECIMIENTO_QUERY_JSON": {
                JsonObject q = new Gson().fromJson(data2, JsonArray.class).get(0).getAsJsonObject();
                JsonObject e = emisor(texto(q, "numero_nit"));
                String id = q.has("id_establecimiento") ? texto(q, "id_establecimiento") : "0";
                JsonArray lista = new JsonArray();
                if (e != null) {
                    for (JsonElement est : e.getAsJsonArray("establecimientos")) {
                        if (id.equals("0") || id.equals(texto(est.getAsJsonObject(), "id_establecimiento"))) lista.add(est);
                    }
                }
                return resultado(solicitud, null, e != null, e != null ? "OK" : "NIT no afiliado", lista.toString());
            }
            case "CONSULTA_CUI": {
                String cui = data2.trim();
                JsonObject registro = datos.getAsJsonObject("cuis");
                boolean ok = cui.matches("\\d{13}") && registro.has(cui);
                JsonObject o = new JsonObject();
                if (ok) {
                    o.addProperty("nombre", registro.get(cui).getAsString());
                    o.addProperty("CUI", cui);
                }
                return resultado(solicitud, null, ok, ok ? "OK" : "CUI no encontrado", ok ? o.toString() : "");
            }
            case "POST_DOCUMENT_SAT":
                return certificar(solicitud, p.getOrDefault("Entity", ""), data2);
            default:
                throw new IllegalArgumentException("Data1 desconocido: " + data1);
        }
    }

    /** Revisa el DTE y le asigna serie, numero y GUID; si lo rechaza, Identifier va vacio. */
    private String certificar(String solicitud, String entity, String base64) {
        Element raiz;
        try {
            raiz = parsear(Base64.getMimeDecoder().decode(base64.trim()));
        } catch (Exception e) {
            return resultado(solicitud, null, false, "XML mal formado: " + e.getMessage(), "");
        }
        if (!"GTDocumento".equals(raiz.getLocalName())) {
            return resultado(solicitud, null, false, "no es un GTDocumento", "");
        }
        Element emisorXml = (Element) raiz.getElementsByTagNameNS("*", "Emisor").item(0);
        String nit = emisorXml == null ? "" : emisorXml.getAttribute("NITEmisor").trim();
        JsonObject e = emisor(nit);
        if (e == null || !nit.equals(entity.trim())) {
            return resultado(solicitud, null, false, "NIT emisor no afiliado o distinto de Entity: " + nit, "");
        }
        Element receptor = (Element) raiz.getElementsByTagNameNS("*", "Receptor").item(0);
        String idReceptor = receptor == null ? "" : receptor.getAttribute("IDReceptor").trim().toUpperCase().replace("-", "").replace(" ", "");
        if (!idReceptor.equals("CF") && !datos.getAsJsonObject("contribuyentes").has(idReceptor) && !datos.getAsJsonObject("cuis").has(idReceptor)) {
            return resultado(solicitud, null, false, "IDReceptor no es CF ni un NIT o CUI registrado: " + idReceptor, "");
        }
        BigDecimal suma = BigDecimal.ZERO, granTotal;
        NodeList items = raiz.getElementsByTagNameNS("*", "Item");
        NodeList gran = raiz.getElementsByTagNameNS("*", "GranTotal");
        try {
            for (int i = 0; i < items.getLength(); i++) {
                suma = suma.add(new BigDecimal(hijo((Element) items.item(i), "Total").getTextContent().trim()));
            }
            granTotal = new BigDecimal(gran.item(0).getTextContent().trim());
        } catch (RuntimeException x) {
            return resultado(solicitud, null, false, "Items o GranTotal ausentes o no numericos", "");
        }
        if (items.getLength() == 0 || suma.setScale(2, RoundingMode.HALF_UP).compareTo(granTotal.setScale(2, RoundingMode.HALF_UP)) != 0) {
            return resultado(solicitud, null, false, "GranTotal " + granTotal + " no es la suma de los items " + suma, "");
        }
        Map<String, String> doc = new LinkedHashMap<>();
        synchronized (correlativos) {
            int numero = correlativos.merge(nit, 1, Integer::sum);
            doc.put("nit", nit);
            doc.put("serie", texto(e, "serie"));
            doc.put("numero", String.valueOf(numero));
        }
        doc.put("guid", UUID.randomUUID().toString().toUpperCase());
        doc.put("receptor", receptor == null ? "" : receptor.getAttribute("IDReceptor"));
        doc.put("granTotal", granTotal.setScale(2, RoundingMode.HALF_UP).toPlainString());
        doc.put("enlace", "http://127.0.0.1:" + getPort() + "/verificar?guid=" + doc.get("guid"));
        documentos.add(doc);
        System.out.println("Certificado: " + doc);
        String identificador = "<Identifier>" + t("Batch", doc.get("serie")) + t("Serial", doc.get("numero"))
                + t("DocumentGUID", doc.get("guid")) + t("VerificationLink", doc.get("enlace")) + "</Identifier>";
        return resultado(solicitud, identificador, true, "Documento certificado", "");
    }

    /** RequestTransactionResult: Request (0), Response (1: Identifier, Result, Description), ResponseData (2). */
    private static String resultado(String solicitud, String identificador, boolean ok, String descripcion, String data1) {
        return "<RequestTransactionResponse xmlns=\"" + NS_FACT + "\"><RequestTransactionResult>" + solicitud
                + "<Response>" + (identificador == null ? "<Identifier/>" : identificador)
                + t("Result", String.valueOf(ok)) + t("Description", descripcion) + "</Response>"
                + "<ResponseData>" + t("ResponseData1", data1) + t("ResponseData2", "") + t("ResponseData3", "")
                + "</ResponseData></RequestTransactionResult></RequestTransactionResponse>";
    }

    /** getNITResult: Resultado (0), Contribuyente (1: nit, nombre); nombre vacio si no es valido o no esta. */
    private String getNIT(Map<String, String> p) {
        String nit = p.getOrDefault("vNIT", "").trim().toUpperCase().replace("-", "").replace(" ", "");
        JsonObject registro = datos.getAsJsonObject("contribuyentes");
        String nombre = nitValido(nit) && registro.has(nit) ? registro.get(nit).getAsString() : "";
        return "<getNITResponse xmlns=\"" + NS_NIT + "\"><getNITResult>" + t("Resultado", String.valueOf(!nombre.isEmpty()))
                + "<Contribuyente>" + t("nit", nit) + t("nombre", nombre) + "</Contribuyente></getNITResult></getNITResponse>";
    }

    /** Digito verificador: modulo 11 con pesos 2, 3, ... desde la derecha; 10 se escribe K. */
    static boolean nitValido(String nit) {
        if (!nit.matches("\\d+[0-9K]")) return false;
        String cuerpo = nit.substring(0, nit.length() - 1);
        int suma = 0;
        for (int i = 0; i < cuerpo.length(); i++) {
            suma += (cuerpo.charAt(cuerpo.length() - 1 - i) - '0') * (i + 2);
        }
        int d = (11 - suma % 11) % 11;
        return nit.charAt(nit.length() - 1) == (d == 10 ? 'K' : (char) ('0' + d));
    }

    private void mensajeria(HttpExchange ex) throws IOException {
        Map<String, String> q = consulta(ex);
        Map<String, String> doc = documento(q.get("guid"));
        JsonObject r = new JsonObject();
        String telefono = q.getOrDefault("telefono", "");
        if (doc == null || !doc.get("nit").equals(q.get("nitEmisor")) || !telefono.matches("\\d{8,15}")) {
            r.addProperty("resultado", "error");
            r.addProperty("mensaje", doc == null ? "documento no encontrado" : "emisor o telefono no validos");
            responder(ex, 400, "application/json", r.toString());
            return;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("guid", doc.get("guid"));
        m.put("nitEmisor", doc.get("nit"));
        m.put("requestor", q.getOrDefault("requestor", ""));
        m.put("telefono", telefono);
        m.put("enlace", doc.get("enlace"));
        mensajes.add(m);
        System.out.println("Mensaje a " + telefono + ": " + doc.get("enlace"));
        r.addProperty("resultado", "enviado");
        r.addProperty("telefono", telefono);
        r.addProperty("guid", doc.get("guid"));
        responder(ex, 200, "application/json", r.toString());
    }

    private void verificar(HttpExchange ex) throws IOException {
        Map<String, String> doc = documento(consulta(ex).get("guid"));
        responder(ex, doc == null ? 404 : 200, "application/json", doc == null ? "{}" : new Gson().toJson(doc));
    }

    private Map<String, String> documento(String guid) {
        for (Map<String, String> d : documentos()) {
            if (d.get("guid").equalsIgnoreCase(String.valueOf(guid))) return d;
        }
        return null;
    }

    private JsonObject emisor(String nit) {
        return buscar(datos.getAsJsonArray("emisores"), "nit", nit);
    }

    private static JsonObject buscar(JsonArray lista, String campo, String valor) {
        for (JsonElement e : lista) {
            if (texto(e.getAsJsonObject(), campo).equals(valor)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String texto(JsonObject o, String campo) {
        JsonElement e = o.get(campo);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static Element parsear(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // sin avisos en stderr; lo fatal se lanza
            return b.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** El primer hijo elemento con ese nombre local (cualquiera si es null). */
    private static Element hijo(Element e, String nombreLocal) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (nombreLocal == null || nombreLocal.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static String t(String nombre, String texto) {
        String s = texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + nombre + ">" + s + "</" + nombre + ">";
    }

    private static String sobre(String cuerpo) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + cuerpo + "</soap:Body></soap:Envelope>";
    }

    private static Map<String, String> consulta(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            try {
                if (i > 0) q.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
