package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.gl.AbiUtils;
import app.util.Utility;

public class IconTitlePagerAdapter extends FragmentPagerAdapter {

    public String titles[];
    public Integer icons[];

    public Context context;

    /**
     * titles and icons are matched by index; with icon titles on, icons needs an entry for every
     * title.
     */
    public IconTitlePagerAdapter(FragmentManager fm, String[] titles,Integer[] icon, Context context) {
        super(fm);
        this.context = context;
        this.titles = titles;
        this.icons = icon;
    }

    @Override
    public int getCount() { return titles.length; }

    @Override
    public CharSequence getPageTitle(int position) {
        if(AbiUtils.isLargeLayout(context)) {
            Drawable image = ContextCompat.getDrawable(context, icons[position]);
            image.setBounds(0, 0, Utility.dpToPx(context, 24), Utility.dpToPx(context, 24));
            // Replace blank spaces with image icon
            SpannableString sb = new SpannableString("   " + titles[position]);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }else{
            // Without icon titles no page title is returned.
            return null;
        }
    }
}
