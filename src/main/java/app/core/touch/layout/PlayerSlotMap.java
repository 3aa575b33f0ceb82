package app.core.touch.layout;

import android.content.Context;
import android.view.InputDevice;

import app.input.controller.InputDispatcher;
import app.settings.AppData;

import com.syrolix.classicboypro.R;

/**
 * Maps device id to player number. A device holds one player, while a player may have several
 * devices.
 */
public class PlayerSlotMap extends BindingTable {
    public boolean inputEnabled;

    @Override
    public void parseBindings(String bindings) {
        // Entries for devices not present at parse time are dropped.
        super.parseBindings(bindings);
        // remove any bindings that do not have associated devices
        removeMissingDevices();
    }

    public String describePlayers(Context c, int slot) {
        int index;
        String players = "";

        for(int idx=0; idx < bindings.size(); idx++) {
            index = bindings.valueAt(idx);
            if(index == slot) {
                int deviceId = bindings.keyAt(idx);
                String device = InputDispatcher.getDeviceName(deviceId);

                if(device == null) {
                    players = players + c.getString(R.string.playerMap_deviceWithoutName, (Integer)deviceId) + "\n";
                }
                else {
                    players = players + c.getString(R.string.playerMap_deviceWithName, (Integer)deviceId, device) + "\n";
                }
            }
        }

        return players.trim();
    }

    public boolean hasPlayer(int playerNumber) {
        return bindings.indexOfValue(playerNumber) >= 0;
    }

    // only players 1 to 4 can be assigned
    public void assignPlayer(int deviceId, int playerNumber) {
        // Numbers outside 1 to 4 are ignored without notice. Assigning again replaces the device's
        // player.
        if(playerNumber > 0 && playerNumber < 5) {
            bindings.put(deviceId, playerNumber);
        }
    }

    public void removeMissingDevices() {
        for(int idx = bindings.size()-1; idx >= 0; idx--) {
            int devId = bindings.keyAt(idx);
            // Ids 1001 to 1010 match the 1000 plus controller id tags and are always kept. Without
            // device lookup support, everything is kept.
            boolean deviceCheck = (devId > 1000 && devId <= 1010)
                    || !AppData.isGingerbreadOrLater
                    || InputDevice.getDevice(devId) != null;
            if(!deviceCheck) {
                bindings.removeAt(idx);
            }
        }
    }

    public void setInputDisabled(boolean disabled) {
        this.inputEnabled = !disabled;
    }

    public void removePlayer(int playerNumber) {
        for(int idx = bindings.size()-1; idx >= 0; idx--) {
            if(bindings.valueAt(idx) == playerNumber) {
                bindings.removeAt(idx);
            }
        }
    }

    public PlayerSlotMap(String bindings) {
        parseBindings(bindings);

        inputEnabled = true;
    }

    public PlayerSlotMap() {
        inputEnabled = true;
    }
}
