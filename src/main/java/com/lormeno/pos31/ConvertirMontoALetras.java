/*
 * Turns a decimal amount string into Spanish words for the integer part, followed by the cents as
 * a fraction over 100, upper-cased on request. Convertir rounds and splits the amount, then hands
 * the integer part to the recursive enLetras. enLetras peels off millions, thousands and hundreds,
 * and calls apocope to shorten a trailing "uno" before "mil" or "millones".
 */
package com.lormeno.pos31;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Monto en letras para el total de la factura: "ciento doce con 50/100".
 */
public class ConvertirMontoALetras {

    /**
     * Indexed by value from 0 to 29, because Spanish writes every number below thirty as a single
     * word.
     */
    private static final String[] UNIDADES = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis",
            "siete", "ocho", "nueve", "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis",
            "diecisiete", "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés",
            "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
    /**
     * Indexed by the tens digit; slots 0 to 2 stay empty because enLetras reads this table only
     * for 30 and above.
     */
    private static final String[] DECENAS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta",
            "setenta", "ochenta", "noventa"};
    /**
     * Indexed by the hundreds digit; slot 1 holds "ciento", so exactly 100 is handled separately
     * as "cien" in enLetras.
     */
    private static final String[] CENTENAS = {"", "ciento", "doscientos", "trescientos", "cuatrocientos",
            "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"};

    // monto con punto decimal, por ejemplo "112.50"; los centavos se redondean a dos cifras
    public String Convertir(String monto, boolean mayusculas) {
        // Scale 2 with HALF_UP always gives two cent digits, e.g. "112.505" becomes "112.51" and
        // "7" becomes "7.00", so the split yields the integer part and the cents.
        String[] partes = new BigDecimal(monto.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString().split("\\.");
        String letras = enLetras(Long.parseLong(partes[0])) + " con " + partes[1] + "/100";
        return mayusculas ? letras.toUpperCase(Locale.ROOT) : letras;
    }

    private static String enLetras(long n) {
        if (n >= 1000000) {
            long millones = n / 1000000;
            // One million takes the singular "un millón"; larger counts recurse and shorten a
            // final "uno", e.g. 21000000 gives "veintiún millones".
            String texto = millones == 1 ? "un millón" : apocope(enLetras(millones)) + " millones";
            return n % 1000000 == 0 ? texto : texto + " " + enLetras(n % 1000000);
        }
        if (n >= 1000) {
            long miles = n / 1000;
            String texto = miles == 1 ? "mil" : apocope(enLetras(miles)) + " mil";
            return n % 1000 == 0 ? texto : texto + " " + enLetras(n % 1000);
        }
        if (n >= 100) {
            if (n == 100) {
                return "cien";
            }
            return n % 100 == 0 ? CENTENAS[(int) n / 100] : CENTENAS[(int) n / 100] + " " + enLetras(n % 100);
        }
        if (n >= 30) {
            return n % 10 == 0 ? DECENAS[(int) n / 10] : DECENAS[(int) n / 10] + " y " + UNIDADES[(int) n % 10];
        }
        return UNIDADES[(int) n];
    }

    // "uno" delante de mil o millones: veintiún mil, treinta y un mil
    private static String apocope(String letras) {
        // Checked before the generic "uno" case, which would otherwise leave "veintiun" without
        // its accent.
        if (letras.endsWith("veintiuno")) {
            return letras.substring(0, letras.length() - 9) + "veintiún";
        }
        return letras.endsWith("uno") ? letras.substring(0, letras.length() - 1) : letras;
    }
}
