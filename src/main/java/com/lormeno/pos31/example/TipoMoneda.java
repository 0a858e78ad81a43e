/*
 * Currency enum with a single constant; JAXB writes its name, GTQ.
 */
package com.lormeno.pos31.example;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Codigo de moneda (ISO 4217).
 */
@XmlType(name = "TipoMoneda")
@XmlEnum
public enum TipoMoneda {
    GTQ
}
