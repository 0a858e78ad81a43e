/*
 * Drives the invoice screen end to end under Robolectric against the local certifier server that
 * Escenario starts. Each test logs in, fills a Consumidor Final sale of Cuaderno through the form,
 * presses Facturar and waits for the success dialog. It then checks the document the server
 * received, the row in tbl_doctos, the text collected in SunmiPrinterService.transcript, the bytes
 * sent to a Bluetooth socket, or the message sent for WhatsApp. preparar resets the shared state
 * before each test so that counts and transcripts belong to that test alone.
 */
package com.lormeno.pos31;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facturar, imprimir y enviar por WhatsApp desde la pantalla de factura. */
@RunWith(RobolectricTestRunner.class)
public class CertificarTest {

    /**
     * iniciar clears the app's static lists before the product is inserted, and clearing the
     * transcript makes impreso() show only what this test prints.
     */
    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
        Escenario.producto("001", "Cuaderno", "12.50", 1);
        SunmiPrinterService.transcript.clear();
    }

    /** Consumidor Final y 2 x Cuaderno por el formulario de la pantalla. */
    private static void venta(FacturacionActivity f) {
        // The client is set first; the product is then added through the same form fields that
        // cuadernos fills.
        f.findViewById(R.id.btnCF).performClick();
        cuadernos(f, "2");
    }

    private static void cuadernos(FacturacionActivity f, String cantidad) {
        ((EditText) f.findViewById(R.id.txtProducto)).setText("Cuaderno");
        ((EditText) f.findViewById(R.id.txtPrecio)).setText("12.50");
        ((EditText) f.findViewById(R.id.txtCantidad)).setText(cantidad);
        f.findViewById(R.id.btnAgregar).performClick();
    }

    /**
     * tbl_doctos holds the invoices saved on the device, so this count shows whether a sale was
     * stored locally.
     */
    private static int doctosGuardados() {
        Cursor c = new ConexionSQLiteHelper(Escenario.contexto()).getReadableDatabase().rawQuery("select count(*) from tbl_doctos", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Pulsa Facturar y espera el dialogo de exito; devuelve el documento que certifico el servidor. */
    private static Map<String, String> facturar(FacturacionActivity f) throws InterruptedException {
        // The server keeps documents from earlier tests, so the count taken before the click lets
        // the assertion require exactly one new document.
        int antes = Escenario.servidor.documentos().size();
        f.findViewById(R.id.btnFacturar).performClick();
        // Escenario.esperar polls up to 100 times, 50 ms apart, while running the main looper; if
        // the dialog never shows, the size assertion below fails instead.
        Escenario.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<Map<String, String>> docs = Escenario.servidor.documentos();
        assertEquals(antes + 1, docs.size());
        return docs.get(docs.size() - 1);
    }

    /** Las impresiones van en serie en AsyncTask: espera a que termine la ultima ya puesta en cola. */
    private static void esperarImpresiones() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker only sets the flag after
        // every print queued before it has finished.
        AtomicBoolean listo = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> listo.set(true));
        Escenario.esperar(listo::get);
    }

    private static String impreso() {
        // Locks the list while joining it, because a print task on another thread may still be
        // adding lines.
        synchronized (SunmiPrinterService.transcript) {
            return String.join("\n", SunmiPrinterService.transcript);
        }
    }

    private static int copias() {
        // Each printed copy has one "SERIE: " line, so the number of pieces minus one is the copy
        // count; the limit of -1 keeps a trailing empty piece, so "x SERIE: a SERIE: " still
        // counts 2.
        return impreso().split("SERIE: ", -1).length - 1;
    }

    @Test
    public void facturaCertificadaMuestraSerieNumeroYAutorizacionYQuedaRegistrada() throws Exception {
        // Uses the built-in printer and sets no pumps.
        Escenario.empresa(1, "");
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        venta(f);
        ((CheckBox) f.findViewById(R.id.checkImprimir)).setChecked(false);
        // Printing is unchecked just before this, so the empty transcript asserted below shows
        // that nothing was printed.
        Map<String, String> doc = facturar(f);

        assertEquals("A", doc.get("serie"));
        String exito = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtExito)).getText().toString();
        assertTrue(exito, exito.endsWith("Serie:\nA\nNumero:\n" + doc.get("numero") + "\nAutorizacion:\n" + doc.get("guid")));
        assertEquals("", impreso());

        Cursor c = new ConexionSQLiteHelper(Escenario.contexto()).getReadableDatabase().rawQuery(
                "select nit_cliente, numero_docto, serie, guid, total_iva, total from tbl_doctos", null);
        assertTrue(c.moveToFirst());
        // Two Cuadernos at 12.50 give the stored total of 25, saved with the client CF and the
        // series, number and authorization the server returned.
        assertEquals("CF|" + doc.get("numero") + "|A|" + doc.get("guid") + "|2.67857|25",
                c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void sinClienteSinProductoORechazadaNoCertificaYDejaFacturar() throws Exception {
        Escenario.empresa(1, "");
        SQLiteDatabase db = new ConexionSQLiteHelper(Escenario.contexto()).getWritableDatabase();
        // The company row now carries an issuer NIT the server does not know, so the certification
        // request is rejected.
        db.execSQL("update tbl_certificacion set nitEmisor = '99999999'"); // el certificador no lo conoce
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        int antes = Escenario.servidor.documentos().size();

        // The client is validated before the products: the first click reports the missing NIT,
        // and only after CF is set does the missing-product message appear.
        f.findViewById(R.id.btnFacturar).performClick();
        assertEquals("Falta el NIT del cliente", ShadowToast.getTextOfLatestToast());
        f.findViewById(R.id.btnCF).performClick();
        f.findViewById(R.id.btnFacturar).performClick();
        assertEquals("No ha seleccionado ningún producto", ShadowToast.getTextOfLatestToast());
        assertTrue(f.findViewById(R.id.btnFacturar).isEnabled());

        venta(f);
        f.findViewById(R.id.btnFacturar).performClick();
        // The button is disabled as soon as a valid request starts and enabled again only when it
        // fails, which the wait below relies on.
        assertFalse(f.findViewById(R.id.btnFacturar).isEnabled());
        Escenario.esperar(() -> f.findViewById(R.id.btnFacturar).isEnabled());
        assertTrue(f.findViewById(R.id.btnFacturar).isEnabled());
        // A rejected document produces the same toast prefix as a network failure.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Sin conexion a internet"));
        assertNull(ShadowDialog.getLatestDialog());
        // Neither the server nor the local table gains a document when certification fails.
        assertEquals(antes, Escenario.servidor.documentos().size());
        assertEquals(0, doctosGuardados());
    }

    @Test
    public void sunmiImprimeElTicketConQRYReimprimirOtraVez() throws Exception {
        Escenario.empresa(1, "");
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        venta(f);
        Map<String, String> doc = facturar(f);

        String ticket = impreso();
        // The header comes first, then the issuer's trade name, business name and NIT.
        assertTrue(ticket, ticket.startsWith("DOCTO. TRIBUTARIO ELECTRONICO\nFACTURA\n--------DATOS EMISOR--------\nEL EJEMPLO\n"
                + "COMERCIALIZADORA EL EJEMPLO, S.A.\n12345678\n"));
        assertTrue(ticket, ticket.contains("NO. AUTORIZACION:" + doc.get("guid") + "\nSERIE: A\nNUMERO: " + doc.get("numero") + "\n"));
        // The product row shows quantity and name, unit price and line total.
        assertTrue(ticket, ticket.contains("\n2 x Cuaderno  12.50  25.00\n"));
        assertTrue(ticket, ticket.contains("\nTOTAL:25.00\n"));
        // The certifier block is followed by a blank line and then the recorded bitmap, which is
        // the QR this test's name refers to.
        assertTrue(ticket, ticket.contains("\nNIT: 98765432\nCERTIFICADORA EJEMPLO S.A.\n\n[imagen 390x255]\n"));
        assertEquals(1, copias());

        // Reprinting runs on the AsyncTask serial executor, so the test must wait for it before
        // counting copies.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReimprimir).performClick();
        esperarImpresiones();
        assertEquals(2, copias());
        // Two bitmap entries show that the reprint also includes the QR.
        assertEquals(impreso(), 2, impreso().split("\\[imagen 390x255]", -1).length - 1);
    }

    @Test
    public void facturaCambiariaSeImprimeDosVeces() throws Exception {
        Escenario.empresa(1, "");
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        venta(f);
        ((Spinner) f.findViewById(R.id.spinnerTipo)).setSelection(1);
        facturar(f);
        esperarImpresiones();

        String ticket = impreso();
        assertEquals(ticket, 2, copias());
        assertEquals(ticket, 2, ticket.split("\nFACTURA CAMBIARIA\n", -1).length - 1);
        assertEquals(ticket, 2, ticket.split("Firma del cliente", -1).length - 1);
        // Printing two copies still leaves a single success dialog showing.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void impresoraBluetoothRecibeElTicket() throws Exception {
        // The printer is paired under the name InnerPrinter before login, so the app can find it
        // among the bonded devices.
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impresora).setName("InnerPrinter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(impresora)));
        BluetoothSocket socket = impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // The test reads the output sink of a socket made on the same device and UUID and expects
        // the app's ticket to reach it.
        InputStream salida = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        // Reading has to start before invoicing, so the sink is drained while the app writes; the
        // loop ends at end of stream or on an error.
        Thread lector = new Thread(() -> {
            try {
                for (int b; (b = salida.read()) != -1; ) {
                    recibido.write(b);
                }
            } catch (Exception ignored) {
            }
        });
        lector.start();

        // With impresion_sunmi set to 0 the ticket goes to Bluetooth, and the built-in transcript
        // must stay empty.
        Escenario.empresa(0, "");
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        venta(f);
        Map<String, String> doc = facturar(f);
        // Waits at most five seconds for the reader, then checks whatever bytes have arrived.
        lector.join(5000);

        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes and the text
        // checks still work.
        String bytes = new String(recibido.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(bytes, bytes.contains("NO. AUTORIZACION:" + doc.get("guid") + "\nSERIE: A\nNUMERO: " + doc.get("numero") + "\n"));
        // This path writes the total with a space after the colon, unlike the built-in ticket's
        // "TOTAL:25.00".
        assertTrue(bytes, bytes.contains("TOTAL: 25.00\n"));
        assertEquals("", impreso());
    }

    @Test
    public void telefonoDeOnceDigitosRecibeElEnlaceYAceptarLimpiaLaVentaSinCliente() throws Exception {
        Escenario.empresa(1, "");
        FacturacionActivity f = Escenario.ingresar("admin", "Admin987");
        venta(f);
        Map<String, String> doc = facturar(f);

        Dialog exito = ShadowDialog.getLatestDialog();
        ((EditText) exito.findViewById(R.id.txtTelefono)).setText("50255551234");
        exito.findViewById(R.id.btnAceptar).performClick();
        // Earlier tests leave messages on the shared server, so the wait requires the newest one
        // to carry this document's guid.
        Escenario.esperar(() -> !Escenario.servidor.mensajes().isEmpty()
                && doc.get("guid").equals(Escenario.servidor.mensajes().get(Escenario.servidor.mensajes().size() - 1).get("guid")));

        List<Map<String, String>> mensajes = Escenario.servidor.mensajes();
        Map<String, String> m = mensajes.get(mensajes.size() - 1);
        assertEquals(doc.get("guid"), m.get("guid"));
        assertEquals("50255551234", m.get("telefono"));
        assertEquals(doc.get("enlace"), m.get("enlace"));
        assertFalse(exito.isShowing());
        // Aceptar clears the sale, which brings the total back to 0.00 and closes the dialog.
        assertEquals("TOTAL: 0.00", ((TextView) f.findViewById(R.id.txtTotal)).getText().toString());

        // limpiar() deja el cliente vacio: sin buscar otro no se factura
        cuadernos(f, "1");
        // The cleared sale also has no client, so a new line alone is rejected and no second
        // document or row appears.
        f.findViewById(R.id.btnFacturar).performClick();
        assertEquals("Falta el NIT del cliente", ShadowToast.getTextOfLatestToast());
        assertTrue(f.findViewById(R.id.btnFacturar).isEnabled());
        assertEquals(doc, Escenario.servidor.documentos().get(Escenario.servidor.documentos().size() - 1));
        assertEquals(1, doctosGuardados());
    }
}
