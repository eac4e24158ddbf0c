package com.calvebex.dex;

/** Translator options. */
final class Options {
    private Options() {}

    /** Prefix of the names of generated synthetic methods. */
    static String syntheticPrefix = "dex2jvm";
}
