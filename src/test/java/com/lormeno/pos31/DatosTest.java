/*
 * Tests the company data screen reached from the invoice menu. Saving inserts a tbl_certificacion
 * row the first time and updates it afterwards, and each save reloads
 * DatosCertificacion.datosList. The tests also cover paging between records, filling the form from
 * datosEmpresa.txt when the table is empty, and keeping the chosen logo. guardar clears datosList
 * and waits for it to refill, so later assertions see the reloaded data.
 */
package com.lormeno.pos31;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatosTest {

    /**
     * JUnit makes a new instance for each test, so this is null at the start of every test and
     * reused only within one.
     */
    private MainActivity menu;

    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
    }

    /** Login de admin, boton de menu en la factura y Datos en el menu. */
    private DatosActivity datos() throws Exception {
        // The first call logs in and opens the menu; later calls reopen Datos from the same menu
        // without another login.
        if (menu == null) {
            FacturacionActivity factura = Escenario.ingresar("admin", "Admin987");
            factura.findViewById(R.id.botonMenu).performClick();
            menu = Escenario.siguiente(factura);
        }
        menu.findViewById(R.id.btnDatos).performClick();
        return Escenario.siguiente(menu);
    }

    private static String campo(Activity datos, int id) {
        return ((EditText) datos.findViewById(id)).getText().toString();
    }

    private static void escribir(Activity datos, int id, String texto) {
        ((EditText) datos.findViewById(id)).setText(texto);
    }

    private static void guardar(Activity datos) throws InterruptedException {
        // Clearing first means the wait can only succeed on the reload triggered by this save, not
        // on the data already loaded.
        DatosCertificacion.datosList.clear();
        datos.findViewById(R.id.btnAgregar).performClick();
        // Saved phrases come back joined by semicolons, as in "1;2", so a semicolon marks the
        // reload as complete.
        Escenario.esperar(() -> !DatosCertificacion.datosList.isEmpty()
                && DatosCertificacion.datosList.get(0).getFrase().contains(";"));
    }

    /** nitEmisor|nombreComercial de cada fila de tbl_certificacion. */
    private static List<String> tabla() {
        Cursor c = new ConexionSQLiteHelper(Escenario.contexto()).getReadableDatabase()
                .rawQuery("select nitEmisor, nombreComercial from tbl_certificacion order by Id", null);
        List<String> filas = new ArrayList<>();
        while (c.moveToNext()) {
            filas.add(c.getString(0) + "|" + c.getString(1));
        }
        c.close();
        return filas;
    }

    @Test
    public void guardarInsertaLuegoActualizaYTraeLasFrases() throws Exception {
        DatosActivity datos = datos();
        escribir(datos, R.id.txtNombreComercial, "El Ejemplo");
        guardar(datos);
        // The row count stays at one, so the second save changed the existing row instead of
        // adding another.
        guardar(datos); // la segunda vez actualiza la fila recien insertada
        assertEquals(List.of("12345678|El Ejemplo"), tabla());
        assertEquals("1;2", DatosCertificacion.datosList.get(0).getFrase());
        assertEquals("1;1", DatosCertificacion.datosList.get(0).getEscenario());

        // Reopening the screen loads the saved values, including the joined phrase and scenario
        // fields.
        datos = datos();
        assertEquals("El Ejemplo", campo(datos, R.id.txtNombreComercial));
        assertEquals("1;2", campo(datos, R.id.txtFrase));
        assertEquals("1;1", campo(datos, R.id.txtEscenario));
        escribir(datos, R.id.txtNombreComercial, "El Ejemplo Central");
        guardar(datos);
        assertEquals(List.of("12345678|El Ejemplo Central"), tabla());
        assertEquals("1;2", DatosCertificacion.datosList.get(0).getFrase());
    }

    @Test
    public void siguienteYAnteriorRecorrenLosRegistrosYParanEnLosExtremos() throws Exception {
        // Two company rows are inserted in order, the first for the built-in printer and the
        // second for Bluetooth.
        Escenario.empresa(1, "2");
        Escenario.empresa(0, "4");
        new ConexionSQLiteHelper(Escenario.contexto()).getWritableDatabase()
                .execSQL("update tbl_certificacion set nitEmisor = '17994985', nombreComercial = 'Norte' where Id = 2");
        new ConexionSQLiteHelper(Escenario.contexto()).getWritableDatabase()
                .execSQL("update tbl_certificacion set qrImprimir = Id - 1"); // QR: el 1 sin, el 2 con
        // The direct SQL changes do not reach datosList, so it is reloaded before the screen is
        // built from it.
        DatosCertificacion.llenarArregloCertificacion(new ConexionSQLiteHelper(Escenario.contexto()));
        DatosActivity datos = Robolectric.buildActivity(DatosActivity.class).setup().get();

        // Previous on the first record stays on it; of the two Next clicks, the second finds no
        // later record and stays on the second one.
        datos.findViewById(R.id.btnPrevio).performClick();
        assertEquals("12345678", campo(datos, R.id.txtNIT));
        datos.findViewById(R.id.btnSiguiente).performClick();
        datos.findViewById(R.id.btnSiguiente).performClick();
        assertEquals("17994985", campo(datos, R.id.txtNIT));
        assertEquals("4", campo(datos, R.id.txtBombas));
        // The second record has impresion_sunmi 0, so the built-in printer switch is off and its
        // label reads NO.
        assertFalse(((Switch) datos.findViewById(R.id.switchTipoImpresora)).isChecked());
        assertEquals("NO|SI", interruptores(datos));

        escribir(datos, R.id.txtNombreComercial, "Norte Coban");
        guardar(datos);
        // Saving while the second record is shown updates that row only and leaves the first
        // unchanged.
        assertEquals(List.of("12345678|El Ejemplo", "17994985|Norte Coban"), tabla());

        datos.findViewById(R.id.btnPrevio).performClick();
        datos.findViewById(R.id.btnPrevio).performClick();
        assertEquals("12345678", campo(datos, R.id.txtNIT));
        assertEquals("SI|NO", interruptores(datos));
    }

    /** El texto de cada interruptor: impresora interna|QR. */
    private static String interruptores(Activity datos) {
        return ((Switch) datos.findViewById(R.id.switchTipoImpresora)).getText() + "|" + ((Switch) datos.findViewById(R.id.switchQR)).getText();
    }

    @Test
    public void sinRegistroElFormularioSeLlenaDesdeDatosEmpresa() throws Exception {
        File descargas = new File(Environment.getExternalStorageDirectory() + "/Download");
        // The file holds label and value line pairs, and the form takes the value line of each
        // pair in the order of the campos array.
        descargas.mkdirs();
        String[] valores = {"2", "17994985", "REQ-NORTE", "SERVICIOS DEL NORTE, S.A.", "Gasolinera Coban",
                "1a Calle 3-15", "Coban", "Alta Verapaz", "1", "1", "Sujeto a pagos trimestrales ISR"};
        try (FileWriter archivo = new FileWriter(new File(descargas, "datosEmpresa.txt"))) {
            for (String valor : valores) {
                archivo.write("etiqueta\n" + valor + "\n");
            }
        }
        // Built without logging in, after iniciar cleared datosList and with no company row, so
        // the form is filled from the file.
        DatosActivity datos = Robolectric.buildActivity(DatosActivity.class).setup().get();
        int[] campos = {R.id.txtEstablecimientoCodigo, R.id.txtNIT, R.id.txtRequestor, R.id.txtRazonSocial,
                R.id.txtNombreComercial, R.id.txtDireccion, R.id.txtMunicipio, R.id.txtDepartamento,
                R.id.txtFrase, R.id.txtEscenario, R.id.txtFraseRetencion};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(valores[i], campo(datos, campos[i]));
        }
    }

    @Test
    public void elLogoElegidoSeGuardaYSeRecarga() throws Exception {
        Escenario.empresa(1, "");
        DatosActivity datos = datos();
        // Tapping the picker starts an activity; that same intent is later answered with the
        // logo's URI.
        datos.findViewById(R.id.imgbtnSeleccionar).performClick();
        Intent selector = shadowOf(datos).getNextStartedActivity();
        Uri logo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver returns a 4x4 PNG for that URI, so the screen can read the picked image.
        shadowOf(datos.getContentResolver()).registerInputStreamSupplier(logo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(datos).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(logo));
        guardar(datos);
        assertEquals(logo.toString(), DatosCertificacion.datosList.get(0).getLogo());

        // Saving again without picking a new image keeps the stored URI, and it is still in
        // datosList after a fresh LoginActivity is set up.
        guardar(datos()); // otra vez sin elegir: se conserva
        Escenario.login();
        assertEquals(logo.toString(), DatosCertificacion.datosList.get(0).getLogo());
    }
}
