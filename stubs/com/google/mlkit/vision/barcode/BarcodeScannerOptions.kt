/*
 * Replacement for com.google.mlkit:barcode-scanning's BarcodeScannerOptions (ML Kit runs only on a
 * device): only the members the app calls. No format is chosen, so every format ZXing reads is looked for.
 */
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun build() = BarcodeScannerOptions()
    }
}
