/*
 * Full-screen detail view of one stored skin record: it loads the record's photo, runs face
 * detection and skin analysis on it again, and shows the rendered result next to the stored
 * scores. Showing the dialog calls loadDetailImage, whose Glide callback starts GenerateImageTask.
 * That task calls back into analyzeSkin and renderSkinCareImage, and it finishes through
 * updateScores and showImage. Tapping a score row re-renders only that layer from the cached
 * liveResult, and pressing the image swaps between the original and the analyzed bitmap. The
 * engine's skin care mode is enabled in onCreate and released in dismiss, which also recycles the
 * last analyzed bitmap. The delete button removes the record here, or on the server first when it
 * has a uid.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import com.pf.common.utility.DateUtils;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinCarePreviewEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;

import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

/**
 * analyzedBitmap and liveResult are written from the background tasks and read by UI-thread
 * handlers; the dialog owns analyzedBitmap and recycles it on dismiss.
 */
public class SkinCareDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {

    /**
     * The record on screen; the delete flow changes it in place (uid, both URIs, isDeleted) and
     * then persists it.
     */
    private final welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SkinRecord skinRecord;
    /**
     * The row the dialog opened on; it decides the layers of the first render and which row is
     * selected afterwards.
     */
    private final welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score;

    private ImageView detailImage;
    private View scoreRegion;
    private View backButton;
    private View scorePanel;
    private View deleteButton;
    private TextView totalScoreText;
    private TextView skinHealthText;
    View skinHealthView;
    /**
     * Set only by deleteHere; the caller reads it through isDeleted() to learn whether the record
     * was removed.
     */
    private boolean deleted;
    /**
     * Supplies the busy indicator, through showBusy, for each photo load and each re-render.
     */
    private final welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen loader;
    private final LifecycleUtils helper = new LifecycleUtils();
    /**
     * One row per Score constant, read by ordinal; bindViews fills slot i from SCORE_VIEW_IDS[i],
     * so that array must list the views in the same order as the ordinals.
     */
    final SkinCareDetailDialog.ScoreRow[] scoreRows = new SkinCareDetailDialog.ScoreRow[5];
    /**
     * Most recent rendered image; the touch-release handler puts it back on screen and dismiss
     * recycles it.
     */
    Bitmap analyzedBitmap;
    /**
     * Photo, detected faces and stored report from the first successful analysis; null until then,
     * and row taps need it to re-render.
     */
    LiveMakeupCtrl.CaptureResult liveResult;

    public SkinCareDetailDialog(Activity activity, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SkinRecord record, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen loader, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score) {
        super(activity, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.layout.dialog_new_skin_care_detail);
        this.skinRecord = record;
        this.loader = loader;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with releaseSkinCare in dismiss.
        VenusHelper.getInstance().setSkinCareEnabled(true);
        bindViews();
        // The photo load starts from onShow, so nothing is fetched until the dialog is actually on
        // screen.
        this.setOnShowListener(this);
        SkinCarePreviewEvent.setSource("show").page("diary_preview").send();
    }

