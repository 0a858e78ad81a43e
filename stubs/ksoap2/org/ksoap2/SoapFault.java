// Reemplazo pequeño de ksoap2 (ningún registro lo sirve aquí): un cliente SOAP 1.1 con solo lo que llama la app.
package org.ksoap2;

import java.io.IOException;

/** Un soap:Fault recibido del servidor. */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
