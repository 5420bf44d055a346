/*
 * Declares the JNI entry points into the native libraries: encoder and decoder control, frame
 * filters, and blend parameters. The static initializer runs on first use of the class. It loads
 * the OpenCV Java library, then one of two ffmpeg library pairs, choosing the NEON builds when
 * NativeTester reports NEON support. Image and sample arguments are native addresses, as Muxer
 * passes getNativeObjAddr of OpenCV Mats.
 */
package com.soltavex.javana.nativejni;

import com.soltavex.javana.util.Logger;

public class JavanaNativeInterface {
	static {
		System.loadLibrary("opencv_java3");
		Logger.INSTANCE.log("TAG", "Check NEON");
		if (new NativeTester().isNeon()) {
			Logger.INSTANCE.log(JavanaNativeInterface.class.getName(), "NEON");
			// In each branch the ffmpeg library loads before its JNI wrapper, in the same order
			// for both builds.
			System.loadLibrary("ffmpeg-neon");
			System.loadLibrary("ffmpeg-jni-neon");
		} else {
			Logger.INSTANCE.log(JavanaNativeInterface.class.getName(), "NO NEON");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffmpeg-jni");
		}
	}

	/**
	 * The empty body exists only so that a call forces the static initializer, and with it every
	 * library load, to run at a moment the caller chooses.
	 */
	public static void ensureLoaded() {
	}

	
	
	// Encoding
	public static native void InitEncoder(String path, int width, int height, int fps, int sampleRate);

	/**
	 * Encoder.putFrame returns this result unchanged. Muxer keeps offering new frames while it is
	 * 1.
	 */
	public static native int PutFrame(long add);

	/**
	 * Muxer passes the address of a Mat holding one mixed block of signed 16-bit samples, and
	 * keeps offering blocks while this returns 1.
	 */
	public static native int PutAudio(long samples);

	public static native void FinalizeEncoder();

	// Decoding
	public static native void InitDecoder(String path);

	/**
	 * Muxer passes an RGB frame Mat and its 1x1024 audio Mat, and stops once this returns -1.
	 */
	public static native int GrabFrame(long DestAdd1, long DestAdd2);

	public static native void FinalizeDecoder();

	// video filters
	public static native void SetNull(long SrcAdd, long DestAdd);

	public static native void AddTransparency(long SrcAdd1, long SrcAdd2,
			int alpha);

	/**
	 * The filters take their source addresses first and a single destination address last.
	 */
	public static native void SplitHorizontal(long SrcAdd1, long SrcAdd2,
			long DestAdd);

	public static native void SplitVertical(long SrcAdd1, long SrcAdd2,
			long DestAdd);

	public static native void SplitDiagonal(long SrcAdd1, long SrcAdd2,
			long DestAdd);

	public static native void SplitDiagonal2(long SrcAdd1, long SrcAdd2,
			long DestAdd);

	public static native void Negative(long SrcAdd, long DestAdd);

	public static native void SplitHorizontal1Vertical2(long SrcAdd1,
			long SrcAdd2, long SrcAdd3, long DestAdd);

	public static native void SplitHorizontal2Vertical1(long SrcAdd1,
			long SrcAdd2, long SrcAdd3, long DestAdd);

	public static native void SplitHorizontal3(long SrcAdd1, long SrcAdd2,
			long SrcAdd3, long DestAdd);

	public static native void SplitHorizontal4(long SrcAdd1, long SrcAdd2,
			long SrcAdd3, long SrcAdd4, long DestAdd);

	public static native void SplitVertical1Horizontal2(long SrcAdd1,
			long SrcAdd2, long SrcAdd3, long DestAdd);

	public static native void SplitVertical2Horizontal1(long SrcAdd1,
			long SrcAdd2, long SrcAdd3, long DestAdd);

	public static native void SplitVertical3(long SrcAdd1, long SrcAdd2,
			long SrcAdd3, long DestAdd);

	public static native void SplitVertical4(long SrcAdd1, long SrcAdd2,
			long SrcAdd3, long SrcAdd4, long DestAdd);

	public static native void SplitSquare4(long SrcAdd1, long SrcAdd2,
			long SrcAdd3, long SrcAdd4, long DestAdd);

	public static native void SetBlendMedian(float val);
	public static native void SetBlendThreshold(int val);
	public static native float GetBlendMedianTripleLinear(int outIndex);
	public static native float GetBlendMedianTripleNonLinear(int outIndex);
	public static native void SetBlendMedianTripleNonLinear(float logBase, int totalOut);
	public static native void SetBlendMedianTripleLinear(float logBase, int totalOut);
	public static native float GetBlendMedianQuadNonLinear(int outIndex);
	public static native void SetBlendMedianQuadNonLinear(float logBase, int totalOut);
    public static native void ResetState();
}
