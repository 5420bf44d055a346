/*
 * A camera view that sends camera frames and microphone audio to the native Encoder and pulls
 * decoded frames and sound from the Decoder. The constructor starts two background loops that run
 * until release. One sends the current matSource to Encoder.putFrame at most once per timeLapse.
 * The other copies recorder samples to Encoder.writeAudio. Both loops idle in 500 ms sleeps while
 * setIsRecord is false. Camera callbacks fill matSource from the first Mat the client listener
 * returns, and the view shows the second Mat.
 */
package com.soltavex.javana;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import com.soltavex.camera.bridge.CameraViewListener;
import com.soltavex.camera.bridge.CvCameraFrame;
import com.soltavex.javana.codec.Decoder;
import com.soltavex.javana.codec.Encoder;
import com.soltavex.javana.io.AudioPlayer;
import com.soltavex.javana.io.AudioRecorder;
import com.soltavex.javana.util.log.Logger;

public class JavanaBase extends JavanaJavaCameraView implements CameraViewListener {

    /**
     * Created at the end of the constructor, and again by startAudio if it is null. It is volatile
     * because the audio loop reads it on its own thread.
     */
    private volatile AudioRecorder audioRecorder = null;

    private Thread recordThread = null;
    private Thread audioThread = null;
    private Thread adsThread = null;

    /**
     * isRecording gates both loops, and clearing running ends both of them.
     */
    private volatile boolean isRecording = false;
    private volatile boolean running = false;
    private volatile boolean active = true;

    /**
     * A 1x1024 single-channel 16-bit Mat that Decoder.grabFrame fills with audio. initFrames
     * replaces it.
     */
    private Mat audioFrame = new Mat(1, 1024, CvType.CV_16SC1);

    private AudioPlayer audioPlayer = null;
    /**
     * The frame the record loop sends. It is null until initFrames or setMatSource assigns it.
     */
    private volatile Mat matSource;
    private Mat watermarkData;

    /**
     * Set only by the first onCameraViewStarted; zero means not yet known.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The size handed to Encoder.start. initFrames sets it.
     */
    public int recordWidth = 0;
    public int recordHeight = 0;

    private JavanaClientListener javanaClientListener = null;

