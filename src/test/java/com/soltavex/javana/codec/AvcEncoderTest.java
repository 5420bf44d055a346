/*
 * Checks that AvcEncoder writes the output for each frame to its file in call order. Two 16x16
 * frames are encoded and the encoder is closed, and the file must then equal the two input frames
 * back to back, so here each frame's output is its own bytes. A path under a missing folder must
 * make the constructor throw UncheckedIOException.
 */
package com.soltavex.javana.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AvcEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheCodecOutputOfEachFrame() throws Exception {
        File file = folder.newFile("out.h264");
        // 16 * 16 * 3 / 2 = 384 bytes, the size of a 16x16 frame with 4:2:0 chroma.
        byte[] first = new byte[16 * 16 * 3 / 2];
        byte[] second = new byte[first.length];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) i;
            second[i] = (byte) (255 - i);
        }
        AvcEncoder encoder = new AvcEncoder(file.getPath(), 16, 16);
        encoder.encodeFrame(first);
        encoder.encodeFrame(second);
        encoder.close();

        byte[] both = new byte[first.length * 2];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertArrayEquals(both, Files.readAllBytes(file.toPath()));
        assertThrows(UncheckedIOException.class, () -> new AvcEncoder(folder.getRoot() + "/none/out.h264", 16, 16));
    }
}
