/*
 * Extends the fling callbacks with a cancel notification and an enabled check.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;

public interface GestureStateListener extends FlingGestureListener {
    void onCancel();

    boolean isEnabled();
}
