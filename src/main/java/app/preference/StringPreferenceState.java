/*
 * Carries one String alongside a preference's parent saved state across a Parcel round trip, with
 * CREATOR restoring it and writeToParcel storing it after the parent data.
 */
package app.preference;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.Preference;

public class StringPreferenceState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<StringPreferenceState> CREATOR = new Parcelable.Creator<StringPreferenceState>() {
        @Override // android.os.Parcelable.Creator
        public StringPreferenceState createFromParcel(Parcel parcel) {
            return new StringPreferenceState(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public StringPreferenceState[] newArray(int size) {
            return new StringPreferenceState[size];
        }
    };
    public String savedText;

    public StringPreferenceState(Parcel parcel) {
        super(parcel);
        // readString must follow the parent read just as writeString follows super.writeToParcel;
        // a null savedText is written and read back as null.
        this.savedText = parcel.readString();
    }

    @Override // androidx.preference.Preference.BaseSavedState, android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.savedText);
    }

    /**
     * Used when saving; savedText stays null until the caller assigns it.
     */
    public StringPreferenceState(Parcelable superState) {
        super(superState);
    }
}
