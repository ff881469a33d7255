/*
 * Hands out cached banners of one ad unit one at a time, cycling from a starting offset and
 * skipping banners whose image file is not yet on disk.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner;

import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;

import org.apache.commons.io.FilenameUtils;

public class RotatingBanner extends BannerPrototype {
    private final String folderName ;
    private int index, count ;
    public final String adUnit ;
    public RotatingBanner(BannerUtils.BannerAdUnitType adUnitType, int offset) {
        super(adUnitType);
        folderName = BannerUtils.getBannerControlDir();

        adUnit = adUnitType.getType();
        index = offset ;
    }
    @Override
    public BannerResponse fetchResponse() {
        return BannerPreferences.getResult(adUnit);
    }
    /**
     * Returns the next banner, starting at the current index, whose image is already
     * downloaded, or null if there is none.
     */
    public BannerItem fetchBanners() {
        try {
            int tries = 0 ;
            List<BannerGroup.BannerItem> list = getBanners();
            // When no banners exist, getBanners returns null, this call throws, and the catch
            // below returns null.
            count = list.size() ;

            BannerGroup.BannerItem rawBanner = null ;


            for (; tries < count; tries++) {
                rawBanner = list.get(index % count) ;

                String imageDir = folderName + rawBanner.getTitle();
                String[] fileNames = new File(imageDir).list(RotatingBanner::isBannerFile);

                // The index advances for every banner examined, including skipped ones, so it
                // already points past the returned banner.
                index++;

                if (!CollectionUtils.isEmpty(fileNames)) {
                    break ;
                }
            }

            // The loop breaks before tries is incremented, so tries equals count only when no
            // banner had an image.
            if (tries == count) {
                return null ;
            }

            // Since index is already one past the chosen banner, this gives its 1-based position:
            // with count 3 and index 2, item 2 is chosen, index becomes 3, 3 % 3 is 0, and the
            // position reported is 3.
            return buildBannerItem(rawBanner, (index % count) == 0 ? count : (index % count), count) ;
        } catch (Exception e) {
            return null ;
        }
    }
    private static boolean isBannerFile(File file, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }
    public int getIndex() {
        return index ;
    }
    public void setIndex(int index) {
        this.index = index ;
    }
    /**
     * Does nothing until fetchBanners has set count; then it moves the start index to the current
     * time modulo count.
     */
    public void rotate() {
        if (count == 0) {
            return ;
        }

        index = (int) (System.currentTimeMillis() % count);
    }
}