    private void bindViews() {
        this.scoreRegion = this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinScoreRegion);
        this.backButton = this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinCareDetailBackButton);
        this.detailImage = (ImageView) this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.detail_image);
        this.scorePanel = this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.scorePanel);
        this.deleteButton = this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinCareDetailDeleteButton);
        this.totalScoreText = (TextView) this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.totalScore);
        this.skinHealthText = (TextView) this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinHealthText);
        this.skinHealthView = this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinHealth);
        // Invisible, not gone: the panel stays hidden, but keeps its layout space, until
        // updateScores() has values to show.
        this.scorePanel.setVisibility(View.INVISIBLE);

        // The array length bounds the loop, so SCORE_VIEW_IDS needs at least five ids.
        for(int i = 0; i < this.scoreRows.length; ++i) {
            this.scoreRows[i] = new SkinCareDetailDialog.ScoreRow(this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SCORE_VIEW_IDS[i]));
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinCareDetailDialog.this.dismiss();
            }
        });
        this.deleteButton.setOnClickListener(this.helper.wrap(this.onDeleteClick));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Fires on every show, so showing the dialog again reloads the photo and runs the analysis
        // again.
        this.loadDetailImage();
    }

    @Override
    public void dismiss() {
        // The bitmap is recycled only after the window is gone; nulling the field makes a second
        // dismiss skip the recycle.
        super.dismiss();
        if (this.analyzedBitmap != null) {
            this.analyzedBitmap.recycle();
            this.analyzedBitmap = null;
        }

        // Releases what onCreate enabled; this runs on every way out, including the alert buttons
        // and the delete flow.
        VenusHelper.getInstance().releaseSkinCare();
    }

    private void loadDetailImage() {
        // With no photo URI there is nothing to load, so the network message is shown and OK
        // closes the dialog.
        if (this.skinRecord.originalUrl == null) {
            (new AlertDialog.Builder(this.getActivity()))
                    .setDefaultStyle()
                    .setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SkinCareDetailDialog.this.dismiss();
                        }
                    })
                    .setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.network_not_available)
                    .show();
        } else {
            // Closed by the load-failure handler below, by ResultRunnable, or by ErrorRunnable for
            // a face failure.
            final BusySession session = this.loader.showBusy(500L, 0);
            // Both listener callbacks return false, which leaves Glide free to carry on with its
            // own handling.
            Glide.with(this.getActivity()).asBitmap().load(this.skinRecord.originalUrl).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // The raw photo goes on screen at once on the UI thread; the analyzed image
                    // may replace it later.
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SkinCareDetailDialog.this.detailImage != null) {
                                // A recycled bitmap is only logged; it is still handed to the
                                // view.
                                if (bitmap.isRecycled()) {
                                    Log.debug("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - resource isRecycled");
                                }

                                SkinCareDetailDialog.this.detailImage.setImageBitmap(bitmap);
                            }

                        }
                    });
                    // Picks the layers for the opening row with updateUi false, so rows are
                    // highlighted later by updateScores. For SPOT the call is
                    // buildParameters(false, true, false, false, false), a spot-only render; ALL
                    // or any other value renders all four layers.
                    SkinAnalysisParameters parameters;
                    switch(SkinCareDetailDialog.this.score) {
                        case SPOT:
                            parameters = SkinCareDetailDialog.this.buildParameters(false, true, false, false, false);
                            break;
                        case WRINKLE:
                            parameters = SkinCareDetailDialog.this.buildParameters(true, false, false, false, false);
                            break;
                        case TEXTURE:
                            parameters = SkinCareDetailDialog.this.buildParameters(false, false, true, false, false);
                            break;
                        case DARK_CIRCLE:
                            parameters = SkinCareDetailDialog.this.buildParameters(false, false, false, true, false);
                            break;
                        default:
                            parameters = SkinCareDetailDialog.this.buildParameters(true, true, true, true, false);
                    }

                    // The report is rebuilt from the record's saved numbers rather than from the
                    // new analysis, so the scores match what was stored.
                    SkinAnalysisReport skinAnalysisReport = new SkinAnalysisReport();
                    skinAnalysisReport.spot_report = SkinCareDetailDialog.this.skinRecord.spot;
                    skinAnalysisReport.texture_report = SkinCareDetailDialog.this.skinRecord.texture;
                    skinAnalysisReport.wrinkle_report = SkinCareDetailDialog.this.skinRecord.wrinkle;
                    skinAnalysisReport.dark_circle_report = SkinCareDetailDialog.this.skinRecord.darkCircle;
                    skinAnalysisReport.total_score = SkinCareDetailDialog.this.skinRecord.totalScore;
                    skinAnalysisReport.skin_age = SkinCareDetailDialog.this.skinRecord.skinAge;
                    // GenerateImageTask takes over the busy session from here.
                    SkinCareDetailDialog.this.startImageGeneration(session, bitmap, parameters, skinAnalysisReport, SkinCareDetailDialog.this.score);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            session.close();
                            // Online, the alert offers Retry, which calls loadDetailImage again
                            // with a new busy session, and Cancel, which closes the dialog;
                            // offline, the only button is OK, which closes the dialog.
                            if (DeviceUtils2.isNetworkConnected(AppContext.getContext())) {
                                (new AlertDialog.Builder(SkinCareDetailDialog.this.getActivity()))
                                        .setDefaultStyle()
                                        .setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.more_retry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SkinCareDetailDialog.this.loadDetailImage();
                                            }
                                        })
                                        .setNegativeButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SkinCareDetailDialog.this.dismiss();
                                            }
                                        })
                                        .setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.network_not_available)
                                        .show();
                            } else {
                                (new AlertDialog.Builder(SkinCareDetailDialog.this.getActivity()))
                                        .setDefaultStyle()
                                        .setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SkinCareDetailDialog.this.dismiss();
                                            }
                                        })
                                        .setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.network_not_available)
                                        .show();
                            }

                        }
                    });
                    return false;
                }
            }).submit();
        }

    }

    /**
     * Called by ResultRunnable on the UI thread. A null report shows "- -" placeholders and zero
     * scores, which leaves only the overall row available.
     */
    void updateScores(SkinAnalysisReport report, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score) {
        this.totalScoreText.setText(report != null ? String.valueOf(report.total_score) : "- -");
        ((TextView) this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinAge)).setText(report != null ? String.valueOf(report.skin_age) : "- -");
        ((TextView) this.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.skinDetailTime)).setText(this.skinRecord != null ? DateUtils.formatDate(this.skinRecord.date) + " " + DateUtils.formatTime(this.skinRecord.date) : "");
        // Reveals the panel that bindViews hid.
        if (this.scorePanel != null) {
            this.scorePanel.setVisibility(View.VISIBLE);
        }

        if (report != null) {
            this.updateScoreValues(true, report.total_score, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            this.updateScoreValues(true, 0, 0, 0, 0, 0);
        }

        // Highlights the row matching the opening score; ALL or any other value passes all four
        // flags, which updateRowSelection shows as the overall row.
        switch(score) {
            case SPOT:
                this.updateRowSelection(false, true, false, false);
                break;
            case WRINKLE:
                this.updateRowSelection(true, false, false, false);
                break;
            case TEXTURE:
                this.updateRowSelection(false, false, true, false);
                break;
            case DARK_CIRCLE:
                this.updateRowSelection(false, false, false, true);
                break;
            default:
                this.updateRowSelection(true, true, true, true);
        }

    }

    /**
     * The overall row is always available; any other row is available only for a non-zero score.
     * For example, spot 0 and wrinkle 35 leave the spot row unavailable and the wrinkle row
     * available.
     */
    private void updateScoreValues(boolean animation, int currentValue, int spot, int wrinkle, int texture, int darkCircle) {
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.ALL.ordinal()].showScore(currentValue, animation);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.ALL.ordinal()].setAvailable(true);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].showScore(spot, animation);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].setAvailable(spot != 0);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].showScore(wrinkle, animation);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].setAvailable(wrinkle != 0);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].showScore(texture, animation);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].setAvailable(texture != 0);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].showScore(darkCircle, animation);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setAvailable(darkCircle != 0);
    }

    /**
     * Score-row handler, attached by GenerateImageTask.onDone only after the first render produced
     * a bitmap.
     */
    private final View.OnClickListener onScoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored when the tapped view is itself in the selected state; skinHealthView is set
            // so whenever all layers are shown, so tapping it then does nothing.
            if (!view.isSelected()) {
                // Locks the back button and the layer rows until showImage unlocks them at the end
                // of the render.
                SkinCareDetailDialog.this.setSelectionEnabled(false);
                String e = "all";
                SkinCare.SkinAnalysisParameters param = null;
                // Views are matched by identity; a view that matches no layer row, such as the
                // overall row or the skin health view, falls to the all-layers case. Every
                // buildParameters call here passes updateUi true, so the highlight moves before
                // the render starts.
                if (view == SkinCareDetailDialog.this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
                    e = "wrinkle";
                    param = SkinCareDetailDialog.this.buildParameters(true, false, false, false, true);
                } else if (view == SkinCareDetailDialog.this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].getView()) {
                    e = "spot";
                    param = SkinCareDetailDialog.this.buildParameters(false, true, false, false, true);
                } else if (view == SkinCareDetailDialog.this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
                    e = "texture";
                    param = SkinCareDetailDialog.this.buildParameters(false, false, true, false, true);
                } else if (view == SkinCareDetailDialog.this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
                    e = "dark_circle";
                    param = SkinCareDetailDialog.this.buildParameters(false, false, false, true, true);
                } else {
                    param = SkinCareDetailDialog.this.buildParameters(true, true, true, true, true);
                }

                // liveResult is the one saved by GenerateImageTask; without it the render returns
                // null and the original photo stays.
                SkinCareDetailDialog.this.generateAnalysisImage(param, SkinCareDetailDialog.this.liveResult);
                SkinCarePreviewEvent.setSource(e).page("diary_preview").send();
            }
        }
    };
    /**
     * A long press swaps in the unprocessed photo; returning false leaves the event unconsumed.
     */
    private View.OnLongClickListener onImageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SkinCareDetailDialog.this.detailImage.setImageBitmap(SkinCareDetailDialog.this.liveResult.originalImage);
            SkinCarePreviewEvent.setSource("view_original").page("diary_preview").send();
            return false;
        }
    };
    /**
     * Releasing the press puts the analyzed image back, so holding the image compares before and
     * after; action 1 is MotionEvent.ACTION_UP. Returning false lets the long-press detection
     * still receive the touch.
     */
    private View.OnTouchListener onImageTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (1 == event.getAction()) {
                SkinCareDetailDialog.this.detailImage.setImageBitmap(SkinCareDetailDialog.this.analyzedBitmap);
            }

            return false;
        }
    };

    /**
     * Null entries are skipped; each view gets the score handler through the lifecycle helper's
     * wrap.
     */
    void bindClickListeners(View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(this.helper.wrap(this.onScoreClick));
            }
        }

    }

    /**
     * The back button is locked together with the score rows, so the dialog can't be left in the
     * middle of a render. Clickable follows the enabled flag, so the views respond to taps again
     * once selection is re-enabled.
     */
    private void setSelectionEnabled(boolean enabled) {
        ViewGroupUtils group = ViewGroupUtils.of(new View[]{this.backButton, this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].getView(), this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()});
        group.setClickable(enabled);

        group.setEnabled(enabled);
    }

    /**
     * Flags come in the order wrinkle, spot, texture, darkCircle, and realtime is always false
     * here. With updateUi true, the row highlights follow the same flags.
     */
    private SkinAnalysisParameters buildParameters(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle, boolean updateUi) {
        if (updateUi) {
            this.updateRowSelection(wrinkle, spot, texture, darkCircle);
        }

        return SkinAnalysisParameters.builder().realtime(false).wrinkle(wrinkle).spot(spot).texture(texture).darkCircle(darkCircle);
    }

    private void updateRowSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        // all is true only when all four flags are; then the four layer rows are cleared, and the
        // overall row and skin health view are selected instead. Example: (false, true, false,
        // false) selects just the spot row and leaves all false.
        boolean all = wrinkle && spot && texture && darkCircle;
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].setSelectedState(spot && !all, true);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedState(wrinkle && !all, true);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedState(texture && !all, true);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedState(darkCircle && !all, true);
        this.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.ALL.ordinal()].setSelectedState(all, true);
        this.skinHealthView.setSelected(all);
        // A zero radius removes the text shadow while the overall row is selected; otherwise a
        // 2-pixel shadow offset by 1,1 is drawn.
        if (all) {
            this.skinHealthText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            this.totalScoreText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        } else {
            this.skinHealthText.setShadowLayer(2.0F, 1.0F, 1.0F, -16777216);
            this.totalScoreText.setShadowLayer(2.0F, 1.0F, 1.0F, -16777216);
        }

    }

    /**
     * Re-renders one layer set from liveResult's original pixels, without running face detection
     * again.
     */
    private void generateAnalysisImage(final SkinAnalysisParameters parameters, final LiveMakeupCtrl.CaptureResult liveResult) {
        final BusySession session = this.loader.showBusy(500L, 0);
        (new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void aVoid) throws PromisedTask.TaskError {
                Bitmap cosmeticViewerBitmap = null;
                // Any missing piece (no parameters, no liveResult, no faces or no original image)
                // yields null, and onDone then shows the original photo.
                if (parameters != null && liveResult != null && !CollectionUtils.isEmpty(liveResult.faces) && liveResult.originalImage != null) {
                    int width = liveResult.originalImage.getWidth();
                    int height = liveResult.originalImage.getHeight();
                    int[] inputData = new int[width * height];
                    liveResult.originalImage.getPixels(inputData, 0, width, 0, 0, width, height);
                    // renderSkinCareImage writes into inputData, so each render starts from a
                    // fresh copy of the original pixels.
                    cosmeticViewerBitmap = SkinCareDetailDialog.this.renderSkinCareImage(width, height, parameters, inputData);
                }

                return cosmeticViewerBitmap;
            }

            @Override
            protected void onDone(Bitmap result) {
                SkinCareDetailDialog.this.analyzedBitmap = result;
                // A null result falls back to the original photo.
                this.showOnUi(result == null ? SkinCareDetailDialog.this.liveResult.originalImage : result);
            }

            @Override
            protected void onError(int status) {
                // Both error overloads fall back to the original photo, so the busy session still
                // closes and the rows are unlocked.
                super.onError(status);
                Log.error("SkinCareDetailDialog", "Switch image fail : " + String.valueOf(status));
                this.showOnUi(SkinCareDetailDialog.this.liveResult.originalImage);
            }

            @Override
            protected void onError(TaskError err) {
                super.onError(err);
                this.showOnUi(SkinCareDetailDialog.this.liveResult.originalImage);
            }

            // Closes the busy session and unlocks the rows through showImage on the UI thread;
            // nothing runs when the dialog has no activity.
            private void showOnUi(final Bitmap resultBitmap) {
                Activity activity = SkinCareDetailDialog.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            session.close();
                            SkinCareDetailDialog.this.showImage(resultBitmap);
                        }
                    });
                }

            }
        }).execute(null);
    }

    /**
     * A null bitmap keeps the current image and press listeners. The score region and the rows are
     * enabled either way, which ends the lock from setSelectionEnabled(false).
     */
    void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            this.detailImage.setImageBitmap(bitmap);
            this.detailImage.setOnLongClickListener(this.onImageLongClick);
            this.detailImage.setOnTouchListener(this.onImageTouch);
        }

        this.scoreRegion.setVisibility(View.VISIBLE);
        this.setSelectionEnabled(true);
    }

    /**
     * The task owns the busy session from here on.
     */
    private void startImageGeneration(final BusySession session, Bitmap origin, SkinAnalysisParameters parameters, SkinAnalysisReport report, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score) {
        (new GenerateImageTask(this, origin, parameters, report, session, score)).execute(null);
    }

    /**
     * Runs on GenerateImageTask's worker thread. A zero size, an empty or null pixel array, or
     * missing face data returns false, and the task turns that into code -1000. The stride is
     * width * 4 bytes, one int per pixel, so 1080 wide gives 4320. The report filled here is local
     * and dropped; only the boolean reaches the caller.
     */
    boolean analyzeSkin(int width, int height, int[] inputData, Rect leaveRect, FaceAlignData analysisHandle) {
        if (width != 0 && height != 0 && inputData != null && inputData.length != 0 && leaveRect != null && analysisHandle != null) {
            SkinAnalysisReport skinAnalysisReport = new SkinAnalysisReport();
            return VenusHelper.getInstance().analyzeSkin(inputData, width, height, width * 4, leaveRect, false, skinAnalysisReport, analysisHandle);
        } else {
            Log.error("SkinCareDetailDialog", "[getSkinAnalysisReport] The input parameter is wrong");
            return false;
        }
    }

    /**
     * Waits through waitForReady with 50 and returns its answer.
     */
    final boolean isReady() {
        int wait = 50;
        return VenusHelper.getInstance().waitForReady(wait);
    }

    /**
     * The bitmap is built from inputData after the render call, so the render works on that array
     * in place. Zero width or height returns null. Example: 640x480 uses stride 2560 and yields a
     * 640x480 ARGB_8888 bitmap.
     */
    Bitmap renderSkinCareImage(int width, int height, SkinAnalysisParameters parameters, int[] inputData) {
        if (width != 0 && height != 0) {
            VenusHelper.getInstance().renderSkinAnalysis(inputData, width, height, width * 4, parameters);
            Bitmap cosmeticViewerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cosmeticViewerBitmap.setPixels(inputData, 0, width, 0, 0, width, height);
            return cosmeticViewerBitmap;
        } else {
            Log.error("SkinCareDetailDialog", "[getSkinCareDetailImage] The input parameter is wrong");
            return null;
        }
    }

    private void deleteSkinCareRecord(final String uid) {
        // The account token, the "SkinCare" type and the record's uid name the server entry to
        // delete.
        NetworkUser.deleteUserData(AccountManager.getAccountToken(), "SkinCare", uid).then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(Void aVoid) {
                // Gone from the server, the record goes here too, as a record kept only here does.
                SkinCareDetailDialog.this.deleteHere();
            }

            @Override
            protected void onError(int errCode) {
                // On failure only the base handler runs; the record and the dialog stay as they
                // are.
                super.onError(errCode);
            }
        });
    }

    /**
     * Deletes the record's files; the record is kept as a tombstone flagged isDeleted with empty
     * URIs, then persisted, and the dialog closes.
     */
    private void deleteHere() {
        deleteLocalFiles(skinRecord);
        skinRecord.avatarUrl = Uri.parse("");
        skinRecord.originalUrl = Uri.parse("");
        skinRecord.isDeleted = true;
        // updateRecord changes the stored copy before saveRecords writes the records out, so the
        // flagged version is the one saved.
        SkinCareDaily.updateRecord(skinRecord);
        SkinCareDaily.saveRecords();
        // Set before dismiss, so isDeleted() is already true when the dismissal is handled.
        deleted = true;
        dismiss();
    }

    private void deleteLocalFiles(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SkinRecord record) {
        if (record != null) {
            // Assumes both URIs are non-null and take their paths as file paths. Files
            // that are missing are skipped.
            File originalFile = new File(record.originalUrl.getPath());
            if (originalFile.exists()) {
                originalFile.delete();
            }

            File avatarFile = new File(record.avatarUrl.getPath());
            if (avatarFile.exists()) {
                avatarFile.delete();
            }

        }
    }

    private final View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Logs the delete tap before the confirmation alert appears.
            SkinCarePreviewEvent.setSource("delete").page("diary_preview").send();
            (new AlertDialog.Builder(SkinCareDetailDialog.this
                    .getActivity())).setDefaultStyle().setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Takes the uid from the queried record with the same date; when none matches,
                    // the dialog's own uid is kept.
                    SkinCareDaily.queryRecords(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordMap) throws Exception {
                            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SkinRecord record = skinRecordMap.get(SkinCareDetailDialog.this.skinRecord.date);
                            if (!skinRecordMap.isEmpty() && record != null) {
                                SkinCareDetailDialog.this.skinRecord.uid = record.uid;
                            }

                            // Records without a server uid exist only locally and are removed right here
                            if (SkinCareDetailDialog.this.skinRecord.uid == null) {
                                SkinCareDetailDialog.this.deleteHere();
                            } else if (!com.pf.common.utility.DeviceUtils2.isNetworkConnected(AppContext.getContext())) {
                                (new AlertDialog.Builder(SkinCareDetailDialog.this.getActivity())).setDefaultStyle().setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok, null).setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.network_not_available).show();
                            } else {
                                // Online: the server delete runs first, and the local cleanup
                                // follows in its onDone.
                                SkinCareDetailDialog.this.deleteSkinCareRecord(SkinCareDetailDialog.this.skinRecord.uid);
                            }

                        }
                    });
                }
            }).setNegativeButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.common_Cancel, null).setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.skin_care_delete_photo_dialog_title).show();
        }
    };

    /**
     * True once deleteHere has run in this dialog.
     */
    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Row view for one score; it replaces the holder's progress drawing and its selection
     * toggling.
     */
    class ScoreRow extends welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.ScoreViewHolder {
        ScoreRow(View root) {
            super(root);
        }

        @Override
        public void setScore(int score, boolean animation) {
            // The bar holds either 102 or 0: any positive score sets 102, while zero or a negative
            // score leaves it empty.
            if (score > 0) {
                this.progressBar.setProgress(102);
            } else {
                this.progressBar.setProgress(0);
            }

        }

        @Override
        public void setSelectedState(boolean selected, boolean animation) {
            // setSelected is called only when the state actually changes, and a row without a
            // selectView is left alone.
            if (this.selectView != null && selected != this.selectView.isSelected()) {
                this.selectView.setSelected(selected);
            }

        }
    }
}
