/*
 * Formats a whole-number string with thousands commas, "1234567" becoming "1,234,567"; empty
 * returns empty.
 */
package dortatro.cardpayment.util;

import java.text.DecimalFormat;

public class UtilText {
    public static String makeStringComma(String val) {
        if (val.length()==0) return "";
        return new DecimalFormat("###,###").format(Long.parseLong(val));
    }
}
