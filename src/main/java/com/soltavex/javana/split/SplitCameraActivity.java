/*
 * Fills the regions of a chosen layout one at a time. processFrame composes every displayed frame
 * from the previous part, the live camera and black regions, and also converts the result to YV12
 * for recording. A ticker on the main-thread handler counts the self-timer down and then calls
 * startPart. onStopRecording either starts the next part or, after the last one, muxes the parts
 * on a background thread and shares the result. Photo mode saves the shown frame instead and moves
 * partsDone on, wrapping around. processFrame depends on the Mats that onFrameSizeChanged
 * allocates.
 */
package com.soltavex.javana.split;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.soltavex.camera.bridge.CvCameraFrame;
import com.soltavex.javana.JavanaBase;
import com.soltavex.javana.JavanaClientListener;
import com.soltavex.javana.StorageHelper;
import com.soltavex.javana.codec.Muxer;
import com.soltavex.javana.nativejni.JavanaNativeInterface;
import com.soltavex.javana.split.view.ToolMenuView;

/**
 * The split camera: each part of the chosen layout is recorded (or photographed) in turn; the
 * parts already done come from the previous part's recording played back, the part being done
 * from the camera, later parts are black.
 */
public class SplitCameraActivity extends Activity implements JavanaClientListener, ToolMenuView.ToolMenuListener {
    public enum OperationType { OPERATION_VIDEO, OPERATION_PHOTO }

    public enum ColorEffect { FX_NORMAL, FX_GRAYSCALE }

    private JavanaBase cameraView;
    private ToolMenuView toolMenu;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OperationType mode = OperationType.OPERATION_VIDEO;
    private ColorEffect colorEffect = ColorEffect.FX_NORMAL;
    /** The chosen layout's frame button id, 0 while none is chosen. */
    private int frameId = 0;
    /**
     * Number of regions in the chosen layout, set by onFrameSelected. It is 1 while no layout is
     * chosen, so one stop finishes.
     */
    private int parts = 1;
    /**
     * Regions finished so far. It indexes the live region, the photo name and part_N.mp4.
     */
    private int partsDone = 0;
    /**
     * Self-timer delay. At 0 the ticker's first run sees 0 >= 0 and starts at once.
     */
    private int timerSeconds = 0;
    /**
     * Flipped between 0 and 1 by onSwitchCamera, so the first switch selects camera 0.
     */
    private int cameraIndex = 1;
    private boolean recording = false;
    /**
     * Uptime base for the ticker. It is set when the countdown starts and again when a part
     * starts, so recording time begins at 00:00.
     */
    private long tickStart;
    private String recordingFile;
    /**
     * Video files of finished parts, in order. Each part's sound is the same name plus ".audio".
     */
    private final List<String> partFiles = new ArrayList<>();

    /**
     * Allocated in onFrameSizeChanged and reused for every frame. previous holds the picture for
     * finished regions, and shown is the last displayed frame, which photo mode saves.
     */
    private Mat grey, black, previous, playback, composed, yv12, shown;

