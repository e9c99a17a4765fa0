/*
 * Shows a growing prefix of the text by reposting a single runnable on a main-thread handler every
 * delay milliseconds until the whole text is shown.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that types its text one character at a time.
 */
public class Typewriter extends TextView {

    private CharSequence text = "";
    private int index;
    private long delay = 150;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // index runs from 0 to text.length(). For a 3-character text the runnable shows "",
            // then 1, 2 and 3 characters: four runs in all, the first one immediate.
            setText(text.subSequence(0, index++));
            if (index <= text.length()) {
                handler.postDelayed(characterAdder, delay);
            }
        }
    };

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts typing the text from its first character, replacing any text being typed.
     */
    public void animateText(CharSequence text) {
        this.text = text;
        index = 0;
        // Both animations share characterAdder and index, so pending posts are removed first to
        // keep an earlier animation from running alongside the new one.
        handler.removeCallbacks(characterAdder);
        handler.post(characterAdder);
    }

    public void setCharacterDelay(long millis) {
        // Takes effect from the next character scheduled after the call, even in the middle of an
        // animation.
        delay = millis;
    }
}
