/*
 * Feeds a pager one full-size ImageView per drawable id in the list; each page is created when the
 * pager asks for it and removed from the container when the pager drops it.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pages of the login screen's slider, one picture (a drawable id) each.
 */
class LoginSliderAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Integer> images = new ArrayList<>();

    LoginSliderAdapter(Context context) {
        this.context = context;
    }

    void insertImages(ArrayList<Integer> images) {
        // Keeps the caller's list itself, not a copy; notifyDataSetChanged makes the pager recount
        // its pages through getCount.
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so identity is the test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(images.get(position));
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
