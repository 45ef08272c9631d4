/*
 * Serves the TABLAVISITAS table under the authority ending in .visitas; the parent class handles
 * every operation.
 */
package com.belnonor.aberturasaluminio;

import android.net.Uri;

public class ContentProviderVisitas extends ContentProviderAADB {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTORIDAD + "visitas");

    public ContentProviderVisitas() {
        super(AADBHelper.TABLAVISITAS, CONTENT_URI);
    }
}
