package app.plugin.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plugin rows: a SimpleAdapter that also binds the icon Drawable. The checkbox of a locked plugin
 * is shown disabled; the row itself stays clickable so the click can explain the lock.
 */
public class PluginListAdapter extends SimpleAdapter {
	public final ArrayList<CloudPlugin> plugins;

	public PluginListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, ArrayList<CloudPlugin> plugins) {
		super(context, data, resource, from, to);
		this.plugins = plugins;
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view instanceof ImageView && (data == null || data instanceof Drawable)) {
					((ImageView) view).setImageDrawable((Drawable) data);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View select = view.findViewById(R.id.pluginSelect);
		if (select != null && position < plugins.size())
			select.setEnabled(!plugins.get(position).locked);
		return view;
	}
}
