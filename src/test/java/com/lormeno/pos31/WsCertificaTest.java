/*
 * Builds sale lines, runs WsCertifica.certificar and parses the XML it returns. The tests check
 * the document type, IVA affiliation, per-line taxes, tax totals, phrases and the exchange-invoice
 * complement, and also the amount-in-words converter. certificar reads issuer data from static
 * fields, so the helper sets LoginActivity.datosCertificacion and DatosCertificacion.datosList
 * before each call. The WsCertifica instance is kept in a field for later reads.
 */
package com.lormeno.pos31;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class WsCertificaTest {

    /**
     * Namespaces of the document and of the exchange-invoice complement; lookups need them because
     * the parser is namespace-aware.
     */
    private static final String DTE = "http://www.sat.gob.gt/dte/fel/0.2.0";
    private static final String CFC = "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0";
    /**
     * Regimen text that selects the small-taxpayer case.
     */
    private static final String PEQ = "No genera derecho a credito fiscal";

    private WsCertifica ws;

    /**
     * Builds a sale line named after its category, with list price and selected price set to the
     * same value.
     */
    static Productos linea(int categoria, String cantidad, String precio) {
        Productos p = new Productos();
        p.setIdCategoria(categoria);
        p.setNombre("Producto " + categoria);
        p.setCantVenta(new BigDecimal(cantidad));
        p.setPrecio1(new BigDecimal(precio));
        p.setPrecioSeleccionado(new BigDecimal(precio));
        return p;
    }

    // certifica las lineas y devuelve el XML (lo que va antes de "OTROS DATOS:") ya leido
    private Document certificar(boolean cambiaria, String frase, String regimen, Productos... lineas) throws Exception {
        DatosCertificacion datos = new DatosCertificacion();
        datos.setFrase(frase);
        datos.setEscenario("1;1");
        datos.setRegimen(regimen);
        datos.setNit("1234567");
        datos.setCodigoEstablecimiento("1");
        LoginActivity.datosCertificacion = datos;
        DatosCertificacion.datosList = new ArrayList<>(List.of(datos));
        ws = new WsCertifica();
        // esCambiaria makes the document an FCAM with an installment complement.
        ws.esCambiaria = cambiaria;
        ws.setListaDetalle(new ArrayList<>(Arrays.asList(lineas)));
        String res = ws.certificar();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                res.substring(0, res.indexOf("OTROS DATOS:")).getBytes(StandardCharsets.UTF_8)));
        assertEquals("GTDocumento", doc.getDocumentElement().getLocalName());
        assertEquals(DTE, doc.getDocumentElement().getNamespaceURI());
        return doc;
    }

    /**
     * Returns the i-th element with that name in the document namespace anywhere below e, or null
     * past the last one; nested matches count toward the index too.
     */
    private static Element dte(Element e, String nombre, int i) {
        return (Element) e.getElementsByTagNameNS(DTE, nombre).item(i);
    }

    private static Element dte(Document d, String nombre, int i) {
        return dte(d.getDocumentElement(), nombre, i);
    }

    private static String texto(Element e, String nombre) {
        return dte(e, nombre, 0).getTextContent();
    }

    // "NombreCorto=TotalMontoImpuesto" de cada total de impuesto
    private static List<String> totales(Document d) {
        List<String> res = new ArrayList<>();
        NodeList l = d.getElementsByTagNameNS(DTE, "TotalImpuesto");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            res.add(e.getAttribute("NombreCorto") + "=" + e.getAttribute("TotalMontoImpuesto"));
        }
        return res;
    }

    // "TipoFrase-CodigoEscenario" de cada frase
    private static List<String> frases(Document d) {
        List<String> res = new ArrayList<>();
        NodeList l = d.getElementsByTagNameNS(DTE, "Frase");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            res.add(e.getAttribute("TipoFrase") + "-" + e.getAttribute("CodigoEscenario"));
        }
        return res;
    }

    @Test
    public void lineaGeneralSacaElIvaDelPrecio() throws Exception {
        // Frase 1 with escenario 1;1 under the general regimen gives FACT and GEN. The price
        // includes IVA, so 112 / 1.12 = 100 taxable and 12 tax, shown with seven decimals per item
        // and six in totals.
        Document d = certificar(false, "1", "General", linea(1, "1", "112"));
        assertEquals("FACT", dte(d, "DatosGenerales", 0).getAttribute("Tipo"));
        assertEquals("GEN", dte(d, "Emisor", 0).getAttribute("AfiliacionIVA"));
        Element item = dte(d, "Item", 0);
        assertEquals("B", item.getAttribute("BienOServicio"));
        Element iva = dte(item, "Impuesto", 0);
        assertEquals("IVA", texto(iva, "NombreCorto"));
        assertEquals("1", texto(iva, "CodigoUnidadGravable"));
        assertEquals("100.0000000", texto(iva, "MontoGravable"));
        assertEquals("12.0000000", texto(iva, "MontoImpuesto"));
        assertEquals("112.0000000", texto(item, "Total"));
        assertEquals(List.of("IVA=12.000000"), totales(d));
        assertEquals("112.0000000", texto(d.getDocumentElement(), "GranTotal"));
        // The total in words sits in its own namespace and is uppercase.
        assertEquals("CIENTO DOCE CON 00/100", d.getElementsByTagNameNS("Schema-totalletras", "TotalEnLetras").item(0).getTextContent());

        // frase 7 con escenario 1: FAPE, afiliacion PEE y sin IVA en los totales
        d = certificar(false, "7", "General", linea(1, "1", "112"));
        assertEquals("FAPE", dte(d, "DatosGenerales", 0).getAttribute("Tipo"));
        assertEquals("PEE", dte(d, "Emisor", 0).getAttribute("AfiliacionIVA"));
        assertEquals(List.of(), totales(d));
    }

    @Test
    public void combustibleEnGalonesConIdpPorCategoria() throws Exception {
        // Q100 a Q25 el galon: 4 galones; IDP 4.70 (superior) y 1.30 (diesel) por galon
        Document d = certificar(false, "1", "General", linea(2, "100", "25"), linea(4, "100", "25"));
        // Each row holds the unit code, the IDP and the price net of IDP. Superior: 4 × 4.70 =
        // 18.80 and 100 − 18.80 = 81.20. Diesel: 4 × 1.30 = 5.20, leaving 94.80.
        String[][] esperado = {{"1", "18.8000000", "81.2000000"}, {"4", "5.2000000", "94.8000000"}};
        for (int i = 0; i < 2; i++) {
            Element item = dte(d, "Item", i);
            assertEquals("4.0000000", texto(item, "Cantidad"));
            assertEquals(esperado[i][2], texto(item, "Precio"));
            assertEquals("100.0000000", texto(item, "Total"));
            Element idp = dte(item, "Impuesto", 1);
            assertEquals("PETROLEO", texto(idp, "NombreCorto"));
            assertEquals(esperado[i][0], texto(idp, "CodigoUnidadGravable"));
            assertEquals("4.0000000", texto(idp, "CantidadUnidadesGravables"));
            assertEquals(esperado[i][1], texto(idp, "MontoImpuesto"));
            // IDP is charged on units, so it carries a unit count and no taxable amount.
            assertEquals(0, idp.getElementsByTagNameNS(DTE, "MontoGravable").getLength());
        }
        // IVA is taken from the price net of IDP: 81.20 / 1.12 × 0.12 = 8.70, plus 94.80 / 1.12 ×
        // 0.12 = 10.157143, gives 18.857143. IDP totals 18.80 + 5.20 = 24.
        assertEquals(List.of("IVA=18.857143", "PETROLEO=24.000000"), totales(d));
    }

    @Test
    public void hospedajeLlevaTurismoYSinIvaEnPequenoContribuyente() throws Exception {
        // 2 noches a Q112: 224 / 1.22 gravable, 12% IVA y 10% turismo
        Document d = certificar(false, "1", "General", linea(5, "2", "112"));
        Element item = dte(d, "Item", 0);
        assertEquals("S", item.getAttribute("BienOServicio"));
        // Category 5 is a service; IVA is 183.6065574 × 0.12 = 22.0327869, and turismo at 10% is
        // 18.3606557.
        assertEquals("22.0327869", texto(dte(item, "Impuesto", 0), "MontoImpuesto"));
        Element turismo = dte(item, "Impuesto", 1);
        assertEquals("TURISMO HOSPEDAJE", texto(turismo, "NombreCorto"));
        assertEquals("183.6065574", texto(turismo, "MontoGravable"));
        assertEquals("18.3606557", texto(turismo, "MontoImpuesto"));
        assertEquals(List.of("IVA=22.032787", "TURISMO HOSPEDAJE=18.360656"), totales(d));
        // junto a combustible, el total de IDP se conserva
        d = certificar(false, "1", "General", linea(5, "2", "112"), linea(2, "100", "25"));
        // Totals come in the order IVA, PETROLEO, TURISMO HOSPEDAJE; the superior line's 18.80 IDP
        // sits between the others, unchanged by the hotel line.
        assertEquals(List.of("PETROLEO=18.800000", "TURISMO HOSPEDAJE=18.360656"), totales(d).subList(1, 3));

        // pequeno contribuyente: 224 / 1.10, solo turismo
        d = certificar(false, "3", PEQ, linea(5, "2", "112"));
        // Frase 3 with the small-taxpayer regimen gives FPEQ and PEQ, and the item carries only
        // the turismo tax, at 10% of 203.6363636.
        assertEquals("FPEQ", dte(d, "DatosGenerales", 0).getAttribute("Tipo"));
        assertEquals("PEQ", dte(d, "Emisor", 0).getAttribute("AfiliacionIVA"));
        item = dte(d, "Item", 0);
        assertEquals(1, item.getElementsByTagNameNS(DTE, "Impuesto").getLength());
        turismo = dte(item, "Impuesto", 0);
        assertEquals("TURISMO HOSPEDAJE", texto(turismo, "NombreCorto"));
        assertEquals("203.6363636", texto(turismo, "MontoGravable"));
        assertEquals("20.3636364", texto(turismo, "MontoImpuesto"));
        assertEquals(List.of("TURISMO HOSPEDAJE=20.363636"), totales(d));
    }

    @Test
    public void subsidioAgregaFrasesYAcumulaPorGalon() throws Exception {
        // diesel con subsidio: 4 galones a Q5
        Document d = certificar(false, "1", "General", linea(9, "100", "25"));
        // Category 9 adds phrases 9-2 and 9-3 after the regular 1-1, and its IDP uses diesel's
        // unit code 4.
        assertEquals(List.of("1-1", "9-2", "9-3"), frases(d));
        assertEquals("4", texto(dte(dte(d, "Item", 0), "Impuesto", 1), "CodigoUnidadGravable"));
        // getSubsidio holds the subsidy for the lines: 4 gallons × Q5 = 20.
        assertEquals(0, new BigDecimal("20").compareTo(ws.getSubsidio()));
    }

    @Test
    public void lineaExentaVaSinIva() throws Exception {
        Productos exento = linea(1, "1", "50");
        exento.setExento(true);
        Document d = certificar(false, "1", "General", exento);
        // An exempt line adds phrase 4-9 and uses IVA unit code 2, with the full 50 as taxable
        // amount and zero tax.
        assertEquals(List.of("1-1", "4-9"), frases(d));
        Element iva = dte(dte(d, "Item", 0), "Impuesto", 0);
        assertEquals("2", texto(iva, "CodigoUnidadGravable"));
        assertEquals("50.0000000", texto(iva, "MontoGravable"));
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(texto(iva, "MontoImpuesto"))));
        // con una linea de diesel: 4-9 y 9-2, y el IVA total es solo el del diesel
        d = certificar(false, "1", "General", exento, linea(9, "100", "25"));
        // Next to the exempt line, the category 9 line brings only 9-2, and the IVA total, 94.80 /
        // 1.12 × 0.12 = 10.157143, comes from it alone.
        assertEquals(List.of("1-1", "4-9", "9-2"), frases(d));
        assertEquals("IVA=10.157143", totales(d).get(0));
    }

    @Test
    public void cambiariaLlevaUnAbonoA90Dias() throws Exception {
        Document d = certificar(true, "1", "General", linea(1, "1", "112"));
        assertEquals("FCAM", dte(d, "DatosGenerales", 0).getAttribute("Tipo"));
        Element compl = dte(d, "Complemento", 0);
        assertEquals("AbonosFacturaCambiaria", compl.getAttribute("IDComplemento"));
        Element abonos = (Element) compl.getElementsByTagNameNS(CFC, "AbonosFacturaCambiaria").item(0);
        Element abono = (Element) abonos.getElementsByTagNameNS(CFC, "Abono").item(0);
        // The expected due date is today plus 90 days in yyyy-MM-dd form, and the single
        // installment is the full 112 at two decimals.
        Calendar vence = Calendar.getInstance();
        vence.add(Calendar.DATE, 90);
        assertEquals("1", abono.getElementsByTagNameNS(CFC, "NumeroAbono").item(0).getTextContent());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(vence.getTime()),
                abono.getElementsByTagNameNS(CFC, "FechaVencimiento").item(0).getTextContent());
        assertEquals("112.00", abono.getElementsByTagNameNS(CFC, "MontoAbono").item(0).getTextContent());
    }

    @Test
    public void convertirMontoALetras() {
        ConvertirMontoALetras c = new ConvertirMontoALetras();
        // The second argument selects uppercase; cents follow as NN/100, and a whole number such
        // as "100" reads as 00/100.
        assertEquals("cinco con 00/100", c.Convertir("5.00", false));
        assertEquals("DIECISÉIS CON 50/100", c.Convertir("16.50", true));
        assertEquals("cuarenta y cinco con 07/100", c.Convertir("45.07", false));
        assertEquals("cien con 00/100", c.Convertir("100", false));
        assertEquals("quinientos veintiuno con 99/100", c.Convertir("521.99", false));
        // Shows veintiún and un in their short forms before mil and millón, while mil alone takes
        // no un.
        assertEquals("veintiún mil trescientos con 00/100", c.Convertir("21300.00", false));
        assertEquals("un millón dos mil uno con 10/100", c.Convertir("1002001.10", false));
    }
}
