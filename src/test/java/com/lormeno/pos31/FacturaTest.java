/*
 * Tests the invoice screen after login, with a company that has three pumps and three products in
 * categories 1, 2 and 6. The tests cover looking up clients by NIT or CUI on the local server,
 * adding lines from the catalog popup, the form or a scanned code, deleting lines, the pump and
 * establishment spinners, and the rules for totals and printed columns. Helpers fill fields, lay
 * out the RecyclerView so its rows exist, and hand activity results back to the invoice screen.
 */
package com.lormeno.pos31;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacturaTest {

    /**
     * Replaced by reingresarCon when a test changes the stored company and logs in again.
     */
    private FacturacionActivity factura;

    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
        Escenario.empresa(1, "3");
        Escenario.producto("750100", "Leche entera", "5.00", 1);
        Escenario.producto("GS01", "Gasolina superior", "25.00", 2);
        Escenario.producto("AZ01", "Azucar", "8.00", 6);
        factura = Escenario.ingresar("admin", "Admin987");
    }

    private String texto(int id) {
        return ((TextView) factura.findViewById(id)).getText().toString();
    }

    /**
     * The field can be looked up either on the activity or inside a view such as the add-product
     * form.
     */
    private void escribir(Object vista, int id, String texto) {
        View v = vista instanceof Activity ? ((Activity) vista).findViewById(id) : ((View) vista).findViewById(id);
        ((EditText) v).setText(texto);
    }

    private String buscar(String nit) throws InterruptedException {
        escribir(factura, R.id.txtNIT, nit);
        // A known placeholder goes into the client field first, so the wait can tell when a lookup
        // result, or the failure text, has replaced it.
        escribir(factura, R.id.txtCliente, "Nombre del Cliente");
        factura.findViewById(R.id.btnBuscar).performClick();
        Escenario.esperar(() -> !texto(R.id.txtCliente).equals("Nombre del Cliente"));
        return texto(R.id.txtCliente);
    }

    private RecyclerView lineas() {
        RecyclerView r = factura.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so rows are measured and laid out
        // before getChildAt is used.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 4000);
        return r;
    }

    private String enLinea(int fila, int id) {
        return ((TextView) lineas().getChildAt(fila).findViewById(id)).getText().toString();
    }

    // ---- Trabajo 7: el cliente ----

    @Test
    public void buscarNitConocidoPoneElNombreDelRegistro() throws Exception {
        assertEquals("DISTRIBUIDORA LA ESPERANZA, SOCIEDAD ANONIMA", buscar("45687218"));
        String url = LoginActivity.urlConsultaNIT;
        // sinServidor returns a local port with nothing listening, so the lookup fails.
        LoginActivity.urlConsultaNIT = Escenario.sinServidor();
        // The URL is static and shared across tests, so it is restored in finally.
        try { // una consulta que falla no muestra al cliente anterior
            assertEquals("Nit No Válido", buscar("2647381#"));
        } finally {
            LoginActivity.urlConsultaNIT = url;
        }
    }

    @Test
    public void nitConNumeralEsKDigitoMaloNoValidoYCfEsConsumidorFinal() throws Exception {
        // A trailing # is entered as K, and the stored NIT shows 2647381K.
        assertEquals("RAMIREZ SOTO, JOSE ANTONIO", buscar("2647381#"));
        assertEquals("2647381K", texto(R.id.txtNIT));
        // Changing only the last digit of a known NIT gives the invalid-NIT text.
        assertEquals("NIT NO VALIDO", buscar("45687219"));
        factura.findViewById(R.id.btnCF).performClick();
        assertEquals("CF", texto(R.id.txtCliente));
        // CF writes CF in the client field and keeps Consumidor Final as the searched name.
        assertEquals("Consumidor Final", factura.nombreBuscado);
    }

    @Test
    public void cuiConocidoPoneNombreYCuiDesconocidoNoValido() throws Exception {
        assertEquals("ANA LUCIA CASTILLO MORALES", buscar("2547896320101"));
        assertEquals("2547896320101", texto(R.id.txtNIT));
        assertEquals("CUI No Válido", buscar("1111111111111"));
    }

    // ---- Trabajo 8: las lineas ----

    /** Agrega por el catalogo emergente: {fila del catalogo, cantidad o monto, precio, descuento} por linea. */
    private void catalogo(String[]... entradas) {
        // The catalog is a separate activity, built here from the intent the screen started and
        // laid out so its rows can be clicked.
        factura.findViewById(R.id.btnProductos).performClick();
        Intent pedido = shadowOf(factura).getNextStartedActivity();
        PopUpProductosActivity popup = Robolectric.buildActivity(PopUpProductosActivity.class, pedido).setup().get();
        RecyclerView catalogo = popup.findViewById(R.id.recyclerCentral);
        catalogo.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        catalogo.layout(0, 0, 1000, 2000);
        for (String[] e : entradas) {
            catalogo.getChildAt(Integer.parseInt(e[0])).performClick();
            Dialog dialogo = ShadowDialog.getLatestDialog();
            EditText cantidad = dialogo.findViewById(R.id.txtCantidad);
            // Row 1 is the gasoline, whose quantity field is hinted as an amount.
            if (e[0].equals("1")) {
                assertEquals("MONTO", cantidad.getHint().toString());
            }
            cantidad.setText(e[1]);
            ((EditText) dialogo.findViewById(R.id.txtPrecio)).setText(e[2]);
            ((EditText) dialogo.findViewById(R.id.txtDescuento)).setText(e[3]);
            // Each accepted dialog must close before the next entry is handled.
            dialogo.findViewById(R.id.btnAceptar).performClick();
            assertFalse(dialogo.isShowing());
        }
        // The popup's result is handed back to the invoice screen, and the looper runs so the new
        // lines are shown.
        shadowOf(factura).receiveResult(pedido, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void catalogoAgregaLineasCombustibleYExentoYElTotalRestaElDescuento() throws Exception {
        // el catalogo muestra primero el producto mas nuevo: Azucar, Gasolina, Leche
        catalogo(new String[]{"0", "1", "8.00", ""}, new String[]{"1", "100", "25.00", ""}, new String[]{"2", "2", "5.00", "1"});

        assertEquals(3, lineas().getAdapter().getItemCount());
        // The asterisk appears on the line that isExento reports as exempt.
        assertEquals("*Azucar", enLinea(0, R.id.tvTitulo));
        assertTrue(factura.itemsListaProductosVentas.get(0).isExento());
        assertEquals("Galones: ", enLinea(1, R.id.lblCantidad));
        assertEquals("4.000", enLinea(1, R.id.tvCantidad));
        assertEquals("impuesto de: Superior - Petroleo", enLinea(1, R.id.tvCategoria));
        assertEquals("Subtotal:           9.00", enLinea(2, R.id.tvSub));
        assertEquals("TOTAL: 117.00", texto(R.id.txtTotal));

        factura.findViewById(R.id.btnCF).performClick();
        ((CheckBox) factura.findViewById(R.id.checkImprimir)).setChecked(false);
        int antes = Escenario.servidor.documentos().size();
        factura.findViewById(R.id.btnFacturar).performClick();
        Escenario.esperar(() -> Escenario.servidor.documentos().size() > antes);
        // The server receives the same 117.00 the screen showed.
        assertEquals("117.00", Escenario.servidor.documentos().get(antes).get("granTotal"));
    }

    @Test
    public void lineaConDescuentoLoMuestraEnLaFilaQueUsoElCombustible() throws Exception {
        catalogo(new String[]{"1", "100", "25.00", ""}, new String[]{"2", "2", "5.00", "1"});
        // Removes the gasoline row, and the next call lays out the list again before the catalog
        // adds another line.
        lineas().getChildAt(0).findViewById(R.id.btnBorrar).performClick();
        lineas();
        catalogo(new String[]{"2", "1", "5.00", "0.50"});
        // The new line may reuse the row view that showed gasoline, and the discount must be
        // visible in both remaining rows.
        for (int fila = 0; fila < 2; fila++) {
            assertEquals(View.VISIBLE, lineas().getChildAt(fila).findViewById(R.id.tvDescuento).getVisibility());
        }
        assertEquals("Descuento:       0.50", enLinea(1, R.id.tvDescuento));
    }

    @Test
    public void formularioAgregaLaLinea() throws Exception {
        // The switch opens the add-product form, and idling the looper lets it appear before its
        // fields are looked up.
        factura.findViewById(R.id.switchFormularioProducto).performClick();
        ShadowLooper.idleMainLooper();
        View form = factura.findViewById(R.id.frame_agregar_producto);
        escribir(form, R.id.txtNombre1, "Pan dulce");
        escribir(form, R.id.txtPrecio1, "1.50");
        escribir(form, R.id.txtCantidad1, "4");
        form.findViewById(R.id.btnAgregar1).performClick();
        assertEquals("Pan dulce", enLinea(0, R.id.tvTitulo));
        // 4 × 1.50 gives 6.00.
        assertEquals("TOTAL: 6.00", texto(R.id.txtTotal));
    }

    @Test
    public void formularioPideNombrePrecioYCantidad() throws Exception {
        factura.findViewById(R.id.switchFormularioProducto).performClick();
        ShadowLooper.idleMainLooper();
        View form = factura.findViewById(R.id.frame_agregar_producto);
        // Each case leaves a different field empty, and the toast names that field; after all
        // three, no line has been added.
        String[][] casos = {{"", "1.50", "4", "Debe agregar el nombre del producto"},
                {"Pan", "", "4", "Debe agregar el precio"}, {"Pan", "1.50", "", "Debe agregar la cantidad"}};
        for (String[] c : casos) {
            escribir(form, R.id.txtNombre1, c[0]);
            escribir(form, R.id.txtPrecio1, c[1]);
            escribir(form, R.id.txtCantidad1, c[2]);
            form.findViewById(R.id.btnAgregar1).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, factura.itemsListaProductosVentas.size());
    }

    private void escanear(String codigo) {
        factura.findViewById(R.id.btnBarras).performClick();
        Intent pedido = shadowOf(factura).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), pedido.getComponent().getClassName());
        // The camera gives no frames under Robolectric, so the scanner is only set up and paused,
        // and the code comes back as the LIST_OF_OBJECTS extra.
        Robolectric.buildActivity(SimpleScannerActivity.class, pedido).setup().pause(); // la camara no da cuadros aqui
        shadowOf(factura).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("LIST_OF_OBJECTS", codigo));
    }

    @Test
    public void codigoDeBarrasLlenaElProductoYAgregarLoSuma() throws Exception {
        escanear("750100");
        // The scanned code fills in the product's name and retail price; three units then give
        // 15.00.
        assertEquals("Leche entera", texto(R.id.txtProducto));
        assertEquals("5.00", texto(R.id.txtPrecio));
        escribir(factura, R.id.txtCantidad, "3");
        factura.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Leche entera", enLinea(0, R.id.tvTitulo));
        assertEquals("TOTAL: 15.00", texto(R.id.txtTotal));
    }

    @Test
    public void codigoDeBarrasDesconocidoLoDice() throws Exception {
        escanear("000000");
        assertTrue(texto(R.id.txtProducto).startsWith("No se encontró el producto"));
    }

    @Test
    public void borrarQuitaLaLineaYElTotalSigue() throws Exception {
        escanear("750100");
        escribir(factura, R.id.txtCantidad, "2");
        factura.findViewById(R.id.btnAgregar).performClick();
        escanear("AZ01");
        escribir(factura, R.id.txtCantidad, "1");
        factura.findViewById(R.id.btnAgregar).performClick();
        // 2 × 5.00 + 1 × 8.00 makes 18.00; removing the first row leaves the exempt Azucar alone
        // at 8.00.
        assertEquals("TOTAL: 18.00", texto(R.id.txtTotal));
        lineas().getChildAt(0).findViewById(R.id.btnBorrar).performClick();
        assertEquals("TOTAL: 8.00", texto(R.id.txtTotal));
        assertEquals("*Azucar", enLinea(0, R.id.tvTitulo));
    }

    @Test
    public void bombasConfiguradasYNingunaOcultaLaLista() throws Exception {
        Spinner bombas = factura.findViewById(R.id.spinnerBomba);
        // The stored value "3" gives three entries, the last labeled Bomba 3; an empty value hides
        // the spinner.
        assertEquals(3, bombas.getCount());
        assertEquals("Bomba 3", bombas.getItemAtPosition(2));
        reingresarCon("bombas", "");
        assertEquals(View.GONE, factura.findViewById(R.id.spinnerBomba).getVisibility());
    }

    // cambia un dato de la empresa guardada y vuelve a entrar desde el login
    private void reingresarCon(String columna, String valor) throws Exception {
        ContentValues v = new ContentValues();
        v.put(columna, valor);
        // Null selection arguments update every company row, and the new login makes the screen
        // read the changed value.
        new ConexionSQLiteHelper(Escenario.contexto()).getWritableDatabase().update("tbl_certificacion", v, null, null);
        factura = Escenario.ingresar("admin", "Admin987");
    }

    @Test
    public void establecimientosDelEmisorVienenDelCertificador() throws Exception {
        // For this NIT the server lists two establishments; the spinner fills asynchronously, so
        // the test waits for items.
        reingresarCon("nitEmisor", "17994985");
        Spinner sedes = factura.findViewById(R.id.spinnerEstablecimientos);
        Escenario.esperar(() -> sedes.getCount() > 0);
        assertEquals(2, sedes.getCount());
        assertEquals("1 - GASOLINERA COBAN", sedes.getItemAtPosition(0).toString());
        assertEquals("2 - GASOLINERA SALAMA", sedes.getItemAtPosition(1).toString());
    }

    // ---- Reglas ----

    @Test
    public void totalCombustiblePorMontoYLoDemasCantidadPorPrecio() {
        List<Productos> items = new ArrayList<>();
        items.add(WsCertificaTest.linea(1, "3", "2.50"));
        items.add(WsCertificaTest.linea(3, "50", "24.00"));
        items.add(WsCertificaTest.linea(9, "20", "30.00"));
        items.add(WsCertificaTest.linea(5, "2", "100.00"));
        assertEquals(new BigDecimal("277.50"), new RecyclerAdapterVenta(items, null, factura).calcularTotal());
    }

    @Test
    public void imprimirColumnasPasaElNombreLargoALaFilaSiguiente() {
        // Each line is 32 characters: 5 for quantity and a space, 11 for the name, and 8 each for
        // the right-aligned price and total.
        assertEquals("2.00 Agua pura     10.00   20.00\n",
                factura.imprimirColumnas("2.00", "Agua pura", "10.00", "20.00", 0));
        // A name longer than 11 characters is cut after GASOLINA SU, and the rest continues on the
        // next line after 5 spaces, padded to 32.
        assertEquals("1.00 GASOLINA SU   25.00   25.00\n"
                        + "     PERIOR" + " ".repeat(21) + "\n",
                factura.imprimirColumnas("1.00", "GASOLINA SUPERIOR", "25.00", "25.00", 0));
    }
}
