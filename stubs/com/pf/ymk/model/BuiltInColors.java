// Stand-in for the maker's com.pf.ymk.model.BuiltInColors: the built-in color list the server hands out.
package com.pf.ymk.model;

public final class BuiltInColors {
    private static volatile String colors = "";

    private BuiltInColors() {
    }

    public static void setColors(String value) {
        colors = value == null ? "" : value;
    }
}
