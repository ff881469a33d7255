package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/** The download categories of makeup items; a category's id is its position here plus one. */
public enum CategoryType {
    LOOKS, NATURAL_LOOKS, COSTUME_LOOKS, EYE_SHADOWS, EYE_LINES, EYE_LASHES, WIGS, FACE_PAINT,
    EYE_WEAR, HAIR_BAND, NECKLACE, EARRINGS, HAT, COLLAGES, EFFECTS;

    public static long toCategoryId(CategoryType type) {
        return type.ordinal() + 1;
    }

    /** The category's name as the server and the download records key it. */
    public static String toKey(CategoryType type) {
        return type.name().toLowerCase(Locale.US);
    }

    public static String getDownloadFolder(CategoryType type) {
        return DownloadFolderHelper.getDownloadFolder() + "/" + toKey(type);
    }
}
