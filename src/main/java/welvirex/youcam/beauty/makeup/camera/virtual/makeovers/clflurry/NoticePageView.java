/*
 * Sends the YMK_PageView_Notice event with no parameters of its own.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

public class NoticePageView extends FlurryEvent {

    public NoticePageView() {

        super("YMK_PageView_Notice");
    }
}
