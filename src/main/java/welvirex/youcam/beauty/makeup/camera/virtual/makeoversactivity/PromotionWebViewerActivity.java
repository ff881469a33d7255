package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * The brand's promotion page (the brand URL unless the intent names a page). Coming back from
 * the AI recommendation, the page is told to show its QR code again.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("RedirectUrl")) {
            getIntent().putExtra("RedirectUrl", ConsultationModeUnit.getBrandUrl());
        }
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", false)) {
            eventBridge.execute(ConsultationJsCommands.returnToQRCode());
        }
    }
}
