/*
 * Shows shade results in a RecyclerView. Each row is a plain TextView built in code, filled with
 * the shade's colour and labelled with its palette id, hex colour and distance. The adapter keeps
 * the caller's list itself rather than a copy, so later changes to that list show only after the
 * caller notifies the adapter. ShadeItemDecoration adds the spacing between rows.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** The shade-group finder page's list: one row per found shade, in its colour, with its palette and distance. */
public class ShadeAdapter extends RecyclerView.Adapter<ShadeAdapter.ShadeHolder> {
    private final Context context;
    private final List<ShadeResult> shades;

    public ShadeAdapter(Context context, List<ShadeResult> shades) {
        this.context = context;
        this.shades = shades;
    }

    @Override
    public ShadeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(24, 24, 24, 24);
        return new ShadeHolder(view);
    }

    @Override
    public void onBindViewHolder(ShadeHolder holder, int position) {
        ShadeResult shade = shades.get(position);
        // Sets the alpha byte to full so the background is always opaque, even when the stored
        // colour carries no alpha: 0x00C08070 becomes 0xFFC08070.
        int color = shade.color | Color.BLACK;
        TextView view = (TextView) holder.itemView;
        view.setBackgroundColor(color);
        // Dark text on light shades, light text on dark ones, so the row stays readable.
        view.setTextColor(Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000 ? Color.BLACK : Color.WHITE);
        // Only the low 24 bits go into the hex text, so alpha never shows, and the distance is
        // rounded to two decimals; palette p1, colour 0xFFC08070 and distance 3.14159 give "p1
        // #C08070  3.14".
        view.setText(String.format(Locale.US, "%s  #%06X  %.2f", shade.paletteId, shade.color & 0xFFFFFF, shade.distance));
    }

    @Override
    public int getItemCount() {
        return shades.size();
    }

    static class ShadeHolder extends RecyclerView.ViewHolder {
        ShadeHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ShadeResult {
        final String paletteId;
        final int color;
        final float distance;

        public ShadeResult(String paletteId, int color, float distance) {
            this.paletteId = paletteId;
            this.color = color;
            this.distance = distance;
        }
    }

    /** A gap below each row. */
    public static class ShadeItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The value is in raw pixels, not dp, and it applies below every row, the last one
            // included.
            outRect.bottom = 4;
        }
    }
}
