// Stand-in for the maker's com.pf.ymk.template.TemplateConsts: template constants (pattern positions,
// locales, versions) and the helpers that copy template intensities and alphas onto colors.
package com.pf.ymk.template;

import java.util.List;

import com.pf.ymk.model.YMKPrimitiveData;

public final class TemplateConsts {
    private TemplateConsts() {
    }

    /** Parses an integer template/database version such as "54900"; 0 when it is not a number. */
    public static int parseVersion(String version) {
        try {
            return Integer.parseInt(version.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Parses a dotted template version such as "38.0"; 0 when it is not a number. */
    public static float toVersion(String version) {
        try {
            return Float.parseFloat(version.trim());
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /** Positions of a face contour pattern, as bit flags that combine. */
    public enum PatternPosition {
        CONTOUR(1), HIGHLIGHT(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int combine(PatternPosition... positions) {
            int value = 0;
            for (PatternPosition p : positions) {
                value |= p.value;
            }
            return value;
        }
    }

    /** The locales template names are given in. */
    public enum LocaleEnum {
        def, enu, cht, chs, jpn, kor, deu, esp, fra, ita, plk, ptb, ptg, prt, rus, nld, idn, mys, tha, tur, fas
    }

    public static final class IntensityHelper {
        private IntensityHelper() {
        }

        /** Sets colors[i].intensity = intensities[offset + i] where both exist. */
        public static void applyIntensities(List<? extends YMKPrimitiveData.Color> colors, List<Integer> intensities, int offset) {
            if (colors == null || intensities == null) {
                return;
            }
            for (int i = 0; i < colors.size() && offset + i < intensities.size(); i++) {
                colors.get(i).setIntensity(intensities.get(offset + i));
            }
        }
    }

    public static final class AlphaHelper {
        private AlphaHelper() {
        }

        /** Sets colors[i].alpha = alphas[offset + i] where both exist. */
        public static void applyAlphas(List<? extends YMKPrimitiveData.Color> colors, List<Integer> alphas, int offset) {
            if (colors == null || alphas == null) {
                return;
            }
            for (int i = 0; i < colors.size() && offset + i < alphas.size(); i++) {
                colors.get(i).setAlpha(alphas.get(offset + i));
            }
        }
    }
}
