/*
 * Serves the TABLAUSUARIOS table under the authority ending in .usuarios; the parent class handles
 * every operation.
 */
package com.belnonor.aberturasaluminio;

import android.net.Uri;

public class ContentProviderUsuarios extends ContentProviderAADB {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTORIDAD + "usuarios");

    public ContentProviderUsuarios() {
        super(AADBHelper.TABLAUSUARIOS, CONTENT_URI);
    }
}
