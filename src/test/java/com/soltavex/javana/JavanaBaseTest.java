/*
 * Robolectric tests of JavanaBase, with the test class itself as the client recording the last
 * frame, touch and size it receives. setUp registers two fake cameras and emits a 1280x960 surface
 * change, which connects the camera, so each test starts with a camera open at a 640x480 frame.
 * The tests check that preview frames reach the client and the drawn bitmap, that flash and reinit
 * work, how touches map to frame coordinates, and that release frees the microphone.
 */
package com.soltavex.javana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.soltavex.camera.bridge.CvCameraFrame;
import com.soltavex.javana.io.AudioRecorder;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class JavanaBaseTest implements JavanaClientListener {
    private JavanaBase view;
    private CvCameraFrame lastFrame;
    private MotionEvent lastTouch;
    private String lastSize;

    public Mat[] processFrame(CvCameraFrame frame) {
        lastFrame = frame;
        Mat rgba = frame.rgba();
        // No recording frame and a solid display frame. Scalar(10, 20, 30, 255) in RGBA order
        // draws as Color.rgb(10, 20, 30), which proves the client's frame was the one drawn.
        return new Mat[]{null, new Mat(rgba.rows(), rgba.cols(), CvType.CV_8UC4, new Scalar(10, 20, 30, 255))};
    }

    public boolean onTouchEvent(MotionEvent event) {
        lastTouch = event;
        return true;
    }

    public void onFrameSizeChanged(int width, int height) {
        lastSize = width + "x" + height;
    }

    @Before
    public void setUp() {
        JavanaNativeInterface.ensureLoaded();
        // Two cameras are registered so that indices 0 and 1 can both open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new JavanaBase(activity, null);
        activity.setContentView(view);
        view.setJavanaClientInterface(this);
        // This surface change connects the camera and reports the frame size to
        // onFrameSizeChanged.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 960);
    }

    @After
    public void tearDown() {
        view.release();
    }

    @Test
    public void previewFramesReachTheClientAndTheScreen() {
        assertEquals("640x480", lastSize);
        // An all-zero NV21 buffer of 640 x 480 x 3 / 2 = 460800 bytes.
        shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertNotNull(lastFrame);
        assertEquals(640, lastFrame.rgba().cols());
        assertEquals(Color.rgb(10, 20, 30), view.cacheBitmap.getPixel(320, 240));

        view.setFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.camera.getParameters().getFlashMode());
        // A smaller size must reach the client as the new frame size.
        view.reinit(320, 240);
        assertEquals("320x240", lastSize);
    }

    @Test
    public void touchesArriveInFrameCoordinates() {
        shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        long now = SystemClock.uptimeMillis();
        // The 640x480 frame fills the 1280x960 surface at scale 2.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 660, 500, 0));
        // The scaled frame exactly fills the surface with no offset, so 660 / 2 = 330 and 500 / 2
        // = 250.
        assertEquals(330, (int) lastTouch.getX());
        assertEquals(250, (int) lastTouch.getY());
    }

    @Test
    public void releaseFreesTheMicrophone() throws Exception {
        view.startAudio();
        // Reads AudioRecorder's static recorder field by reflection, since field.get(null) only
        // works on a static field.
        Field field = AudioRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        AudioRecord microphone = (AudioRecord) field.get(null);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());
        view.release();
        // Release must leave the AudioRecord uninitialized, not just stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }
}
