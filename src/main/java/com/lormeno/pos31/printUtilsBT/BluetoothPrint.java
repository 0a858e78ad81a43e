/*
 * Finds a paired Bluetooth receipt printer by its advertised name, opens an RFCOMM socket to it,
 * and writes a print job of a logo image, centered text, an optional QR bitmap and line feeds.
 * printData drives the sequence. When checkConnection reports no live socket, it calls
 * findBluetoothDevice and then openBluetoothPrinter, which stores the socket's streams in fields
 * and starts the reader thread from beginListenData. All printing writes to the shared
 * outputStream field, so it needs a successful open first. printData then calls disconnectBT on
 * both its success and its error path, which stops the reader through the volatile stopWorker flag
 * and closes the streams and socket, so the next job reconnects.
 */
package com.lormeno.pos31.printUtilsBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lormeno.pos31.DatosCertificacion;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * One instance holds at most one printer connection at a time in its fields, and each reconnect
 * replaces the socket, streams and reader thread.
 */
public class BluetoothPrint {


    /**
     * Reader thread created by each beginListenData call. It ends on its own once stopWorker is
     * set or a read fails.
     */
    Thread thread;
    /**
     * Bytes of the incoming line received so far, not counting the newline. A fresh 1024-byte
     * array is allocated on every beginListenData call.
     */
    byte[] readBuffer;
    /**
     * Next free index in readBuffer, which is also the length of the partial line. It goes back to
     * 0 after each newline.
     */
    int readBufferPosition;
    /**
     * Written by disconnectBT on the caller's thread and read by the reader loop on its own
     * thread. Being volatile, the loop sees the change without further locking.
     */
    volatile boolean stopWorker;
    String uuidglobal;
    // Conexion bluetooth para impresion
    OutputStream outputStream;
    /**
     * Read only by the reader thread started in beginListenData.
     */
    InputStream inputStream;
    /**
     * Null until the first openBluetoothPrinter call. checkConnection tests it to decide whether
     * printData must reconnect.
     */
    BluetoothSocket bluetoothSocket;
    /**
     * Kept between calls, because findBluetoothDevice assigns it only on a name match. A device
     * found earlier therefore survives a later search that matches nothing.
     */
    BluetoothDevice bluetoothDevice;
    BluetoothAdapter bluetoothAdapter;

    Resources resources;

    //printer
    public static final byte[] ESC_ALIGN_LEFT = new byte[] {0x1b, 'a', 0x00};
    /**
     * ESC 'a' n sets justification: n=0 left, n=1 center, n=2 right. These bytes are sent before
     * data that should follow that alignment.
     */
    public static final byte[] ESC_ALIGN_RIGHT = new byte[] {0x1b, 'a', 0x02};
    public static final byte[] ESC_ALIGN_CENTER = new byte[] {0x1b, 'a', 0x01};
    /**
     * ESC 'E' 0 switches emphasized (bold) printing off.
     */
    public static final byte[] ESC_CANCEL_BOLD = new byte[]{0x1B, 0x45, 0};
    /**
     * ESC '!' 0, the same three bytes as PRINT_MODE_NORMAL below.
     */
    public static byte[] format = { 27, 33, 0 };
    public static byte[] PRINT_MODE_NORMAL = { 0x1B, 0X21, 0x00 };
    /**
     * Needed by getBitmapFromUri to reach the content resolver.
     */
    Context context;
    /**
     * Only stores its arguments. No adapter lookup or connection happens until printData or the
     * Bluetooth methods are called.
     */
    public BluetoothPrint(Context context, Resources resources) {
        this.context = context;
        this.resources = resources;
    }

