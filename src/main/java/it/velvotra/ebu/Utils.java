/*
 * Validates email addresses and checks and normalises phone numbers with libphonenumber, using the
 * device's default locale country as the region. The phone checks share one lazily created
 * instance that holds the parser, while the email check is static.
 */
package it.velvotra.ebu;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    private static Utils instance = null;
    private PhoneNumberUtil phoneUtils = null;

    private Utils() {
        phoneUtils = PhoneNumberUtil.createInstance(Application.getContext());
    }

    /**
     * Lazily builds the single instance and is synchronized so that two concurrent first calls
     * cannot each create one. The constructor needs Application.getContext(), so call this only
     * after Application.onCreate.
     */
    public static synchronized Utils getInstance() {
        if (instance == null)
            instance = new Utils();
        return instance;
    }

    public static boolean isValidEmail(String checkString) {
        // Accepts letters, digits and _.%+- before the @, then one or more dot-terminated labels,
        // then a 2 to 4 character alphanumeric ending. matches() requires the whole string to fit
        // this pattern.
        final String emailRegex = "[A-Z0-9a-z_.%+-]+@([A-Za-z0-9_.%+-]+\\.)+[A-Za-z0-9]{2,4}";
        return checkString.matches(emailRegex);
    }

    public boolean isValidMobilePhone(String phoneNumberString) {
        Boolean isValid = false;
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // A number without a leading + is read as national to the default locale's country,
            // and a number from another country fails the region check. A parse failure leaves the
            // result false.
            phoneNumber = phoneUtils.parse(phoneNumberString, Locale.getDefault().getCountry());
            isValid = phoneUtils.isValidNumberForRegion(phoneNumber, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return isValid;
    }

    public String formatPhoneNumber(String phoneNumberString) {
        String formattedPhoneNumber = "";
        // Blank or invalid input returns the empty string. Valid input is parsed again and written
        // as E.164: a +, the country code, then the digits with no spaces.
        if (StringUtils.isNotBlank(phoneNumberString) && isValidMobilePhone(phoneNumberString)) {
            Phonenumber.PhoneNumber phoneNumber = null;
            try {
                phoneNumber = phoneUtils.parse(phoneNumberString, Locale.getDefault().getCountry());
                formattedPhoneNumber = phoneUtils.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return formattedPhoneNumber;
    }

}
