/*
 * Drives a two-page color-picker panel held in one ViewFlipper. The basic page has a color wheel,
 * RGB number pickers, a brightness bar, a pattern spinner and shimmer and intensity pickers; the
 * advanced page has CMYK, HSV, shimmer, gloss and brow bars. The doubles red, green, blue and
 * brightness form one color model. Edits from the wheel, RGB pickers, brightness bar and CMYK and
 * HSV bars all pass through setRgb, which reports the color to the ColorChangeListener; each
 * handler then refreshes the other color controls but not the one being moved. setPage and
 * applyPage re-sync the shown page from the model, while shimmer, brow and pattern controls report
 * to their own listeners.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ColorUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget.NumberPickerListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

public class ColorPickerAdjuster {
    /**
     * Read once when the class loads; it decides whether the test buttons are wired and what flags
     * Pattern2.EMPTY carries.
     */
    private static final boolean debugMode = AppContext.isDebugMode();

    private final Activity activity;
    private final View rootView;
    private final ViewFlipper pageFlipper;

    private final ColorWheelView colorWheel;
    private final ScrollableNumberPicker redPicker;
    private final ScrollableNumberPicker greenPicker;
    private final ScrollableNumberPicker bluePicker;
    private final Spinner patternSpinner;
    private final ScrollableNumberPicker shimmerPicker;
    private final ScrollableNumberPicker intensityPicker;
    private final SeekBar brightnessBar;

    private final SeekBar cyanBar;
    private final SeekBar magentaBar;
    private final SeekBar yellowBar;
    private final SeekBar blackBar;
    private final SeekBar shimmerIntensityBar;
    private final SeekBar shimmerGranularityBar;
    private final SeekBar shimmerDensityBar;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar glossBar;
    private final SeekBar shimmerRBar;
    private final SeekBar shimmerGBar;
    private final SeekBar shimmerBBar;
    private final SeekBar browArchBar;
    private final SeekBar browThicknessBar;
    private final SeekBar browDefinitionBar;
    private final SeekBar browHeadBar;
    private final SeekBar browTailBar;

    private final View glossGroup;
    private final ViewGroupUtils shimmerGroup;
    private final ViewGroupUtils shimmerDetailGroup;

    private final ViewGroupUtils browGroup;

    /**
     * Created in the constructor and never reassigned, so setDataEditor and getDataEditor can
     * reach it at any time after construction.
     */
    private final DataEditPanel dataEditPanel;

    // current color components and their maximum
    private double red;
    private double green;
    private double blue;
    /**
     * Tracks the largest component and scales wheel colors in scaleComponent, so the wheel changes
     * hue while the brightness bar's level is kept.
     */
    private double brightness;

    /**
     * Shared by all three RGB pickers; whichever picker moves, the color is rebuilt from all three
     * current values.
     */
    private final NumberPickerListener rgbPickerListener = new NumberPickerListener() {
        @Override
        public void onValueChanged(int value, boolean fromUser) {
            // Only user input is handled; the pickers are the source here, so they are not
            // re-synced, but the brightness bar's style and position and the wheel are.
            if (fromUser) {
                setRgbInt(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());
                updateBrightnessBar();
                syncBrightnessBar();
                updateColorWheel();
            }
        }

        @Override
        public void onTrackingEnd() {
            colorListener.onPickerEnd();
        }
    };

    /**
     * Scales the color captured at touch start instead of the live color, so repeated drag steps
     * do not compound rounding.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        private double startRed, startGreen, startBlue;
        private double startMax;
        // True when the drag started on a gray, including black, where every component is equal.
        boolean grayScale;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A gray start, including black with startMax 0, would give a ratio that is not
                // finite, so the bar value is used directly for all three components.
                if (grayScale) {
                    setRgbInt(progress, progress, progress);
                    updateBrightnessBar();
                } else {
                    // E.g. start (200, 100, 50), startMax 200, dragged to 100: ratio 0.5 gives
                    // (100, 50, 25), keeping the hue.
                    double ratio = progress / startMax;
                    setRgb(startRed * ratio, startGreen * ratio, startBlue * ratio);
                    updateBrightnessBar();
                }
                // setRgb recomputes brightness as the largest component, a double that can drift
                // from the bar value; assigning afterwards pins it to the exact integer progress.
                brightness = progress; // right after setRgb()

                syncBasicPickers();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startRed = red;
            startGreen = green;
            startBlue = blue;

            // Snapshot of the color at touch start; onProgressChanged always scales from these
            // values.
            grayScale = red == green && green == blue;
            startMax = maxOf(red, green, blue);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The wheel is only updated when the drag ends, not on every step.
            updateColorWheel();
            colorListener.onPickerEnd();
        }
    };

    /**
     * NO_OP defaults let any handler, including setRgb in the constructor, report before a caller
     * installs a real listener.
     */
    private ColorChangeListener colorListener = ColorChangeListener.NO_OP;
    private PatternChangeListener patternListener = PatternChangeListener.NO_OP;
    private ShimmerValuesListener shimmerListener = ShimmerValuesListener.NO_OP;
    private BrowValuesListener browListener = BrowValuesListener.NO_OP;

    private List<Pattern2> patterns = Collections.emptyList();
    /**
     * -1 until setPatterns runs; used to ignore spinner callbacks for the position that is already
     * selected.
     */
    private int selectedPatternIndex = -1;

    /**
     * Expects the activity's layout to contain the colorPickerAdjuster view; every later lookup is
     * done inside that root.
     */
    ColorPickerAdjuster(Activity activity) {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    private ColorPickerAdjuster(Activity activity, final View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // findView uses rootView, so rootView must be assigned before any lookup.
        pageFlipper = findView(R.id.cpAdjusterViewFlipper);

        // The test buttons are shown and wired only in debug mode; otherwise they stay as the
        // layout defines them.
        if (debugMode) {
            findView(R.id.cpTestButtons).setVisibility(View.VISIBLE);
            findView(R.id.cpTestSwitch).setOnClickListener(this::onTestSwitchClick);
            findView(R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicButtonsClick);
            findView(R.id.cpTestShimmers).setOnClickListener(this::onTestShimmersClick);
            findView(R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClick);
        }
        findView(R.id.cpSwitchButton).setOnClickListener(this::onSwitchButtonClick);
        colorWheel = findView(R.id.cpBasicColorWheel);
        colorWheel.setOnColorChangeListener(this::onWheelChanged);

        redPicker = findView(R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);

        redPicker.setListener(rgbPickerListener);
        greenPicker.setListener(rgbPickerListener);
        bluePicker.setListener(rgbPickerListener);

        patternSpinner = findView(R.id.cpBasicPatternSpinner);

        shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        shimmerPicker.setListener(new NumberPickerListener() {
            @Override
            public void onValueChanged(int value, boolean fromUser) {
                // Reports the color with the intensity picker's value; the shimmer value itself is
                // not passed and is read through getShimmer.
                colorListener.onColorChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onTrackingEnd() {
                colorListener.onPickerEnd();
            }
        });

        intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
        intensityPicker.setListener(new NumberPickerListener() {
            @Override
            public void onValueChanged(int value, boolean fromUser) {
                // Reports on every change, including changes not made by the user.
                colorListener.onColorChanged(red, green, blue, value);
            }

            @Override
            public void onTrackingEnd() {
                colorListener.onPickerEnd();
            }
        });

        brightnessBar = findView(R.id.cpBasicBrightnessSeekBar);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

        cyanBar = findView(R.id.cpAdvancedCyanSeekBar);
        magentaBar = findView(R.id.cpAdvancedMagentaSeekBar);
        yellowBar = findView(R.id.cpAdvancedYellowSeekBar);
        blackBar = findView(R.id.cpAdvancedBlackSeekBar);
        shimmerIntensityBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularityBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensityBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);
        hueBar = findView(R.id.cpAdvancedHueSeekBar);
        saturationBar = findView(R.id.cpAdvancedSaturationSeekBar);
        valueBar = findView(R.id.cpAdvancedValueSeekBar);
        glossBar = findView(R.id.cpAdvancedGlossSeekBar);
        shimmerRBar = findView(R.id.cpAdvancedShimmerRSeekBar);
        shimmerGBar = findView(R.id.cpAdvancedShimmerGSeekBar);
        shimmerBBar = findView(R.id.cpAdvancedShimmerBSeekBar);
        browArchBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);

        cyanBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedCyanValueText));
        magentaBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedMagentaValueText));
        yellowBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedYellowValueText));
        blackBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedBlackValueText));

        hueBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedHueValueText));
        saturationBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedSaturationValueText));
        valueBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedValueValueText));

        glossGroup = findView(R.id.cpAdvancedShimmerGloss);
        shimmerGroup = ViewGroupUtils.findViews(rootView, R.id.cpAdvancedShimmerIntensity,
                R.id.cpAdvancedShimmerGranularity, R.id.cpAdvancedShimmerDensity,
                R.id.cpAdvancedShimmerR, R.id.cpAdvancedShimmerG, R.id.cpAdvancedShimmerB);
        shimmerDetailGroup = ViewGroupUtils.of(shimmerIntensityBar, shimmerGranularityBar,
                shimmerDensityBar, shimmerRBar, shimmerGBar, shimmerBBar);
        browGroup = ViewGroupUtils.findViews(rootView,
                R.id.cpAdvancedBrowArch, R.id.cpAdvancedBrowThickness,
                R.id.cpAdvancedBrowDefinition, R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation);

        // Must run after intensityPicker is assigned, because setRgb reads its value; it also sets
        // brightness to 255 from the default 0.
        setRgb(255, 255, 255);
        SeekBarStyler.setProgressColor(brightnessBar, Color.WHITE, false);
        SeekBarStyler.setProgressGradient(brightnessBar, new int[] { Color.BLACK, Color.WHITE }, false);
        SeekBarStyler.setBarColor(cyanBar, Color.CYAN);
        SeekBarStyler.setBarColor(magentaBar, Color.MAGENTA);
        SeekBarStyler.setBarColor(yellowBar, Color.YELLOW);
        SeekBarStyler.setProgressGradient(blackBar, new int[] { Color.WHITE, Color.BLACK }, false);
        SeekBarStyler.clearProgressColor(hueBar);
        SeekBarStyler.setProgressGradient(saturationBar, new int[] { Color.WHITE, Color.BLACK }, false);
        SeekBarStyler.setThumbColor(valueBar, Color.WHITE);
        SeekBarStyler.setProgressColor(cyanBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(magentaBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(yellowBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(blackBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(hueBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(saturationBar, Color.WHITE, false);
        SeekBarStyler.setProgressColor(valueBar, Color.WHITE, false);

        // Shimmer and brow bars are wired after all bars have been looked up, since their
        // listeners read several bars.
        bindShimmerListeners();
        bindBrowListeners();

        dataEditPanel = new DataEditPanel(rootView);
        // Runs last because applying the basic page reads the wheel, pickers and brightness bar
        // set up above.
        setPage(Page.BASIC);
    }

    private void onTestSwitchClick(View view) {
        // Toggles between the two pages using the flipper's displayed child, whose index matches
        // Page ordinals.
        setPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ?
                Page.BASIC.getOtherPage() : Page.BASIC);
    }

    private void onTestBasicButtonsClick(View v) {
        setBasicPatternVisible(true);
        setShimmerVisible(true);
    }

    private void onTestShimmersClick(View v) {
        showGloss();
    }

    private void onTest3dBrowClick(View view) {
        setBrowVisible(true);
    }

    private void onSwitchButtonClick(View view) {
        // The previous activated state decides visibility: an activated button becomes inactive
        // and shows the content; an inactive one becomes activated and hides it.
        boolean visible = view.isActivated();

        view.setActivated(!visible);

        // When ColorPickerUnit reports extra SKU ids, the multi-color blender view is toggled
        // instead of the page flipper.
        boolean multiColor = ColorPickerUnit.hasExtraSkuIds();
        if (!multiColor) {
            pageFlipper.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            findView(R.id.color_picker_multi_color_blender).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The wheel is the source of this change, so it is not re-synced; end marks the last event of
     * a gesture and triggers onPickerEnd.
     */
    private void onWheelChanged(int colorInt, boolean fromUser, boolean end) {
        if (fromUser) {
            setColorInt(colorInt);
            syncBrightnessBar();
            syncBasicPickers();
            if (end) {
                colorListener.onPickerEnd();
            }
        }
    }

    public DataEditCenter getDataEditor() {
        // Delegates to the panel, whose editor stays unset until setDataEditor is called.
        return dataEditPanel != null ? dataEditPanel.getDataEditor() : null;
    }

    private void bindShimmerListeners() {
        shimmerIntensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerDensityValueText));
        glossBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedGlossValueText));
        shimmerRBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBBar.setOnSeekBarChangeListener(new ShimmerRgbSeekBarListener(R.id.cpAdvancedShimmerBValueText));

        SeekBarStyler.setThumbColor(shimmerRBar, Color.RED);
        SeekBarStyler.setThumbColor(shimmerGBar, Color.GREEN);
        SeekBarStyler.setThumbColor(shimmerBBar, Color.BLUE);

        SeekBarStyler.setProgressColor(shimmerRBar, Color.BLACK, false);
        SeekBarStyler.setProgressColor(shimmerGBar, Color.BLACK, false);
        SeekBarStyler.setProgressColor(shimmerBBar, Color.BLACK, false);
    }

    private void bindBrowListeners() {
        // The offset only changes the shown number, e.g. progress 30 shows -70; the listener still
        // reports the raw progress.
        browArchBar.setOnSeekBarChangeListener(
                new BrowSeekBarListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessBar.setOnSeekBarChangeListener(
                new BrowSeekBarListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionBar.setOnSeekBarChangeListener(
                new BrowSeekBarListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadBar.setOnSeekBarChangeListener(
                new BrowSeekBarListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
        browTailBar.setOnSeekBarChangeListener(
                new BrowSeekBarListener(R.id.cpAdvancedBrowTailLocationValueText, -100));

        SeekBarStyler.setBackgroundColor(browArchBar, ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        SeekBarStyler.setBackgroundColor(browThicknessBar, ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
    }

    /**
     * Setting progress from code makes the bars' listeners update their value texts, but
     * shimmerListener is not called, because it only fires when a drag ends.
     */
    void setPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo info) {
        showGloss();
        shimmerIntensityBar.setProgress(info.getShimmerIntensity());
        shimmerGranularityBar.setProgress(info.getShimmerGranularity());
        shimmerDensityBar.setProgress(info.getShimmerDensity());
        glossBar.setProgress(info.getGloss());

        int color = info.getColor();
        // The RGB bars restyle only on user input, so the combined color is restyled here through
        // setShimmerRgbProgress.
        setShimmerRgbProgress(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Takes raw bar progress values, the same scale that BrowValuesListener reports, not the
     * offset numbers shown in the texts.
     */
    void setBrowValues(int arch, int thickness, int definition, int head, int tail) {
        browArchBar.setProgress(arch);
        browThicknessBar.setProgress(thickness);
        browDefinitionBar.setProgress(definition);
        browHeadBar.setProgress(head);
        browTailBar.setProgress(tail);
    }

    private void showGloss() {
        glossGroup.setVisibility(View.VISIBLE);
        shimmerGroup.show();
    }

    /**
     * Sets all three bars before restyling, so the shared progress color uses the new values
     * together.
     */
    private void setShimmerRgbProgress(int r, int g, int b) {
        shimmerRBar.setProgress(r);
        shimmerGBar.setProgress(g);
        shimmerBBar.setProgress(b);
        updateShimmerRgbBars();
    }

    /**
     * All three scaleComponent calls run before setRgb overwrites brightness. E.g. brightness 128
     * and wheel color (255, 0, 0) give (128, 0, 0).
     */
    private void setColorInt(int colorInt) {
        setRgb(scaleComponent(Color.red(colorInt)),
                scaleComponent(Color.green(colorInt)),
                scaleComponent(Color.blue(colorInt)));
        updateBrightnessBar();
    }

    /**
     * Maps a 0..255 wheel component onto 0..brightness.
     */
    private double scaleComponent(int component) {
        return component * brightness / 255.0;
    }

    /**
     * Truncates each component, e.g. 127.9 becomes 127.
     */
    private int toColorInt() {
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    void setRgbInt(int red, int green, int blue) {
        setRgb(red, green, blue);
    }

    /**
     * Stores the model, derives brightness and notifies colorListener; it does not refresh any
     * control, so callers sync the views they need.
     */
    private void setRgb(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;

        brightness = maxOf(red, green, blue);
        colorListener.onColorChanged(red, green, blue, intensityPicker.getValue());
        Log.debug("ColorPickerAdjuster", "[setRgb] rgb=" + red + "\t," + green + "\t," + blue);
    }

    /**
     * Null is refused here, so colorListener always holds an object.
     */
    void setIntensityListener(ColorChangeListener colorListener) {
        this.colorListener = Objects.requireNonNull(colorListener);
    }

    void setPatternListener(PatternChangeListener patternListener) {
        this.patternListener = patternListener; // accept null
    }

    void setShimmerListener(ShimmerValuesListener shimmerListener) {
        this.shimmerListener = shimmerListener;
    }

    void setBrowListener(BrowValuesListener browListener) {
        this.browListener = browListener;
    }

    /**
     * The panel's callbacks report to the current colorListener, and the color page flipper is
     * hidden once an editor is attached.
     */
    void setDataEditor(DataEditCenter dataEditor) {
        dataEditPanel.setDataEditor(dataEditor);
        dataEditPanel.setListener(new DataEditPanel.Listener() {
            @Override
            public void onTrackEnd() {
                colorListener.onColorChanged(red, green, blue, getIntensity());
            }

            @Override
            public void onColorChanged(YMKPrimitiveData.Color color) {
                colorListener.onColorChanged(color.getRed(), color.getGreen(), color.getBlue(), color.getIntensity());
            }
        });
        pageFlipper.setVisibility(View.GONE);
    }

    private void updateBrightnessBar() {
        int colorInt = toColorInt();
        double max = maxOf(red, green, blue);
        // Scales the color to full brightness, e.g. (100, 50, 25) has max 100, ratio 2.55, giving
        // (255, 127, 63), the gradient's top end.
        double ratio = 255.0 / max;
        SeekBarStyler.setProgressColor(brightnessBar, colorInt, true);
        SeekBarStyler.setProgressGradient(brightnessBar, new int[] {
                Color.BLACK,
                Color.rgb((int) (red * ratio), (int) (green * ratio), (int) (blue * ratio)), // at max level
        }, true);
    }

    /**
     * Styles the advanced bars from the model without moving any of their thumbs.
     */
    private void updateAdvancedPreview() {
        int color = toColorInt();
        double max = maxOf(red, green, blue);
        double ratio = 255.0 / max;

        // The saturation bar fades from white to the current color; the value bar fades from black
        // to the color at full brightness.
        SeekBarStyler.setProgressGradient(saturationBar, new int[] { Color.WHITE, color }, true);
        SeekBarStyler.setProgressGradient(valueBar, new int[] {
                Color.BLACK, Color.rgb((int) (red * ratio), (int) (green * ratio), (int) (blue * ratio)),
        }, true);

        SeekBarStyler.setProgressColor(cyanBar, color, true);
        SeekBarStyler.setProgressColor(magentaBar, color, true);
        SeekBarStyler.setProgressColor(yellowBar, color, true);
        SeekBarStyler.setProgressColor(blackBar, color, true);
        SeekBarStyler.setProgressColor(hueBar, color, true);
        SeekBarStyler.setProgressColor(saturationBar, color, true);
        SeekBarStyler.setProgressColor(valueBar, color, true);
    }

    /**
     * The three shimmer RGB bars all show the one color their progresses make together.
     */
    private void updateShimmerRgbBars() {
        int colorInt = Color.rgb(
                shimmerRBar.getProgress(),
                shimmerGBar.getProgress(),
                shimmerBBar.getProgress());
        SeekBarStyler.setProgressColor(shimmerRBar, colorInt, true);
        SeekBarStyler.setProgressColor(shimmerGBar, colorInt, true);
        SeekBarStyler.setProgressColor(shimmerBBar, colorInt, true);
    }

    /**
     * Fractional components are truncated, so the pickers can show a value up to 1 below the
     * model.
     */
    private void syncBasicPickers() {
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    /**
     * The progress is the truncated brightness, e.g. 127.5 moves the bar to 127.
     */
    private void syncBrightnessBar() {
        brightnessBar.setProgress((int) brightness);
    }

    /**
     * Pushes the model color to the wheel from code.
     */
    private void updateColorWheel() {
        colorWheel.setColor(toColorInt());
    }

    /**
     * Converts the model to CMYK percentages. E.g. (204, 102, 0): k = 1 - 0.8 = 0.2, c = 0, m =
     * 0.4/0.8 = 0.5, y = 0.8/0.8 = 1, giving bars 0, 50, 100, 20.
     */
    private void syncCmykBars() {
        double p = red / 255.0;
        double q = green / 255.0;
        double r = blue / 255.0;
        double k = 1 - maxOf(p, q, r);
        // For black k is 1 and these divisions are 0/0, a NaN that Java's int cast turns into 0,
        // so the C, M and Y bars go to 0.
        double c = (1 - p - k) / (1 - k);
        double m = (1 - q - k) / (1 - k);
        double y = (1 - r - k) / (1 - k);
        cyanBar.setProgress((int) (c * 100));
        magentaBar.setProgress((int) (m * 100));
        yellowBar.setProgress((int) (y * 100));
        blackBar.setProgress((int) (k * 100));
    }

    /**
     * Converts the model to hue in degrees and saturation and value in percent. E.g. (255, 128,
     * 0): chroma 255, saturation 100, hue (128 - 0)/255 × 60 ≈ 30, value 100.
     */
    private void syncHsvBars() {
        double m = minOf(red, green, blue); // min
        double M = maxOf(red, green, blue); // max
        double c = M - m; // chroma

        double h, s, v;

        // Compute saturation
        if (M == 0) { // black
            s = 0;
        } else {
            // Saturation is chroma relative to the largest component, so any nonzero gray gives 0.
            s = (c / M) * 100;
        }

        // Compute hue
        if (m == M) { // white or gray
            h = 0;
        } else if (red == M) {
            h = ((green - blue) / c); //  between yellow & magenta
        } else if (green == M) {
            h = 2 + ((blue - red) / c); // between cyan & yellow
        } else if (blue == M) {
            h = 4 + ((red - green) / c); // between magenta & cyan
        } else {
            h = 0;
        }

        // A negative hue occurs when red is largest and blue exceeds green, e.g. (255, 0, 128)
        // gives about -30, which becomes 330 here.
        h = minOf(h * 60, 360);
        if (h < 0) {
            h += 360;
        }

        // Compute value (brightness)
        v = (M / 255.0) * 100;

        hueBar.setProgress((int) h);
        saturationBar.setProgress((int) s);
        valueBar.setProgress((int) v);
    }

    /**
     * Shows the pattern controls, fills the spinner through an ArrayAdapter that labels items with
     * Pattern2.toString, and selects the given position.
     */
    final void setPatterns(List<ColorPickerAdjuster.Pattern2> patterns, int selectedPosition) {
        Log.debug("ColorPickerAdjuster", "[setPatternList] list.size()" + patterns.size() +
                " selectedPosition=" + selectedPosition);
        setBasicPatternVisible(true);

        this.patterns = patterns;
        // Set before the listener is attached, so a selection callback for this same position
        // returns early without notifying patternListener.
        selectedPatternIndex = selectedPosition;

        ArrayAdapter<Pattern2> adapter = new ArrayAdapter<>(activity,
                R.layout.color_picker_spinner_text, patterns);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        patternSpinner.setAdapter(adapter);
        patternSpinner.setSelection(selectedPosition);

        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view,
                                       int position, long id) {
                // Repeated or initial callbacks for the current position are ignored.
                if (selectedPatternIndex == position) {
                    return;
                }
                if (0 <= position && position < ColorPickerAdjuster.this.patterns.size()) {
                    selectedPatternIndex = position;

                    updatePatternState();
                    // Repeats part of what updatePatternState just set, with the same flags.
                    glossGroup.setEnabled(getSelectedPattern().detailEnabled);
                    shimmerGroup.setEnabled(getSelectedPattern().detailEnabled);

                    patternListener.onPatternChanged(ColorPickerAdjuster.this.patterns.get(position));
                } else {
                    Log.error("ColorPickerAdjuster", "invalid pattern position=" + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.error("ColorPickerAdjuster", "nothing selected");
            }
        });

        // Applies the chosen pattern's flags right away instead of waiting for a selection
        // callback.
        updatePatternState();
    }

    /**
     * detailEnabled controls the gloss group, gloss bar and shimmer group, while glossEnabled
     * controls the six shimmer detail bars.
     */
    private void updatePatternState() {
        glossGroup.setEnabled(getSelectedPattern().detailEnabled);
        glossBar.setEnabled(getSelectedPattern().detailEnabled);
        shimmerGroup.setEnabled(getSelectedPattern().detailEnabled);

        shimmerDetailGroup.setEnabled(getSelectedPattern().glossEnabled);
    }

    /**
     * Reads the spinner's position, not selectedPatternIndex, and falls back to EMPTY when it is
     * outside the list, e.g. before any patterns are set.
     */
    private Pattern2 getSelectedPattern() {
        int selectedPosition = patternSpinner.getSelectedItemPosition();
        if (0 <= selectedPosition && selectedPosition < patterns.size()) {
            return patterns.get(selectedPosition);
        } else {
            Log.error("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
            return Pattern2.EMPTY;
        }
    }

    /**
     * The spinner, its icon and its caption are shown or hidden together.
     */
    private void setBasicPatternVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        patternSpinner.setVisibility(visibility);
        findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(visibility);
        findView(R.id.cpBasicTextPattern).setVisibility(visibility);
    }

    /**
     * Toggles only the shimmer picker and its caption; the intensity picker is unaffected.
     */
    final void setShimmerVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        shimmerPicker.setVisibility(visibility);
        findView(R.id.cpBasicTextShimmer).setVisibility(visibility);
    }

    /**
     * Toggles all five brow rows at once.
     */
    final void setBrowVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        browGroup.setVisibility(visibility);
    }

    /**
     * An out-of-range value is logged and the picker keeps its old value.
     */
    public final void setShimmer(int value) {
        if (shimmerPicker.getMinValue() <= value && value <= shimmerPicker.getMaxValue()) {
            shimmerPicker.setValue(value, false);
        } else {
            Log.error("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() +
                                    "," + shimmerPicker.getMaxValue() + ")");
        }
    }

    public final int getShimmer() {
        return shimmerPicker.getValue();
    }

    /**
     * Same range check as setShimmer; values outside the picker's min and max are logged and
     * dropped.
     */
    public final void setIntensity(int intensity) {
        if (intensityPicker.getMinValue() <= intensity && intensity <= intensityPicker.getMaxValue()) {
            intensityPicker.setValue(intensity, false);
        } else {
            Log.error("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() +
                                    "," + intensityPicker.getMaxValue() + ")");
        }
    }

    public final int getIntensity() {
        return intensityPicker.getValue();
    }

    /**
     * Each constant's ordinal is the index of its child in the ViewFlipper, so constants and
     * layout children must stay in the same order.
     */
    public enum Page {
        BASIC {
            @Override
            Page getOtherPage() {
                return ADVANCED;
            }

            @Override
            void applyTo(ColorPickerAdjuster adjuster) {
                // Restyles the brightness bar before moving the controls to the model.
                adjuster.updateBrightnessBar();
                adjuster.syncBasicPickers();
                adjuster.syncBrightnessBar();
                adjuster.updateColorWheel();
            }
        },
        ADVANCED {
            @Override
            Page getOtherPage() {
                return BASIC;
            }

            @Override
            void applyTo(ColorPickerAdjuster adjuster) {
                adjuster.updateAdvancedPreview();
                adjuster.syncCmykBars();
                adjuster.syncHsvBars();
            }
        };

        /**
         * Lets callers flip between the two pages without checking which one is shown.
         */
        abstract Page getOtherPage();
        abstract void applyTo(ColorPickerAdjuster adjuster);
    }

    /**
     * Shows the page's child first, then syncs its controls from the current model.
     */
    final void setPage(Page page) {
        pageFlipper.setDisplayedChild(page.ordinal());
        page.applyTo(this);
    }

    /**
     * Re-syncs whichever page is shown, e.g. after the model changed while hidden.
     */
    final void applyPage() {
        currentPage().applyTo(this);
    }

    private Page currentPage() {
        // Breaks with an index error if the flipper shows a child beyond the Page constants.
        return Page.values()[pageFlipper.getDisplayedChild()];
    }

    /**
     * The cast to T is unchecked, so a view of the wrong type fails when the result is assigned.
     */
    private <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * onColorChanged fires on each color edit, while onPickerEnd marks the end of a gesture.
     */
    interface ColorChangeListener {
        void onPickerEnd();

        void onColorChanged(double red, double green, double blue, double intensity);

        ColorChangeListener NO_OP = new ColorChangeListener() {
            @Override
            public void onPickerEnd() {

            }

            @Override
            public void onColorChanged(double red, double green, double blue, double intensity) {

            }
        };
    }

    @FunctionalInterface
    interface PatternChangeListener {
        void onPatternChanged(Pattern2 pattern);

        /**
         * The NO_OP constants of these three interfaces point at the private no-op methods below.
         */
        PatternChangeListener NO_OP = ColorPickerAdjuster::noOpPattern;
    }

    @FunctionalInterface
    interface ShimmerValuesListener {
        void onShimmerValuesTrackEnd(int gloss, int intensity, int granularity, int density, int r, int g, int b);

        ShimmerValuesListener NO_OP = ColorPickerAdjuster::noOpShimmer;
    }

    @FunctionalInterface
    interface BrowValuesListener {
        void onBrowValuesTrackEnd(int arch, int thickness, int definition, int head, int tail);

        BrowValuesListener NO_OP = ColorPickerAdjuster::noOpBrow;
    }

    private static void noOpPattern(Pattern2 pattern) { }

    private static void noOpShimmer(int gloss, int intensity, int granularity, int density, int r, int g, int b) { }

    private static void noOpBrow(int arch, int thickness, int definition, int head, int tail) { }

    /**
     * Starts from Integer.MIN_VALUE, so an empty call returns that value rather than failing.
     */
    public static double maxOf(double... values) {
        double max = Integer.MIN_VALUE;
        for (double value: values) {
            max = Math.max(value, max);
        }
        return max;
    }

    /**
     * Mirrors maxOf; an empty call returns Integer.MAX_VALUE. syncHsvBars also uses it to cap hue
     * at 360.
     */
    public static double minOf(double... values) {
        double min = Integer.MAX_VALUE;
        for (double value: values) {
            min = Math.min(value, min);
        }
        return min;
    }

    /**
     * A spinner item: key and label identify it, supported changes its shown text, and the two
     * flags enable the shimmer and gloss controls.
     */
    public static class Pattern2 {
        /**
         * The fallback for no valid selection; its gloss and detail flags follow debugMode, so
         * those controls stay enabled only in debug builds.
         */
        public static Pattern2 EMPTY =
                new Pattern2("", "", false, debugMode, debugMode);
        public final String key;
        public final String label;

        private final boolean supported;
        private final boolean glossEnabled;
        private final boolean detailEnabled;

        public Pattern2(String key, String label, boolean supported, boolean glossEnabled, boolean detailEnabled) {
            this.key = key;
            this.label = label;
            this.supported = supported;
            this.glossEnabled = glossEnabled;
            this.detailEnabled = detailEnabled;
        }

        @Override
        public String toString() {
            // The spinner shows this text, adding a suffix to unsupported patterns.
            return supported ? label : label + " (not supported by SDK)";
        }
    }

    /**
     * Base listener that writes the progress to a value text on every change, whether from the
     * user or from code.
     */
    private class ValueTextSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        private final TextView valueText;

        ValueTextSeekBarListener(int valueTextId) {
            valueText = findView(valueTextId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Subclasses call this first, and BrowSeekBarListener passes an offset progress so
            // only the shown number shifts.
            valueText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Rebuilds RGB from all three HSV bars whenever any of them is moved by the user.
     */
    private final class HsvSeekBarListener extends ValueTextSeekBarListener {
        HsvSeekBarListener(int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                // Hue is taken as a fraction of 360 degrees, saturation and value as fractions of
                // 100, with value scaled to 0..255.
                double hue = hueBar.getProgress() / 360.0;
                double saturation = saturationBar.getProgress() / 100.0;
                double value = 255.0 * (valueBar.getProgress() / 100.0);

                // Selects one of six 60-degree sectors. E.g. hue 30, saturation 100, value 100:
                // step 0.5, sector 0, fraction 0.5, f 0, g and p 127.5, giving (255, 127.5, 0).
                double step = hue * 6;
                int stepIndex = (int) step;
                double fraction = step - stepIndex;
                double f = value * (1 - saturation);
                double g = value * (1 - saturation * fraction);
                double p = value * (1 - saturation * (1 - fraction));

                switch (stepIndex) {
                    case 0:
                        setRgb(value, p, f);
                        break;
                    case 1:
                        setRgb(g, value, f);
                        break;
                    case 2:
                        setRgb(f, value, p);
                        break;
                    case 3:
                        setRgb(f, g, value);
                        break;
                    case 4:
                        setRgb(p, f, value);
                        break;
                    case 5:
                        setRgb(value, f, g);
                        break;
                    // A step of 6 or more, such as hue 360, reaches this branch, which only logs
                    // and leaves the color unchanged.
                    default:
                        Log.error("ColorPickerAdjuster", "Something went wrong when converting from HSV to RGB. " +
                                "Input was " + hue + ", " + saturation + ", " + value);
                        break;
                }
                // The HSV bars are the source, so only the preview and the CMYK bars are
                // refreshed.
                updateAdvancedPreview();
                syncCmykBars();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            colorListener.onPickerEnd();
        }
    }

    /**
     * Rebuilds RGB from all four CMYK bars on any user move.
     */
    private final class CmykSeekBarListener extends ValueTextSeekBarListener {
        CmykSeekBarListener(int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                final int c = cyanBar.getProgress();
                final int m = magentaBar.getProgress();
                final int y = yellowBar.getProgress();
                final int k = blackBar.getProgress();

                // E.g. C 0, M 50, Y 100, K 20: inverseK 80 gives red 100·255·80/10000 = 204, green
                // 102, blue 0.
                int inverseK = 100 - k;
                setRgb((100 - c) * 255 * inverseK / 10000.0,
                        (100 - m) * 255 * inverseK / 10000.0,
                        (100 - y) * 255 * inverseK / 10000.0);

                // The CMYK bars are the source, so only the preview and the HSV bars are
                // refreshed.
                updateAdvancedPreview();
                syncHsvBars();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            colorListener.onPickerEnd();
        }
    }

    // Called while a brow bar is dragged; currently does nothing.
    private void onBrowChanged() {
    }

    /**
     * Used for gloss, shimmer intensity, granularity and density, and as the base for the RGB
     * bars; it reports nothing while a bar is dragged.
     */
    private class ShimmerSeekBarListener extends ValueTextSeekBarListener {
        ShimmerSeekBarListener(int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ending a drag on any one of these bars reports all seven values at once, in the
            // listener's parameter order, which starts with gloss.
            shimmerListener.onShimmerValuesTrackEnd(
                    glossBar.getProgress(),
                    shimmerIntensityBar.getProgress(),
                    shimmerGranularityBar.getProgress(),
                    shimmerDensityBar.getProgress(),
                    shimmerRBar.getProgress(),
                    shimmerGBar.getProgress(),
                    shimmerBBar.getProgress());
        }
    }

    /**
     * Adds live restyling of the three RGB bars while the user drags, and keeps the parent's
     * drag-end report.
     */
    private final class ShimmerRgbSeekBarListener extends ShimmerSeekBarListener {

        ShimmerRgbSeekBarListener(int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                // Code-driven changes skip this, which is why setShimmerRgbProgress restyles on
                // its own.
                updateShimmerRgbBars();
            }
        }
    }

    /**
     * Shows progress plus a fixed offset in the value text and reports all five brow values when a
     * drag ends.
     */
    private final class BrowSeekBarListener extends ValueTextSeekBarListener {
        private final int offset;

        BrowSeekBarListener(int valueTextId, int offset) {
            super(valueTextId);
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the shown number is shifted; getProgress and the drag-end report stay on the
            // raw scale.
            super.onProgressChanged(seekBar, progress + offset, fromUser);
            if (fromUser) {
                onBrowChanged();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends raw progress values for all five bars, whichever bar was dragged.
            browListener.onBrowValuesTrackEnd(
                    browArchBar.getProgress(),
                    browThicknessBar.getProgress(),
                    browDefinitionBar.getProgress(),
                    browHeadBar.getProgress(),
                    browTailBar.getProgress());
        }
    }
}
