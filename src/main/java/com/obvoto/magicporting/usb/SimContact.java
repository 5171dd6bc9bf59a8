/*
 * Plain holder for one phonebook record, raw and decoded forms.
 */
package com.obvoto.magicporting.usb;

public class SimContact {
    public byte[] numberRaw;
    public String number;
    public byte[] nameRaw;
    public String name;
    public String raw;
    public int ton_npi;
}
