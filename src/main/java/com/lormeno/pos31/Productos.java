/*
 * Holds a product or a sale line, and keeps two static, process-wide product lists loaded from the
 * tbl_productos table. llenarArregloProductos fills productosList. filtrarLista and
 * filtrarPorNombre then rebuild productosListFiltrada from it, so the filtered list holds a subset
 * of the same objects. Sale lines reuse this type, with cantVenta, descuento, precioSeleccionado
 * and exento set by the caller.
 */
package com.lormeno.pos31;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Productos {

    /**
     * Full product list from the last load, newest id first. Other screens copy or filter it and
     * share its objects.
     */
    public static ArrayList<Productos> productosList = new ArrayList<>();
    /**
     * Shared by both filter methods. llenarArregloProductos clears it with productosList and
     * refills both on each load.
     */
    public static List<Productos> productosListFiltrada = new ArrayList<>();


    int id;
    int idCategoria;
    String codigo;


    String nombre;
    BigDecimal precio1;
    BigDecimal precio2;
    BigDecimal precio3;
    /**
     * Defaults to B. The loader never sets it, so loaded products keep B.
     */
    public String bienOServicio = "B";
    BigDecimal cantVenta;
    BigDecimal subtotal;
    int estado;
    /**
     * Starts at zero, so a line that never gets a discount still subtracts zero in subtotal code
     * instead of giving null.
     */
    public BigDecimal descuento = BigDecimal.ZERO;
    BigDecimal precioSeleccionado;
    boolean exento=false; // bandera si es exento o no

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public BigDecimal getPrecio1() {
        return precio1;
    }

    public void setPrecio1(BigDecimal precio1) {
        this.precio1 = precio1;
    }

    public BigDecimal getPrecio2() {
        return precio2;
    }

    public void setPrecio2(BigDecimal precio2) {
        this.precio2 = precio2;
    }

    public BigDecimal getPrecio3() {
        return precio3;
    }

    public void setPrecio3(BigDecimal precio3) {
        this.precio3 = precio3;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getBienOServicio() {
        return bienOServicio;
    }

    public void setBienOServicio(String bienOServicio) {
        this.bienOServicio = bienOServicio;
    }

    public BigDecimal getDescuento() {
        return descuento;
    }

    public void setDescuento(BigDecimal descuento) {
        this.descuento = descuento;
    }

    public BigDecimal getCantVenta() {
        return cantVenta;
    }

    public void setCantVenta(BigDecimal cantVenta) {
        this.cantVenta = cantVenta;
    }

    public boolean isExento() {
        return exento;
    }

    public void setExento(boolean exento) {
        this.exento = exento;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getPrecioSeleccionado() {
        return precioSeleccionado;
    }

    public void setPrecioSeleccionado(BigDecimal precioSeleccionado) {
        this.precioSeleccionado = precioSeleccionado;
    }

    //SQL
    public static void llenarArregloProductos(ConexionSQLiteHelper conn) {


        SQLiteDatabase db = conn.getReadableDatabase();


        // The descending id order puts the newest rows first, and both lists keep that order.
        Cursor cursor = db.rawQuery("Select * from tbl_productos order by id desc",null);

        // Both lists are cleared after the query runs and refilled with the same objects, so a
        // reload drops any earlier filter.
        productosList.clear();
        productosListFiltrada.clear();


        while (cursor.moveToNext())
        {
            Productos prod = new Productos();
            // Columns are read by position: 0 id, 1 category, 2 code, 3 name, 4 price, 7 state.
            // Columns 5 and 6 are not read, so a change in the table's column order changes what
            // lands in each field.
            prod.setId(cursor.getInt(0));
            prod.setIdCategoria(cursor.getInt(1));
            prod.setCodigo(cursor.getString(2));
            prod.setNombre(cursor.getString(3));

            System.out.println(cursor.getString(4)+" - f cuatro");
            // The price is read as text and parsed with new BigDecimal(String), which keeps its
            // exact decimal digits. A null or non-numeric value throws and stops the load partway,
            // after the lists were cleared.
            prod.setPrecio1(new BigDecimal(cursor.getString(4)));

            // The byte cast keeps a state unchanged only within -128 to 127; 200 would be stored
            // as -56.
            prod.setEstado((byte) cursor.getInt(7));
            productosList.add(prod);
            productosListFiltrada.add(prod);




        }
        cursor.close();
        db.close();
    }


    // filtra por categoria; -1 agrega todos los productos
    public static void filtrarLista(int idCategoria)
    {
        // -1 replaces the filtered list with every product.
        if (idCategoria==-1)
        {
            productosListFiltrada.clear();
            for (Productos producto: productosList) {
                productosListFiltrada.add(producto);
            }

            return;
        }

        // Any other id keeps only products whose category equals it exactly. An id with no
        // products leaves the list empty.
        productosListFiltrada.clear();

        for (Productos producto: productosList) {
            if (producto.getIdCategoria()==idCategoria)
            {
                productosListFiltrada.add(producto);
            }
        }
    }

    /**
     * Matches against the code followed by the name, joined with no gap, case-sensitively. With
     * code A1 and name Leche the text is A1Leche, so 1Le matches and leche does not. An empty
     * filter keeps every product, and a null code becomes the text null. The returned list is the
     * shared static one, so the next filter call changes it in place.
     */
    public static List<Productos> filtrarPorNombre(String filtro) {

        productosListFiltrada.clear();
        for (int i = 0; i < productosList.size(); i++) {

            if ((productosList.get(i).getCodigo()+productosList.get(i).getNombre()).contains(filtro)){
                productosListFiltrada.add(productosList.get(i));
            }
        }
        return productosListFiltrada;
    }



    /**
     * Deletes only the table row with this product's id. The static lists keep the object until
     * the next llenarArregloProductos.
     */
    public static void eliminarProducto(Productos producto,ConexionSQLiteHelper conn){

        SQLiteDatabase db = conn.getWritableDatabase();
        String[] whereValor = {String.valueOf(producto.getId())};
         db.delete("tbl_productos","id=?",whereValor);
    }
}
