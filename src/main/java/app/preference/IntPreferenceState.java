/*
 * Carries one int alongside a preference's parent saved state so the value survives a Parcel round
 * trip. CREATOR rebuilds it from a parcel, writeToParcel stores it, and the Parcelable constructor
 * wraps the parent state when saving.
 */
package app.preference;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.Preference;

public class IntPreferenceState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<IntPreferenceState> CREATOR = new Parcelable.Creator<IntPreferenceState>() {
        @Override // android.os.Parcelable.Creator
        public IntPreferenceState createFromParcel(Parcel parcel) {
            return new IntPreferenceState(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public IntPreferenceState[] newArray(int size) {
            return new IntPreferenceState[size];
        }
    };
    public int savedValue;

    public IntPreferenceState(Parcel parcel) {
        super(parcel);
        // The int is read after the parent's data, in the same order writeToParcel writes it;
        // reordering either side would misread the restored state.
        this.savedValue = parcel.readInt();
    }

    @Override // androidx.preference.Preference.BaseSavedState, android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.savedValue);
    }

    public IntPreferenceState(Parcelable superState) {
        super(superState);
    }
}
