/*
 * Edits the issuer configuration rows stored in the SQLite table tbl_certificacion, showing one
 * record at a time in a form. On start the form is filled from the first record of the list
 * reached through LoginActivity.datosCertificacion; if that list is empty, it is filled from a
 * text file in the Downloads folder, and if that file cannot be opened, from fixed example values.
 * The next and previous buttons move posicion through the list and refill every field. Saving
 * updates or inserts the row, reloads the list from the table, and starts a background SOAP query
 * whose result overwrites the phrase and scenario codes of the list's first record.
 */
package com.lormeno.pos31;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Form fields, the switches and the selected image URI are all read by registrarSede, so every
 * field a save needs must be set before it runs.
 */
public class DatosActivity extends AppCompatActivity {
    Spinner spinnerImpresora;
    Button btnAgregar;
    ImageButton btnSiguiente,btnAnterior,btnImagen;
    ArrayAdapter<Integer> adapterImpresoras;

    EditText txtRequestor,txtNit,txtNombreComercial,txtDireccion,
            txtRazonSocial,txtCodigoEstablecimiento,txtDepartamento,
            txtMunicpio,txtFrase,txtEscenario,txtFraseRetencion,txtBombas;
    /**
     * Text form of the chosen logo URI; it is saved as the imagen column and stays empty until a
     * record with a parsable logo is shown or an image is picked.
     */
    String imagenDireccion="";
    Switch switchTipoImpresora,switchQR;
    ConexionSQLiteHelper conSQL;

    private static final String ARCHIVO_NAME= "datosEmpresa.txt";

