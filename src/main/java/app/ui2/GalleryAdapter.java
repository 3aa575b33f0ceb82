/*
 * Fills a RecyclerView grid with game entries. The constructor works out the shared sizes once,
 * from the screen width, the gallery dimens and the settings art scale. onBindViewHolder then
 * applies those sizes to every row. An entry marked selected is drawn as a full-width text header
 * with no art, and it takes no clicks. Any other entry shows art from a cached screenshot or local
 * art, or else asks its GameItem to load the art into the view. Each view holder keeps the entry
 * it is bound to. The holder launches that entry's ROM on click and builds its context menu from
 * it.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.art.GameItem;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.ui.EmulatorApp;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter{

	/**
	 * Item bundling info of a {@link GameItem} and a title to be displayed
	 */
	public class GalleryEntry {
		/**
		 * Null for rows that carry only a title; toString and the click handler both check for
		 * this.
		 */
		public GameItem info;
		public boolean selected;
		public String title;
		public GalleryEntry (GameItem info, String title, boolean selected, boolean useStripes) {
			this.selected = selected;
			this.title = title;
			this.info = info;
		}
		/**
		 * Prefers the game's display title, so the title field is only shown when info is null.
		 */
		@NonNull
		public String toString(){
			if (info != null){
				return info.getDisplayTitle();
			}
			return title;
		}
	}

	/**
	 * A view holder, storing a GalleryEntry.
	 * clicks and context menus are handled here.
	 */
	public class GalleryViewHolder extends RecyclerView.ViewHolder implements OnClickListener,
			OnCreateContextMenuListener{
		/**
		 * The same weak reference the adapter holds, so holders never keep the activity alive.
		 */
		public WeakReference<Context> contextRef;
		/**
		 * Set on every bind, so it always names the entry currently shown by this recycled view.
		 */
		public GalleryEntry entry;
		public GalleryViewHolder (WeakReference<Context> contextRef, View itemView) {
			super(itemView);
			this.contextRef = contextRef;
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}
		@Override
		public void onClick(View view){
			// If the activity has been collected, or is not a BaseMainActivity, the click does
			// nothing.
			Context act = contextRef.get();
			if (act instanceof BaseMainActivity){
				BaseMainActivity launcher = (BaseMainActivity) act;
				GameItem info = entry.info;
				if (info != null) {
					// Reads the adapter's current sourcePath at click time, so later changes to it
					// reach new launches.
					launcher.launchRom(info, sourcePath);
				}
			}
		}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
										ContextMenu.ContextMenuInfo menuInfo) {
			Context context = contextRef.get();
			GalleryEntry entry = this.entry;
			// Do not show context menu.
			if (entry.selected || mConfig.listDialogMenuEnabled){
				return;
			}
			if ((context instanceof BaseMainActivity)){
				menu.setHeaderTitle(entry.info.getDisplayTitle());
				Activity parent = (Activity) context;
				MenuInflater mf = parent.getMenuInflater();
				mf.inflate(R.menu.context_base_main, menu);
			}
		}
		@NonNull
		@Override
		public String toString() {
			return entry.toString();
		}
	}

	public final WeakReference<Context> contextRef;
	public List<GalleryEntry> items;
	/**
	 * Stays 2 when the constructor has no context or settings; otherwise it is derived from the
	 * screen width.
	 */
	public int columns;
	public int selectedPosition = -1;
	public final boolean showTitles;
	public String sourcePath;
	public final WeakReference<AppSettings> hostRef;
	/**
	 * When true, the saved-state screenshot is tried before local art.
	 */
	public final boolean loadCached;
	/**
	 * Screen width in pixels minus the outer spacing on both sides; header rows use it as their
	 * width.
	 */
	public int availableWidth;
	public int spacing;
	public int itemWidth;
	/**
	 * Width over height of the art dimens before scaling, so image height follows image width.
	 */
	public float aspectRatio;
	/**
	 * Chooses the ImageView scale type in onBindViewHolder; see the switch there.
	 */
	public int scaleMode;
	public float scale;
	public int imageWidth;
	public AppConfig mConfig;

	public GalleryAdapter(Context context, AppSettings caller,
						  boolean displayCachedArt, boolean displayTitles, String sourcePath){
		super();
		contextRef = new WeakReference<>(context);
		hostRef = new WeakReference<>(caller);
		mConfig = AppConfig.getInstance();
		items = new ArrayList<>();
		columns = 2;
		loadCached = displayCachedArt;
		showTitles = displayTitles;
		this.sourcePath = sourcePath;
		// These refs were just built from the same arguments, so a null argument stays null here.
		if (context == null) context = contextRef.get();
		if (caller == null) caller = hostRef.get();
		// Widths and scales, consistent between all items in list
		if ((context != null) && (caller != null)) {
			itemWidth = (int) (context.getResources()
					.getDimension(R.dimen.galleryImageWidth) * caller.galleryArtScale);
			spacing = (int) context.getResources().getDimension(R.dimen.galleryHalfSpacing);
			aspectRatio = ((float) itemWidth) /
					context.getResources().getDimension(R.dimen.galleryImageHeight) /
					caller.galleryArtScale;
			scale = caller.galleryArtScale;
			scaleMode = caller.listArtScaleType;
			DisplayMetrics metrics = new DisplayMetrics();
			// The context must be an Activity when settings are given, since it is cast to reach
			// the window manager.
			Display dp = ((Activity)context).getWindowManager().getDefaultDisplay();
			dp.getMetrics(metrics);
			availableWidth = metrics.widthPixels - spacing*2;
			// Rounds up, so columns shrink below itemWidth instead of leaving a gap. Example:
			// widthPixels 1080, spacing 8, itemWidth 300 gives availableWidth 1064, columns
			// ceil(1064/316)=4, and imageWidth 1064/4-16=250.
			columns = (int)Math.ceil(availableWidth * 1.0 / (itemWidth + spacing*2));
			imageWidth = (availableWidth / columns) - spacing*2;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = contextRef.get();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View itemView = null;
		if (inflater != null){
			// The holder's click and context-menu listeners are attached in its constructor, once
			// per created view.
			itemView = inflater.inflate(R.layout.list_item_gallery, parent, false);
		} else {
			itemView = new View(context, null);
		}
		return new GalleryViewHolder(contextRef, itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh1, int position) {
		GalleryViewHolder vh = (GalleryViewHolder) vh1;
		// Set the long click listener
		vh.itemView.setOnLongClickListener(new RomLongClickListener(this, vh, position));
		// Set the title and/or image
		View itemView = vh.itemView;
		GalleryEntry entry = items.get(position);
		vh.entry = entry;
		if (entry != null){
			ImageView iv = itemView.findViewById(R.id.imageArt);
			TextView text = itemView.findViewById(R.id.text1);
			text.setText(entry.toString());
			Context act = getContext();
			LinearLayout layout = itemView.findViewById(R.id.galleryItem);
			if (entry.selected){
				Context context = contextRef.get();
				if (context == null) {
					context = EmulatorApp.appContext;
				}
				// Recycled views can move between header and game rows, so each branch sets
				// clickability, visibility and sizes in full.
				itemView.setClickable(false);
				itemView.setLongClickable(false);
				text.setPadding(Utility.dpToPx(context, 4), Utility.dpToPx(context, 4),
						Utility.dpToPx(context, 4), Utility.dpToPx(context, 4));
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				iv.setVisibility(View.GONE);
				LinearLayout infoLayout = itemView.findViewById(R.id.info);
				itemView.findViewById(R.id.headDivider).setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = infoLayout.getLayoutParams();
				params.width = availableWidth;
				// Header text height is the text dimen times the art scale, the same height game
				// rows use.
				params.height =  (int)(act.getResources()
						.getDimension(R.dimen.galleryTextHeight) * scale);
				if (params instanceof MarginLayoutParams) {
					((MarginLayoutParams) params).setMargins(Utility.dpToPx(context, 4),
							Utility.dpToPx(context, 4), 0,
							Utility.dpToPx(context, 8));
				}
			}
			else {
				itemView.setClickable(true);
				itemView.setLongClickable(true);
				layout.setPadding(spacing, spacing, spacing, spacing);
				GameItem item = entry.info;
				// The first bind stores the layout's own text colors in the tag. Later binds
				// restore them, so a view grayed for one game does not stay gray for the next.
				if (text.getTag() == null) text.setTag(text.getTextColors());
				text.setTextColor((ColorStateList) text.getTag());
				if (item != null){
					// Games with no sources are grayed out.
					if (!item.hasSources) {
						text.setTextColor(Color.GRAY);
					}
				}
				text.setPadding(0, 0, 0, 0);
				// Example: a scale of 1.5 gives 19.5dp text.
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scale * 13);
				iv.setVisibility(View.VISIBLE);
				iv.getLayoutParams().width = imageWidth;
				// Keeps the art proportions. Example: imageWidth 250 with aspectRatio 0.75 gives a
				// height of 333.
				iv.getLayoutParams().height = (int)(imageWidth / aspectRatio);

				// 1 gives CENTER_INSIDE, 2 CENTER_CROP, 3 CENTER, 4 FIT_XY, and any other value
				// FIT_CENTER.
				switch (scaleMode){
					case 2: iv.setScaleType(ImageView.ScaleType.CENTER_CROP); break;
					case 3: iv.setScaleType(ImageView.ScaleType.CENTER); break;
					case 4: iv.setScaleType(ImageView.ScaleType.FIT_XY); break;
					case 1: iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE); break;
					default: iv.setScaleType(ImageView.ScaleType.FIT_CENTER); break;
				}
				LinearLayout infoLayout = itemView.findViewById(R.id.info);
				infoLayout.getLayoutParams().width = imageWidth;
				infoLayout.getLayoutParams().height =
						(int)(act.getResources().getDimension(R.dimen.galleryTextHeight) * scale);
				itemView.findViewById(R.id.headDivider).setVisibility(View.GONE);

				// Use the cached screenshot if enabled, else the local art.
				// Otherwise let the item load its art into the view.
				Bitmap bm = null;
				item = entry.info;
				if (loadCached) bm = item.loadSaveScreenshot();
				if (bm == null) {
					BitmapDrawable drawable = item.loadLocalArt(contextRef.get());
					if (drawable != null) {
						bm = drawable.getBitmap();
					}
				}
				if (bm != null){
					iv.setImageBitmap(bm);
				} else {
					// Used only when neither source gave a bitmap, so the item fills the view
					// itself.
					item.loadIntoView(contextRef.get(), iv);
				}
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Separate types keep header and game views in separate recycling pools, even though both
		// use the same layout.
		return items.get(position).selected ? 1 : 0;
	}

	/**
	 * Falls back to the application context once the activity reference is cleared.
	 */
	public final Context getContext(){
		return contextRef.get() != null ? contextRef.get() : EmulatorApp
				.appContext;
	}
}
