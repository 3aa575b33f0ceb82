/*
 * Supplies a view pager's fragments and tab titles from parallel arrays of titles and drawable
 * ids. Each page's icon id picks its fragment class and a launch tag passed in the fragment's
 * arguments; any other icon gives the gallery fragment. On large layouts a title is the icon drawn
 * at 24 dp before the text; otherwise no title is returned.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.gl.AbiUtils;
import app.ui.ExtraKeys;
import app.ui.FolderListFragment;
import app.ui.GameListFragment;
import app.ui.LibraryFragment;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

public class IconTitlePagerAdapter extends FragmentPagerAdapter {

    public String titles[];
    public Integer icons[];

    public Context context;

    /**
     * titles and icons must line up by index. The page count comes from titles alone, so icons
     * needs at least as many entries.
     */
    public IconTitlePagerAdapter(FragmentManager fm, String[] titles,Integer[] icon, Context context) {
        super(fm);
        this.context = context;
        this.titles = titles;
        this.icons = icon;
    }

    @Override
    public int getCount() { return titles.length; }

    /**
     * The tab's icon tells which list it shows: folders, the detail list, the gallery, or the
     * history gallery. The launch tag travels to the fragment and back with every game it starts.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        String tag;
        int icon = icons[position];
        if (icon == R.drawable.ic_folder) {
            fragment = new FolderListFragment();
            tag = "FOLDER_LIST";
        } else if (icon == R.drawable.ic_view_list) {
            fragment = new GameListFragment();
            tag = "DETAIL_LIST";
        } else if (icon == R.drawable.ic_history) {
            fragment = new LibraryFragment();
            tag = "GALLERY_HISTORY";
        } else {
            fragment = new BaseMainLibraryFragment();
            tag = "GALLERY";
        }
        // Each call builds a new fragment with its own arguments bundle.
        Bundle args = new Bundle();
        args.putString(ExtraKeys.coreLaunchTagKey, tag);
        fragment.setArguments(args);
        return fragment;
    }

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
            return null;
        }
    }
}
