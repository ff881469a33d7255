/*
 * Sends feedback as an HTML mail. Each attachment is uploaded first and its URL collected. The
 * mail request then goes out with a GMT-timestamped subject and a table of device and app details.
 * The work runs on the io scheduler and reports on the main thread: success shows a dialog whose
 * OK sets RESULT_OK, closes the page and empties the cache folder, and failure logs and shows a
 * toast. The upload stream is kept in a field, so a resend after a mail failure reuses the
 * uploaded URLs. onDestroy disposes the pending send.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.UMAUniqueID;
import com.perfectcorp.utility.AppStorage;
import com.perfectcorp.utility.FileCleaner;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import widget.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity {
   /**
    * Cached upload result shared between sends; null until the first send with attachments, and
    * reset to null when an upload fails.
    */
   private Single<List<String>> attachmentUploads;
   /**
    * Handle to the running send, kept so onDestroy can cancel it.
    */
   private Disposable      sendDisposable;

   @Override
   protected void sendFeedback (String email, NetworkFeedback.FeedbackData feedback) {
      // Uploads finish first; only their URL list feeds the mail task, and doFinally runs after
      // both success and failure.
      sendDisposable = uploadAttachments(feedback)
            .flatMapCompletable(v -> createSendTask(feedback, v))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(this::onSendFinished)
            .subscribe(this::showSendSuccessDialog, Y4BPreviewFeedbackActivity::onSendFailed);
   }

   private static CompletableSource createSendTask (final NetworkFeedback.FeedbackData feedback, List<String> urls) throws Exception {
      // A null or empty sender email is sent as an empty string.
      String text = StringUtils.isEmpty(feedback.email) ? "" : feedback.email;
      // The mail always goes to one fixed address; ignoreElement drops the response, so only
      // completion or error matters.
      return new NetworkCacheRequests.MailCacheRequest(text, Collections.singleton("feedback@support.example"),
            buildSubject(), buildHtmlBody(feedback, urls))
            .request().ignoreElement();
   }

   private void showSendSuccessDialog() throws Exception {
      new AlertDialog.Builder(this)
            .setPositiveButton(R.string.bc_dialog_button_ok, this::onSuccessDialogOk)
            .setTitle(R.string.bc_feedback_title_send_ok)
            .setMessage(R.string.bc_feedback_dialog_send_ok)
            .show();
   }

   private void onSuccessDialogOk (DialogInterface dialog, int which) {
      // The result is set before closing so the caller receives RESULT_OK.
      setResult(RESULT_OK);
      closePage();
      FileCleaner.clean(AppStorage.getCacheFolder(getApplicationContext()));
   }

   /**
    * Failures only log and toast; the page stays open, so the user can send again.
    */
   private static void onSendFailed (Throwable e) throws Exception {
      Log.error("Y4BPreviewFeedbackActivity", "send feedback failed", e);
      ToastUtils.show(R.string.bc_feedback_message_send_fail);
   }

   private Single<List<String>> uploadAttachments (NetworkFeedback.FeedbackData feedback) {
      ArrayList<NetworkFile.FileInfo> attachments = feedback.attachments;
      // Without attachments nothing is uploaded and the mail gets an empty URL list.
      if (CollectionUtils.isEmpty(attachments)) {
         return Single.just(Collections.<String>emptyList());
      }

      // Uploads are cached so a retry does not upload the files again.
      if (attachmentUploads == null) {
         // The upload chain is built once and reused; a later send reuses this same upload stream
         // unless it failed, in which case the next send builds it again.
         attachmentUploads = Observable.fromIterable(attachments)
               .flatMap(Y4BPreviewFeedbackActivity::uploadAttachment)
               .toList()
               .doOnError(e -> attachmentUploads = null)
               .cache();
      }

      // Later calls return the same cached stream, so files already uploaded are not sent again.
      return attachmentUploads;
   }

   private static ObservableSource uploadAttachment (NetworkFile.FileInfo file) throws Exception {
      // A missing file path throws here, which makes the whole upload list fail and clears the
      // cache.
      return new NetworkCacheRequests.FileUploadTask(new File(Objects.requireNonNull(file.filePath)), true, "UserFeedback", "Y4B_Android")
            .request().toObservable()
            .map(UploadResponse::getFileUrl);
   }

   private static String buildHtmlBody (NetworkFeedback.FeedbackData feedback, List<String> urls) {
      StringBuilder sb = new StringBuilder();
      sb.append("<html>");
      sb.append("<head>");
      sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">");
      sb.append("</head>");
      sb.append("<body>");
      sb.append("<style type=\"text/css\"><!--");
      sb.append(".e12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:12px;line-height:15px}");
      sb.append(".eb12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:14px;line-height:18px;font-weight:bold}");
      sb.append("--></style><div>");
      sb.append("<table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\"><tbody>");
      // The first row holds the encoded description plus the attachment links from
      // buildAttachmentsHtml.
      sb.append(String.format("<tr><td class=\"e12\">Feedback</td><td style=\"word-break:break-word\">%s</td></tr>", buildAttachmentsHtml(feedback, urls)));
      // In the beauty app the product cell shows a fixed name instead of feedback.product.
      sb.append(String.format("<tr><td class=\"e12\">Product</td><td>%s</td></tr>", PackageUtils.isBeautyApp() ? "Youcam Beauty " : feedback.product));
      sb.append("<tr><td class=\"e12\">Version Type</td><td>for Android</td></tr>");
      sb.append(String.format("<tr><td class=\"e12\">APP Version</td><td>%s</td></tr>", Value.getAppVersion()));
      sb.append(String.format("<tr><td class=\"e12\">Time zone</td><td>%s</td></tr>", feedback.timeZone));
      sb.append("<tr><td class=\"e12\">Platform</td><td>Android</td></tr>");
      // OS version is the numeric API level, such as 30, not the release name.
      sb.append(String.format("<tr><td class=\"e12\">OS Version</td><td>%s</td></tr>", String.valueOf(Build.VERSION.SDK_INT)));
      sb.append(String.format("<tr><td class=\"e12\">SR</td><td>%s</td></tr>", feedback.sr));
      sb.append(String.format("<tr><td class=\"e12\">Language</td><td>%s</td></tr>", feedback.language));
      sb.append(String.format("<tr><td class=\"e12\">Vendor</td><td>%s</td></tr>", feedback.vendor));
      sb.append(String.format("<tr><td class=\"e12\">Model</td><td>%s</td></tr>", feedback.model));
      sb.append(String.format("<tr><td class=\"e12\">Screen Resolution</td><td>%s</td></tr>", feedback.screenResolution));
      // The Uma-ID row is sent inside an HTML comment, hidden from the rendered mail.
      sb.append("<!--").append(String.format("<tr><td class=\"e12\">Uma-ID</td><td>%s</td></tr>", feedback.umaId)).append("-->");
      sb.append(String.format("<tr><td class=\"e12\">Code Name</td><td>%s</td></tr>", feedback.codeName));
      sb.append(String.format("<tr><td class=\"e12\">Rooted</td><td>%s</td></tr>", feedback.rooted));
      sb.append("</tbody></table>");
      sb.append("</div>");
      sb.append("</body>");
      sb.append("</html>");
      return sb.toString();
   }

   private static String buildAttachmentsHtml (NetworkFeedback.FeedbackData feedback, List<String> urls) {
      // The description is HTML-encoded so user text cannot add markup to the mail; null or empty
      // becomes an empty cell.
      StringBuilder sb = new StringBuilder(StringUtils.isEmpty(feedback.description) ? "" : TextUtils.htmlEncode(feedback.description));
      // Append attachment urls.
      if (feedback.attachments != null && urls.size() == feedback.attachments.size()) {
         for (int i = 0; i < urls.size(); i++) {
            sb.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>", htmlEncode(urls.get(i)), htmlEncode(feedback.attachments.get(i).name)));
         }
      }
      return sb.toString();
   }

   private static String htmlEncode (String value) {
      // A null value prints as the literal text "null" rather than throwing.
      return value == null ? "null" : TextUtils.htmlEncode(value);
   }

   private static String buildSubject () {
      // The subject is the tag, an eight-digit date, an underscore and a four-digit hour and
      // minute in GMT, then the unique ID.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return String.format("[Feedback][Y4B][Android] %s_%s",
            sdf.format(new Date()),
            UMAUniqueID.getId(AppContext.getContext()));
   }

   @Override
   protected void onDestroy () {
      super.onDestroy();
      // Disposing stops pending uploads or mail and keeps the success dialog from opening on a
      // destroyed activity.
      if (sendDisposable != null) {
         sendDisposable.dispose();
      }
   }
}
