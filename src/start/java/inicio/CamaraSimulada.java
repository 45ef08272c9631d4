package inicio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera for the tests and the start: Robolectric's camera shadow, whose pictures are
 * empty, taking instead a JPEG of the picture size set in its parameters (a plain scene: a grey
 * ground with a blue square in the middle).
 */
@Implements(Camera.class)
public class CamaraSimulada extends ShadowCamera {
    @RealObject
    private Camera camara;

    @Implementation
    protected void takePicture(Camera.ShutterCallback obturador, Camera.PictureCallback crudo, Camera.PictureCallback jpeg) {
        if (obturador != null) obturador.onShutter();
        Camera.Size tamanio = camara.getParameters().getPictureSize();
        Bitmap foto = Bitmap.createBitmap(tamanio.width, tamanio.height, Bitmap.Config.ARGB_8888);
        Canvas lienzo = new Canvas(foto);
        lienzo.drawColor(Color.LTGRAY);
        Paint pintura = new Paint();
        pintura.setColor(Color.rgb(0x33, 0x55, 0x88));
        int lado = Math.min(tamanio.width, tamanio.height) / 2;
        lienzo.drawRect((tamanio.width - lado) / 2f, (tamanio.height - lado) / 2f, (tamanio.width + lado) / 2f, (tamanio.height + lado) / 2f, pintura);
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        if (crudo != null) crudo.onPictureTaken(null, camara);
        if (jpeg != null) jpeg.onPictureTaken(salida.toByteArray(), camara);
    }
}
