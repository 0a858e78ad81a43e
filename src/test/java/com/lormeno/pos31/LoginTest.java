/*
 * Drives the login screen through the Escenario helpers. It checks what the screen shows and waits
 * for the certification phrases it loads. It then checks which user and password pairs reach the
 * billing screen and which toast explains a refusal.
 */
package com.lormeno.pos31;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
    }

    @Test
    public void muestraLaVersionElNitGuardadoYTraeLasFrases() throws Exception {
        Escenario.empresa(1, "");
        LoginActivity login = Escenario.login();
        assertEquals("V18.6.23", ((TextView) login.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("12345678", ((TextView) login.findViewById(R.id.txtNIT)).getText().toString());
        // The phrases are filled in after the screen opens, so the test waits until the first
        // certification entry holds "1;2" before reading it.
        Escenario.esperar(() -> "1;2".equals(DatosCertificacion.datosList.get(0).getFrase()));
        assertEquals("1;2", DatosCertificacion.datosList.get(0).getFrase());
        assertEquals("1;1", DatosCertificacion.datosList.get(0).getEscenario());
    }

    @Test
    public void adminEntraALaFactura() throws Exception {
        assertTrue(Escenario.ingresar("admin", "Admin987") instanceof FacturacionActivity);
    }

    @Test
    public void usuarioOClaveVaciosDanSuAviso() throws Exception {
        // ingresar gives null when login stays on the screen; each empty field is tested with the
        // other one filled, so the toast names that field.
        assertNull(Escenario.ingresar("", "factura"));
        assertEquals("Debe ingresar el usuario", ShadowToast.getTextOfLatestToast());
        assertNull(Escenario.ingresar("Facturacion", ""));
        assertEquals("Debe ingresar la contraseña", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usuarioDelCertificadorEntraYClaveMalaNo() throws Exception {
        Escenario.empresa(1, "");
        // With company data set by Escenario.empresa, the user "vendedor" gets in with its
        // password, while the same user with another password gets the generic refusal.
        assertTrue(Escenario.ingresar("vendedor", "clave123") instanceof FacturacionActivity);
        assertNull(Escenario.ingresar("vendedor", "otra"));
        assertEquals("Usuario o contraseña incorrecta", ShadowToast.getTextOfLatestToast());
    }
}
