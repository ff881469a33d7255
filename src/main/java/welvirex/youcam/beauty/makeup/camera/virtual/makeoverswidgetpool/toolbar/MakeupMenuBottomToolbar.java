/*
 * Builds and runs the sideways makeup menu in the editor's bottom bar. The menu holds a Looks
 * entry and five groups that expand: mouth, face, eye, hair and accessories, and each group's sub
 * items open one feature panel. The constructor first creates one SubItemClickListener per
 * feature, and each listener adds itself to an EnumMap. Only then does it build the menu items,
 * which look those listeners up, so this order must be kept. A tap on a sub item goes through
 * SubItemClickListener.enter, which waits for SKU data, commits the open panel and then swaps in
 * the new panel while updating StatusManager; enterPanel and enterMode reach the same path from
 * templates, try-it links or deep links.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.common.rx.RxObservers;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.UrlDecoder;
import com.pf.common.utility.UserIdProvider;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Meri_Add_Wali_Class;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CrossType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EyeFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MenuState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FreeTrialPromotionDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.FeaturePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.SwitchablePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.EarringsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.EyeWearPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.HairBandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.HatPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.NecklacePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.NoseContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.EyeBagRemovalPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.EyeEnlargerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.EyeSparklePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.FaceReshaperPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.ShineRemovalPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.SkinSmoothPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.TeethWhitenPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.toggles.BlemishPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.toggles.RedEyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor.EyeColorPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeliner.EyelinerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourHighlightPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint.FacePaintPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation.FaceFoundationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick.LipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig.WigPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.ClickableMenuItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuItemAnimator;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.MenuSpacer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.makeupmenu.SubItem;

import widget.dialogs.BusyIndicatorDialog;

/**
 * Implements FlexibleAdapter's item click listener, so taps on top-level items and groups arrive
 * in onItemClick; each sub item instead carries its own SubItemClickListener.
 */
public class MakeupMenuBottomToolbar extends BaseBottomToolbar implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {

    /**
     * Shared by applyLooks and logAndFinish: the first room entered after creation, whether Looks
     * or a feature, skips its click or enter tracking event, and every later entry sends it.
     */
    private boolean firstEnter = true;
    /**
     * Adapter position of the group last scrolled to by scrollMenuTo; applyLooks collapses and
     * rebinds the item at this position.
     */
    private int scrollPosition = 0;
    /**
     * Read by the layout manager's canScrollHorizontally; startClick clears it and
     * onAnimationsFinished sets it back after an expanded group's first sub item has been clicked.
     */
    private boolean scrollEnabled = true;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    /**
     * Listeners keyed by sub type, filled by the two-argument SubItemClickListener constructor;
     * findSubItemListener reads it only for FACE_CONTOUR, whose contour and highlight items share
     * one BeautyMode.
     */
    private final Map<ItemSubType, SubItemClickListener> subItemListeners = new EnumMap<>(ItemSubType.class);
    /**
     * Listeners keyed by BeautyMode, filled by the one-argument SubItemClickListener constructor;
     * a second listener registered for the same mode would replace the first.
     */
    private final Map<BeautyMode, SubItemClickListener> beautyModeListeners = new EnumMap<>(BeautyMode.class);
    /**
     * One instance set on every MenuGroup; it checks for the promotion dialog before passing a sub
     * item click on.
     */
    private MenuGroup.ItemClickCallback itemClickCallback;
    /**
     * Read-only top-level menu: Looks first, then the five groups, then a spacer unless
     * consultation mode is on. The adapter is built from it and selectSubItem searches it.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;
    /**
     * Created in setupMenu over the window's decor view, so updateIcons and dismissNewIcon depend
     * on onActivityCreated having run.
     */
    private NewIconCtrl iconCtrl;
    /**
     * Created in onActivityCreated and called at the end of every sub item tap.
     */
    Meri_Add_Wali_Class meraAD;

