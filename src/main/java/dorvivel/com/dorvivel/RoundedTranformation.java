/*
 * Makes a new ARGB bitmap the size of the source and paints the source into it through a clamped
 * bitmap shader, limited to a rounded rectangle inset by margin on every side, so pixels outside
 * it stay transparent. The source is recycled, so callers must not use it after transform returns.
 */
package dorvivel.com.dorvivel;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of the picture by radius pixels, inside a
 * transparent margin.
 */
class RoundedTranformation implements Transformation {

    private int radius, margin;

    RoundedTranformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // For a 200 by 100 source with margin 10, the drawn rectangle runs from 10,10 to 190,90,
        // and its corners curve with radius in both directions.
        new Canvas(rounded).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);
        source.recycle();
        return rounded;
    }

    @Override
    public String key() {
        // Picasso caches results under this key, so it must change with radius or margin; two
        // instances with equal values share cached bitmaps.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