    //region Bluetooth
    public void findBluetoothDevice() {

        try {
            // The device's default local adapter. The bonded set below contains only devices
            // already paired in system settings, and no discovery scan is started.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            //Filtrar para buscar las impresoras de Bluetooth solamente
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
            // An empty bonded set skips the loop, leaving bluetoothDevice unchanged.
            if (pairedDevice.size() > 0) {
                // Each name is compared exactly and case-sensitively against a fixed list. A match
                // with a non-empty address breaks the loop, so when several listed printers are
                // paired, the set's iteration order decides which one is taken.
                for (BluetoothDevice pairedDev : pairedDevice) {
                    String device = pairedDev.getName();
                    Log.e("device: ", device);
                    // colocar impresoras aquí

                    if (pairedDev.getName().equals("InnerPrinter")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        // Only a non-empty address ends the search. A match without one is kept
                        // for now, but a later matching device in the set can replace it.
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("CloudPrint_0417")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("CloudPrint_0657")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("CloudPrint_0242")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("MTP-II_BE78")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("MTP-IICE8C")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("MTP-II_0FB7")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    if (pairedDev.getName().equals("MTP-II_87F9")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //MHT-P80A
                    if (pairedDev.getName().equals("MHT-P80A")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0602
                    if (pairedDev.getName().equals("CloudPrint_0602")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0372
                    if (pairedDev.getName().equals("CloudPrint_0372")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_1221
                    if (pairedDev.getName().equals("CloudPrint_1221")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0283
                    if (pairedDev.getName().equals("CloudPrint_0283")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0325
                    if (pairedDev.getName().equals("CloudPrint_0325")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0318
                    if (pairedDev.getName().equals("CloudPrint_0318")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0293
                    if (pairedDev.getName().equals("CloudPrint_0293")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP320-6012-E
                    if (pairedDev.getName().equals("RPP320-6012-E")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0225
                    if (pairedDev.getName().equals("CloudPrint_0225")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0271
                    if (pairedDev.getName().equals("CloudPrint_0271")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_1143
                    if (pairedDev.getName().equals("CloudPrint_1143")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0681
                    if (pairedDev.getName().equals("CloudPrint_0681")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0402
                    if (pairedDev.getName().equals("CloudPrint_0402")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0284
                    if (pairedDev.getName().equals("CloudPrint_0284")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0095
                    if (pairedDev.getName().equals("CloudPrint_0095")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP320-9029-E
                    if (pairedDev.getName().equals("RPP320-9029-E")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0294
                    if (pairedDev.getName().equals("CloudPrint_0294")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0099
                    if (pairedDev.getName().equals("CloudPrint_0099")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_1377
                    if (pairedDev.getName().equals("CloudPrint_1377")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP320-402d-E
                    if (pairedDev.getName().equals("RPP320-402d-E")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0056
                    if (pairedDev.getName().equals("CloudPrint_0056")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0551
                    if (pairedDev.getName().equals("CloudPrint_0551")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP320-202a-E
                    if (pairedDev.getName().equals("RPP320-202a-E")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0304
                    if (pairedDev.getName().equals("CloudPrint_0304")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0135
                    if (pairedDev.getName().equals("CloudPrint_0135")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_1634
                    if (pairedDev.getName().equals("CloudPrint_1634")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //MPT-II
                    if (pairedDev.getName().equals("MPT-II")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //BlueTooth Printer
                    if (pairedDev.getName().equals("BlueTooth Printer")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0638
                    if (pairedDev.getName().equals("CloudPrint_0638")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0660
                    if (pairedDev.getName().equals("CloudPrint_0660")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_1085
                    if (pairedDev.getName().equals("CloudPrint_1085")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente: " + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //CloudPrint_0885
                    if (pairedDev.getName().equals("CloudPrint_0885")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente" + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //POS58C1
                    if (pairedDev.getName().equals("POS58C1")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente" + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP200-B
                    if (pairedDev.getName().equals("RPP200-B")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente" + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //RPP200-E
                    if (pairedDev.getName().equals("RPP200-E")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente" + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }
                    //POS58C1
                    if (pairedDev.getName().equals("POS58C1")) {
                        bluetoothDevice = pairedDev;
                        Log.e("conexion: ", "Bluetooth Conectado Correctamente" + pairedDev.getName());
                        if (!pairedDev.getAddress().isEmpty()) {
                            break;
                        }
                    }

                }
            }
            // The field is never cleared at the start of the method, so this message appears only
            // when no call has ever found a listed printer.
            if (bluetoothDevice == null) {
                System.out.println("No fue posible conectar con la impresora intente de nuevo 1233");
            }
        }
        catch (Exception ex) {
            // Any exception from the adapter or the bonded set is printed and logged, not
            // rethrown. The caller learns of failure only through bluetoothDevice staying null.
            ex.printStackTrace();
            Log.e("error con:", ex.toString());
        }
    }
    /**
     * Needs bluetoothDevice to be set by findBluetoothDevice first. Every exception, including one
     * from a null device, is caught and printed, so callers must test checkConnection to learn
     * whether the open worked.
     */
    public void openBluetoothPrinter() {
        try
        {
            //Standard uuid from string //
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Default protocol
            // Creates an unconnected socket for the serial-port service UUID above. No radio
            // traffic happens until connect().
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread until the link is up or fails. On failure the
            // exception is printed, the new socket is closed and the streams keep their previous
            // values.
            bluetoothSocket.connect();
            // The streams are fetched only after connect() returns, so they always belong to a
            // connected socket when this line runs.
            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();
            // The reader thread reads the inputStream field, so it is started only after that
            // field has been assigned on the line above.
            beginListenData();
            Log.e("openbt","termina bien OPEN BT");

        }catch(Exception ex)
        {
            System.out.println("exception openBluetoothPrinter: " + ex.getMessage());
            try {
                bluetoothSocket.close(); // el socket que no conecto no queda abierto
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * False before any open and after disconnectBT closes the socket. That false result is what
     * makes printData search for a printer and reconnect before each new job.
     */
    public boolean checkConnection() {
        return ((this.bluetoothSocket != null) && (this.bluetoothSocket.isConnected()));
    }


    /**
     * Starts a background thread that polls the printer's input stream and splits incoming bytes
     * into lines at each newline byte. It reuses the shared readBuffer and readBufferPosition
     * fields, so it relies on being started once per connection.
     */
    public void beginListenData() {

        try {

            // Bound to the main looper, so Runnables posted from the reader thread run on the UI
            // thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            final byte delimiter = 10; //This is the ASCII code for a newline character
            // Resets the shared state so a reopened connection starts with the loop enabled and an
            // empty partial line.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            thread  = new Thread(new Runnable()
            {
                public void run()

                {
                    // The loop ends when the thread is interrupted, when disconnectBT sets
                    // stopWorker, or when the catch below sets stopWorker after a failure.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker)
                    {
                        try
                        {
                            // available() does not block. When it returns 0 the loop goes straight
                            // back to the checks and polls again without sleeping.
                            int byteAvailable = inputStream.available();
                            if(byteAvailable > 0)
                            {
                                byte[] packetByte = new byte[byteAvailable];
                                // The array is sized to the count just reported, and the for loop
                                // below walks that many bytes from it.
                                inputStream.read(packetByte);
                                for(int i=0;i<byteAvailable;i++)
                                {
                                    byte b = packetByte[i];
                                    // Tracing bytes 'O','K',10: the first two are stored, taking
                                    // readBufferPosition from 0 to 2. The newline then copies
                                    // those 2 bytes out and resets the position to 0.
                                    if(b == delimiter)
                                    {
                                        // Exactly readBufferPosition bytes are copied, so the
                                        // newline itself never becomes part of the line.
                                        byte[] encodedByte = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedByte, 0, encodedByte.length);
                                        // The line's bytes are decoded as US-ASCII, one character
                                        // per byte.
                                        new String(encodedByte, "US-ASCII");
                                        readBufferPosition = 0;

                                        // Hands control to the main thread once per completed
                                        // line, through the handler created above.
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Stores the byte and advances the position. A line longer
                                        // than 1024 bytes makes this store throw, which the catch
                                        // below turns into stopping the loop.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure ends the loop, including the IOException that follows
                            // once disconnectBT has closed the input stream.
                            stopWorker = true;
                        }
                    }
                }
            });

            // Runs concurrently with the caller. openBluetoothPrinter returns without waiting for
            // any data from the printer.
            thread.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Print
    public void printData(String texto, String cliente, String total, boolean esFactura, Bitmap bitmapQR) {
        // Runs one complete job: reconnect if needed, print the logo, the centered text, the
        // optional QR bitmap and three line feeds, then wait and disconnect.
        String enter = "";

        // A lookup followed by an open happens only when there is no connected socket. Because
        // every job ends by closing the socket, in practice each job reconnects.
        if (checkConnection() == false) {
            findBluetoothDevice();
            openBluetoothPrinter();
        }

        try
        {
            // The logo location is the getLogo string of the first entry in
            // DatosCertificacion.datosList, parsed as a URI. An empty list makes get(0) throw,
            // which the catch below absorbs.
            Uri path = Uri.parse(DatosCertificacion.datosList.get(0).getLogo());
            Bitmap myBitmap = getBitmapFromUri(path);
            int calidad = 1;
            // printPhoto only logs when the bitmap is null, so a missing or undecodable logo does
            // not stop the job.
            printPhoto(calidad, myBitmap);
        }catch (Exception ex){
            // A logo failure is logged at debug level and the job goes on with the text. The
            // return below is reached only if the logging call itself throws.
            try{
                Log.d("CATCH-IMAGEN",ex.toString());
            }catch (Exception ex2){
                ex2.printStackTrace();
                Log.e("er1: ", ex2.toString());
                return;
            }

        }



        try {

            // Centering is sent before the text, so the text prints centered.
            outputStream.write(ESC_ALIGN_CENTER);
            // getBytes() with no argument encodes with the platform default charset, and the
            // printer receives those bytes unchanged.
            outputStream.write(texto.getBytes());
            if (bitmapQR != null){
                int calidad = 1;
                // The QR image goes after the text. printPhoto sends its own centering command
                // before the image bytes.
                printPhoto(calidad, bitmapQR);
            }
            // Three newline bytes feed paper after the last printed line.
            enter = "\n\n\n";
            outputStream.write(enter.getBytes());

            int espera = 2000;
            // Blocks the calling thread for 2000 ms before the connection is closed. A call to
            // printData therefore takes at least two seconds once the writes succeed.
            Thread.sleep(espera);
            disconnectBT();

        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("er1: ", ex.toString());
            // The error path also disconnects, so a failed write still leaves no open socket
            // behind.
            disconnectBT();
        }
    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the URI read-only through the app's content resolver. This works for content URIs
        // the app has permission to read.
        ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // Decodes the whole image into memory. BitmapFactory returns null when the data cannot be
        // decoded, and printPhoto then only logs it.
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // The descriptor is closed after decoding, because the returned bitmap no longer depends
        // on it.
        parcelFileDescriptor.close();
        return image;
    }
    //endregion

    public void disconnectBT()
    {
        try{
            // Setting the flag first lets the reader loop finish. Closing the input stream below
            // also makes its next available() call throw, which stops it too.
            stopWorker = true;
            // The streams are closed before the socket. An exception at any step skips the
            // remaining closes and is only printed.
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a centered bitmap to the current outputStream. Exceptions are printed and not
     * rethrown, so the calling job carries on with its next write.
     */
    public void printPhoto(int img, Bitmap btm) {

        try {
            Bitmap bmp = btm;

            if(bmp!=null){
                // The bytes returned by Utils.decodeBitmap are sent as they are, after the
                // alignment command.
                byte[] command = Utils.decodeBitmap(bmp);
                outputStream.write(ESC_ALIGN_CENTER);
                outputStream.write(command);
            }else{
                Log.e("Print Photo error", "the file isn't exists");
            }
        }catch(Exception e){
            // A write failure here, such as a null or closed outputStream, lands in this catch.
            // printData does not see it and still goes on to its text writes.
            e.printStackTrace();
            System.out.println("catch de imprimir fotoQR = " + e.getMessage() + " **");
        }
    }


}
