// Stand-in for the maker's com.pf.common.gl.GLInfo (the GPU's limits): there is no GPU here, so the texture size
// is the one every OpenGL ES 2 phone GPU supports.
package com.pf.common.gl;

public final class GLInfo {
    public static int maxTextureSize = 2048;

    private GLInfo() {
    }
}
