package com.obvoto.magicporting.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The IMEI rule the swap screens check a scanned code with: 15 digits passing the Luhn check. */
public class PhoneTest {
    @Test
    public void imeiMustBeFifteenDigitsWithLuhnCheckDigit() {
        assertTrue(Phone.validateImie("490154203237518"));
        assertFalse(Phone.validateImie("490154203237519")); // wrong check digit
        assertFalse(Phone.validateImie("49015420323751"));  // 14 digits
        assertFalse(Phone.validateImie("4901542032375180"));
        assertFalse(Phone.validateImie("49015420323751A"));
    }
}
