package com.example.lib_ss;

/** Resource identifiers for this package; none are declared. */
public final class R {

    private R() {
    }

}
