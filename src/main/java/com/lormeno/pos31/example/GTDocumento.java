/*
 * JAXB-mapped object model of an electronic tax document, marshalled to XML by filling a tree of
 * nested static classes from the root down. The root holds SAT, which holds DTE and an optional
 * Adenda; DTE holds DatosEmision with the issuer, the receiver, phrases, items, totals and
 * complements. Each class binds its fields directly, so setters serve only Java callers. Element
 * order comes from each propOrder, and a null field or array is left out of the output. Primitive
 * int attributes are always written, as 0 when never set.
 */
package com.lormeno.pos31.example;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Documento tributario electronico (esquema FEL de la SAT), solo con lo que WsCertifica llena.
 * Cada elemento lleva el namespace NS para que salga sin xmlns propio; los miembros "any" no lo
 * llevan y salen como &lt;any xmlns=""&gt;, que es lo que busca WsCertifica.agregarDTE. Los
 * arreglos salen envueltos con su mismo nombre (&lt;Frases&gt;&lt;Frases .../&gt;&lt;/Frases&gt;)
 * y agregarDTE renombra los internos.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sat"})
@XmlRootElement(name = "GTDocumento", namespace = GTDocumento.NS)
public class GTDocumento {

    // TipoDireccion uses this namespace too, so changing it moves every element in both classes.
    public static final String NS = "http://www.sat.gob.gt/dte/fel/0.1.0";

    // Public, unlike the other fields, and without a setter, so code assigns it directly.
    @XmlElement(name = "SAT", namespace = NS)
    public SAT sat;
    // Written as the Version attribute in the BigDecimal's plain form, e.g. new BigDecimal("0.1")
    // gives Version="0.1"; null leaves the attribute out.
    @XmlAttribute(name = "Version")
    protected BigDecimal version;

    public void setVersion(BigDecimal version) {
        this.version = version;
    }

    // Only child of the root; its elements come out as DTE and then Adenda, as propOrder sets.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"dte", "adenda"})
    public static class SAT {

        // Written before Adenda; when null, the document carries no DTE.
        @XmlElement(name = "DTE", namespace = NS)
        protected DTE dte;
        // Optional; when null, no Adenda element is written.
        @XmlElement(name = "Adenda", namespace = NS)
        protected Adenda adenda;
        @XmlAttribute(name = "ClaseDocumento")
        protected String claseDocumento;

        public void setDTE(DTE dte) {
            this.dte = dte;
        }

        public void setAdenda(Adenda adenda) {
            this.adenda = adenda;
        }

        public String getClaseDocumento() {
            return claseDocumento;
        }

        public void setClaseDocumento(String claseDocumento) {
            this.claseDocumento = claseDocumento;
        }

        // Free-form addendum whose content is written without a fixed schema type.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Adenda {

            /**
             * Lax any-element list: entries may be DOM elements or objects of classes known to the
             * JAXB context, and they are written in list order.
             */
            @XmlAnyElement(lax = true)
            protected List<Object> any;

            /**
             * Created on first call so callers can add to the returned live list without a null
             * check; an Adenda whose list was never requested writes as an empty element.
             */
            public List<Object> getAny() {
                if (any == null) {
                    any = new ArrayList<>();
                }
                return any;
            }
        }

        // Wraps the emission data: one DatosEmision child and ID as an attribute.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"datosEmision"})
        public static class DTE {

            // When null, DatosEmision is omitted and DTE keeps only its ID.
            @XmlElement(name = "DatosEmision", namespace = NS)
            protected DatosEmision datosEmision;
            @XmlAttribute(name = "ID")
            protected String id;

            public void setDatosEmision(DatosEmision datosEmision) {
                this.datosEmision = datosEmision;
            }

            public void setID(String id) {
                this.id = id;
            }

