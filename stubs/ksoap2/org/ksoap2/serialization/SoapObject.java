// Reemplazo pequeño de ksoap2 (ningún registro lo sirve aquí): un cliente SOAP 1.1 con solo lo que llama la app.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Elemento SOAP con propiedades en orden. Un valor es otro SoapObject (elemento con hijos)
 * o un String (el texto de una hoja).
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> nombres = new ArrayList<>();
    private final List<Object> valores = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        nombres.add(name);
        valores.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return valores.get(index);
    }

    public String getPrimitivePropertyAsString(String name) {
        int i = nombres.indexOf(name);
        if (i < 0) throw new RuntimeException("illegal property: " + name);
        Object v = valores.get(i);
        return v instanceof SoapObject || v == null ? "" : v.toString();
    }

    public int getPropertyCount() {
        return valores.size();
    }

    public String getPropertyName(int index) {
        return nombres.get(index);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < valores.size(); i++) {
            sb.append(nombres.get(i)).append('=').append(valores.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
