/*
 * Web page viewer that exposes a JavaScript object named control to the page and answers three
 * commands from it. showQRCode and setConsultant parse the page's JSON parameters with Gson and
 * pass a command built from the intent's QR code URL or consultant name to runJsCommand.
 * backToPreviousPage closes the screen on the UI thread. If the inherited page URL is empty after
 * creation, an error dialog is shown, and its OK button finishes the activity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;

import widget.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {

    private final com.google.gson.Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private String qrCodeUrl;
    private String consultantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the field null, which turns off the matching command in
            // JsBridge.action.
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }


        if (TextUtils.isEmpty(pageUrl)) {
            final QRCodeWebViewActivity activity = this;

            new AlertDialog.Builder(this)
                    .setDefaultStyle()
                    .setMessage(R.string.bc_dialog_title_error)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> activity.finish()).show();
        }

    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);

        // Page script reaches JsBridge under the name control.
        webView.addJavascriptInterface(new JsBridge(), "control");
    }

    @Override
    protected boolean handleBackPressed() {
        // Finishes before running the base handling and returns true to report the back press as
        // handled.
        finish();
        super.handleBackPressed();
        return true;
    }

    /**
     * Field initializers act as defaults: a JSON payload without targetid leaves it empty.
     */
    @JsonModel
    private static final class ConsultantTargetParams {
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId = "";
    }

    /**
     * Missing keys keep the defaults of an empty target id and photo number 0.
     */
    @JsonModel
    private static final class ShowQrCodeParams {
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId = "";

        @com.google.gson.annotations.SerializedName("photonumber")
        private int photoNumber = 0;
    }

    private class JsBridge {

        /**
         * Command names match case-insensitively; showQRCode and setConsultant are ignored when
         * their intent value is empty. Methods marked JavascriptInterface are called on a WebView
         * background thread, which is why going back is posted to the UI thread.
         */
        @JavascriptInterface
        public void action(String command, String params) {
            Log.debug("QRCodeWebViewActivity", "action command " + command + " params " + params);
            if ("showQRCode".equalsIgnoreCase(command) && !TextUtils.isEmpty(qrCodeUrl)) {
                runJsCommand(new Callable<WebBridge.Command>() {
                    @Override
                    public WebBridge.Command call() throws Exception {
                        final ShowQrCodeParams parameters = gson.fromJson(params, ShowQrCodeParams.class);

                        // The QR code URL comes from the intent; only the target id comes from the
                        // page's parameters.
                        final String urlForQrCode = qrCodeUrl;
                        return ConsultationJsCommands.showQRCode(urlForQrCode, parameters.targetId);
                    }
                });
            } else if ("setConsultant".equalsIgnoreCase(command) && !TextUtils.isEmpty(consultantName)) {
                runJsCommand(new Callable<WebBridge.Command>() {
                    @Override
                    public WebBridge.Command call() throws Exception {
                        final ConsultantTargetParams confirmParam = gson.fromJson(params, ConsultantTargetParams.class);

                        return ConsultationJsCommands.setSomeThing(confirmParam.targetId, consultantName);
                    }
                });

            } else if ("backToPreviousPage".equalsIgnoreCase(command)) {
                // The back action is wrapped by PermissionChecker.guard for this activity before
                // it is posted to the UI thread.
                AppContext.runOnUiThread(PermissionChecker.guard(PermissionChecker.forActivity(QRCodeWebViewActivity.this), new Runnable() {
                    @Override
                    public void run() {
                        handleBackPressed();
                    }
                }));
            }
        }
    }
}
