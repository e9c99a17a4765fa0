/*
 * Decodes the given file once in onCreate into a full-screen ImageView, and a tap on the image
 * finishes the activity.
 */
package dorvivel.com.dorvivel;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the profile picture (extra "profile_picture_path") full screen; a tap closes it.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        ImageView imageView = findViewById(R.id.activity_image_view);
        String path = getIntent().getStringExtra("profile_picture_path");
        // Without the extra the view stays empty but still closes on a tap; an undecodable file
        // gives a null bitmap and an empty view.
        if (path != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        imageView.setOnClickListener(view -> finish());
    }
}
