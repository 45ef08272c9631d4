/*
 * Serves the TABLACONTACTOSBORRADOS table under the authority ending in .contactosborrados; every
 * operation is handled by the parent class.
 */
package com.belnonor.aberturasaluminio;

import android.net.Uri;

public class ContentProviderContactosBorrados extends ContentProviderAADB {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTORIDAD + "contactosborrados");

    public ContentProviderContactosBorrados() {
        super(AADBHelper.TABLACONTACTOSBORRADOS, CONTENT_URI);
    }
}
