/*
 * Runs a point-of-sale invoicing screen. The user builds a list of sale lines and identifies the
 * buyer by tax number or ID number, then submits the sale to a SOAP service for certification; the
 * result is stored in a local SQLite table, optionally printed, and shown in a dialog. Each
 * background AsyncTask makes one blocking SOAP or HTTP call on a worker thread and leaves the
 * response in a shared field, which its onPostExecute reads on the UI thread to update widgets.
 * facturar builds the document through WsCertifica and copies its totals into fields before
 * certification starts; the printing path through SegundoPlanoImprimir, imprimirLogo and
 * datosFactura reads those totals and the buyer fields afterwards. The ticket and each SOAP
 * request take issuer data from the first entry of DatosCertificacion.datosList.
 */
package com.lormeno.pos31;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lormeno.pos31.entidades.Establecimientos;
import com.lormeno.pos31.printUtilsBT.BluetoothPrint;
import com.lormeno.pos31.utils.BluetoothUtil;
import com.lormeno.pos31.utils.SunmiPrintHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.JAXBException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FacturacionActivity extends AppCompatActivity implements View.OnClickListener {

    ImageButton btnProductos;

    ImageButton btnBarras;
    Button btnAgregar, btnFacturar, btnAgregarProducto, btnBuscar, btnCF,
            btnAceptar;
    ImageButton botonMenu;

    /**
     * Volley queue that enviarWhatsapp creates on its first call and reuses for every later
     * message from this activity.
     */
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;

    /**
     * Last NIT or CUI lookup response. cosultarWSDL and cosultarCUI set it to null before calling,
     * so after a failed call it is null and the cast in onPostExecute throws into the catch branch
     * that shows the invalid-number message.
     */
    SoapObject resultStringNIT;
    /**
     * Response of the certification call, read by SegundoPlanoCertificar.onPostExecute.
     * certificarWSDL nulls it first, so a failed call sends that method to its error toast and
     * re-enables the invoice button.
     */
    SoapObject resultStringFactura;

    RecyclerView recycler;
    private RecyclerAdapterVenta adapter;
    /**
     * Lines of the current sale. The list is handed to RecyclerAdapterVenta in init, and this
     * class appends to it and clears it directly, calling notifyDataSetChanged after each change
     * so the list view stays in step.
     */
    public ArrayList<Productos> itemsListaProductosVentas;

    Switch switchFormularioProducto;
    EditText txtNIT, txtNombre, txtPrecio, txtCantidad, txtProducto,txtCorreo,txtDireccion;

    /**
     * Sum reported by the adapter and shown on screen. The printed totals come instead from the
     * WsCertifica values that facturar copies into the fields below.
     */
    BigDecimal totalAgregado;
    /**
     * These totals are copied from WsCertifica in facturar and read by datosFactura when the
     * ticket is built. They stay null until the first facturar, so the ticket code must only run
     * after a certification has started.
     */
    BigDecimal totalCobrar;
    BigDecimal totalDescuento;
    BigDecimal totalPetroleo;
    BigDecimal totalSubsidio;


    BigDecimal totalHospedaje;
    /**
     * Text cut out of the certification string between the TotalIva= and MontoAfectoIVA= markers,
     * stored as is in the local documents table.
     */
    String totalIva;

    /**
     * DECIMAL128 gives 34 significant digits for the amount divided by price in datosFactura. A
     * BigDecimal divide without a context throws on non-terminating quotients such as 100 divided
     * by 3.
     */
    MathContext mathContext = MathContext.DECIMAL128;

    TextView txtTotal, txtExito;
    EditText txtNumeroTelefono;


    /**
     * Set by certificarWSDL to OK on success, or to Error followed by the exception message on
     * failure.
     */
    String mensaje = "";

    CheckBox checkImprimir, chkExento;

    /**
     * Buyer identity used for the certified document, the local record and the ticket. The lookups
     * or the CF button set it, and limpiar clears it; facturar refuses to continue while
     * nitBuscado is null or empty.
     */
    String nitBuscado, nombreBuscado;

    ConexionSQLiteHelper conSQL;

    Spinner spinnerBomba, spinnerFactura, spinnerEstablecimientos;

    public String guid2;
    public String serie2;
    public String serial2;

    public String timeStamp;

    Button btnReimprimir;

    ArrayAdapter<Integer> adapterBomba;
    ArrayAdapter<String> adapterTipo;
    ArrayAdapter<com.lormeno.pos31.entidades.Establecimientos> adapterEstablecimientos;


    ImageView qrCodeImageView;

    /**
     * Set only after a successful certification, so limpiar clears the form once per issued
     * document and does nothing at other times.
     */
    boolean sePuedeLimpiar = false;

    /**
     * Static, and replaced both by onCreate and by each establishments response, so it holds the
     * latest load for any code that reads it statically.
     */
    public static ArrayList<com.lormeno.pos31.entidades.Establecimientos> listaEstablecimientos;
    public static SoapObject resultStringEstablecimientos;

    /**
     * A single fragment instance that the switch adds and removes, so the form keeps the same
     * object across toggles.
     */
    AgregarProductoFragment agregarProductoFragment;

    /**
     * Recomputed in facturar from the type spinner, where any position other than 0 means a
     * cambiaria invoice. It is read by the printing code to add a second copy, the due-date block
     * and the signature line.
     */
    boolean esCambiaria = false;
    String fechaVencimientoCambiaria = "";

    /**
     * Receives the products chosen in PopUpProductosActivity as a JSON array under the
     * LIST_OF_OBJECTS extra. Gson deserializes the array and actualizarLista appends it to the
     * sale.
     */
    ActivityResultLauncher<Intent> productosActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled result leaves the sale unchanged. On OK the extras and the key
                    // are expected to be present.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();

                        String listSerializedToJson = data.getExtras().getString("LIST_OF_OBJECTS");
                        Type listType = new TypeToken<ArrayList<Productos>>() {
                        }.getType();
                        ArrayList<Productos> listaNueva = new Gson().fromJson(listSerializedToJson, listType);
                        actualizarLista(listaNueva);
                    }
                }
            });

    /**
     * Receives a scanned code under the same LIST_OF_OBJECTS key. The code is put into the product
     * field and then resolved against the catalog by buscarProducto.
     */
    ActivityResultLauncher<Intent> scannerActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        Intent data = result.getData();

                        String codigo = data.getExtras().getString("LIST_OF_OBJECTS");
                        txtProducto.setText(codigo);
                        buscarProducto(codigo);
                    }
                }
            });

    /**
     * Created again for each print on the non-Sunmi path.
     */
    BluetoothPrint btprint;
    /**
     * Plain-text ticket that datosFactura overwrites on each call and that the Bluetooth printer
     * path prints right after.
     */
    String textoGlobal = "";


    /**
     * Scaled logo cached after the first successful load, so later prints skip loading and
     * scaling. It stays null when the logo cannot be read, so the load is tried again on the next
     * print.
     */
    Bitmap bitmapLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Binds the views, starts the establishments lookup in the background, and reloads the
        // certification data when the first entry exists but its phrase is empty.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facturacion);
        this.getSupportActionBar().hide();
        // Reset here so a static list left by an earlier instance is not kept while the new load
        // is pending.
        listaEstablecimientos = new ArrayList<>();
        conSQL = new ConexionSQLiteHelper(this.getApplicationContext());

        init();
        // Started after init because its onPostExecute sets an adapter on spinnerEstablecimientos,
        // which init binds.
        new SegundoPlanoEstablecimientos().execute();

        // The checks are nested so that a null or empty list skips the reload instead of throwing.
        if (DatosCertificacion.datosList != null) {
            if (DatosCertificacion.datosList.size() > 0) {
                if (DatosCertificacion.datosList.get(0).getFrase().isEmpty()) {
                    System.out.println("frases is empty");
                    try {
                        DatosCertificacion.llenarArregloCertificacion(conSQL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        System.out.println("catch en llenarArregloCertificacion FacturacionAct: " + e.getMessage());
                    }
                }
            }
        }
        // Only logs. The empty catch absorbs the exception thrown when datosList is null or empty.
        try {
            System.out.println("esta es frase y escenario si no hay consulta = " +
                    DatosCertificacion.datosList.get(0).getFrase() + " --- " +
                    DatosCertificacion.datosList.get(0).getEscenario());
        } catch (Exception e) {

        }
    }




    /**
     * Binds the widgets and listeners; it must run after setContentView and before any task that
     * touches the views. The pump spinner gets one entry per pump from the certification data.
     * When that count is zero or cannot be parsed the spinner is hidden, and other methods test
     * its visibility to decide whether a pump number applies.
     */
    public void init() {


        btnProductos = findViewById(R.id.btnProductos);

        btnAgregar = findViewById(R.id.btnAgregar);
        btnFacturar = findViewById(R.id.btnFacturar);
        btnAgregarProducto = findViewById(R.id.btnAgregarProducto);
        btnBuscar = findViewById(R.id.btnBuscar);
        btnCF = findViewById(R.id.btnCF);
        txtNIT = findViewById(R.id.txtNIT);
        recycler = findViewById(R.id.recycler);
        txtNombre = findViewById(R.id.txtCliente);
        txtPrecio = findViewById(R.id.txtPrecio);
        txtCantidad = findViewById(R.id.txtCantidad);
        txtProducto = findViewById(R.id.txtProducto);
        botonMenu = findViewById(R.id.botonMenu);
        btnBarras = findViewById(R.id.btnBarras);
        txtTotal = findViewById(R.id.txtTotal);
        txtCorreo = findViewById(R.id.txtCorreo);
        txtDireccion = findViewById(R.id.txtDireccion);
        spinnerBomba = findViewById(R.id.spinnerBomba);
        spinnerFactura = findViewById(R.id.spinnerTipo);
        spinnerEstablecimientos = findViewById(R.id.spinnerEstablecimientos);
        switchFormularioProducto = findViewById(R.id.switchFormularioProducto);
        agregarProductoFragment = new AgregarProductoFragment();
        // Checked adds the shared fragment into its frame, and unchecked removes the same
        // instance.
        switchFormularioProducto.setOnClickListener(v -> {
            if (switchFormularioProducto.isChecked()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.add(R.id.frame_agregar_producto, agregarProductoFragment).commit();
            } else {

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.remove(agregarProductoFragment).commit();
            }
        });

        int numB = 0;
        ArrayList<String> listaFacturas;

        ArrayList<String> listaN = new ArrayList<>();


        // A missing entry or a non-numeric pump count leaves numB at 0, so no entries are
        // produced.
        try {
            numB = Integer.parseInt(DatosCertificacion.datosList.get(0).getNumBombas());
        } catch (Exception e) {
        }

        // Labels are 1-based, and elsewhere the selected position plus one gives the pump number,
        // e.g. position 0 is Bomba 1.
        for (int i = 1; i <= numB; i++) {
            listaN.add("Bomba " + i);
        }
        adapterBomba = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, listaN);
        spinnerBomba.setAdapter(adapterBomba);
        // With no pumps the spinner is hidden; facturar and datosFactura only send or print a pump
        // number while it is visible.
        if (adapterBomba.getCount() <= 0) {
            spinnerBomba.setVisibility(View.GONE);
        }


        // Position 0 is an ordinary invoice, and facturar treats any other position as a cambiaria
        // invoice.
        listaFacturas = new ArrayList<>();
        listaFacturas.add("Factura");
        listaFacturas.add("Fact Cambiaria");

        adapterTipo = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, listaFacturas);
        spinnerFactura.setAdapter(adapterTipo);
        spinnerFactura.setSelection(0);
        spinnerEstablecimientos.setSelection(0);
        btnBarras.setOnClickListener(v -> {
            final Intent scannerIntent = new Intent(this, SimpleScannerActivity.class);
            scannerActivityResultLauncher.launch(scannerIntent);
        });

        checkImprimir = findViewById(R.id.checkImprimir);
        btnProductos.setOnClickListener(this);
        btnCF.setOnClickListener(this);
        btnBuscar.setOnClickListener(this);
        btnFacturar.setOnClickListener(this);
        btnAgregar.setOnClickListener(this);
        botonMenu.setOnClickListener(this);
        recycler = findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler.setLayoutManager(manager);
        // A fresh, empty sale each time init runs; the adapter receives this list.
        itemsListaProductosVentas = new ArrayList<>();
        adapter = new RecyclerAdapterVenta(itemsListaProductosVentas, null, this);
        recycler.setAdapter(adapter);
    }

    /**
     * Appends every given product. Duplicates are kept as separate lines, and an empty list only
     * triggers the refresh and the total recalculation.
     */
    public void actualizarLista(ArrayList<Productos> listaN) {
        for (int i = 0; i < listaN.size(); i++) {
            itemsListaProductosVentas.add(listaN.get(i));
        }
        adapter.notifyDataSetChanged();
        calcularTotal();
    }

    // agrega el producto que encontro buscarProducto, como lo arma el catalogo
    public void agregarProducto() {
        // Matches the catalog by exact, case-sensitive name from the product field and builds a
        // new line from the typed price and quantity, copying the category. Category 6 marks the
        // line exempt and prefixes an asterisk to its name. A blank or non-numeric price or
        // quantity throws inside the try and silently adds nothing; when no name matches, nothing
        // happens.
        for (Productos producto : Productos.productosList) {
            if (producto.getNombre().equals(txtProducto.getText().toString())) {
                try {
                    Productos productoNuevo = new Productos();
                    BigDecimal precioSelec = new BigDecimal(txtPrecio.getText().toString().trim());
                    productoNuevo.setCantVenta(new BigDecimal(txtCantidad.getText().toString().trim()));
                    productoNuevo.setPrecioSeleccionado(precioSelec);
                    productoNuevo.setPrecio1(precioSelec);
                    productoNuevo.setNombre(producto.getNombre());
                    productoNuevo.setIdCategoria(producto.getIdCategoria());
                    if (producto.getIdCategoria() == 6) {
                        productoNuevo.setExento(true);
                        productoNuevo.setNombre("*" + producto.getNombre());
                    }
                    agregarProducto(productoNuevo);
                } catch (Exception ex) {
                }
                // Stops at the first matching name, even when the line could not be built.
                return;
            }
        }
    }

    /**
     * Wraps one product in a list, so single additions share the append, refresh and total logic
     * of actualizarLista.
     */
    public void agregarProducto(Productos producto) {
        ArrayList<Productos> listaN = new ArrayList<>();
        listaN.add(producto);
        actualizarLista(listaN);
    }

    public void openProductosActivityForResult() {
        Intent intent = new Intent(this, PopUpProductosActivity.class);
        productosActivityResultLauncher.launch(intent);
    }

    /**
     * Takes the sum from the adapter and shows it rounded half-even to two decimals, e.g. 12.345
     * shows as 12.34 and 12.355 as 12.36.
     */
    public void calcularTotal() {
        totalAgregado = adapter.calcularTotal();
        txtTotal.setText("TOTAL: " + totalAgregado.setScale(2, RoundingMode.HALF_EVEN).toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.botonMenu:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.btnAgregar:
                agregarProducto();
                break;
            case R.id.btnBuscar:
                // The length of the NIT field chooses the lookup. Input of 13 or more characters
                // is treated as a CUI and goes to SegundoCUI; shorter input is treated as a NIT
                // and goes to SegundoPlano.
                if (txtNIT.getText().toString().length() >= 13) {
                    SegundoCUI segundoCUI = new SegundoCUI();
                    segundoCUI.execute();
                } else {
                    SegundoPlano sp = new SegundoPlano();
                    sp.execute();
                }

                break;
            case R.id.btnCF:
                // The name field shows CF, but nombreBuscado holds Consumidor Final. facturar
                // later replaces nombreBuscado with the name field, so CF is what gets certified
                // unless the field is edited.
                txtNombre.setText("CF");
                nombreBuscado = "Consumidor Final";
                nitBuscado = "CF";
                break;
            case R.id.btnFacturar:
                // Disabled before facturar to block a second submission. The validation returns
                // and the catch blocks in facturar and SegundoPlanoCertificar enable it again;
                // after a success it is enabled when the success dialog is accepted.
                btnFacturar.setEnabled(false);
                facturar();
                break;
            case R.id.btnProductos:
                openProductosActivityForResult();
                break;

        }
    }

    /**
     * Left empty, so the system back button does not leave the screen; volverAtras calls the
     * superclass to leave on purpose.
     */
    @Override
    public void onBackPressed() {

    }

    private class SegundoCUI extends AsyncTask<Void, Void, Void> {
        /**
         * Runs the CUI query off the UI thread, then fills the name and number fields from the
         * response on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            cosultarCUI();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared first, so a failed lookup leaves the field empty and the invalid message in
            // the name field.
            txtNIT.setText("");
            try {
                // Property 2 of the response holds ResponseData1, a JSON text with nombre and CUI.
                // A null response or a missing key throws into the catch, and nitBuscado keeps its
                // previous value.
                SoapObject soapDatos = (SoapObject) resultStringNIT.getProperty(2);
                String json = soapDatos.getPrimitivePropertyAsString("ResponseData1");
                JSONObject usuario = new JSONObject(json);

                System.out.println("nombre " + usuario.getString("nombre") + "  CUI " + usuario.getString("CUI"));
                txtNombre.setText(usuario.getString("nombre"));
                txtNIT.setText(usuario.getString("CUI"));
                nombreBuscado = (usuario.getString("nombre"));
                nitBuscado = usuario.getString("CUI");
            } catch (Exception exp) {
                txtNombre.setText("CUI No Válido");
                System.out.println("catch on Post CUI: " + exp.getMessage());

            }
        }
    }

    /**
     * A blocking SOAP call that must run on a worker thread. It sends the typed number as Data2
     * with the CONSULTA_CUI operation, using the issuer NIT and the requestor from the first
     * certification entry. Errors are only logged, which leaves resultStringNIT null.
     */
    private void cosultarCUI() {
        String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        String METHOD_NAME = "RequestTransaction";
        String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        String URL = LoginActivity.urlCertificacion;
        resultStringNIT = null;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            Request.addProperty("Requestor", DatosCertificacion.datosList.get(0).getRequestor()); //id General de todas las peticiones
            Request.addProperty("Transaction", "SYSTEM_REQUEST");
            Request.addProperty("Country", "GT");
            Request.addProperty("Entity", DatosCertificacion.datosList.get(0).getNit());//Nit emisor
            Request.addProperty("User", DatosCertificacion.datosList.get(0).getRequestor());
            Request.addProperty("UserName", "TEST");
            Request.addProperty("Data1", "CONSULTA_CUI");
            Request.addProperty("Data2", txtNIT.getText().toString().trim());
            Request.addProperty("Data3", "");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag sets ksoap2's encoding for .NET-style services; every SOAP call in
            // this class sets it.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            resultStringNIT = (SoapObject) soapEnvelope.getResponse();
            System.out.println(resultStringNIT + " ---ResultStringCUI");

        } catch (Exception exp) {
            Log.d("MEnsaje:", "HOLAA11 error en consulta de CUI: " + exp.getMessage() + " ----------" + exp.toString());
        }
    }

    private class SegundoPlanoEstablecimientos extends AsyncTask<Void, Void, Void> {
        /**
         * Passes an empty NIT when there is no certification entry.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            cosultarWSDLEstablecimientos(DatosCertificacion.datosList.isEmpty() ? "" : DatosCertificacion.datosList.get(0).getNit());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Replaced before parsing, so a failed parse leaves a partial or empty list while the
            // spinner keeps its previous adapter.
            listaEstablecimientos = new ArrayList<Establecimientos>();
            try {

                System.out.println("MEnsaje 1234: HOLAA POST resultado ESTABLECIMIENTOS: " + resultStringEstablecimientos.toString() + " ----------");
                // The JSON array text is property 0 of the response's property 2. Each element
                // must carry all six keys; JSONObject.get throws on a missing key, which aborts
                // the loop before the spinner is updated.
                SoapObject soapDatos = (SoapObject) resultStringEstablecimientos.getProperty(2);

                System.out.println("Soap Property 0 = " + soapDatos);

                String dato1 = soapDatos.getProperty(0).toString();

                JSONArray jsonArray = new JSONArray(dato1);

                for (int i = 0; i < jsonArray.length(); i++) {
                    Establecimientos establecimientosTmp = new Establecimientos();
                    String idEstablecimiento = jsonArray.getJSONObject(i).get("id_establecimiento").toString().trim();
                    String nombre = jsonArray.getJSONObject(i).get("Nombre").toString().trim();
                    String direccion = jsonArray.getJSONObject(i).get("Direccion").toString().trim();
                    String municipio = jsonArray.getJSONObject(i).get("Municipio").toString().trim();
                    String departamento = jsonArray.getJSONObject(i).get("Departamento").toString().trim();
                    String estatus = jsonArray.getJSONObject(i).get("Estatus").toString().trim();


                    System.out.println("nombre: " + nombre + "\ndireccion: " + direccion);
                    establecimientosTmp.setId_establecimiento(idEstablecimiento);
                    establecimientosTmp.setNombre(nombre);
                    establecimientosTmp.setDireccion(direccion);
                    establecimientosTmp.setMunicipio(municipio);
                    establecimientosTmp.setDepartamento(departamento);
                    establecimientosTmp.setEstatus(estatus);

                    listaEstablecimientos.add(establecimientosTmp);

                }

                // Uses the application context. The spinner shows each item's toString text.
                adapterEstablecimientos = new ArrayAdapter<Establecimientos>(getApplicationContext(), R.layout.support_simple_spinner_dropdown_item, listaEstablecimientos);
                spinnerEstablecimientos.setAdapter(adapterEstablecimientos);

            } catch (Exception exp) {

                System.out.println("error1 consulta establecimientos onPost: " + exp.getMessage());
            }

        }

    }

    /**
     * A static, blocking SOAP call that stores its response in the static
     * resultStringEstablecimientos. Unlike the NIT and CUI calls it does not null the field first,
     * so after an error the field keeps the previous response, and the error is only logged.
     */
    private static void cosultarWSDLEstablecimientos(String nit) {
        final String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        final String METHOD_NAME = "RequestTransaction";
        final String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        final String URL = LoginActivity.urlCertificacion;


        // Query body built by concatenation. For example, nit 1234567 gives a one-element array
        // holding numero_nit 1234567 and id_establecimiento 0.
        String json = "[\n" +
                "  {\n" +
                "    \"numero_nit\": \"" + nit + "\",\n" +
                "    \"id_establecimiento\": \"" + "0" + "\"\n" +
                "  }\n" +
                "]";

        try {
            SoapObject Request1 = new SoapObject(NAMESPACE, METHOD_NAME);
            Request1.addProperty("Requestor", DatosCertificacion.datosList.get(0).getRequestor()); //id General de todas las peticiones
            Request1.addProperty("Transaction", "SYSTEM_REQUEST");
            Request1.addProperty("Country", "GT");
            Request1.addProperty("Entity", nit);
            Request1.addProperty("User", DatosCertificacion.datosList.get(0).getRequestor());
            Request1.addProperty("UserName", "ADMINISTRADOR");
            Request1.addProperty("Data1", "ESTABLECIMIENTO_QUERY_JSON");
            System.out.println(json + " -- el json de establecimiento");
            Request1.addProperty("Data2", json);
            Request1.addProperty("Data3", "");
            System.out.println("Requestor= " + DatosCertificacion.datosList.get(0).getRequestor());


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            System.out.println("EL XML QUE ENVIO PARA Establecimientos: ");
            System.out.println(Request1.toString() + " -el xml");

            soapEnvelope.setOutputSoapObject(Request1);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            resultStringEstablecimientos = (SoapObject) soapEnvelope.getResponse();
            System.out.println(resultStringEstablecimientos + " ---ResultStringEstablecimientos");


        } catch (Exception exp) {
            Log.d("MEnsaje:", "HOLAA11 error en Consultar Establecimientos: " + exp.getMessage() + " ----------" + exp.toString());
        }
    }

    private class SegundoPlano extends AsyncTask<Void, Void, Void> {
        /**
         * NIT counterpart of SegundoCUI; it uses property 1 of the response instead of property 2.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            cosultarWSDL();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Replaces # with K in the shown text, matching what cosultarWSDL sent, e.g. 1234567#
            // becomes 1234567K.
            String nitConK = txtNIT.getText().toString().trim().replace("#", "K");
            txtNIT.setText(nitConK.trim());
            try {

                // The name sits in property 1 of the response. An empty name is shown as NIT NO
                // VALIDO, but nitBuscado is still set from the field in that case.
                SoapObject soapDatos = (SoapObject) resultStringNIT.getProperty(1);
                nombreBuscado = soapDatos.getPrimitivePropertyAsString("nombre");
                if (nombreBuscado.isEmpty()) {
                    nombreBuscado = "NIT NO VALIDO";
                }
                txtNombre.setText(nombreBuscado);
                nitBuscado = txtNIT.getText().toString().trim();
            } catch (Exception e) {
                // A null response reaches here. The name field shows the error and nitBuscado
                // keeps its previous value.
                txtNombre.setText("Nit No Válido");
            }


        }

    }

    /**
     * A blocking getNIT SOAP call to the NIT service URL. It sends the issuer NIT, the requestor
     * and the buyer number with # changed to K, and it must run on a worker thread.
     */
    private void cosultarWSDL() {
        final String SOAP_ACTION = "http://tempuri.org/getNIT";
        final String METHOD_NAME = "getNIT";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = LoginActivity.urlConsultaNIT;
        resultStringNIT = null;
        try {


            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("Entity", DatosCertificacion.datosList.get(0).getNit());
            Request.addProperty("Requestor", DatosCertificacion.datosList.get(0).getRequestor());
            System.out.println("Requestor= " + DatosCertificacion.datosList.get(0).getRequestor());
            Request.addProperty("vNIT", txtNIT.getText().toString().trim().replace("#", "K").trim());


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            resultStringNIT = (SoapObject) soapEnvelope.getResponse();
            System.out.println(resultStringNIT + " ---ResultStringNIT");
        } catch (Exception exp) {
            Log.d("MEnsaje:", "HOLAA11 error en consulta de NIT: " + exp.getMessage() + " ----------" + exp.toString());
        }

    }

    /**
     * Validates the form and hands the sale to WsCertifica to build the document. It then copies
     * the resulting totals into fields for the ticket and starts certification in the background.
     */
    public void facturar() {


        // The placeholder name text or an empty nitBuscado means that no buyer was looked up or
        // chosen.
        if (txtNombre.getText().toString().trim().equals("Nombre del Cliente") || nitBuscado == null || nitBuscado.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Falta el NIT del cliente", Toast.LENGTH_SHORT).show();
            btnFacturar.setEnabled(true);
            return;
        }
        if (itemsListaProductosVentas.size() <= 0) {
            Toast.makeText(getApplicationContext(), "No ha seleccionado ningún producto", Toast.LENGTH_SHORT).show();
            btnFacturar.setEnabled(true);
            return;
        }


        // A one-element array used as a holder for the text returned by certificar.
        String[] xml = {""};
        WsCertifica ws = new WsCertifica();

        String direccion = txtDireccion.getText().toString().trim();
        // A blank address is sent as Ciudad. The ticket still leaves out the address line in that
        // case, because datosFactura reads the field directly.
        if (direccion.isEmpty() || direccion.equalsIgnoreCase("")) {
            direccion = "Ciudad";
        }
        ws.setDireccionCliente(direccion);

        ws.setListaDetalle(itemsListaProductosVentas);

        if (!txtNombre.getText().toString().trim().isEmpty())
            nombreBuscado = txtNombre.getText().toString().trim();
        else
            nombreBuscado = "Consumidor Final";

        ws.setNombre(nombreBuscado);
        ws.setNit(nitBuscado);
        // Reset on every call so that an earlier cambiaria sale does not carry over. Any spinner
        // position other than 0 sets it both here and on the WsCertifica object.
        esCambiaria = false;
        if (spinnerFactura.getSelectedItemPosition() != 0) {
            ws.esCambiaria = true;
            esCambiaria = true;
        }

        String correo = txtCorreo.getText().toString().trim();
        // A blank email becomes the single letter A before it is passed on.
        if (correo.isEmpty() || correo == null) {
            correo = "A";
        }

        ws.setCorreo(correo);
        // The pump number is sent only while the pump spinner is visible, as its position plus
        // one.
        if (spinnerBomba.getVisibility() != View.GONE) {
            ws.setNumBomba("" + (spinnerBomba.getSelectedItemPosition() + 1));

        }
        try {

            // certificar returns the document text followed by an OTROS DATOS:TotalIva= section.
            // totalIva is the text between that marker and MontoAfectoIVA=, e.g. OTROS
            // DATOS:TotalIva=10.71MontoAfectoIVA=89.29 gives 10.71.
            xml[0] = ws.certificar();
            totalCobrar = ws.decmonto_total;
            totalDescuento = ws.dec_descuento;
            totalPetroleo = ws.dectotal_petroleo;
            totalHospedaje = ws.dectotal_hospedaje;
            fechaVencimientoCambiaria = ws.fechaVencimiento;
            totalIva = xml[0].split("OTROS DATOS:TotalIva=")[1].split("MontoAfectoIVA=")[0];
            totalSubsidio = ws.getSubsidio();
            System.out.println(totalSubsidio + " ---- el total del Subsidio");


        } catch (JAXBException | JsonProcessingException e) {
            // On a build error the sale stays intact and the button is enabled again for another
            // try.
            Toast.makeText(this, "entro al catch en PopUp", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            btnFacturar.setEnabled(true);
            return;
        }
        // Only the part before the OTROS DATOS marker is sent for certification.
        String[] splitDatos = xml[0].split("OTROS DATOS:TotalIva=");
        String cer = splitDatos[0];

        Log.d("HOLAAAA123", "" + cer + "-XML HOLAAAA");
        SegundoPlanoCertificar certificar = new SegundoPlanoCertificar(cer);
        certificar.execute();

    }

    /**
     * Sends the document on a worker thread, then on the UI thread records it locally. It then
     * either prints, which ends in the success dialog, or opens the dialog directly.
     */
    private class SegundoPlanoCertificar extends AsyncTask<Void, Void, Void> {
        String xml = "null";

        public SegundoPlanoCertificar(String cer) {
            xml = cer;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            System.out.println("el xml que se envia a certificar:\n" + xml);
            certificarWSDL(xml);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                // Property 1 of the response holds a record whose properties 0 to 3 are logged as
                // batch or series, serial or number, authorization GUID and internal id.
                SoapObject result = (SoapObject) resultStringFactura.getProperty(1);

                SoapObject soapDatos = (SoapObject) result.getProperty(0);
                System.out.println(soapDatos.toString());



                System.out.println(soapDatos.getProperty(0) + "-Batch - serie");
                System.out.println(soapDatos.getProperty(1) + "-Serial - Numero");
                System.out.println(soapDatos.getProperty(2) + "-GUID - GUID Autorizacion");
                System.out.println(soapDatos.getProperty(3) + "- INTERNAL ID");

                // Lets limpiar clear the form once the user accepts the success dialog.
                sePuedeLimpiar = true;
                xml = "";
                // The same local timestamp goes into both date columns.
                String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // Stores the number, series, GUID, IVA text and total before any printing starts,
                // so the record exists whatever happens with the printer.
                insertarEnDoctosEmitidos(fecha, fecha, nitBuscado, soapDatos.getProperty(1).toString(), soapDatos.getProperty(0).toString(),
                        soapDatos.getProperty(2).toString(), totalIva, totalCobrar.toString());

                // A cambiaria invoice always prints, even when the print box is unchecked. The
                // fourth property reaches imprimirLogo as the text encoded in the QR.
                if (checkImprimir.isChecked() || esCambiaria) {
                    String serie = soapDatos.getProperty(0).toString();

                    String numero = soapDatos.getProperty(1).toString();
                    String guid = soapDatos.getProperty(2).toString();
                    String internal = soapDatos.getProperty(3).toString();
                    SegundoPlanoImprimir imprimir = new SegundoPlanoImprimir(serie, numero, guid, internal);
                    imprimir.execute();
                } else {
                    initDialogExito(soapDatos.getProperty(0).toString(), soapDatos.getProperty(1).toString(), soapDatos.getProperty(2).toString(), soapDatos.getProperty(3).toString());
                }

            } catch (Exception exp) {

                // Any failure, including a null response or an unexpected shape, shows this toast
                // and enables the button again.
                Toast.makeText(
                                getApplicationContext(),
                                "Sin conexion a internet:\n" + exp.getMessage(),
                                Toast.LENGTH_LONG)
                        .show();
                System.out.println(exp.toString() + "<-error");
                btnFacturar.setEnabled(true);
            }
        }
    }


    /**
     * A blocking POST_DOCUMENT_SAT call. The document is encoded as UTF-8 bytes, then Base64, and
     * sent as Data2 with a longer transport timeout than the lookups use.
     */
    public void certificarWSDL(String xml) {

        final String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        final String METHOD_NAME = "RequestTransaction";
        final String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        final String URL = LoginActivity.urlCertificacion;
        resultStringFactura = null;

        try {
            System.out.println("Llega 1");
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            Request.addProperty("Country", "GT");
            Request.addProperty("Entity", DatosCertificacion.datosList.get(0).getNit());//Nit Emisor
            Request.addProperty("User", DatosCertificacion.datosList.get(0).getRequestor());
            Request.addProperty("UserName", "TEST");
            Request.addProperty("Requestor", DatosCertificacion.datosList.get(0).getRequestor());
            Request.addProperty("Transaction", "SYSTEM_REQUEST");
            Request.addProperty("Data1", "POST_DOCUMENT_SAT");
            Request.addProperty("Data2",
                    Base64.encodeToString(xml.getBytes("UTF-8"), Base64.DEFAULT));

            // Data3 is the 14-digit yyyyMMddHHmmss timestamp followed by 1, so two calls in the
            // same second send the same value.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar fechaHora = Calendar.getInstance();
            String identificadorUnico = df.format(fechaHora.getTime());
            Request.addProperty("Data3", identificadorUnico + "1");


            System.out.println("Llega 2");
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            // The timeout is in milliseconds: 120000 is two minutes.
            HttpTransportSE transport = new HttpTransportSE(URL, 120000);
            transport.call(SOAP_ACTION, soapEnvelope);

            resultStringFactura = (SoapObject) soapEnvelope.getResponse();
            System.out.println("Llega 3");
            System.out.println("RESULTADO DEL SERVIDOR::::");
            System.out.println(resultStringFactura.toString() + "LO QUE DEVUELVE");


            mensaje = "OK";

        } catch (Exception exp) {

            Log.d("MEnsaje:", "HOLAA error certifica wsdl: " + exp.getMessage() + " ----------" + exp.toString());
            mensaje = "Error" + exp.getMessage();
        }

    }

    /**
     * Inserts one row into tbl_doctos with estado 1. It returns true in every case; the result of
     * insert, which is the row id or -1 on failure, is only shown in a toast.
     */
    public boolean insertarEnDoctosEmitidos(String fechaSat, String fecha, String nitCliente, String numero, String serie, String guid, String totalIva, String total) {
        SQLiteDatabase db = conSQL.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fecha_emision", fechaSat);
        values.put("fecha_fecha", fecha);
        values.put("nit_cliente", nitCliente);
        values.put("numero_docto", numero);
        values.put("serie", serie);
        values.put("guid", guid);
        values.put("total_iva", totalIva);
        values.put("total", total);
        values.put("estado", "1");

        Long idResultado = db.insert("tbl_doctos", "id", values);
        Toast.makeText(getApplicationContext(), "Id Registro = " + idResultado, Toast.LENGTH_SHORT).show();
        return true;
    }


    /**
     * Runs on SegundoPlanoImprimir's worker thread. It loads and caches the logo, and builds a QR
     * from urlQR when enabled. It then prints either plain text over Bluetooth or a structured
     * ticket on the Sunmi printer; both paths call datosFactura with tam 1, the narrow layout, and
     * no trailing blank lines.
     */
    public void imprimirLogo(String serie, String numero, String guid, String urlQR) {

        initImpresora();

        Bitmap myBitmap = null;
        Bitmap bitmapQR = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;




        if (bitmapLogo == null) {
            try {

                // The stored logo is a URI string. Any failure leaves myBitmap null, so the cached
                // logo stays null and the Sunmi ticket gets no logo this time.
                Uri path = Uri.parse(DatosCertificacion.datosList.get(0).getLogo());
                System.out.println(DatosCertificacion.datosList.get(0).getLogo() + "<- el logooo");
                myBitmap = getBitmapFromUri(path);

            } catch (Exception exception) {
            }
            bitmapLogo = scaleImage(myBitmap);


        }


        // A value of 1 in the certification data enables the QR; any other value prints without
        // one.
        if (DatosCertificacion.datosList.get(0).getImprimirQR() == 1) {
            bitmapQR = generarBitMapQR(urlQR);
        } else
            bitmapQR = null;


        // A value of 0 selects the generic Bluetooth printer, which prints the text that
        // datosFactura leaves in textoGlobal. Otherwise the Sunmi path prints the structured lists
        // with the logo and QR; when BluetoothUtil.isBlueToothPrinter is set, that path only logs.
        if (DatosCertificacion.datosList.get(0).getImpresoraSunmi() == 0) { //SI LA IMPRESORA NO ES SUNMI
            btprint = new BluetoothPrint(getApplicationContext(), getResources());

            // Called for its side effect on textoGlobal. The returned lists are not needed on this
            // path.
            datosFactura(serie, numero, guid, 1, 0);


            btprint.printData(textoGlobal, "", "", true, bitmapQR);


        } else { //IMPRESORA SUNMI

            if (!BluetoothUtil.isBlueToothPrinter) {
                System.out.println("Blue tooth printer false");

                ArrayList<String>[] ticket = datosFactura(serie, numero, guid, 1, 0);

                SunmiPrintHelper.getInstance().printBitmap(bitmapLogo, bitmapQR, 1, ticket, true);
                SunmiPrintHelper.getInstance().feedPaper();
            } else {
                System.out.println("Blue tooth printer trueee");
            }


        }

    }

    /**
     * Opens the URI read-only through the content resolver and decodes it. decodeFileDescriptor
     * returns null for data it cannot decode.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();


        return image;
    }

    /**
     * Sets the result with no data and leaves through the superclass back handling, which the
     * overridden onBackPressed otherwise blocks.
     */
    public void volverAtras(int resultCode) {
        setResult(resultCode, null);
        super.onBackPressed();
    }

    private void initImpresora() {
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
    }

    /**
     * Encodes the text as a 390 by 255 QR bitmap. It returns null below Android N or on an
     * encoding failure, and imprimirLogo passes that null on as no QR.
     */
    public Bitmap generarBitMapQR(String urlQR) {
        Bitmap bitmapQR = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                BitMatrix bitMatrix = new MultiFormatWriter().encode(urlQR, BarcodeFormat.QR_CODE, 390, 255);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                bitmapQR = barcodeEncoder.createBitmap(bitMatrix);

            } catch (Exception e) {
                System.out.println("Error al generar QR " + e.getMessage());
                e.printStackTrace();
            }
        }
        return bitmapQR;
    }

    /**
     * Stretches the width to the next multiple of 8 above it and keeps the height. For example,
     * 200 px becomes 208 and 203 also becomes 208; the +1 means an exact multiple still grows by
     * 8.
     */
    private Bitmap scaleImage(Bitmap bitmapLogo) {
        if (bitmapLogo == null) {
            return null;
        }
        // Get the source image's dimensions
        int width = bitmapLogo.getWidth();
        int height = bitmapLogo.getHeight();
        // Specify the desired width: next multiple of 8
        int newWidth = (width / 8 + 1) * 8;

        float scaleWidth = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, 1);
        return Bitmap.createBitmap(bitmapLogo, 0, 0, width, height, matrix, true);

    }


    /**
     * Builds the ticket in two forms at once: four string lists for the Sunmi printer, and a plain
     * text left in textoGlobal. The lists are the header, product cells in groups of three, totals
     * and footer. A tam of 80 or more selects wider separators and columns, and saltosLineasFinal
     * adds that many newlines to the text. It reads the totals set by facturar, so it must follow
     * a certification.
     */
    public ArrayList<String>[] datosFactura(String serie, String numero, String guid, int tam, int saltosLineasFinal) {
        String concatenado = "";

        ArrayList<String>[] arreglo = new ArrayList[4];
        arreglo[0] = new ArrayList<>();
        arreglo[0].add("DOCTO. TRIBUTARIO ELECTRONICO");
        if (tam >= 80) {
            concatenado += "\nDOCUMENTO TRIBUTARIO ELECTRONICO\n";
        } else {
            concatenado += "\nDOCTO. TRIBUTARIO ELECTRONICO\n";
        }


        // The small-taxpayer regime text takes priority over the cambiaria title. The comparison
        // ignores case and surrounding spaces.
        if (DatosCertificacion.datosList.get(0).getRegimen().trim().equalsIgnoreCase("No genera derecho a credito fiscal")) {
            arreglo[0].add("FACTURA PEQUENO CONTRIBUYENTE");
            concatenado += "FACTURA PEQUENO CONTRIBUYENTE\n";
        } else {
            if (esCambiaria) {
                arreglo[0].add("FACTURA CAMBIARIA");
                concatenado += "FACTURA CAMBIARIA\n";
            } else {
                arreglo[0].add("FACTURA");
                concatenado += "FACTURA\n";
            }

        }

        arreglo[0].add("--------DATOS EMISOR--------");
        if (tam >= 80) {
            concatenado += "-------------DATOS EMISOR--------------\n";
        } else {
            concatenado += "--------DATOS EMISOR--------\n";
        }

        arreglo[0].add(DatosCertificacion.datosList.get(0).getNombreComercial().toUpperCase());
        concatenado += DatosCertificacion.datosList.get(0).getNombreComercial().toUpperCase() + "\n";

        arreglo[0].add(DatosCertificacion.datosList.get(0).getRazonSocial().toUpperCase());
        concatenado += DatosCertificacion.datosList.get(0).getRazonSocial().toUpperCase() + "\n";

        arreglo[0].add(DatosCertificacion.datosList.get(0).getNit());
        concatenado += DatosCertificacion.datosList.get(0).getNit() + "\n";

        arreglo[0].add(DatosCertificacion.datosList.get(0).getDireccion().toUpperCase());
        concatenado += DatosCertificacion.datosList.get(0).getDireccion().toUpperCase() + "\n";

        arreglo[0].add(DatosCertificacion.datosList.get(0).getMunicipio().toUpperCase() + " " + DatosCertificacion.datosList.get(0).getDepartamento().toUpperCase() + "\n");
        concatenado += DatosCertificacion.datosList.get(0).getMunicipio().toUpperCase() + " " + DatosCertificacion.datosList.get(0).getDepartamento().toUpperCase() + "\n";

        arreglo[0].add("----DATOS DEL DOCUMENTO----");
        if (tam >= 80) {
            concatenado += "----------DATOS DEL DOCUMENTO---------\n";
        } else {
            concatenado += "----DATOS DEL DOCUMENTO----\n";
        }

        arreglo[0].add("NO. AUTORIZACION:" + guid);
        concatenado += "NO. AUTORIZACION:" + guid + "\n";

        arreglo[0].add("SERIE: " + serie);
        concatenado += "SERIE: " + serie + "\n";

        arreglo[0].add("NUMERO: " + numero);
        concatenado += "NUMERO: " + numero + "\n";

        Date fechaActual = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        arreglo[0].add("FECHA: " + sdf.format(fechaActual));
        concatenado += "FECHA: " + sdf.format(fechaActual) + "\n";


        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar fechaHora = Calendar.getInstance();
        String fecha = df.format(fechaHora.getTime());
        // The Sunmi header gets the timestamp with seconds as its own line, followed by the pump
        // line. When pumps are hidden it gets only the timestamp with a newline. The text form
        // gets just the pump line.
        if (spinnerBomba.getVisibility() != View.GONE) {
            arreglo[0].add(fecha);
            arreglo[0].add("Bomba: " + (spinnerBomba.getSelectedItemPosition() + 1) + "\n");

            concatenado += "Bomba: " + (spinnerBomba.getSelectedItemPosition() + 1) + "\n";
        } else {
            arreglo[0].add(fecha + "\n");
        }


        arreglo[0].add("----DATOS DEL COMPRADOR----");
        if (tam >= 80) {
            concatenado += "---------DATOS DEL COMPRADOR-----------\n";
        } else {
            concatenado += "----DATOS DEL COMPRADOR----\n";
        }

        arreglo[0].add("NIT/CUI: " + nitBuscado);
        concatenado += "NIT/CUI: " + nitBuscado + "\n";

        // The name is upper-cased here, so nombreBuscado must not be null. facturar assigns it
        // from the name field or Consumidor Final before certification.
        arreglo[0].add("NOMBRE: " + nombreBuscado.toUpperCase() + "\n");
        concatenado += "NOMBRE:\n" + nombreBuscado.toUpperCase() + "\n";

        if (!(txtDireccion.getText().toString().trim().isEmpty())) {
            arreglo[0].add("Direccion: " + txtDireccion.getText().toString().trim() + "\n");
            concatenado += "Direccion: " + txtDireccion.getText().toString().trim() + "\n";
        }

        arreglo[1] = new ArrayList<>();
        arreglo[1].add("PRODUCTO");
        arreglo[1].add("PRECIO");
        arreglo[1].add("SUBT.");


        arreglo[2] = new ArrayList<>();
        arreglo[2].add("-----------------------------");
        if (tam >= 80) {
            concatenado += "---------------------------------------\n";
            concatenado += "CANT     PRODUCTOS        PRECIO      SUBT\n";
        } else {
            concatenado += "-----------------------------\n";
            concatenado += "CANT  PRODUCTOS     PRECIO  SUBT\n";
        }
        BigDecimal subtotal;
        String nombreProducto;

        boolean fraseCombustibleV2 = false;
        boolean fraseDieselV3 = false;

        for (Productos item : itemsListaProductosVentas) {
            nombreProducto = item.getNombre().replace("\"", "").replace("'", "");
            // categorias de combustible: la cantidad de venta es un monto y se divide entre el precio
            if ((item.getIdCategoria() >= 2 && item.getIdCategoria() <= 4) || (item.getIdCategoria() >= 8 && item.getIdCategoria() <= 13)) {

                // Category 10 to 12 and category 13 lines raise the two flags that choose the
                // subsidy wording in the footer.
                if (item.getIdCategoria() >= 10 && item.getIdCategoria() <= 12) fraseCombustibleV2 = true;
                if (item.getIdCategoria() >= 13) fraseDieselV3 = true;

                // For fuel, the entered amount is the subtotal, and the quantity shown is amount
                // divided by price. For example, 200.00 at 32.50 gives 6.153846..., shown as 6.154
                // in the Sunmi row and 6.15 in the text row.
                subtotal = item.getCantVenta();

                arreglo[1].add(item.getCantVenta().divide(item.getPrecioSeleccionado(), mathContext).setScale(3, RoundingMode.HALF_EVEN).toString()
                        + " x " + nombreProducto.toUpperCase());

                System.out.println("Mensaje1: " + item.getCantVenta().divide(item.getPrecioSeleccionado(), mathContext).setScale(3, RoundingMode.HALF_EVEN).toString()
                        + " x " + nombreProducto.toUpperCase());

                arreglo[1].add(item.getPrecioSeleccionado().setScale(3, RoundingMode.HALF_EVEN).toString());
                System.out.println("Mensaje2: " + item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString());
                arreglo[1].add(subtotal.setScale(3, RoundingMode.HALF_EVEN).toString());
                System.out.println("Mensaje3: " + subtotal.setScale(2, RoundingMode.HALF_EVEN).toString());
                if (tam >= 80) {
                    concatenado += imprimirColumnas(item.getCantVenta().divide(item.getPrecioSeleccionado(), mathContext).setScale(2, RoundingMode.HALF_EVEN).toString().trim(), nombreProducto.toUpperCase().trim(), item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString(), subtotal.setScale(2, RoundingMode.HALF_EVEN).toString(), 4);

                } else {
                    concatenado += imprimirColumnas(item.getCantVenta().divide(item.getPrecioSeleccionado(), mathContext).setScale(2, RoundingMode.HALF_EVEN).toString().trim(), nombreProducto.toUpperCase().trim(), item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString(), subtotal.setScale(2, RoundingMode.HALF_EVEN).toString(), 0);

                }

            } else {
                // In other categories the subtotal is price times quantity, e.g. 3 at 4.50 gives
                // 13.50. The Sunmi row shows the quantity unscaled, while the text row rounds it
                // to two decimals.
                subtotal = item.getPrecioSeleccionado().multiply(item.getCantVenta());

                arreglo[1].add(item.getCantVenta() + " x " + nombreProducto);
                arreglo[1].add(item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString());
                arreglo[1].add(subtotal.setScale(2, RoundingMode.HALF_EVEN).toString());

                if (tam >= 80) {

                    concatenado += imprimirColumnas(item.getCantVenta().setScale(2, RoundingMode.HALF_EVEN).toString().trim(), nombreProducto.trim(), item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString(), subtotal.setScale(2, RoundingMode.HALF_EVEN).toString(), 4);

                } else {

                    concatenado += imprimirColumnas(item.getCantVenta().setScale(2, RoundingMode.HALF_EVEN).toString().trim(), nombreProducto.trim(), item.getPrecioSeleccionado().setScale(2, RoundingMode.HALF_EVEN).toString(), subtotal.setScale(2, RoundingMode.HALF_EVEN).toString(), 0);
                }
            }
        }

        // Each tax line appears only when its amount is above zero. The comparisons need the
        // values that facturar copied from WsCertifica to be non-null.
        if (totalPetroleo.compareTo(BigDecimal.ZERO) > 0) {
            arreglo[2].add("Imp. IDP:" + totalPetroleo.setScale(2, RoundingMode.HALF_EVEN).toString());
            concatenado += "Imp. IDP:" + totalPetroleo.setScale(2, RoundingMode.HALF_EVEN).toString() + "\n";
        }
        if (totalHospedaje.compareTo(BigDecimal.ZERO) > 0) {
            arreglo[2].add("   Imp. Hospedaje:" + totalHospedaje.setScale(2, RoundingMode.HALF_EVEN).toString());
            concatenado += "   Imp. Hospedaje:" + totalHospedaje.setScale(2, RoundingMode.HALF_EVEN).toString() + "\n";
        }

        // The discount appears only in the Sunmi totals, not in the text form.
        if (totalDescuento.compareTo(BigDecimal.ZERO) > 0) {
            arreglo[2].add("DESCUENTO:" + totalDescuento.setScale(2, RoundingMode.HALF_EVEN).toString().trim() + "\n");

        }
        // Both forms print the total that WsCertifica returned, not the on-screen adapter sum.
        arreglo[2].add("TOTAL:" + totalCobrar.setScale(2, RoundingMode.HALF_EVEN).toString().trim() + "\n");

        if (tam >= 80) {
            concatenado += "                        ---------------\n";
            concatenado += "                        TOTAL: " + totalCobrar.setScale(2, RoundingMode.HALF_EVEN).toString().trim() + "\n";

        } else {
            concatenado += "               ---------------\n";
            concatenado += "               TOTAL: " + totalCobrar.setScale(2, RoundingMode.HALF_EVEN).toString().trim() + "\n";

        }

        // A cambiaria ticket adds the due date from WsCertifica and the full total as the
        // installment amount. The text form omits the due-date lines.
        if (esCambiaria) {
            arreglo[2].add("-ABONOS DE FACTURA CAMBIARIA-");
            concatenado += "-ABONOS DE FACTURA CAMBIARIA-\n";

            arreglo[2].add("Fecha Vencimiento:");
            arreglo[2].add(fechaVencimientoCambiaria);

            arreglo[2].add("Monto Abono:");
            arreglo[2].add(totalCobrar.setScale(2, RoundingMode.HALF_EVEN).toString().trim());

            concatenado += "Monto Abono:\n";
            concatenado += totalCobrar.setScale(2, RoundingMode.HALF_EVEN).toString().trim() + "\n";

        }
        arreglo[3] = new ArrayList<>();
        // The footer starts with the regime from LoginActivity's data and repeats the regime from
        // the first certification entry further down.
        arreglo[3].add(LoginActivity.datosCertificacion.getRegimen());

        // A single exempt line anywhere in the sale adds the exemption phrase.
        if (contieneExentos())
            arreglo[3].add("Exenta del IVA (art. 7 num. 15 Ley del IVA)");

        // With a subsidy, the amount without it is the total plus the subsidy, e.g. total 190.000
        // and subsidy 10.000 print 200.000. The fuel flags choose the wording with both decrees,
        // only the first, or only the second; when neither flag is set, no subsidy phrase is
        // printed.
        if (totalSubsidio.compareTo(BigDecimal.ZERO) > 0) {
            System.out.println("incluye apoyo social 123456");
            String valorDe = totalSubsidio.setScale(3, RoundingMode.HALF_EVEN).toString();
            BigDecimal totalSinSubsidio = totalCobrar.add(totalSubsidio);
            String valorSinSubsidio = totalSinSubsidio.setScale(3, RoundingMode.HALF_EVEN).toString();


            if (fraseCombustibleV2 && fraseDieselV3) {
                arreglo[3].add("Esta  factura  incluye   apoyo social temporal Decreto 20-2022, Decreto 42-2022 y sus  reformas  por  un valor  GTQ " + valorDe);
                arreglo[3].add("Monto  total a pagar sin apoyo social GTQ " + valorSinSubsidio);
                concatenado += "Esta  factura   incluye   apoyo social temporal Decreto 20-2022, Decreto 42-2022 y sus  reformas  por  un valor  de   GTQ " + valorDe + "\n";
                concatenado += "Monto  total a pagar  sin apoyo social GTQ " + valorSinSubsidio + "\n";
            } else if (fraseCombustibleV2) {
                arreglo[3].add("Esta  factura  incluye   apoyo social temporal Decreto 20-2022 y sus  reformas  por  un valor  GTQ " + valorDe);
                arreglo[3].add("Monto  total a pagar sin apoyo social GTQ " + valorSinSubsidio);
                concatenado += "Esta  factura   incluye   apoyo social temporal Decreto 20-2022 y sus  reformas  por  un valor  de  GTQ " + valorDe + "\n";
                concatenado += "Monto  total a pagar  sin apoyo social GTQ " + valorSinSubsidio + "\n";

            } else if (fraseDieselV3) {
                arreglo[3].add("Esta  factura  incluye   apoyo social temporal Decreto 42-2022 y sus  reformas  por  un valor  GTQ " + valorDe);
                arreglo[3].add("Monto  total a pagar sin apoyo social GTQ " + valorSinSubsidio);
                concatenado += "Esta  factura   incluye   apoyo social temporal Decreto 42-2022 y sus  reformas  por  un valor  de   GTQ " + valorDe + "\n";
                concatenado += "Monto  total a pagar  sin apoyo social GTQ " + valorSinSubsidio + "\n";


            }

        }

        // A cambiaria ticket also carries a blank line for the customer's signature.
        if (esCambiaria) {
            arreglo[3].add("\n\n_____________________________");
            arreglo[3].add("      Firma del cliente");
            concatenado += "\n\n_____________________________\n";
            concatenado += "      Firma del cliente\n";
        }


        arreglo[3].add(DatosCertificacion.datosList.get(0).getRegimen());//DATOS DE SAT
        concatenado += DatosCertificacion.datosList.get(0).getRegimen() + "\n";//DATOS DE SAT

        arreglo[3].add("---DATOS DEL CERTIFICADOR---");
        if (tam >= 80) {
            concatenado += "---------DATOS DEL CERTIFICADOR---------\n";
        } else {
            concatenado += "---DATOS DEL CERTIFICADOR---\n";
        }

        arreglo[3].add("NIT: 98765432");
        concatenado += "NIT: 98765432" + "\n";

        arreglo[3].add("CERTIFICADORA EJEMPLO S.A.\n");
        concatenado += "CERTIFICADORA EJEMPLO S.A.\n";

        for (int i = 0; i < saltosLineasFinal; i++) {
            concatenado += "\n";
        }
        // Overwrites the shared text on each call; the Bluetooth path prints it right after.
        textoGlobal = concatenado;


        return arreglo;
    }


    // Arma una fila de cuatro columnas; lo que no cabe pasa a las filas siguientes
    public String imprimirColumnas(String cantidad, String descripcion, String precio, String total, int cantidadEspaciosAgregar) {
        // Columns are 4, 11, 7 and 7 characters wide, widened by cantidadEspaciosAgregar in the
        // wide layout, with a space between them. Quantity and description are left-aligned; price
        // and total are right-aligned. Text that does not fit goes into the matching Faltante
        // variable, and the final recursive call prints it on the following rows.
        String cantidadFaltante = "", descripcionFaltante = "", precioFaltante = "", totalFaltante = "";
        String resultado = "";

        if (cantidad.trim().length() == 0 && descripcion.trim().length() == 0 && precio.trim().length() == 0 && total.trim().length() == 0)
            return "";
        else {
            // For example, in the narrow layout the quantity 2.00 (four characters) fills its
            // column plus one space. The quantity 10.00 is cut to 10.0, and the trailing 0 moves
            // to the next row.
            if ((cantidad.trim().length() <= (4 + cantidadEspaciosAgregar)) & (cantidad.trim().length() != 0)) {
                if (cantidad.trim().length() == 4 + cantidadEspaciosAgregar)
                    resultado += cantidad + " ";
                else if (cantidad.trim().length() < 4 + cantidadEspaciosAgregar) {
                    resultado += cantidad;

                    for (int i = 0; i < ((4 + cantidadEspaciosAgregar) - cantidad.trim().length()); i++) {
                        resultado += " ";
                    }
                    resultado += " ";
                }
            } else if (cantidad.trim().length() != 0) {
                String cantidadCortada = cantidad.substring(0, 4);
                resultado += cantidadCortada;
                resultado += " ";
                cantidadFaltante = cantidad.substring(4);
            } else {
                resultado += "     ";
            }
            //descripcion
            if ((descripcion.trim().length() <= (11 + cantidadEspaciosAgregar)) & (descripcion.trim().length() != 0)) {
                if (descripcion.trim().length() == 11 + cantidadEspaciosAgregar)
                    resultado += descripcion + " ";
                else if (descripcion.trim().length() < 11 + cantidadEspaciosAgregar) {
                    resultado += descripcion;

                    for (int i = 0; i < ((11 + cantidadEspaciosAgregar) - descripcion.trim().length()); i++) {
                        resultado += " ";
                    }
                    resultado += " ";

                }
            } else if (descripcion.trim().length() != 0) {
                String cantidadCortada = descripcion.substring(0, 11 + cantidadEspaciosAgregar);
                resultado += cantidadCortada;
                descripcionFaltante = descripcion.substring(11 + cantidadEspaciosAgregar);
                resultado += " ";
            } else {
                resultado += "            ";
            }
            //Precio
            if ((precio.trim().length() <= (7)) & (precio.trim().length() != 0)) {
                if (precio.trim().length() == 7 + cantidadEspaciosAgregar)
                    resultado += precio + " ";
                else if (precio.trim().length() < 7 + cantidadEspaciosAgregar) {
                    for (int i = 0; i < ((7 + cantidadEspaciosAgregar) - precio.trim().length()); i++) {
                        resultado += " ";
                    }
                    resultado += precio;
                    resultado += " ";

                }
            } else if (precio.trim().length() != 0) {
                String cantidadCortada = precio.substring(0, 7 + cantidadEspaciosAgregar);
                resultado += cantidadCortada;
                resultado += " ";
                precioFaltante = precio.substring(7);
            } else {
                resultado += "        ";
            }
            //total
            if ((total.trim().length() <= (7 + cantidadEspaciosAgregar)) & (total.trim().length() != 0)) {
                if (total.trim().length() == 7 + cantidadEspaciosAgregar)
                    resultado += total;
                else if (total.trim().length() < 7 + cantidadEspaciosAgregar) {
                    for (int i = 0; i < ((7) - total.trim().length()); i++) {
                        resultado += " ";
                    }
                    resultado += total;

                }
            } else if (total.trim().length() != 0) {
                String cantidadCortada = total.substring(0, 7 + cantidadEspaciosAgregar);
                resultado += cantidadCortada;
                resultado += " ";
                totalFaltante = total.substring(7 + cantidadEspaciosAgregar);
            } else {
                resultado += "       ";
            }

            resultado += "\n";
        }
        // The recursion ends because each call passes only leftover text. That text shrinks until
        // all four parts are empty and the first check returns an empty string.
        return resultado + imprimirColumnas(cantidadFaltante.trim(), descripcionFaltante.trim(), precioFaltante.trim(), totalFaltante.trim(), cantidadEspaciosAgregar);
    }

    public void limpiar() {
        // Acts only once after a successful certification. It resets the form and the sale,
        // recomputes the shown total from the now-empty list and checks the print box again. With
        // nitBuscado emptied, facturar rejects a new sale until a buyer is chosen again.
        if (sePuedeLimpiar) {
            txtProducto.setText("");
            txtCantidad.setText("");
            txtPrecio.setText("");
            txtNombre.setText("");
            txtNIT.setText("");
            nitBuscado = "";
            nombreBuscado = "";
            checkImprimir.setChecked(true);
            itemsListaProductosVentas.clear();
            System.out.println(itemsListaProductosVentas.size() + " - tam luego de limpiar");
            calcularTotal();
            totalAgregado = BigDecimal.ZERO;
            adapter.notifyDataSetChanged();
            sePuedeLimpiar = false;
        }
    }

    /**
     * True if any line is marked exempt; false for an empty sale.
     */
    public boolean contieneExentos() {
        boolean contiene = false;
        for (int i = 0; i < itemsListaProductosVentas.size(); i++) {
            if (itemsListaProductosVentas.get(i).isExento()) {
                contiene = true;
            }
        }
        return contiene;
    }


    /**
     * Compares the trimmed code with each catalog code, ignoring case, and fills the name and the
     * first price of the first match. When nothing matches, the product field holds a message, and
     * agregarProducto then finds no catalog name equal to it.
     */
    public void buscarProducto(String codigo) {
        txtProducto.setText(codigo);
        for (int i = 0; i < Productos.productosList.size(); i++) {
            if (codigo.trim().equalsIgnoreCase(Productos.productosList.get(i).getCodigo())) {
                txtProducto.setText(Productos.productosList.get(i).getNombre());
                txtPrecio.setText(Productos.productosList.get(i).getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString());
                return;
            }
        }
        txtProducto.setText("No se encontró el producto, vuelva a leer el código o registre el producto");


    }

    /**
     * Shows a dialog that cannot be cancelled, with the series, number and authorization. Accept
     * sends the authorization through enviarWhatsapp when the phone has exactly 11 characters,
     * then clears the form and enables invoicing again. Reprint starts one more print, whose
     * completion opens another dialog over this one.
     */
    public void initDialogExito(String serie, String numero, String guid, String internal) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.docto_exito_telefono);
        txtExito = dialog.findViewById(R.id.txtExito);
        txtNumeroTelefono = dialog.findViewById(R.id.txtTelefono);

        String texto = "DOCUMENTO GENERADO CON ÉXITO\n" +

                "Serie:\n" + serie +
                "\nNumero:\n" + numero +
                "\nAutorizacion:\n" + guid;
        txtExito.setText(texto);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawable(this.getDrawable(R.drawable.background));


        }
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);

        txtNumeroTelefono = dialog.findViewById(R.id.txtTelefono);

        btnAceptar = dialog.findViewById(R.id.btnAceptar);
        btnReimprimir = dialog.findViewById(R.id.btnReimprimir);

        btnAceptar.setOnClickListener(v -> {

            try {
                String numeroTelefono = txtNumeroTelefono.getText().toString().trim();
                // Only a trimmed length of exactly 11 sends; any other length skips sending
                // without a message.
                if (numeroTelefono.length() == 11) {
                    System.out.println("entra al if 11");
                    SegundoPlanoEnviarWhatsapp segundoPlanoEnviarWhatsapp = new SegundoPlanoEnviarWhatsapp(guid, numeroTelefono);
                    segundoPlanoEnviarWhatsapp.execute();
                }

            } catch (Exception exp) {
                System.out.println(exp.toString() + "  error por el numero de telefono whatsapp");
            }


            // limpiar already recalculates the total; this second call shows the same empty total
            // again.
            limpiar();
            calcularTotal();
            System.out.println("dialogo click aceptar");

            dialog.dismiss();
            btnFacturar.setEnabled(true);
        });
        btnReimprimir.setOnClickListener(v -> {
            SegundoPlanoImprimir imprimir = new SegundoPlanoImprimir(serie, numero, guid, internal);
            imprimir.reimprimir = true;
            imprimir.execute();
        });

        dialog.show();
    }

    /**
     * Queues a GET to the messaging URL with the GUID, issuer NIT, requestor and phone as query
     * parameters. The response and any error are only logged.
     */
    public void enviarWhatsapp(String autorizacion, String telefono) {

        if (request == null)
            request = Volley.newRequestQueue(getApplicationContext());

        String nit = DatosCertificacion.datosList.get(0).getNit();
        String url = LoginActivity.urlMensajeria + "?guid=" + autorizacion + "&nitEmisor=" + nit + "&requestor=" + DatosCertificacion.datosList.get(0).getRequestor() + "&telefono=" + telefono;
        System.out.println(url + "--la URL");


        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Response + Whatsapp: " + response.toString());


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("error en Response Whatsapp: " + error.getMessage());
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(70000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));  // espera hasta 70 s, sin reintentos
        request.add(jsonObjectRequest);

    }

    /**
     * Volley runs requests on its own threads, so the background step only queues the request. The
     * toast appears right after queuing, before any reply arrives.
     */
    private class SegundoPlanoEnviarWhatsapp extends AsyncTask<Void, Void, Void> {
        String autorizacion;
        String telefono;

        public SegundoPlanoEnviarWhatsapp(String autorizacion, String telefono) {
            this.autorizacion = autorizacion;
            this.telefono = telefono;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            enviarWhatsapp(autorizacion, telefono);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(getApplicationContext(), "enviando mensaje...", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Prints on a worker thread. For a cambiaria invoice the first run chains a second copy, and
     * the last run opens the success dialog.
     */
    private class SegundoPlanoImprimir extends AsyncTask<Void, Void, Void> {
        boolean reimprimir = false;
        String serie, numero, guid, urlQR;

        public SegundoPlanoImprimir(String serie, String numero, String guid, String urlQR) {
            this.serie = serie;
            this.numero = numero;
            this.guid = guid;
            this.urlQR = urlQR;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("imprimir123");
            imprimirLogo(serie, numero, guid, urlQR);

            // la factura cambiaria se imprime dos veces
            if (esCambiaria && !reimprimir) {
                // After this branch, reimprimir means another copy is due; it is true only after
                // the first print of a cambiaria invoice. A cambiaria sale prints copy one; a
                // second task, already marked as a reprint, prints copy two and sets the flag to
                // false.
                reimprimir = true;
                System.out.println("reimprimir true");
            } else {
                reimprimir = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The follow-up task starts marked as a reprint, so it does not chain a third copy.
            if (reimprimir) {


                System.out.println("empieza reeimpresion");

                SegundoPlanoImprimir imprimir2 = new SegundoPlanoImprimir(serie, numero, guid, urlQR);
                reimprimir = false;
                imprimir2.reimprimir = true;
                imprimir2.execute();
            } else {
                initDialogExito(serie, numero, guid, urlQR);
            }
        }
    }
}
