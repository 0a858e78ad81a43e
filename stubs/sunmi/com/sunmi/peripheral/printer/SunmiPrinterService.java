// Stand-in for the device's printer library (the inner printer's service): only what
// SunmiPrintHelper uses, for builds and runs off the device. Instead of paper, every line and
// image it prints goes to the transcript (and to System.out); an image is written as
// "[imagen WxH]", a fed line as "".
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SunmiPrinterService {

    public static final List<String> transcript = Collections.synchronizedList(new ArrayList<>());

    private static void escribir(String linea) {
        transcript.add(linea);
        System.out.println("[impresora] " + linea);
    }

    public void setAlignment(int alignment) {
    }

    public void printText(String text) {
        escribir(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
    }

    public void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) {
        escribir(String.join("  ", colsTextArr));
    }

    public void printBitmap(Bitmap bitmap) {
        escribir("[imagen " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    public void lineWrap(int n) {
        for (int i = 0; i < n; i++) {
            escribir("");
        }
    }
}
