/*
 * Holds five lookup tables, each indexed by a BeautyMode ordinal, that turn a mode into a small
 * case number a switch can branch on. A mode not listed in a table keeps the int default 0. All
 * five arrays are filled once in the static initializer and are never written afterwards.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.ymk.model.BeautyMode;

public final class BeautyModeSwitchMap
{
    /**
     * Sized from values().length so every ordinal is a valid index. In this table LIP_STICK reads
     * 1, BLUSH 2 and EYE_SHADOW 3.
     */
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode = new int[BeautyMode.values().length];
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$$;

    static
    {
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.BLUSH.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        // The other four tables are built here, not at their declaration. This one and the last
        // two swap the first two cases: BLUSH reads 1 and LIP_STICK 2.
        $SwitchMap$com$pf$ymk$model$BeautyMode$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$ = new int[BeautyMode.values().length];
        // Only LIP_STICK gets a case in this table, so any other mode reads 0.
        $SwitchMap$com$pf$ymk$model$BeautyMode$$[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
    }
}
