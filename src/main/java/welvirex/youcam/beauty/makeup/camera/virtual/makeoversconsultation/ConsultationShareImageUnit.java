package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.net.Uri;

import org.json.JSONArray;

import java.io.File;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.SendEmailRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/** Shares consultation photos from the share pages: uploads them and mails their link. */
public final class ConsultationShareImageUnit {
    private static final ConsultationShareImageUnit INSTANCE = new ConsultationShareImageUnit();

    private ConsultationShareImageUnit() {
    }

    public static ConsultationShareImageUnit getInstance() {
        return INSTANCE;
    }

    /** The uploaded photo's address. */
    public Single<Uri> upload(File file) {
        return new NetworkCacheRequests.FileUploadTask(file).request()
                .map(response -> Uri.parse(response.getFileUrl()));
    }

    /** Uploads the photo and mails its address, with the products, for the consultation's brand. */
    public Single<SendEmailRequest.EmailParams> sendEmail(File file, String email, JSONArray products, boolean receiveFlag) {
        return upload(file).flatMap(uri -> {
            final SendEmailRequest.EmailParams params = new SendEmailRequest.EmailParamsBuilder(email,
                    ConsultationModeUnit.getConsultationItem().getId(), uri.toString())
                    .setReceiveFlag(receiveFlag)
                    .setSkus(products)
                    .build();
            return RequestBuilderHelper.sendEmail(params)
                    .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .map(reply -> params);
        });
    }

    /** The page's mail request for the photo at path. */
    public Single<SendEmailRequest.EmailParams> shareByEmail(ShareParams share, String path, List<?> products) {
        return Single.defer(() -> sendEmail(new File(path), share.email,
                new JSONArray(GsonBaseResponse.GSON.toJson(products)), share.receiveFlag));
    }

    /** The mails waiting to be sent again. */
    public static UnsentEmailUnit.UnsentEmailBatch getUnsentEmailBatch() {
        // None: sendEmail sends each mail at once and keeps no failed one for later.
        return new UnsentEmailUnit.UnsentEmailBatch(0, Observable.empty());
    }

    /** Mails kept for a later send. */
    public static final class UnsentEmailUnit {
        /** How many mails wait, and the sending of them: the count sent so far after each one. */
        public static final class UnsentEmailBatch {
            public final int count;
            public final Observable<Integer> sends;

            UnsentEmailBatch(int count, Observable<Integer> sends) {
                this.count = count;
                this.sends = sends;
            }
        }
    }

    /** A share page's mail request, as JSON. */
    public static final class ShareParams {
        private int photoIndex;
        private String email;
        private boolean receiveFlag;

        public int getPhotoIndex() {
            return photoIndex;
        }
    }
}
