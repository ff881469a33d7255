package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.webkit.WebView;

import com.cyberlink.beautycircle.BaseActivity;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/** Plays the beauty-tip film list that FilmAdapter hands on through StatusManager (Youtube films), in a web view. */
public class VideoPlaybackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<BeautyTipFilm> films = StatusManager.getInstance().getRecords();
        if (films == null || films.isEmpty() || films.get(0).getUrl() == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(films.get(0).getUrl().toString());
    }
}
