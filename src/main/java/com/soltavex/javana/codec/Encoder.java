/*
 * Process-wide front end for writing one output video. start opens a side file named after the
 * path with ".audio" appended for raw audio, then starts either the MediaCodec-based AvcEncoder or
 * the native encoder, depending on useJavaEncoder. putFrame and putAudio feed the active encoder,
 * and finish closes the audio file and the encoder and clears running. All state is static, so
 * only one encoding session exists at a time.
 */
package com.soltavex.javana.codec;

import com.soltavex.javana.util.Logger;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.opencv.core.Mat;

public class Encoder {

	private static String path;
	// ecoder 제어 flag
	private static boolean running;
	private static boolean useJavaEncoder;
	private static AvcEncoder javaEncoder;

	private static DataOutputStream audioStream;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * The audio file is closed first. Then either the Java encoder is closed, or the native
	 * encoder is finalised if it was running.
	 */
	public static void finish() {
		try {
			if (audioStream != null) {
				audioStream.flush();
			}
			if (audioStream != null) {
				audioStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		audioStream = null;
		if (useJavaEncoder) {
			javaEncoder.close();
		}

		else if (running) {
			JavanaNativeInterface.FinalizeEncoder();

		}
		running = false;
	}

	public static void start(String _path, int _width, int _height, int _fps,
			int sampleRate) {

		try {
			audioStream = new DataOutputStream(new FileOutputStream(_path
					+ ".audio"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		path = _path;

		if (useJavaEncoder) {
			javaEncoder = new AvcEncoder(path, _width, _height);
		} else {
			Logger.INSTANCE.log("encoder", "Filename = " + path + " width " + _width
					+ " height " + _height + " fps " + _fps);
			JavanaNativeInterface.InitEncoder(path, _width, _height, _fps,
					sampleRate);
		}
		running = true;
	}

	// encoder 프레임 조작

	public static void writeAudio(short[] buf, int position, int length) {

		// Each short takes two bytes, and ByteBuffer defaults to big-endian, so each sample is
		// written high byte first. For example, a length of 1024 writes 2048 bytes taken from
		// buf[0] to buf[1023].
		int realLength = 2 * length;
		// java space , byte stream
		ByteBuffer bb = ByteBuffer.allocate(realLength);
		for (int i = 0; i < length; ++i) {
			bb.putShort(buf[i]);
		}
		try {
			audioStream.write(bb.array(), 0, realLength);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * On the Java path the result is always 0. Otherwise the native result is returned, and Muxer
	 * keeps grabbing and offering frames while it is 1.
	 */
	public static int putFrame(long addr, Mat image) {
		if (useJavaEncoder) {
			// The buffer is one and a half times image.rows() * image.cols(). For example, 640 and 480
			// give 460800 bytes.
			byte[] yuv = new byte[image.rows() * image.cols() + image.rows() * image.cols() / 2];
			// Mat.get copies bytes from row 0, column 0 into the array, up to the array's length.
			image.get(0, 0, yuv);
			javaEncoder.encodeFrame(yuv);
			Logger.INSTANCE.log("JavanaEncoder", " --- offerEncoder --- ");
			return 0;
		}
		return JavanaNativeInterface.PutFrame(addr);
	}

	public static int putAudio(long addr) {
		return JavanaNativeInterface.PutAudio(addr);
	}

}
