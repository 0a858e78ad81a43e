/*
 * Holds one configuration row of tbl_certificacion as a plain record, with a static list that
 * keeps all rows loaded in memory. llenarArregloCertificacion clears that list and refills it from
 * the table in cursor order, so references to old entries no longer match the list after a reload.
 * Strings default to empty and both print flags to 1 until a row's values are copied in.
 */
package com.lormeno.pos31;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class DatosCertificacion {

    /**
     * Shared by every caller; replacing it through setDatosList makes later reloads fill the new
     * list object.
     */
    public static ArrayList<DatosCertificacion> datosList = new ArrayList<>();

    int id;
    String requestor = "";
    String nit = "";
    String nombreComercial = "";
    String direccion = "";
    String razonSocial = "";
    String codigoEstablecimiento = "";
    String departamento = "";
    String municipio = "";
    String logo = "";
    String escenario = "";
    String regimen = "";
    String frase = "";
    String numBombas="";
    /**
     * Both flags hold 1 for on and anything else for off, matching the "1" and "0" strings the
     * form stores.
     */
    int impresoraSunmi = 1;
    int imprimirQR = 1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getFrase() {
        return frase;
    }

    public void setFrase(String frase) {
        this.frase = frase;
    }

    public String getEscenario() {
        return escenario;
    }

    public void setEscenario(String escenario) {
        this.escenario = escenario;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public String getCodigoEstablecimiento() {
        return codigoEstablecimiento;
    }

    public void setCodigoEstablecimiento(String codigoEstablecimiento) {
        this.codigoEstablecimiento = codigoEstablecimiento;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getRegimen() {
        return regimen;
    }

    public void setRegimen(String regimen) {
        this.regimen = regimen;
    }

    public String getNumBombas() {
        return numBombas;
    }

    public void setNumBombas(String numBombas) {
        this.numBombas = numBombas;
    }

    public static ArrayList<DatosCertificacion> getDatosList() {
        return datosList;
    }

    public static void setDatosList(ArrayList<DatosCertificacion> datosList) {
        DatosCertificacion.datosList = datosList;
    }

    public int getImprimirQR() {
        return imprimirQR;
    }

    public void setImprimirQR(int imprimirQR) {
        this.imprimirQR = imprimirQR;
    }

    public int getImpresoraSunmi() {
        return impresoraSunmi;
    }

    public void setImpresoraSunmi(int impresoraSunmi) {
        this.impresoraSunmi = impresoraSunmi;
    }

    /**
     * Reads every column with SELECT *, so the fixed indexes below depend on the table's column
     * order: 0 is the id, 1 the NIT, 4 the requestor, and 6 and 8 to 19 the other fields, while
     * columns 2, 3, 5 and 7 are skipped.
     */
    public static void  llenarArregloCertificacion(ConexionSQLiteHelper conn) throws InterruptedException {

        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from tbl_certificacion",null);
        // The list is cleared only after the query is prepared, and it is empty if the table has
        // no rows.
        DatosCertificacion.datosList.clear();
        DatosCertificacion datos;
        while (cursor.moveToNext()) {
            Log.i("ContentValues","entra al while de traer todos los registros");
            datos = new DatosCertificacion();

            datos.setId(cursor.getInt(0));
            datos.setNit(cursor.getString(1));
            datos.setRequestor(cursor.getString(4));
            datos.setCodigoEstablecimiento(cursor.getString(6));
            datos.setRazonSocial(cursor.getString(8));
            datos.setNombreComercial(cursor.getString(9));
            datos.setDireccion(cursor.getString(10));
            datos.setMunicipio(cursor.getString(11));
            datos.setDepartamento(cursor.getString(12));
            datos.setLogo(cursor.getString(13));
            datos.setRegimen(cursor.getString(14));
            datos.setFrase(cursor.getString(15));
            datos.setEscenario(cursor.getString(16));
            datos.setNumBombas(cursor.getString(17));

            // Column 18 is read as the QR flag and column 19 as the printer flag; both are read as
            // ints although the form writes them as the strings "0" and "1".
            datos.setImprimirQR(cursor.getInt(18));
            datos.setImpresoraSunmi(cursor.getInt(19));

            DatosCertificacion.datosList.add(datos);
        }
        cursor.close();
        // The database is closed here, so callers that still need it must open it again.
        db.close();

    }
}
