package com.lormeno.pos31;

import android.util.Log;

import com.lormeno.pos31.entidades.Categorias;
import com.lormeno.pos31.example.GTDocumento;
import com.lormeno.pos31.example.TipoCodigoPais;
import com.lormeno.pos31.example.TipoDireccion;
import com.lormeno.pos31.example.TipoImpuesto;
import com.lormeno.pos31.example.TipoMoneda;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;

public class WsCertifica {
    public ArrayList<Productos> listaDetalle;
    public boolean esCambiaria = false;
    public String nitReceptor = "CF", nombreReceptor = "CF";
    public boolean hasPetroleo = false;
    public boolean hasHospedaje = false;
    String numBomba = "0";
    MathContext mathContext = MathContext.DECIMAL128;
    /**
     * These totals, dec_total_subsidio and the hasImpuesto flags are only ever added to or set to
     * true inside certificar(), never reset. A second call on the same instance starts from the
     * previous document's values.
     */
    BigDecimal dectotal_iva = BigDecimal.ZERO, dectotal_petroleo = BigDecimal.ZERO,
            dectotal_monto_afecto = BigDecimal.ZERO, decingreso_neto_gravado = BigDecimal.ZERO,
            decmonto_total = BigDecimal.ZERO, dec_descuento = BigDecimal.ZERO, dectotal_hospedaje = BigDecimal.ZERO;
    String correo = "";
    String fechaVencimiento = "";
    BigDecimal dec_total_subsidio = BigDecimal.ZERO;
    Boolean hasImpuestoPetroleo = false, hasImpuestoHospedaje = false;
    String direccionCliente;
    public String certificar() throws JAXBException, JsonProcessingException {
        GTDocumento documento = new GTDocumento();
        documento.setVersion(new BigDecimal("0.1"));

        GTDocumento.SAT sat = new GTDocumento.SAT();
        GTDocumento.SAT.DTE dte = new GTDocumento.SAT.DTE();
        //creando "DATOSCERTIFICADOS"
        dte.setID("DatosCertificados");
        GTDocumento.SAT.DTE.DatosEmision datosEmision = new GTDocumento.SAT.DTE.DatosEmision();
        datosEmision.setID("DatosEmision");
        sat.setClaseDocumento("dte");

        GTDocumento.SAT.DTE.DatosEmision.DatosGenerales datosGenerales = new GTDocumento.SAT.DTE.DatosEmision.DatosGenerales();
        if (esCambiaria){
            datosGenerales.setTipo("FCAM");
        }else{
            datosGenerales.setTipo("FACT");
        }

        //Obtenemos las FRASES en la lista original
        String[] frases = LoginActivity.datosCertificacion.datosList.get(0).getFrase().split(";");
        String[] escenario = LoginActivity.datosCertificacion.datosList.get(0).getEscenario().split(";");
        //verificando si en las frases hay una 7, que es del REGIMEN PETROLERO
        for (int i = 0; i < frases.length; i++) {
            // escenario is paired with frases by index and must have at least as many entries, or
            // this throws outside any try.
            if (frases[i].equalsIgnoreCase("7") && escenario[i].equalsIgnoreCase("1")) {
                datosGenerales.setTipo("FAPE");
            }
        }
        //VERIFICANDO que le REGIMEN QUE TIENE, para ponerselo bien
        System.out.println("-" + LoginActivity.datosCertificacion.datosList.get(0).getRegimen().trim()+"-el regimen");
        // The order matters: the type starts as FCAM or FACT, FAPE then overrides it, and this
        // regime then forces FPEQ unless the type is FAPE, which also replaces FCAM. The contains
        // test already covers the equals test.
        if (LoginActivity.datosCertificacion.datosList.get(0).getRegimen().trim().equalsIgnoreCase("No genera derecho a credito fiscal")
                || LoginActivity.datosCertificacion.datosList.get(0).getRegimen().trim().toLowerCase().contains("no genera derecho a credito fiscal")) {
            //si no es APE, se pondra FPEQ de igual tambien
            if (!("" + datosGenerales.getTipo()).equalsIgnoreCase("FAPE")) {
                datosGenerales.setTipo("FPEQ");
            }
        }
        Calendar fechaEmision = Calendar.getInstance();
        // Locale.US keeps the digits ASCII. The timestamp is local time and carries no offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        datosGenerales.setFechaHoraEmision(dateFormat.format(fechaEmision.getTime()));
        datosGenerales.setCodigoMoneda(TipoMoneda.GTQ);
        datosEmision.setDatosGenerales(datosGenerales);

        GTDocumento.SAT.DTE.DatosEmision.Emisor emisor = new GTDocumento.SAT.DTE.DatosEmision.Emisor();
        emisor.setNITEmisor(LoginActivity.datosCertificacion.datosList.get(0).getNit());
        emisor.setNombreEmisor(LoginActivity.datosCertificacion.datosList.get(0).getRazonSocial());
        //NUEVO, PONIENDO EL NOMBRE COMERCIAL DEL EMISOR
        emisor.setNombreComercial(LoginActivity.datosCertificacion.datosList.get(0).getNombreComercial());

        // The establishment code must be numeric after trimming; otherwise NumberFormatException
        // propagates out of certificar().
        emisor.setCodigoEstablecimiento(Integer.parseInt(LoginActivity.datosCertificacion.datosList.get(0).getCodigoEstablecimiento().trim()));
        emisor.setAfiliacionIVA("GEN");
        //Si es que tiene el regimen FPEQ, se pone PEQ
        if(LoginActivity.datosCertificacion.datosList.get(0).getRegimen().trim().equalsIgnoreCase("No genera derecho a credito fiscal")
                || datosGenerales.getTipo().toUpperCase().trim().contains("FPEQ")){
            // The affiliation follows the final type: PEQ for FPEQ or this regime, and PEE
            // overrides it for FAPE.
            emisor.setAfiliacionIVA("PEQ");
        }
        //pone PEE si es que se usaran las FAPE en el envio
        if (datosGenerales.getTipo().toUpperCase().trim().contains("FAPE")){
            emisor.setAfiliacionIVA("PEE");
        }

        TipoDireccion direccionEmisor = new TipoDireccion();
        direccionEmisor.setDireccion(LoginActivity.datosCertificacion.datosList.get(0).getDireccion());
        direccionEmisor.setCodigoPostal("01000");
        direccionEmisor.setMunicipio(LoginActivity.datosCertificacion.datosList.get(0).getMunicipio());
        direccionEmisor.setDepartamento(LoginActivity.datosCertificacion.datosList.get(0).getDepartamento());
        direccionEmisor.setPais(TipoCodigoPais.GT);
        emisor.setDireccionEmisor(direccionEmisor);
        datosEmision.setEmisor(emisor);

        GTDocumento.SAT.DTE.DatosEmision.Receptor receptor = new GTDocumento.SAT.DTE.DatosEmision.Receptor();
        receptor.setIDReceptor(nitReceptor);
        receptor.setNombreReceptor(nombreReceptor);

        TipoDireccion direccionReceptor = new TipoDireccion();
        direccionReceptor.setDireccion(direccionCliente);
        direccionReceptor.setCodigoPostal("01000");
        direccionReceptor.setMunicipio(".");
        direccionReceptor.setDepartamento(".");
        direccionReceptor.setPais(TipoCodigoPais.GT);
        receptor.setDireccionReceptor(direccionReceptor);
        datosEmision.setReceptor(receptor);


        //modificando el arreglo, porque necesitamos a veces dos mas, para poder mandar los datos extas del subsidio
        int cantidadFrases = frases.length;
        boolean esExento = false;
        boolean hasCatParaSubsidio = false;
        for (int i = 0; i < listaDetalle.size(); i++) {
            if (listaDetalle.get(i).exento == true) {
                esExento = true;
            }
            // Categories 8–13 add the subsidy phrases; a single such item is enough.
            if(listaDetalle.get(i).getIdCategoria() >= 8 && listaDetalle.get(i).getIdCategoria() <= 13){
                hasCatParaSubsidio = true;
            }
        }
        //verificando si se mandaran frases extra para el SUBSIDIO, SI SI HAY ENTONCES SUMAMOS 2 A LA
        // "cantidad de frases"
        if(hasCatParaSubsidio){
            cantidadFrases += 2;
        }
        //si esExento es TRUE , se suma 2 a la longitud de los arreglos
        if (esExento) {
            cantidadFrases += 2;
        }

        int typeFrase = 0;
        int escenarioDatos = 0;
        // Each extra block reserves two slots; the unfilled ones stay null and are left out below.
        GTDocumento.SAT.DTE.DatosEmision.Frases.Frase[] frasesArray = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase[cantidadFrases];
        for (int i = 0; i < frases.length; i++) {
            GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
            try {
                typeFrase = Integer.parseInt(frases[i]);
                // If an entry does not parse, the catch leaves typeFrase and escenarioDatos at the
                // previous entry's values, or 0 for the first entry.
                escenarioDatos = Integer.parseInt(escenario[i]);
                if(frases[i].equalsIgnoreCase("7") && escenario[i].equalsIgnoreCase("1")) {
                    // Only phrase 7 with escenario 1 carries a resolution number and date; every
                    // other phrase goes without them.
                    frase.setNumeroResolucion("18848620221627549");
                    frase.setFechaResolucion("2022-06-08");
                }

            } catch (Exception ex) {
            }
            frase.setTipoFrase(typeFrase);
            frase.setCodigoEscenario(escenarioDatos);
            frasesArray[i] = frase;
        }

        // With both flags the extra phrases are 4-9 and 9-2; with subsidy alone they are 9-2 and
        // 9-3. They always follow the configured phrases, starting at index frases.length.
        if (esExento && hasCatParaSubsidio) {
            //Serian dos, el primero el fase 4 escenario 9, y luego el 9 2.
            GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase4 = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
            int tipoFrase4 = 4;
            int escenarioFrase4 = 9;
            frase4.setTipoFrase(tipoFrase4);
            frase4.setCodigoEscenario(escenarioFrase4);
            frasesArray[frases.length] = frase4;

            //AGREGANDO 9 2, DE LA FRASE 9 PARA EL SUBSIDIO
            GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase9_2 = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
            int tipoFrase = 9;
            int escenarioSubsidio = 2;
            frase9_2.setTipoFrase(tipoFrase);
            frase9_2.setCodigoEscenario(escenarioSubsidio);
            frasesArray[frases.length + 1] = frase9_2;

        }else{
            if (hasCatParaSubsidio){
                //METEMOS 2 FRASES MAS PARA EL SUBSIDIO
                //AGREGANDO 9 2, DE LA FRASE 9 PARA EL SUBSIDIO
                GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase9_2 = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
                int tipoFrase = 9;
                int escenarioSubsidio = 2;
                frase9_2.setTipoFrase(tipoFrase);
                frase9_2.setCodigoEscenario(escenarioSubsidio);
                frasesArray[frases.length] = frase9_2;

                //AGREGANDO 9 3, DE LA FRASE 9 PARA EL SUBSIDIO
                GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase9_3 = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
                int tipoFrase2 = 9;
                int escenarioSubsidio2 = 3;
                frase9_3.setTipoFrase(tipoFrase2);
                frase9_3.setCodigoEscenario(escenarioSubsidio2);
                frasesArray[frases.length + 1] = frase9_3;

            } else if (esExento) {
                // frase 4 escenario 9: exenta del IVA
                GTDocumento.SAT.DTE.DatosEmision.Frases.Frase frase4 = new GTDocumento.SAT.DTE.DatosEmision.Frases.Frase();
                frase4.setTipoFrase(4);
                frase4.setCodigoEscenario(9);
                frasesArray[frases.length] = frase4;
            }
        }
        datosEmision.setFrases(java.util.Arrays.stream(frasesArray).filter(java.util.Objects::nonNull)
                .toArray(GTDocumento.SAT.DTE.DatosEmision.Frases.Frase[]::new));

        BigDecimal subtotalBig = BigDecimal.ZERO;

        ArrayList<GTDocumento.SAT.DTE.DatosEmision.Items.Item> itemArray = new ArrayList<>();
        System.out.println(listaDetalle.size() + "-Tamaño de la lista");
        BigDecimal cantidadBigHospedaje = BigDecimal.ZERO;
        BigDecimal cantidadGalones = BigDecimal.ZERO, cantidadBigIDP = BigDecimal.ZERO;

        //para el subsidio
        BigDecimal descuentoDieselPorGalon = new BigDecimal("5");
        BigDecimal descuentoRegularPorGalon = new BigDecimal("2.5");
        //PARA EL SUBSIDIO NUEVO DIESEL
        BigDecimal descuentoDieselPorGalonV2 = new BigDecimal("7");
        //PARA EL SUBSIDIO NUEVO REGULAR SUPERIOR
        BigDecimal descuentoRegularSuperiorPorGalonV2 = new BigDecimal("5");
        //EL NUEVO SUBSIDIO V3 DE DIESEL
        BigDecimal descuentoDieselPorGalonV3 = new BigDecimal("5");

        //ITERANDO LISTA DETALLE PARA EL ITEM
        for (int i = 0; i < listaDetalle.size(); i++) {
            GTDocumento.SAT.DTE.DatosEmision.Items.Item item = new GTDocumento.SAT.DTE.DatosEmision.Items.Item();

            item.setNumeroLinea(i + 1);//1,2,3,etc
            //bien o servicios empieza con B
            System.out.println(listaDetalle.get(i).getNombre() + "-Descripcion");
            // bienOServicio must be non-empty. Categories 5 and 7 are forced to "S" below whatever
            // it holds.
            item.setBienOServicio(listaDetalle.get(i).bienOServicio.substring(0, 1));//bien or service solo es un caracter

            //si es categoria 7 o 5 (hospedaje), entonces es servicio: S
            if (listaDetalle.get(i).getIdCategoria() == 7 || listaDetalle.get(i).getIdCategoria() == 5) {
                item.setBienOServicio("S");
            }

            GTDocumento.SAT.DTE.DatosEmision.Items.Item.Cantidad cantidad = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Cantidad();

            BigDecimal desc = BigDecimal.ZERO;
            subtotalBig = BigDecimal.ZERO;
            //valores para el hospedaje
            BigDecimal montoGravableHospedaje = BigDecimal.ZERO;
            BigDecimal impuestoTurismo = BigDecimal.ZERO;
            BigDecimal ivaHospedaje = BigDecimal.ZERO;
            BigDecimal uno122 = new BigDecimal("1.22");
            BigDecimal porciento10 = new BigDecimal("0.10");
            BigDecimal porciento12 = new BigDecimal("0.12");

            //Antes de la iteracion de impuesto, debo identificar la categoria
            System.out.println("la categoria del producto vendido = " + listaDetalle.get(i).getIdCategoria());
            // This test has no upper bound on the category, while the price and tax checks below
            // stop at 13. A category above 13 gets the fuel quantity and subtotal here but is
            // priced and taxed as a general item.
            if (listaDetalle.get(i).getIdCategoria() >= 2 && listaDetalle.get(i).getIdCategoria() <= 4 || listaDetalle.get(i).getIdCategoria() >= 8) {
                System.out.println("HAS IMPUESTO PETROLEO TRUE ");
                hasImpuestoPetroleo = true;
                //cantidad de galones
                cantidadGalones = listaDetalle.get(i).getCantVenta().divide(listaDetalle.get(i).getPrecio1(), mathContext);
                //cantidad unidades gravables
                cantidadBigIDP = cantidadGalones.multiply(Categorias.impuestos[listaDetalle.get(i).getIdCategoria() - 1]);
                //el subtotal es el monto de venta sin el impuesto petroleo
                BigDecimal subtotalBigMinusImpuesto = listaDetalle.get(i).getCantVenta().subtract(cantidadBigIDP);
                //la cantidad debe ser solamente la CANTIDAD DE GALONESSS y no el total abajo
                cantidad.setValue(cantidadGalones.setScale(7, RoundingMode.HALF_EVEN));
                subtotalBig = subtotalBigMinusImpuesto;
                //SUBSIDIO: segun la categoria del producto (8 - 13) se acumula el subsidio por galon
                if(listaDetalle.get(i).getIdCategoria() == 8){
                    System.out.println("entra a cat 7 subsidios");
                    //CATEGORIA 8, SE LE PONE EL SUBSIDIO DE REGULAR
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoRegularPorGalon);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }else if(listaDetalle.get(i).getIdCategoria() == 9){
                    System.out.println("entra a cat 8 subsidios");
                    //ENTRA EN CATEGORIA 9 QUE ES DIESEL, Y SE LE PONE EL SUBSIDIO DE DIESEL
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoDieselPorGalon);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }else if(listaDetalle.get(i).getIdCategoria() == 10){
                    System.out.println("entra a cat 10 subsidios");
                    //CATEGORIA 10, SUBSIDIO V2 DE REGULAR/SUPERIOR
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoRegularSuperiorPorGalonV2);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }else if(listaDetalle.get(i).getIdCategoria() == 11){
                    System.out.println("entra a cat 11 subsidios");
                    //CATEGORIA 11, SUBSIDIO V2 DE DIESEL
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoDieselPorGalonV2);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }else if(listaDetalle.get(i).getIdCategoria() == 12){
                    System.out.println("entra a cat 12 subsidios");
                    //CATEGORIA 12, SUBSIDIO V2 DE REGULAR/SUPERIOR
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoRegularSuperiorPorGalonV2);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }else if(listaDetalle.get(i).getIdCategoria() == 13){
                    System.out.println("entra a cat 13 subsidios diesel v3");
                    //CATEGORIA 13, SUBSIDIO V3 DE DIESEL
                    BigDecimal subSidioTemporal = cantidadGalones.multiply(descuentoDieselPorGalonV3);
                    System.out.println(subSidioTemporal +" El subsudios temporal");
                    dec_total_subsidio = dec_total_subsidio.add(subSidioTemporal);
                }

            } else if (listaDetalle.get(i).getIdCategoria() == 5) {
                hasImpuestoHospedaje = true;
                BigDecimal precio = listaDetalle.get(i).getPrecioSeleccionado();
                BigDecimal cantidadSeleccionada = listaDetalle.get(i).getCantVenta();
                //ACA SE SACA EL SUBTOTAL = "total" EN HOSPEDAJE
                subtotalBig = precio.multiply(cantidadSeleccionada);
                System.out.println("el subtotal en categoria == 5 = " + subtotalBig.toString());
                //en pequeño contribuyente no hay IVA, solo el 10% de turismo
                if (datosGenerales.getTipo().equalsIgnoreCase("FPEQ")) {
                    uno122 = new BigDecimal("1.10");
                    porciento12 = BigDecimal.ZERO;
                }
                // Example: 224 / 1.22 = 183.6066 taxable, IVA 22.0328, turismo 18.3607, which
                // together give back 224. Under FPEQ the divisor is 1.10: 224 / 1.10 = 203.6364
                // taxable, IVA 0, turismo 20.3636.
                montoGravableHospedaje = subtotalBig.divide(uno122, mathContext);
                ivaHospedaje = montoGravableHospedaje.multiply(porciento12);
                System.out.println(" el impuesto ivaHospeaje: " + ivaHospedaje);
                dectotal_iva = dectotal_iva.add(ivaHospedaje);
                impuestoTurismo = montoGravableHospedaje.multiply(porciento10, mathContext);
                cantidadBigHospedaje = cantidadBigHospedaje.add(impuestoTurismo);
                //SE PONE EL VALOR DE LA CANTIDAD DEL ITEM, DE LACATEGORIA == 5, HOSPEDAJE
                cantidad.setValue(listaDetalle.get(i).getCantVenta().setScale(7, RoundingMode.HALF_EVEN));
            } else {
                BigDecimal cantVentaa = listaDetalle.get(i).getCantVenta();
                BigDecimal precioSelect = listaDetalle.get(i).getPrecioSeleccionado();
                subtotalBig = precioSelect.multiply(cantVentaa);
                System.out.println("el subtotal en el else = " + subtotalBig.toString());
                cantidad.setValue(listaDetalle.get(i).getCantVenta().setScale(7, RoundingMode.HALF_EVEN));

            }
            item.setCantidad(cantidad);
            item.setUnidadMedida("UNI");
            // Valor del desc.
            item.setDescuento(listaDetalle.get(i).getDescuento());
            System.out.println("el item descuento = " + item.getDescuento());

            //  Set de la descripcion del producto
            item.setDescripcion(listaDetalle.get(i).getNombre());

            if (listaDetalle.get(i).getIdCategoria() >= 2 && listaDetalle.get(i).getIdCategoria() <= 4 || listaDetalle.get(i).getIdCategoria() >= 8 && listaDetalle.get(i).getIdCategoria() <= 13) {//2, 3 Y 4
                System.out.println("subtotal BIg antes de ponerselo al item = " + subtotalBig.setScale(7, RoundingMode.HALF_EVEN).toString());
                //el cantidadGalones es el DECIMAL REFINADO
                item.setPrecioUnitario(subtotalBig.divide(cantidadGalones, mathContext).setScale(7, RoundingMode.HALF_EVEN));
                //para las categorias 2 - 13, se le pone el subtotal, ya que se le quito la parte del impuesto
                item.setPrecio(subtotalBig.setScale(7, RoundingMode.HALF_EVEN));
            } else {
                if (listaDetalle.get(i).getIdCategoria() == 5) {
                    //PRECIO FINAL de la iteracion en HOSPEDAJE
                    BigDecimal precioS = montoGravableHospedaje.add(ivaHospedaje).setScale(7, RoundingMode.HALF_EVEN);
                    item.setPrecio(precioS);
                    //se saca el precio unitario dividiendo precioS/cant
                    BigDecimal precioUni = precioS.divide(listaDetalle.get(i).cantVenta, mathContext).setScale(7, RoundingMode.HALF_EVEN);
                    item.setPrecioUnitario(precioUni);

                } else {
                    //en general
                    System.out.println("el precio que se le coloca al item = " + listaDetalle.get(i).getPrecioSeleccionado().setScale(7, RoundingMode.HALF_EVEN));
                    System.out.println("el precio (subtotal) = " + subtotalBig.setScale(7, RoundingMode.HALF_EVEN));
                    item.setPrecioUnitario(listaDetalle.get(i).getPrecioSeleccionado().setScale(7, RoundingMode.HALF_EVEN));
                    item.setPrecio(subtotalBig.setScale(7, RoundingMode.HALF_EVEN));
                }
            }
            //  Sumando los descuentos totales por item para al final colocarlos al item
            dec_descuento = dec_descuento.add(item.getDescuento());

            //  Se crea instancias para poder agregar los impuestos correspondientes por item
            int numImpuestos = 1;
            System.out.println("EL IIIDDDDDDD de la CAT = " + listaDetalle.get(i).getIdCategoria() + "**");
            // Categories 2–5 and 8–13 get two taxes: IVA at index 0, then either petroleo or
            // turismo at index 1. Every other category gets only IVA.
            if (listaDetalle.get(i).getIdCategoria() > 1 && listaDetalle.get(i).getIdCategoria() < 6 || listaDetalle.get(i).getIdCategoria() >= 8 && listaDetalle.get(i).getIdCategoria() <= 13) {
                //hospedaje en pequeño contribuyente lleva un solo impuesto, los demas llevan dos
                if (datosGenerales.getTipo().equalsIgnoreCase("FPEQ") && listaDetalle.get(i).getIdCategoria() == 5) {
                    numImpuestos = 1;
                } else {
                    numImpuestos = 2;
                }
            }
            GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto itemImpuestos[] = new
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto[numImpuestos];

            //GUARDANDO SOLAMENTE EL MONTO SIN DESCUENTO, esto para facilitar los calculos, porque antes
            // cuando habia descuento, siempre se le colocaba a los calculos igual
            BigDecimal montoSinDescuento = BigDecimal.ZERO;
            // Descuento is taken off before the IVA base is worked out. Example: (112 − 0) / 1.12
            // = 100 taxable, and 100 × 0.12 = 12 IVA.
            montoSinDescuento = subtotalBig.subtract(listaDetalle.get(i).descuento);

            //  Ciclo para agregar los impuestos al item correspondiente
            for (int j = 0; j < itemImpuestos.length; j++) {

                if (j == 0) {
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto impuesto = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto();
                    impuesto.setNombreCorto(TipoImpuesto.IVA);
                    //  Si se identifica como un articulo exento se pone al 2, de otra forma el 1
                    if (listaDetalle.get(i).isExento()) {
                        //  2 = EXENTO
                        impuesto.setCodigoUnidadGravable(new BigInteger("2"));
                    } else {
                        //  1 = AFECTO
                        impuesto.setCodigoUnidadGravable(new BigInteger("1"));
                    }

                    BigDecimal baseIva = new BigDecimal("1.12");
                    BigDecimal porciento = new BigDecimal("0.12");
                    Log.d("EXENTOOOO", "" + listaDetalle.get(i).exento);
                    //SE OBTIENE EL MONTO GRAVABLE, dividiendo el monto sin descuento entre 1.12
                    BigDecimal gravableBig = montoSinDescuento.divide(baseIva, mathContext);
                    System.out.println("esto es el monto gravableeee: " + montoSinDescuento);
                    //el monto impuesto es: el monto sin descuento dividido por 1.12, y este se le multiplica por 0.12
                    BigDecimal compBig;
                    if (listaDetalle.get(i).getIdCategoria() == 5) {
                        compBig = gravableBig;
                    } else {
                        compBig = montoSinDescuento.divide(baseIva, mathContext).multiply(porciento);
                    }
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto montoImpuesto = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto();
                    if (listaDetalle.get(i).isExento()) {
                        //SI ES EXENTO, todo el montoSinDescuento es el monto gravable y el impuesto es 0
                        impuesto.setMontoGravable(montoSinDescuento.setScale(7, RoundingMode.HALF_EVEN));
                        montoImpuesto.setValue(BigDecimal.ZERO.setScale(6, RoundingMode.HALF_EVEN));
                    } else if (listaDetalle.get(i).getIdCategoria() == 5) {
                        //se pone el impuesto de hospedaje
                        impuesto.setMontoGravable(montoGravableHospedaje.setScale(7, RoundingMode.HALF_EVEN));
                        montoImpuesto.setValue(ivaHospedaje.setScale(7, RoundingMode.HALF_EVEN));
                    } else {
                        impuesto.setMontoGravable(gravableBig.setScale(7, RoundingMode.HALF_EVEN));
                        //COLOCANDO EL MONTO DE IMPUESTO 12%
                        montoImpuesto.setValue(compBig.setScale(7, RoundingMode.HALF_EVEN));
                    }

                    if (!(datosGenerales.getTipo()).equalsIgnoreCase("FPEQ")) {
                        System.out.println("entra al item impuesto");
                        impuesto.setMontoImpuesto(montoImpuesto);
                        //lo guardo en su indice correspondiente
                        itemImpuestos[j] = impuesto;

                    }
                    //si es excento, no tienen que sumar los montos, para que quede asi en los totales
                    if (!listaDetalle.get(i).isExento()) {
                        //SUMAMOS al TOTAL IVA solo los montos que SI SON gravables
                        //en hospedaje el IVA ya se sumo al calcular ivaHospedaje
                        if (listaDetalle.get(i).getIdCategoria() != 5) {
                            dectotal_iva = dectotal_iva.add(compBig);
                        }
                        decingreso_neto_gravado = decingreso_neto_gravado.add(compBig);
                        //en hospedaje el monto gravable sale de la base 1.22
                        dectotal_monto_afecto = dectotal_monto_afecto.add(listaDetalle.get(i).getIdCategoria() == 5 ? montoGravableHospedaje : gravableBig);
                    } else {
                        decingreso_neto_gravado = decingreso_neto_gravado.add(BigDecimal.ZERO);
                        dectotal_monto_afecto = dectotal_monto_afecto.add(BigDecimal.ZERO);

                    }
                    // FPEQ and FAPE items carry no tax elements here; only hospedaje under FPEQ
                    // gets its single turismo entry, set below.
                    if (!(datosGenerales.getTipo()).equalsIgnoreCase("FPEQ")&&!(datosGenerales.getTipo()).equalsIgnoreCase("FAPE")) {
                        item.setImpuestos(itemImpuestos);
                    }
                    //el total hace referencia al subtotal que ya tiene el descuento
                    item.setTotal(subtotalBig.subtract(listaDetalle.get(i).descuento).setScale(7, RoundingMode.HALF_EVEN));

                    // FPEQ hospedaje has a one-slot array, so the turismo tax takes index 0, which
                    // is left empty by the IVA branch above under FPEQ.
                    if (listaDetalle.get(i).getIdCategoria() == 5 && (datosGenerales.getTipo()).equalsIgnoreCase("FPEQ")) {
                        //SI SON HABITAICONES en pequeño contribuyente, solo va el impuesto de TURISMO HOSPEDAJE
                        GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto impuesto2 = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto();
                        impuesto2.setNombreCorto(TipoImpuesto.TURISMO_HOSPEDAJE);
                        //  CODIGO DE UNIDAD GRAVABLE, su 1 -> AFECTO, y su 2 -> EXENTO.
                        impuesto2.setCodigoUnidadGravable(new BigInteger("1"));
                        BigDecimal gravableBig2 = montoGravableHospedaje.setScale(7, RoundingMode.HALF_EVEN);
                        impuesto2.setMontoGravable(gravableBig2);

                        //  Set del impuesto
                        GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto tipoImp2 = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto();
                        tipoImp2.setValue(impuestoTurismo.setScale(7, RoundingMode.HALF_EVEN));
                        impuesto2.setMontoImpuesto(tipoImp2);
                        //lo guardo en su indice correspondiente
                        itemImpuestos[j] = impuesto2;
                        item.setImpuestos(itemImpuestos);
                    }
                } else if (j == 1 && listaDetalle.get(i).getIdCategoria() == 5) {//HOSPEDAJE
                    //VAMOS A AGREGAR EL IMPUESTO TURISMO HOSPEDAJE
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto impuesto = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto();
                    //NOMBRE DEL IMPUESTO
                    impuesto.setNombreCorto(TipoImpuesto.TURISMO_HOSPEDAJE);
                    //CODIGO UNIDAD GRAVABLE
                    impuesto.setCodigoUnidadGravable(new BigInteger("1"));
                    //SE PONE EL MONTO GRAVABLE
                    impuesto.setMontoGravable(montoGravableHospedaje.setScale(7, RoundingMode.HALF_EVEN));
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto montoImp = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto();
                    montoImp.setValue(impuestoTurismo.setScale(7, RoundingMode.HALF_EVEN));
                    impuesto.setMontoImpuesto(montoImp);//SE GUARDA EL IMPUESTO
                    itemImpuestos[j] = impuesto;
                    //          ya cuando comience una iteracion, estaran JUNTOS LOS IMPUESTOS
                    item.setImpuestos(itemImpuestos);
                } else {
                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto impuesto = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto();
                    impuesto.setNombreCorto(TipoImpuesto.PETROLEO);
                    System.out.println("ENTRA AL ELSE Y EL IMPUESTO ES PETROLEO el ID CATEGORIA ES = " + (listaDetalle.get(i).getIdCategoria() - 1));
                    //codigo de unidad gravable segun la categoria (id - 1)
                    switch (listaDetalle.get(i).getIdCategoria() - 1) {
                        // The switch runs on id − 1, so each case matches the category one above
                        // its label. A category not listed leaves CodigoUnidadGravable unset.
                        case 1: //si (id == 2)
                        case 11: //si (id == 12)
                            System.out.println("Entra al CASE 11");
                            impuesto.setCodigoUnidadGravable(new BigInteger("1"));
                            break;
                        case 2: //si (id == 3)
                        case 7: //si (id == 8)
                        case 9: //si (id == 10)
                            System.out.println("Entra al CASE 9");
                            System.out.println("COdigo de unidad de Regular!");
                            impuesto.setCodigoUnidadGravable(new BigInteger("2"));
                            break;
                        case 3: //si (id == 4)
                        case 8: //si (id == 9)
                        case 10: //si (id == 11)
                        case 12: //si (id == 13)
                            System.out.println("Entra al CASE 10");
                            impuesto.setCodigoUnidadGravable(new BigInteger("4"));
                            break;
                    }
                    //setCantidadUnidadesGravables = CANTIDAD de galones
                    impuesto.setCantidadUnidadesGravables(cantidadGalones.setScale(7, RoundingMode.HALF_EVEN));

                    GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto montoImp = new GTDocumento.SAT.DTE.DatosEmision.Items.Item.Impuestos.Impuesto.MontoImpuesto();
                    montoImp.setValue(cantidadBigIDP.setScale(7, RoundingMode.HALF_EVEN));
                    impuesto.setMontoImpuesto(montoImp);//SE GUARDA EL IMPUESTO
                    //sumando el impuesto petroleo, a tu TotalPetroleo
                    dectotal_petroleo = dectotal_petroleo.add(cantidadBigIDP);
                    // When j is 1 this replaces the total set at j == 0 with one that adds the IDP
                    // back. Example: 81.20 − 0 + 18.80 = 100.00, so the fuel line totals what was
                    // charged.
                    itemImpuestos[j] = impuesto;
                    if (!(datosGenerales.getTipo()).equalsIgnoreCase("FPEQ")&&!(datosGenerales.getTipo()).equalsIgnoreCase("FAPE")) {
                        item.setImpuestos(itemImpuestos);
                    }
                    //ahora para obtener el total, sera igual, pero como ahora "subtotalBig" es el subtotal sin el impuesto
                    //se le tendra que sumar el impuesto al total
                    item.setTotal(subtotalBig.subtract(listaDetalle.get(i).descuento).add(cantidadBigIDP).setScale(7, RoundingMode.HALF_EVEN));
                }
            }
            //   Sumando el gran total al resto de los items de la iteracion actual
            decmonto_total = decmonto_total.add(item.getTotal());
            itemArray.add(item);
        }

        // Generar Array de items
        GTDocumento.SAT.DTE.DatosEmision.Items.Item itemFinal[] = new GTDocumento.SAT.DTE.DatosEmision.Items.Item[itemArray.size()];
        for (int i = 0; i < itemArray.size(); i++) {
            itemFinal[i] = itemArray.get(i);
        }
        datosEmision.setItems(itemFinal);

        GTDocumento.SAT.DTE.DatosEmision.Totales total = new GTDocumento.SAT.DTE.DatosEmision.Totales();
        //  El total de impuestos para el IVA
        int numTotalImpuestos = 1;
        System.out.println("ESTE ES GET TIPO ANTES DEL IF == " + datosGenerales.getTipo());
        //Si se tiene un regimen de pequeño contribuyente o FAPE, que no se coloque el IVA en los totales
        if (!(datosGenerales.getTipo()).equalsIgnoreCase("FPEQ")&&!(datosGenerales.getTipo()).equalsIgnoreCase("FAPE")) {
            // Index 0 is always IVA, and it is filled last. Each extra tax grows the array and
            // takes its last slot.
            GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto totalImpuesto[] = new GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto[numTotalImpuestos];

            //  SI SE TIENE UN "IMPUESTO PETROLEO", va despues del IVA
            if (hasImpuestoPetroleo) {
                numTotalImpuestos++;
                totalImpuesto = new GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto[numTotalImpuestos];
                GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto total2 = new
                        GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto();
                //nombre corto del impuesto
                total2.setNombreCorto(TipoImpuesto.PETROLEO);
                //total monto impuesto
                total2.setTotalMontoImpuesto(dectotal_petroleo.setScale(6, RoundingMode.HALF_EVEN));
                //la posicion0 es del IVA
                totalImpuesto[1] = total2;
            }
            if (hasImpuestoHospedaje) {
                numTotalImpuestos++;
                totalImpuesto = java.util.Arrays.copyOf(totalImpuesto, numTotalImpuestos);
                GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto total2 = new
                        GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto();
                //nombre corto del impuesto
                total2.setNombreCorto(TipoImpuesto.TURISMO_HOSPEDAJE);
                //total monto impuesto
                total2.setTotalMontoImpuesto(cantidadBigHospedaje.setScale(6, RoundingMode.HALF_EVEN));
                //SETTEA EL TOTAL DE DECIMALES HOSPEDAJE, para poner al final de todos
                dectotal_hospedaje = cantidadBigHospedaje;
                //la ultima posicion es de hospedaje
                totalImpuesto[numTotalImpuestos - 1] = total2;


            }

            //ahora se setea el IVA
            GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto total2 = new
                    GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto();
            //nombre corto del impuesto
            total2.setNombreCorto(TipoImpuesto.IVA);
            //total monto impuesto
            total2.setTotalMontoImpuesto(dectotal_iva.setScale(6, RoundingMode.HALF_EVEN));
            //la posicion 0 es del IVA
            totalImpuesto[0] = total2;
            total.setTotalImpuestos(totalImpuesto);

        } else {
            System.out.println("ENTRA A LOS IMPUESTOS");
            //SI ES PEQUEÑO CONTRIBUYENTE, y es CON HOSPEDAJE, debe IR EL 10% SIEMPRE
            if (hasImpuestoHospedaje) {
                // Under FPEQ or FAPE only turismo can appear in the totals. Without hospedaje, no
                // TotalImpuestos are set at all.
                int numTotalImpuestos2 = 1;
                GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto
                        totalImpuesto2[] = new GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto[numTotalImpuestos2];
                GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto total2 = new
                        GTDocumento.SAT.DTE.DatosEmision.Totales.TotalImpuestos.TotalImpuesto();
                //nombre corto del impuesto
                total2.setNombreCorto(TipoImpuesto.TURISMO_HOSPEDAJE);
                //total monto impuesto
                total2.setTotalMontoImpuesto(cantidadBigHospedaje.setScale(6, RoundingMode.HALF_EVEN));
                //SETTEA EL TOTAL DE DECIMALES HOSPEDAJE, para poner al final de todos
                dectotal_hospedaje = cantidadBigHospedaje;
                //la posicion 0 es del Hospedaje, que es el 10%
                totalImpuesto2[0] = total2;
                total.setTotalImpuestos(totalImpuesto2);

            }
        }

        // GranTotal is the sum of item totals at scale 7, and it is not rescaled here.
        total.setGranTotal(decmonto_total);

        datosEmision.setTotales(total);
        //AGREGAR ESTO AL FINAL DE TODOS LOS TAGSSSSS.. LOS COMPLEMENTOS DE DATOS ESTOS
        if (esCambiaria) {
            GTDocumento.SAT.DTE.DatosEmision.Complementos.Complemento complArray[] = new GTDocumento.SAT.DTE.DatosEmision.Complementos.Complemento[1];
            //comp para los complementos de facturas cambiarias
            GTDocumento.SAT.DTE.DatosEmision.Complementos.Complemento complCambiaria = new GTDocumento.SAT.DTE.DatosEmision.Complementos.Complemento();
            //ponemos el IDComplemento de los complementos
            complCambiaria.setIDComplemento("AbonosFacturaCambiaria");
            complCambiaria.setNombreComplemento("RetencionesFacturaEspecial");
            complCambiaria.setURIComplemento("http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
            //se pone un MAP DE MAPS, donde en el primer mapa, correspondera a la etiqueta por ejemplo =
            //cfc:AbonosFacturaCambiaria Version=\"1\" cfc=\"http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0\"
            Map<String, Map<String, Map<String, String>>> dataMap = new HashMap();
            //luego sera este Mapa, para las subetiquetas, siendo en este caso los abonos, al cual solamente se le ponem un Mapa interno, ya que solamente es una subetiquetas.
            Map<String, Map<String, String>> AbonosDeteMap = new HashMap();
            //el map que se creara para el tema mas interno de la etiqueta abonos, el cual contendra el numero de abono, fecha vencimiento, etc
            Map<String, String> detalleAbonoMap = new LinkedHashMap();
            String ref = "1";
            //obteniendo la fecha de vencimiento
            Date dt = new Date(); // Fecha actual
            Calendar c = Calendar.getInstance();
            c.setTime(dt); // Establecer la fecha actual para trabajar con ella
            c.add(Calendar.DATE, 90);  // Sumar los dias que se necesiten
            dt = c.getTime();   // Devuelve el objeto Date con los nuevos días añadidos
            SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd");
            //haciendo la obtencion antes de crear al MAP
            String montoAbono = decmonto_total.setScale(2, RoundingMode.HALF_EVEN).toString();
            //ahora pondremos los diferentes
            detalleAbonoMap.put("NumeroAbono", ref);//debe empezar desde 1
            // fechaVencimiento keeps the full timestamp format, while the abono uses only the
            // date. Example: a sale today is due in 90 days, and MontoAbono is the whole total at
            // 2 decimals.
            fechaVencimiento = dateFormat.format(dt);
            //la fecha de vencimiento es a 90 dias
            detalleAbonoMap.put("FechaVencimiento", dt2.format(dt));
            //el monto abono, ya que solamente se enviara un abono en las facturas cambiarias
            detalleAbonoMap.put("MontoAbono", montoAbono);
            //ahora se mete la subetiquetas al etiqueta correspondiente
            AbonosDeteMap.put("Abono", detalleAbonoMap);
            // The map key is written out as the element name, attributes included. agregarDTE
            // closes it by matching this exact text, including the trailing space, so the two
            // strings have to be changed together. detalleAbonoMap is a LinkedHashMap so that
            // NumeroAbono, FechaVencimiento and MontoAbono are written in insertion order.
            dataMap.put("cfc:AbonosFacturaCambiaria Version=\"1\" xmlns:cfc=\"http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0\" ", AbonosDeteMap);
            complCambiaria.setAny(dataMap);
            //metiendolo al objeto/Array de complemento
            complArray[0] = complCambiaria;
            datosEmision.setComplementos(complArray);
        }


        //  AGREGANDO DATOS A DTE
        dte.setDatosEmision(datosEmision);

        // SAT.. agregar dte
        sat.setDTE(dte);

        //para que no quede sat.sat
        sat.setClaseDocumento(sat.getClaseDocumento());
        documento.sat = sat;


        GTDocumento.SAT.Adenda adenda = new GTDocumento.SAT.Adenda();

        //  Datos del correo
        Map<String, String> correoHashMap = new HashMap<>();
        // The adenda entries are serialized in the order they are added: correo, detalle
        // adicional, total in letters. The rewrites in agregarDTE depend on that order.
        correoHashMap.put("De", "postmaster@facturacion.example");
        correoHashMap.put("Para", correo);
        correoHashMap.put("Asunto", "Envio de documento electrónico");
        correoHashMap.put("Adjuntos", "XML PDF");
        adenda.getAny().add(correoHashMap);


        //  Detalle del Adicional
        System.out.println("ANTES DE DETALLES ADICIONALES");
        Map<String, Map<String, Map<String, String>>> detallesAdicionalesMap = new HashMap<>();
        Map<String, Map<String, String>> detalleAdicionaleMap = new HashMap<>();
        Map<String, String> informacionAdicionalMap = new HashMap<>();
        informacionAdicionalMap.put("InformacionAdicional", numBomba.trim());
        detalleAdicionaleMap.put("DetalleAdicional", informacionAdicionalMap);
        detallesAdicionalesMap.put("DetallesAdicional", detalleAdicionaleMap);
        adenda.getAny().add(detallesAdicionalesMap);

        //  Detalle de los adicionales
        //modificando los datos adicionales de la etiqueta
        Map<String, Map<String, String>> tagAdicionales = new HashMap<>();
        Map<String, String> totalLetras = new HashMap<>();
        //PONIENDO LOS RESPECTIVOS TAGS A LA ETIQUETA ADICIONALES/TOTAL EN LETRAS
        String totalF = decmonto_total.setScale(2, RoundingMode.HALF_EVEN).toString();
        ConvertirMontoALetras letras = new ConvertirMontoALetras();
        System.out.println("va a convertir = " + totalF);
        String numLetras = letras.Convertir(totalF, true);
        System.out.println("numero en letras: " + numLetras);
        totalLetras.put("TotalEnLetras", numLetras);
        tagAdicionales.put("Adicionales", totalLetras);
        adenda.getAny().add(tagAdicionales);

        documento.sat.setAdenda(adenda);

        String serializado = serializar3(documento);
        System.out.println(serializado);
        System.out.println("AHORA SPLITEADO");
        String agregado = agregarDTE(serializado);
        // The caller gets the XML followed directly by "OTROS DATOS:TotalIva=…MontoAfectoIVA=…"
        // and has to split it off before sending.
        return agregado+"OTROS DATOS:TotalIva="+dectotal_iva.setScale(6,RoundingMode.HALF_EVEN).toString()+"MontoAfectoIVA="+dectotal_monto_afecto.setScale(6,RoundingMode.HALF_EVEN).toString();
    }






    public String serializar2(GTDocumento gtdoc) {
        return "";
    }

    public static String serializar3(GTDocumento datos) throws JsonProcessingException, JsonProcessingException {
         XmlMapper xmlMapper = new XmlMapper();
         // The declaration has to be the first tag so that agregarDTE leaves it without a prefix.
         // The JAXB module makes the annotations on GTDocumento decide the element names.
         xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
         xmlMapper.registerModule(new JaxbAnnotationModule());
         String xml = xmlMapper.writeValueAsString(datos);
         System.out.println(xml);
         return xml;

    }

    public String agregarDTE(String serializado) {
        // The serializer writes every element without a prefix, so this split and rejoin puts
        // "dte:" in front of every tag after the first; for "<?xml?><a><b/></a>" the pieces are
        // "", "?xml?>", "a>", "b/>", "/a>", and the rejoined text is
        // "<?xml?><dte:a><dte:b/><dte:/a>". The XML declaration is the one tag that stays
        // unprefixed.
        String[] arregloSplit = serializado.split(String.valueOf('<'));//cada parte es unelemento
        String res1 = "<";
        //agregamos el DTE de manera intercalada
        for (int i = 1; i < arregloSplit.length; i++) {
            //cuando no sea el ultimo, se le agrega el prefijo de la siguiente etiqueta
            if (i != arregloSplit.length - 1) {
                arregloSplit[i] = arregloSplit[i] + "<dte:";
            }
        }

        //juntar respecto
        for (int i = 0; i < arregloSplit.length; i++) {
            res1 += arregloSplit[i];
        }
        // "<dte:/" must become "</dte:" before any other rewrite, because every later pattern is
        // written against the repaired closing tags. Each pattern is an exact text match, so if
        // the serializer output changes by even a space, that rewrite does nothing and no error is
        // raised.
        res1 = res1
                .replace("<dte:/", "</dte:")
                .replace("<dte:Frases ", "<dte:Frase ")
                .replace("<dte:Items ", "<dte:Item ")
                .replace("<dte:ComplementosItem/></dte:Items>", "</dte:Item>")
                .replace("<dte:Impuestos><dte:NombreCorto>", "<dte:Impuesto><dte:NombreCorto>")
                .replace("</dte:MontoImpuesto></dte:Impuestos>", "</dte:MontoImpuesto></dte:Impuesto>")
                .replace("<dte:TotalImpuestos ", "<dte:TotalImpuesto ")
                .replace("<dte:Complementos/>", "")
                .replace("<dte:Certificacion/>", "")
                .replace("<dte:Adenda/>", "")
                //SE DEBEN DE QUITAR LAS ETIQUETAS SOBRANTES DE CANTIDADUNIDADESGRAVABLES, para los impuestos
                .replaceAll("<dte:CantidadUnidadesGravables/>", "")
                .replace("<dte:GTDocumento xmlns=\"http://www.sat.gob.gt/dte/fel/0.1.0\" Version=\"0.1\">","<dte:GTDocumento " +
                        "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " +
                        "xmlns:dte=\"http://www.sat.gob.gt/dte/fel/0.2.0\" " +
                        "xmlns:cfc=\"http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0\" " +
                        "xmlns:cex=\"http://www.sat.gob.gt/face2/ComplementoExportaciones/0.1.0\" " +
                        "xmlns:cno=\"http://www.sat.gob.gt/face2/ComplementoReferenciaNota/0.1.0\" " +
                        "xmlns:cfe=\"http://www.sat.gob.gt/face2/ComplementoFacturaEspecial/0.1.0\" " +
                        "Version=\"0.1\">")
                //PARA EL CORREO ELECTRONICO, tag <CorreoElectronico
                .replace("<dte:any xmlns=\"\"><dte:any>", "<CorreoElectronico xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"Schema-ediFactura\">")
                .replace("</dte:any><dte:any>", "</CorreoElectronico>")
                .replace("dte:De>", "De>")
                .replace("dte:Adjuntos>", "Adjuntos>")
                .replace("dte:Para>", "Para>")
                .replace("dte:Asunto>", "Asunto>")
                //PARA EL HOSPEDAJE
                .replace("</dte:CodigoUnidadGravable><dte:MontoGravable/>", "</dte:CodigoUnidadGravable>")
                .replace("</dte:any></dte:any>", "")
                .replace("dte:any xmlns=\"\">", "")
                .replace("</dte:any>", "");
        //PARA LOS COMPLEMENTOS, cuando sea tag extra y tenga dos tags, al nivel de ABONOS.
        //PARA LAS FACTURAS CAMBIARIAS
        res1 = res1
                .replace("<<dte:cfc:AbonosFacturaCambiaria","<cfc:AbonosFacturaCambiaria")
                .replace("</dte:cfc:AbonosFacturaCambiaria Version=\"1\" xmlns:cfc=\"http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0\" >", "</cfc:AbonosFacturaCambiaria>")
                .replace("<dte:Complementos IDComplemento", "<dte:Complemento IDComplemento")
                .replace("</cfc:AbonosFacturaCambiaria></dte:Complementos>", "</cfc:AbonosFacturaCambiaria></dte:Complemento>")
                .replace("dte:Abono", "cfc:Abono")
                .replace("dte:FechaVencimiento", "cfc:FechaVencimiento")
                .replace("dte:NumeroAbono", "cfc:NumeroAbono")
                .replace("dte:MontoAbono", "cfc:MontoAbono");
        // This block runs after the generic "dte:" rewrites and turns the adenda's total-in-words
        // map into an unprefixed Adicionales element with its own namespace. It depends on the
        // correo block being serialized directly before it.
        res1 = res1
                .replace("<Impuestos><Impuestos>","<Impuestos><Impuesto>")
                .replace("</Impuestos></Impuestos>","</Impuesto></Impuestos>")
                .replace("</CorreoElectronico><dte:Adicionales>","<dte:Adicionales>")
                //PARA EL TOTAL EN LETRAS, etiqueta Adicionales
                .replace("<dte:Adicionales>","<Adicionales xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"Schema-totalletras\">")
                .replace("</dte:Adicionales>", "</Adicionales>")
                .replace("dte:TotalEnLetras","TotalEnLetras");
        //aqui en el ultimo, es para agregar el campo TIPO ESPECIAL, pero esto se llena cuando el nit del receptor es 13 caracteres
        if (nitReceptor.length() >= 13) {

            // This runs last, so it sees the final "<dte:Receptor" opening tag; the closing tag is
            // "</dte:Receptor" and does not match. It is applied whenever the receptor id has 13
            // or more characters, and it needs nitReceptor to be non-null.
            res1 = res1.replace("<dte:Receptor", "<dte:Receptor TipoEspecial=\"CUI\" ");
        }
        System.out.println("juntar1 == " + res1);

        return res1;
    }

    public void setListaDetalle(ArrayList<Productos> listaDetalle) {
        this.listaDetalle = listaDetalle;
    }

    //se setea el NIT del frangment.currentCliente
    public void setNit(String nit) {
        nitReceptor = nit;
    }
    //se setea el nombre del fragment.currentCliente.Nombre

    public void setNombre(String nombre) {
        // nombre must be non-null because it is trimmed here.
        nombreReceptor = nombre.trim();
    }

    public void setNumBomba(String numBomba) {
        this.numBomba = numBomba;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    /**
     * This is only meaningful after certificar() has run, and it accumulates across calls.
     */
    public BigDecimal getSubsidio() {
        return dec_total_subsidio;
    }

    public void setDireccionCliente(String direccionCliente) {
        this.direccionCliente = direccionCliente;
    }
}
