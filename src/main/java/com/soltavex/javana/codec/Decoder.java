/*
 * Process-wide switch around the native decoder. open initialises it for a path and sets ready,
 * grabFrame hands destination addresses to the native grab, and release clears ready and
 * finalises.
 */
package com.soltavex.javana.codec;

import com.soltavex.javana.nativejni.JavanaNativeInterface;

public class Decoder {

	private static boolean ready ;
	private static String path;
	//ecoder 제어 flag
	public static void release(){
		ready = false;
		JavanaNativeInterface.FinalizeDecoder();
	}
	
	public static boolean isReady(){
		return ready;
	}
	
	public static void open(String _path){
		path = _path;
		JavanaNativeInterface.InitDecoder(path);
		ready = true;
	}
	
	
	//decoder 프레임 조작 
	
	public static synchronized int grabFrame(long frameAddr, long audioAddr){
		// Synchronized on the class, so only one thread is inside the native grab at a time.
		return JavanaNativeInterface.GrabFrame(frameAddr, audioAddr);
	}
	
}
