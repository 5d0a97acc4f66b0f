// Stand-in for Google Play services' AutocompletePrediction (not served on any registry here).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String primaryText;

    public AutocompletePrediction(String primaryText) {
        this.primaryText = primaryText;
    }

    /** The place's name; the style for matched text is not applied. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return primaryText;
    }
}
