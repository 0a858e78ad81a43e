/*
 * Fetches the list of establishments from a SOAP web service and keeps it in static fields for the
 * rest of the app. Constructing the class starts an AsyncTask. Its doInBackground calls
 * cosultarWSDLEstablecimientos, which sends the request and stores the raw response in
 * resultStringEstablecimientos. onPostExecute then runs on the main thread and parses the JSON
 * inside that response into listaEstablecimientos. The request needs
 * LoginActivity.urlCertificacion and the first entry of DatosCertificacion.datosList to be set
 * before the class is constructed.
 */
package com.lormeno.pos31;

import android.os.AsyncTask;
import android.util.Log;

import com.lormeno.pos31.entidades.Establecimientos;

import java.util.ArrayList;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CargarEstablecimientos {
    /**
     * Holds the most recent response. If a call fails, the assignment is skipped, so this keeps
     * its earlier value, which is null before any successful call.
     */
    public static SoapObject resultStringEstablecimientos;
    public static ArrayList<Establecimientos> listaEstablecimientos;
    /**
     * Every new instance immediately issues another request.
     */
    public CargarEstablecimientos() {
        super();
        cargarEstablecimientos();
    }
    //Metodo que consume el WS
    private static void cosultarWSDLEstablecimientos(String nit){
        String SOAP_ACTION = "http://www.fact.com.mx/schema/ws/RequestTransaction";
        String METHOD_NAME = "RequestTransaction";
        String NAMESPACE = "http://www.fact.com.mx/schema/ws";
        String URL = LoginActivity.urlCertificacion;

        // Sent as Data2: a fixed JSON array with one object carrying numero_nit and
        // id_establecimiento.
        String json = "[\n" +
                "  {\n" +
                "    \"numero_nit\": \"17994985\",\n" +
                "    \"id_establecimiento\": \"0\"\n" +
                "  }\n" +
                "]";

        try {
            SoapObject Request1 = null;
            SoapSerializationEnvelope soapEnvelope = null;
            HttpTransportSE transport = null;

            //------------------Creación del Request
            Request1 = new SoapObject(NAMESPACE, METHOD_NAME);
            //Agregamos las propiedades al Request
            Request1.addProperty("Requestor",DatosCertificacion.datosList.get(0).getRequestor());
            // SYSTEM_REQUEST together with Data1 ESTABLECIMIENTO_QUERY_JSON selects the
            // establishment query. Requestor and User both take the requestor of the first
            // DatosCertificacion entry, and Data3 is sent empty.
            Request1.addProperty("Transaction","SYSTEM_REQUEST");
            Request1.addProperty("Country","GT");
            // Entity takes the nit argument, separate from the numero_nit inside the JSON payload.
            Request1.addProperty("Entity",nit);
            Request1.addProperty("User",DatosCertificacion.datosList.get(0).getRequestor());
            Request1.addProperty("UserName", "ADMINISTRADOR");
            Request1.addProperty("Data1","ESTABLECIMIENTO_QUERY_JSON");
            System.out.println(json+" -- el json de establecimiento");
            Request1.addProperty("Data2",json);
            Request1.addProperty("Data3","");

            System.out.println("Requestor= "+DatosCertificacion.datosList.get(0).getRequestor());

            //-----------------Creación del sobre (Envelope)
            soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            //Modificamos el valor de la variable dotNet a true
            soapEnvelope.dotNet = true;

            //Realizamos la serialización usando el sobre
            System.out.println("EL XML QUE ENVIO PARA Establecimientos: ");
            System.out.println(Request1.toString()+" -el xml");
            soapEnvelope.setOutputSoapObject(Request1);

            //Instancia al WS
            transport = new HttpTransportSE(URL);
            //Llamada al WS
            transport.call(SOAP_ACTION, soapEnvelope);

            //Resultado
            resultStringEstablecimientos = (SoapObject) soapEnvelope.getResponse();
            System.out.println(resultStringEstablecimientos + " ---ResultStringEstablecimientos");
        } catch (Exception exp) {
            // Any failure only logs here, including an empty datosList, a transport error or a
            // response that is not a SoapObject. onPostExecute still runs afterwards.
            Log.d("MEnsaje:","HOLAA11 error en Consultar Establecimientos: " + exp.getMessage() + " ----------" + exp.toString());
        }
    }

    public void cargarEstablecimientos() {
        CargarEstablecimientos.SegundoPlanoEstablecimientos segundoPlano = new CargarEstablecimientos.SegundoPlanoEstablecimientos();
        // execute runs doInBackground on a worker thread, which keeps the network call off the
        // main thread where Android forbids it, and then runs onPostExecute on the main thread.
        segundoPlano.execute();
    }

    private class SegundoPlanoEstablecimientos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            // This nit becomes the Entity property of the request.
            cosultarWSDLEstablecimientos("17994985");
            return null;
        }

        //Procesar la respuesta
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A fresh list is assigned before parsing, so a failed or empty response leaves an
            // empty list rather than the previous one.
            listaEstablecimientos = new ArrayList<Establecimientos>();

            try {
                System.out.println("MEnsaje 1234: HOLAA POST resultado ESTABLECIMIENTOS: " + resultStringEstablecimientos.toString() + " ----------");
                // The JSON text is taken from the first property of the response's third property,
                // which must itself be a SoapObject. For example, a text of
                // [{"id_establecimiento":"1",...}] yields one Establecimientos.
                SoapObject soapDatos = (SoapObject) resultStringEstablecimientos.getProperty(2);
                System.out.println("Soap Property 0 = " + soapDatos);
                String dato1 = soapDatos.getProperty(0).toString();
                JSONArray jsonArray = new JSONArray(dato1);

                for (int i = 0; i < jsonArray.length(); i++) {
                    Establecimientos establecimientosTmp = new Establecimientos();
                    // Each object must contain all six keys; JSONObject.get throws on a missing
                    // key, which ends the loop and keeps only the entries added before it.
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
            } catch (Exception exp) {
                // Parse errors, including a null response from a failed call, are only printed;
                // the list keeps whatever entries were added.
                System.out.println("error1 consulta establecimientos onPost: " + exp.getMessage());
            }
        }
    }
}
