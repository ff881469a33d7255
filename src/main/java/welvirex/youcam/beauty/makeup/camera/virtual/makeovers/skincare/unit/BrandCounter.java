/*
 * Tallies skin care brands by id in a map the caller owns. Each hit replaces the entry with a new
 * immutable counter one higher, and the name stays as it was when that id was first seen.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import java.util.Map;

public class BrandCounter {
    private final String name;
    private final int count;

    public BrandCounter(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Brands with an empty id are skipped. Example: two calls with the same id "a" leave one entry
     * with count 2.
     */
    public static void countBrand(Map<String, BrandCounter> brandCounts, SkinCareBrand brand) {
        if (!brand.getId().isEmpty()) {
            String id = brand.getId();
            BrandCounter counter = brandCounts.get(id);
            if (counter != null) {
                brandCounts.put(id, new BrandCounter(counter.getName(), counter.getCount() + 1));
            } else {
                brandCounts.put(id, new BrandCounter(brand.getName(), 1));
            }
        }
    }
}
