// Stand-in for ML Kit's BarcodeScannerOptions: the formats to look for (ALL_FORMATS is all ZXing reads).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) { this.formats = formats; }

    public static class Builder {
        private int formats;
        public Builder setBarcodeFormats(int format) { formats = format; return this; }
        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
    }
}
