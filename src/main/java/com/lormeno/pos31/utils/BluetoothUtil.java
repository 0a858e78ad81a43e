package com.lormeno.pos31.utils;

public class BluetoothUtil {

    // con la impresora interna (false) imprime SunmiPrintHelper
    public static boolean isBlueToothPrinter = false;
}
