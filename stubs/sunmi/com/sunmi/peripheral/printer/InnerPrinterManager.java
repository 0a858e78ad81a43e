// Stand-in for the device's printer library (binds the inner printer's service): only what
// SunmiPrintHelper uses, for builds and runs off the device. It connects at once, on the
// caller's thread.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {

    private static final InnerPrinterManager manager = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return manager;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(new SunmiPrinterService());
        return true;
    }
}
