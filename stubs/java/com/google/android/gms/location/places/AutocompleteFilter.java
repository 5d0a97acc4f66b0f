// Stand-in for Google Play services' AutocompleteFilter (not served on any registry here).
package com.google.android.gms.location.places;

/** Narrows predictions by place type; the callers pass none. */
public class AutocompleteFilter {
}
