package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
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

    /**
     * Uploads the photo and mails its address, with the products, for the consultation's brand. A
     * mail that can't be sent is kept for SendMailProgressActivity (getUnsentEmailBatch).
     */
    public Single<SendEmailRequest.EmailParams> sendEmail(File file, String email, JSONArray products, boolean receiveFlag) {
        return send(file, email, products, receiveFlag)
                .doOnError(error -> keep(new UnsentEmail(file.getPath(), email, products.toString(), receiveFlag)));
    }

    private Single<SendEmailRequest.EmailParams> send(File file, String email, JSONArray products, boolean receiveFlag) {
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

    /** The mails waiting to be sent again: each one sent is no longer kept; the first that fails ends the sending. */
    public static UnsentEmailUnit.UnsentEmailBatch getUnsentEmailBatch() {
        final List<UnsentEmail> mails = unsentEmails();
        final AtomicInteger sent = new AtomicInteger();
        return new UnsentEmailUnit.UnsentEmailBatch(mails.size(), Observable.fromIterable(mails)
                .concatMapSingle(mail -> INSTANCE.send(new File(mail.path), mail.email, new JSONArray(mail.products), mail.receiveFlag)
                        .doOnSuccess(params -> forget(mail)))
                .map(params -> sent.incrementAndGet()));
    }

    public static boolean hasUnsentEmails() {
        return !unsentEmails().isEmpty();
    }

    private static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences("ConsultationUnsentEmails", Context.MODE_PRIVATE);
    }

    private static synchronized List<UnsentEmail> unsentEmails() {
        final UnsentEmail[] mails = GsonBaseResponse.GSON.fromJson(preferences().getString("UNSENT", "[]"), UnsentEmail[].class);
        return new ArrayList<>(Arrays.asList(mails));
    }

    private static synchronized void keep(UnsentEmail mail) {
        final List<UnsentEmail> mails = unsentEmails();
        mails.add(mail);
        preferences().edit().putString("UNSENT", GsonBaseResponse.GSON.toJson(mails)).apply();
    }

    private static synchronized void forget(UnsentEmail mail) {
        final List<UnsentEmail> mails = unsentEmails();
        mails.remove(mail);
        preferences().edit().putString("UNSENT", GsonBaseResponse.GSON.toJson(mails)).apply();
    }

    /** A mail kept for a later send: the photo's file, the address, the products (JSON) and the receive flag. */
    private static final class UnsentEmail {
        final String path;
        final String email;
        final String products;
        final boolean receiveFlag;

        UnsentEmail(String path, String email, String products, boolean receiveFlag) {
            this.path = path;
            this.email = email;
            this.products = products;
            this.receiveFlag = receiveFlag;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UnsentEmail && path.equals(((UnsentEmail) o).path) && email.equals(((UnsentEmail) o).email);
        }

        @Override
        public int hashCode() {
            return path.hashCode() * 31 + email.hashCode();
        }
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
