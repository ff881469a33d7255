// Stand-in for the maker's com.pf.common.gl.GLInfo.
package com.pf.common.gl;

public class GLInfo {
}
