// Stand-in for ML Kit's BarcodeScannerOptions: the scanner reads every format ZXing knows, so the
// formats asked for (ALL_FORMATS here) change nothing.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format) { return this; }
        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}
