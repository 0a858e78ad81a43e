package com.lormeno.pos31.example;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Nombre corto del impuesto, como lo escribe el esquema.
 */
@XmlType(name = "TipoImpuesto")
@XmlEnum
public enum TipoImpuesto {
    IVA,
    PETROLEO,
    @XmlEnumValue("TURISMO HOSPEDAJE")
    TURISMO_HOSPEDAJE
}
