/*
 * Stand-in for the Vitamio library check (no registry serves Vitamio). This stand-in player needs
 * no native decoder libraries, so they are always ready.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
    public static boolean checkVitamioLibs(Activity context) {
        return true;
    }
}
