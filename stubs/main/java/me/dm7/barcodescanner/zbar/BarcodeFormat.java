// Stand-in for the ZBar scanner library's barcode symbology type (only the formats the app uses).
package me.dm7.barcodescanner.zbar;

public final class BarcodeFormat {
    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128");
    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");

    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
