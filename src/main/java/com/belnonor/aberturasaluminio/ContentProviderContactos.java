/*
 * Serves the TABLACONTACTOS table under the authority ending in .contactos; the parent class
 * handles every operation.
 */
package com.belnonor.aberturasaluminio;

import android.net.Uri;

public class ContentProviderContactos extends ContentProviderAADB {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTORIDAD + "contactos");

    public ContentProviderContactos() {
        super(AADBHelper.TABLACONTACTOS, CONTENT_URI);
    }
}
