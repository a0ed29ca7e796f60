// Stand-in for the phone's EGL driver: Robolectric loads javax.microedition.khronos.egl outside its
// sandbox, so android-all's native EGL classes cannot run on this machine. This one compiles into
// target/classes, ahead of android-all. It has no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
