package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

/**
 * The brand's extras for its looks in consultation mode: a how-to page, a free gift or a shopping
 * cart button per look, as the brand setting lists them.
 */
public final class ConsultationLookHowToUnit {

    /** The button a look shows. */
    public enum LookButtonType {
        HOW_TO, FREE_GIFT, SHOPPING_CART, NONE
    }

    /** Told when a look is picked, with its guid. */
    public interface ActivationListener {
        void onItemActivated(String guid);
    }

    /** One look's extra: its button and the page it opens. */
    public static final class LookHowTo {
        String type = LookButtonType.HOW_TO.name();
        String url = "";
    }

    private ConsultationLookHowToUnit() {
    }

    public static boolean hasHowTo(String guid) {
        return guid != null && ConsultationModeUnit.getConsultationItem().getLookHowTos().containsKey(guid);
    }

    /** A look whose how-to has a page to open. */
    public static boolean isHowToVisible(String guid) {
        return hasHowTo(guid) && !TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getLookHowTos().get(guid).url);
    }

    public static LookButtonType getHowToInfo(String guid) {
        if (!hasHowTo(guid)) {
            return LookButtonType.NONE;
        }
        try {
            return LookButtonType.valueOf(ConsultationModeUnit.getConsultationItem().getLookHowTos().get(guid).type);
        } catch (RuntimeException e) {
            return LookButtonType.NONE;
        }
    }
}
