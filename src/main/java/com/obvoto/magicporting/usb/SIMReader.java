/*
 * Builds and parses the byte traffic for a SIM card behind a USB CCID smart-card reader, with hex
 * strings as the common format throughout. The APDU_* builders produce card commands, which fit as
 * the abData payload of Out_PC_to_RDR_XferBlock; the reader's replies are collected into a string
 * map by In_CCID. The verify* methods test the leading status hex of a reply. The parse* and
 * decode helpers turn the reply data into ICCID, IMSI, phone numbers and SimContact records, and
 * parseWriteContact encodes a contact back into a record. Everything is static; the only shared
 * state is constants, and SwapBit(byte[]) changes the array it is given.
 */
package com.obvoto.magicporting.usb;

import com.obvoto.magicporting.manager.Jug;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class SIMReader {
    public static final String smspDtn = "FFFFFFFFFFFFFFFFFFFFFFFFF5FFFFFFFFFFFFFFFFFFFFFFFF07916649520005F0FFFFFFFFFF00FF";
    public static final String smspDtac = "FFFFFFFFFFFFFFFFFFFFFFFFF5FFFFFFFFFFFFFFFFFFFFFFFF07916618160104F0FFFFFFFFFF00FF";
    public static final String lociDtacToDtn = "FFFFFFFF25F0500000FF01";
    public static final String lociDtnToDtac = "FFFFFFFF25F0810000FF01";
    public static final int maxInPacketSize = 256;


    /**
     * Ten-byte CCID header with message type 0x62 and the slot number in byte 5; every other
     * header byte is zero and there is no payload.
     */
    public static byte[] Out_PC_to_RDR_IccPowerOn(int slot) {
        return new byte[]{
                0x62, 0, 0, 0, 0, (byte) slot, 0, 0, 0, 0,
        };
    }

    /**
     * Same layout as the power-on frame, with message type 0x63.
     */
    public static byte[] Out_PC_to_RDR_IccPowerOff(int slot) {
        return new byte[]{
                0x63, 0, 0, 0, 0, (byte) slot, 0, 0, 0, 0,
        };
    }

    /**
     * The CCID header takes the payload length as four little-endian bytes in positions 1 to 4.
     * For a 300-byte abData the frame is 310 bytes long and bytes 1 to 4 are 2C 01 00 00.
     */
    public static byte[] Out_PC_to_RDR_XferBlock(int slot, byte[] abData) {

        // ByteBuffer writes big-endian, giving 00 00 01 2C for 300, so the copies below reverse
        // the order.
        byte[] abLength = ByteBuffer.allocate(4).putInt(abData.length).array();

        byte[] cmd = new byte[10 + abData.length];

        cmd[0] = 0x6f;
        cmd[1] = abLength[3];
        cmd[2] = abLength[2];
        cmd[3] = abLength[1];
        cmd[4] = abLength[0];
        cmd[5] = (byte) slot;
        cmd[6] = 0x00; // SeqNo;
        cmd[7] = 0x10;
        cmd[8] = 0x00;
        cmd[9] = 0x00;

        // The APDU follows the header unchanged.
        System.arraycopy(abData, 0, cmd, 10, abData.length);

        return cmd;
    }

    /**
     * Records one reply packet in the caller's map and returns that same map. The "type" entry is
     * the first byte as a decimal string, so 0x80 becomes "128". For 0x80 and 0x81 replies,
     * entries keyed with the loop number keep each packet separately. Any other type only updates
     * "type".
     */
    public static HashMap<String, String> In_CCID(int loop, byte[] Buffer, int len, HashMap<String, String> hash) {

        // Message type 0x80 carries its payload after the 10-byte header

        hash.put("type", (Buffer[0] & 255) + "");

        switch (Buffer[0] & 255) {
            case 0x80:
                // len is the count of valid bytes in Buffer, so it must be at least 10 here; bytes
                // past len are not copied.
                byte[] NewBuff = Arrays.copyOfRange(Buffer, 10, len);
                // Appends to the running "data" entry so payloads spread over several packets join
                // in order.
                hash.put("data", hash.get("data") + bytesToHex(NewBuff));
                hash.put("data" + loop, bytesToHex(NewBuff));
                hash.put("raw" + loop, bytesToHex(Buffer));
                hash.put("length" + loop, len + "");
                break;

            case 0x81:
                // Unlike the 0x80 case, this stores the whole Buffer array as hex, whatever len
                // is.
                hash.put("data" + loop, bytesToHex(Buffer));
                hash.put("length" + loop, len + "");
                hash.put("raw" + loop, bytesToHex(Buffer));
                break;
        }

        return hash;
    }

    /**
     * Card command with class 0xA0 and instruction 0xB2. P1 is the record index, P2 is fixed at
     * 0x04, and the last byte asks for size bytes.
     */
    public static byte[] APDU_Read_Record(byte index, byte size) {
        return new byte[]{
                (byte) 0xA0, (byte) 0xB2, index, 0x04, size,
        };
    }

    /**
     * Lc comes from size, not from rawContact.length; nothing here checks that the two match.
     */
    public static byte[] APDU_Update_Record(byte index, byte size, byte[] rawContact) {
        byte[] ret = new byte[5 + rawContact.length];
        ret[0] = (byte) 0xA0;
        ret[1] = (byte) 0xDC;
        ret[2] = index;
        ret[3] = 0x04;
        ret[4] = size;
        System.arraycopy(rawContact, 0, ret, 5, rawContact.length);
        return ret;
    }

    /**
     * Example: "1234" gives A0 20 00 01 08 31 32 33 34 FF FF FF FF. The 8-byte field is the four
     * PIN bytes followed by four 0xFF bytes.
     */
    public static byte[] APDU_Verify_Pin(String pin) {
        byte[] ret = new byte[13];
        ret[0] = (byte) 0xA0;
        ret[1] = (byte) 0x20;
        ret[2] = 0x00;
        ret[3] = 0x01;
        ret[4] = 0x08;
        // Exactly four bytes of the PIN's default-charset encoding are copied. A shorter PIN
        // throws, and digits past the fourth are ignored.
        System.arraycopy(pin.getBytes(), 0, ret, 5, 4);
        ret[9] = (byte) 0xFF;
        ret[10] = (byte) 0xFF;
        ret[11] = (byte) 0xFF;
        ret[12] = (byte) 0xFF;
        return ret;
    }

    /**
     * Class 0xA0 select with a two-byte file identifier, sel1 high byte first.
     */
    public static byte[] APDU_Select(byte sel1, byte sel2) {
        return new byte[]{
                (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, sel1, sel2
        };
    }

    /**
     * Select by AID with class 0x00 and P1 0x04. Example: "A000" gives 00 A4 04 00 02 A0 00.
     */
    public static byte[] APDU_Select_Applet(String hexaid) {
        byte[] aid = hexStringToByteArray(hexaid);
        byte[] output = new byte[5 + aid.length];
        output[0] = (byte) 0x00;
        output[1] = (byte) 0xA4;
        output[2] = (byte) 0x04;
        output[3] = (byte) 0x00;
        output[4] = (byte) aid.length;
        System.arraycopy(aid, 0, output, 5, aid.length);
        return output;
    }

    /**
     * Reads from offset 0. The length is cast to a byte, so 256 is sent as 0x00.
     */
    public static byte[] APDU_ReadBin(int size) {
        return new byte[]{
                (byte) 0xA0, (byte) 0xB0, 0x00, 0x00, (byte) size
        };
    }

    /**
     * usim chooses one of three fixed headers: 1 and 2 each have their own, and any other value
     * uses the class 0x00 form. Lc and the copied length both come from key.length().
     */
    public static byte[] APDU_VerifyAdm(String key, int usim) {
        byte[] ret = new byte[5 + key.length()];
        if (usim == 1) {
            ret[0] = (byte) 0xA0;
            ret[1] = 0x20;
            ret[2] = 0;
            ret[3] = 0x0B;
        } else if (usim == 2) {
            ret[0] = (byte) 0xF0;
            ret[1] = 0x2A;
            ret[2] = 0;
            ret[3] = 0x01;
        } else {
            ret[0] = 0x00;
            ret[1] = 0x20;
            ret[2] = 0;
            ret[3] = 0x0B;
        }
        ret[4] = (byte) key.length();
        // This counts characters, not encoded bytes, so it needs a key whose encoding uses one
        // byte per character.
        System.arraycopy(key.getBytes(), 0, ret, 5, key.length());
        return ret;
    }

    /**
     * Asks for a fixed 15 bytes (0x0F).
     */
    public static byte[] APDU_getResponse() {
        return new byte[]{
                (byte) 0xA0, (byte) 0xC0, 0x00, 0x00, 0x0F
        };
    }

    /**
     * Reads the first two hex characters as the length byte. For example, the string from
     * getSelectResult on "9F1A" is "1A", which gives a request for 26 bytes.
     */
    public static byte[] APDU_getResponse(String response) {
        byte val = stringToByte(response);
        return getResponse(val);
    }

    public static byte[] getResponse(byte size) {
        return new byte[]{
                (byte) 0xA0, (byte) 0xC0, 0x00, 0x00, size
        };
    }

    /**
     * Same as getResponse but with class byte 0x00 instead of 0xA0.
     */
    public static byte[] getResponseApplet(byte size) {
        return new byte[]{
                (byte) 0x00, (byte) 0xC0, 0x00, 0x00, size
        };
    }

    /**
     * Splits position into high and low bytes. For example, position 0x1234 and length 16 give 80
     * B0 12 34 02 00 10; only the low 8 bits of length are kept.
     */
    public static byte[] APDU_GET_OFFSET(int position, int length) {
        return new byte[]{
                (byte) 0x80,
                (byte) 0xb0,
                (byte) (position >> 8),
                (byte) (position & 0xFF),
                (byte) 0x02,
                (byte) 0x00,
                (byte) (length & 0xFF),
        };
    }


    /**
     * Writes at offset 0 with Lc taken as buff.length cast to a byte, so buffers over 255 bytes
     * give a wrong Lc.
     */
    public static byte[] APDU_UpdateBin(byte[] buff) {
        byte[] output = new byte[5 + buff.length];
        output[0] = (byte) 0xA0;
        output[1] = (byte) 0xD6;
        output[2] = (byte) 0x00;
        output[3] = (byte) 0x00;
        output[4] = (byte) buff.length;
        System.arraycopy(buff, 0, output, 5, buff.length);
        return output;
    }

    public static byte[] APDU_UpdateRec(byte[] buff) {
        byte[] output = new byte[5 + buff.length];
        output[0] = (byte) 0xA0;
        output[1] = (byte) 0xDC;
        output[2] = (byte) 0x01;//record 1
        output[3] = (byte) 0x04;
        output[4] = (byte) buff.length;
        System.arraycopy(buff, 0, output, 5, buff.length);
        return output;
    }

    /**
     * Passes only when the reply hex starts with "9F"; the check looks at the first two characters
     * only.
     */
    public static boolean verifySelect(String res) {
        boolean ret;
        Jug.Log("verifySelect", "data " + res.length() + " " + res);
        if (res.length() >= 1 && res.substring(0, 2).contentEquals("9F")) {
            ret = true;
            Jug.Log("verifySelect", "return true");
        } else {
            ret = false;
            Jug.Log("verifySelect", "return false");
        }
        return ret;
    }

    /**
     * Returns the second status byte as two hex characters, for example "1A" from "9F1A".
     */
    public static String getSelectResult(String res) {
        return res.substring(2, 4);
    }

    /**
     * Needs at least 15 bytes. It returns byte 14 only when byte 6 is 0x04 and byte 13 is 0x01,
     * and 0 otherwise.
     */
    public static byte getResponseResultUSIM(String res) {
        byte[] bytes = hexStringToByteArray(res);
        byte ret = 0;
        if (bytes[6] == 0x04 && bytes[13] == 0x01) {
            ret = bytes[14];
        }
        return ret;
    }

    /**
     * Expects tag 0x61, a length byte it skips, then tag 0x4F and its length, and returns that
     * many bytes as hex. Example: "610A4F03112233" gives "112233". A different tag at either place
     * gives "".
     */
    public static String ReadRecordResultUSIM(String res) {
        byte[] bytes = hexStringToByteArray(res);
        String ret = "";
        int idx = 0;
        if (bytes[idx] != 0x61) return ret;
        idx++;
        //jumpt length value
        idx++;
        if (bytes[idx] != 0x4f) return ret;
        idx++;
        int length = (int) bytes[idx];
        idx++;
        byte[] imsi = new byte[length];
        System.arraycopy(bytes, idx, imsi, 0, length);

        ret = bytesToHex(imsi);

        return ret;
    }

    /**
     * Passes when the reply starts with "90".
     */
    public static boolean verifyCmd(String data) {
        boolean ret;
        Jug.Log("verifyCmd", "data " + data.length() + " " + data);
        if (data.length() >= 1 && data.substring(0, 2).contentEquals("90")) {
            ret = true;
            Jug.Log("verifyCmd", "return true");
        } else {
            ret = false;
            Jug.Log("verifyCmd", "return false");
        }
        return ret;
    }

    /**
     * Passes when the reply starts with "90" or "6A".
     */
    public static boolean verifyApplet(String data) {
        boolean ret;
        Jug.Log("verifyApplet", "data " + data.length() + " " + data);
        if (data.length() >= 1 && (data.substring(0, 2).contentEquals("90") || data.substring(0, 2).contentEquals("6A"))) {
            ret = true;
            Jug.Log("verifyApplet", "return true");
        } else {
            ret = false;
            Jug.Log("verifyApplet", "return false");
        }
        return ret;
    }

    /**
     * Passes when the reply starts with "90" or "61"; it logs under the same tag as verifyApplet.
     */
    public static boolean verifyAppletIdCard(String data) {
        boolean ret;
        Jug.Log("verifyApplet", "data " + data.length() + " " + data);
        if (data.length() >= 1 && (data.substring(0, 2).contentEquals("90") || data.substring(0, 2).contentEquals("61"))) {
            ret = true;
            Jug.Log("verifyApplet", "return true");
        } else {
            ret = false;
            Jug.Log("verifyApplet", "return false");
        }
        return ret;
    }

    /**
     * Looks at the first status byte, four characters from the end. Example: "0102039000" has pos
     * 6 and substring "90", so it passes. pos > 4 means the reply needs at least 9 characters, so
     * a bare status word fails.
     */
    public static boolean verifyDataCmd(String data) {
        int pos = data.length() - 4;
        Jug.Log("verifyReadBin", "data " + pos + " " + data + ";");
        return pos > 4 && data.substring(pos, pos + 2).contentEquals("90");
    }

    /**
     * Bytes 2 and 3 read big-endian. For example, 01 2C gives 300; replies of 4 bytes or fewer
     * give 0.
     */
    public static int getPhonebookFileSize(String response) {
        byte[] resp = hexStringToByteArray(response);
        byte[] ret = {0, 0};
        if (resp.length > 4) {
            ret[0] = resp[2];
            ret[1] = resp[3];
        }
        return byteToInt(ret);
    }

    /**
     * Byte 14 is returned as a signed byte, and 0 for replies of 15 bytes or fewer.
     */
    public static int getRecordSize(String response) {
        byte[] resp = hexStringToByteArray(response);
        int ret = 0;
        if (resp.length > 14) {
            ret = (int) resp[14];
        }
        return ret;
    }

    /**
     * The number block is the 14 bytes starting 16 from the end, and the name is everything before
     * it. In a 30-byte record the name is bytes 0 to 13, the block is bytes 14 to 27, and bytes 28
     * and 29 are not read. Returns null for records under 16 bytes or when both fields come out
     * empty.
     */
    public static SimContact parseContact(String rawContact) {
        SimContact sc = new SimContact();
        sc.raw = rawContact;
        byte[] resp = hexStringToByteArray(rawContact);
        if (resp.length < 16) return null;
        byte[] name;
        int numberSize = 14;
        // The same 16 bytes are kept off the name length, so the name stops exactly where the
        // number block starts.
        int nameSize = resp.length - 2 - numberSize;
        if (resp[0] != (byte) 0xFF) {
            name = new byte[nameSize];
            System.arraycopy(resp, 0, name, 0, nameSize);
            sc.nameRaw = removeEndPadding(name);

            sc.name = parseContactName(sc.nameRaw);
        } else {
            sc.name = "";
            sc.nameRaw = new byte[0];
        }
        Jug.Log("SIMContact", "name:" + sc.name + "nameRaw:" + bytesToHex(sc.nameRaw));

        // A first block byte of 0xFF marks an empty number. Otherwise the next byte is kept as
        // ton_npi and the digits begin two bytes in.
        int numberPos = resp.length - 16;

        if (resp[numberPos] != (byte) 0xFF) {
            int npi = resp[numberPos + 1] & 0xFF;
            sc.ton_npi = npi;
            byte[] number = new byte[14];
            System.arraycopy(resp, resp.length - 16, number, 0, 14);
            // Ten digit bytes hold up to twenty semi-octet digits, which are cut at the first
            // 0xFF.
            int lenNumber = 10;
            byte[] cutNumber = new byte[lenNumber];
            System.arraycopy(number, 2, cutNumber, 0, lenNumber);
            cutNumber = removeEndPadding(cutNumber);
            sc.number = parseContactNumber(cutNumber, npi);
            sc.numberRaw = number;
        } else {
            sc.number = "";
            sc.numberRaw = new byte[0];
        }
        Jug.Log("SIMContact", " number:" + sc.number + " numberRaw:" + bytesToHex(sc.numberRaw));
        if (sc.number.isEmpty() && sc.name.isEmpty()) {
            return null;
        }

        return sc;
    }

    //            C - Pause
    //            D - Wait
    //            F - unused nibble
    public static String parseContactNumber(byte[] number, int npi) {
        // Swaps the two nibbles in each byte, so that 21 43 F5 gives "12345F", then maps the codes
        // as listed, turning it into "12345". npi is not used.
        return SwapBit(bytesToHex(number)).replaceAll("A", "*").replaceAll("B", "#").replaceAll("C", "p").replaceAll("D", "w").replaceAll("F", "");
    }

    /**
     * The first byte picks the encoding. A clear high bit means GSM 7-bit, one character per byte,
     * and 0x80 or 0x81 select the two-byte forms. Any other value with the high bit set returns
     * "".
     */
    public static String parseContactName(byte[] name) {
        String output = "";
        if (name.length == 0) return output;
        // For a byte, >> 7 is 0 for 0x00 to 0x7F and -1 when the high bit is set.
        if ((name[0] >> 7) == 0) {
            //7bit
            output = Gsm7bitToString(name);
        } else if (name[0] == (byte) 0x80) {
            //2 byte 1 char
            for (int i = 1; i < name.length - 1; i += 2) {
                // Takes big-endian pairs after the tag byte; Java's "UTF-16" decoder reads
                // big-endian when there is no byte-order mark. A trailing odd byte is dropped.
                byte[] c = new byte[2];
                c[0] = name[i];
                c[1] = name[i + 1];
                try {
                    output += new String(c, "UTF-16");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (name[0] == (byte) 0x81) {
            //2 byte some char
            byte fixByte = (byte) (name[2] >> 1);
            // Byte 1 is not read. Byte 2 shifted right by one becomes the high byte of every wide
            // character, and characters start at byte 3.
            for (int i = 3; i < name.length; i++) {
                // A byte with a clear high bit is taken directly as a character code.
                if ((name[i] >> 7) == 0) {
                    int s = name[i];
                    s &= 0xFF;
                    output += (char) s;
                } else {
                    // Otherwise the low 7 bits go under fixByte to form one UTF-16 code unit.
                    byte[] c = new byte[2];
                    c[0] = fixByte;
                    c[1] = (byte) (name[i] & 0x7F);
                    try {
                        output += new String(c, "UTF-16");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return output;
    }

    /**
     * Starts from an all-0xFF record of the given size. The number block goes in the last 14 bytes
     * only when numberRaw has at least 14 bytes; otherwise those bytes stay 0xFF.
     */
    public static byte[] parseWriteContact(SimContact sc, int size) {
        byte[] output = new byte[size];
        Arrays.fill(output, (byte) 0xFF);
        int numberSize = 14;
        int numberPos = size - numberSize;
        if (sc.numberRaw.length >= numberSize) {
            System.arraycopy(sc.numberRaw, 0, output, numberPos, numberSize);
        }
        // The name is copied last from byte 0, so it must fit within size; a name longer than
        // numberPos overwrites number bytes.
        System.arraycopy(sc.nameRaw, 0, output, 0, sc.nameRaw.length);

        Jug.Log("SIMContact", "parseWriteContact:" + bytesToHex(output));
        return output;
    }

    /**
     * Cuts at the first 0xFF, not only at trailing ones. For example, 41 42 FF 43 gives 41 42, and
     * an array of all 0xFF gives an empty array.
     */
    private static byte[] removeEndPadding(byte[] bytes) {
        int pos = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xFF) {
                pos = i;
                break;
            }
        }
        byte[] ret = new byte[pos];
        System.arraycopy(bytes, 0, ret, 0, pos);
        return ret;
    }

    /**
     * Swaps the digit pairs and keeps the first 19 characters, so the input needs at least 38 hex
     * characters after swapping.
     */
    public static String parseICCID(String ICCID) {
        return SwapBit(ICCID).substring(0, 19);
    }

    /**
     * After swapping, drops the first three characters and keeps the next 15; the swapped string
     * needs at least 18 characters.
     */
    public static String parseIMSI(String IMSI) {
        return SwapBit(IMSI).substring(3, 18);
    }

    /**
     * Replaces a leading "0" with "66", so "0812345678" becomes "66812345678". An empty string
     * throws.
     */
    public static String formatMSISDN(String msisdn) {
        String tmpMsisdn = msisdn;
        if (msisdn.substring(0, 1).contentEquals("0")) {
            tmpMsisdn = "66" + msisdn.substring(1);
        }
        return tmpMsisdn;
    }

    /**
     * Prefixes "66" to characters 3 to 11 of the ICCID. For example, "0123456789012" gives
     * "66345678901".
     */
    public static String barcodeMsisdn(String ICCID) {
        return "66" + ICCID.substring(3, 12);
    }

    /**
     * Swaps each pair of characters, so "1234" becomes "2143". A trailing odd character is
     * dropped, so "12345" also gives "2143".
     */
    public static String SwapBit(String hex) {
        String swapped = "";
        while (hex.length() > 1) {
            String swap = hex.substring(0, 2);
            if (swap.isEmpty()) break;
            String prevBit = hex.substring(0, 1);
            String nextBit = hex.substring(1, 2);
            swapped += nextBit + prevBit;
            hex = hex.substring(2, hex.length());
        }
        return swapped;
    }

    public static byte SwapBit(byte in) {
        // The & 15 clears the sign bits that >> spreads for negative bytes. For example, 0xA5
        // gives 0x5A.
        return (byte) ((in << 4) | (in >> 4 & 15));
    }

    /**
     * Changes the given array in place and returns that same array.
     */
    public static byte[] SwapBit(byte[] in) {
        for (int i = 0; i < in.length; i++) {
            in[i] = SwapBit(in[i]);
        }
        return in;
    }

    /**
     * Uses only the first two characters, so "1C" gives 0x1C. Strings shorter than two characters
     * throw.
     */
    public static byte stringToByte(String v) {
        return (byte) ((Character.digit(v.charAt(0), 16) << 4)
                + Character.digit(v.charAt(1), 16));
    }

    /**
     * null gives an empty array. The string must have an even length, because an odd length reads
     * past the end and throws.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data;
        if (s == null) {
            data = new byte[0];
        } else {
            int len = s.length();
            data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        }
        return data;
    }

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Uppercase, two characters per byte, with no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Big-endian. For example, {0x01, 0x2C} gives 300; with more than four bytes only the last
     * four survive the shifting.
     */
    public static int byteToInt(byte[] b) {
        int value = 0;
        for (byte anB : b) {
            value <<= 8;
            value |= anB & 0xFF;
        }
        return value;
    }

    /**
     * putInt writes four bytes at the front. size must be at least 4, and any extra bytes stay
     * zero; for example, (300, 4) gives 00 00 01 2C.
     */
    public static byte[] intToByte(int data, int size) {

        ByteBuffer dbuf = ByteBuffer.allocate(size);
        dbuf.putInt(data);
        return dbuf.array();
    }


    public static String Gsm7bitToString(byte a, byte b) {
        return Gsm7bitToString(new byte[]{a, b});
    }

    /**
     * Parses hex text, so "1F" gives 31; bad input throws NumberFormatException.
     */
    public static int hexStringToInt(String hs) {
        return Integer.parseInt(hs, 16);
    }

    public static String Gsm7bitToString(byte[] data) {
        String output = "";
        for (int i = 0; i < data.length; i++) {
            // Only the code points where the GSM default alphabet differs from ASCII need cases.
            switch (data[i]) {
                case 0x00:
                    output += "@";
                    break;
                case 0x01:
                    output += "£";
                    break;
                case 0x02:
                    output += "$";
                    break;
                case 0x03:
                    output += "¥";
                    break;
                case 0x04:
                    output += "è";
                    break;
                case 0x05:
                    output += "é";
                    break;
                case 0x06:
                    output += "ù";
                    break;
                case 0x07:
                    output += "ì";
                    break;
                case 0x08:
                    output += "ò";
                    break;
                case 0x09:
                    output += "Ç";
                    break;
                case 0x0B:
                    output += "Ø";
                    break;
                case 0x0C:
                    output += "ø";
                    break;
                case 0x0E:
                    output += "Å";
                    break;
                case 0x0F:
                    output += "å";
                    break;
                case 0x10:
                    output += "Δ";
                    break;
                case 0x11:
                    output += "_";
                    break;
                case 0x12:
                    output += "Φ";
                    break;
                case 0x13:
                    output += "Γ";
                    break;
                case 0x14:
                    output += "Λ";
                    break;
                case 0x15:
                    output += "Ω";
                    break;
                case 0x16:
                    output += "Π";
                    break;
                case 0x17:
                    output += "Ψ";
                    break;
                case 0x18:
                    output += "Σ";
                    break;
                case 0x19:
                    output += "Θ";
                    break;
                case 0x1A:
                    output += "Ξ";
                    break;
                // 0x1B escapes the next byte, which is always consumed. For example, 1B 65 gives
                // "€"; a 0x1B as the last byte would read past the end.
                case 0x1B:
                    switch (data[i + 1]) {
                        // Escape Table
                        case 0x14:
                            output += "^";
                            i++;
                            break;
                        case 0x28:
                            output += "{";
                            i++;
                            break;
                        case 0x29:
                            output += "}";
                            i++;
                            break;
                        case 0x2F:
                            output += "\\";
                            i++;
                            break;
                        case 0x3C:
                            output += "[";
                            i++;
                            break;
                        case 0x3D:
                            output += "~";
                            i++;
                            break;
                        case 0x3E:
                            output += "]";
                            i++;
                            break;
                        case 0x40:
                            output += "|";
                            i++;
                            break;
                        case 0x65:
                            output += "€";
                            i++;
                            break;
                        default:
                            output += " ";                                // Space for a RFU or lower frame 1st char
                            i++; // Skip over next character so it doesn't get processed
                            break;
                    }
                    break;
                case 0x1C:
                    output += "Æ";
                    break;
                case 0x1D:
                    output += "æ";
                    break;
                case 0x1E:
                    output += "ß";
                    break;
                case 0x1F:
                    output += "É";
                    break;
                case 0x24:
                    output += "¤";
                    break;
                case 0x5B:
                    output += "Ä";
                    break;
                case 0x5C:
                    output += "Ö";
                    break;
                case 0x5D:
                    output += "Ñ";
                    break;
                case 0x5E:
                    output += "Ü";
                    break;
                case 0x5F:
                    output += "§";
                    break;
                case 0x60:
                    output += "¿";
                    break;
                case 0x7B:
                    output += "ä";
                    break;
                case 0x7C:
                    output += "ö";
                    break;
                case 0x7D:
                    output += "ñ";
                    break;
                case 0x7E:
                    output += "ü";
                    break;
                case 0x7F:
                    output += "à";
                    break;
                // The remaining bytes, where the GSM alphabet matches ASCII, are decoded one at a
                // time in the platform default charset.
                default:
                    output += new String(new byte[]{data[i]});                // default to base character
            }
        }
        return output;
    }

    /**
     * Adds "89" in front and, when the result has 18 digits, appends a Luhn check digit; any other
     * length returns "". Example: sixteen zeros give "890000000000000000". The 9 at index 1
     * doubles to 18, whose digits add to 9, plus 8 gives 17, so the check digit is 10 - 7 = 3 and
     * the result is "8900000000000000003".
     */
    public static String checkSumSimSerial(String serialNumber) {
        String input = "89" + serialNumber;
        String strim;
        int tmp, i;
        int checkbit = -1;
        if (input.length() == 18) {
            checkbit = 0;
            for (i = 0; i <= 16; i += 2) {
                // Digits at odd indexes are doubled; a two-digit product adds its digits.
                // Non-digit characters throw NumberFormatException.
                strim = (Integer.parseInt(input.substring(i + 1, i + 2)) * 2) + "";
                Jug.Log("BarcodeActivity", "strim:" + input.substring(i + 1, i + 2));
                if (strim.length() > 1) {
                    tmp = Integer.parseInt(strim.substring(0, 1)) + Integer.parseInt(strim.substring(1, 2));
                } else {
                    tmp = Integer.parseInt(strim);
                }
                checkbit += (tmp + Integer.parseInt(input.substring(i, i + 1)));
                Jug.Log("BarcodeActivity", "i:" + i + " strim:" + strim + " tmp:" + tmp + " checkbit:" + checkbit);
            }
            String lastdigit = checkbit + "";
            checkbit = Integer.parseInt(lastdigit.substring(lastdigit.length() - 1, lastdigit.length()));
            checkbit = 10 - checkbit;
            Jug.Log("BarcodeActivity", "2 checkbit:" + checkbit);
            // Taking the last digit again turns 10, from a sum ending in 0, into 0.
            lastdigit = checkbit + "";
            checkbit = Integer.parseInt(lastdigit.substring(lastdigit.length() - 1, lastdigit.length()));
            Jug.Log("BarcodeActivity", "3 checkbit:" + checkbit);
        }
        if (checkbit != -1) {
            input += checkbit;
        } else {
            input = "";
        }
        return input;
    }

    /**
     * True for strings longer than one character that start with "U", except "U3". For example,
     * "U1" is true, while "U", "U3" and "S1" are false.
     */
    public static boolean isUSIM(String CardStyle) {
        return CardStyle != null
                && CardStyle.length() > 1
                && CardStyle.substring(0, 1).contentEquals("U")
                && !CardStyle.contentEquals("U3");
    }
}
