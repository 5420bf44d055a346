/*
 * Runs recording, playback and muxing end to end on real media files, with ffprobe, looked up on
 * the PATH, checking the containers. Recording drives JavanaBase with a paced fake microphone and
 * blank preview frames, then inspects the mp4 and the raw .audio file beside it. Playback and
 * muxing start from clips that Encoder makes. The muxed file is decoded with Decoder and its audio
 * is compared against the sum of three tones.
 */
package com.soltavex.javana.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.soltavex.camera.bridge.CvCameraFrame;
import com.soltavex.javana.JavanaBase;
import com.soltavex.javana.JavanaClientListener;
import com.soltavex.javana.io.AudioRecorder;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private static final int W = 640, H = 480, FPS = 30, RATE = 44100;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void load() {
        JavanaNativeInterface.ensureLoaded();
    }

    @Test
    public void recordWritesVideoAndRawAudio() throws Exception {
        // The microphone gives 0x1234 samples, paced like a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // Sleeping n / RATE seconds makes reads arrive at the pace of a real 44100 Hz
                // microphone; for example, 1024 samples take 23 ms. Every read is filled
                // completely.
                try { Thread.sleep(n * 1000L / RATE); } catch (InterruptedException e) { }
                Arrays.fill(buf, off, off + n, (short) 0x1234);
                return n;
            }
        });
        String path = tmp.getRoot() + "/rec.mp4";
        JavanaBase base = newBase();
        base.startRecordingTo(path);
        base.startAudio();
        base.setIsRecord(true);
        Thread.sleep(600); // the record thread wakes from its idle sleep
        int fed = 2 * base.getFrameRate();
        long start = System.currentTimeMillis();
        for (int i = 0; i < fed; i++) {
            base.onPreviewFrame(new byte[W * H * 3 / 2], null);
            // Each frame waits for its own deadline, start + (i + 1) / frameRate seconds, so
            // lateness doesn't accumulate; Math.max(0, ...) sends the next frame at once when
            // behind.
            Thread.sleep(Math.max(0, start + (i + 1) * 1000L / base.getFrameRate() - System.currentTimeMillis()));
        }
        base.setIsRecord(false);
        base.stopCapture();
        base.stopAudio();
        base.release();

        // With csv=p=0, ffprobe prints bare comma-separated values: here the width, the height and
        // the counted packets of the first video stream.
        String[] v = probe(path, "-select_streams", "v:0", "-count_packets", "-show_entries",
                "stream=width,height,nb_read_packets").split(",");
        assertEquals(W + "," + H, v[0] + "," + v[1]);
        // The packet count may differ from the frames fed by a fifth either way; with 60 fed, 48
        // to 72 pass.
        assertTrue(v[2], Math.abs(Integer.parseInt(v[2]) - fed) <= fed / 5);
        byte[] raw = Files.readAllBytes(new File(path + ".audio").toPath());
        // The raw audio must hold whole 16-bit samples, at least 1024 of them, written high byte
        // first (0x12 then 0x34).
        assertTrue(raw.length >= 2048 && raw.length % 2 == 0);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x12, 0x34}, Arrays.copyOf(raw, 4));
    }

    @Test
    public void playbackReturnsEachVideoFrameThenEnd() throws Exception {
        // Playback needs no started camera.
        JavanaBase base = new JavanaBase(RuntimeEnvironment.getApplication(), null);
        base.setAudioSource(clip("play.mp4", 10, true));
        Mat frame = new Mat();
        for (int i = 0; i < 10; i++) {
            // playAudio fills frame and returns 0 for each of the clip's ten frames, then returns
            // -1 once the clip is exhausted.
            assertEquals(0, base.playAudio(frame.getNativeObjAddr(), false));
            assertEquals(H + "x" + W + " " + CvType.CV_8UC3, frame.rows() + "x" + frame.cols() + " " + frame.type());
            double[] m = Core.mean(frame).val;
            // The channel means must lie within 15 in total of (200, 60, 120), the colour the clip
            // encoded, which leaves room for YV12 and compression loss.
            assertTrue(Arrays.toString(m), Math.abs(m[0] - 200) + Math.abs(m[1] - 60) + Math.abs(m[2] - 120) < 15);
        }
        assertEquals(-1, base.playAudio(frame.getNativeObjAddr(), false));
        base.stopPlayback();
        base.release();
    }

    @Test
    public void muxAddsEveryAudioFile() throws Exception {
        new AudioRecorder(); // sets AudioRecorder.sampleRate, which Muxer encodes at
        short[] a = tone(440), b = tone(1000), c = tone(2500);
        String out = tmp.getRoot() + "/out.mp4";
        Muxer muxer = new Muxer(clip("in.mp4", FPS, false), new String[] {raw("a", a), raw("b", b), raw("c", c)}, out, W, H, FPS);
        muxer.prepare();
        muxer.mux();
        muxer.release();
        // There is exactly one audio stream after the video, so the three files are mixed into one
        // track rather than added as separate streams.
        assertEquals("video\naudio", probe(out, "-show_entries", "stream=codec_type"));

        ShortBuffer got = ShortBuffer.allocate(4 * RATE);
        Mat video = new Mat(), audio = new Mat(1, 1024, CvType.CV_16SC1);
        Decoder.open(out);
        // grabFrame returns -1 at the end and otherwise the number of audio bytes it placed in the
        // 1024-sample audio Mat, two per sample.
        for (int r; (r = Decoder.grabFrame(video.getNativeObjAddr(), audio.getNativeObjAddr())) != -1; ) {
            short[] block = new short[r / 2];
            audio.get(0, 0, block);
            got.put(block);
        }
        Decoder.release();
        double err = 0, sig = 0;
        // Only samples 2048 to RATE - 2048 are compared, which leaves out the edges of the
        // one-second tones.
        for (int i = 2048; i < RATE - 2048; i++) {
            err += Math.pow(got.get(i) - (a[i] + b[i] + c[i]), 2);
            sig += Math.pow(a[i] + b[i] + c[i], 2);
        }
        // The error energy must stay under 1% of the signal energy. The summed tones peak at 3 *
        // 4000 = 12000, inside the 16-bit range, so the exact sum is the target.
        assertTrue(err / sig + "", err / sig < 0.01);
    }

    /** A JavanaBase whose camera runs at W x H and whose client records YV12 of each frame. */
    private JavanaBase newBase() {
        JavanaBase base = new JavanaBase(RuntimeEnvironment.getApplication(), null);
        base.setJavanaClientInterface(new JavanaClientListener() {
            public Mat[] processFrame(CvCameraFrame f) {
                Mat yv12 = new Mat();
                // The returned pair is the YV12 copy first and the unchanged RGBA frame second.
                Imgproc.cvtColor(f.rgba(), yv12, Imgproc.COLOR_RGBA2YUV_YV12);
                return new Mat[] {yv12, f.rgba()};
            }
            public boolean onTouchEvent(MotionEvent e) { return true; }
            public void onFrameSizeChanged(int w, int h) { }
        });
        shadowOf(base).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
        return base;
    }

    /** Records frames of RGB (200, 60, 120) through Encoder, with silent audio if asked. */
    private String clip(String name, int frames, boolean withAudio) {
        String path = tmp.getRoot() + "/" + name;
        Mat yv12 = new Mat(), silence = new Mat(1, 1024, CvType.CV_16SC1, new Scalar(0));
        Imgproc.cvtColor(new Mat(H, W, CvType.CV_8UC3, new Scalar(200, 60, 120)), yv12, Imgproc.COLOR_RGB2YUV_YV12);
        Encoder.start(path, W, H, FPS, RATE);
        for (int i = 0; i < frames; i++) {
            Encoder.putFrame(yv12.getNativeObjAddr(), yv12);
            // After each frame, putAudio is fed 1024 zero samples until it returns something other
            // than 1.
            while (withAudio && Encoder.putAudio(silence.getNativeObjAddr()) == 1) { }
        }
        Encoder.finish();
        return path;
    }

    private static short[] tone(double hz) {
        short[] s = new short[RATE];
        for (int i = 0; i < s.length; i++) s[i] = (short) (4000 * Math.sin(2 * Math.PI * hz * i / RATE));
        return s;
    }

    /** Writes samples as raw big-endian 16-bit, as Encoder.writeAudio does. */
    private String raw(String name, short[] samples) throws Exception {
        String path = tmp.getRoot() + "/" + name + ".raw";
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            for (short s : samples) out.writeShort(s);
        }
        return path;
    }

    private static String probe(String path, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffprobe", "-v", "error", "-of", "csv=p=0", path));
        // The extra arguments go in at index 3, after -v error and before -of, for example ffprobe
        // -v error -show_entries stream=codec_type -of csv=p=0 out.mp4.
        cmd.addAll(3, List.of(args));
        Process p = new ProcessBuilder(cmd).start();
        // Output is read fully before waitFor and then trimmed; ffprobe prints one line per
        // stream, so two streams give "video\naudio".
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }
}
