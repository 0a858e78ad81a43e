/*
 * Exercises the product list reached through login and the menu. Each test fills tbl_productos and
 * drives the list, its row dialog, the product form and the import dialog. It then compares what
 * the RecyclerView shows with a direct query of the table. Form results are handed back by hand
 * through volver, and filas lays the list out before reading its rows.
 */
package com.lormeno.pos31;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lormeno.pos31.entidades.Categorias;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductosTest {

    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
    }

    /** Login de admin, boton de menu en la factura y Productos en el menu. */
    private static ListadoProductosActivity listado() throws Exception {
        FacturacionActivity factura = Escenario.ingresar("admin", "Admin987");
        factura.findViewById(R.id.botonMenu).performClick();
        MainActivity menu = Escenario.siguiente(factura);
        menu.findViewById(R.id.btnProductos).performClick();
        return Escenario.siguiente(menu);
    }

    /** Las filas que muestra la lista: codigo|nombre|categoria|precio. */
    private static List<String> filas(Activity listado) {
        RecyclerView recycler = listado.findViewById(R.id.recyclerCentral);
        // Running queued main-thread work first lets pending list updates land. Measuring and
        // laying out at a fixed 480×2000 then creates a view holder for each position, which
        // findViewHolderForAdapterPosition needs, so the height must fit every row a test inserts.
        ShadowLooper.idleMainLooper();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View fila = recycler.findViewHolderForAdapterPosition(i).itemView;
            filas.add(texto(fila, R.id.txtCodigo) + "|" + texto(fila, R.id.txtNombre) + "|"
                    + texto(fila, R.id.txtCategoria) + "|" + texto(fila, R.id.txtPrecio));
        }
        return filas;
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static void tocarFila(Activity listado, int posicion) {
        // Lays out the rows first so the touched position has a view holder.
        filas(listado);
        ((RecyclerView) listado.findViewById(R.id.recyclerCentral)).findViewHolderForAdapterPosition(posicion).itemView.performClick();
    }

    /** Devuelve a la lista el resultado con que termino el formulario de producto. */
    private static void volver(Activity listado, Activity formulario) {
        // The form must already be finishing; its result code and data are then delivered to the
        // list as an activity result.
        assertTrue(formulario.isFinishing());
        shadowOf(listado).receiveResult(formulario.getIntent(), shadowOf(formulario).getResultCode(),
                shadowOf(formulario).getResultIntent());
    }

    private static List<String> tabla() {
        // Reads the table directly in code order as code;name;price;category id. Prices come back
        // as stored, so 6.50 reads as 6.5, unlike the list's two decimals.
        Cursor c = new ConexionSQLiteHelper(Escenario.contexto()).getReadableDatabase().rawQuery("select codigo, nombre, precioMenor, idCategoia from tbl_productos order by codigo", null);
        List<String> filas = new ArrayList<>();
        while (c.moveToNext()) {
            filas.add(c.getString(0) + ";" + c.getString(1) + ";" + c.getString(2) + ";" + c.getInt(3));
        }
        c.close();
        return filas;
    }

    /**
     * Sets only code, name and price; choosing a category in the spinner is left to the caller.
     */
    private static void llenar(Activity formulario, String codigo, String nombre, String precio) {
        ((EditText) formulario.findViewById(R.id.txtCodigo)).setText(codigo);
        ((EditText) formulario.findViewById(R.id.txtNombre)).setText(nombre);
        ((EditText) formulario.findViewById(R.id.txtPrecio1)).setText(precio);
    }

    @Test
    public void listadoMuestraBuscaEditaYElimina() throws Exception {
        Escenario.producto("A1", "Agua pura", "5", 1);
        Escenario.producto("B2", "Gasolina super", "30.5", 2);
        ListadoProductosActivity listado = listado();
        // The list puts B2 before A1, the reverse of the table's code order, shows prices at two
        // decimals, and shows category ids 1 and 2 by name.
        assertEquals(List.of("B2|Gasolina super|Superior - Petroleo|30.50", "A1|Agua pura|Producto|5.00"), filas(listado));

        ((EditText) listado.findViewById(R.id.txtBuscar)).setText("1agua");
        // The filter result is awaited rather than read at once. "1agua" is expected to match A1
        // "Agua pura", so the search spans the end of the code and the start of the name and
        // ignores case.
        Escenario.esperar(() -> filas(listado).size() == 1);
        assertEquals(List.of("A1|Agua pura|Producto|5.00"), filas(listado));

        tocarFila(listado, 0);
        // Touching a row opens a dialog whose Editar button opens the product form for that row.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEditar).performClick();
        NuevoProductoActivity editor = Escenario.siguiente(listado);
        View formulario = editor.getWindow().getDecorView();
        // The form arrives filled from the row, with the price at two decimals.
        assertEquals("A1 5.00", texto(formulario, R.id.txtCodigo) + " " + texto(formulario, R.id.txtPrecio1));
        ((EditText) editor.findViewById(R.id.txtNombre)).setText("Agua grande");
        ((Spinner) editor.findViewById(R.id.spinnerCat)).setSelection(5);
        // Saving and then going back must leave the form finishing so volver can hand its result
        // to the list; spinner position 5 shows as Exento.
        editor.findViewById(R.id.btnGuardar).performClick();
        editor.onBackPressed();
        volver(listado, editor);
        assertEquals(List.of("B2|Gasolina super|Superior - Petroleo|30.50", "A1|Agua grande|Exento|5.00"), filas(listado));

        tocarFila(listado, 0);
        // Row 0 is now B2, so Eliminar removes it from both the list and the table, and the
        // earlier edit is stored with category id 6.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEliminar).performClick();
        assertEquals(List.of("A1|Agua grande|Exento|5.00"), filas(listado));
        assertEquals(List.of("A1;Agua grande;5;6"), tabla());

        // la busqueda ve la lista recargada y, al salir, la factura vuelve a tener todo el catalogo
        ((EditText) listado.findViewById(R.id.txtBuscar)).setText("gas");
        Escenario.esperar(() -> filas(listado).isEmpty());
        assertTrue(filas(listado).isEmpty());
        listado.onBackPressed();
        assertEquals(1, Productos.productosList.size());
    }

    @Test
    public void nuevoProductoSeGuardaConSuCategoria() throws Exception {
        Escenario.producto("A1", "Agua", "5", 1);
        ListadoProductosActivity listado = listado();
        listado.findViewById(R.id.btnNuevo).performClick();
        NuevoProductoActivity nuevo = Escenario.siguiente(listado);
        llenar(nuevo, "C3", "Consulta medica", "150");
        ((Spinner) nuevo.findViewById(R.id.spinnerCat)).setSelection(5); // Exento
        nuevo.findViewById(R.id.btnGuardar).performClick();
        volver(listado, nuevo);
        assertEquals(List.of("A1;Agua;5;1", "C3;Consulta medica;150;6"), tabla());
        assertEquals(List.of("C3|Consulta medica|Exento|150.00", "A1|Agua|Producto|5.00"), filas(listado));
        ((EditText) listado.findViewById(R.id.txtBuscar)).setText("3consulta");
        Escenario.esperar(() -> filas(listado).size() == 1);
        assertEquals(List.of("C3|Consulta medica|Exento|150.00"), filas(listado));
    }

    @Test
    public void nuevoProductoSinCodigoNombreOPrecioValidoNoSeGuarda() {
        // The form is built on its own here, so the categories are seeded and loaded first for its
        // spinner.
        Categorias.agregarCategorias(Escenario.contexto());
        Categorias.llenarArregloCategorias(new ConexionSQLiteHelper(Escenario.contexto()));
        NuevoProductoActivity nuevo = Robolectric.buildActivity(NuevoProductoActivity.class).setup().get();
        // Each case leaves one field empty or invalid and gives the expected toast; a name of one
        // space counts as missing, and "uno" is not a price.
        String[][] casos = {{"", "Pan", "1", "Debe colocar un codigo"},
                {"P1", " ", "1", "Debe el nombre del producto"},
                {"P1", "Pan", "uno", "el precio es invalido"}};
        // The same form is reused for every case, and since none is accepted the table stays
        // empty.
        for (String[] caso : casos) {
            llenar(nuevo, caso[0], caso[1], caso[2]);
            nuevo.findViewById(R.id.btnGuardar).performClick();
            assertEquals(caso[3], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(tabla().isEmpty());
    }

    @Test
    public void importarAgregaNuevosYActualizaLosConocidos() throws Exception {
        Escenario.producto("A1", "Agua", "5", 1);
        // The import reads Download/productos.txt from external storage, one product per line as
        // code;name;price;exempt flag.
        File descargas = new File(Environment.getExternalStorageDirectory() + "/Download");
        descargas.mkdirs();
        try (FileWriter archivo = new FileWriter(new File(descargas, "productos.txt"))) {
            archivo.write("A1;Agua grande;6.50;no\nB2;Pan;1.25;exento\nC3; Sal ;2;SI\n");
        }
        ListadoProductosActivity listado = listado();
        listado.findViewById(R.id.btnImportarProductos).performClick();
        // Pressing import only asks for confirmation; nothing is written until the positive button
        // is pressed.
        assertEquals(List.of("A1;Agua;5;1"), tabla());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper so the import has finished before the table is
        // read.
        ShadowLooper.idleMainLooper();
        // A1 takes the new name and price but keeps category 1 (flag "no"). "exento" and "SI" both
        // map to category 6, and " Sal " is trimmed.
        assertEquals(List.of("A1;Agua grande;6.5;1", "B2;Pan;1.25;6", "C3;Sal;2;6"), tabla());
        assertEquals(List.of("C3|Sal|Exento|2.00", "B2|Pan|Exento|1.25", "A1|Agua grande|Producto|6.50"), filas(listado));
    }

    @Test
    public void segundaSiembraDeCategoriasDejaLaTablaComoEstaba() {
        // Logging in seeds tbl_categoria. After one row is deleted and another renamed, a second
        // login is expected to leave both changes in place rather than restore or overwrite them.
        Escenario.login();
        SQLiteDatabase db = new ConexionSQLiteHelper(Escenario.contexto()).getWritableDatabase();
        db.execSQL("delete from tbl_categoria where id = 13");
        db.execSQL("update tbl_categoria set categoria = 'Gasolina' where id = 2");
        Escenario.login();
        Categorias.llenarArregloCategorias(new ConexionSQLiteHelper(Escenario.contexto()));
        // Twelve entries remain and id 2 keeps its new name; getItem takes a category id, as id 6
        // gives Exento.
        assertEquals(12, Categorias.categoriasList.size());
        assertEquals("Gasolina", Categorias.getItem(2).categoria);
        assertEquals("Exento", Categorias.getItem(6).categoria);
    }
}
