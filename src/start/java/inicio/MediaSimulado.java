package inicio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media provider, as far as the app reaches it: Android hands a camera the file the
 * app names (EXTRA_OUTPUT) after asking the media scanner for its content Uri, which opens that
 * same file. Robolectric has no media scanner.
 */
public class MediaSimulado extends ContentProvider {
    @Override
    public Bundle call(String metodo, String ruta, Bundle extras) {
        Bundle salida = new Bundle();
        salida.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file").buildUpon().appendQueryParameter("ruta", ruta).build());
        return salida;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getQueryParameter("ruta")), ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] argumentos, String orden) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        return null;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        return 0;
    }
}
