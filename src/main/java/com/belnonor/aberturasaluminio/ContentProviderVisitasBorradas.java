/*
 * Serves the TABLAVISITASBORRADAS table under the authority ending in .visitasborradas; every
 * operation is handled by the parent class.
 */
package com.belnonor.aberturasaluminio;

import android.net.Uri;

public class ContentProviderVisitasBorradas extends ContentProviderAADB {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTORIDAD + "visitasborradas");

    public ContentProviderVisitasBorradas() {
        super(AADBHelper.TABLAVISITASBORRADAS, CONTENT_URI);
    }
}
