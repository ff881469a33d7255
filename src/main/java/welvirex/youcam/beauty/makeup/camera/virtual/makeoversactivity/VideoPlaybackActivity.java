/*
 * onCreate is the only entry point. It takes the film from the shared StatusManager singleton, so
 * the record must be set before this screen starts. Without a record or a URL, the screen finishes
 * before any layout is set.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/** Plays the beauty-tip film that FilmAdapter picked (StatusManager's current record) from its URL. */
public class VideoPlaybackActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BeautyTipFilm film = StatusManager.getInstance().getCurrentRecord();
        if (film == null || film.getUrl() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_playback);
        VideoView video = findViewById(R.id.videoPlaybackView);
        video.setMediaController(new MediaController(this));
        // The film's URL is turned to text and parsed into the Uri that VideoView needs; the
        // MediaController gives play, pause and seek.
        video.setVideoURI(Uri.parse(film.getUrl().toString()));
        video.start();
    }
}
