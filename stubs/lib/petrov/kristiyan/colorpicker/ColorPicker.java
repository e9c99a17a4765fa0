// Stand-in for the colour picker library (petrov.kristiyan:colorpicker-library), which no registry
// serves: a dialog showing the given colours as buttons. Choosing one reports its position and colour
// to the listener and closes the dialog; closing it otherwise (Cancel, back) reports onCancel().
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;

public class ColorPicker {

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private static final int COLUMNS = 5;

    private final Activity activity;
    private ArrayList<String> colors = new ArrayList<>();
    private String title;
    private boolean roundColorButton;
    private OnChooseColorListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRoundColorButton(boolean roundColorButton) {
        this.roundColorButton = roundColorButton;
    }

    public void setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
    }

    public void show() {
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        for (int i = 0; i < colors.size(); i++) {
            final int position = i;
            final int color = Color.parseColor(colors.get(i));
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(roundColorButton ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(color);
            Button button = new Button(activity);
            button.setBackground(shape);
            // In this stub a tap reports the colour at once and closes the dialog; with this
            // listener the library reports the choice only once its OK button is pressed.
            button.setOnClickListener(view -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onChooseColor(position, color);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(button, params);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
