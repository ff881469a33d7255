package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting;

import com.pf.common.android.DeviceUtils;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;

/**
 * The size that edited photos are worked on and saved at: the longest side in pixels, limited by
 * the device's memory and its largest GPU texture. Smart HD keeps the largest the GPU takes.
 */
public enum PhotoQuality {
    SMART_HD(R.string.setting_photo_quality_smart_hd, Integer.MAX_VALUE),
    ULTRA_HIGH(R.string.setting_photo_quality_ultra_high, 3264),
    HIGH(R.string.setting_photo_quality_high, 2048),
    NORMAL(R.string.setting_photo_quality_normal, 1024);

    /** The longest side that the device's memory allows, by its total RAM. */
    public enum MemoryCriteria {
        LOW(2048), MEDIUM(3264), HIGH(Integer.MAX_VALUE);

        private final int maxLength;

        MemoryCriteria(int maxLength) {
            this.maxLength = maxLength;
        }

        public static MemoryCriteria getCurrent() {
            final Integer memoryKb = DeviceUtils.getTotalRamKb();
            if (memoryKb == null || memoryKb <= 1153024) {
                return LOW;
            }
            return memoryKb <= 3 * 512 * 1024 ? MEDIUM : HIGH;
        }
    }

    /** Used until the launcher has read the GPU's limit. */
    private static final int DEFAULT_MAX_TEXTURE_LENGTH = 2048;

    private final int titleResId;
    private final int maxLength;

    PhotoQuality(int titleResId, int maxLength) {
        this.titleResId = titleResId;
        this.maxLength = maxLength;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /** The qualities the settings offer, Smart HD first. */
    public static List<PhotoQuality> getQualities() {
        return Arrays.asList(values());
    }

    /** The largest texture the GPU takes, as the launcher stored it. */
    public static int getMaxTextureLength() {
        final int length = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        return length > 0 ? length : DEFAULT_MAX_TEXTURE_LENGTH;
    }

    /** The longest side of a photo of this quality on this device. */
    public static Integer getOutputSize(PhotoQuality quality) {
        return Math.min(quality.maxLength, Math.min(MemoryCriteria.getCurrent().maxLength, getMaxTextureLength()));
    }

    /** True when the image is smaller than the chosen quality gives on this device. */
    public static boolean isLowQuality(long imageId) {
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(imageId);
        if (buffer == null) {
            return false;
        }
        try {
            return Math.max(buffer.getWidth(), buffer.getHeight()) < getOutputSize(PreferenceHelper.getPhotoQuality());
        } finally {
            buffer.unlock();
        }
    }
}
