/*
 * Wraps an Android MediaCodec H.264 encoder that takes raw planar YUV420 frames and appends the
 * encoded bytes directly to a file, with no container around them. The constructor configures and
 * starts the codec and then opens the file. encodeFrame pushes one frame in and drains whatever
 * output is ready. close stops the codec and closes the file, so it must come last.
 */
package com.soltavex.javana.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.soltavex.javana.util.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AvcEncoder {
	private MediaCodec codec;
	private FileOutputStream output;
	/*
	 * COLOR_FormatYUV420Planar COLOR_FormatYUV420SemiPlanar
	 * COLOR_FormatYUV420PackedPlanar COLOR_FormatYUV420PackedSemiPlanar
	 * COLOR_TI_FormatYUV420PackedSemiPlanar
	 */

	public AvcEncoder(String filename, int width, int height) {

		// createEncoderByType throws a checked IOException, which is rethrown unchecked so callers
		// need no throws clause.
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",
				width, height);
		// Fixed settings: 125000 bits per second, 30 frames per second, and a key frame every 5
		// seconds.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		codec.configure(mediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		// The codec is already started at this point, so it is released before rethrowing if the
		// file cannot be opened.
		try {
			output = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			codec.release();
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		codec.stop();
		codec.release();
		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void encodeFrame(byte[] input) {
		try {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();

			// A timeout of -1 blocks until an input buffer is free.
			int inputBufferIndex = codec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				Logger.INSTANCE.log("JavanaEncoder", " --- inputBufferIndex --- ");
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(input);
				// The presentation time is always 0, and the whole array is queued as one frame.
				codec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// A timeout of 0 only polls, so only output that is already available is written now.
			// Any negative result ends the loop, and later calls pick up the rest.
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

			while (outputBufferIndex >= 0) {

				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

				byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);

				output.write(outData, 0, bufferInfo.size);
				Logger.INSTANCE.log("JavanaEncoder", " --- fos.write --- ");
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			}
		} catch (Exception e) {
			Logger.INSTANCE.log("JavanaEncoder", " --- Error : --- " + e.getMessage());
		}
	}
}
