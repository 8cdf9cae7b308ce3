/*
 * Stand-in for the GL context that GLSurfaceView would hand its renderer: a GL10 that names
 * itself in glGetString and draws nothing. There is no surface under Robolectric.
 */
package com.dalrovel.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
    private StandInGL() {}

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGetString")) {
                        return (Integer) args[0] == GL10.GL_RENDERER ? "Stand-in renderer" : "OpenGL ES 2.0 (stand-in)";
                    }
                    // Unlike real GL, glGetError throws NullPointerException here.
                    return null;
                });
    }
}
