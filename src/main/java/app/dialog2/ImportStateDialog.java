/*
 * Shows a confirmation for importing a saved state: its preview, title, save time, and core name
 * with version. It adds a warning listing whichever of core, ROM id and platform differ from the
 * running game. newInstance packs every input into the fragment arguments and onCreateDialog reads
 * them back, so the dialog should be built through newInstance. OK and Cancel both go to the host
 * activity's ImportStateListener with the state id, the button code and the ArtSource.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.EmulatorApp;
import app.gl.AbiUtils;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.playlist.art.GameItem;
import app.art.ArtSource;
import app.util.Logger;
import app.util.StringUtil;

import com.syrolix.classicboypro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Dialog for confirming import of a saved game state */
public class ImportStateDialog extends DialogFragment
{
	// Store instance variables
	public int stateId = 0;
	/**
	 * Describes the state being imported; its image path, core name, time, version, ROM id and ABI
	 * feed every view.
	 */
	public ArtSource gameState = null;
	public GameItem playItem;
	public String coreName;

	// views
	public ImageView stateImage;
	public TextView stateTitleView;
	public TextView stateTimeView;
	public TextView stateCoreView;
	public TextView confirmView;
	public TextView warningView;
	public View contentView = null;

	/**
	 * The keys written here must match those read in onCreateDialog. coreName is the running core
	 * and is compared with the state's own core.
	 */
	public static ImportStateDialog newInstance(int id, String title, String coreName, GameItem item, ArtSource state)
	{
		ImportStateDialog stubFragment = new ImportStateDialog();
		Bundle args = new Bundle();
		args.putInt("STATE_ID", id);
		args.putString("STATE_TITLE", title);
		args.putString("STATE_CORE_NAME", coreName);
		args.putParcelable("STATE_GAME_STATE", state);
		args.putParcelable("STATE_PLAY_ITEM", item);
		stubFragment.setArguments(args);
		return stubFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Retains the fragment across configuration changes; onDestroyView checks this flag before
		// clearing the dismiss message.
		setRetainInstance(true);

		// Get values from bundle
		stateId = getArguments().getInt("STATE_ID");
		gameState = getArguments().getParcelable("STATE_GAME_STATE");
		playItem = getArguments().getParcelable("STATE_PLAY_ITEM");
		String title = getArguments().getString("STATE_TITLE");
		coreName = getArguments().getString("STATE_CORE_NAME");

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		// Get data from external file
		contentView = View.inflate(getActivity(), R.layout.dialog_import_state, null);
		// find views
		stateImage = contentView.findViewById(R.id.imageState);
		stateTitleView = contentView.findViewById(R.id.textStateTitle);
		stateTimeView = contentView.findViewById(R.id.textStateTime);
		stateCoreView = contentView.findViewById(R.id.textStateCore);
		TextView stateDeviceView = contentView.findViewById(R.id.textStateDevice);
		confirmView = contentView.findViewById(R.id.confirmMessage);
		warningView = contentView.findViewById(R.id.warningMessage);

		// decodeFile returns null for a missing or undecodable file, which leaves the image view
		// empty and unscaled.
		Bitmap preview = BitmapFactory.decodeFile(gameState.stateImagePath);
		// A missing core is only logged. The dialog still opens, using a 1.33 aspect ratio and the
		// raw core name.
		ItemInfo core = GameLibrary.getInstance(EmulatorApp.appContext).findByName(gameState.coreName);
		if (core == null)
		{
			Logger.log("CBLOG_ERROR", "Imported dialog failed, core not found! name = " + gameState.coreName);
		}

		if (preview != null)
		{
			// scale view
			int pWidth = preview.getWidth();
			int pHeight = preview.getHeight();
			float scaleX = 1.0f;
			if (pWidth > 0 && pHeight > 0)
			{
				// scaleX stretches the preview to the core's aspect ratio, taken as bounds.start
				// over bounds.count. With a ratio of 1.33, a 256x224 preview (1.14) gets a scaleX
				// of about 1.16, while the height scale stays 1.
				float bitmapRatio = (float)pWidth / (float)pHeight;
				float coreRatio = 1.33f;

				if (core != null)
					coreRatio = (float)core.bounds.start / (float)core.bounds.count;

				scaleX = coreRatio / bitmapRatio;
			}
			stateImage.setScaleX(scaleX);
			stateImage.setScaleY(1.0f);
			stateImage.setImageBitmap(preview);
		}

		stateTitleView.setText(gameState.title);
		// get time
		Date date = new Date(gameState.savedTime);
		DateFormat format = SimpleDateFormat.getDateTimeInstance();
		String time = format.format(date);
		stateTimeView.setText(time);

		// get core name, and check version
		String coreDisplayName;
		if (core != null)
			coreDisplayName = core.summary.text;
		else
			coreDisplayName = gameState.coreName;

		// The version appended is the one recorded in the state, not the installed core's.
		coreDisplayName = coreDisplayName + " ( " + StringUtil.formatVersion(gameState.coreVer) + " )";

		stateCoreView.setText(coreDisplayName);

		confirmView.setText(getString(R.string.dialogConfirm_importGameState));

		// check if state is for current game and core
		boolean sameCore, sameRom, samePlatform;
		sameCore = gameState.coreName.equals(coreName);

		// The ROM is matched by hex id, or by item name when itemId is 0 or getIdHex returns null.
		String id = playItem.getIdHex();
		if (playItem.itemId == 0L || id == null)
			id = playItem.name;

		sameRom = gameState.romId.equals(id);

		samePlatform = gameState.abi.equals(AbiUtils.getAbi());

		String wrongItems = null;
		ArrayList<String> wrong = new ArrayList<>();
		if (!sameCore)
			wrong.add(getString(R.string.text_cores));
		if (!sameRom)
			wrong.add(getString(R.string.text_romId));
		if (!samePlatform)
			wrong.add(getString(R.string.text_platform));

		// ArrayList.toString joins the mismatch labels in brackets, as in [first, second], inside
		// the warning text. With no mismatch, the warning view is hidden.
		if (!wrong.isEmpty())
			wrongItems = wrong.toString();

		if (wrongItems != null)
		{
			warningView.setText(getString(R.string.dialogWarning_importWrongGameState, wrongItems));
		}
		else
			warningView.setVisibility(View.GONE);

		// which is the dialog button code, -1 for OK and -2 for Cancel, passed on unchanged.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (getActivity() instanceof ImportStateListener)
				{
					((ImportStateListener) getActivity()).onStateImported(stateId, which, gameState);
				} else
				{
					Log.e("ImportStateDialog", "Activity doesn't implement DialogImportStateListener");
				}
			}
		};

		dialog.setTitle(title);
		dialog.setView(contentView);
		// Back does not close the dialog; the choice arrives through one of the two buttons.
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(android.R.string.ok), clickListener);
		dialog.setNegativeButton(getString(android.R.string.cancel), clickListener);
		return dialog.create();
	}

	@Override
	public void onDestroyView()
	{
		// Keep a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/** The activity that shows this dialog must implement this interface */
	public interface ImportStateListener
	{
		/**
		 * which is the raw button code, and state is the ArtSource that was passed to newInstance.
		 */
		void onStateImported(int stateId, int which, ArtSource state);
	}
}
