/*
 * parse normalises the text into lines, picks the layout by line count and exact line length, and
 * fills one JSONObject through parseTd1 or parseTwoLine. Those methods write the fields first and
 * then test the check digits with check, while putNames and clean turn the filler into spaces.
 * Fields are written even when a check fails, so callers must test MRZValid, or use isValid,
 * rather than look for a field.
 */
package com.belralor.com;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the machine readable zone of a passport (2 lines of 44), a visa or ID card of 2 lines of
 * 36, or an ID card (3 lines of 30). The fields found are returned under "IDData" of a JSON object
 * (the shape the capture screens read), with "MRZValid" set to "Y" only when every check digit of
 * the zone matches, and the raw text under "MRZData".
 */
public class MrzParser {

    /** True when a result of parse has "MRZValid" "Y" under "IDData". */
    public static boolean isValid(JSONObject parsed) {
        JSONObject idData = parsed.optJSONObject("IDData");
        return idData != null && "Y".equals(idData.optString("MRZValid"));
    }

    public static JSONObject parse(String original) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject parsed = new JSONObject().put("IDData", result);
        // For null input MRZData becomes "" and parse returns at once, with MRZValid "N" and no
        // other fields.
        result.put("MRZData", original == null ? "" : original);
        if (original == null) {
            result.put("MRZValid", "N");
            return parsed;
        }
        // Spaces become filler before the strip, so a '<' that OCR read as a space keeps the line
        // length. Any other character outside A-Z, 0-9 and '<' is dropped, and empty lines are
        // skipped.
        String[] raw = original.toUpperCase().replace(' ', '<').split("\n");
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String line : raw) {
            String l = line.trim().replaceAll("[^A-Z0-9<]", "");
            if (!l.isEmpty()) {
                lines.add(l);
            }
        }
        boolean valid;
        // The three-line layout of 30 is tried first. Only the first two or three lines are used,
        // and lengths must match exactly, so a 43-character passport line gives "N" and no fields.
        if (lines.size() >= 3 && lines.get(0).length() == 30 && lines.get(1).length() == 30 && lines.get(2).length() == 30) {
            valid = parseTd1(lines.get(0), lines.get(1), lines.get(2), result);
        } else if (lines.size() >= 2 && lines.get(0).length() == 44 && lines.get(1).length() == 44) {
            valid = parseTwoLine(lines.get(0), lines.get(1), 44, result);
        } else if (lines.size() >= 2 && lines.get(0).length() == 36 && lines.get(1).length() == 36) {
            valid = parseTwoLine(lines.get(0), lines.get(1), 36, result);
        } else {
            valid = false;
        }
        result.put("MRZValid", valid ? "Y" : "N");
        return parsed;
    }

    private static boolean parseTwoLine(String l1, String l2, int len, JSONObject out) throws JSONException {
        out.put("DocumentType", clean(l1.substring(0, 2)));
        out.put("IssuingCountry", clean(l1.substring(2, 5)));
        putNames(l1.substring(5), out);
        String number = l2.substring(0, 9);
        String birth = l2.substring(13, 19);
        String expiry = l2.substring(21, 27);
        out.put("DocumentNumber", clean(number));
        out.put("Nationality", clean(l2.substring(10, 13)));
        // Dates are stored exactly as read, as six characters with any filler left in.
        out.put("DOB", birth);
        out.put("Gender", clean(l2.substring(20, 21)));
        out.put("ExpirationDate", expiry);
        boolean valid = check(number, l2.charAt(9)) && check(birth, l2.charAt(19)) && check(expiry, l2.charAt(27));
        if (len == 44) {
            String personal = l2.substring(28, 42);
            out.put("PersonalNumber", clean(personal));
            // A personal number of only filler may carry '<' in place of its check digit. Because
            // && binds tighter than ||, the test passes when the number is all filler and position
            // 42 is '<', or when the check digit matches.
            valid = valid && (personal.replace("<", "").isEmpty() && l2.charAt(42) == '<' || check(personal, l2.charAt(42)));
            // The composite covers the document number and its digit (10), the birth date and its
            // digit (7), and the expiry through the personal number's digit (22), skipping
            // nationality and gender: 39 characters checked against position 43.
            String composite = l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43);
            valid = valid && check(composite, l2.charAt(43));
        } else {
            // The 36 layout has no personal number: 10 + 7 + 14 = 31 characters, checked against
            // position 35.
            String composite = l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 35);
            valid = valid && check(composite, l2.charAt(35));
        }
        return valid;
    }

    private static boolean parseTd1(String l1, String l2, String l3, JSONObject out) throws JSONException {
        out.put("DocumentType", clean(l1.substring(0, 2)));
        out.put("IssuingCountry", clean(l1.substring(2, 5)));
        String number = l1.substring(5, 14);
        out.put("DocumentNumber", clean(number));
        String birth = l2.substring(0, 6);
        String expiry = l2.substring(8, 14);
        out.put("DOB", birth);
        out.put("Gender", clean(l2.substring(7, 8)));
        out.put("ExpirationDate", expiry);
        out.put("Nationality", clean(l2.substring(15, 18)));
        putNames(l3, out);
        boolean valid = check(number, l1.charAt(14)) && check(birth, l2.charAt(6)) && check(expiry, l2.charAt(14));
        String composite = l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29);
        return valid && check(composite, l2.charAt(29));
    }

    private static void putNames(String field, JSONObject out) throws JSONException {
        // The surname ends at the first "<<". "DOE<<ANNA<MARIE<<<" gives LastName "DOE" and
        // FirstName "ANNA MARIE". With no "<<" the whole field is the last name and FirstName is
        // "".
        int split = field.indexOf("<<");
        String last = split < 0 ? field : field.substring(0, split);
        String first = split < 0 ? "" : field.substring(split + 2);
        out.put("LastName", clean(last));
        out.put("FirstName", clean(first));
    }

    private static String clean(String value) {
        // "A<<B<" becomes "A B": the filler turns into spaces, the ends are trimmed and each run
        // of spaces shrinks to one.
        return value.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /**
     * The check digit is the sum of the values weighted 7, 3, 1 in turn, modulo 10: digits count
     * as themselves, letters A-Z as 10-35 and the filler as 0.
     */
    private static boolean check(String value, char digit) {
        int sum = 0;
        int[] weights = {7, 3, 1};
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int v;
            if (c >= '0' && c <= '9') {
                v = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                v = c - 'A' + 10;
            } else {
                v = 0;
            }
            // Example: "AB2" sums 10*7 + 11*3 + 2*1 = 105, so only check digit '5' passes.
            sum += v * weights[i % 3];
        }
        // A '<' or a letter in the check position never passes, even when the sum ends in 0.
        return Character.isDigit(digit) && sum % 10 == digit - '0';
    }
}
