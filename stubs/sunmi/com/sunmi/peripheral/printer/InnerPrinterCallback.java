// Stand-in for the device's printer library (the inner printer's service connection):
// only what SunmiPrintHelper uses, for builds and runs off the device.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
