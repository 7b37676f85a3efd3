/*
 * Loads the NightShiftLib native library when the class initializes and exposes three native
 * int-returning methods through a lazily created single instance.
 */
package com.garvora.nightshift.utils;

public class NightShiftLib {
    // 用来加载动态库
    static {
        System.loadLibrary("NightShiftLib");
    }

    private static NightShiftLib instance;

    private NightShiftLib(){}

    public static NightShiftLib getInstance() {
        if(instance == null) {
            instance = new NightShiftLib();
        }
        return instance;
    }

    public native int getFullFlag(int index);
    public native int getAPartFlag();
    public native int getEnableCode();

}
