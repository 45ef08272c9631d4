package servidorsimulado;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * The firm's FTP server stand-in (Apache FtpServer) on 127.0.0.1:21, with the user and password
 * that FTPUploader names and a visitas folder; uploaded files land in target/ftp/.
 */
public class Ftp {
    public static final File CARPETA = new File("target/ftp");

    static void iniciar() throws FtpException {
        new File(CARPETA, "visitas").mkdirs();
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress("127.0.0.1");
        escucha.setPort(21);
        DataConnectionConfigurationFactory datos = new DataConnectionConfigurationFactory();
        datos.setPassiveAddress("127.0.0.1");
        datos.setPassiveExternalAddress("127.0.0.1");
        escucha.setDataConnectionConfiguration(datos.createDataConnectionConfiguration());
        fabrica.addListener("default", escucha.createListener());
        BaseUser usuario = new BaseUser();
        usuario.setName("FTP_USER_PLACEHOLDER");
        usuario.setPassword("FTP_PASSWORD_PLACEHOLDER");
        usuario.setHomeDirectory(CARPETA.getAbsolutePath());
        usuario.setAuthorities(Collections.singletonList(new WritePermission()));
        fabrica.getUserManager().save(usuario);
        FtpServer servidor = fabrica.createServer();
        servidor.start();
    }
}
