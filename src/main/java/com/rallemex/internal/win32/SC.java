/*
 * Declares static native methods whose code lives in the native library named "sted". The static
 * initializer loads that library when the class is first initialized, so none of these methods can
 * run before it is loaded.
 */
package com.rallemex.internal.win32;

public class SC { 
	
    static {	
    	// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
    	// fails to initialize.
    	System.loadLibrary("sted");
    }
    
    public static native int RGB(int red, int green, int blue);	
    public static native int invoke(int fn, int ptr, int message, int wParam, int lParam);
    public static native int invoke(int fn, int ptr, int message, int wParam, byte[] lParam);
    public static native int invokeGet(int fn, int ptr, int message, int wParam, byte[] buffer);
    public static native int invoke(int fn, int ptr, int message, byte[] wParam, byte[] lParam);
    public static native int getNotification(int lParam, int[] buf, int size);
    public static native int getText(int fn, int ptr, int startPos, int endPos, byte[] buffer, int size);
    /**
     * createRangeToFormat, setFormatRange and deleteRangeToFormat all take rangeId as their first
     * argument, which ties their calls together.
     */
    public static native int createRangeToFormat(int rangeId, int hdc, int hdcTarget, int x,int y, int width, int height, int start, int end);
    public static native void setFormatRange(int rangeId, int hwnd, int bReflect);
    public static native void deleteRangeToFormat(int rangeId);
    
}
