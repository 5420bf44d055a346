package com.soltavex.javana;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import com.soltavex.javana.split.R;
import com.soltavex.javana.split.SplitCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host, not a test: it asserts nothing and the test command leaves it out
 * (run it with mvn test -Dtest=AppLauncher). Robolectric stands in for the Android device; this
 * does the device's part: it grants the permissions, gives the device a back camera with flash and
 * a front camera, lays out the camera surface and, for a few seconds, feeds the camera a moving
 * test pattern and the microphone a tone, paced in real time. Then it prints the files the app
 * wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    /** Permissions, a back camera with flash, a front camera and a microphone hearing a tone of hz. */
    static void device(double hz) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        microphone(hz);
    }

    /** From now on the microphone hears a sine of hz at 44100 Hz, delivered in real time. */
    static void microphone(double hz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * sample / 44100));
                pause(size * 1000L / 44100);
                return size;
            }
        });
    }

    /** An NV21 camera frame: a brightness ramp that moves with t, tinted red. */
    static byte[] frame(int t) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) nv21[i] = (byte) (64 + (i % WIDTH + 4 * t) % 128);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 100);
        for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) nv21[i] = (byte) 200;
        return nv21;
    }

    /** Delivers frames t0..t1-1 to the open camera at 30 fps, in real time. */
    static void feed(JavanaBase view, int t0, int t1) {
        for (int t = t0; t < t1; t++) {
            shadowOf(view.camera).invokePreviewCallback(frame(t));
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            pause(33);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() {
        device(440);
        ActivityController<SplitCameraActivity> controller = Robolectric.buildActivity(SplitCameraActivity.class).setup();
        JavanaBase view = controller.get().findViewById(R.id.camera_view);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        System.out.println("SplitCameraActivity started; feeding the camera for 5 s");
        feed(view, 0, 150);
        File[] files = new File(StorageHelper.getCachePath(controller.get())).listFiles();
        System.out.println("Files the app wrote: " + Arrays.toString(files));
        controller.pause().stop().destroy();
    }
}
