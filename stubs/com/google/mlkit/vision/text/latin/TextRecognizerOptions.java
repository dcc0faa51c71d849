package com.google.mlkit.vision.text.latin;

/** Stand-in for ML Kit's Latin-script options (see README, stubs/): Portuguese text. */
public final class TextRecognizerOptions {
    /**
     * ML Kit's Latin options read any Latin-script language; this stub fixes Tesseract to
     * Portuguese.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("por");

    public final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }
}
