// Reemplazo pequeño de ksoap2 (ningún registro lo sirve aquí): un cliente SOAP 1.1 con solo lo que llama la app.
package org.ksoap2;

/** Sobre SOAP: version y los cuerpos de salida y de entrada. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        if (version != VER11) throw new IllegalArgumentException("solo SOAP 1.1");
        this.version = version;
    }
}
