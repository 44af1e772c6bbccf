// Stand-in for ML Kit's BarcodeScanning: hands out a BarcodeScanner that decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(); }
}
