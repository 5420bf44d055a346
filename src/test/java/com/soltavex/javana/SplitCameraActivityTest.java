/*
 * Robolectric tests that drive SplitCameraActivity through its buttons. start sets up the device,
 * launches the activity and emits a surface change at AppLauncher's size so the camera connects.
 * stop releases the view and resets native state so the next test starts clean. Frames are fed
 * with AppLauncher.feed and checked through the view's cacheBitmap, and timing runs on the main
 * looper's idle clock.
 */
package com.soltavex.javana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltavex.javana.codec.Decoder;
import com.soltavex.javana.codec.Encoder;
import com.soltavex.javana.nativejni.JavanaNativeInterface;
import com.soltavex.javana.split.R;
import com.soltavex.javana.split.SplitCameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplitCameraActivityTest {
    private SplitCameraActivity activity;
    private JavanaBase view;

    @Before
    public void start() {
        AppLauncher.device(440);
        activity = Robolectric.setupActivity(SplitCameraActivity.class);
        view = activity.findViewById(R.id.camera_view);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, AppLauncher.WIDTH, AppLauncher.HEIGHT);
    }

    @After
    public void stop() {
        view.release();
        JavanaNativeInterface.ResetState();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The pixel at x, y of the next camera frame as shown. */
    private int shown(int x, int y) {
        // Feeds one frame so that cacheBitmap holds a freshly drawn frame before it is read.
        AppLauncher.feed(view, 0, 1);
        return view.cacheBitmap.getPixel(x, y);
    }

    @Test
    public void startShowsCameraFramesAndTheMenu() {
        int pixel = shown(320, 240);
        // Red well above green shows the fed camera frame reached the screen rather than black.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) + 100);
        assertTrue(activity.findViewById(R.id.tool_menu).isShown());
    }

    @Test
    public void flashFollowsTheButton() {
        click(R.id.iv_menu_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.camera.getParameters().getFlashMode());
        click(R.id.iv_menu_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, view.camera.getParameters().getFlashMode());
    }

    @Test
    public void timerDelaysTheRecording() {
        click(R.id.iv_menu_timer);
        click(R.id.tv_timer_5s);
        click(R.id.iv_general_record);
        // At 3.5 s into a 5 s timer the display shows 5 - 3 = 2 and no encoder runs yet. By 5.1 s
        // the part has started.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertFalse(Encoder.isRunning());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_duration)).getText().toString());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(Encoder.isRunning());
        click(R.id.iv_general_switch_camera);
    }

    @Test
    public void grayscaleFramesComeOutGrey() {
        click(R.id.iv_menu_filter);
        int pixel = shown(320, 240);
        // All three channels are equal once the grayscale round trip has run.
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }

    @Test
    public void chosenLayoutComposesTheFramesAndLockedOnesStayLocked() {
        click(R.id.iv_menu_frame);
        click(R.id.iv_frame_2h);
        click(R.id.iv_frame_2v);
        // The 2v layout is locked, so 2h stays chosen. The row above the middle shows the camera,
        // and the row below shows the black of the unrecorded region.
        assertEquals("This layout is locked", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Color.BLACK, shown(320, 200));
        assertEquals(Color.BLACK, shown(320, 280));
    }

    @Test
    public void blendValueMovesTheBoundary() {
        click(R.id.iv_menu_frame);
        click(R.id.iv_frame_2h);
        ((SeekBar) activity.findViewById(R.id.sb_blending)).setProgress(2);
        // Progress 2 becomes a blend of 0.2, and the boundary now lies between rows 80 and 110.
        assertEquals(Color.BLACK, shown(320, 110));
        assertNotEquals(Color.BLACK, shown(320, 80));
    }

    @Test
    public void photoModeSavesTheShownFrame() {
        click(R.id.iv_general_switch_mode);
        ImageView record = activity.findViewById(R.id.iv_general_record);
        // Switching mode swaps the record button to the photo drawable.
        assertEquals(R.drawable.btn_photo, shadowOf(record.getDrawable()).getCreatedFromResId());
        AppLauncher.feed(view, 0, 1);
        click(R.id.iv_general_record);
        // Exactly one photo file from the single shot.
        String[] photos = new File(StorageHelper.getCachePath(activity)).list((dir, name) -> name.startsWith("photo_"));
        assertEquals(1, photos.length);
    }

    @Test
    public void twoPartsAreRecordedMixedAndShared() {
        click(R.id.iv_menu_frame);
        click(R.id.iv_frame_2h);
        // First click starts part 0 at once because the timer is 0. The second click stops it and
        // starts part 1, and the third finishes and starts the mix.
        click(R.id.iv_general_record);
        AppLauncher.feed(view, 0, 30);
        AppLauncher.microphone(1000);
        click(R.id.iv_general_record);
        AppLauncher.feed(view, 30, 60);
        click(R.id.iv_general_record);
        Intent chooser = null;
        // Polls up to 600 x 50 ms = 30 s for the share chooser posted after the background mux.
        for (int i = 0; i < 600 && chooser == null; i++) {
            AppLauncher.pause(50);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        // The result has the frames, and the two tones of 8000 each add up beyond either alone.
        Mat video = new Mat();
        Mat audio = new Mat(1, 1024, CvType.CV_16SC1);
        int frames = 0;
        int peak = 0;
        Decoder.open(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The loop treats -1 as end of file, 0 as a video frame, and any other value as a count of
        // audio bytes (two per 16-bit sample).
        for (int size; (size = Decoder.grabFrame(video.getNativeObjAddr(), audio.getNativeObjAddr())) != -1; ) {
            if (size == 0) frames++;
            short[] samples = new short[size / 2];
            audio.get(0, 0, samples);
            for (short sample : samples) peak = Math.max(peak, Math.abs(sample));
        }
        Decoder.release();
        assertTrue(frames + " frames", frames > 20);
        assertTrue(peak + " peak", peak > 12000);
    }

    @Test
    public void switchCameraAndDeleteRecording() {
        click(R.id.iv_general_switch_camera);
        // The activity's index goes from 1 to 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(R.id.iv_general_record);
        AppLauncher.feed(view, 0, 5);
        File part = new File(StorageHelper.getCachePath(activity), "part_0.mp4");
        // Recording five frames has created the part's video file.
        assertTrue(part.exists());
        click(R.id.iv_general_switch_camera);
        // Pressing the button while a part records leads to the part's video and sound files being
        // removed.
        assertFalse(part.exists());
        assertFalse(new File(part.getPath() + ".audio").exists());
    }
}
