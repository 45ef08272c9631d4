/*
 * Builds ActivityPublicidad through Robolectric's full setup. It then requires the first child of
 * the content view to be a shown ImageView that has a drawable.
 */
package com.belnonor.aberturasaluminio;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import inicio.Corredor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(Corredor.class)
public class PublicidadTest {
    @Test
    public void muestraLaImagenDePublicidad() {
        ActivityPublicidad actividad = Robolectric.buildActivity(ActivityPublicidad.class).setup().get();
        View contenido = actividad.findViewById(android.R.id.content);
        // The cast relies on the layout's root view being the image itself. A wrapping layout
        // would put another view at child 0 and fail this cast.
        ImageView imagen = (ImageView) ((android.view.ViewGroup) contenido).getChildAt(0);
        assertNotNull(imagen.getDrawable());
        assertTrue(imagen.isShown());
    }
}
