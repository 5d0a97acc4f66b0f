/*
 * Registers the FontAwesome icon font with Iconify once, when the application process starts.
 */
package ca.synoza.clientapp_bh;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class SynozaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule());
    }
}
