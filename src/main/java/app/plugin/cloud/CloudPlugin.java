/*
 * Describes one plugin entry offered for cloud install and moves it between Android components as
 * a Parcelable. Its state and locked fields choose the status label and whether it can be
 * installed. Icons come from CoreRegistry first and otherwise from an image file under folderPath.
 * Only the fields written in writeToParcel cross a parcel. position and folderPath keep their
 * defaults on the receiving side.
 */
package app.plugin.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.CoreRegistry;
import app.settings.AppData;
import app.util.StringUtil;

import com.syrolix.classicboypro.R;

import java.io.File;

public class CloudPlugin implements Parcelable, Cloneable {
	public String name;
	public String url;
	public String summary;
	public String fileName;
	public String author;
	public String description;
	public String checksum;
	public int versionCode;
	public int state;
	public int revision;
	public boolean locked;
	public boolean selected;
	public boolean hidden;
	/**
	 * −1 marks a plugin not yet placed in a list; this field is not parcelled.
	 */
	public int position = -1;
	/**
	 * Not parcelled, so an unparcelled copy has null here and loadIcon skips the file fallback.
	 */
	public String folderPath;

	public CloudPlugin() {
	}

	public CloudPlugin(String name) {
		this.name = name;
	}

	@Override
	public CloudPlugin clone() throws CloneNotSupportedException {
		// Shallow copy; the fields are immutable Strings and primitives, so the copy shares no
		// mutable state.
		return (CloudPlugin) super.clone();
	}

	public Drawable loadIcon(Context context, AppData appData) {
		Drawable coreIcon = CoreRegistry.getInstance().loadCoreIcon(context, appData, this.name, this.fileName);
		if(coreIcon != null) return coreIcon;

		if (this.folderPath == null) return null;
		String fullName = new File(this.folderPath, this.fileName).getAbsolutePath();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Treating the file as 320 dpi makes the decoder scale by densityDpi / 320; on a 480 dpi
		// screen a 100 px image decodes to 150 px.
		opt.inDensity = 320;
		opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		Bitmap bitmap = BitmapFactory.decodeFile(fullName, opt);
		// decodeFile yields null for a missing or undecodable file, which falls through to the
		// null return.
		if (bitmap != null)
			return new BitmapDrawable(context.getResources(), bitmap);
		return null;
	}

	public String getStateLabel(Context context) {
		// A locked plugin shows the lock label whatever its state.
		if (this.locked) {
			return context.getString(R.string.cloudState_lock);
		}
		// State 1 means an update is available and 2 means installed; 0 and any other value show
		// as new.
		switch (this.state) {
		case 1:
			return context.getString(R.string.cloudState_update);
		case 2:
			return context.getString(R.string.cloudState_installed);
		default:
			return context.getString(R.string.cloudState_new);
		}
	}


	public String getFormattedVersion() {

		return StringUtil.formatVersion(versionCode);
	}

	public void setPosition(int position) {
		this.position = position;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int paramInt) {
		dest.writeString(this.name);
		dest.writeString(this.url);
		dest.writeString(this.summary);
		dest.writeString(this.fileName);
		dest.writeString(this.author);
		dest.writeString(this.description);
		dest.writeString(this.checksum);
		dest.writeInt(this.versionCode);
		dest.writeInt(this.state);
		dest.writeInt(this.revision);
		// Booleans go out as single bytes; the reader takes any nonzero byte as true.
		dest.writeByte((byte) (this.locked ? 1 : 0));
		dest.writeByte((byte) (this.selected ? 1 : 0));
		dest.writeByte((byte) (this.hidden ? 1 : 0));
	}

	public CloudPlugin(Parcel dest) {
		this.name = dest.readString();
		this.url = dest.readString();
		this.summary = dest.readString();
		this.fileName = dest.readString();
		this.author = dest.readString();
		this.description = dest.readString();
		this.checksum = dest.readString();
		this.versionCode = dest.readInt();
		this.state = dest.readInt();
		this.revision = dest.readInt();
		this.locked = (dest.readByte() != 0);
		this.selected = (dest.readByte() != 0);
		this.hidden = (dest.readByte() != 0);
	}

	public static final Creator<CloudPlugin> CREATOR = new Creator<CloudPlugin>() {
		public CloudPlugin createFromParcel(Parcel source) {
			return new CloudPlugin(source);
		}
		public CloudPlugin[] newArray(int size) {
			return new CloudPlugin[size];
		}
	};

	public boolean isInstallable() {
		// Only the installed state (2) blocks installing; locked is not checked here.
		return this.state != 2;
	}
}
