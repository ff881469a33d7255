package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.PromotionPageHelper;

/**
 * The brand's promotion page: the page the brand set-up downloaded for the brand URL (the URL itself
 * while none is there), unless the intent names a page. Coming back from the AI recommendation, the
 * page is told to show its QR code again.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("RedirectUrl")) {
            File page = PromotionPageHelper.getPromotionPageFile(ActionUrlHelper.toActionUrl(ConsultationModeUnit.getBrandUrl()));
            getIntent().putExtra("RedirectUrl", page != null ? Uri.fromFile(page).toString() : ConsultationModeUnit.getBrandUrl());
        }
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", false)) {
            eventBridge.execute(ConsultationJsCommands.returnToQRCode());
        }
    }
}
