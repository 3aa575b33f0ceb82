/*
 * Shows a non-cancellable alert dialog describing one game: box, title and snap art, its system
 * name, the emulator entries registered for that system, its file size, metadata from a details
 * lookup, and either the game's file paths or a library notice. newInstance packs the game and
 * options into the fragment arguments. onCreateDialog reads them back and builds every view in one
 * pass. The neutral button, when enabled in settings, launches a web search for the game. The
 * fragment is retained across configuration changes, and onDestroyView keeps the dialog from being
 * dismissed when its view is torn down.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.ui.EmulatorApp;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.art.GameDetailsLoader;
import app.settings.AppConfig;
import app.ui2.Messages;
import app.util.StringUtil;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;

import java.util.List;

public class RomDetailDialog extends DialogFragment
{
    /**
     * Settings singleton, fetched in onCreateDialog; only its webSearchEnabled flag is read here.
     */
    public AppConfig prefs;
    /**
     * Read from the arguments; when true, the paths area shows a library search notice instead of
     * the game's own paths.
     */
    public boolean isLibrary;

    /**
     * The inflated layout and the views below are all assigned in onCreateDialog and stay null
     * until it runs.
     */
    public View view = null;
    /**
     * The game being described, unparcelled from the arguments; the click listener also reads it
     * later to build the search query.
     */
    public GameItem item;
    public ImageView boxArt;
    public ImageView titleArt;
    public ImageView snapArt;
    public TextView detailText;
    public TextView pathsText;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; callers use
     * newInstance so the arguments are set.
     */
    public RomDetailDialog() {}
    
    /**
     * Everything the dialog shows travels in the Bundle under the same keys read back in onCreateDialog, and
     * game must not be null because onCreateDialog uses it unchecked.
     */
    public static RomDetailDialog newInstance(final int parentId, final String title, final GameItem game, final boolean isLibrary) {
        RomDetailDialog d = new RomDetailDialog();
        Bundle state = new Bundle();
        state.putInt("STATE_ID", parentId);
        state.putString("STATE_TITLE", title);
        state.putBoolean("STATE_IS_LIB", isLibrary);
        state.putParcelable("STATE_PLAY_ITEM", game);
        d.setArguments(state);
        return d;
    }
    
    /**
     * Builds the whole dialog synchronously from the arguments: it loads art, joins emulator
     * names, formats metadata as spans parsed from HTML, lists paths, then wires the buttons. It
     * expects getArguments() to hold the keys written by newInstance.
     */
    @Override
    public Dialog onCreateDialog(final Bundle in) {
        // Keeps this fragment instance across configuration changes; onDestroyView checks this
        // flag to stop the dialog from being dismissed.
        setRetainInstance(true);
        prefs = AppConfig.getInstance();
        Bundle state = getArguments();
        state.getInt("STATE_ID");
        isLibrary = state.getBoolean("STATE_IS_LIB");
        item = (GameItem) state.getParcelable("STATE_PLAY_ITEM");
        final String title = state.getString("STATE_TITLE");
        
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        view = View.inflate(getActivity(), R.layout.dialog_rom_detail, null);
        boxArt = (ImageView) view.findViewById(R.id.imageRomBoxArt);
        titleArt = (ImageView) view.findViewById(R.id.imageRomTitleArt);
        snapArt = (ImageView) view.findViewById(R.id.imageRomSnapArt);
        detailText = (TextView) view.findViewById(R.id.textRomDetail);
        pathsText = (TextView) view.findViewById(R.id.textRomPaths);
        TextView titleName = (TextView) view.findViewById(R.id.textGameTitle);
        TextView titleRomType = (TextView) view.findViewById(R.id.textRomTypeTitle);
        // The three label texts come from the layout, and each gets a colon appended at runtime.
        titleRomType.setText(titleRomType.getText() + ":");
        TextView titleEmulator = (TextView) view.findViewById(R.id.textEmuCoreTitle);
        titleEmulator.setText(titleEmulator.getText() + ":");
        TextView titleRomSize = (TextView) view.findViewById(R.id.textRomSizeTitle);
        titleRomSize.setText(titleRomSize.getText() + ":");
        TextView romType = (TextView) view.findViewById(R.id.textRomType);
        TextView emuCore = (TextView) view.findViewById(R.id.textEmuCore);
        TextView romSize = (TextView) view.findViewById(R.id.textRomSize);

        // The game item receives each image view with a different art category name, one category
        // per view.
        item.loadIntoViewFor(getActivity(), boxArt, "Named_Boxarts");
        item.loadIntoViewFor(getActivity(), titleArt, "Named_Titles");
        item.loadIntoViewFor(getActivity(), snapArt, "Named_Snaps");

        // Joins the summaries of all entries registered for the game's system. The first is
        // appended bare and later ones follow a comma and space, so entries A and B give "A, B".
        // No entries leave the field empty.
        String availEmulators = "";
        boolean isFirst = true;
        for (ItemInfo emu: GameLibrary.getInstance(EmulatorApp.appContext).getEntriesForType(item.getSystemKey())) {
            if (isFirst) {
                isFirst = false;
                availEmulators = StringUtils.newBuilder(availEmulators).append(emu.getSummary()).toString();
            } else {
                availEmulators = StringUtils.newBuilder(availEmulators, ", ").append(emu.getSummary()).toString();
            }
        }

        titleName.setText(item.name);
        romType.setText(RomTypes.getTypeName(item.getSystemKey()));
        emuCore.setText(availEmulators);
        romSize.setText(StringUtil.formatCount(item.fileSize, getString(R.string.title_unknown)));

        CharSequence gameDetailText = null;
        String gameDetailType = null;
        String gameDetailToken = null;
        GameItem game = this.item;
        // A CRC, when present, takes priority over the title as the lookup key, and the title is
        // sent with lookup type serial. With neither, no lookup runs and the unknown-ROM warning
        // below is shown.
        if (game.crc != null) {
            gameDetailToken = game.crc;
            gameDetailType = "crc";
        } else if (game.title != null) {
            gameDetailToken = game.title;
            gameDetailType = "serial";
        }

        if (gameDetailToken != null) {
            GameDetailsLoader detailsLoader = new GameDetailsLoader(gameDetailToken, gameDetailType, game.getSystemKey());
            // The details field is read right after construction; null leaves gameDetailText null,
            // which falls through to the unknown-ROM warning below.
            RomTypes.GameDetails gameDetails = detailsLoader.details;
            if (gameDetails != null) {
                // Each line is added only when its value is present: text fields must be non-empty
                // and numeric fields above zero. For example, details holding only a genre yield a
                // single Genre line.
                SpannableStringBuilder b = new SpannableStringBuilder();

                if (!TextUtils.isEmpty(gameDetails.description)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Description: </b><small>"),
                            gameDetails.description, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.genre)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Genre: </b><small>"),
                            gameDetails.genre, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.origin)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Origin: </b><small>"),
                            gameDetails.origin, "</small><br/>", b);
                }

                // Player count prefers users and falls back to coop. For example, users 0 and coop
                // 2 shows Players: 2, while both 0 adds no line.
                int numPlayers = 0;
                if (gameDetails.users > 0) {
                    numPlayers = gameDetails.users;
                } else if (gameDetails.coop > 0) {
                    numPlayers = gameDetails.coop;
                }

                if (numPlayers > 0) {
                    b.append(StringUtil.fromHtml("<b>Players: </b><small>" + numPlayers + "</small><br/>"));
                }

                if (gameDetails.analog > 0) {
                    b.append(StringUtil.fromHtml("<b>Analog Controller: </b><small>Yes</small><br/>"));
                }

                if (gameDetails.rumble > 0) {
                    b.append(StringUtil.fromHtml("<b>Rumble Controller: </b><small>Yes</small><br/>"));
                }

                if (gameDetails.mempak > 0) {
                    b.append(StringUtil.fromHtml("<b>Memory Pak: </b><small>Yes</small><br/>"));
                }

                if (gameDetails.transferpak > 0) {
                    b.append(StringUtil.fromHtml("<b>Transfer Pak: </b><small>Yes</small><br/>"));
                }

                if (!TextUtils.isEmpty(gameDetails.developer)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Developer: </b><small>"),
                            gameDetails.developer, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.publisher)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Publisher: </b><small>"),
                            gameDetails.publisher, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.franchise)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>Franchise: </b><small>"),
                            gameDetails.franchise, "</small><br/>", b);
                }

                if (gameDetails.releaseYear > 0) {
                    b.append(StringUtil.fromHtml(
                            StringUtils.newBuilder("<b>Release Year: </b><small>")
                                    .append(gameDetails.releaseYear).append("</small><br/>").toString()
                    ));
                }

                if (gameDetails.edgeRating > 0) {
                    b.append(StringUtil.fromHtml(
                            StringUtils.newBuilder("<b>Edge Rating: </b><small>")
                                    .append(gameDetails.edgeRating).append("</small><br/>").toString()
                    ));
                }

                if (gameDetails.famitsuRating > 0) {
                    b.append(StringUtil.fromHtml(
                            StringUtils.newBuilder("<b>Famitsu Rating: </b><small>")
                                    .append(gameDetails.famitsuRating).append("</small><br/>").toString()
                    ));
                }

                if (gameDetails.tgdbRating > 0) {
                    b.append(StringUtil.fromHtml(
                            StringUtils.newBuilder("<b>TGDB Rating: </b><small>")
                                    .append(gameDetails.tgdbRating).append("</small><br/>").toString()
                    ));
                }

                // The ELSPA value is shown as an age with a plus sign, so 15 displays as 15+.
                if (gameDetails.elspaRating > 0) {
                    b.append(StringUtil.fromHtml(
                            StringUtils.newBuilder("<b>ELSPA Rating: </b><small>")
                                    .append(gameDetails.elspaRating).append("+</small><br/>").toString()
                    ));
                }

                if (!TextUtils.isEmpty(gameDetails.esrbRating)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>ESRB Rating: </b><small>"),
                            gameDetails.esrbRating, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.crc)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>CRC 32: </b><small>"),
                            gameDetails.crc, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.crc64)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>CRC 64: </b><small>"),
                            gameDetails.crc64, "</small><br/>", b);
                }

                if (!TextUtils.isEmpty(gameDetails.md5)) {
                    StringUtils.appendWrapped(
                            StringUtils.newBuilder("<b>MD5: </b><small>"),
                            gameDetails.md5, "</small><br/>", b);
                }

                // An empty builder still counts as empty text below, so details with no usable
                // fields also get the warning.
                gameDetailText = b;
            }
        }

        // Orange marks any fallback message, in both the detail area and the paths area.
        final int COLOR_VALUE_NOTE = ContextCompat.getColor(getActivity(), R.color.holo_orange1);
        // Covers three cases: no lookup key, no details found, and details with every field empty.
        // The warning string replaces the text and the colour changes.
        if (TextUtils.isEmpty(gameDetailText)) {
            gameDetailText = getString(R.string.dialogWarning_unknownRom);
            detailText.setTextColor(COLOR_VALUE_NOTE);
        }
        detailText.setText(gameDetailText);

        if (isLibrary) {
            String libWarnText = getString(R.string.dialogWarning_gameLibSearch);
            pathsText.setTextColor(COLOR_VALUE_NOTE);
            pathsText.setText(libWarnText);
        } else {
            List<String> codePaths = item.primaryPaths;
            List<String> dataPaths = item.secondaryPaths;
            SpannableStringBuilder b = new SpannableStringBuilder();
            // One counter runs across both lists, so numbering continues: two primary paths and
            // one secondary path give locations 1, 2 and 3. Skipped empty paths don't use up a
            // number.
            int counter = 1;
            if (!codePaths.isEmpty()) {
                for (String path : codePaths) {
                    if (!TextUtils.isEmpty(path)) {
                        String location = getString(R.string.scanRoms_contextLocation) + " " + counter;
                        b.append(StringUtil.fromHtml(
                                "<b>" + "[ " + location + " ] " + "</b>" + "<small>" + path + "</small><br/>"
                        ));
                        counter++;
                    }
                }
            }
            if (!dataPaths.isEmpty()) {
                for (String path : dataPaths) {
                    // Secondary paths are tested after stripTag, so a path that is only a tag is
                    // skipped, but the unstripped path is what gets displayed.
                    if (!TextUtils.isEmpty(GameItem.stripTag(path))) {
                        String location = getString(R.string.scanRoms_contextLocation) + " " + counter;
                        b.append(StringUtil.fromHtml(
                                "<b>" + "[ " + location + " ] " + "</b>" + "<small>" + path + "</small><br/>"
                        ));
                        counter++;
                    }
                }
            }
            CharSequence relPaths = b;
            // If neither list produced a line, the removed-ROM warning is shown instead of the
            // paths.
            if (TextUtils.isEmpty(relPaths)) {
                relPaths = getString(R.string.dialogWarning_removedRom);
                pathsText.setTextColor(COLOR_VALUE_NOTE);
            }
            pathsText.setText(relPaths);
        }

        // One listener serves both buttons but acts only on the neutral one; OK does nothing here
        // beyond the dialog's own dismissal on click.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL: {
                        Intent web = new Intent(Intent.ACTION_WEB_SEARCH);
                        String title = item.getDisplayTitle();
                        // Cut the title at the first parenthesis unless it appears within the first few characters.
                        int idx = title.indexOf("(");
                        // No parenthesis gives -1 and keeps the whole title. For example, "Example
                        // Game (USA)" has idx 13 and becomes "Example Game " before the system
                        // title is appended, while "Abc (J)" at idx 4 is kept whole.
                        if (idx > 8) {
                            title = title.substring(0, idx);
                        }
                        title = StringUtils.newBuilder(title, " ").append(item.getSystemKey().title).toString();
                        web.putExtra(SearchManager.QUERY, title);

                        // If no activity handles web search, startActivity throws
                        // ActivityNotFoundException; it is caught and reported with a toast
                        // instead of crashing.
                        try {
                            startActivity(web);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Messages.showToast(getActivity(), getString(R.string.toast_webSearch_engineNotFound));
                        }

                        break;
                    }
                }
            }
        };

        dialog.setTitle(title);
        dialog.setView(view);
        // Back presses and outside touches won't close the dialog; only its buttons do.
        dialog.setCancelable(false);

        dialog.setPositiveButton(getString(android.R.string.ok), l);

        // The search button exists only when enabled in settings, so otherwise the listener's
        // neutral case can never fire.
        if (prefs.webSearchEnabled) {
            dialog.setNeutralButton(getString(R.string.buttonTitle_webSearch), l);
        }

        return dialog.create();
    }
    
    /**
     * While the instance is retained, clearing the dismiss message stops the dialog from being
     * dismissed when its view is destroyed during a configuration change, so it shows again
     * afterwards.
     */
    @Override
	public void onDestroyView()
	{
    	if (getDialog() != null && getRetainInstance()) {
    		getDialog().setDismissMessage(null);
    	}
    	
	    super.onDestroyView();
	}
}
