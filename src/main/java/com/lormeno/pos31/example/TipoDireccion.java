/*
 * Address content shared by issuer and receiver: five child elements in the GTDocumento namespace,
 * written in propOrder order, each left out when null.
 */
package com.lormeno.pos31.example;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Direccion del emisor o del receptor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TipoDireccion", propOrder = {"direccion", "codigoPostal", "municipio", "departamento", "pais"})
public class TipoDireccion {

    // The street line, written first.
    @XmlElement(name = "Direccion", namespace = GTDocumento.NS)
    protected String direccion;
    // Held as text, so leading zeros in a postal code are kept.
    @XmlElement(name = "CodigoPostal", namespace = GTDocumento.NS)
    protected String codigoPostal;
    @XmlElement(name = "Municipio", namespace = GTDocumento.NS)
    protected String municipio;
    @XmlElement(name = "Departamento", namespace = GTDocumento.NS)
    protected String departamento;
    // Enum element written by constant name; TipoCodigoPais has only GT, so the country is either
    // GT or absent.
    @XmlElement(name = "Pais", namespace = GTDocumento.NS)
    protected TipoCodigoPais pais;

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public void setPais(TipoCodigoPais pais) {
        this.pais = pais;
    }
}
