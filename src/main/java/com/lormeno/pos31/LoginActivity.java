/*
 * Shows the login screen, loads the stored certification settings and categories from SQLite, and
 * lets the user in either through two fixed local user/password pairs or through a SOAP
 * RequestTransaction call to the certification service. At startup it also asks that service, in
 * the background, for the phrase and scenario codes of the configured NIT and writes them into the
 * first DatosCertificacion entry. SOAP replies pass from the worker thread to onPostExecute
 * through the static resultString fields. The static usuario field is read later by MainActivity
 * to decide which buttons to show. A successful login loads products and categories and then opens
 * FacturacionActivity.
 */
package com.lormeno.pos31;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lormeno.pos31.entidades.Categorias;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends AppCompatActivity {

    Button btnIngresar;
    EditText txtClave;
    EditText txtUsuario;
    EditText txtNit;
    //CONFIGURACIONES
    public static String usuario="";
    ConexionSQLiteHelper conSQL;
    TextView txtVersion;


    /**
     * Recreated on every init; the configuration rows themselves live in the static
     * DatosCertificacion.datosList, which the rest of this class reads through index 0.
     */
    public static DatosCertificacion datosCertificacion;//aquí se guardan los datos de logeo y de integracion
    //VARIABLES PARA CAPTURAR DATOS DE CONSUMO WSDL

    public static SoapObject resultStringFrases;
    /**
     * Each SOAP method sets its field to null before calling, fills it on the worker thread, and
     * the matching onPostExecute reads it; a failed call leaves it null.
     */
    public static SoapObject resultStringLogin;


    //datos de certificacion

    public static String urlCertificacion="https://app.facturacion.example/webservicefront/factwsfront.asmx";
    public static String urlConsultaNIT="https://app.facturacion.example/getnit/ConsultaNIT.asmx?WSDL";
    public static String urlMensajeria="http://mensajeria.example/enviarWhatsapp/enviar.php";
   /**
    * Semicolon-joined codes built by SegundoPlanFrases.onPostExecute, for example "1;2"; null
    * until that method has run.
    */
   String frases;
   String escenarios;
   String razonSocial ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the layout is inflated.
        setTheme(R.style.Theme_POS31);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        getSupportActionBar().setTitle("");

        try {
            init();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs after the screen is built; its boolean result is not used here.
        validarPermisos();
    }

    public void init() throws InterruptedException {

        datosCertificacion= new DatosCertificacion();
        conSQL=new ConexionSQLiteHelper(getApplicationContext());



        DatosCertificacion.llenarArregloCertificacion(conSQL);//LLENAMOS EL ARAY LIST DE CONFIGURACIONES Y VALORES SOLICITADOS AL INICIAR

        Categorias.agregarCategorias(getApplicationContext());



        // With no configuration rows the phrase request is skipped, because cosultarFrasesWSDL
        // reads datosList.get(0); loading is simply tried once more.
        if(DatosCertificacion.datosList.size() <=0){
            DatosCertificacion.llenarArregloCertificacion(conSQL);
        }else{
            // Only starts the background task and returns at once; the reply is applied later on
            // the main thread.
            actualizarFrases();

            Thread.sleep(1000);
            System.out.println("deberia imprimirse luego ");

            System.out.println("frases = "+frases+"    y  esc= "+escenarios);
            // frases is assigned only in SegundoPlanFrases.onPostExecute, so while it is still
            // null the first row keeps its stored values.
            if(frases!=null){

                DatosCertificacion.datosList.get(0).setFrase(frases);
                DatosCertificacion.datosList.get(0).setEscenario(escenarios);
            }

        }


        String version=BuildConfig.VERSION_NAME;

        txtVersion=findViewById(R.id.txtVersion);
        txtVersion.setText("V"+version);//al inicar  se coloca el numero de version



        txtClave=findViewById(R.id.txtClave);//CAJA DE TEXTO PARA CONTRASEÑA
        txtUsuario=findViewById(R.id.txtUsuario);//CAJA DE TEXTO PARA USUARIO
        txtNit=findViewById(R.id.txtNIT);

        // The NIT box is prefilled only when a row exists, since get(0) on an empty list would
        // throw.
        if(DatosCertificacion.datosList.size()>0)
            txtNit.setText(DatosCertificacion.datosList.get(0).getNit());//SETEAMOS EL NIT DE LA DIRECCION


        btnIngresar=findViewById(R.id.buttonIngresar);




        // A local credential match makes validar return true, so products and categories are
        // loaded here. The server path returns false, and the same loading then happens in
        // SegundoPlanoLogin.onPostExecute.
        btnIngresar.setOnClickListener((v)->{

            if(validar()){
                Productos.llenarArregloProductos(conSQL);
                Categorias.llenarArregloCategorias(conSQL);
                entrar();
            }

        });

    }



    /**
     * finish removes the login screen from the back stack, so Back from billing does not return
     * here.
     */
    public void entrar(){
        Intent intent = new Intent(this, FacturacionActivity.class);
        startActivity(intent);
        finish();
    }





    /**
     * Checks in order: empty user, empty password, the two local pairs (user compared ignoring
     * case, password exactly), and otherwise the server. It returns true only for a local match.
     * The server path always returns false and continues asynchronously. Each failed check shows
     * one toast.
     */
    public boolean validar(){

        boolean retorna=false;
        String clave =txtClave.getText().toString().trim();
        String usuario =txtUsuario.getText().toString().trim();
        String nit =txtNit.getText().toString().trim();
        // Se valida que el campo no se encuentre vacio
        if  (usuario .isEmpty()){
            Toast.makeText(getApplicationContext(), "Debe ingresar el usuario", Toast.LENGTH_SHORT).show();
            retorna=false;
        }else if(clave .isEmpty()){
            Toast.makeText(getApplicationContext(), "Debe ingresar la contraseña", Toast.LENGTH_SHORT).show();
            retorna=false;

        }else// De tener datos entonces validara con el usuario acceso a la aplicacion
        if(usuario .equalsIgnoreCase("Facturacion") && clave.equals("factura")){

            // Written through this, but the field is static; MainActivity compares it with
            // "admin".
            this.usuario="Facturacion";
            retorna= true;
        }
        else if(usuario .equalsIgnoreCase("admin") && clave.equals("Admin987")){
            this.usuario="admin";
            retorna= true;

        }else{//valida el usuario con el servidor

            // usuario is set to admin before the server replies and is not changed by the reply.
            LoginActivity.usuario="admin";
                SegundoPlanoLogin segundoPlano=new SegundoPlanoLogin();
                // execute runs onPreExecute synchronously on this thread, so the typed values are
                // captured before the password box is cleared on the next line.
                segundoPlano.execute();

                txtClave.setText("");
                retorna= false;



        }
        return retorna;
    }



    /**
     * Builds a folder under the app-specific external Pictures directory; the mkdirs result is not
     * checked, so the File is returned even if creation failed.
     */
    File getAppSpecificAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private pictures directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), albumName);
        file.mkdirs();
        return file;
    }

    /**
     * Returns true below Android 6 or when all six permissions are already granted. Otherwise it
     * shows the explanation dialog and/or requests the permissions with code 100, and returns
     * false.
     */
    public boolean validarPermisos() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // si tiene una version menor que android 6
            return true;

        if((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)&&
                (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)&&
                (checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED))

        ) {
            //es porque ya tiene los permisos necesarios
            System.out.println("tiene todos los permisos");
            return true;
        }
        if ((shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                || (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ||  (shouldShowRequestPermissionRationale(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
                ||  (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN))) {
            cargarDialogoRecomendacion();

        }
        // This check is independent of the one above, so the dialog can appear twice, or appear
        // once and be followed by the direct request in the else branch.
        if ((shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH))){

            cargarDialogoRecomendacion();
        } else {
//TAMBIEN SE SOLICITARAN LOS PERMISOS LA PRIMERA VEZ QUE SE INICIA LA APP PORQUE AUN NO TIENE LOS PERMISOS OTORGADOS

            requestPermissions(new String[]{
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH
            }, 100);


        }

        return false;
    }



    private void cargarDialogoRecomendacion() {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setTitle("Permisos Desactivados");
        dialogo.setMessage("Debe otorgar los permisos para el correcto funcionamiento de la App");
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // The dialog asks for five permissions, without BLUETOOTH, under the same
                    // request code 100.
                    requestPermissions(new String[]{
                            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.BLUETOOTH_ADMIN
                    }, 100);


                }


            }
        });
        dialogo.show();
    }

    /**
     * Does not wait for the reply; the background task's onPostExecute writes the results.
     */
    public void actualizarFrases() throws InterruptedException {

        SegundoPlanFrases segunPlanoFrases= new SegundoPlanFrases();
        segunPlanoFrases.execute();


    }



    //aqui empiezan los codigos para consumir los wsdl
    private static void cosultarFrasesWSDL(){


        // Runs on the AsyncTask worker thread and needs datosList to hold at least one row, since
        // every field comes from datosList.get(0).
        String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        String METHOD_NAME = "RequestTransaction";
        String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        String URL = urlCertificacion;
        // Cleared first, so a failed call leaves null and the toString in onPostExecute throws
        // into its catch.
        resultStringFrases = null;



        try {

            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);

            Request.addProperty("Requestor", DatosCertificacion.datosList.get(0).getRequestor());//IMPORTANTE
            Request.addProperty("Transaction", "SYSTEM_REQUEST");
            Request.addProperty("Country", "GT");
            Request.addProperty("Entity", DatosCertificacion.datosList.get(0).getNit());  //USA EL NIT INGRESADO, QUE SE ENCUENTRA EN LAS CONFIGURACIONES
            Request.addProperty("User", DatosCertificacion.datosList.get(0).getRequestor());//IMPORTANTE
            Request.addProperty("UserName", "ADMINISTRADOR");
            System.out.println("Requestor= "+DatosCertificacion.datosList.get(0).getRequestor());
            Request.addProperty("Data1", "MINIRTUFRFASES_QUERY_JSON");
            Request.addProperty("Data2",DatosCertificacion.datosList.get(0).getNit());
            Request.addProperty("Data3", "");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);


            // ksoap2's dotNet flag formats the body the way .NET asmx services expect, with
            // parameters in the method namespace.
            soapEnvelope.dotNet = true;
            System.out.println("EL XML QUE ENVIO PARA FRASES: ");
            System.out.println(Request.toString()+" -el xml");
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            resultStringFrases =(SoapObject )soapEnvelope.getResponse();
            System.out.println(resultStringFrases+" ---ResultStringFrases");




        } catch (Exception exp) {
            // Failures are only logged; the caller sees them as a null resultStringFrases.
            Log.d("MEnsaje:", "Error al consultar Razon social y frases: " + exp.getMessage()+" ----------"+exp.toString());
        }



    }



    private static void  cosultarWSDLUsuarios(String nit, String usuario, String clave){


        String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        String METHOD_NAME = "RequestTransaction";
        String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        String URL = urlCertificacion;





       // los valores se escapan para que el JSON siga siendo valido
       resultStringLogin = null;
       // Example: nit 123, user ana, password a"b gives [{"numero_nit": "123", "codigo_usuario":
       // "ana","password": "a\"b"}].
       String json1= "[{\"numero_nit\": "+JSONObject.quote(nit)+", \"codigo_usuario\": "+JSONObject.quote(usuario)+",\"password\": "+JSONObject.quote(clave)+"}]";


        try {

            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);

            Request.addProperty("Requestor",DatosCertificacion.datosList.get(0).getRequestor());//IMPORTANTE
            Request.addProperty("Transaction", "SYSTEM_REQUEST");
            Request.addProperty("Country", "GT");
            // Entity uses the NIT typed on screen, unlike the phrase request, which uses the
            // stored NIT.
            Request.addProperty("Entity", nit);
            Request.addProperty("User",DatosCertificacion.datosList.get(0).getRequestor()); //IMPORTANTE
            Request.addProperty("UserName", "ADMINISTRADOR");
            Request.addProperty("Data1", "USUARIO_LOGIN");
            Request.addProperty("Data2", json1);
            Request.addProperty("Data3", "");
            System.out.println("Requestor= "+DatosCertificacion.datosList.get(0).getRequestor());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);


            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            resultStringLogin =(SoapObject )soapEnvelope.getResponse();
            System.out.println(resultStringLogin+" ---ResultStringLogin");




        } catch (Exception exp) {
            // As with phrases, the error is only logged and resultStringLogin stays null.
            Log.d("MEnsaje:", "HOLAA11 error en NIT: " + exp.getMessage()+" ----------"+exp.toString());
        }


    }


    /**
     * Checks credentials against the server: the screen values are read on the main thread, the
     * SOAP call runs on the worker thread, and the reply is handled back on the main thread.
     */
    private class SegundoPlanoLogin extends AsyncTask<Void, Void, Void> {
        /**
         * Copies of the three text boxes, taken before validar clears the password field.
         */
        String nit, usuario, clave;

        @Override
        protected void onPreExecute() {
            // se leen aqui, antes de que validar() limpie la clave
            nit=txtNit.getText().toString().trim();
            usuario=txtUsuario.getText().toString().trim();
            clave=txtClave.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... voids) {


            cosultarWSDLUsuarios(nit, usuario, clave);



            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                System.out.println("MEnsaje 1234: HOLAA POST resultado LOGIN: " + resultStringLogin.toString() + " ----------");

                String dato1;
                // Acceptance is read from the second property of the response, then from that
                // object's second property; its text must equal "true", ignoring case.
                SoapObject soapDatos =(SoapObject )resultStringLogin.getProperty(1);
                dato1=soapDatos.getProperty(1).toString();

                System.out.println("dato1  Result == "+dato1);

                if(dato1.equalsIgnoreCase("true")){
                    Productos.llenarArregloProductos(conSQL);
                    Categorias.llenarArregloCategorias(conSQL);
                    entrar();
                }else{
                    // Any other value, such as "false", is treated as wrong credentials.
                    Toast.makeText(getApplicationContext(), "Usuario o contraseña incorrecta", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception exp) {
                // Reached when the call failed (null result) or the reply has a different shape;
                // the user sees a generic validation error.
                System.out.println("error1: " + exp.getMessage());
                Toast.makeText(getApplicationContext(), "No se pudo validar el usuario", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Fetches the NIT's phrase and scenario codes off the main thread and stores them in the first
     * configuration row.
     */
    private class SegundoPlanFrases extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

          cosultarFrasesWSDL();



            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                System.out.println("MEnsaje 1234: HOLAA POST resultado: " + resultStringFrases.toString() + " ----------");

                String dato1;
                // The JSON array arrives as text in the first property of the response's third
                // property.
                SoapObject soapDatos =(SoapObject )resultStringFrases.getProperty(2);

                dato1=soapDatos.getProperty(0).toString();

              System.out.println("DATO 1 = "+dato1);



                JSONArray json=new JSONArray(dato1);

                String frasesJ="";
                String escJ="";
                // An empty array throws here, before the loop, so the catch leaves frases and the
                // stored row unchanged.
                String nombre=json.getJSONObject(0).get("nombre").toString().trim();


                // Example: [{tipo_frase 1, codigo_escenario 2}, {tipo_frase 3, codigo_escenario
                // 4}] gives "1;3;" and "2;4;".
                for(int i=0;i<json.length();i++){
                    frasesJ=frasesJ+json.getJSONObject(i).get("tipo_frase").toString().trim()+";";
                    escJ=escJ+json.getJSONObject(i).get("codigo_escenario").toString().trim()+";";
                }
                // Drops the trailing ';', so "1;3;" becomes "1;3".
                frases=frasesJ.substring(0,frasesJ.length() -1 );
                escenarios=escJ.substring(0,escJ.length() -1);
                System.out.println("frases = "+frases+"    escenarios = "+escenarios);

                razonSocial=nombre;

                // datosList is static, so these calls change the same list that init and the SOAP
                // methods read.
                datosCertificacion.datosList.get(0).setFrase(frases);
                datosCertificacion.datosList.get(0).setEscenario(escenarios);

                System.out.println(datosCertificacion.datosList.get(0).getFrase()+"<frases --  "+datosCertificacion.datosList.get(0).getEscenario()+"<escenario -- "+nombre+"<nombre WS");

                Toast.makeText(getApplicationContext(), "Loggin Fs: "+datosCertificacion.datosList.get(0).frase+"    esc:"+datosCertificacion.datosList.get(0).escenario, Toast.LENGTH_SHORT).show();
            } catch (Exception exp) {
                System.out.println("error1: " + exp.getMessage());
            }
        }


    }
}
