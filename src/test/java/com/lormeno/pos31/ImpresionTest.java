package com.lormeno.pos31;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lormeno.pos31.printUtilsBT.BluetoothPrint;
import com.lormeno.pos31.printUtilsBT.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    @Test
    public void decodeBitmapDaCabeceraYFilasRaster() {
        Bitmap bmp = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(8, 0, Color.BLACK);
        bmp.setPixel(3, 1, Color.DKGRAY);
        bmp.setPixel(4, 1, Color.TRANSPARENT);
        bmp.setPixel(5, 1, Color.LTGRAY);

        byte[] esperado = {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0,
                (byte) 0x80, (byte) 0x80,
                0x10, 0x00};
        assertArrayEquals(esperado, Utils.decodeBitmap(bmp));
    }

    @Test
    public void printDataLlegaAlSocketDeLaImpresoraEmparejada() throws Exception {
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impresora).setName("InnerPrinter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(impresora)));

        // el dispositivo de prueba da siempre el mismo socket: se lee lo que la app escribe en el
        BluetoothSocket socket = impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        InputStream salida = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        Thread lector = new Thread(() -> {
            try {
                int b;
                while ((b = salida.read()) != -1) {
                    recibido.write(b);
                }
            } catch (Exception ignored) {
            }
        });
        lector.start();

        Bitmap qr = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.BLACK);
        Application app = RuntimeEnvironment.getApplication();
        new BluetoothPrint(app, app.getResources()).printData("FACTURA\nSERIE: A1\nTOTAL:10.00\n", "", "", true, qr);
        lector.join(5000);

        String bytes = new String(recibido.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(bytes, bytes.contains("\u001Ba\u0001FACTURA\nSERIE: A1\nTOTAL:10.00\n"));
        assertTrue(bytes, bytes.contains("\u001Ba\u0001\u001Dv0\u0000\u0001\u0000\u0001\u0000\u00FF\n\n\n"));
    }
}
