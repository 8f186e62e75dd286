/*
 * Replacement for com.google.mlkit:barcode-scanning's Barcode (ML Kit runs only on a device): a found
 * code and its text, only the members the app calls.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
