/*
 * Feeds MrzParser.parse two-line passport zones joined by a newline and checks the IDData object
 * it returns. A valid zone must give its field values. MRZValid must be "N" when a check digit
 * disagrees or the text is not a zone at all.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;

import com.belralor.com.MrzParser;

import org.json.JSONObject;
import org.junit.Test;

/** The MRZ rules: fields read from a passport zone, and MRZValid set by the check digits. */
public class MrzParserTest {

    /**
     * Both lines are 44 characters long. In the first line the surname and given names are
     * separated by << and the given names by a single <.
     */
    private static final String LINE1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    /**
     * The line holds the document number L898902C3 with check digit 6 and the nationality. It
     * continues with birth date 740812 and check digit 2, sex F, then expiry, optional data and
     * the closing digits.
     */
    private static final String LINE2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    @Test
    public void validPassportZoneGivesItsFields() throws Exception {
        JSONObject mrz = MrzParser.parse(LINE1 + "\n" + LINE2).getJSONObject("IDData");
        assertEquals("Y", mrz.getString("MRZValid"));
        assertEquals("ERIKSSON", mrz.getString("LastName"));
        assertEquals("ANNA MARIA", mrz.getString("FirstName"));
        assertEquals("L898902C3", mrz.getString("DocumentNumber"));
        assertEquals("740812", mrz.getString("DOB"));
        assertEquals("F", mrz.getString("Gender"));
    }

    @Test
    public void wrongCheckDigitOrBrokenZoneIsInvalid() throws Exception {
        // Changing the birth date from 740812 to 740813 while keeping check digit 2 breaks that
        // check, so MRZValid turns to N.
        assertEquals("N", MrzParser.parse(LINE1 + "\n" + LINE2.replace("7408122", "7408132")).getJSONObject("IDData").getString("MRZValid"));
        // Text that is not a zone still returns an IDData object, with MRZValid N, rather than
        // failing.
        assertEquals("N", MrzParser.parse("NOT AN MRZ").getJSONObject("IDData").getString("MRZValid"));
    }
}