    public JavanaBase(final Context context, AttributeSet attrs) {
        super(context, attrs);

        recordThread = new Thread(new Runnable() {
            public void run() {
                // tick holds the time of the last paced send and sets the gap before the next one.
                long tick = System.currentTimeMillis();
                while (running) {
                    if (!isRecording) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // put frame
                    try {
                        // With no running encoder, the loop goes straight back to its top without
                        // sleeping.
                        if (!Encoder.isRunning()) continue;
                        Logger.debug("JavanaBase", "Put frame t = " + (System.currentTimeMillis() - tick) + " lapse = "+timeLapse);
                        // This paces the frames. If timeLapse is 40 ms and 15 ms have passed since
                        // tick, the thread sleeps 25 ms before sending.
                        long diff = System.currentTimeMillis() -tick;
                        if(diff<timeLapse) {
                            Logger.debug("JavanaBase", "Put frame skipped1");
                            Thread.sleep(timeLapse-diff);
                        }
                        tick=System.currentTimeMillis();
                        // repeat the frame while the encoder answers 1
                        while (true) {
                            // matSource is volatile because setMatSource and initFrames replace it
                            // from other threads. It is read once per call, so the address and the
                            // Mat come from the same frame.
                            Mat frame = matSource;
                            int result=Encoder.putFrame(frame.getNativeObjAddr(),frame);
                            if(result==1)
                            {
                                // A resend moves tick forward only once a full timeLapse has
                                // passed since it was last set. Before that point the resend is
                                // only logged.
                                if(System.currentTimeMillis()-tick<timeLapse)
                                {
                                    Logger.debug("JavanaBase", "Put frame skipped2");
                                }
                                else { tick=System.currentTimeMillis();}
                            }
                            else
                            {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug("JavanaBase", "Put Error");
                    }
                }
                Logger.debug("JavanaBase", "Stop Audio Record Thread");
            }
        }, "RECORD_THREAD");

        audioThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    if (!isRecording) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    try {
                        // Each pass allocates a fresh 1024-sample buffer. Only the samples read
                        // are written; an error code writes nothing.
                        short[] buffer = new short[1024];
                        int read = audioRecorder.read(buffer, 0, buffer.length);
                        if (read > 0) Encoder.writeAudio(buffer, 0, read);
                        Logger.debug("JavanaBase", "Put Audio Success  size = " + AudioRecorder.bufferSize + " value "+buffer[1]);

                    } catch (Exception e) {
                        Logger.debug("JavanaBase", "Put Audio Error");
                    }
                }
            }
        }, "AUDIO_RECORD_THREAD");


        // running must be true before the threads start, or each while test would fail on the
        // first pass and the thread would end.
        running = true;
        // The video loop gets top priority so its timed sleeps wake close to schedule.
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();
        audioThread.start();

        setCvCameraViewListener(this);
        setCameraIndex(1);

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touches count only once a cached bitmap exists. Otherwise the method returns
                // false and the event is not consumed.
                if (cacheBitmap != null && event != null) {
                    int startX;
                    int startY;
                    if (scale != 0) {

                        // This maps surface coordinates to bitmap pixels for a centred, scaled
                        // bitmap. Example: surface width 1080, bitmap width 640, scale 1.5, touch
                        // at x 600. The margin is (1080-960)/2 = 60, so startX = (600-60)/1.5 =
                        // 360.
                        startX = (int) (((int) event.getX() - (int) ((getHolder().getSurfaceFrame().width() - cacheBitmap.getWidth() * scale) / 2f)) / scale);
                        startY = (int) (((int) event.getY() - (int) ((getHolder().getSurfaceFrame().height() - cacheBitmap.getHeight() * scale) / 2f)) / scale);
                    } else {
                        // With a scale of 0, only the centring margin is removed and no division
                        // takes place.
                        startX = (int) event.getX() - (getHolder().getSurfaceFrame().width() - cacheBitmap.getWidth()) / 2;
                        startY = (int) event.getY() - (getHolder().getSurfaceFrame().height() - cacheBitmap.getHeight()) / 2;
                    }
                    // The event is changed in place before the listener sees it.
                    event.setLocation(startX, startY);
                    if (javanaClientListener != null)
                        javanaClientListener.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
        audioRecorder =new AudioRecorder();
    }

    /**
     * matSource gets an empty Mat, which onCameraFrame's copyTo then sizes and fills from the
     * first processed frame.
     */
    private void initFrames(int width, int height) {
        this.recordWidth = width;
        this.recordHeight = height;
        matSource = new Mat();
        audioFrame = new Mat(1, 1024, CvType.CV_16SC1);
        if (javanaClientListener != null)
            javanaClientListener.onFrameSizeChanged(width, height);
    }

    /**
     * Drains decoded frames into frameAddr until grabFrame returns 0 or -1, then returns that code.
     * Returns 0 when no source is open. The player is created on the first call with runAudio.
     */
    public int playAudio(long frameAddr, boolean runAudio) {
        if (!Decoder.isReady()) {
            return 0;
        }
        if (runAudio && audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }

        while (true) {

            // The player treats size as a byte count. Video goes into frameAddr and audio into
            // audioFrame.
            int size = Decoder.grabFrame(frameAddr, audioFrame.getNativeObjAddr());
            if (size == 0) {
                return size;
            }
            // Audio is dropped when runAudio is false. When size is -1 it still reaches
            // writeAudio, where -1/2 rounds to 0 samples, before the loop returns.
            if (runAudio)
                audioPlayer.writeAudio(audioFrame, size);

            Logger.debug("JavanaBase", "Play Audio size = " + size);

            if (size == -1) {
                return size;
            }
        }
    }

    @Override
    public Mat onCameraFrame(CvCameraFrame cvCameraFrame) {
        if (javanaClientListener != null) {
            Mat[] mats = javanaClientListener.processFrame(cvCameraFrame);
            if (mats[0] != null)
                mats[0].copyTo(matSource);
            return mats[1];
        } else {
            return cvCameraFrame.rgba();
        }
    }

    public void deactivate() {
        active = false;
    }


    @Override
    public void onCameraViewStarted(int width, int height) {
        // width and height keep the values from the first start.
        if (this.height == 0) this.height = height;
        if (this.width == 0) this.width = width;
        Logger.debug("JavanaBase", "onCameraViewStarted");
        // Once matSource exists, from an earlier start or from setMatSource, initFrames is skipped
        // and recordWidth and recordHeight stay as they were.
        if (matSource != null) return;
        initFrames(width, height);
    }

    public void setAudioSource(String path) {
        Decoder.open(path);
    }


    public void startAudio() {
        if (audioRecorder == null)
            audioRecorder =new AudioRecorder();
        audioRecorder.startRecording();
    }


    /**
     * This closes the camera and ends encoding, then reopens the camera at the requested size. It
     * sizes the frames from the inherited frameWidth and frameHeight rather than from the
     * arguments.
     */
    public void reinit(int width, int height) {

        Logger.debug("JavanaBase", " re init condition ");
        disconnectCamera();
        Encoder.finish();
        connectCamera(width, height);
        initFrames(frameWidth, frameHeight);
    }

    public void startRecordingTo(String path) {
        Logger.debug("JavanaBase", "mFrameRate = "+frameRate);
        // recordWidth and recordHeight come from initFrames. AudioRecorder.sampleRate is static
        // and stays 0 until some AudioRecorder probe has found a working rate.
        Encoder.start(path, this.recordWidth, this.recordHeight, frameRate, AudioRecorder.sampleRate);
    }

    public void stopAudio() {
        // The recorder is set to null here, so a later startAudio probes the microphone again.
        audioRecorder.stopRecording();
    }

    public void stopPlayback() {
        if (Decoder.isReady()) Decoder.release();
    }


    public void stopCapture() {
        if (Encoder.isRunning()) {
            Encoder.finish();
        }
    }


    @Override
    public void onCameraViewStopped() {
        // The native data is freed but the reference is kept, so a later onCameraViewStarted does
        // not call initFrames.
        matSource.release();
    }

    public void reinitToViewSize() {
        reinit(getWidth(), getHeight());
    }

    public int getFrameRate() {
        return frameRate;
    }


    public long getTimeLapse() {
       return timeLapse;
    }

    /**
     * Encoder, decoder and recorder errors during shutdown are ignored. The threads are not
     * joined; each leaves its loop after its current pass or sleep.
     */
    public void release()
    {
        disableView();
        try {
            if (Encoder.isRunning())
                Encoder.finish();
            if (Decoder.isReady())
                Decoder.release();
        } catch (Exception e) {

        }
        // Each loop sees this flag on its next while test and leaves.
        running = false;
        // The microphone is released too, if stopAudio has not done it yet.
        audioRecorder.stopRecording();
        recordThread = null;
        audioThread = null;
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer = null;
        }

    }

    public void setIsRecord(boolean value)
    {
        // Because the idle loops sleep in 500 ms steps, sending may begin up to half a second
        // after this becomes true.
        isRecording = value;
    }


    @Override
    public void setJavanaClientInterface(JavanaClientListener clientInterface) {
        super.setJavanaClientInterface(clientInterface);
        // The listener is kept here as well, for the touch, frame and frame-size callbacks above.
        javanaClientListener = clientInterface;
    }

    public void setMatSource(Mat mat) {
        // Later camera frames are copied into this Mat by onCameraFrame.
        matSource = mat;
    }

    public void setWatermarkerData(Mat mat) {
        watermarkData = new Mat();
        // The input must be a three-channel BGR Mat. A new YUV Mat replaces the previous one on
        // each call.
        Imgproc.cvtColor(mat, watermarkData, Imgproc.COLOR_BGR2YUV);
    }
}
