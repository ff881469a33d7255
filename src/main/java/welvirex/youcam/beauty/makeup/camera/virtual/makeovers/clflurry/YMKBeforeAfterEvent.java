package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The before/after collage page: shown, a page of it viewed, or one of its buttons, with whether
 * the user swiped between the pages.
 */
public class YMKBeforeAfterEvent extends FlurryEvent {
    private static volatile boolean swiped;

    public enum Operation {
        SHOW("show"),
        PAGE("page"),
        BACK("back"),
        HOME("home"),
        SAVE("save"),
        SHARE("share"),
        PRINT("print"),
        GET_QR_CODE("get_qr_code");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static void setSwiped(boolean isSwiped) {
        swiped = isSwiped;
    }

    /** A button, with its detail (the page, the share target or the saved kind). */
    public YMKBeforeAfterEvent(Operation operation, String detail) {
        super("YMK_Before_After", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("detail", detail);
        params.put("swipe", yesNo(swiped));
        addCommonParams(params);
    }

    /** A page of the collage was viewed. */
    public YMKBeforeAfterEvent(String pageType) {
        this(Operation.PAGE, pageType);
    }
}
