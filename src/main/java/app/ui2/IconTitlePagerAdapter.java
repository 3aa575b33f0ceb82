package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import app.gl.AbiUtils;
import app.util.Utility;

import b.o.b.e0;
import b.o.b.z;

public class IconTitlePagerAdapter extends e0 {

    public String titles[];
    public Integer icons[];

    public Context context;

    /**
     * titles and icons are matched by index; with icon titles on, icons needs an entry for every
     * title.
     */
    public IconTitlePagerAdapter(z fm, String[] titles,Integer[] icon, Context context) {
        super(fm);
        this.context = context;
        this.titles = titles;
        this.icons = icon;
    }

    @Override
    public int c() { return titles.length; }

    @Override
    public CharSequence d(int position) {
        if(AbiUtils.useIconTitles(context)) {
            Drawable image = b.h.c.a_2.c(context, icons[position]);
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
