/*
 * Prints a ticket on the built-in printer through a single shared printer-service connection.
 * initSunmiPrinterService binds the service, and the callback later stores or clears it in
 * sunmiPrinterService. printBitmap and feedPaper read that field and do nothing until a connection
 * has arrived, so binding must come before any printing.
 */
package com.lormeno.pos31.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.ArrayList;

/**
 * Imprime el ticket en la impresora interna por medio de su servicio.
 */
public class SunmiPrintHelper {

    private static final SunmiPrintHelper helper = new SunmiPrintHelper();

    /**
     * Set only by the callback, so it stays null from construction until onConnected runs and
     * becomes null again after a disconnect.
     */
    private SunmiPrinterService sunmiPrinterService;

    /**
     * Keeping one callback instance means every bind request reports to the same object, which
     * updates the shared field.
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        public void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
        }

        @Override
        public void onDisconnected() {
            sunmiPrinterService = null;
        }
    };

    private SunmiPrintHelper() {
    }

    public static SunmiPrintHelper getInstance() {
        return helper;
    }

    public void initSunmiPrinterService(Context context) {
        // Skips rebinding while a service is held; after onDisconnected clears the field, the next
        // call binds again.
        if (sunmiPrinterService != null) {
            return;
        }
        try {
            // The service is not returned here; it arrives later through onConnected, so a print
            // right after this call can still find the field null.
            InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
        } catch (Exception e) {
            System.out.println("No se pudo conectar la impresora " + e.getMessage());
        }
    }

    /**
     * Imprime el logo, el ticket de datosFactura (encabezado, productos de tres en tres columnas,
     * totales y pie) y el QR. saltos son las lineas en blanco despues de cada imagen; centrado
     * centra el encabezado, el pie y las imagenes.
     */
    public void printBitmap(Bitmap logo, Bitmap qr, int saltos, ArrayList<String>[] ticket, boolean centrado) {
        // Printing before the connection arrives only logs a message, and the ticket is lost
        // rather than queued.
        if (sunmiPrinterService == null) {
            System.out.println("Impresora no conectada");
            return;
        }
        // One alignment applies to the header, footer and both images; the totals block overrides
        // it for a moment.
        int alineacion = centrado ? 1 : 0;
        try {
            sunmiPrinterService.setAlignment(alineacion);
            if (logo != null) {
                sunmiPrinterService.printBitmap(logo);
                sunmiPrinterService.lineWrap(saltos);
            }
            for (String linea : ticket[0]) {
                sunmiPrinterService.printText(linea + "\n");
            }

            // One product row is three consecutive entries of ticket[1], laid out in columns 16, 7
            // and 8 wide with the alignments given alongside.
            int[] anchos = {16, 7, 8};
            int[] alineaciones = {0, 2, 2};
            // Stepping by three and requiring i + 2 to be in range drops a trailing group of one
            // or two entries; with 7 entries, rows start at 0 and 3 and entry 6 is never printed.
            for (int i = 0; i + 2 < ticket[1].size(); i += 3) {
                sunmiPrinterService.printColumnsString(new String[]{ticket[1].get(i), ticket[1].get(i + 1), ticket[1].get(i + 2)}, anchos, alineaciones);
            }

            // The totals use their own alignment, which is reset for the footer two steps later.
            sunmiPrinterService.setAlignment(2);
            for (String linea : ticket[2]) {
                sunmiPrinterService.printText(linea + "\n");
            }

            sunmiPrinterService.setAlignment(alineacion);
            for (String linea : ticket[3]) {
                sunmiPrinterService.printText(linea + "\n");
            }
            if (qr != null) {
                sunmiPrinterService.printBitmap(qr);
                sunmiPrinterService.lineWrap(saltos);
            }
        } catch (Exception e) {
            // Any service error stops the rest of the ticket, so output can end partway.
            System.out.println("Error al imprimir " + e.getMessage());
        }
    }

    public void feedPaper() {
        if (sunmiPrinterService == null) {
            return;
        }
        try {
            sunmiPrinterService.lineWrap(3);
        } catch (Exception e) {
            System.out.println("Error al avanzar papel " + e.getMessage());
        }
    }
}
