/*
 * Runs an android.hardware.Camera preview into a SurfaceView and passes every frame through a
 * listener. surfaceChanged reconnects the camera at the surface's size. connectCamera picks the
 * preview size, derives the frame timing and scale, and allocates the bitmap and Mats that
 * onPreviewFrame reuses for every frame. onPreviewFrame converts the NV21 bytes into rgbaFrame,
 * asks the listener which Mat to show, packs that Mat into cacheBitmap and draws it on a black
 * background. disableView clears enabled, which stops later reconnection, and surfaceDestroyed
 * releases the camera.
 */
package com.soltavex.javana;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import com.soltavex.camera.bridge.CameraViewListener;
import com.soltavex.camera.bridge.CvCameraFrame;

/**
 * The camera bridge under JavanaBase: a SurfaceView on android.hardware.Camera. The camera is
 * connected when the surface is laid out; each NV21 preview frame becomes an RGBA Mat, goes to the
 * listener, and the Mat it returns is copied into cacheBitmap and drawn centred at scale.
 */
public class JavanaJavaCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Preview size actually set on the camera. It sizes cacheBitmap, yuvFrame and the setPixels
     * call.
     */
    protected int frameWidth;
    protected int frameHeight;
    /**
     * Preview rate from the camera parameters, in frames per second.
     */
    protected int frameRate;
    /** Milliseconds between recorded frames: one frame interval at frameRate. */
    protected long timeLapse;
    /** How much the frame is scaled to fill the surface; 0 draws it unscaled. */
    protected float scale;
    protected Bitmap cacheBitmap;

    /**
     * Null while disconnected; disconnectCamera and setFlash return early on null.
     */
    protected Camera camera = null;
    private int cameraIndex = 0;
    private boolean enabled = true;
    private CameraViewListener listener = null;
    /**
     * Single-channel buffer for one NV21 frame: frameHeight rows of luma, then frameHeight/2 rows
     * of interleaved chroma.
     */
    private Mat yuvFrame;
    private Mat rgbaFrame;

    /**
     * One reused frame object. rgba() returns the current rgbaFrame, which the next preview frame
     * overwrites.
     */
    private final CvCameraFrame cameraFrame = new CvCameraFrame() {
        @Override
        public Mat rgba() {
            return rgbaFrame;
        }
    };

    public JavanaJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering for surface callbacks is what connects the camera, through surfaceChanged.
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /**
     * The bridge itself needs nothing from the client; JavanaBase keeps it.
     */
    public void setJavanaClientInterface(JavanaClientListener clientInterface) {
    }

    /**
     * Opens the chosen camera at the largest preview size that fits width x height and starts its
     * preview.
     */
    protected void connectCamera(int width, int height) {
        camera = Camera.open(cameraIndex);
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        // Keeps the largest-area size that fits. For a 1280x960 surface with sizes 1920x1080,
        // 640x480 and 320x240: 1920 is too wide, and 640x480 (307200) beats 320x240, so 640x480
        // wins. If no size fits, best stays null and the camera's current preview size is kept.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height
                    && (best == null || size.width * size.height > best.width * best.height)) best = size;
        }
        if (best != null) params.setPreviewSize(best.width, best.height);
        camera.setParameters(params);

        // Read back from params, so the size in use is right even when no supported size fit.
        frameWidth = params.getPreviewSize().width;
        frameHeight = params.getPreviewSize().height;
        frameRate = params.getPreviewFrameRate();
        // Integer division, for example 1000 / 30 = 33 ms.
        timeLapse = 1000 / frameRate;
        // The smaller ratio keeps the whole frame visible. A 640x480 frame on 1280x960 gives
        // min(2, 2) = 2; on 1280x720 it gives min(2, 1.5) = 1.5.
        scale = Math.min((float) width / frameWidth, (float) height / frameHeight);
        cacheBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // NV21 takes 12 bits per pixel, so 640x480 needs 720 rows x 640 columns = 460800 bytes.
        yuvFrame = new Mat(frameHeight * 3 / 2, frameWidth, CvType.CV_8UC1);
        rgbaFrame = new Mat();

        camera.setPreviewCallback(this);
        camera.startPreview();
        // The listener learns the actual preview size, not the surface size.
        if (listener != null) listener.onCameraViewStarted(frameWidth, frameHeight);
    }

    protected void disconnectCamera() {
        // With no camera open this returns at once, so the surfaceChanged and surfaceDestroyed
        // calls can both run it.
        if (camera == null) return;
        // Clearing the callback first stops onPreviewFrame from being called for a camera that is
        // being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (listener != null) listener.onCameraViewStopped();
    }

    /**
     * Disconnects for good: later surface changes no longer connect the camera.
     */
    public void disableView() {
        // Cleared before disconnecting so that a later surfaceChanged does not reopen the camera.
        enabled = false;
        disconnectCamera();
    }

    /**
     * Torch while on, off otherwise; does nothing while no camera is open.
     */
    public void setFlash(boolean on) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The byte count must match yuvFrame's rows x cols for the put to fill it.
        yuvFrame.put(0, 0, data);
        // Four output channels give RGBA, and cvtColor allocates rgbaFrame at frameHeight x
        // frameWidth on the first frame.
        Imgproc.cvtColor(yuvFrame, rgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        // With no listener the raw camera frame is shown. A null from the listener skips the
        // frame, and nothing is drawn.
        Mat shown = listener != null ? listener.onCameraFrame(cameraFrame) : rgbaFrame;
        if (shown == null) return;

        // Reads 4 bytes per pixel. setPixels below writes frameWidth x frameHeight, so shown must
        // be 8-bit, 4-channel and frame-sized.
        byte[] rgba = new byte[(int) shown.total() * 4];
        shown.get(0, 0, rgba);
        int[] colors = new int[(int) shown.total()];
        for (int i = 0; i < colors.length; i++) {
            // Reorders the R, G, B, A bytes into an ARGB int. Masking with & 0xff undoes Java's
            // signed bytes, so 0xFF becomes 255, not -1.
            colors[i] = Color.argb(rgba[4 * i + 3] & 0xff, rgba[4 * i] & 0xff, rgba[4 * i + 1] & 0xff, rgba[4 * i + 2] & 0xff);
        }
        cacheBitmap.setPixels(colors, 0, frameWidth, 0, 0, frameWidth, frameHeight);

        // When lockCanvas returns null the frame is not drawn, but cacheBitmap already holds it.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;
        // A scale of 0 draws at 1:1.
        float drawScale = scale != 0 ? scale : 1;
        // Centres the scaled frame. On a 1280x720 canvas a 640x480 frame at scale 1.5 is 960x720,
        // so left = (1280 - 960) / 2 = 160 and top = 0.
        int left = (int) ((canvas.getWidth() - cacheBitmap.getWidth() * drawScale) / 2);
        int top = (int) ((canvas.getHeight() - cacheBitmap.getHeight() * drawScale) / 2);
        // Black fills the bars that the scaled frame leaves uncovered.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(cacheBitmap, null, new Rect(left, top,
                left + (int) (cacheBitmap.getWidth() * drawScale), top + (int) (cacheBitmap.getHeight() * drawScale)), null);
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!enabled) return;
        // Disconnects first, so the camera reopens with a preview size chosen for the new
        // dimensions.
        disconnectCamera();
        connectCamera(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        disconnectCamera();
    }
}