            /**
             * Items y Complementos terminan cada uno con un elemento que agregarDTE usa para
             * cerrar o quitar: ComplementosItem vacio al final de cada Item y Complementos vacio
             * cuando no hay complementos.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"datosGenerales", "emisor", "receptor", "frases", "items",
                    "totales", "complementos"})
            public static class DatosEmision {

                // Rendered first, as propOrder sets; moving a name in propOrder reorders the XML,
                // and a name with no matching field stops the JAXB context from being created.
                @XmlElement(name = "DatosGenerales", namespace = NS)
                protected DatosGenerales datosGenerales;
                // Emisor and Receptor follow DatosGenerales in that order.
                @XmlElement(name = "Emisor", namespace = NS)
                protected Emisor emisor;
                @XmlElement(name = "Receptor", namespace = NS)
                protected Receptor receptor;
                // Each array entry is written as its own element named Frases, one after another;
                // an empty or null array writes none.
                @XmlElement(name = "Frases", namespace = NS)
                protected Frases.Frase[] frases;
                // Same rule: one Items element per entry in array order, so the array order is the
                // line order in the XML.
                @XmlElement(name = "Items", namespace = NS)
                protected Items.Item[] items;
                // Totales comes after all Items and before Complementos.
                @XmlElement(name = "Totales", namespace = NS)
                protected Totales totales;
                // Written last among the children; a null array leaves out every Complementos
                // element.
                @XmlElement(name = "Complementos", namespace = NS)
                protected Complementos.Complemento[] complementos;
                // Attribute on DatosEmision, separate from the ID on DTE.
                @XmlAttribute(name = "ID")
                protected String id;

                public void setDatosGenerales(DatosGenerales datosGenerales) {
                    this.datosGenerales = datosGenerales;
                }

                public void setEmisor(Emisor emisor) {
                    this.emisor = emisor;
                }

                public void setReceptor(Receptor receptor) {
                    this.receptor = receptor;
                }

                public void setFrases(Frases.Frase[] frases) {
                    this.frases = frases;
                }

                public void setItems(Items.Item[] items) {
                    this.items = items;
                }

                public void setTotales(Totales totales) {
                    this.totales = totales;
                }

                public void setComplementos(Complementos.Complemento[] complementos) {
                    this.complementos = complementos;
                }

                public void setID(String id) {
                    this.id = id;
                }

                // Has attributes only, so it writes as an empty element carrying Tipo,
                // FechaHoraEmision and CodigoMoneda.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class DatosGenerales {

                    /**
                     * Read back through getTipo as well as written.
                     */
                    @XmlAttribute(name = "Tipo")
                    protected String tipo;
                    /**
                     * Plain string: it is written exactly as given, with no date formatting
                     * applied.
                     */
                    @XmlAttribute(name = "FechaHoraEmision")
                    protected String fechaHoraEmision;
                    /**
                     * The enum is written by constant name, so TipoMoneda.GTQ gives
                     * CodigoMoneda="GTQ".
                     */
                    @XmlAttribute(name = "CodigoMoneda")
                    protected TipoMoneda codigoMoneda;

                    public String getTipo() {
                        return tipo;
                    }

                    public void setTipo(String tipo) {
                        this.tipo = tipo;
                    }

                    public void setFechaHoraEmision(String fechaHoraEmision) {
                        this.fechaHoraEmision = fechaHoraEmision;
                    }

                    public void setCodigoMoneda(TipoMoneda codigoMoneda) {
                        this.codigoMoneda = codigoMoneda;
                    }
                }

                // Issuer: its NIT, names, establishment code and VAT affiliation as attributes,
                // plus one DireccionEmisor child.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"direccionEmisor"})
                public static class Emisor {

                    // Uses the shared TipoDireccion type; its children are written under
                    // DireccionEmisor.
                    @XmlElement(name = "DireccionEmisor", namespace = NS)
                    protected TipoDireccion direccionEmisor;
                    @XmlAttribute(name = "NITEmisor")
                    protected String nitEmisor;
                    @XmlAttribute(name = "NombreEmisor")
                    protected String nombreEmisor;
                    // An int, so an unset code is still written as CodigoEstablecimiento="0".
                    @XmlAttribute(name = "CodigoEstablecimiento")
                    protected int codigoEstablecimiento;
                    @XmlAttribute(name = "NombreComercial")
                    protected String nombreComercial;
                    @XmlAttribute(name = "AfiliacionIVA")
                    protected String afiliacionIVA;

