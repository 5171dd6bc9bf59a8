package com.obvoto.magicporting.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phonebook record read by parseContact is written back byte for byte by parseWriteContact. */
@RunWith(RobolectricTestRunner.class)
public class SimContactEncodingTest {
    // 28-byte records: 14 name bytes, then length, TON/NPI, 10 BCD bytes, CCP, extension.
    private static final String NUMBER = "0681" + "8021436587FFFFFFFFFF" + "FFFF"; // 0812345678

    private static String record(String nameHex) {
        return (nameHex + "FFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 28) + NUMBER;
    }

    /** Reads the record as the reader returns it (status word 9000 after it), writes it back. */
    private static SimContact roundTrip(String rec) {
        SimContact sc = SIMReader.parseContact(rec + "9000");
        assertEquals("0812345678", sc.number);
        assertArrayEquals(SIMReader.hexStringToByteArray(rec), SIMReader.parseWriteContact(sc, 28));
        return sc;
    }

    @Test
    public void gsm7bitName() {
        // 0x00 is '@' and 0x1B 0x65 the euro sign in the GSM default alphabet.
        assertEquals("Ann@€", roundTrip(record("416E6E001B65")).name);
    }

    @Test
    public void ucs2Name() {
        // 0x80, then big-endian UCS2: Thai SO SUEA, MO MA.
        assertEquals("\u0E2A\u0E21", roundTrip(record("800E2A0E21")).name);
    }

    @Test
    public void ucs2BasePointerName() {
        // 0x81, 3 chars, base 0x1C << 7 = 0x0E00; bytes with bit 8 set are base + low 7 bits.
        assertEquals("\u0E2A \u0E21", roundTrip(record("81031CAA20A1")).name);
    }

    @Test
    public void emptyRecordIsNoContact() {
        assertNull(SIMReader.parseContact("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF9000"));
    }
}
