package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Stand-in for Google Play services Vision (not served for android.support): a detector that
 * receives the frames of a CameraSource and hands what it finds in each to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) processor.release();
        processor = null;
    }

    /** What the detector finds in one frame. */
    protected abstract SparseArray<T> detect(Bitmap frame);

    void receiveFrame(Bitmap frame) {
        Processor<T> destino = processor;
        if (destino != null) destino.receiveDetections(new Detections<>(detect(frame)));
    }
}
