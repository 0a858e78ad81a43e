package com.lormeno.pos31.example;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Codigo de pais (ISO 3166-1 alfa-2).
 */
@XmlType(name = "TipoCodigoPais")
@XmlEnum
public enum TipoCodigoPais {
    GT
}
