/*
 * Gives a listener the pixels of one camera frame.
 */
package com.soltavex.camera.bridge;

import org.opencv.core.Mat;

public interface CvCameraFrame {
    /**
     * The frame as an RGBA Mat.
     */
    Mat rgba();
}
