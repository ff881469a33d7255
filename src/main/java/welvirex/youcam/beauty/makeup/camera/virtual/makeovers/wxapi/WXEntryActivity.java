/*
 * Exposes the inherited WXEntryActivity under this app's own wxapi package, adding or overriding
 * nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.wxapi;

public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {
}
