/*
 * Holds one cheat code entry in public fields and carries it between Android components as a
 * Parcelable, with static helpers that give a per-type display pattern and check pasted code text.
 * The three field constructors fill different field sets. writeToParcel and the Parcel constructor
 * must keep the same field order, and CREATOR rebuilds instances from a Parcel.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.Logger;
import app.util.StringUtils;

public class CheatCode implements Parcelable  {

    /**
     * number is the index given to the third constructor and zero otherwise; flags stays zero
     * unless that constructor supplies it.
     */
    public int type,number,flags;
    /**
     * None of the value constructors changes the separator; a Parcel copy takes the written value.
     */
    public char separator=' ';
    public long start,end;
    public String text,label,description,name;
    public int width,height;
    public boolean special,enabled;


    public CheatCode(int type, String name, String code, boolean enable) {
        number=0;
        this.type=type;
        this.name=name;
        text=code;
        enabled=enable;
        description=label=null;
        flags=0;
    }

    /**
     * Builds a range entry with type fixed at 0x80000000; the name argument is stored in text, so
     * the name field stays null.
     */
    public CheatCode(long start, long end,String name,int width, int height,boolean enable) {
        number=0;
        type=0x80000000;
        this.start=start;
        this.end=end;
        this.width=width;
        text=name;
        this.height=height;
        enabled=enable;
        description=label=null;
        flags=0;
    }

    /**
     * Arguments land in differently named fields: description goes to text, name to description,
     * code to label and path to name; type is fixed at 0x40000000 and the entry starts enabled.
     */
    public CheatCode(int idx, int flags, String description, String name, String code,String path) {
        number=idx;
        type=0x40000000;
        this.flags=flags;
        text=description;
        this.description=name;
        label=code;
        this.name=path;
        enabled=true;
    }

    /**
     * Type 2 and any unlisted type give an empty string, and some types share a pattern, for
     * example 128 and 256.
     */
    public static String getFormatPattern(int type) {
        switch (type) {
            case 1: return " XXXXXXXX YYYY";
            case 2: return "";
            case 4: return " XXXXXXXX YYYY";
            case 16: return " XXXXXX:YYYY";
            case 64: return " XXXXXXXXYYYYYYYY";
            case 128:
            case 256:
                return " XXXXXXXX YYYYYYYY";

            case 65536:
            case 1048576:
                return " XXXXXXXX";

            case 131072: return " XXX-XXX-XXX";
            case 262144:
            case 2097152:
                return " XXXX-YYYY";
            case 524288: return " XXXXXX/XXXXXXXX";
            case 4194304: return " XXXXXXXXXXXXXX";

        }
        return "";
    }

    // Cleans up the code lines and checks their symbols; returns null if any line is invalid.
    public static String normalizeCode(String source, int type) {
        if (TextUtils.isEmpty(source)) return null;
        source=source.trim();
        char sp=' ';
        // Types 131072, 262144, 2097152 and 2 use a dash and type 16 a colon; every other type
        // uses a space, the only non-hex symbol the generic check allows.
        if (type == 131072 || type == 262144 || type == 2097152 || type == 2) {
            sp='-';
        }
        else if (type == 16) {
            sp=':';
        }
        StringBuilder spb=new StringBuilder();
        spb.append(sp).append(sp);
        String double_sp=spb.toString();
        spb=new StringBuilder();
        spb.append(sp);
        String single_sp=spb.toString();
        // Runs of the separator collapse to one, then '+' and every line-break form become commas
        // so all of them split lines, and trailing commas are dropped.
        while (source.contains(double_sp)) {
            source=source.replace(double_sp,single_sp);
        }
        source=source.replace('+','\n');
        source=source.replace("\r\n",",");
        source=source.replace('\n',',').replace('\r',',');
        while (source.endsWith(",")) {
            source=source.substring(0,source.length()-1);
        }
        // Example, type 1: ' 1234  abcd+ffff ' becomes '1234 abcd,ffff', both parts pass the hex
        // check, and the result is the two parts joined by a newline.
        String[] parts=source.split(",");
        String line = null;
        boolean valid=true ;
        for (String part : parts) {
            part = part.trim();
            if (part == null) {
                valid = false;
                break;
            } else if (type == 262144) {
                // Lines of this type are taken without a symbol check
            } else if (type == 524288) {
                // Each character, upper-cased, must be one of the sixteen listed letters; the
                // first miss logs an error and ends the whole scan.
                char[] cs = part.toUpperCase().toCharArray();
                char[] CBXP_CHARS = { 'A', 'P', 'Z', 'L', 'G', 'I', 'T', 'Y', 'E', 'O', 'X', 'U', 'K', 'S', 'V', 'N' };
                for (char c : cs) {
                    boolean checked = false;
                    for (char k : CBXP_CHARS) {
                        if (c == k) {
                            checked = true;
                            break;
                        }
                    }
                    if (!checked) {
                        Logger.log("CBLOG_ERROR", "Cheat code[" + part + "]symbol checked failed!");
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    break;
                }
            } else {
                char[] cs = part.toLowerCase().toCharArray();
                for (char c : cs) {
                    if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c == sp)) {
                        continue;
                    } else {
                        Logger.log("CBLOG_ERROR", "Cheat code[" + part + "]symbol checked failed!");
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    break;
                }
            }
            // Empty parts, such as the middle of 'a,,b', are skipped, so a source of only commas
            // stays valid yet returns null.
            if (!TextUtils.isEmpty(part)) {
                if (line == null) line = part;
                else line = StringUtils.concat(line, "\n", part);
            }
        }
        if (valid) return line;
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in exactly this order, so any change must be made in both
        // places.
        dest.writeInt(type);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (special ? 1 : 0));
        dest.writeString(text);
        dest.writeString(name);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeInt(width);
        dest.writeInt(height);
        // The char is widened to an int here and narrowed back when read.
        dest.writeInt((int)separator);
        dest.writeString(label);
        dest.writeString(description);
        dest.writeInt(this.flags);
        dest.writeInt(number);
    }

    public CheatCode(Parcel parcel) {
        type = parcel.readInt();
        enabled = parcel.readByte() != 0;
        special = parcel.readByte() != 0;
        text = parcel.readString();
        name = parcel.readString();
        start = parcel.readLong();
        end = parcel.readLong();
        width = parcel.readInt();
        height = parcel.readInt();
        separator = (char) parcel.readInt();
        label = parcel.readString();
        description = parcel.readString();
        flags=parcel.readInt();
        number=parcel.readInt();
    }

    /**
     * The platform uses this CREATOR to rebuild instances and arrays when unparceling.
     */
    public static final Creator<CheatCode> CREATOR = new Creator<CheatCode>() {
        @Override
        public CheatCode createFromParcel(Parcel source) {
            return new CheatCode(source);
        }

        @Override
        public CheatCode[] newArray(int size) {
            return new CheatCode[size];
        }
    };
}
