/*
 * Maps a deep-link type string to a makeup mode: "Look" in any letter case gives LOOKS, and any
 * other value goes through BeautyMode.valueOfDeepLinkType.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeParser {
    public static MakeupMode parseMakeupMode(String type) {
        return type.equalsIgnoreCase("Look") ? MakeupMode.LOOKS : BeautyMode.valueOfDeepLinkType(type).getMakeupMode();
    }
}
