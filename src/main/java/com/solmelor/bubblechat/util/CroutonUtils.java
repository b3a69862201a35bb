/*
 * Holds two shared Crouton styles, built once in the static block. They differ only in background
 * colour, and both use the infinite duration, so the banner stays until code hides it.
 */
package com.solmelor.bubblechat.util;

import com.solmelor.bubblechat.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonUtils {

    private CroutonUtils() {
        // Throws so that the class is never instantiated and only its static styles are used.
        throw new IllegalStateException();
    }

    public static final Style STYLE_NO_NETWORK;
    public static final Style STYLE_NO_SERVER;

    static {
        // This one configuration is given to both styles.
        Configuration configurationPersistent = new Configuration.Builder()
            .setDuration(Configuration.DURATION_INFINITE)
            .build();

        Style.Builder styleBuilderNoNetwork = new Style.Builder();
        styleBuilderNoNetwork.setBackgroundColor(R.color.grey_dark)
            .setTextColor(R.color.white)
            .setConfiguration(configurationPersistent);
        STYLE_NO_NETWORK = styleBuilderNoNetwork.build();

        Style.Builder styleBuilderNoServerConnection = new Style.Builder();
        styleBuilderNoServerConnection.setBackgroundColor(R.color.red_crouton)
            .setTextColor(R.color.white)
            .setConfiguration(configurationPersistent);
        STYLE_NO_SERVER = styleBuilderNoServerConnection.build();
    }

}
