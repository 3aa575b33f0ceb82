package app.core.touch.layout;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;

public class ActivityNameCallback implements DialogUtils.ActionCallback {
    public final GestureMapActivity activity;
    public final String name;

    public ActivityNameCallback(GestureMapActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onConfirm() {
        // The named binding string replaces the mapper's bindings, is stored in serialized form,
        // and the summaries are refreshed.
        activity.inputMapper.parseBindings(name);
        activity.prefs.setGestureCustomMap(activity.appConfig.selectedIndex, activity.inputMapper.serializeBindings());
        GestureMapActivity.refreshSummaries(activity);
    }
}