    /**
     * Written on the background thread by cosultarFrasesWSDL and read on the UI thread in
     * onPostExecute.
     */
    SoapObject resultStringFrases;
    String frases;
    String escenarios;
    /**
     * Record currently shown; a save updates its row when its id is positive, otherwise a new row
     * is inserted.
     */
    DatosCertificacion editarDatos;
    int idActual =-1;
    /**
     * Index into the shared record list for the next and previous buttons; it starts at 0 to match
     * the record loaded in init.
     */
    int posicion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos);
        try {
            init();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and their listeners before any data is loaded, so the switch labels and
     * buttons work whichever of the three data sources fills the form.
     */
    public void init() throws InterruptedException {

        txtRequestor = findViewById(R.id.txtRequestor);
        txtNit= findViewById(R.id.txtNIT);
        txtNombreComercial = findViewById(R.id.txtNombreComercial);
        txtDireccion = findViewById(R.id.txtDireccion);
        txtRazonSocial= findViewById(R.id.txtRazonSocial);
        txtCodigoEstablecimiento= findViewById(R.id.txtEstablecimientoCodigo);
        txtDepartamento = findViewById(R.id.txtDepartamento);
        txtMunicpio = findViewById(R.id.txtMunicipio);
        txtFrase = findViewById(R.id.txtFrase);
        txtEscenario = findViewById(R.id.txtEscenario);
        txtFraseRetencion = findViewById(R.id.txtFraseRetencion);
        txtBombas = findViewById(R.id.txtBombas);

        switchTipoImpresora = findViewById(R.id.switchTipoImpresora);
        // The label is kept in step with the checked state by hand, because the state is also set
        // in code when a record is shown.
        switchTipoImpresora.setOnClickListener((view)->{
            if (switchTipoImpresora.isChecked()){
                switchTipoImpresora.setText("SI");
            }else{
                switchTipoImpresora.setText("NO");
            }
        });

        switchQR = findViewById(R.id.switchQR);
        switchQR.setOnClickListener((view)->{
            if (switchQR.isChecked()){
                switchQR.setText("SI");
            }else{
                switchQR.setText("NO");
            }
        });

        btnImagen = findViewById(R.id.imgbtnSeleccionar);

        btnImagen.setOnClickListener((view)->{
            cargarImagen();
        });

        btnAgregar=findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener((view)->{
            try {
                registrarSede();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        btnSiguiente=findViewById(R.id.btnSiguiente);
        btnSiguiente.setOnClickListener((view)->{
            siguiente();
        });

        btnAnterior=findViewById(R.id.btnPrevio);
        btnAnterior.setOnClickListener((view)->{
            anterior();
        });

        // A non-empty list wins over the file, so the file is only a bootstrap for the first
        // configuration.
        if (LoginActivity.datosCertificacion.getDatosList().size() > 0) {
            editarDatos = LoginActivity.datosCertificacion.getDatosList().get(0);
            idActual = editarDatos.getId();
            Toast.makeText(getApplicationContext(), "ID ACUTAL = " + idActual, Toast.LENGTH_SHORT).show();

            txtRequestor.setText(editarDatos.getRequestor().trim());
            txtNit.setText(editarDatos.getNit().trim());
            txtNombreComercial.setText(editarDatos.getNombreComercial().trim());
            txtDireccion.setText(editarDatos.getDireccion().trim());
            txtRazonSocial.setText(editarDatos.getRazonSocial().trim());
            txtCodigoEstablecimiento.setText(editarDatos.getCodigoEstablecimiento().trim());
            txtDepartamento.setText(editarDatos.getDepartamento().trim());
            txtMunicpio.setText(editarDatos.getMunicipio().trim());
            txtFrase.setText(editarDatos.getFrase().trim());
            txtEscenario.setText(editarDatos.getEscenario().trim());
            txtFraseRetencion.setText(editarDatos.getRegimen().trim());
            txtBombas.setText(editarDatos.getNumBombas().trim());


            if (editarDatos.getImpresoraSunmi()==1) {
                switchTipoImpresora.setChecked(true);
                switchTipoImpresora.setText("SI");
            }else {
                switchTipoImpresora.setChecked(false);
                switchTipoImpresora.setText("NO");
            }
            if (editarDatos.getImprimirQR()==1) {
                switchQR.setChecked(true);
                switchQR.setText("SI");
            }else {
                switchQR.setChecked(false);
                switchQR.setText("NO");
            }

            // A bad or empty logo value must not stop the form from opening, so any failure while
            // loading the image is only printed.
            try{
                Uri imageUri = Uri.parse(editarDatos.getLogo());
                btnImagen.setImageURI(imageUri);
                Glide.with(btnImagen.getContext()).load(imageUri).fitCenter().into(btnImagen);
                imagenDireccion = imageUri.toString();
            }
            catch(Exception exp){
                System.out.println("error al cargar la imagen: " + exp.toString());
            }
        } else {
            // readFile fills the fields itself, line by line; the example values are used only
            // when it returns false.
            boolean isRead = readFile();
            if (!isRead) {
                txtRequestor.setText("REQUESTOR-PLACEHOLDER");
                txtNit.setText("12345678");
                txtNombreComercial.setText("Comercial Ejemplo");
                txtDireccion.setText("Ciudad");
                txtRazonSocial.setText("Empresa Ejemplo S.A.");
                txtCodigoEstablecimiento.setText("1");
                txtDepartamento.setText("Alta Verapaz");
                txtMunicpio.setText("Coban");
                txtFrase.setText("1");
                txtEscenario.setText("1");
                txtFraseRetencion.setText("SUJETO A PAGOS TRIMESTRLES ISR");
            }
        }
    }

    /**
     * Moves forward one record and undoes the step at the end; with 3 records, posicion 2 becomes
     * 3, which is not below 3, so it goes back to 2 and the form is not refilled.
     */
    public void siguiente(){
        posicion++;
        if (posicion >= LoginActivity.datosCertificacion.getDatosList().size()) {
            posicion--;
        }else{
            actualizarDatosPosition();
        }
    }

    /**
     * Overwrites every field, both switches and imagenDireccion from the record at posicion, so
     * unsaved edits on the form are lost on navigation.
     */
    public void actualizarDatosPosition(){
        editarDatos = LoginActivity.datosCertificacion.getDatosList().get(posicion);
        idActual=editarDatos.getId();
        Toast.makeText(getApplicationContext(), "ID ACUTAL = "+idActual,Toast.LENGTH_SHORT).show();

        txtRequestor.setText(editarDatos.getRequestor().trim());
        txtNit.setText(editarDatos.getNit().trim());
        txtNombreComercial.setText(editarDatos.getNombreComercial().trim());
        txtDireccion.setText(editarDatos.getDireccion().trim());
        txtRazonSocial.setText(editarDatos.getRazonSocial().trim());
        txtCodigoEstablecimiento.setText(editarDatos.getCodigoEstablecimiento().trim());
        txtDepartamento.setText(editarDatos.getDepartamento().trim());
        txtMunicpio.setText(editarDatos.getMunicipio().trim());
        txtFrase.setText(editarDatos.getFrase().trim());
        txtEscenario.setText(editarDatos.getEscenario().trim());
        txtFraseRetencion.setText(editarDatos.getRegimen().trim());
        txtBombas.setText(editarDatos.getNumBombas().trim());

        if (editarDatos.getImpresoraSunmi()==1) {
            switchTipoImpresora.setChecked(true);
            switchTipoImpresora.setText("SI");
        }else {
            switchTipoImpresora.setChecked(false);
            switchTipoImpresora.setText("NO");
        }

        if (editarDatos.getImprimirQR()==1) {
            switchQR.setChecked(true);
            switchQR.setText("SI");
        }else {
            switchQR.setChecked(false);
            switchQR.setText("NO");
        }
        // Image errors are ignored here so that the text fields are still shown.
        try{
            Uri imageUri = Uri.parse(editarDatos.getLogo());
            btnImagen.setImageURI(imageUri);
            Glide.with(btnImagen.getContext()).load(imageUri).fitCenter().into(btnImagen);
            imagenDireccion=imageUri.toString();
        }
        catch(Exception exp){

        }
    }

    /**
     * Moves back one record; at 0 it becomes -1, is clamped back to 0, and the form is left as it
     * is.
     */
    public void anterior(){

        posicion--;
        if (posicion < 0) {
            posicion = 0;
        }else{
            actualizarDatosPosition();
        }
    }


    /**
     * Opens an image picker through a chooser; the chosen URI comes back in onActivityResult under
     * request code 10.
     */
    public void cargarImagen(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "Abrir con:"), 10);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            Uri imageUri = data.getData();
            btnImagen.setImageURI(imageUri);
            Glide.with(btnImagen.getContext()).load(imageUri).fitCenter().into(btnImagen);
            imagenDireccion=imageUri.toString();
        }
    }

    public boolean validarCampos(){

        return true;

    }

    /**
     * Builds one ContentValues from the form and either updates or inserts a row in
     * tbl_certificacion, then reloads the shared list and starts the phrase query.
     */
    public void registrarSede() throws InterruptedException {

        if (validarCampos()) {
            conSQL = new ConexionSQLiteHelper(getApplicationContext());
            SQLiteDatabase db = conSQL.getWritableDatabase();
            ContentValues values = new ContentValues();

            // Every value is trimmed text; the "" prefix turns the value into a String before it
            // is stored.
            values.put("nitEmisor", "" + txtNit.getText().toString().trim());
            values.put("clave", "" + txtRequestor.getText().toString().trim());
            values.put("estabCodigo", "" + txtCodigoEstablecimiento.getText().toString().trim());
            values.put("afiliacionIVA", "GEN");
            values.put("razonSocial", "" + txtRazonSocial.getText().toString().trim());
            values.put("nombreComercial", "" + txtNombreComercial.getText().toString().trim());
            values.put("direccion", "" + txtDireccion.getText().toString().trim());
            values.put("municipio", "" + txtMunicpio.getText().toString().trim());
            values.put("departamento", "" + txtDepartamento.getText().toString().trim());
            values.put("frase", "" + txtFrase.getText().toString().trim());
            values.put("escenario", "" + txtEscenario.getText().toString().trim());
            values.put("regimen", "" + txtFraseRetencion.getText().toString().trim());
            values.put("bombas", "" + txtBombas.getText().toString().trim());
            values.put("imagen", imagenDireccion);

            // Flags default to "0" and are overwritten with "1" when checked, because a later put
            // on the same key replaces the earlier value.
            values.put("impresion_sunmi", "0");
            values.put("qrImprimir", "0");

            if (switchTipoImpresora.isChecked()) {
                values.put("impresion_sunmi", "1");
            }
            if (switchQR.isChecked()) {
                values.put("qrImprimir", "1");
            }

            if (editarDatos != null && editarDatos.getId() > 0) {

                String[] params = {"" + editarDatos.getId()};
                // The update is matched on the id of the record on screen; the toast shows the
                // number of rows changed, not an id.
                int idResultado = db.update("tbl_certificacion", values, "id=?", params);
                Toast.makeText(getApplicationContext(), "Id Registro UPDATE = " + idResultado, Toast.LENGTH_SHORT).show();

            } else {
                // Android's insert returns the new row id, or -1 if it fails; with -1 the stored
                // id is not positive, so the next save inserts again.
                Long idResultado = db.insert("tbl_certificacion", "Id", values);
                // la siguiente vez se actualiza la fila recien insertada
                editarDatos = new DatosCertificacion();
                editarDatos.setId(idResultado.intValue());

                Toast.makeText(getApplicationContext(), "Id Registro = " + idResultado, Toast.LENGTH_SHORT).show();
            }

            // Reloads the list from the table before the background query starts, so the query
            // reads the record that is now first.
            DatosCertificacion.llenarArregloCertificacion(conSQL);
            db.close();

            SegundoPlanFrases tarea1 = new SegundoPlanFrases();
            tarea1.execute();


            Thread.sleep(80);


        }
    }

    /**
     * Reads the Downloads file line by line, passing each line's zero-based index to
     * setearArchivoLeido, and returns true once the file has been opened.
     */
    public boolean readFile(){
        File archivo;
        FileInputStream fis=null;
        // The path is built from the external storage root plus the Downloads folder name, so
        // reading depends on storage access being granted.
        archivo = new File(Environment.getExternalStorageDirectory() + "/"+ Environment.DIRECTORY_DOWNLOADS,ARCHIVO_NAME);
        try {

            fis = new FileInputStream(archivo);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String linea;
            StringBuilder sb = new StringBuilder();
            int contador=0;

            // The StringBuilder collects the whole text but is not read afterwards; only the
            // per-line calls fill the form.
            while ((linea = br.readLine()) != null) {
                sb.append(linea);
                sb.append("\n");
                setearArchivoLeido(contador,linea);
                contador++;
            }

        }catch(Exception exp){

            Toast.makeText(getApplicationContext(), "No se pudo leer error:\n"+exp.toString(),Toast.LENGTH_SHORT).show();
            Log.d("TAGGGG1222222",exp.toString()+"  CATCH");
            // Si el archivo llego a abrirse se considera leido
            if (fis != null) {
                try {
                    fis.close();
                    return true;
                }catch (Exception e){
                    return false;
                }
            }
            return false;
        }

        // After a full read a failure to close still counts as read, so the form values that were
        // set are kept.
        try {
            fis.close();
            return true;
        }catch (Exception exp){
            return true;
        }

    }

    /**
     * Only odd line indexes carry values: index 1 is the establishment code, 3 the NIT, and so on
     * up to 21 for the retention phrase. Even lines, lines past 21 and a missing field line are
     * ignored, which leaves that field's current text in place.
     */
    public void setearArchivoLeido(int pos, String value){

        switch (pos){
            case 1:
                txtCodigoEstablecimiento.setText(value.trim());
                break;
            case 3:
                txtNit.setText(value.trim());
                break;
            case 5:
                txtRequestor.setText(value.trim());
                break;
            case 7:
                txtRazonSocial.setText(value.trim());
                break;
            case 9:
                txtNombreComercial.setText(value.trim());
                break;
            case 11:
                txtDireccion.setText(value.trim());
                break;
            case 13:
                txtMunicpio.setText(value.trim());
                break;
            case 15:
                txtDepartamento.setText(value.trim());
                break;
            case 17:
                txtFrase.setText(value.trim());
                break;
            case 19:
                txtEscenario.setText(value.trim());
                break;
            case 21:
                txtFraseRetencion.setText(value.trim());
                break;
        }

    }

    // Consulta al servicio de certificacion las frases y escenarios del emisor
    private void cosultarFrasesWSDL(){

        String SOAP_ACTION="http://www.fact.com.mx/schema/ws/RequestTransaction";
        String METHOD_NAME="RequestTransaction";
        String NAMESPACE="http://www.fact.com.mx/schema/ws";

        String URL = LoginActivity.urlCertificacion;
        resultStringFrases = null;

        try{
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("Requestor",LoginActivity.datosCertificacion.getDatosList().get(0).getRequestor());
            Request.addProperty("Transaction","SYSTEM_REQUEST");
            Request.addProperty("Country","GT");
            Request.addProperty("Entity",LoginActivity.datosCertificacion.getDatosList().get(0).getNit());
            Request.addProperty("User",LoginActivity.datosCertificacion.getDatosList().get(0).getRequestor());
            Request.addProperty("UserName","ADMINISTRADOR");

            Request.addProperty("Data1","MINIRTUFRFASES_QUERY_JSON");
            Request.addProperty("Data2",LoginActivity.datosCertificacion.getDatosList().get(0).getNit());
            Request.addProperty("Data3","");

            // A SOAP 1.1 envelope with dotNet set, sent with HttpTransportSE to the URL held in
            // LoginActivity.urlCertificacion.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // Set only when the call succeeds. It is cleared before the call, so after a failure
            // it is null and the record is left unchanged.
            resultStringFrases= (SoapObject) soapEnvelope.getResponse();
            System.out.println(resultStringFrases+" ---ResultStringFrases");


        }catch(Exception exp){
            Log.d("MEnsaje:","HOLAA11 error en NIT: "+ exp.getMessage()+" ----------"+exp.toString());

        }

    }

    /**
     * Runs the SOAP call off the UI thread, then parses the result back on the UI thread; it is
     * created fresh on each save because an AsyncTask can only be executed once.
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

                String dato1="";
                SoapObject soapDatos;

                soapDatos = (SoapObject) resultStringFrases.getProperty(2);

                dato1= soapDatos.getProperty(0).toString();

               JSONArray estadoJSON = new JSONArray(dato1);

                frases="";
                escenarios="";

                // Joins the tipo_frase values and the codigo_escenario values into two lists in
                // array order; for two objects with phrase types 1 and 2 the loop builds "1;2;",
                // and the substring below drops the final semicolon to give "1;2".
                for (int i=0;i<estadoJSON.length();i++){

                    frases        += estadoJSON.getJSONObject(i).get("tipo_frase").toString().trim()+";";
                    escenarios    += estadoJSON.getJSONObject(i).get("codigo_escenario").toString().trim()+";";

                }

                // With an empty array the string is "", so substring(0, -1) throws, and the catch
                // leaves the record as it was.
                frases = frases.substring(0,frases.length()-1);
                escenarios = escenarios.substring(0,escenarios.length()-1);
                System.out.println("frases = " + frases + "    escenarios = " + escenarios);

                // Only the in-memory first record is changed; the table row and the form fields
                // are not updated here.
                LoginActivity.datosCertificacion.getDatosList().get(0).setFrase(frases);
                LoginActivity.datosCertificacion.getDatosList().get(0).setEscenario(escenarios);

            }catch(Exception exp){
                System.out.println("error1: "+ exp.getMessage());
            }
        }
    }

}
