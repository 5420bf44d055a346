/*
 * Combines a decoded video with a mix of raw audio sources into a new encoded file. prepare must
 * run before mux, because it opens a reader per source path and creates the 1x1024 signed 16-bit
 * buffer that readFrame hands to the decoder. mux closes any open static Decoder and Encoder and
 * reopens them on the input and output paths. It then loops: grab an RGB frame, convert it to
 * YV12, offer it to the encoder, sum one 1024-sample block from every source and offer that, until
 * the grab reports -1.
 */
package com.soltavex.javana.codec;

import com.soltavex.javana.util.Logger;
import com.soltavex.javana.io.AudioRecorder;
import com.soltavex.javana.io.RawAudioReader;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.imgproc.Imgproc;

public class Muxer {

	private String inputPath, outputPath;
	private int width, height, fps;
	private String[] sourcePaths;

	private RawAudioReader[] sources = null;
	
	private Mat audioMat = null;

	public Muxer(String _inputPath, String[] _sourcePaths, String _outputPath,
			int _width, int _height, int _fps) {
		this.inputPath = _inputPath;
		this.sourcePaths = _sourcePaths;
		this.outputPath = _outputPath;
		this.height = _height;
		this.width = _width;
		this.fps = _fps;

	}

	/**
	 * Returns 0 without a grab when the decoder is not open. Otherwise it returns the native
	 * status, where mux treats -1 as end of input.
	 */
	public int readFrame(long addr) {
		if (!Decoder.isReady()) {
			return 0;
		}
		return Decoder.grabFrame(addr, audioMat.getNativeObjAddr());
	}

	public void prepare() {
		sources = new RawAudioReader[sourcePaths.length];
		int i = 0;
		for (String s : sourcePaths) {
			sources[i] = new RawAudioReader(s);
			i++;
		}
		audioMat = new Mat(1, 1024, CvType.CV_16SC1);

	}

	public void mux() {
		Logger.INSTANCE.log("JavanaMuxer", "Mux 1");

		Mat rgbFrame = new Mat(height, width, CvType.CV_8UC3);
		Mat yuvFrame = new Mat();

		Mat samples[] = new Mat[sources.length];
		Mat sample = new Mat();

		Logger.INSTANCE.log("JavanaMuxer", "Mux 2");

		// Decoder and Encoder are static and shared, so a session left open by earlier use is
		// closed before both are reopened.
		if (Decoder.isReady()) {
			Decoder.release();
		}
		Logger.INSTANCE.log("JavanaMuxer", "Mux 3");

		if (Encoder.isRunning()) {
			Encoder.finish();
		}

		Logger.INSTANCE.log("JavanaMuxer", "Mux 4");

		Decoder.open(inputPath);

		Logger.INSTANCE.log("JavanaMuxer", "Mux 5");

		Encoder.start(outputPath, width, height, fps,
				AudioRecorder.sampleRate);

		Logger.INSTANCE.log("JavanaMuxer", "Mux 6");

		boolean finish = false;
		int status;
		while (!finish) {
			
			try {
				if (!Encoder.isRunning()) {
					continue;
				}

				Logger.INSTANCE.log("JavanaMuxer", "Mux 7");
			
				status = readFrame(rgbFrame.getNativeObjAddr());

				Logger.INSTANCE.log("JavanaMuxer", "Mux 8");
				
				// YV12 output is one 8-bit channel with 3/2 as many rows. For example, a 480x640
				// RGB frame becomes 720x640.
				Imgproc.cvtColor(rgbFrame, yuvFrame, Imgproc.COLOR_RGB2YUV_YV12);

				Logger.INSTANCE.log("JavanaMuxer", "Mux 9");
	
				// The YUV Mat's address goes to the native encoder, and the RGB Mat is used on the
				// Java path. While the result is 1, another frame is grabbed, converted and
				// offered.
				while (Encoder.putFrame(yuvFrame.getNativeObjAddr(), rgbFrame) == 1
						) {
			
					status = readFrame(rgbFrame.getNativeObjAddr());
					Imgproc.cvtColor(rgbFrame, yuvFrame,
							Imgproc.COLOR_RGB2YUV_YV12);
				}
			
				Logger.INSTANCE.log("JavanaMuxer", "Mux 10");

				// sample is the sum of every source's block. Each block is 1024 samples, the same
				// width as audioMat.
				for (int i = 0; i < sources.length; ++i) {
					samples[i] = sources[i].readSamples(1024);
					if (i > 0) {
						// Core.add saturates signed 16-bit sums instead of wrapping, so 30000 plus
						// 10000 becomes 32767. With no sources, sample stays an empty Mat.
						Core.add(samples[i], sample, sample);
					} else samples[i].copyTo(sample);
				}


				Logger.INSTANCE.log("JavanaMuxer", "Mux 11");
	
				
				// As with video, while the encoder returns 1, a fresh block is read from each
				// source, mixed, and offered again.
				while (Encoder.putAudio(sample.getNativeObjAddr()) == 1
						) {
					for (int i = 0; i < sources.length; ++i) {

						samples[i] = sources[i].readSamples(1024);
						if (i > 0)
							Core.add(samples[i], sample, sample);
						else samples[i].copyTo(sample);
					}

				}
	
				Logger.INSTANCE.log("JavanaMuxer", "Mux 12");
				
				// status is the result of the last frame grabbed, including frames grabbed in the
				// retry loop. On -1, this pass's audio is still written before the loop stops.
				if (status == -1) {
					finish = true;
					Logger.INSTANCE.log("JavanaMuxer", "Put Finish");
				}
			} catch (Exception e) {
				Logger.INSTANCE.log("JavanaMuxer", "Put Error e = " + e.getMessage());
			}
		}

	}

	/**
	 * Each side is closed only if it is still open, so this can be called whether or not mux ran
	 * or finished.
	 */
	public void release() {
		if (Decoder.isReady()) {
			Decoder.release();
		}
		if (Encoder.isRunning()) {
			Encoder.finish();
		}
	}

}
