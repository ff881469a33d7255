/*
 * Listener type for ad calls, adding nothing to AdParams.AdCallback.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad;

public interface AdListener2 extends AdParams.AdCallback {
}
