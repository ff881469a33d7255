// Stand-in for the maker's com.pf.ymk.venus.ShadeNeighborResult: the shade finder's neighbor shades
// (index into the given colors and color distance of each), filled in by the Venus model.
package com.pf.ymk.venus;

public class ShadeNeighborResult {
    public int cooler_item_index = -1;
    public float cooler_item_delta_e = Float.MAX_VALUE;
    public int warmer_item_index = -1;
    public float warmer_item_delta_e = Float.MAX_VALUE;
    public int lighter_item_index = -1;
    public float lighter_item_delta_e = Float.MAX_VALUE;
    public int darker_item_index = -1;
    public float darker_item_delta_e = Float.MAX_VALUE;

    @Override
    public String toString() {
        return "cooler=" + cooler_item_index + " warmer=" + warmer_item_index + " lighter=" + lighter_item_index
                + " darker=" + darker_item_index;
    }
}
