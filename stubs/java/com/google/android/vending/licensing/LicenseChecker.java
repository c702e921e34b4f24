/*
 * Stand-in for the Play licensing library's checker (not served by any registry here). The app
 * never creates one, so no licence check runs; only the member the app calls is here.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
    public synchronized void onDestroy() {
    }
}
