/*
 * Opens full screen with no title bar and streams a fixed remote video into a VideoView with
 * standard playback controls. Playback starts once the video is prepared, and the screen closes
 * when it ends.
 */
package dorvivel.com.dorvivel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the product's promo video from the vendor's server.
 */
public class VideoActivity extends Activity {

    public static final String PROMO_VIDEO = "https://cloud.vendor.example/files/promo_video.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the window
        // content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = findViewById(R.id.activity_video_player_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(PROMO_VIDEO));
        // The stream loads asynchronously, so start() waits for the prepared callback instead of
        // being called directly.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        videoView.setOnCompletionListener(mediaPlayer -> finish());
    }
}
