package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services Vision's camera (a device): after start() a background
 * thread takes each image file of the folder named by the system property "camara.fotogramas" as
 * a frame, in name order and each once, hands it to the detector, and waits for new files until
 * stop().
 */
public class CameraSource {
    public static final String CARPETA = "camara.fotogramas";

    private final Detector<?> detector;
    private volatile Thread thread;

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        stop();
        final File folder = new File(System.getProperty(CARPETA, "camara"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> seen = new HashSet<>();
                while (thread == Thread.currentThread()) {
                    String[] names = folder.list();
                    if (names != null) {
                        Arrays.sort(names);
                        for (String name : names) {
                            if (thread != Thread.currentThread()) return;
                            if (!seen.add(name)) continue;
                            Bitmap frame = BitmapFactory.decodeFile(new File(folder, name).getPath());
                            if (frame != null) detector.receiveFrame(frame);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-source");
        thread.start();
        return this;
    }

    public void stop() {
        thread = null;
    }
}
