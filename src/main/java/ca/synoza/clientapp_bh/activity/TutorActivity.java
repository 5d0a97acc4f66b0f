/*
 * Shows the tutorial layout; its dismiss button stores show_tutorial as false in the default
 * shared preferences, then closes the screen.
 */
package ca.synoza.clientapp_bh.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import ca.synoza.clientapp_bh.R;

/**
 * Welcome screen shown on first run; dismissing it keeps it from showing again
 */
public class TutorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);
        findViewById(R.id.tutor_dismiss).setOnClickListener(v -> {
            // apply() writes in the background, but the in-memory value changes at once, so a read
            // straight after sees false.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("show_tutorial", false)
                    .apply();
            finish();
        });
    }
}
