/*
 * Feeds a ViewPager with one inflated page per entry in a list of drawable resource ids. Each page
 * is a LinearLayout holding an ImageView with id iv_child, built from either a caller-chosen
 * layout or the default one, and all pages share one click listener. Pages are created on demand
 * and removed from the container when the pager discards them.
 */
package kr.co.drareno.cokehandsup.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kr.co.drareno.cokehandsup.R;

public class ImagePagerAdapter extends PagerAdapter {

    // Variables +++
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * -1 means no custom layout; the three-argument constructor leaves it at this value.
     */
    int layoutRes = -1;
    // Variables ---

    public ImagePagerAdapter(LayoutInflater inflater, ArrayList<Object> items, int layoutRes, View.OnClickListener listener) {
        this.inflater = inflater;
        this.items = items;
        this.clickListener = listener;
        this.layoutRes = layoutRes;
    }

    public ImagePagerAdapter(LayoutInflater inflater, ArrayList<Object> items, View.OnClickListener listener) {

        this.inflater = inflater;
        this.items = items;
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int positon) {

        // Inflated without a parent, so layout_ attributes on the page root are not applied; the
        // root must be a LinearLayout or the cast fails.
        LinearLayout layout = (LinearLayout) inflater.inflate(
                layoutRes == -1 ? R.layout.adapter_image_pager : layoutRes, null);
        layout.setOnClickListener(clickListener);

        ImageView imageview = (ImageView) layout.findViewById(R.id.iv_child);
        // A fresh inflation normally has no drawable, so the id is set unless the layout already
        // supplies an image.
        if (imageview.getDrawable() == null) {
            imageview.setImageResource((Integer) items.get(positon));
        }
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the match.
        return view == object;
    }
}
