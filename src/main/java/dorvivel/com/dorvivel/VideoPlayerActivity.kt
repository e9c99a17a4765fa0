/*
 * Plays one video full screen, taking its path and a start position from the launching intent.
 * onCreate hides the title and system bars, reads the "object" extra as JSON and the
 * "current_second" integer, then hands the JSON to playVideo. Without extras the activity finishes
 * at once.
 */
package dorvivel.com.dorvivel

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView

import org.json.JSONObject

class VideoPlayerActivity: AppCompatActivity() {

    private var currentSecond = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val decorView = window.decorView
        // Sticky immersive mode keeps the bars hidden; a swipe shows them only briefly.
        val uiOptions = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.setSystemUiVisibility(uiOptions)

        setContentView(R.layout.activity_video_player)

        if(intent.getExtras() != null) {
            val bundle = intent.getExtras();

            val video = JSONObject(bundle.getString("object"))
            // A missing key defaults to 0, so playback starts at the beginning.
            currentSecond = bundle.getInt("current_second", 0)

            playVideo(video)
        }
        else{
            finish()
        }
    }

    private fun playVideo(jsonObject: JSONObject){

        val videoView = findViewById<View>(R.id.activity_video_player_video) as VideoView
        val mediaController = MediaController(this)
        val uri = Uri.parse(jsonObject.getString("path"))
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(uri)
        videoView.requestFocus()
        // Seeking and starting wait for the prepared callback so they act on loaded media; the
        // controller is anchored there as well.
        videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp ->
            videoView.seekTo(currentSecond)
            videoView.start()
            mediaController.setAnchorView(videoView)
        })
    }
}
