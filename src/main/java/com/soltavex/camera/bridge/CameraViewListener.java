/*
 * Callbacks a camera view makes when it starts, when it stops, and for each frame.
 */
package com.soltavex.camera.bridge;

import org.opencv.core.Mat;

public interface CameraViewListener {
    void onCameraViewStarted(int width, int height);

    void onCameraViewStopped();

    /**
     * Returns the frame to show.
     */
    Mat onCameraFrame(CvCameraFrame frame);
}
