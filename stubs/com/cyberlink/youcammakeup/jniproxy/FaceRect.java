// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.FaceRect: a face's bounds
// in image pixels.
package com.cyberlink.youcammakeup.jniproxy;

public class FaceRect {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public FaceRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public FaceRect(FaceRect other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
