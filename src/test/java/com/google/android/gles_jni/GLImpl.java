package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's GL10 binding, with the test EGLContext: the platform's GLImpl binds
 * native code when it loads, and EGL10's constants make contexts that hold one. This one draws
 * nothing.
 */
public class GLImpl implements GL {
}
