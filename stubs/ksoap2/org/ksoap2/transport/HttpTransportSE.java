// Reemplazo pequeño de ksoap2 (ningún registro lo sirve aquí): un cliente SOAP 1.1 con solo lo que llama la app.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/** Envia el sobre por HTTP POST y deja la respuesta en el sobre. */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] peticion = envelope.escribir();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            con.setFixedLengthStreamingMode(peticion.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(peticion);
            }
            int codigo = con.getResponseCode();
            byte[] respuesta = leerTodo(codigo >= 400 ? con.getErrorStream() : con.getInputStream());
            if (codigo >= 400) {
                try {
                    envelope.leer(respuesta);
                } catch (SoapFault f) {
                    throw f;
                } catch (IOException sinSobre) {
                    // no es un sobre SOAP: queda el error HTTP
                }
                // Any status of 400 or more that does not carry a SOAP fault ends in a plain
                // IOException in this stub, unlike ksoap2, which throws its HttpResponseException
                // (an IOException subclass) carrying the status code.
                throw new IOException("HTTP request failed, HTTP status: " + codigo);
            }
            envelope.leer(respuesta);
        } finally {
            con.disconnect();
        }
    }

    private static byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try (InputStream i = in) {
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
