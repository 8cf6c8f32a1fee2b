/*
 * Checks the email check, the mobile check and E.164 formatting in Utils. Phone numbers are judged
 * against the locale's region: the number formatted as +12015550123 passes, while a complete +39
 * number is still rejected. For invalid or blank input, formatPhoneNumber returns an empty string,
 * not null.
 */
package it.velvotra.ebu;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

    @Test
    public void emailCheck() {
        assertTrue(Utils.isValidEmail("ada.b+c@mail.example.org"));
        assertFalse(Utils.isValidEmail("ada@example"));
        assertFalse(Utils.isValidEmail("ada lovelace@example.org"));
        assertFalse(Utils.isValidEmail("ada@example.museum"));
    }

    @Test
    public void phoneCheckAndE164InTheLocaleRegion() {
        Utils utils = Utils.getInstance();
        assertTrue(utils.isValidMobilePhone("(201) 555-0123"));
        assertFalse(utils.isValidMobilePhone("+39 347 123 4567"));
        assertFalse(utils.isValidMobilePhone("12"));
        assertEquals("+12015550123", utils.formatPhoneNumber("(201) 555-0123"));
        assertEquals("", utils.formatPhoneNumber("12"));
        assertEquals("", utils.formatPhoneNumber(" "));
    }
}
