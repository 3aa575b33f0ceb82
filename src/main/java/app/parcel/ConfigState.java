/*
 * Holds a group of int, boolean and string settings in public fields, with defaults from the
 * no-argument constructor, and passes them between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigState implements Parcelable {

    public int mode,level,speed,score,lives,count;
    public boolean soundEnabled,visible,paused,looping,darkTheme,vibrate;
    public String title,tag;
    /**
     * Mode, level and speed start at 1, sound and visibility on, the other counters at zero, the
     * other flags off and both strings null.
     */
    public ConfigState() {
        mode=1;
        level=1;
        speed=1;
        score=lives=count=0;
        soundEnabled=true;
        visible=true;
        paused=looping=darkTheme=vibrate=false;
        title=tag=null;
    }

    public String getTitle() {
        return title;
    }

    public boolean getVisible() {
        return visible;
    }

    public int getMode() {
        return mode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Count is written second rather than in declaration order; the Parcel constructor reads
        // in exactly this sequence, so reordering either side shifts every later value.
        dest.writeInt(mode);
        dest.writeInt(count);
        dest.writeInt(level);
        dest.writeInt(speed);
        dest.writeInt(score);
        dest.writeInt(lives);
        // Booleans go out as single bytes, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (soundEnabled ? 1 : 0));
        dest.writeByte((byte) (paused ? 1 : 0));
        dest.writeByte((byte) (looping ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (darkTheme ? 1 : 0));
        dest.writeByte((byte) (vibrate ? 1 : 0));
        dest.writeString(title);
        dest.writeString(tag);
    }

    public ConfigState(Parcel parcel) {
        mode = parcel.readInt();
        count = parcel.readInt();
        level = parcel.readInt();
        speed = parcel.readInt();
        score = parcel.readInt();
        lives = parcel.readInt();
        soundEnabled = parcel.readByte() != 0;
        paused = parcel.readByte() != 0;
        looping = parcel.readByte() != 0;
        visible = parcel.readByte() != 0;
        darkTheme = parcel.readByte() != 0;
        vibrate = parcel.readByte() != 0;
        title = parcel.readString();
        tag = parcel.readString();
    }

    public static final Creator<ConfigState> CREATOR = new Creator<ConfigState>() {
        @Override
        public ConfigState createFromParcel(Parcel source) {
            return new ConfigState(source);
        }

        @Override
        public ConfigState[] newArray(int size) {
            return new ConfigState[size];
        }
    };
}
