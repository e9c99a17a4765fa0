/*
 * Custom view that paints a solid white rectangle with rounded corners, inset 20 px from each edge
 * of the view. It strokes the path 20 px wide and then fills it, both in white. The stroke reaches
 * 10 px past the path, so a 200×100 view is painted from 10 to 190 by 10 to 90.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class FirstLevelDialog extends View {


    Paint paint;
    Path path;
    CornerPathEffect pathEffect;

    /**
     * Read once by init when the corner effect is created, so changing it later has no effect
     * until init runs again.
     */
    float radius = 8;

    public FirstLevelDialog(Context context) {
        super(context);
        init();
    }

    public FirstLevelDialog(Context context, AttributeSet attrs){

        super(context, attrs);
        init();
    }

    public FirstLevelDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every constructor calls this. Field initializers have already run by then, so radius is 8
     * when the effect is built.
     */
    public void init() {


        paint = new Paint();
        path = new Path();

        pathEffect = new CornerPathEffect(radius);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setPathEffect(pathEffect);

        // rounded rectangle
        path.reset();
        // The path traces the inset rectangle clockwise from the top-left corner; close adds the
        // last edge back to the start.
        path.moveTo(20, 20);
        path.lineTo(width - 20, 20);
        path.lineTo(width - 20, height -20);
        path.lineTo(20,height -20);

        path.close();

        paint.setColor(0xFFFFFFFF);

        canvas.drawPath(path,paint);
        // Filling the same path covers the inside that the stroke leaves open.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path,paint);
    }
}
