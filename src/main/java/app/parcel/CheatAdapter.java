package app.parcel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The cheat list rows: a SimpleAdapter over the row maps. A Boolean bound to a view that is not
 * Checkable (the built-in flag on the remove button) sets the view's activated state, and a tap
 * on that first "to" view goes to the listener with the row position.
 */
public class CheatAdapter extends SimpleAdapter {
    public interface AdapterListener {
        void confirmRemove(View view, int position);
    }

    public AdapterListener listener;
    public final List<CheatCode> cheats;
    public final int removeViewId;

    public CheatAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                        String[] from, int[] to, List<CheatCode> cheats) {
        super(context, data, resource, from, to);
        this.cheats = cheats;
        this.removeViewId = to[0];
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object value, String text) {
                if (value instanceof Boolean && !(view instanceof Checkable)) {
                    view.setActivated((Boolean) value);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final View removeView = view.findViewById(removeViewId);
        if (removeView != null) {
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.confirmRemove(removeView, position);
                    }
                }
            });
        }
        return view;
    }
}
