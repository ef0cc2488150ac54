package com.sydaria.ss_install;

/** Resource identifiers for this package; none are declared. */
public final class R {

    private R() {
    }

}
