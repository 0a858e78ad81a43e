package com.lormeno.pos31.printUtilsBT;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {

    /**
     * La imagen como comando ESC/POS de imagen raster (GS v 0): cabecera con el ancho en bytes y
     * el alto en puntos, luego las filas, un bit por punto, el bit alto a la izquierda. Los puntos
     * oscuros y no transparentes se imprimen.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int ancho = bmp.getWidth();
        int alto = bmp.getHeight();
        int bytesFila = (ancho + 7) / 8;

        byte[] datos = new byte[8 + bytesFila * alto];
        datos[0] = 0x1D;
        datos[1] = 0x76;
        datos[2] = 0x30;
        datos[3] = 0;
        datos[4] = (byte) (bytesFila % 256);
        datos[5] = (byte) (bytesFila / 256);
        datos[6] = (byte) (alto % 256);
        datos[7] = (byte) (alto / 256);

        int[] pixeles = new int[ancho * alto];
        bmp.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                int p = pixeles[y * ancho + x];
                int luminancia = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                if (Color.alpha(p) >= 128 && luminancia < 128) {
                    datos[8 + y * bytesFila + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return datos;
    }
}
