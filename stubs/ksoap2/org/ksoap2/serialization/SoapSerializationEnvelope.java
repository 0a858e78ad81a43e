// Reemplazo pequeño de ksoap2 (ningún registro lo sirve aquí): un cliente SOAP 1.1 con solo lo que llama la app.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** Escribe el SoapObject de salida como sobre SOAP 1.1 y lee la respuesta a SoapObjects. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true: el metodo declara su espacio de nombres por defecto (estilo .NET); false: prefijo n0. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** El primer hijo del elemento de respuesta del metodo (p. ej. RequestTransactionResult). */
    public Object getResponse() {
        // Real ksoap2 throws a SoapFault kept in bodyIn from this call; here leer throws the fault
        // itself, and anything but a SoapObject gives null.
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject respuesta = (SoapObject) bodyIn;
        // Only property 0 is returned, while real ksoap2 returns a Vector of all the properties
        // when there are several.
        return respuesta.getPropertyCount() == 0 ? null : respuesta.getProperty(0);
    }

    public byte[] escribir() {
        SoapObject metodo = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String etiqueta = dotNet ? metodo.getName() : "n0:" + metodo.getName();
        sb.append('<').append(etiqueta).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escapar(metodo.getNamespace())).append("\">");
        escribirHijos(sb, metodo);
        sb.append("</").append(etiqueta).append("></soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void escribirHijos(StringBuilder sb, SoapObject o) {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String n = o.getPropertyName(i);
            Object v = o.getProperty(i);
            sb.append('<').append(n).append('>');
            if (v instanceof SoapObject) escribirHijos(sb, (SoapObject) v);
            else if (v != null) sb.append(escapar(v.toString()));
            sb.append("</").append(n).append('>');
        }
    }

    static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }

    /** Lee el sobre de respuesta; un soap:Fault se lanza como SoapFault. */
    public void leer(byte[] xml) throws IOException {
        Element raiz;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // sin avisos en stderr; lo fatal se lanza
            raiz = b.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("respuesta SOAP ilegible: " + e.getMessage(), e);
        }
        Element cuerpo = hijo(raiz, "Body");
        Element contenido = cuerpo == null ? null : primerElemento(cuerpo);
        if (contenido == null) throw new IOException("respuesta SOAP sin Body");
        if ("Fault".equals(contenido.getLocalName())) {
            Element c = hijo(contenido, "faultcode"), s = hijo(contenido, "faultstring");
            throw new SoapFault(c == null ? "" : c.getTextContent(), s == null ? "" : s.getTextContent());
        }
        bodyIn = convertir(contenido);
    }

    private static Object convertir(Element e) {
        // A leaf becomes a plain String here, where real ksoap2 gives a SoapPrimitive.
        if (primerElemento(e) == null) return e.getTextContent();
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) o.addProperty(n.getLocalName(), convertir((Element) n));
        }
        return o;
    }

    private static Element primerElemento(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static Element hijo(Element e, String nombreLocal) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombreLocal.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }
}
