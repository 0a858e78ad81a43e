package com.lormeno.pos31;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lormeno.pos31.entidades.Categorias;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import certificador.ServidorCertificador;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lo que las pruebas comparten: el certificador de reemplazo en 127.0.0.1 (las URL de
 * LoginActivity apuntan a el), los datos de la empresa, productos, el ingreso desde LoginActivity
 * y la espera de las tareas en segundo plano.
 */
public class Escenario {

    public static ServidorCertificador servidor;

    /** Limpia las listas estaticas de la app y levanta el servidor una vez. */
    public static void iniciar() throws Exception {
        Productos.productosList.clear();
        Productos.productosListFiltrada.clear();
        DatosCertificacion.datosList.clear();
        Categorias.categoriasList.clear();
        LoginActivity.usuario = "";
        if (servidor == null) {
            servidor = ServidorCertificador.start(0);
            String base = "http://127.0.0.1:" + servidor.getPort();
            LoginActivity.urlCertificacion = base + "/webservicefront/factwsfront.asmx";
            LoginActivity.urlConsultaNIT = base + "/getnit/ConsultaNIT.asmx?WSDL";
            LoginActivity.urlMensajeria = base + "/enviarWhatsapp/enviar.php";
        }
    }

    /** Una URL de este equipo en la que nadie escucha. */
    static String sinServidor() throws java.io.IOException {
        try (java.net.ServerSocket libre = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + libre.getLocalPort() + "/";
        }
    }

    static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /** La empresa 12345678 del servidor, con el tipo de impresora y las bombas dadas. */
    public static void empresa(int impresionSunmi, String bombas) {
        ContentValues values = new ContentValues();
        values.put("nitEmisor", "12345678");
        values.put("clave", "REQ-0001");
        values.put("estabCodigo", "1");
        values.put("razonSocial", "COMERCIALIZADORA EL EJEMPLO, S.A.");
        values.put("nombreComercial", "El Ejemplo");
        values.put("direccion", "6a Avenida 10-25");
        values.put("municipio", "Guatemala");
        values.put("departamento", "Guatemala");
        values.put("imagen", "");
        values.put("regimen", "Sujeto a pagos trimestrales ISR");
        values.put("frase", "1");
        values.put("escenario", "1");
        values.put("bombas", bombas);
        values.put("impresion_sunmi", impresionSunmi);
        new ConexionSQLiteHelper(contexto()).getWritableDatabase().insert("tbl_certificacion", "Id", values);
    }

    public static void producto(String codigo, String nombre, String precio, int categoria) {
        ContentValues values = new ContentValues();
        values.put("codigo", codigo);
        values.put("nombre", nombre);
        values.put("precioMenor", precio);
        values.put("idCategoia", categoria);
        values.put("estado", 1);
        new ConexionSQLiteHelper(contexto()).getWritableDatabase().insert("tbl_productos", "id", values);
    }

    /** Corre el looper principal hasta que se cumpla la condicion (tareas y red reales). */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    public static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Ingresa desde LoginActivity y abre la pantalla que esta inicia (null si no entra). */
    public static <T extends Activity> T ingresar(String usuario, String clave) throws InterruptedException {
        LoginActivity login = login();
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtClave)).setText(clave);
        login.findViewById(R.id.buttonIngresar).performClick();
        esperar(login::isFinishing);
        return siguiente(login);
    }

    /** Abre la actividad que la dada inicio, como lo haria Android. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T siguiente(Activity actividad) {
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) { // p. ej. la peticion de permisos
            intent = shadowOf(actividad).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(clase, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
