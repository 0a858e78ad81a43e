/*
 * Opens the local SQLite database bd_facturacion and defines its schema. SQLiteOpenHelper calls
 * onCreate to build the four tables when the database file does not exist yet. It calls onUpgrade
 * instead when an existing database has a version below DATABASE_VERSION.
 */
package com.lormeno.pos31;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConexionSQLiteHelper extends SQLiteOpenHelper {
    private Context context;
    private static final String DATABASE_NAME = "bd_facturacion";
    /**
     * Raising this number makes existing installs run onUpgrade on next open. A new column
     * therefore has to be added both in onCreate and in a matching onUpgrade branch.
     */
    private static final int DATABASE_VERSION = 2;

    public ConexionSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_productos(id INTEGER PRIMARY KEY AUTOINCREMENT , idCategoia INT, codigo VARCHAR(100), nombre VARCHAR(160), precioMenor DECIMAL(12,5), precioMedio DECIMAL(12,5), precioMayor DECIMAL(12,5), estado TINYINT) ");
        db.execSQL("CREATE TABLE tbl_categoria(id INTEGER  PRIMARY KEY AUTOINCREMENT, categoria VARCHAR(160), impuesto Decimal(12,5), estado TINYINT) ");

        // qrImprimir and impresion_sunmi are declared here with DEFAULT 1 so a fresh install ends
        // up with the same columns as a version 1 database after onUpgrade.
        db.execSQL("CREATE TABLE tbl_certificacion(Id INTEGER PRIMARY KEY AUTOINCREMENT, nitEmisor VARCHAR(35), urlws TEXT, usuarioWS VARCHAR(40), clave VARCHAR(180), urlNIT TEXT, estabCodigo INT, afiliacionIVA VARCHAR(30), razonSocial TEXT, nombreComercial TEXT, direccion TEXT, municipio VARCHAR(126), departamento VARCHAR(126), imagen TEXT, regimen VARCHAR(125), frase VARCHAR(10), escenario VARCHAR(10), bombas VARCHAR(5), qrImprimir INTEGER DEFAULT 1, impresion_sunmi INTEGER DEFAULT 1)");

        db.execSQL("CREATE TABLE tbl_doctos(id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_emision VARCHAR(100), fecha_fecha TEXT, nit_cliente VARCHAR(50), numero_docto VARCHAR(50), serie VARCHAR(50), guid VARCHAR(70), total_iva Decimal(12,5), total Decimal(12,5), estado TINYINT ) ");

        System.out.println("entra al onCreate SQLHelper");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Perform database upgrade logic here
        System.out.println("entra al onUpgrade");
        // Only databases from version 1 lack these two columns. ADD COLUMN fails if the column
        // already exists, so the version check prevents running it twice. Existing rows receive
        // the default value 1.
        if (oldVersion < 2) {
            String alterTableQuery = "ALTER TABLE tbl_certificacion ADD COLUMN qrImprimir INTEGER DEFAULT 1";
            db.execSQL(alterTableQuery);
            alterTableQuery = "ALTER TABLE tbl_certificacion ADD COLUMN impresion_sunmi INTEGER DEFAULT 1";
            db.execSQL(alterTableQuery);
        }
    }

}