                    public void setDireccionEmisor(TipoDireccion direccionEmisor) {
                        this.direccionEmisor = direccionEmisor;
                    }

                    public void setNITEmisor(String nitEmisor) {
                        this.nitEmisor = nitEmisor;
                    }

                    public void setNombreEmisor(String nombreEmisor) {
                        this.nombreEmisor = nombreEmisor;
                    }

                    public void setCodigoEstablecimiento(int codigoEstablecimiento) {
                        this.codigoEstablecimiento = codigoEstablecimiento;
                    }

                    public void setNombreComercial(String nombreComercial) {
                        this.nombreComercial = nombreComercial;
                    }

                    public void setAfiliacionIVA(String afiliacionIVA) {
                        this.afiliacionIVA = afiliacionIVA;
                    }
                }

                // Receiver: IDReceptor and NombreReceptor as attributes and a DireccionReceptor
                // child; a null address leaves that child out.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"direccionReceptor"})
                public static class Receptor {

                    // Same address type as the issuer's, written under DireccionReceptor.
                    @XmlElement(name = "DireccionReceptor", namespace = NS)
                    protected TipoDireccion direccionReceptor;
                    @XmlAttribute(name = "IDReceptor")
                    protected String idReceptor;
                    @XmlAttribute(name = "NombreReceptor")
                    protected String nombreReceptor;

                    public void setDireccionReceptor(TipoDireccion direccionReceptor) {
                        this.direccionReceptor = direccionReceptor;
                    }

                    public void setIDReceptor(String idReceptor) {
                        this.idReceptor = idReceptor;
                    }

                    public void setNombreReceptor(String nombreReceptor) {
                        this.nombreReceptor = nombreReceptor;
                    }
                }

                // Holder for the nested Frase type only; no field has this type, so it never
                // appears in the XML itself.
                public static class Frases {

                    /**
                     * One phrase, written as an element with attributes only.
                     */
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "")
                    public static class Frase {

                        /**
                         * Both codes are ints, so each Frase always carries TipoFrase and
                         * CodigoEscenario, as 0 when unset.
                         */
                        @XmlAttribute(name = "TipoFrase")
                        protected int tipoFrase;
                        @XmlAttribute(name = "CodigoEscenario")
                        protected int codigoEscenario;
                        /**
                         * The resolution number and date are optional strings; null leaves them
                         * out.
                         */
                        @XmlAttribute(name = "NumeroResolucion")
                        protected String numeroResolucion;
                        @XmlAttribute(name = "FechaResolucion")
                        protected String fechaResolucion;

                        public void setTipoFrase(int tipoFrase) {
                            this.tipoFrase = tipoFrase;
                        }

                        public void setCodigoEscenario(int codigoEscenario) {
                            this.codigoEscenario = codigoEscenario;
                        }

                        public void setNumeroResolucion(String numeroResolucion) {
                            this.numeroResolucion = numeroResolucion;
                        }

