/*
 * Checks the main menu reached from the billing screen: which screens its buttons open for the
 * admin, and which buttons a Facturacion user sees.
 */
package com.lormeno.pos31;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void preparar() throws Exception {
        Escenario.iniciar();
    }

    /**
     * Logs in, presses the billing screen's menu button and returns the activity that press
     * started, so the caller gets the menu.
     */
    private static MainActivity menuDe(String usuario, String clave) throws Exception {
        FacturacionActivity factura = Escenario.ingresar(usuario, clave);
        factura.findViewById(R.id.botonMenu).performClick();
        return Escenario.siguiente(factura);
    }

    @Test
    public void adminAbreFacturaProductosYDatos() throws Exception {
        MainActivity menu = menuDe("admin", "Admin987");
        menu.findViewById(R.id.btnProductos).performClick();
        // Each click starts a new activity from the same menu, and siguiente returns the one it
        // started, so the three checks can share one menu.
        assertTrue(Escenario.siguiente(menu) instanceof ListadoProductosActivity);
        menu.findViewById(R.id.btnDatos).performClick();
        assertTrue(Escenario.siguiente(menu) instanceof DatosActivity);
        menu.findViewById(R.id.btnFactura).performClick();
        assertTrue(Escenario.siguiente(menu) instanceof FacturacionActivity);
    }

    @Test
    public void facturacionNoVeDatos() throws Exception {
        MainActivity menu = menuDe("Facturacion", "factura");
        // For Facturacion, Productos stays visible but Datos is removed with GONE, not just made
        // invisible.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnProductos).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnDatos).getVisibility());
    }
}
