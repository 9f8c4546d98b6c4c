/*
 * Rewrites a value character by character against a mask of the same length. applyMask trims the
 * value and removes all whitespace. When the result is exactly as long as the mask, 'A' and 'N'
 * positions are mapped through MaskCharMapper, 'I' positions keep the value's character, and any
 * other mask character is written as a literal. A blank value, including null, is returned
 * unchanged.
 */
package com.belralor.com;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class MaskFormatter {

    private static Map replacements= new LinkedHashMap();
    private static final List yesValues;

    static{
        replacements.put("1", "ONE@@hindiOne@@");
        replacements.put("2", "TWO");

        replacements.put("hindiOne", "(@@ek@@)");
        replacements.put("ek", "(e.k.)");
        yesValues = Arrays.asList(new String[]{"Y", "YES", "TRUE", "1"});
    }

    public static String applyMask(String value, String mask) {

        if(StringUtils.isNotBlank(value)) {
            value = value.trim();
        }
        if(StringUtils.isNotBlank(value) && StringUtils.isNotBlank(mask)) {

            char[] valueChars = value.replaceAll("\\s","").toCharArray();
            char[] maskChars = mask.toCharArray();

            // On a length mismatch, the trimmed value is returned with its inner spaces kept. For
            // example, "12 34" with mask "II-I" becomes "1234" and then "12-4".
            if (valueChars.length == maskChars.length) {
                for (int i = 0; i < valueChars.length; i++) {
                    char mc = maskChars[i];
                    char vc = valueChars[i];

                    if (mc == 'A') {
                        mc = MaskCharMapper.toAlpha(vc);
                    } else if (mc == 'N') {
                        mc = MaskCharMapper.toNumeric(vc);
                    }
                    else if (mc == 'I') {
                        mc = vc;
                    }
                    valueChars[i] = mc;
                }
                value = new String(valueChars);
            }
        }

        return value;
    }
}
