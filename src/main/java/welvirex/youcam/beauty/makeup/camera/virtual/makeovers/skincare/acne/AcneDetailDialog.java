/*
 * Shows one saved acne scan as a dialog. It holds the left, front and right result photos, which
 * the arrow buttons or a horizontal fling switch between, plus the grade and the three per-side
 * scores for the side on display. currentIndex (0 left, 1 front, 2 right) is the shared state that
 * ties the bitmap array, the score views and the arrow visibility together, so each path that
 * changes it also refreshes those. Deleting goes through a confirmation and a lookup of the stored
 * record's uid, then either a local tombstone or a server delete followed by the same local step.
 * dataChanged then tells the host whether its list needs reloading.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import com.pf.common.utility.DateUtils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.LifecycleUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.AcneCameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily.AcneRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily.Score;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily.ScoreView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;

import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    /**
     * The button gets the wrapped listener from clickGuard, not deleteClickListener itself.
     */
    private final LifecycleUtils clickGuard = new LifecycleUtils();
    private final MakeoverScreen callback;
    private final Activity activity;
    /**
     * One view per Score value, indexed by ordinal, filled in onCreate from
     * AcneCameraCtrl.scoreViewIds in the same order.
     */
    private final ScoreView[] scoreViews = new ScoreView[4];
    private final AcneRecord record;
    /**
     * Decoded face images by side, using the same numbering as currentIndex (0 left, 1 front, 2
     * right); a slot stays null until its Glide load arrives.
     */
    private final Bitmap[] bitmaps = new Bitmap[3];
    private GestureDetector gestureDetector;
    private View backButton;
    private View deleteButton;
    private ImageView detailImage;
    private View previousButton, nextButton;
    private TextView timeText;
    private TextView gradeTextView;
    private View gradeTipView;
    private boolean dataChanged;
    /**
     * The initial 1 is always replaced by the constructor's index. That index must be 0 to 2,
     * because updateScoreViews matches only those and bitmaps has three slots.
     */
    private int currentIndex = 1;

    public AcneDetailDialog(final Activity activity, final MakeoverScreen callback, final AcneRecord record, final int index) {
        super(activity, R.layout.dialog_acne_detail);
        this.activity = activity;
        this.record = record;
        this.callback = callback;
        currentIndex = index;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = findViewById(R.id.detail_image);
        // gestureDetector is assigned later in this method, before any touch can be delivered to
        // the view.
        detailImage.setOnTouchListener((view, motionEvent) -> onImageTouch(view, motionEvent));
        previousButton = findViewById(R.id.switchPrevious);
        nextButton = findViewById(R.id.switchNext);
        for (int i = 0; i < scoreViews.length; i++) {
            // The second argument is true only for the first view, index 0.
            scoreViews[i] = new ScoreView(findViewById(AcneCameraCtrl.scoreViewIds[i]), i == 0);
        }
        gradeTextView = findViewById(R.id.gradeTextSample);
        // The sample grade text is set first so that, after its first layout, its text size can be
        // copied to all four score views; the listener removes itself so the copy happens once.
        AcneCameraCtrl.setGradeText(gradeTextView);
        gradeTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int l, final int t, final int r, final int b, final int oldL, final int oldT, final int oldR, final int oldB) {
                gradeTextView.removeOnLayoutChangeListener(this);
                final float textSize = gradeTextView.getTextSize();
                for (final ScoreView view1 : scoreViews) {
                    view1.setTextSize(textSize);
                }
            }
        });
        backButton.setOnClickListener(view -> onCloseClick(view));
        deleteButton.setOnClickListener(clickGuard.wrap(deleteClickListener));
        previousButton.setOnClickListener(view -> onPreviousClick(view));
        nextButton.setOnClickListener(view -> onNextClick(view));

        timeText = findViewById(R.id.acneDetailTime);
        // Date and time of the scan, both formatted from record.date and joined by a space.
        final String timeDate = DateUtils.formatDate((record.date)) + " " + DateUtils.formatTime(record.date);
        timeText.setText(timeDate);

        gradeTipView = findViewById(R.id.gradeTip);
        gradeTipView.setOnClickListener(view -> showGradeTip(view));
        // Scores appear before any image loads, since they come from the record alone.
        updateScoreViews();

        gestureDetector = new GestureDetector(activity, flingListener);

        // The three loads run at once and may finish in any order; loadFaceImage waits for all of
        // them before the first image shows.
        loadFaceImage(0, record.leftFaceResultImg);
        loadFaceImage(1, record.frontFaceResultImg);
        loadFaceImage(2, record.rightFaceResultImg);
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture after the
     * down event; without that the detector would never see the moves and the up needed to report
     * a fling.
     */
    private boolean onImageTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    private void onCloseClick(final View view) {
        dismiss();
    }

    private void onPreviousClick(final View view) {
        showPrevious();
    }

    private void onNextClick(final View view) {
        showNext();
    }

    private void showGradeTip(final View view) {
        final int[] loc = new int[2];
        gradeTipView.getLocationInWindow(loc);
        // The anchor is the horizontal center and the top edge of the grade-tip icon, in window
        // coordinates.
        new GeaTipBubbleDialog(activity, loc[0] + gradeTipView.getWidth() / 2, loc[1]).show();
    }

    /**
     * The grade is shared by all sides, while the other three scores are read from the fields of
     * the side in currentIndex. An index outside 0 to 2 matches no case and leaves those three as
     * they were.
     */
    private void updateScoreViews() {
        scoreViews[Score.GEA.ordinal()].setScore(record.geaGrade);
        switch (currentIndex) {
            case 0:
                scoreViews[Score.PIMPLE.ordinal()].setScore(record.leftFacePimple);
                scoreViews[Score.BLACKHEAD.ordinal()].setScore(record.leftFaceBlackhead);
                scoreViews[Score.PIGMENTEDMARK.ordinal()].setScore(record.leftFacePigmentedMark);
                break;
            case 1:
                scoreViews[Score.PIMPLE.ordinal()].setScore(record.frontFacePimple);
                scoreViews[Score.BLACKHEAD.ordinal()].setScore(record.frontFaceBlackhead);
                scoreViews[Score.PIGMENTEDMARK.ordinal()].setScore(record.frontFacePigmentedMark);
                break;
            case 2:
                scoreViews[Score.PIMPLE.ordinal()].setScore(record.rightFacePimple);
                scoreViews[Score.BLACKHEAD.ordinal()].setScore(record.rightFaceBlackhead);
                scoreViews[Score.PIGMENTEDMARK.ordinal()].setScore(record.rightFacePigmentedMark);
                break;
        }
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {

    }

    @SuppressLint("CheckResult")
    private void loadFaceImage(final int index, final String path) {
        Glide.with(activity).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                bitmaps[index] = resource;
                if (bitmaps[0] != null && bitmaps[1] != null && bitmaps[2] != null) {
                    detailImage.setImageBitmap(bitmaps[currentIndex]);
                    switch (currentIndex) {
                        case 0:
                            previousButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Asks the server to delete the Acne entry with this uid, using the signed-in account's token;
     * only a successful reply leads to the local delete and dismissal.
     */
    private void deleteRemoteRecord(final String UID) {
        NetworkUser.deleteUserData(AccountManager.getAccountToken(), "Acne", UID).then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(final Void result) {
                onDeleted(result);
            }

            protected void onDeleted(final Void result) {
                // Gone from the server, the record goes here too, as a record kept only here does.
                deleteHere();
            }

            @Override
            protected void onError(final int httpResponseCode) {
                super.onError(httpResponseCode);
                // Undoes the flag set when the request was sent, so the host does not reload after
                // a failed delete; the dialog stays open.
                dataChanged = false;
                new AlertDialog.Builder(getActivity()).setDefaultStyle()
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setMessage(R.string.network_not_available).show();
            }
        });


    }

    /** Deletes the record's files and keeps it as a tombstone (isDeleted, no image paths), saved; the dialog closes. */
    private void deleteHere() {
        //delete local
        deleteLocalFiles(record);
        // Paths are cleared only after deleteLocalFiles has read them; in the reverse order it
        // would have no file names to delete.
        record.frontFaceOriImg = "";
        record.frontFaceThumbnail = "";
        record.frontFaceResultImg = "";

        record.leftFaceOriImg = "";
        record.leftFaceThumbnail = "";
        record.leftFaceResultImg = "";

        record.rightFaceOriImg = "";
        record.rightFaceThumbnail = "";
        record.rightFaceResultImg = "";
        //set isDeleted to true
        record.isDeleted = true;
        // The tombstone is updated in AcneDaily's store, written out, then handed to syncRecord,
        // so the cleared and flagged record is what gets stored and synced.
        AcneDaily.updateRecord(record);
        AcneDaily.saveRecords();
        AcneDaily.syncRecord(record);
        dataChanged = true;
        dismiss();
    }

    /**
     * Deletes the original and thumbnail files of all three sides; a null record does nothing.
     */
    private void deleteLocalFiles(AcneRecord record) {
        if (record == null) {
            return;
        }
        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
    }

    /**
     * Deletes only if the file is present; the result of delete is not checked.
     */
    private void deleteFile(final String path) {
        final File oriImgFile = new File(path);

        if (oriImgFile.exists()) {
            oriImgFile.delete();
        }
    }

    /**
     * True once a local delete has run, or a remote delete has been started and has not failed. The host uses this to
     * refresh its list.
     */
    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Shows a confirmation. On Delete it reloads the stored TITLE_1D records to pick up a uid
     * newer than this record object, then takes either the local or the remote path.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(getActivity()).setDefaultStyle()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("CheckResult")
                        public void onClick(DialogInterface dialog, int which) {
                            // The subscriber is a raw Consumer, so the emitted value is cast to
                            // the map of records keyed by date.
                            AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer() {
                                @Override
                                public void accept(final Object o) throws Exception {
                                    onRecordsLoaded((TreeMap<Date, AcneRecord>) o);
                                }

                                public void onRecordsLoaded(final TreeMap<Date, AcneRecord> recordMap) throws Exception {
                                    // Matches on the exact scan date; when a stored record is
                                    // found, its uid replaces the one in this dialog's record.
                                    AcneRecord localRecord = recordMap.get(record.date);
                                    if (!recordMap.isEmpty() && localRecord != null) {
                                        record.uid = localRecord.uid;
                                    }
                                    // With no uid, only the local tombstone is written. An empty
                                    // map leaves record.uid as it was, so the choice then rests on
                                    // its old value.
                                    if (TextUtils.isEmpty(record.uid)) {
                                        deleteHere();
                                    } else {
                                        //delete Remote
                                        if (!DeviceUtils2.isNetworkConnected(AppContext.getContext())) {
                                            // Offline: the notice is shown and the method stops,
                                            // so nothing is deleted and dataChanged keeps its
                                            // value.
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setDefaultStyle();
                                            builder.setPositiveButton(R.string.dialog_Ok, null)
                                                    .setMessage(R.string.network_not_available).show();
                                            return;
                                        }
                                        deleteRemoteRecord(record.uid);
                                        // Set before the request finishes, and reset if the
                                        // server call later fails.
                                        dataChanged = true;
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.delete_acne_photo).show();
        }
    };

    public AcneRecord getRecord() {
        return record;
    }

    /**
     * Steps one side left. From 0 the index drops to -1 and is clamped back to 0, with no change
     * to image or scores; otherwise the scores, the image and the next arrow are refreshed. The
     * previous arrow is then shown unless the index is 0.
     */
    private void showPrevious() {
        currentIndex--;
        if (currentIndex >= 0) {
            updateScoreViews();
            nextButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(bitmaps[currentIndex]);
        } else {
            currentIndex = 0;
        }
        if (currentIndex == 0) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Steps one side right. Scores refresh before the bound check, so at index 2 the step to 3
     * matches no case in updateScoreViews, only the grade is set again, and the index is clamped
     * back to 2. The next arrow ends up hidden only on the last side.
     */
    private void showNext() {
        currentIndex++;
        updateScoreViews();
        if (currentIndex < bitmaps.length) {
            previousButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(bitmaps[currentIndex]);
        } else {
            currentIndex = bitmaps.length - 1;
        }
        if (currentIndex == bitmaps.length - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A leftward fling (negative x velocity) moves to the next side and a rightward one to the
     * previous; zero x velocity changes nothing. These return values do not reach the view, since
     * onImageTouch always returns true.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (velocityX < 0) {
                showNext();
            } else if (velocityX > 0) {
                showPrevious();
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return false;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }
    };
}
