package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;

/** The sponsor's consultation page of a SKU's more-info link (the link comes as URL_CONTENT), in the app's web viewer. */
public class SponsorConsultActivity extends WebViewerExActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.webViewerTitle)).setText(R.string.sponsor_consult_title);
    }

    /** Without a RedirectUrl, the page of the SKU link. */
    @Override
    public void openUrl(String url) {
        final SkuTemplateUtils.SkuTryItUrl link = SkuTemplateUtils.getSkuTryItUrl(this);
        super.openUrl(TextUtils.isEmpty(url) && link != null ? link.previewUrl : url);
    }
}
