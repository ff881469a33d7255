/*
 * Sends queued unsent consultation emails and shows their progress. On creation it binds the views
 * and either shows the network-unavailable message when offline, or takes the unsent batch and
 * subscribes to its send stream. The progress bar is sized to the batch count, and each integer
 * from the stream becomes the bar's progress. Completion hides the progress views, and an error
 * shows the failure message. The subscription is registered through addDisposable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.utility.DeviceUtils2;

import io.reactivex.functions.Consumer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationShareImageUnit;

public class SendMailProgressActivity extends BaseFragmentActivity {

    private ProgressBar progressBar;
    private TextView infoText;
    private View sendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        bindViews();
        startSending();
    }

    private void bindViews() {
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The progress bar id is taken from another library's R class, not this app's.
        progressBar = (ProgressBar) findViewById(com.facebook.common.R.id.progress_bar);
        infoText = (TextView) findViewById(R.id.send_mail_information);
        sendingText = findViewById(R.id.sending_mail_text);
    }

    private void startSending() {
        // Connectivity is checked once up front; an offline device never touches the batch.
        if (!DeviceUtils2.isNetworkConnected(Globals.getInstance())) {
            showSendFailure();
        } else {
            sendUnsentEmails();
        }
    }

    private void sendUnsentEmails() {
        ConsultationShareImageUnit.UnsentEmailUnit.UnsentEmailBatch batch = ConsultationShareImageUnit.getUnsentEmailBatch();
        // An empty batch hides the progress views right away and nothing is subscribed.
        if (batch.count == 0) {
            hideProgress();
            return;
        }
        // The maximum is the batch count, so with a count of 3 a progress value of 3 fills the
        // bar.
        progressBar.setMax(batch.count);
        addDisposable(batch.sends
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer progress) throws Exception {
                        progressBar.setProgress(progress);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showSendFailure();
                    }
                }));
    }

    /**
     * Unlike hideProgress, this also sets the info text to the network-unavailable message.
     */
    private void showSendFailure() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.network_not_available);
    }


    /**
     * Shows the info text with whatever text it already has; it doesn't set one.
     */
    private void hideProgress() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.VISIBLE);
    }
}
