/*
 * Records actions on the photo-edit page. Two static fields hold the photo's source and the page
 * type, and setSource and setPageType change them. Every event built afterwards copies their names
 * into its parameters. flush puts both back to NATURAL and MAKEUP, so calling it when a session
 * ends keeps that session's values out of the next one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * An action on the photo-edit page, with the page type and where the photo came from; flush sets
 * both back when the edit session ends.
 */
public class YMKSavingPageEvent extends FlurryEvent {
    /**
     * Shared by all events until it is changed; for example, after setSource(LIVE_CAM) each event
     * reports "livecam" until flush runs.
     */
    private static volatile Source source = Source.NATURAL;
    private static volatile PageType pageType = PageType.MAKEUP;

    public enum Operation {
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        FINE_TUNE("fine_tune"),
        HELP("help"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        NATURAL("natural"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam"),
        RESULT_PAGE_LIB("result_page_lib");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup");

        final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    public YMKSavingPageEvent(Operation operation) {
        super("YMK_Saving_Page", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("source", source.name);
        params.put("page_type", pageType.name);
        addCommonParams(params);
    }

    public static void setSource(Source value) {
        source = value;
    }

    /**
     * PageType has only MAKEUP, so this can only set the same value that flush restores.
     */
    public static void setPageType(PageType value) {
        pageType = value;
    }

    public static void flush() {
        source = Source.NATURAL;
        pageType = PageType.MAKEUP;
    }
}
