package app.art;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game state read back from an exported state archive: the INFO values of its game_state.cfg
 * (ROM id, game title, core name, ABI, core and app versions, save time), the folder it was
 * extracted to, and the paths of its state file and screenshot there.
 */
public class ArtSource implements Parcelable {
    public String romId;
    public String title;
    public String coreName;
    public String abi;
    public int coreVer;
    public int appVer;
    public long savedTime;
    public String dirPath;
    public String stateFilePath;
    public String stateImagePath;

    public ArtSource() {
    }

    public ArtSource(Parcel in) {
        romId = in.readString();
        title = in.readString();
        coreName = in.readString();
        abi = in.readString();
        coreVer = in.readInt();
        appVer = in.readInt();
        savedTime = in.readLong();
        dirPath = in.readString();
        stateFilePath = in.readString();
        stateImagePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(romId);
        out.writeString(title);
        out.writeString(coreName);
        out.writeString(abi);
        out.writeInt(coreVer);
        out.writeInt(appVer);
        out.writeLong(savedTime);
        out.writeString(dirPath);
        out.writeString(stateFilePath);
        out.writeString(stateImagePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ArtSource> CREATOR = new Creator<ArtSource>() {
        @Override
        public ArtSource createFromParcel(Parcel in) {
            return new ArtSource(in);
        }

        @Override
        public ArtSource[] newArray(int size) {
            return new ArtSource[size];
        }
    };
}
