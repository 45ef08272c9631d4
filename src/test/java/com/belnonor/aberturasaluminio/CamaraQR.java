package com.belnonor.aberturasaluminio;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;

/** What the tests hold in front of the camera: QR codes of their own text, one frame each. */
class CamaraQR {
    private static File carpeta;
    private static int cuadros = 0;

    /** An empty folder of frames for the camera stand-in. */
    static void preparar() throws Exception {
        carpeta = Files.createTempDirectory("fotogramas").toFile();
        System.setProperty(CameraSource.CARPETA, carpeta.getPath());
    }

    static void mostrar(String texto) throws Exception {
        File cuadro = new File(carpeta, String.format("%04d.png", ++cuadros));
        File parcial = new File(carpeta, "parcial.tmp");
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300), "png", parcial.toPath());
        Files.move(parcial.toPath(), cuadro.toPath());
    }
}
