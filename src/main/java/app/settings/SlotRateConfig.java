/*
 * Reads ten integer slot rates, keys slot0 to slot9 in the SlotRate section of the file at the
 * given path, and passes them through Android parcels. Both arrays get the same values on load;
 * getSlotRate reads parsedSlotRates, and the parcel write and read must keep the same field order.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;
import app.files.ConfigFile;
import app.files.ConfigFile.ConfigSection;
import app.util.StringUtils;

public class SlotRateConfig implements Parcelable {

	public String configName;
	public int[] slotRates;
	public int[] parsedSlotRates;

	public SlotRateConfig(String config)
	{
		this.configName = config;
		this.slotRates = new int[10];
		this.parsedSlotRates = new int[10];
		// A missing file or section leaves every rate at 0.
		if (StringUtils.fileExists(config))
		{
			ConfigSection slotConf = new ConfigFile(config).getSection("SlotRate");
			if (slotConf != null)
			{
				for (int i = 0; i < 10; ++i)
				{
					String value = slotConf.get("slot" + i);
					if (value != null)
					{
						try
						{
							slotRates[i] = parsedSlotRates[i] = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							// A non-numeric value such as "x" stores 0, the same as a missing key.
							slotRates[i] = parsedSlotRates[i] = 0;
						}
					}
				}
			}
		}
	}

	public int getSlotRate(int slot)
	{
		// Out-of-range slots, such as -1 or 10, give 0 instead of throwing.
		if (slot >= 0 && slot < 10)
			return parsedSlotRates[slot];
		return 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.configName);
		out.writeIntArray(this.slotRates);
		out.writeIntArray(this.parsedSlotRates);
	}
	public static final Parcelable.Creator<SlotRateConfig> CREATOR = new Parcelable.Creator()
	{
		public SlotRateConfig createFromParcel(Parcel in) { return new SlotRateConfig(in); }
		public SlotRateConfig[] newArray(int size) { return new SlotRateConfig[size]; }
	};
	private SlotRateConfig(Parcel in)
	{
		this.configName = in.readString();
		// readIntArray fills an existing array of the written length
		this.slotRates = new int[10];
		this.parsedSlotRates = new int[10];
		in.readIntArray(this.slotRates);
		in.readIntArray(this.parsedSlotRates);
	}
}
