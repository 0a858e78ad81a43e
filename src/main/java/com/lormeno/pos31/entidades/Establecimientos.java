/*
 * Plain holder for one establishment's fields, filled through setters; only toString reads them
 * back.
 */
package com.lormeno.pos31.entidades;

/**
 * Un establecimiento del emisor, como lo devuelve el certificador (ESTABLECIMIENTO_QUERY_JSON).
 */
public class Establecimientos {

    /**
     * Every field is a string as received, including the id and the status.
     */
    String id_establecimiento;
    String nombre;
    String direccion;
    String municipio;
    String departamento;
    String estatus;

    public void setId_establecimiento(String id_establecimiento) {
        this.id_establecimiento = id_establecimiento;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }

    @Override
    public String toString() {
        // Label made of id and name, e.g. "2 - Central"; an unset field shows as "null".
        return id_establecimiento + " - " + nombre;
    }
}