    /** Counts the self-timer down, then the recording's duration, in the duration text. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int seconds = (int) ((SystemClock.uptimeMillis() - tickStart) / 1000);
            // When the countdown ends the ticker starts the part and does not repost, because
            // startPart runs the ticker again itself.
            if (!recording && seconds >= timerSeconds) {
                startPart();
                return;
            }
            // With a 5 s timer and 3.5 s elapsed, seconds is 3 and the text shows "2". While
            // recording, 75 s shows "01:15".
            toolMenu.getTextDuration().setText(recording
                    ? String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60) : String.valueOf(timerSeconds - seconds));
            // Reposts about once a second until removeCallbacks in endPart or onDestroy.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native library must be loaded before any JavanaNativeInterface call.
        JavanaNativeInterface.ensureLoaded();
        setContentView(R.layout.activity_split_camera);
        cameraView = findViewById(R.id.camera_view);
        toolMenu = findViewById(R.id.tool_menu);
        cameraView.setJavanaClientInterface(this);
        toolMenu.setOnToolMenuViewListener(this);
        toolMenu.setMode(mode);
        toolMenu.setHasPremium(false);
    }

    @Override
    protected void onDestroy() {
        // Removing pending ticks first keeps startPart from running on a released view.
        handler.removeCallbacks(ticker);
        cameraView.release();
        super.onDestroy();
    }

    @Override
    public Mat[] processFrame(CvCameraFrame frame) {
        // The grayscale effect writes into this Mat in place.
        Mat rgba = frame.rgba();
        if (colorEffect == ColorEffect.FX_GRAYSCALE) {
            // The round trip through grey keeps four channels, so later steps still get RGBA.
            Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.cvtColor(grey, rgba, Imgproc.COLOR_GRAY2RGBA);
        }
        shown = rgba;
        // With no layout chosen, the live frame is shown directly.
        if (frameId != 0) {
            // Only while recording a part after the first. When playAudio returns 0, the 3-channel
            // playback frame is converted into previous; otherwise previous keeps its last
            // content.
            if (recording && partsDone > 0 && cameraView.playAudio(playback.getNativeObjAddr(), true) == 0)
                Imgproc.cvtColor(playback, previous, Imgproc.COLOR_RGB2RGBA);
            JavanaNativeInterface.SetNull(rgba.getNativeObjAddr(), black.getNativeObjAddr());
            // One source per region. With 3 parts and partsDone 1, the sources are {previous,
            // rgba, black}.
            long[] sources = new long[parts];
            for (int i = 0; i < parts; i++)
                sources[i] = (i < partsDone ? previous : i == partsDone ? rgba : black).getNativeObjAddr();
            split(sources, composed.getNativeObjAddr());
            shown = composed;
        }
        // Entry 0 is the composed picture as YV12, the frame to record. Entry 1 is the frame to
        // show.
        Imgproc.cvtColor(shown, yv12, Imgproc.COLOR_RGBA2YUV_YV12);
        return new Mat[]{yv12, shown};
    }

    /** Composes the parts with the chosen layout's native split, one button to one function. */
    private void split(long[] s, long dst) {
        // The number of addresses used must match parts, which onFrameSelected keeps in step. An
        // id with no case leaves dst untouched.
        switch (frameId) {
            case R.id.iv_frame_2v: JavanaNativeInterface.SplitVertical(s[0], s[1], dst); break;
            case R.id.iv_frame_2h: JavanaNativeInterface.SplitHorizontal(s[0], s[1], dst); break;
            case R.id.iv_frame_d1: JavanaNativeInterface.SplitDiagonal(s[0], s[1], dst); break;
            case R.id.iv_frame_d2: JavanaNativeInterface.SplitDiagonal2(s[0], s[1], dst); break;
            case R.id.iv_frame_3v: JavanaNativeInterface.SplitVertical3(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_3h: JavanaNativeInterface.SplitHorizontal3(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_1v_2h: JavanaNativeInterface.SplitVertical1Horizontal2(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_2v_1h: JavanaNativeInterface.SplitVertical2Horizontal1(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_1h_2v: JavanaNativeInterface.SplitHorizontal1Vertical2(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_2h_1v: JavanaNativeInterface.SplitHorizontal2Vertical1(s[0], s[1], s[2], dst); break;
            case R.id.iv_frame_4v: JavanaNativeInterface.SplitVertical4(s[0], s[1], s[2], s[3], dst); break;
            case R.id.iv_frame_4h: JavanaNativeInterface.SplitHorizontal4(s[0], s[1], s[2], s[3], dst); break;
            case R.id.iv_frame_4s: JavanaNativeInterface.SplitSquare4(s[0], s[1], s[2], s[3], dst); break;
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        // Fresh Mats for each new size, so no buffer keeps an old size.
        grey = new Mat();
        black = new Mat();
        composed = new Mat();
        yv12 = new Mat();
        // Opaque black, so regions counted as done show black until playback or a photo fills
        // previous.
        previous = new Mat(height, width, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        // Three-channel target for playback frames, converted to RGBA in processFrame.
        playback = new Mat(height, width, CvType.CV_8UC3);
    }

    @Override
    public void onMenuSelected(int menuId) {
    }

    @Override
    public void onModeChanged(OperationType mode) {
        this.mode = mode;
        toolMenu.setMode(mode);
        toolMenu.setHasPremium(false);
    }

    @Override
    public void onTimerSelected(int seconds) {
        // Takes effect on the next record click.
        timerSeconds = seconds;
    }

    @Override
    public void onFlashChanged(boolean flash) {
        cameraView.setFlash(flash);
    }

    @Override
    public void onFilterChanged(ColorEffect colorEffect) {
        this.colorEffect = colorEffect;
    }

    @Override
    public void onFrameSelected(int frameId) {
        // Two-way and diagonal layouts have 2 regions and four-way layouts have 4. Every other id
        // counts as 3.
        this.frameId = frameId;
        if (frameId == R.id.iv_frame_2v || frameId == R.id.iv_frame_2h || frameId == R.id.iv_frame_d1 || frameId == R.id.iv_frame_d2)
            parts = 2;
        else if (frameId == R.id.iv_frame_4v || frameId == R.id.iv_frame_4h || frameId == R.id.iv_frame_4s)
            parts = 4;
        else
            parts = 3;
    }

    @Override
    public void onPremiumFrameSelected(int frameId) {
        Toast.makeText(this, "This layout is locked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBlendingChanged(int blend) {
        // Slider progress is scaled down by 10, so 2 becomes 0.2.
        JavanaNativeInterface.SetBlendMedian(blend / 10f);
    }

    /**
     * Photo mode saves the shown frame at once; video mode starts the next part after the timer.
     */
    @Override
    public void onRecordClicked() {
        if (mode == OperationType.OPERATION_PHOTO) {
            Mat bgr = new Mat();
            // imwrite expects BGR order, and shown is RGBA.
            Imgproc.cvtColor(shown, bgr, Imgproc.COLOR_RGBA2BGR);
            // The time and part index in the name keep photos from overwriting each other.
            Imgcodecs.imwrite(new File(StorageHelper.getCachePath(this),
                    "photo_" + System.currentTimeMillis() + "_" + partsDone + ".png").getPath(), bgr);
            // The saved frame becomes the picture for finished regions in the next shot.
            shown.copyTo(previous);
            // Wraps around: with 2 parts it goes 0, 1, 0, so the shot after the last region starts
            // over.
            partsDone = (partsDone + 1) % parts;
            return;
        }
        // The button stays disabled during the countdown; startPart enables it again.
        toolMenu.disableRecordButton();
        toolMenu.showDurationDisplay();
        tickStart = SystemClock.uptimeMillis();
        // Runs at once, so a timer of 0 starts the part without waiting.
        ticker.run();
    }

    private void startPart() {
        // The name depends only on partsDone, so an index that repeats overwrites its earlier
        // file.
        recordingFile = new File(StorageHelper.getCachePath(this), "part_" + partsDone + ".mp4").getPath();
        cameraView.startRecordingTo(recordingFile);
        cameraView.startAudio();
        cameraView.setIsRecord(true);
        recording = true;
        toolMenu.enableRecordButton();
        toolMenu.disableWhileRecording();
        toolMenu.showRecordingControls();
        // Resets the base so the display shows recording time, not countdown time.
        tickStart = SystemClock.uptimeMillis();
        ticker.run();
    }

    private void endPart() {
        // Stops the ticker first, so no display update or startPart runs during teardown.
        handler.removeCallbacks(ticker);
        cameraView.setIsRecord(false);
        cameraView.stopAudio();
        cameraView.stopCapture();
        cameraView.stopPlayback();
        // Kept for the final mix or for deletion.
        partFiles.add(recordingFile);
    }

    /**
     * Ends the part; the next part plays it back while recording, and after the last part the
     * parts' sound is mixed into it and the result is shared.
     */
    @Override
    public void onStopRecording() {
        endPart();
        // Pre-increment. With 2 parts the first stop gives 1 < 2 and starts the next part; the
        // second gives 2 and finishes.
        if (++partsDone < parts) {
            // The part just finished becomes the source that later frames and sound play back
            // from.
            cameraView.setAudioSource(recordingFile);
            startPart();
            return;
        }
        // Cleared before muxing, so processFrame stops reading playback.
        recording = false;
        final String[] sounds = new String[partFiles.size()];
        for (int i = 0; i < sounds.length; i++) sounds[i] = partFiles.get(i) + ".audio";
        final File result = new File(StorageHelper.getCachePath(this), "split_" + System.currentTimeMillis() + ".mp4");
        // Muxes the last part's video, which already shows every region, with every part's sound
        // track.
        final Muxer muxer = new Muxer(recordingFile, sounds, result.getPath(),
                cameraView.recordWidth, cameraView.recordHeight, cameraView.getFrameRate());
        // Muxing runs off the main thread, and sharing returns to the UI thread with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                muxer.prepare();
                muxer.mux();
                muxer.release();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
                        startActivity(Intent.createChooser(send, "Share"));
                        // Recreating the activity resets every field for a new session.
                        recreate();
                    }
                });
            }
        }, "MUX_THREAD").start();
    }

    @Override
    public void onDeleteRecording() {
        // Ends the current part, then deletes every recorded part's video and sound before
        // starting over.
        endPart();
        for (String file : partFiles) {
            new File(file).delete();
            new File(file + ".audio").delete();
        }
        recreate();
    }

    @Override
    public void onSwitchCamera() {
        cameraIndex = 1 - cameraIndex;
        cameraView.setCameraIndex(cameraIndex);
        // Reopens the camera at the view's size with the new index.
        cameraView.reinitToViewSize();
    }
}
