/*
 * ViewPager whose selected state reports whether it took the last touch gesture from its children.
 * setSelected can overwrite that value until the next intercept check.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose selected state records whether it intercepted
 * the last touch event
 */

public class SelectiveViewPager extends ViewPager {
    boolean isSelected = true;


    public SelectiveViewPager(@NonNull Context context) {
        super(context);
    }

    public SelectiveViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Stores what the standard ViewPager interception logic decided for this event.
        isSelected = super.onInterceptTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
