/*
 * Uploads one local photo file to an FTP server on a background thread and then records the sync
 * in the local database. The constructor captures the visit id, the online id, the local path and
 * the remote base name. doInBackground connects, logs in, switches to the visitas directory, and
 * sends the file in binary passive mode. On success it calls DBVisita.RegistraSincroFoto for that
 * visit and file name; any exception is only printed.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

class FTPUploader extends AsyncTask<String, Void, Void> {

    /**
     * Read from a system property, falling back to the built-in default when the property is
     * unset.
     */
    private static final String SERVER = System.getProperty("aasa.ftp.servidor", "192.168.1.3");
    private static final String USUARIO = "FTP_USER_PLACEHOLDER";
    private static final String PASS = "FTP_PASSWORD_PLACEHOLDER";
    private static final String RUTA = "visitas";

    /**
     * Names that callers pass as NombreArchivo; the stored remote name gets the online id as a
     * prefix.
     */
    public static final String FOTO_CARTEL = "foto_cartel.jpg";
    public static final String FOTO_OBRA = "foto_obra.jpg";

    private Context contexto;
    private int idVisita;

    public FTPUploader(Context contexto, int idVisita, int id, String rutaarchivo, String NombreArchivo) {
        this.contexto = contexto;
        this.idVisita= idVisita;
        strIdOnline = String.valueOf(id);

        ArchivoSubir = rutaarchivo;
        this.NombreArchivo = NombreArchivo;
    }


    String strIdOnline;
    String ArchivoSubir;
    String NombreArchivo;

    @Override
    protected Void doInBackground(String... params) {

        FTPClient client;
        // The execute params are ignored. Nothing is attempted if the visit id is 0 or any of the
        // three strings is empty.
        if((idVisita !=0) && (strIdOnline.length() != 0)&&
                (ArchivoSubir.length() != 0) && (NombreArchivo.length()!=0)){
            client = new FTPClient();
            try {
                client.connect(InetAddress.getByName(SERVER));

                client.login(USUARIO, PASS);
                client.changeWorkingDirectory(RUTA);
                // Binary mode stops the transfer from translating line endings, which would
                // corrupt JPEG bytes.
                client.setFileType(FTP.BINARY_FILE_TYPE);


                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(ArchivoSubir));
                client.enterLocalPassiveMode();

                // Online id 42 with FOTO_OBRA is stored as "42_foto_obra.jpg"; storeFile returns
                // true only when the transfer completed.
                boolean UploadCompleto = client.storeFile(strIdOnline + "_" + NombreArchivo, inputStream);

                client.disconnect();
                // The database is touched only after a reported success, so a failed transfer
                // leaves it unchanged.
                if (UploadCompleto) {
                    DBVisita dbVisita = new DBVisita(contexto);
                    dbVisita.RegistraSincroFoto(idVisita, NombreArchivo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
