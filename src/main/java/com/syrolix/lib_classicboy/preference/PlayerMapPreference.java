/*
 * Edits which input devices belong to player slots 1 to 4, keeping the map serialized in
 * mappingKey. bindView parses mappingKey into buttonMapping and shows a button per enabled player.
 * A click opens a dialog that listens for key, controller and motion input to bind a device to
 * that slot; its neutral button or a long click on a player button unbinds the slot. Every change
 * refreshes the labels, serializes the map, passes it through callChangeListener, and persists it
 * when allowed. Strings are built with the context from setUp or, failing that, the activity from
 * bindDialog.
 */
package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.DialogPreference;

import app.dialog.BaseActivity.DialogBindable;
import app.dialog2.ApplyItemsClickListener;
import app.dialog2.ChoiceDialogListener;
import app.dialog2.DialogUtils;
import app.dialog2.ResetDialogListener;
import app.input.controller.ControllerInputListener;
import app.input.controller.GenericMotionHandler;
import app.input.controller.InputDispatcher;
import app.input.controller.KeyInputHandler;
import app.core.touch.layout.PlayerSlotMap;
import app.preference.StringPreferenceState;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.Utility;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.List;

public class PlayerMapPreference
    extends
    DialogPreference
    implements
    DialogBindable,
    View.OnClickListener,
    View.OnLongClickListener,
    CompoundButton.OnCheckedChangeListener {
  public Context context;
  /**
   * Set by bindDialog and used as the fallback context whenever context is null.
   */
  public FragmentActivity fragmentManager;
  /**
   * Reported to the PlayerSlotListener when the preference dialog closes.
   */
  public int playerSlot;
  public Controller controller;
  /**
   * Filled from settings.hiddenButtonIds in bindView and handed to the key handler of each map
   * dialog.
   */
  public List<Integer> gamepadIds;
  public AppSettings settings;
  public CheckBox reminderCheckBox;
  public Button player1Button;
  public Button player2Button;
  public Button player3Button;
  public Button player4Button;

  public final PlayerSlotMap buttonMapping = new PlayerSlotMap();

  /**
   * Serialized player map; bindView parses it into buttonMapping each time the view is bound.
   */
  public String mappingKey = "";

  /**
   * Implemented by the context given to setUp to learn when the preference dialog closes.
   */
  public interface PlayerSlotListener {
    void onSlotMapped(boolean mappingRemoved, int playerSlot);
  }

  public PlayerMapPreference(Context c, AttributeSet attr) {
    super(c, attr);
    setDialogLayoutResource(R.layout.player_map_preference);
    // The summary from the XML attributes is reused as the dialog message.
    setDialogMessage(getSummary());
    setOnPreferenceChangeListener(null);
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // The default value is read as a string, the same form that mappingKey holds.
    return a.getString(index);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {

    // Only a StringPreferenceState carries the map, and the exact class is compared; any other
    // state goes to the superclass unchanged.
    if (!state.getClass().equals(StringPreferenceState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }

    // Cast state to StringPreferenceState and restore the superclass state
    StringPreferenceState s = (StringPreferenceState) state;

    super.onRestoreInstanceState(s.getSuperState());

    // Parse the map from the parcelable
    buttonMapping.parseBindings(s.savedText);

    // Before bindView the player buttons are still null, and updateButtonLabel skips null buttons.
    refreshButtonLabels();
  }

  @Override
  public Parcelable onSaveInstanceState() {

    final Parcelable superState = super.onSaveInstanceState();

    StringPreferenceState myState = new StringPreferenceState(superState);

    // Save the player map as a string
    myState.savedText = buttonMapping.serializeBindings();

    return myState;
  }

  @Override
  public void onSetInitialValue(Object s) {
    // use the persisted value if there is one, otherwise the default
    mappingKey = getSharedPreferences().contains(getKey()) ? getPersistedString(mappingKey) : (String) s;
    // Written back only when shouldPersist() is true.
    if (shouldPersist()) {
      persistString(mappingKey);
    }
  }

  public final void showMapDialog(final int playerSlot) {

    // Fetch the context
    Context fetchedContext = context != null ? context : fragmentManager;

    // The slot number fills the title, and the message also lists the devices now mapped to that
    // slot.
    String main = fetchedContext.getString(R.string.playerMapPreference_popupTitle, playerSlot);

    String msg =
        fetchedContext.getString(
            R.string.playerMapPreference_popupMessage,
            playerSlot,
            buttonMapping.describePlayers(fetchedContext, playerSlot));

    String extra = fetchedContext.getString(R.string.playerMapPreference_popupUnmap);

    // set up the dialog
    final Controller thisController = controller;
    final List<Integer> idList = gamepadIds;

    final DialogUtils.BindingCallback callback =
        new DialogUtils.BindingCallback() {
          @Override
          public void onBindingResult(int rawKeyCode, int keyCode, int which) {

            // a negative answer leaves the map unchanged
            if (which != DialogInterface.BUTTON_NEGATIVE) {
              // BUTTON_POSITIVE binds keyCode to this slot; any other non-negative answer, such as
              // the neutral unmap button set below, clears the slot.
              if (which == DialogInterface.BUTTON_POSITIVE) {
                buttonMapping.assignPlayer(keyCode, playerSlot);
              } else {
                buttonMapping.removePlayer(playerSlot);
              }

              PlayerMapPreference.this.refreshButtonLabels();

              // The map has already changed; only mappingKey and storage wait on the change
              // listener's approval.
              String tempValue = PlayerMapPreference.this.buttonMapping.serializeBindings();
              // need to save any change upon callback.
              if (PlayerMapPreference.this.callChangeListener(tempValue)) {
                PlayerMapPreference.this.mappingKey = tempValue;
                if (PlayerMapPreference.this.shouldPersist()) {
                  PlayerMapPreference.this.persistString(PlayerMapPreference.this.mappingKey);
                }
              }
            }
          }
        };

    // The key presses will be routed through this List of Dispatchers
    ArrayList<InputDispatcher> dispatchListeners = new ArrayList<InputDispatcher>();

    // This holds the dev default layout for the key listener
    LinearLayout devLayout = new LinearLayout(fetchedContext);
    // Fill the linear layout
    devLayout.setOrientation(LinearLayout.VERTICAL);
    // Set the layout parameter for the linear layout
    devLayout.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Display a gamepad image
    ImageView img = new ImageView(fetchedContext);
    img.setImageResource(R.drawable.ic_gamepad);
    LinearLayout.LayoutParams imgLayoutParams;
    imgLayoutParams =
        new LinearLayout.LayoutParams(
            Utility.dpToPx(fetchedContext,40), Utility.dpToPx(fetchedContext,40));
    imgLayoutParams.setMargins(Utility.dpToPx(fetchedContext,8), Utility.dpToPx(fetchedContext,16), Utility.dpToPx(fetchedContext,8), 0);
    imgLayoutParams.gravity = Gravity.CENTER;
    img.setLayoutParams(imgLayoutParams);

    // set up a fake EditText view
    EditText editText = new EditText(fetchedContext);

    // An invisible view still takes up space, so its height is also set to 0.
    editText.setVisibility(View.INVISIBLE);
    editText.setHeight(0);

    LinearLayout.LayoutParams layoutParams;
    layoutParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    layoutParams.setMargins(0, 0, 0, 0);
    layoutParams.gravity = Gravity.CENTER;
    editText.setLayoutParams(layoutParams);

    devLayout.addView(img);
    devLayout.addView(editText);

    // Key events go to the focused view, so the layout takes focus, even in touch mode, for the
    // handlers built on it.
    devLayout.setFocusable(true);
    devLayout.setFocusableInTouchMode(true);
    devLayout.requestFocus();

    // set up key listener
    KeyInputHandler ksl = new KeyInputHandler(devLayout, 1, idList);
    dispatchListeners.add(ksl);

    // set game controller listener
    ControllerInputListener cil = new ControllerInputListener(devLayout, thisController);
    dispatchListeners.add(cil);

    // set up the generic motion listener when supported
    if (AppData.isHoneycombMr1OrLater) {

      GenericMotionHandler gml = new GenericMotionHandler(devLayout);
      dispatchListeners.add(gml);
    }

    // create the dialog
    ApplyItemsClickListener applyItems =
        new ApplyItemsClickListener(dispatchListeners, callback);
    AlertDialog.Builder alertBuilder;

    alertBuilder = DialogUtils.createBuilder(fetchedContext, main, msg, applyItems);
    alertBuilder.setNeutralButton(extra, applyItems);

    // With null text no positive button is shown; a choice comes from input or the neutral button.
    alertBuilder.setPositiveButton(null, null);

    alertBuilder.setView(devLayout);

    // The dialog is kept in the shared static field DialogUtils.dialog, and that field is used to
    // attach the dismiss listener and show it.
    DialogUtils.dialog = alertBuilder.create();

    // create the listener for the input dispatchers
    ChoiceDialogListener choiceDialogListener =
        new ChoiceDialogListener(dispatchListeners, callback);

    // register the listener with each dispatcher and display the dialog
    for (InputDispatcher inputDispatcher : dispatchListeners) {
      // Every dispatcher reports to one ChoiceDialogListener, which shares the callback with
      // applyItems.
      inputDispatcher.addListener(choiceDialogListener);
    }

    DialogUtils.dialog.setOnDismissListener(new ResetDialogListener());
    DialogUtils.dialog.show();
  }

  /**
   * Optional; without it bindView and onCheckedChanged create their own AppSettings, and context
   * stays null.
   */
  public void setUp(Context context, AppSettings settings) {

    this.context = context;
    this.settings = settings;
  }

  // Generic routine for button and listener setup
  public final Button bindButton(View view, int id, boolean visible) {
    Button button = view.findViewById(id);
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    button.setOnClickListener(this);
    return button;
  }

  @Override
  public void onDialogClosed(boolean mappingRemoved) {

    Context c = context;

    // Only a context given through setUp can be told; the activity from bindDialog is not checked.
    if (c instanceof PlayerSlotListener) {
      ((PlayerSlotListener) c).onSlotMapped(mappingRemoved, playerSlot);
    }
  }

  public void showDialog() {
    getPreferenceManager().showDialog(this);
  }

  @Override
  public void bindDialog(Dialog dialog, FragmentActivity fragmentManager) {
    // Only the activity is kept, as the fallback context for strings and settings.
    this.fragmentManager = fragmentManager;
  }

  public final void updateButtonLabel(Button playerButton, int playerNumber) {
    if (playerButton != null) {
      Context fetchedContext;

      fetchedContext = context != null ? context : fragmentManager;
      String postString = buttonMapping.describePlayers(fetchedContext, playerNumber);

      // The label combines the player number with a description of the devices now mapped to it.
      String s = fetchedContext.getString(R.string.playerMapPreference_button, playerNumber, postString);

      playerButton.setText(s);
    }
  }

  @Override
  public void bindView(View view, FragmentActivity fManager) {

    Context fetchedContext;

    // Without setUp, settings are built once from the activity or, if that is also missing, the
    // view's context.
    if (settings == null) {
      fetchedContext = fragmentManager != null ? fragmentManager : view.getContext();
      settings = new AppSettings(fetchedContext, null);
    }
    gamepadIds = settings.hiddenButtonIds;
    // Reparsing from mappingKey means a map change that the change listener rejected is dropped
    // the next time the view is bound.
    buttonMapping.parseBindings(mappingKey);

    // Each player button is shown when that player's input or its custom input map is enabled.
    player1Button =
        bindButton(
            view,
            R.id.btnPlayer1,
            settings.inputEnabled1 || settings.inputMapCustomEnabled1);
    player2Button =
        bindButton(
            view,
            R.id.btnPlayer2,
            settings.inputEnabled2 || settings.inputMapCustomEnabled2);
    player3Button =
        bindButton(
            view,
            R.id.btnPlayer3,
            settings.inputEnabled3 || settings.inputMapCustomEnabled3);
    player4Button =
        bindButton(
            view,
            R.id.btnPlayer4,
            settings.inputEnabled4 || settings.inputMapCustomEnabled4);

    reminderCheckBox = view.findViewById(R.id.checkBox);
    reminderCheckBox.setOnCheckedChangeListener(this);
    // The listener is registered first, so a change in the checked state here writes the same
    // setting straight back.
    reminderCheckBox.setChecked(settings.isPlayerMapReminder());

    refreshButtonLabels();

    player1Button.setOnLongClickListener(this);
    player2Button.setOnLongClickListener(this);
    player3Button.setOnLongClickListener(this);
    player4Button.setOnLongClickListener(this);
  }

  /**
   * Player N always gets slot N; buttons not yet bound are skipped.
   */
  public final void refreshButtonLabels() {
    updateButtonLabel(player1Button, 1);
    updateButtonLabel(player2Button, 2);
    updateButtonLabel(player3Button, 3);
    updateButtonLabel(player4Button, 4);
  }

  @Override
  public void prepareDialog(Context prefsContext, AlertDialog.Builder dialogBuilder) {
    // With null text no negative button is shown.
    dialogBuilder.setNegativeButton(null, null);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    Context fetchedContext;

    if (settings == null) {
      fetchedContext = fragmentManager != null ? fragmentManager : buttonView.getContext();
      settings = new AppSettings(fetchedContext, null);
    }

    // Stored under "playerMapReminder" in the preferences held by settings.
    StringUtils.putBoolean(settings.prefs, "playerMapReminder", isChecked);
  }

  @Override
  public void onClick(View view) {

    int id = view.getId();

    // Views other than the four player buttons are ignored.
    if (id == R.id.btnPlayer1) {
      showMapDialog(1);
    } else if (id == R.id.btnPlayer2) {
      showMapDialog(2);
    } else if (id == R.id.btnPlayer3) {
      showMapDialog(3);
    } else if (id == R.id.btnPlayer4) {
      showMapDialog(4);
    }
  }

  @Override
  public boolean onLongClick(View view) {

    int id = view.getId();

    if (id == R.id.btnPlayer1) {
      // buttonMapping and the labels change here. mappingKey is updated and stored below.
      buttonMapping.removePlayer(1);
    } else if (id == R.id.btnPlayer2) {
      buttonMapping.removePlayer(2);
    } else if (id == R.id.btnPlayer3) {
      buttonMapping.removePlayer(3);
    } else if (id == R.id.btnPlayer4) {
      buttonMapping.removePlayer(4);
    } else {
      // Returning false leaves the long click unhandled; the true below consumes it, so no click
      // follows.
      return false;
    }
    refreshButtonLabels();
    String tempValue = buttonMapping.serializeBindings();
    // As in the dialog callback, mappingKey and storage follow only if the listener accepts the
    // new value.
    if (callChangeListener(tempValue)) {
      mappingKey = tempValue;
      if (shouldPersist()) {
        persistString(mappingKey);
      }
    }
    return true;
  }
}
