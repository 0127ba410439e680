// Stand-in for Google Play services (not served in the version this app calls): names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