    /**
     * Runs before the fragment has a view, so it only builds data. Listeners come first, then menu
     * items that fetch them from the maps; a later change to the maps would not reach the SubItems
     * already built.
     */
    public MakeupMenuBottomToolbar() {
        // Each anonymous listener adds itself to beautyModeListeners from its constructor, so the
        // map keeps the instance even though the expression's result is thrown away.
        new SubItemClickListener(BeautyMode.BLUSH) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Blush).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.Blush).send();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Foundation).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.Foundation).send();
            }
        };
        new SubItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.ShineRemoval).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.ShineRemoval).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.ShineRemoval).send();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.SkinSmoothener).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
            }
        };
        new SubItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.BlemishRemoval).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
            }
        };

        new SubItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.NoseEnhance).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.NoseEnhance).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.NoseEnhance).send();
            }
        };

        // The two FACE_CONTOUR listeners use the sub-type constructor, so they register under
        // HIGHLIGHT and CONTOUR in subItemListeners and beautyModeListeners gets no FACE_CONTOUR
        // entry.
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.FaceHighlight).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };

        new SubItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceReshaper).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.FaceReshaper).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceArt).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.FaceArt).send();
            }
        };
        new SubItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();
                new FaceFeatureEvent(YMKFeatures.EventFeature.Mustache).send();
                new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
            }
        };

        // Eye features send EyeFeatureEvent where face features send FaceFeatureEvent; the mouth,
        // hair and accessory listeners further down send only the all-features click event.
        new SubItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeLiner).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeLiner).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LASHES) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.Eyelashes).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SHADOW) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeShadow).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeShadow).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_ENLARGER) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeEnlarger).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeEnlarger).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BAG_REMOVAL) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeBagRemoval).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeBagRemoval).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeBagRemoval).send();
            }
        };
        new SubItemClickListener(BeautyMode.RED_EYE_REMOVAL) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.RedEyeRemoval).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.RedEyeRemoval).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.RedEyeRemoval).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BROW) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyebrows).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.Eyebrows).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_CONTACT) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeColor).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeColor).send();
            }
        };
        new SubItemClickListener(BeautyMode.DOUBLE_EYELID) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.DoubleEyelid).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.DoubleEyelid).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SPARKLE) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeSparkle).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeSparkle).send();
                new EyeFeatureEvent(YMKFeatures.EventFeature.EyeSparkle).send();
            }
        };

        new SubItemClickListener(BeautyMode.LIP_STICK) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.LipColor).send();
            }
        };
        new SubItemClickListener(BeautyMode.TEETH_WHITENER) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.TeethWhitener).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.TeethWhitener).send();
            }
        };

        new SubItemClickListener(BeautyMode.WIG) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Wig).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_DYE) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.HairDye).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.HairDye).send();
            }
        };

        new SubItemClickListener(BeautyMode.EYE_WEAR) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.EyeWear).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeWear).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_BAND) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.HairBand).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.HairBand).send();
            }
        };
        new SubItemClickListener(BeautyMode.NECKLACE) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Necklace).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Necklace).send();
            }
        };
        new SubItemClickListener(BeautyMode.EARRINGS) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Earrings).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Earrings).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAT) {
            @Override
            void trackEnter() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Hat).send();
            }
            @Override
            void onClick() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Hat).send();
            }
        };

        itemClickCallback = new MenuGroup.ItemClickCallback() {
            @Override
            public void onItemClick(int parentPosition, eu.davidea.viewholders.ExpandableViewHolder submenuItem) {
                Runnable startClick = () -> startClick(submenuItem);
                if (PermissionChecker.forActivity(getActivity()).pass() && !IAPInfo.getInstance().isPurchased() &&
                        !TextUtils.isEmpty(BeautifierHolder.currentEditSnapshot().getPromotionUrl())) {
                    String url = BeautifierHolder.currentEditSnapshot().getPromotionUrl();

                    FreeTrialPromotionDialog dlg = new FreeTrialPromotionDialog(
                            Objects.requireNonNull(getActivity()),
                            url);

                    // Sign-up opens the web store and drops the pending click; Later waits for the
                    // activity to be ready and then replays the click.
                    dlg.setSignUpListener(view -> openStoreUrl(view));
                    dlg.setLaterListener(view -> closeBusyAndRun(startClick, view));
                    dlg.show();
                } else {
                    startClick.run();
                }
            }

            private void openStoreUrl(View view) {
                ActivityLauncher.openUrl(getActivity(), IAPWebStoreHelper.getStoreUrl("photoedit_try_look_popup"));
            }

            // Opens a busy session and waits for awaitReady. doFinally closes the session however
            // the wait ends, and r runs only when awaitReady completes.
            private void closeBusyAndRun(Runnable r, View view) {
                BusySession busySession = getBusySession();
                getEditViewActivity().awaitReady().doFinally(busySession::close).subscribe(RxObservers.onComplete(r::run));
            }

            private void startClick(eu.davidea.viewholders.ExpandableViewHolder subitem) {
                // Freezes sideways scrolling and turns off the adapter's auto collapse and auto
                // scroll so the replayed click does not move the menu; onAnimationsFinished turns
                // all three back on for an expanded group.
                scrollEnabled = false;
                menuAdapter.setAutoCollapseOnExpand(false).setAutoScrollOnExpand(false);
                // The click is replayed 200 ms later through the RecyclerView's message queue,
                // after the flags above are already in place.
                recyclerView.postDelayed(() -> clickItem(subitem), 200L);
            }

            private void clickItem(eu.davidea.viewholders.ExpandableViewHolder subitem) {
                subitem.onClick(subitem.itemView);
            }
        };

        View.OnClickListener lookClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping Looks while the mode is already LOOKS does nothing.
                if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                    applyLooks();
                }
            }
        };

        // Built as a local list and frozen into the final field of the same name at the end of the
        // constructor.
        final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems = new LinkedList<>();

        /////////////////////////////////////////////////////////LOOKS BUTTON/////////////////////////////////////////////////
        {
            // Looks is a plain MenuItem at index 0; applyLooks depends on that position when it
            // calls notifyItemChanged(0).
            MenuItem item = new MenuItem(
                    R.drawable.image_selector_bottombar_main_looks_btn,
                    R.string.makeup_mode_looks,
                    lookClickListener,
                    MakeupMode.LOOKS);
            menuItems.add(item);
        }
        /////////////////////////////////////////////////////////MOUTH BUTTON/////////////////////////////////////////////////
        {
            // Each group pairs a MakeupMode with a saving-page operation; selectSubItem finds a
            // group by comparing a BeautyMode's MakeupMode with the group's.
            MenuGroup group = new MenuGroup(
                    R.drawable.image_selector_group_mouse,
                    R.string.makeup_mode_mouth,
                    MakeupMode.MOUTH,
                    YMKSavingPageEvent.Operation.MOUTH);

            // beautyModeListeners.get must find one of the listeners created above; for a mode
            // never registered, the SubItem would get null.
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_mouse_lip_color,
                    R.string.beautifier_lip_stick,
                    beautyModeListeners.get(BeautyMode.LIP_STICK),
                    BeautyMode.LIP_STICK,
                    group));

            group.addSubItem(new SubItem(
                    R.drawable.image_selector_mouse_teeth,
                    R.string.beautifier_teeth_whitener,
                    beautyModeListeners.get(BeautyMode.TEETH_WHITENER),
                    BeautyMode.TEETH_WHITENER,
                    group));

            // Every group shares the same callback instance, so its promotion check applies to all
            // groups alike.
            group.setItemClickCallback(itemClickCallback);
            menuItems.add(group);
        }
        /////////////////////////////////////////////////////////FACE BUTTON/////////////////////////////////////////////////
        {
            MenuGroup group = new MenuGroup(
                    R.drawable.image_selector_group_face,
                    R.string.makeup_mode_face,
                    MakeupMode.FACE,
                    YMKSavingPageEvent.Operation.FACE);

            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_smoothener,
                    R.string.beautifier_skin_smoothen,
                    beautyModeListeners.get(BeautyMode.SKIN_SMOOTHER),
                    BeautyMode.SKIN_SMOOTHER,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_foundation,
                    R.string.beautifier_skin_whiten,
                    beautyModeListeners.get(BeautyMode.SKIN_TONER),
                    BeautyMode.SKIN_TONER,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_blush,
                    R.string.beautifier_complexion,
                    beautyModeListeners.get(BeautyMode.BLUSH),
                    BeautyMode.BLUSH,
                    group));
            // Contour is added before Highlight, so scrollToSubItem with FACE_CONTOUR and
            // ItemSubType.NONE stops at the contour item.
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_contour,
                    R.string.beautifier_face_contour,
                    subItemListeners.get(ItemSubType.CONTOUR),
                    BeautyMode.FACE_CONTOUR,
                    group,
                    ItemSubType.CONTOUR));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_highlight,
                    R.string.beautifier_face_highlight,
                    subItemListeners.get(ItemSubType.HIGHLIGHT),
                    BeautyMode.FACE_CONTOUR,
                    group,
                    ItemSubType.HIGHLIGHT));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_paint,
                    R.string.beautifier_face_art,
                    beautyModeListeners.get(BeautyMode.FACE_ART),
                    BeautyMode.FACE_ART,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_shapere,
                    R.string.beautifier_face_reshape,
                    beautyModeListeners.get(BeautyMode.FACE_RESHAPER),
                    BeautyMode.FACE_RESHAPER,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_nose,
                    R.string.beautifier_contour_nose,
                    beautyModeListeners.get(BeautyMode.CONTOUR_NOSE),
                    BeautyMode.CONTOUR_NOSE,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_blemish,
                    R.string.beautifier_pimple,
                    beautyModeListeners.get(BeautyMode.BLEMISH_REMOVAL),
                    BeautyMode.BLEMISH_REMOVAL,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_face_shine,
                    R.string.beautifier_oil_removal,
                    beautyModeListeners.get(BeautyMode.SHINE_REMOVAL),
                    BeautyMode.SHINE_REMOVAL,
                    group));

            group.setItemClickCallback(itemClickCallback);
            menuItems.add(group);
        }
        /////////////////////////////////////////////////////////EYE BUTTON/////////////////////////////////////////////////
        {
            MenuGroup group = new MenuGroup(
                    R.drawable.image_selector_group_eye,
                    R.string.makeup_mode_eye,
                    MakeupMode.EYE,
                    YMKSavingPageEvent.Operation.EYE);

            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_liner,
                    R.string.beautifier_eye_lines,
                    beautyModeListeners.get(BeautyMode.EYE_LINES),
                    BeautyMode.EYE_LINES,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_lashes,
                    R.string.beautifier_eye_lashes,
                    beautyModeListeners.get(BeautyMode.EYE_LASHES),
                    BeautyMode.EYE_LASHES,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_shadow,
                    R.string.beautifier_eye_shadow,
                    beautyModeListeners.get(BeautyMode.EYE_SHADOW),
                    BeautyMode.EYE_SHADOW,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_brows,
                    R.string.beautifier_eye_brow,
                    beautyModeListeners.get(BeautyMode.EYE_BROW),
                    BeautyMode.EYE_BROW,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_contact,
                    R.string.beautifier_eye_contact,
                    beautyModeListeners.get(BeautyMode.EYE_CONTACT),
                    BeautyMode.EYE_CONTACT,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_bag,
                    R.string.beautifier_eye_bag,
                    beautyModeListeners.get(BeautyMode.EYE_BAG_REMOVAL),
                    BeautyMode.EYE_BAG_REMOVAL,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_enlarge,
                    R.string.beautifier_enlarge_eye,
                    beautyModeListeners.get(BeautyMode.EYE_ENLARGER),
                    BeautyMode.EYE_ENLARGER,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_brighten,
                    R.string.beautifier_sparkle_eye,
                    beautyModeListeners.get(BeautyMode.EYE_SPARKLE),
                    BeautyMode.EYE_SPARKLE,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_lid,
                    R.string.beautifier_eyelid,
                    beautyModeListeners.get(BeautyMode.DOUBLE_EYELID),
                    BeautyMode.DOUBLE_EYELID,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_eye_red_eye,
                    R.string.beautifier_red_eye,
                    beautyModeListeners.get(BeautyMode.RED_EYE_REMOVAL),
                    BeautyMode.RED_EYE_REMOVAL,
                    group));

            group.setItemClickCallback(itemClickCallback);
            menuItems.add(group);
        }
        ///////////////////////////////////////////////////////HAIR BUTTON/////////////////////////////////////////////////
        {
            // The hair group uses MakeupMode.WIG, so selectSubItem reaches it only for BeautyModes
            // whose getMakeupMode returns WIG.
            MenuGroup group = new MenuGroup(
                    R.drawable.image_selector_group_hair,
                    R.string.makeup_mode_hair,
                    MakeupMode.WIG,
                    YMKSavingPageEvent.Operation.HAIR);

            group.addSubItem(new SubItem(
                    R.drawable.image_selector_hair_color,
                    R.string.beautifier_hair_color,
                    beautyModeListeners.get(BeautyMode.HAIR_DYE),
                    BeautyMode.HAIR_DYE,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_hair_style,
                    R.string.beautifier_hair_style,
                    beautyModeListeners.get(BeautyMode.WIG),
                    BeautyMode.WIG,
                    group));

            group.setItemClickCallback(itemClickCallback);
            menuItems.add(group);
        }
        //////////////////////////////////////////////////////ACCESSORIES BUTTON/////////////////////////////////////////////////
        {
            MenuGroup group = new MenuGroup(
                    R.drawable.image_selector_group_accessories,
                    R.string.makeup_mode_accessories,
                    MakeupMode.ACCESSORY,
                    YMKSavingPageEvent.Operation.ACCESSORIES);

            group.addSubItem(new SubItem(
                    R.drawable.image_selector_accessories_eyewear,
                    R.string.accessories_eyewear,
                    beautyModeListeners.get(BeautyMode.EYE_WEAR),
                    BeautyMode.EYE_WEAR,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_accessories_hair_band,
                    R.string.accessories_hair_band,
                    beautyModeListeners.get(BeautyMode.HAIR_BAND),
                    BeautyMode.HAIR_BAND,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_accessories_necklace,
                    R.string.accessories_necklace,
                    beautyModeListeners.get(BeautyMode.NECKLACE),
                    BeautyMode.NECKLACE,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_accessories_earrings,
                    R.string.accessories_earrings,
                    beautyModeListeners.get(BeautyMode.EARRINGS),
                    BeautyMode.EARRINGS,
                    group));
            group.addSubItem(new SubItem(
                    R.drawable.image_selector_accessories_hat,
                    R.string.accessories_hat,
                    beautyModeListeners.get(BeautyMode.HAT),
                    BeautyMode.HAT,
                    group));

            group.setItemClickCallback(itemClickCallback);
            menuItems.add(group);
        }
        ///////////////////////////////////////////////////////PROMOTIONAL APPS/////////////////////////////////////////////////
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            // The promotion items are built, but only the spacer is added to the menu.
            new MenuItem(
                    R.drawable.image_selector_bottombar_main_ycp_promotion_btn,
                    R.string.makeup_ycp_promotion,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // currentBar returns null once getTopToolBar throws, so a tap that
                            // arrives after the fragment is torn down is ignored.
                            TopToolBar topToolBar = currentBar();
                            if (topToolBar == null) {
                                return;
                            }
                            final BusySession busySession = getBusySession();
                            // The open panel is applied first; the busy session closes, and the
                            // share step starts, only from onComplete of that future.
                            ListenableFuture<BeautifierTaskInfo> beautifierTaskInfoFuture = topToolBar.applyCurrentPanel();
                            AsyncHelper.addCallback(beautifierTaskInfoFuture,
                                    PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), new ResultCallback2<BeautifierTaskInfo>() {
                                        @Override
                                        public void onSuccess(BeautifierTaskInfo result) {
                                        }

                                        @Override
                                        public void onComplete() {
                                            busySession.close();
                                            launchCoverGirl();
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                        }
                                    }));
                        }

                        @Nullable
                        private TopToolBar currentBar() {
                            try {
                                return getTopToolBar();
                            } catch (Throwable t) {
                                Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", t);
                            }
                            return null;
                        }

                        private void launchCoverGirl() {
                            // lobbyReturn is set before leaving the app, as each of the promotion
                            // items does.
                            EditViewActivity.lobbyReturn = true;
                            ListenableFuture<Exporter.ExportResult> exportFuture = shareToApp("xxxxxxxxxxxxxxxxxx",
                                    "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad",
                                    null,
                                    "lobby_covergirl");
                            // When the share future finishes, the top toolbar is refreshed if it
                            // still exists.
                            AsyncHelper.addCallback(exportFuture,
                                    PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), new ResultCallback2<Exporter.ExportResult>() {
                                        @Override
                                        public void onSuccess(Exporter.ExportResult result) {
                                        }

                                        @Override
                                        public void onComplete() {
                                            TopToolBar topToolBar = currentBar();
                                            if (topToolBar != null) {
                                                topToolBar.refresh();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                        }
                                    }));
                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
                        }

                        /**
                         * @return future of export result
                         */
                        @Nullable
                        private ListenableFuture<Exporter.ExportResult> shareToApp(@NonNull String pkg, String action, String mime,
                                                                                   @NonNull String source) {
                            // Has three outcomes. A missing package opens its store page. An
                            // installed package with no activity matching the action, the default
                            // category and the MIME type gets its launch intent started. Otherwise
                            // the current image is exported and sent to the matching activity. The
                            // first two outcomes return a future that is already cancelled.
                            BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
                            if (PackageUtils.isInstalled(Globals.getInstance(), pkg)) {
                                final PackageManager pm = Globals.getInstance().getPackageManager();
                                final ActivityInfo info = PackageUtils.findActivity(
                                        pm,
                                        pkg,
                                        action,
                                        Intent.CATEGORY_DEFAULT,
                                        mime);
                                if (info == null) {
                                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                                    startActivity(intent);
                                    return Futures.immediateCancelledFuture();
                                }
                                // Busy session owned by the callback below and closed in its
                                // onComplete.
                                final BusySession busySession = ((SessionProvider) Objects.requireNonNull(baseFragmentActivity)).showBusy(0L, 0);
                                final Exporter.Defaults d = ViewEngine.getInstance().getExportDefaults(BeautifierHolder.statusManager.getImageId());
                                ListenableFuture<Exporter.ExportResult> exportFuture = Exporter.export(StatusManager.getInstance().getImageId(), null, d);
                                ResultCallback2<Exporter.ExportResult> callback = new ResultCallback2<Exporter.ExportResult>() {

                                    @Override
                                    public void onSuccess(Exporter.ExportResult result) {
                                        // The exported file goes out twice, as EXTRA_STREAM after
                                        // UrlDecoder and as a PHOTO_URI string, and read
                                        // permission is granted on the URI.
                                        Intent intent = new Intent()
                                                .setClassName(info.packageName, info.name)
                                                .addCategory(Intent.CATEGORY_DEFAULT)
                                                .setAction(Intent.ACTION_SEND)
                                                .setType(mime)
                                                .putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(Uri.fromFile(result.getFile())))
                                                .putExtra("PHOTO_URI", Uri.fromFile(result.getFile()).toString())
                                                .putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getType())
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            AppRatingHelper.openStore(getActivity(), pkg, "ymk", source);
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                        busySession.close();
                                    }

                                    // An export failure also leads to the store page rather than
                                    // to an error message.
                                    @Override
                                    public void onFailure(Throwable error) {
                                        AppRatingHelper.openStore(getActivity(), pkg, "ymk", source);
                                    }
                                };

                                return AsyncHelper.addCallback(exportFuture, callback);
                            } else {
                                AppRatingHelper.openStore(getActivity(), pkg, "ymk", source);
                                return Futures.immediateCancelledFuture();
                            }
                        }
                    }, true);
            new MenuItem(
                    R.drawable.image_selector_bottombar_main_ycn_promotion_btn,
                    R.string.makeup_ycn_promotion,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditViewActivity.lobbyReturn = true;
                            String pkg = "xxxxxxxxxxxxxx";
                            // When the package is installed it is opened through its view URI with
                            // the nail cross type; ActivityNotFoundException and a missing package
                            // both fall back to the store page.
                            if (PackageUtils.isInstalled(Globals.getInstance(), pkg)) {
                                Uri uri = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getType());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    AppRatingHelper.openStore(getActivity(), pkg, "ymk", "lobby_nail");
                                }
                            } else {
                                AppRatingHelper.openStore(getActivity(), pkg, "ymk", "lobby_nail");
                            }
                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
                        }
                    }, true);

            new MenuItem(
                    R.drawable.feature_room_fun_cam_btn_gif,
                    R.string.install_ycf,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditViewActivity.lobbyReturn = true;
                            Uri uri = Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getType());
                            // Unlike the item above, no install check is made here;
                            // Intents.openUri gets the URI together with the store source tags.
                            Intents.openUri(getActivity(), uri, "ymk", "lobby_ycf");
                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
                        }
                    }, true);
            menuItems.add(new MenuSpacer());
        }

        // Wrapped read-only. The local list of the same name shadows the final field until this
        // line, so every add above went to the local list.
        this.menuItems = Collections.unmodifiableList(menuItems);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupMenu();
        meraAD = new Meri_Add_Wali_Class(getActivity());
    }

    @Nullable
    private EditViewActivity.BusySessions getBusySessions() {
        return getEditViewActivity() == null ? null : getEditViewActivity().getBusySessions();
    }

    /**
     * Opens the first panel when the editor starts. Targets are tried in this order: home-page
     * template, then try-it SKU (read only while no BeautyMode is set), then deep link, else
     * lipstick in the mouth group. If face scanning has not yet produced state, the choice waits
     * for the scan observer. Once the busy session is added, paths that do not call enterMode
     * close panelBusy themselves.
     */
    public void enterPanel() {

        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()", new NotAnError());
        @Nullable final EditViewActivity editViewActivity = (EditViewActivity) getActivity();
        if (editViewActivity == null) {
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::editViewActivity == null");
            return;
        }

        @Nullable final EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions == null) {
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::busySessions == null");
            return;
        }

        // When another feature room has to be shown, only the template and launch sessions are
        // closed and no panel is entered.
        if (BaseBottomToolbar.needSwitchFeatureRoom(getActivity())) {
            busySessions.templateBusy.close();
            busySessions.launchBusy.close();
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::needSwitchFeatureRoom");
            return;
        }

        // A 30-second busy session is tracked in panelBusy, so enterMode or the no-op branches
        // below can close it; the template and launch sessions are released once it is up.
        final BusySession busySession = editViewActivity.showBusy(TimeUnit.SECONDS.toMillis(30L), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        busySessions.panelBusy.add(busySession);

        busySessions.templateBusy.close();
        busySessions.launchBusy.close();

        // deep link
        ColorPickerUnit.DeepLinkParams deepLinkParams = ColorPickerUnit.getDeepLinkParams(getActivity());
        // apply homepage template param
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        // Runs only for an accessory template whose BeautyMode is UNDEFINED; if getTypeInfo
        // returns null for the type GUID, requireNonNull throws a NullPointerException.
        if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {

            // for accessories, use template.beautyMode is undefined. Need to convert beautyMode via typeGUID
            useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter
                    .getTypeInfo(useTemplate.typeGUID)).getBeautyMode();

            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::useTemplate=" + useTemplate);
        }

        // apply try-it sku
        SkuTemplateUtils.SkuTryItUrl tryItdata = (StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED) ?
                SkuTemplateUtils.getSkuTryItUrl(getActivity()) :
                null;

        // A selectedIndex of -2 is handled like a null info: the face scan is treated as
        // unfinished and the target is chosen in the scan observer.
        final ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(
                StatusManager.getInstance().getImageId());
        if (useTemplate != null || tryItdata != null || deepLinkParams != null) {
            if (info == null || info.selectedIndex == -2) {
                // The observer removes itself first, so it handles one scan result only; a null
                // info ends the wait and closes panelBusy without entering any panel.
                editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                    @Override
                    public void onScanFaceComplete(ImageStateInfo info, boolean memoryInsufficiency) {
                        editViewActivity.removeScanFaceCompleteObserver(this);
                        if (info == null) {
                            busySessions.panelBusy.close();
                            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 1");
                            return;
                        }

                        if (useTemplate != null) {
                            enterMode(useTemplate.makeupMode, useTemplate.beautyMode);
                            return;
                        }
                        if (tryItdata != null) {
                            // Unlike the branch taken when the scan is already done, this try-it
                            // path enters with ItemSubType.NONE.
                            MakeupMode targetMode = SkuTemplateUtils.toBeautyMode(tryItdata.type).getMakeupMode();
                            BeautyMode targetBeauty = SkuTemplateUtils.toBeautyMode(tryItdata.type);
                            enterMode(targetMode, targetBeauty);
                        } else {
                            // deep link
                            enterMode(deepLinkParams.getMode().getMakeupMode(), deepLinkParams.getMode());
                        }
                    }
                });
            } else {
                // The scan is already done, so each source enters its target only if the
                // MakeupMode or BeautyMode differs from the current pair; otherwise it just closes
                // panelBusy.
                final MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
                final BeautyMode currentBm = StatusManager.getInstance().getBeautyMode();

                if (useTemplate != null) {
                    if (currentMode != useTemplate.makeupMode || useTemplate.beautyMode != currentBm) {
                        enterMode(useTemplate.makeupMode, useTemplate.beautyMode);
                    } else {
                        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 1");
                        busySessions.panelBusy.close();
                    }
                } else if (tryItdata != null) {
                    Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 2");
                    final MakeupMode targetMode = SkuTemplateUtils.toBeautyMode(tryItdata.type).getMakeupMode();
                    final BeautyMode targetBeauty = SkuTemplateUtils.toBeautyMode(tryItdata.type);
                    if (currentMode != targetMode || currentBm != targetBeauty) {

                        // apply item sub type for try-it
                        Intent intent = editViewActivity.getIntent();
                        // Sub type for try-it, in order of priority: the intent's subType extra,
                        // then the SKU's own sub type, else NONE. For example, a non-empty subType
                        // extra is used even when skuGuid is also set.
                        ItemSubType target = ItemSubType.NONE;
                        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("subType"))) {
                            target = ItemSubType.fromName(targetBeauty, intent.getStringExtra("subType"));
                        } else if (!TextUtils.isEmpty(tryItdata.skuGuid)) {
                            // getSku is given the white-list flag for the GUID, and fromName maps
                            // the SKU's sub type name within targetBeauty.
                            String name = SkuManager2.getInstance()
                                    .getSku(tryItdata.skuGuid, SkuUnit2.isWhiteListed(tryItdata.skuGuid)).getSubType();
                            target = ItemSubType.fromName(targetBeauty, name);
                        }
                        enterMode(targetMode, targetBeauty, target);
                    } else {
                        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                        busySessions.panelBusy.close();
                    }
                } else {
                    // deep link
                    Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                    final MakeupMode targetMode = deepLinkParams.getMode().getMakeupMode();
                    final BeautyMode targetBeauty = deepLinkParams.getMode();

                    if (currentMode != targetMode || currentBm != targetBeauty) {

                        enterMode(targetMode, targetBeauty);
                    } else {
                        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                        busySessions.panelBusy.close();
                    }
                }
            }
        } else if (info == null || info.selectedIndex == -2) {
            editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                @Override
                public void onScanFaceComplete(ImageStateInfo info, boolean memoryInsufficiency) {
                    editViewActivity.removeScanFaceCompleteObserver(this);
                    if (info == null) {
                        busySessions.panelBusy.close();
                        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 2");
                        return;
                    }
                    enterMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
                }
            });
        } else {
            enterMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
        }
    }

    /**
     * Needs the fragment's view and activity; requireNonNull throws if either is missing, which is
     * why this runs from onActivityCreated.
     */
    private void setupMenu() {
        iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());

        recyclerView = (RecyclerView) Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);

        // The adapter gets this fragment as its click listener, so taps on groups land in
        // onItemClick.
        menuAdapter = new MenuAdapter(menuItems, this);
        // Adapter setup; recursive collapse, animate-to limit, auto collapse and scroll on expand.
        menuAdapter.setRecursiveCollapse(true);
        // Integer.MAX_VALUE as the limit: changes are always animated.
        menuAdapter.setAnimateToLimit(Integer.MAX_VALUE);
        menuAdapter.setAutoCollapseOnExpand(true).setAutoScrollOnExpand(true);

        // Sideways scrolling is allowed only while scrollEnabled is true, which lets startClick
        // freeze the menu during a replayed click.
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && scrollEnabled;
            }
        });
        // onItemClick later reads the animator back from the RecyclerView and casts it, so the
        // animator set here has to remain a MenuItemAnimator.
        recyclerView.setItemAnimator(new MenuItemAnimator(new LinearInterpolator()));

        recyclerView.setAdapter(menuAdapter);
        // A pool size of 0 for MenuGroup.VIEW_TYPE keeps no group holders for reuse, so each group
        // binds to a newly created holder.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(MenuGroup.VIEW_TYPE, 0);
        menuAdapter.showAllHeaders();

        // Marks saving-page events sent from this menu as belonging to the makeup page.
        YMKSavingPageEvent.setPageType(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Does nothing when both the BeautyMode and the sub type already match StatusManager.
     * Otherwise it expands and scrolls to the item, then runs the listener's enter just as a tap
     * would, without the tracking and new-icon steps. findSubItemListener has to find a listener
     * for the pair.
     */
    private void enterPanel(@NonNull BeautyMode beautyMode, @NonNull ItemSubType itemSubType) {
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)", new NotAnError());
        BeautyMode currentBm = StatusManager.getInstance().getBeautyMode();
        ItemSubType currentSubType = StatusManager.getInstance().getItemSubType();
        if (currentBm == beautyMode && currentSubType == itemSubType) {
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::return");
            return;
        }
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::beautyMode=" + beautyMode);
        selectSubItem(beautyMode, itemSubType);
        SubItemClickListener listener = findSubItemListener(beautyMode, itemSubType);
        listener.enter();
    }

    public void enterMode(@NonNull MakeupMode makeupMode, @NonNull BeautyMode beautyMode) {
        enterMode(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * An UNDEFINED or null BeautyMode is accepted only with LOOKS, which resets the menu state and
     * applies looks unless the mode is already LOOKS; any other MakeupMode throws AssertionError.
     * A real BeautyMode sets the MakeupMode with the false flag, opens the panel and closes
     * panelBusy.
     */
    public void enterMode(@NonNull MakeupMode makeupMode, @NonNull BeautyMode beautyMode, @NonNull ItemSubType itemSubType) {
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
        if (beautyMode == BeautyMode.UNDEFINED || beautyMode == null) {
            if (makeupMode == MakeupMode.LOOKS) {
                if (currentMode != MakeupMode.LOOKS) {
                    // Positions of -1 and hierarchy 4 form the same MenuState reset that
                    // enterFeatureRoom sends.
                    StatusManager.notifyStateChanged(new MenuState.Builder()
                            .setMenuPosition(-1)
                            .setGroupPosition(-1)
                            .setSubItemPosition(-1)
                            .setHierarchy(4)
                            .setSelectedPosition(-1)
                            .build());
                    new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();
                    applyLooks();
                }
                Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::LOOKS");
            } else {
                throw new AssertionError("Should not be here!");
            }
        } else {
            StatusManager.getInstance().setMakeupMode(makeupMode, false);
            enterPanel(beautyMode, itemSubType);
            final EditViewActivity.BusySessions busySessions = getBusySessions();
            if (busySessions != null) {
                busySessions.panelBusy.close();
            }

            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
        }
    }

    @Override
    protected void onMakeupModeChanged(@NonNull MakeupMode mode) {
        // Icons are refreshed for every mode except LOOKS and UNDEFINED.
        boolean hasMakeup = mode != MakeupMode.LOOKS;
        if (mode != MakeupMode.UNDEFINED && hasMakeup) {
            updateIcons();
        }
    }

    private void updateIcons() {
        iconCtrl.updateIcons();
    }

    /**
     * Commits the open panel. When the commit future completes and the activity is active, it
     * closes the panel and switches StatusManager to LOOKS with an UNDEFINED BeautyMode. The gate
     * is checked before starting and again in each callback, because the activity may be gone by
     * then. The activity's menu is disabled before the commit starts.
     */
    private void applyLooks() {
        getTipPopup().dismiss();
        final EditViewActivity activity = getEditViewActivity();
        final ActivityUtils.FeatureGate gate = PermissionChecker.forActivity(activity);
        if (!gate.pass()) {
            return;
        }
        activity.setMenuEnabled(false);
        AsyncHelper.addCallback(getBeautifierTaskFuture(), PermissionChecker.guard(gate, new ResultCallback2<BeautifierTaskInfo>() {

            @Override
            public void onSuccess(BeautifierTaskInfo result) {
            }

            @Override
            public void onComplete() {
                if (!gate.pass()) {
                    return;
                }
                // Collapses the group that was last scrolled to, so the menu returns to Looks plus
                // collapsed groups.
                if (menuAdapter.isExpanded(scrollPosition)) {
                    menuAdapter.collapse(scrollPosition);
                }
                activity.runWhenActive(PermissionChecker.guard(gate, new Runnable() {
                    @Override
                    public void run() {
                        activity.closeFeaturePanel();
                        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
                        // Rebinds the Looks item at index 0 and the item at the former group
                        // position.
                        menuAdapter.notifyItemChanged(0);
                        menuAdapter.notifyItemChanged(scrollPosition);
                        YMKFeatureRoomOperationEvent.recordFeature(YMKFeatures.EventFeature.Looks.getName());

                        // The first entry after creation is not counted as a Looks click;
                        // firstEnter is shared with logAndFinish.
                        if (firstEnter) {
                            firstEnter = false;
                        } else {
                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();
                        }
                    }
                }));
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }));
    }

    @Nullable
    private SubItemClickListener findSubItemListener(@NonNull final BeautyMode beautyMode, @NonNull ItemSubType itemSubType) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            Map<ItemSubType, SubItemClickListener> subItemListeners;
            if (this.subItemListeners.get(itemSubType) != null) {
                subItemListeners = this.subItemListeners;
            } else {
                subItemListeners = this.subItemListeners;
                itemSubType = ItemSubType.CONTOUR;
            }
            return subItemListeners.get(itemSubType);
        }

        return beautyModeListeners.get(beautyMode);
    }

    @NonNull
    private ListenableFuture<BeautifierTaskInfo> getBeautifierTaskFuture() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = getTopToolBar();
        } catch (Throwable t) {
            Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", t);
        }
        if (topToolBar != null) {
            FeaturePanel panel = topToolBar.getCurrentPanel();
            if (panel != null) {
                return panel.commit();
            }
        }

        return Futures.immediateCancelledFuture();
    }

    /**
     * Only a SwitchablePanel can block a switch; with no toolbar, no panel, or a panel of any
     * other type the answer is true.
     */
    private boolean canSwitchPanel() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = getTopToolBar();
        } catch (Throwable t) {
            Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", t);
        }
        if (topToolBar != null) {
            FeaturePanel panel = topToolBar.getCurrentPanel();
            if (panel instanceof SwitchablePanel) {
                return ((SwitchablePanel) panel).canSwitch();
            }
        }

        return true;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = menuAdapter.getItem(position);

        if (item instanceof ClickableMenuItem &&
                !getTipPopup().isShowing()) {
            ((ClickableMenuItem) item).performClick();
            getTipPopup().dismiss();
            return false;
        }

        if (!(item instanceof MenuGroup)) {
            return false;
        }
        final MenuGroup group = (MenuGroup) item;
        final boolean isExpandedGroup = group.isExpanded();

        // BusySession.EMPTY is used when no activity is attached, so the close in
        // onAnimationsFinished always has a session to close.
        final BusySession busySession = getEditViewActivity() == null ? BusySession.EMPTY : getEditViewActivity().showDefaultBusy();
        Runnable onItemClicked = new Runnable() {
            @Override
            public void run() {
                MenuItemAnimator menuAnimator = (MenuItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();
                // RecyclerView.ItemAnimator.isRunning with a listener calls it at once when
                // nothing is animating, and otherwise when the running animations end.
                menuAnimator.isRunning(() -> onAnimationsFinished(group, menuAnimator, isExpandedGroup, busySession));
            }
        };
        recyclerView.post(onItemClicked);

        // An expanded group is scrolled near the start of the menu and logged as a saving-page
        // operation.
        if (isExpandedGroup) {
            scrollMenuTo(position);
            new YMKSavingPageEvent(group.getOperation()).send();
        }
        return false;
    }

    /**
     * Runs once item animations settle. For an expanded group it clicks sub item 0, then sets
     * scrolling and the adapter's auto flags back to true. Otherwise, for the eye group only, it
     * posts a full rebind. The busy session from onItemClick is closed in every case.
     */
    private void onAnimationsFinished(MenuGroup item, MenuItemAnimator menuAnimator, boolean isExpandedGroup, BusySession busySession) {
        Log.debug("MakeupMenuBottomToolbar", "onItemClick#menuAnimator.onAnimationsFinished");
        if (isExpandedGroup) {
            SubItem subItem = item.getSubItem(0);
            subItem.performClick();
            menuAnimator.isRunning((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);
            scrollEnabled = true;
            menuAdapter.setAutoCollapseOnExpand(true).setAutoScrollOnExpand(true);
        } else if (item.getMakeupMode() == MakeupMode.EYE) {
            recyclerView.post(() -> collapseMenuItems());
        }
        busySession.close();
    }

    private void collapseMenuItems() {
        menuAdapter.notifyDataSetChanged();
    }

    private void scrollMenuTo(int position) {
        // Stores the position for applyLooks, then scrolls the item to the start with a t36dp
        // offset; Math.max turns a -1 lookup result into 0.
        scrollPosition = position;
        ((LinearLayoutManager) recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(Math.max(position, 0), ResourceUtils.getDimensionPixelSize(R.dimen.t36dp));
    }

    /**
     * With a NONE or null sub type, the first sub item with the same BeautyMode wins; otherwise
     * the first with the same sub type wins, and nothing scrolls if none matches. For example,
     * FACE_CONTOUR with HIGHLIGHT stops at the highlight item, not at the contour item before it.
     */
    private void scrollToSubItem(@NonNull MenuGroup menuGroup, @NonNull BeautyMode beautyMode, @NonNull ItemSubType itemSubType) {
        for (SubItem subItem : menuGroup.getSubItems()) {
            if (itemSubType == ItemSubType.NONE || itemSubType == null) {
                if (subItem.getBeautyMode() == beautyMode) {
                    RecyclerViewScrollUtils.scrollToPosition(recyclerView,
                            menuAdapter.getGlobalPositionOf(subItem));
                    return;
                }
            } else {
                if (subItem.getItemSubType() == itemSubType) {
                    RecyclerViewScrollUtils.scrollToPosition(recyclerView,
                            menuAdapter.getGlobalPositionOf(subItem));
                    return;
                }
            }
        }
    }

    /**
     * Finds the first group whose MakeupMode equals the BeautyMode's MakeupMode, expands it, and
     * scrolls first to the group and then to its matching sub item. The instanceof check skips
     * Looks and the spacer, and with no matching group the menu is left unchanged.
     */
    private void selectSubItem(@NonNull BeautyMode beautyMode, @NonNull ItemSubType itemSubType) {
        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems) {
            if (item instanceof MenuGroup && beautyMode.getMakeupMode() == ((MenuGroup) item).getMakeupMode()) {
                MenuGroup group = (MenuGroup) item;
                menuAdapter.expand(group);
                scrollMenuTo(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) group));
                scrollToSubItem(group, beautyMode, itemSubType);
                return;
            }
        }
    }

    /**
     * One per feature: holds the BeautyMode and an optional sub type, maps them to a panel class
     * and runs the switch sequence. Each instance adds itself to one of the outer maps from its
     * constructor, so creating one is enough to make it reachable.
     */
    abstract class SubItemClickListener implements View.OnClickListener {

        @NonNull
        final BeautyMode beautyMode;

        @NonNull
        ItemSubType subType = ItemSubType.NONE;

        SubItemClickListener(@NonNull BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            beautyModeListeners.put(beautyMode, this);
        }

        SubItemClickListener(@NonNull BeautyMode beautyMode, @NonNull ItemSubType subType) {
            this.beautyMode = beautyMode;
            subItemListeners.put(subType, this);
            this.subType = subType;
        }

        /**
         * Maps the BeautyMode to the panel to instantiate. FACE_CONTOUR picks the highlight panel
         * only for HIGHLIGHT and the contour panel for any other sub type. Modes without a case
         * return null, which enterFeatureRoom turns into an exception.
         */
        @Nullable
        private Class<? extends EditingSessionPanel> getPanelClass() {
            switch (beautyMode) {
                case SHINE_REMOVAL:
                    return ShineRemovalPanel.class;
                case SKIN_SMOOTHER:
                    return SkinSmoothPanel.class;
                case BLEMISH_REMOVAL:
                    return BlemishPanel.class;

                case SKIN_TONER:
                    return FaceFoundationPanel.class;
                case BLUSH:
                    return BlushPanel.class;
                case FACE_CONTOUR:
                    if (subType == ItemSubType.HIGHLIGHT) {
                        return FaceContourHighlightPanel.class;
                    }
                    return FaceContourPanel.class;
                case CONTOUR_NOSE:
                    return NoseContourPanel.class;
                case FACE_RESHAPER:
                    return FaceReshaperPanel.class;
                case FACE_ART:
                    return FacePaintPanel.class;

                case TEETH_WHITENER:
                    return TeethWhitenPanel.class;
                case EYE_LINES:
                    return EyelinerPanel.class;
                case EYE_LASHES:
                    return EyelashesPanel.class;
                case EYE_SHADOW:
                    return EyeShadowPanel.class;
                case EYE_BROW:
                    return EyebrowsPanel.class;
                case EYE_CONTACT:
                    return EyeColorPanel.class;
                case EYE_BAG_REMOVAL:
                    return EyeBagRemovalPanel.class;
                case EYE_ENLARGER:
                    return EyeEnlargerPanel.class;
                case EYE_SPARKLE:
                    return EyeSparklePanel.class;
                case DOUBLE_EYELID:
                    return DoubleEyelidPanel.class;
                case RED_EYE_REMOVAL:
                    return RedEyePanel.class;

                case HAIR_DYE:
                    return HairDyePanel.class;
                case WIG:
                    return WigPanel.class;

                case LIP_STICK:
                    return LipstickPanel.class;

                case NECKLACE:
                    return NecklacePanel.class;
                case EARRINGS:
                    return EarringsPanel.class;
                case EYE_WEAR:
                    return EyeWearPanel.class;
                case HAT:
                    return HatPanel.class;
                case HAIR_BAND:
                    return HairBandPanel.class;

                default:
                    return null;
            }
        }

        @Override
        public final void onClick(View view) {
            onClick();
            iconCtrl.dismissNewIcon(view);
            enter();
            meraAD.ADD_Chalao_Counter3();
        }

        /**
         * Starts a switch only when all four hold: both gates pass, the open panel allows
         * switching, auto-save is on, and the target pair differs from StatusManager's. Otherwise
         * the busy session closes at once. Clearing auto-save blocks other switches until
         * enterFeatureRoom turns it back on. The chain waits for SKU data, commits the current
         * panel, then calls enterFeatureRoom.
         */
        private void enter() {
            Log.debug("MakeupMenuBottomToolbar", "subItem onClick then call enter()");

            final BusySession busySession = getEditViewActivity() != null ?
                    getEditViewActivity().showDefaultBusy() :
                    BusySession.EMPTY;
            ActivityUtils.FeatureGate gate = PermissionChecker.allOf(
                    PermissionChecker.forActivity(getActivity()),
                    PermissionChecker.forFragment(MakeupMenuBottomToolbar.this));
            // The tip popup is dismissed whenever the gates pass, even when no switch follows.
            if (gate.pass()) {
                getTipPopup().dismiss();
            }
            if (gate.pass() && canSwitchPanel() && StatusManager.getInstance().isAutoSave()
                    && (StatusManager.getInstance().getBeautyMode() != beautyMode || StatusManager.getInstance().getItemSubType() != subType)) {
                StatusManager.getInstance().setAutoSave(false);

                Log.debug("MakeupMenuBottomToolbar", "Call createInitLocalSkuFuture()");
                ResultCallback2<BeautifierTaskInfo> callback =
                        PermissionChecker.guard(gate, new ResultCallback2<BeautifierTaskInfo>() {
                            @Override
                            public void onComplete() {
                                // An image id of -1 starts LauncherActivity, and enterFeatureRoom
                                // then runs as on the normal path.
                                if (StatusManager.getInstance().getImageId() == -1L) {
                                    Log.debug("MakeupMenuBottomToolbar", "ImageID is -1, let user go to LauncherActivity");
                                    busySession.close();
                                    Intent i = new Intent(getEditViewActivity(), LauncherActivity.class);
                                    startActivity(i);
                                }
                                enterFeatureRoom();
                                busySession.close();
                            }
                        });
                // The callback runs on the main thread through CallingThread.MAIN and is wrapped
                // by the same gate that was checked above.
                AsyncHelper.addCallback(FutureChain.of(waitForSkuReady())
                                .thenAsync((AsyncFunction<String, BeautifierTaskInfo>) s -> loadBeautifierTask(s)),
                        callback,
                        CallingThread.MAIN);
                return;
            }
            busySession.close();
        }

        /**
         * Ignores s; it is the async step that commits the current panel only after
         * waitForSkuReady has resolved.
         */
        private ListenableFuture loadBeautifierTask(@NonNull String s) throws Exception {
            return getBeautifierTaskFuture();
        }

        /**
         * Resolves to the BeautyMode name. It is cancelled at once if the activity gate fails,
         * resolves at once for feature types that SkuManager2 does not list, and otherwise
         * resolves after prioritizeSku completes on the main thread. An error from prioritizeSku
         * fails the future, and the subscription is handed to the activity through addDisposable.
         */
        private ListenableFuture<String> waitForSkuReady() {
            EditViewActivity editViewActivity = getEditViewActivity();
            if (!PermissionChecker.forActivity(editViewActivity).pass()) {
                return Futures.immediateCancelledFuture();
            }

            if (!SkuManager2.getFeatureTypeNames().contains(beautyMode.getFeatureType().toString())) {
                return Futures.immediateFuture(beautyMode.name());
            }

            Log.debug("MakeupMenuBottomToolbar", "To subscribe waitForSkuReady, type: " +
                    beautyMode.getFeatureType() + ", language: " + UserIdProvider.getLanguage());
            final SettableFuture<String> f = SettableFuture.create();
            editViewActivity.addDisposable(SkuManager2.getInstance()
                    .prioritizeSku(beautyMode.getFeatureType().toString(), UserIdProvider.getLanguage())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> markSkuReady(f))
                    .doOnError(t -> f.setException(t))
                    .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER));
            return f;
        }

        /**
         * Completes the future with the BeautyMode name, which lets the chain in enter go on to
         * loadBeautifierTask.
         */
        private void markSkuReady(SettableFuture<String> f) throws Exception {
            Log.debug("MakeupMenuBottomToolbar", "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
            f.set(beautyMode.name());
        }

        /**
         * StatusManager is updated before the panel is built, so the new panel sees its BeautyMode
         * and sub type. The panel is created by reflection through its no-argument constructor,
         * and any failure, including a null class, is rethrown through ExceptionUtils.propagate.
         * commitAllowingStateLoss lets the fragment replacement go through even after the
         * activity's state has been saved.
         */
        private void enterFeatureRoom() {
            Log.debug("MakeupMenuBottomToolbar", "enterFeatureRoom");
            StatusManager.getInstance().setBeautyMode(beautyMode);
            StatusManager.getInstance().setItemSubType(subType);

            menuAdapter.notifyDataSetChanged(); // to collapse items
            final EditingSessionPanel panel;
            try {
                Class<? extends EditingSessionPanel> clz;
                clz = getPanelClass();
                panel = Objects.requireNonNull(clz).newInstance();
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
            StatusManager.notifyStateChanged(new MenuState.Builder()
                    .setMenuPosition(-1)
                    .setGroupPosition(-1)
                    .setSubItemPosition(-1)
                    .setHierarchy(4)
                    .setSelectedPosition(-1)
                    .build());
            // MakeupMode is set only when it changes, with the same true flag that applyLooks
            // passes.
            if (StatusManager.getInstance().getMakeupMode() != beautyMode.getMakeupMode()) {
                StatusManager.getInstance().setMakeupMode(beautyMode.getMakeupMode(), true);
            }
            getEditViewActivity().replacePanel(panel)
                    .commitAllowingStateLoss();
            // The icon refresh, turning auto-save back on and logging go through
            // Globals.runOnUiThread; until auto-save is on again, enter() refuses any further
            // switch.
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIcons();
                    StatusManager.getInstance().setAutoSave(true);
                    logAndFinish();
                }
            });
            final EditViewActivity editViewActivity = getEditViewActivity();
            if (editViewActivity != null) {
                editViewActivity.onEnterBeautyMode(beautyMode);
            }
        }

        /**
         * Records the feature name, splitting FACE_CONTOUR into highlight or contour by sub type.
         * trackEnter is skipped for the first room entered, because firstEnter is shared with
         * applyLooks.
         */
        private void logAndFinish() {
            String beautyMode_logEventName = beautyMode.getEventFeature().getName();
            YMKFeatureRoomOperationEvent.recordFeature(beautyMode == BeautyMode.FACE_CONTOUR ?
                    (subType == ItemSubType.HIGHLIGHT ? YMKFeatures.EventFeature.FaceHighlight : YMKFeatures.EventFeature.FaceContourPattern).getName() :
                    beautyMode_logEventName);
            if (firstEnter) {
                firstEnter = false;
                return;
            }
            trackEnter();
        }

        /**
         * Empty by default; the listeners built in the constructor override it to send the feature
         * room page view.
         */
        void trackEnter() {
        }

        /** Tracks the tap on the sub item (the feature's click events); trackEnter tracks the panel entered. */
        void onClick() {
        }
    }
}
