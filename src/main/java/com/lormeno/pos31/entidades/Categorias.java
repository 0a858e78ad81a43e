/*
 * Holds tax categories. Two parallel static arrays seed tbl_categoria once, and a static list
 * mirrors the table for lookups by id. On a fresh database agregarCategorias must run before
 * llenarArregloCategorias for the list to get rows, and getItem finds only what the last load
 * brought in. Row ids are array index plus one, so both arrays must keep the same length and
 * order.
 */
package com.lormeno.pos31.entidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lormeno.pos31.ConexionSQLiteHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Categoria de impuesto de un producto o linea de venta (tbl_categoria). Los ids 1-13 son los que
 * el codigo distingue: 2-4 combustibles con IDP, 5 hospedaje, 6 exento, 8-13 combustibles con
 * subsidio.
 */
public class Categorias {

    /**
     * Shared by all callers; llenarArregloCategorias replaces its contents in place.
     */
    public static ArrayList<Categorias> categoriasList = new ArrayList<>();

    // nombres por id - 1
    public static String[] categorias = {"Producto", "Superior - Petroleo", "Regular - Petroleo",
            "Diesel - Petroleo", "Hospedaje", "Exento", "Servicio", "Regular - Subsidio",
            "Diesel - Subsidio", "Regular/Superior - Subsidio V2", "Diesel - Subsidio V2",
            "Superior - Subsidio V2", "Diesel - Subsidio V3"};

    // IDP por galon, por id - 1
    public static BigDecimal[] impuestos = {BigDecimal.ZERO, new BigDecimal("4.70"), new BigDecimal("4.60"),
            new BigDecimal("1.30"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("4.60"),
            new BigDecimal("1.30"), new BigDecimal("4.60"), new BigDecimal("1.30"), new BigDecimal("4.70"),
            new BigDecimal("1.30")};

    public int id;
    public String categoria;

    public int getId() {
        return id;
    }

    /**
     * Linear scan; returns null when the id is absent or the list was never loaded.
     */
    public static Categorias getItem(int id) {
        for (Categorias cat : categoriasList) {
            if (cat.id == id) {
                return cat;
            }
        }
        return null;
    }

    // llena tbl_categoria solo la primera vez
    public static void agregarCategorias(Context context) {
        ConexionSQLiteHelper conn = new ConexionSQLiteHelper(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select count(*) from tbl_categoria", null);
        cursor.moveToFirst();
        // Seeds only an empty table, so rows edited later are never overwritten and a partly
        // filled table is left as it is.
        if (cursor.getInt(0) == 0) {
            for (int i = 0; i < categorias.length; i++) {
                ContentValues values = new ContentValues();
                // The id is the array position plus one, e.g. "Exento" at index 5 gets id 6.
                values.put("id", i + 1);
                values.put("categoria", categorias[i]);
                // Stored as the BigDecimal's text, which keeps its scale: "4.70", not "4.7".
                values.put("impuesto", impuestos[i].toString());
                values.put("estado", 1);
                db.insert("tbl_categoria", "id", values);
            }
        }
        cursor.close();
        db.close();
    }

    public static void llenarArregloCategorias(ConexionSQLiteHelper conn) {
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select id, categoria from tbl_categoria order by id", null);
        // Cleared first so that repeated loads do not duplicate entries.
        categoriasList.clear();
        while (cursor.moveToNext()) {
            Categorias cat = new Categorias();
            cat.id = cursor.getInt(0);
            cat.categoria = cursor.getString(1);
            categoriasList.add(cat);
        }
        cursor.close();
        db.close();
    }

    @Override
    public String toString() {
        return categoria;
    }
}
