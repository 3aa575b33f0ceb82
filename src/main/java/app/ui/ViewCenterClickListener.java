/*
 * On click, opens the ROM scan screen through MaterialUtils.startScanRoms. When circle reveal is
 * enabled, it first stores the floating button's centre in the activity's screenSize and passes
 * that point along.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;

import app.material.util.MaterialUtils;

import com.syrolix.lib_classicboy.BaseMainActivity;

public class ViewCenterClickListener implements View.OnClickListener
{
	public final BaseMainActivity activity;

	public ViewCenterClickListener(BaseMainActivity mainActivity)
	{
		this.activity = mainActivity;
	}

	@Override
	public void onClick(View v)
	{
		if(activity.appSettings.circleRevealScanActivityActive)
		{
			activity.screenSize = new Point();

			// Adding half the size to the position gives the centre; for example, x 100 and width
			// 56 give 128. When the setting is off, screenSize is passed unchanged.
			activity.screenSize.x = (int) ((activity.floatingButton.getX()) + (activity.floatingButton.getWidth() / 2));
			activity.screenSize.y = (int) ((activity.floatingButton.getY()) + (activity.floatingButton.getHeight() / 2));

			Point point = activity.screenSize;
			int x = point.x;
			int y = point.y;
		}
		MaterialUtils.startScanRoms(activity, activity.screenSize);
	}

}
