/*
 * The app implements this contract to receive frames, touches and frame-size changes from the
 * camera layer.
 */
package com.soltavex.javana;

import android.view.MotionEvent;

import org.opencv.core.Mat;

import com.soltavex.camera.bridge.CvCameraFrame;

/**
 * The app's side of JavanaBase: it turns each camera frame into the frame to record (entry 0, may
 * be null) and the frame to show (entry 1).
 */
public interface JavanaClientListener {
    Mat[] processFrame(CvCameraFrame frame);

    /**
     * The event's location is already in frame-bitmap coordinates.
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Width and height are the new frame size in pixels.
     */
    void onFrameSizeChanged(int width, int height);
}
