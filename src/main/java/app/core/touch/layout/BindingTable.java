package app.core.touch.layout;

import android.util.SparseIntArray;

/**
 * Maps code to slot. Each code has one slot, and a slot may have several codes.
 */
public class BindingTable {
    public final SparseIntArray bindings;

    public BindingTable() {
        bindings = new SparseIntArray();
    }

    public void parseBindings(String bindings) {
        // Clearing first means null or unparsable input leaves an empty table.
        this.bindings.clear();

        if(bindings != null) {
            String[] parts = bindings.split(",");

            // entries are written as "slot:code" and kept keyed by code
            for(String part : parts) {
                String[] subparts = part.split(":");
                if(subparts.length == 2) {
                    try {
                        int slot = Integer.parseInt(subparts[0]);
                        int codepoint = Integer.parseInt(subparts[1]);
                        // A later duplicate code overwrites the earlier one.
                        this.bindings.put(codepoint, slot);
                    }
                    catch(NumberFormatException ex) { }
                }
            }
        }
    }

    public String serializeBindings() {
        String serialized = "";
        for(int idx=0; idx < bindings.size(); idx++) {
            // For example, {19→0} serializes as "0:19,". parseBindings accepts the trailing comma
            // because split drops trailing empty strings.
            serialized = serialized + bindings.valueAt(idx) + ":" + bindings.keyAt(idx) + ",";
        }
        return serialized;
    }
}