                        public void setFechaResolucion(String fechaResolucion) {
                            this.fechaResolucion = fechaResolucion;
                        }
                    }
                }

                // Holder for Item only; it is never serialized itself.
                public static class Items {

                    /**
                     * One invoice line: nine child elements in propOrder order, with BienOServicio
                     * and NumeroLinea as attributes.
                     */
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"cantidad", "unidadMedida", "descripcion", "precioUnitario",
                            "precio", "descuento", "impuestos", "total", "complementosItem"})
                    public static class Item {

                        // Wrapped in Cantidad so the quantity becomes the element's text content.
                        @XmlElement(name = "Cantidad", namespace = NS)
                        protected Cantidad cantidad;
                        @XmlElement(name = "UnidadMedida", namespace = NS)
                        protected String unidadMedida;
                        @XmlElement(name = "Descripcion", namespace = NS)
                        protected String descripcion;
                        // The BigDecimal text keeps its scale, so 5 and 5.00 are written
                        // differently.
                        @XmlElement(name = "PrecioUnitario", namespace = NS)
                        protected BigDecimal precioUnitario;
                        @XmlElement(name = "Precio", namespace = NS)
                        protected BigDecimal precio;
                        @XmlElement(name = "Descuento", namespace = NS)
                        protected BigDecimal descuento;
                        // One Impuestos element per entry, written between Descuento and Total.
                        @XmlElement(name = "Impuestos", namespace = NS)
                        protected Impuestos.Impuesto[] impuestos;
                        @XmlElement(name = "Total", namespace = NS)
                        protected BigDecimal total;
                        // siempre vacio: agregarDTE cierra el Item con el
                        @XmlElement(name = "ComplementosItem", namespace = NS)
                        protected Object complementosItem;
                        @XmlAttribute(name = "BienOServicio")
                        protected String bienOServicio;
                        // An int, so every Item writes NumeroLinea, as 0 if never set.
                        @XmlAttribute(name = "NumeroLinea")
                        protected int numeroLinea;

                        public void setCantidad(Cantidad cantidad) {
                            this.cantidad = cantidad;
                        }

                        public void setUnidadMedida(String unidadMedida) {
                            this.unidadMedida = unidadMedida;
                        }

                        public void setDescripcion(String descripcion) {
                            this.descripcion = descripcion;
                        }

                        public void setPrecioUnitario(BigDecimal precioUnitario) {
                            this.precioUnitario = precioUnitario;
                        }

                        public void setPrecio(BigDecimal precio) {
                            this.precio = precio;
                        }

                        // Discount and total can be read back, unlike most fields here.
                        public BigDecimal getDescuento() {
                            return descuento;
                        }

                        public void setDescuento(BigDecimal descuento) {
                            this.descuento = descuento;
                        }

                        public void setImpuestos(Impuestos.Impuesto[] impuestos) {
                            this.impuestos = impuestos;
                        }

                        public BigDecimal getTotal() {
                            return total;
                        }

                        public void setTotal(BigDecimal total) {
                            this.total = total;
                        }

                        public void setBienOServicio(String bienOServicio) {
                            this.bienOServicio = bienOServicio;
                        }

                        public void setNumeroLinea(int numeroLinea) {
                            this.numeroLinea = numeroLinea;
                        }

                        // Element whose text is its value, e.g. setValue(new BigDecimal("2"))
                        // writes <Cantidad>2</Cantidad>.
                        @XmlAccessorType(XmlAccessType.FIELD)
                        @XmlType(name = "")
                        public static class Cantidad {

                            @XmlValue
                            protected BigDecimal value;

                            public void setValue(BigDecimal value) {
                                this.value = value;
                            }
                        }

                        // Holder for Impuesto only; it is never serialized itself.
                        public static class Impuestos {

                            /**
                             * One tax on a line, with five child elements in the order propOrder
                             * sets.
                             */
                            @XmlAccessorType(XmlAccessType.FIELD)
                            @XmlType(name = "", propOrder = {"nombreCorto", "codigoUnidadGravable", "montoGravable",
                                    "cantidadUnidadesGravables", "montoImpuesto"})
                            public static class Impuesto {

                                // Enum element: TURISMO_HOSPEDAJE is written as "TURISMO
                                // HOSPEDAJE" through TipoImpuesto's XmlEnumValue, and the others
                                // by constant name.
                                @XmlElement(name = "NombreCorto", namespace = NS)
                                protected TipoImpuesto nombreCorto;
                                // An integer type, so no fractional code can be set.
                                @XmlElement(name = "CodigoUnidadGravable", namespace = NS)
                                protected BigInteger codigoUnidadGravable;
                                @XmlElement(name = "MontoGravable", namespace = NS)
                                protected BigDecimal montoGravable;
                                @XmlElement(name = "CantidadUnidadesGravables", namespace = NS)
                                protected BigDecimal cantidadUnidadesGravables;
                                @XmlElement(name = "MontoImpuesto", namespace = NS)
                                protected MontoImpuesto montoImpuesto;

                                public void setNombreCorto(TipoImpuesto nombreCorto) {
                                    this.nombreCorto = nombreCorto;
                                }

                                public void setCodigoUnidadGravable(BigInteger codigoUnidadGravable) {
                                    this.codigoUnidadGravable = codigoUnidadGravable;
                                }

                                public void setMontoGravable(BigDecimal montoGravable) {
                                    this.montoGravable = montoGravable;
                                }

                                public void setCantidadUnidadesGravables(BigDecimal cantidadUnidadesGravables) {
                                    this.cantidadUnidadesGravables = cantidadUnidadesGravables;
                                }

                                public void setMontoImpuesto(MontoImpuesto montoImpuesto) {
                                    this.montoImpuesto = montoImpuesto;
                                }

                                // Text-content wrapper like Cantidad: the tax amount is the
                                // element's body.
                                @XmlAccessorType(XmlAccessType.FIELD)
                                @XmlType(name = "")
                                public static class MontoImpuesto {

                                    @XmlValue
                                    protected BigDecimal value;

                                    /**
                                     * The amount keeps its scale in the text, like every
                                     * BigDecimal here.
                                     */
                                    public void setValue(BigDecimal value) {
                                        this.value = value;
                                    }
                                }
                            }
                        }
                    }
                }

                // Document totals: the TotalImpuestos entries first, then GranTotal.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"totalImpuestos", "granTotal"})
                public static class Totales {

                    // One TotalImpuestos element per array entry, each carrying its two values as
                    // attributes.
                    @XmlElement(name = "TotalImpuestos", namespace = NS)
                    protected TotalImpuestos.TotalImpuesto[] totalImpuestos;
                    @XmlElement(name = "GranTotal", namespace = NS)
                    protected BigDecimal granTotal;

                    public void setTotalImpuestos(TotalImpuestos.TotalImpuesto[] totalImpuestos) {
                        this.totalImpuestos = totalImpuestos;
                    }

                    public void setGranTotal(BigDecimal granTotal) {
                        this.granTotal = granTotal;
                    }

                    // Holder for TotalImpuesto only.
                    public static class TotalImpuestos {

                        @XmlAccessorType(XmlAccessType.FIELD)
                        @XmlType(name = "")
                        public static class TotalImpuesto {

                            /**
                             * Same enum mapping as the line taxes, but written as an attribute.
                             */
                            @XmlAttribute(name = "NombreCorto")
                            protected TipoImpuesto nombreCorto;
                            @XmlAttribute(name = "TotalMontoImpuesto")
                            protected BigDecimal totalMontoImpuesto;

                            public void setNombreCorto(TipoImpuesto nombreCorto) {
                                this.nombreCorto = nombreCorto;
                            }

                            public void setTotalMontoImpuesto(BigDecimal totalMontoImpuesto) {
                                this.totalMontoImpuesto = totalMontoImpuesto;
                            }
                        }
                    }
                }

                // Holder for Complemento only.
                public static class Complementos {

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "")
                    public static class Complemento {

                        /**
                         * A single any-element child, either a DOM element or a JAXB-known object,
                         * written inside Complementos.
                         */
                        @XmlAnyElement(lax = true)
                        protected Object any;
                        /**
                         * The identifier, name and URI attributes are each left out when null.
                         */
                        @XmlAttribute(name = "IDComplemento")
                        protected String idComplemento;
                        @XmlAttribute(name = "NombreComplemento")
                        protected String nombreComplemento;
                        @XmlAttribute(name = "URIComplemento")
                        protected String uriComplemento;

                        public void setAny(Object any) {
                            this.any = any;
                        }

                        public void setIDComplemento(String idComplemento) {
                            this.idComplemento = idComplemento;
                        }

                        public void setNombreComplemento(String nombreComplemento) {
                            this.nombreComplemento = nombreComplemento;
                        }

                        public void setURIComplemento(String uriComplemento) {
                            this.uriComplemento = uriComplemento;
                        }
                    }
                }
            }
        }
    }
}
