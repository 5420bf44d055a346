/*
 * Reads raw 16-bit samples from a file in order, one block per readSamples call, and returns them
 * in a 1x1024 Mat that is reused. The constructor opens the file and rethrows a missing file as an
 * UncheckedIOException.
 */
package com.soltavex.javana.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import com.soltavex.javana.util.log.Logger;

public class RawAudioReader {

    private FileInputStream filein;
    private String filePath;
    private Mat audioMat = new Mat(1, 1024, CvType.CV_16SC1);

    public RawAudioReader(String path) {
        filePath = path;
        try {
            filein = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Mat readSamples(int numSamples) {
        short[] data = new short[numSamples];
        int bytes = data.length * 2;
        byte[] buffer;
        try {
            buffer = new byte[bytes];
            filein.read(buffer, 0, buffer.length);
            // ByteBuffer reads big-endian by default, so the bytes 1 and 2 become the sample
            // 1*256+2 = 258.
            ByteBuffer.wrap(buffer).asShortBuffer().get(data);
            Logger.debug("JavanaAudioRawDecoder" ," readed short = "+data[1]);
        } catch (IOException e) {
            Logger.error("JavanaAudioRawDecoder","Error grab audio e = "+e.getMessage());
            e.printStackTrace();
        }
        // The same Mat is returned on every call, so a caller that keeps it will see the next
        // block's samples.
        audioMat.put(0, 0, data);
        return audioMat;
    }
}
