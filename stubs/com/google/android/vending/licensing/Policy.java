// Stand-in for the Play licensing library (not served): decides from the licence server's answers
// whether the app may run.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 561;
    int RETRY = 291;
}
