/*
 * Sorts file names into categories by their last dot-suffix. categorize scans every FileType
 * constant and collects each whose extension array holds the suffix, ignoring case. isArchive and
 * isCompressed lowercase the suffix and look it up in lists that the static block fills. The
 * static block also fills categories in enum declaration order.
 */
package app.files;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FileTypes {
    /**
     * Holds the types in the order that categorize returns them.
     */
    public static final ArrayList<FileType> categories = new ArrayList<>();
    /**
     * Arrays are shared by reference with the FileType constants, so changing an entry here
     * changes what categorize matches.
     */
    public static final String[] audioExtensions = {
            ".aif", ".cda", ".mid", ".midi", ".mp3", ".mpa", ".ogg",
            ".wav", ".wma", ".wpl"};
    public static final String[] dataExtensions = {
            ".csv", ".db", ".dbf", ".log", ".mdb", ".sql", ".xml",};
    public static final String[] executableExtensions = {
            ".apk", ".bat", ".cgi", ".pl", ".com", ".exe", ".gadget",
            ".jar", ".py", ".wsf"};
    public static final String[] fontExtensions = {
            ".fnt", ".fon", ".otf", ".ttf"};
    public static final String[] imageExtensions = {
            ".ai", ".bmp", ".gif", ".ico", ".jpg", ".jpeg", ".png",
            ".ps", ".psd", ".svg", ".tif", ".tiff", ".webp"};
    public static final String[] internetExtensions = {
            ".asp", ".aspx", ".cer", ".cfm", ".csr", ".css", ".dcr",
            ".htm", ".html", ".js", ".json", ".jsp", ".php", ".rss",
            ".xhtml"};
    public static final String[] presentationExtensions = {
            ".key", ".odp", ".pps", ".ppt", ".pptx"};
    /**
     * .pl and .py are also executables, so categorize returns [EXECUTABLE, PROGRAMMING] for them.
     */
    public static final String[] programmingExtensions = {
            ".c", ".class", ".cpp", ".cs", ".h", ".java", ".m", ".pl",
            ".py", ".sh", ".sln", ".swift", ".vb", ".vcxproj",
            ".xcodeproj"};
    public static final String[] spreadsheetExtensions = {
            ".ods", ".xlr", ".xls", ".xlsx"};
    /**
     * .ico is also an image extension, so it categorizes as [IMAGE, SYSTEM].
     */
    public static final String[] systemExtensions = {
            ".bak", ".cab", ".cfg", ".cpl", ".cur", ".dll", ".dmp",
            ".drv", ".icns", ".ico", ".ini", ".lnk", ".msi", ".sys",
            ".tmp"};
    public static final String[] videoExtensions = {
            ".264", ".3g2", ".3gp", ".asf", ".avi", ".flv", ".h264",
            ".m4v", ".mkv", ".mov", ".mp4", ".mpg", ".mpeg", ".rm",
            ".srt", ".swf", ".vob", ".wmv"};
    /**
     * .log also appears among the data extensions, giving [DATA, DOCUMENT].
     */
    public static final String[] documentExtensions = {
            ".doc", ".docx", ".log", ".msg", ".odt", ".pdf", ".rtf",
            ".txt", ".wpd", ".wps"};
    /**
     * Entries must be lowercase with a leading dot, since lookups lowercase the suffix and use an
     * exact contains match.
     */
    public static final List<String> archiveExtensions = new ArrayList<>();
    public static final List<String> compressedExtensions = new ArrayList<>();

    static {
        // Field initializers run in text order before this block, so the arrays exist by the time
        // the enum constants read them.
        categories.add(FileType.AUDIO);
        categories.add(FileType.DATA);
        categories.add(FileType.EXECUTABLE);
        categories.add(FileType.FONT);
        categories.add(FileType.IMAGE);
        categories.add(FileType.INTERNET);
        categories.add(FileType.PRESENTATION);
        categories.add(FileType.PROGRAMMING);
        categories.add(FileType.SPREADSHEET);
        categories.add(FileType.SYSTEM);
        categories.add(FileType.VIDEO);
        categories.add(FileType.DOCUMENT);

        // Every compressed extension is listed here too, so isCompressed returning true implies
        // isArchive returns true.
        archiveExtensions.add(".7z");
        archiveExtensions.add(".arc");
        archiveExtensions.add(".arj");
        archiveExtensions.add(".bz2");
        archiveExtensions.add(".cab");
        archiveExtensions.add(".dmg");
        archiveExtensions.add(".gz");
        archiveExtensions.add(".lha");
        archiveExtensions.add(".lz");
        archiveExtensions.add(".lzh");
        archiveExtensions.add(".lzma");
        archiveExtensions.add(".lzo");
        archiveExtensions.add(".lzx");
        archiveExtensions.add(".pea");
        archiveExtensions.add(".rar");
        archiveExtensions.add(".sit");
        archiveExtensions.add(".sitx");
        archiveExtensions.add(".tgz");
        archiveExtensions.add(".tlz");
        archiveExtensions.add(".z");
        archiveExtensions.add(".zip");
        archiveExtensions.add(".zoo");
        archiveExtensions.add(".jar");
        archiveExtensions.add(".xpi");
        archiveExtensions.add(".r00");
        archiveExtensions.add(".bzip2");
        archiveExtensions.add(".tbz2");
        archiveExtensions.add(".tbz");

        compressedExtensions.add(".7z");
        compressedExtensions.add(".rar");
        compressedExtensions.add(".zip");
        compressedExtensions.add(".gz");
        compressedExtensions.add(".z");
    }

    /**
     * Each constant pairs a label, returned by toString, with one of the arrays above.
     */
    public enum FileType {

        AUDIO("audio", audioExtensions),
        DATA("data", dataExtensions),
        EXECUTABLE("executable", executableExtensions),
        FONT("font", fontExtensions),
        IMAGE("image", imageExtensions),
        INTERNET("internet", internetExtensions),
        PRESENTATION("presentation", presentationExtensions),
        PROGRAMMING("programming", programmingExtensions),
        SPREADSHEET("spreadsheet", spreadsheetExtensions),
        SYSTEM("system", systemExtensions),
        VIDEO("video", videoExtensions),
        DOCUMENT("document", documentExtensions);

        /**
         * Public and non-final, so callers can reassign either field for every user of the
         * constant.
         */
        public String label;
        public String[] extensions;

        FileType(String label, String[] extensions) {
            this.label = label;
            this.extensions = extensions;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Categorize file by extension.
     *
     * @param fileName File name.
     * @return Return a list of file type, or null if none matches.
     */
    public static List<FileType> categorize(String fileName) {
        // Null, a name without a dot and a suffix that matches nothing all return null rather than
        // an empty list.
        if (fileName == null) {
            return null;
        }

        // Only the text from the last dot on counts, so archive.tar.gz is tested as .gz and a name
        // like .bashrc is taken whole.
        int index = fileName.lastIndexOf(".");
        if (index < 0) {
            return null;
        }

        ArrayList<FileType> fileTypes = new ArrayList<>();
        String extension = fileName.substring(index);

        // The enum's own list, since categories holds nulls when FileType was loaded first.
        for (FileType fileType : FileType.values()) {
            String[] extensions = fileType.extensions;
            // extensions is public and non-final, so it is checked before the scan.
            if (extensions != null) {
                for (String ext : extensions) {
                    // There is no break, and scanning continues over every type, so one suffix can
                    // land in several categories, in declaration order.
                    if (extension.equalsIgnoreCase(ext)) {
                        fileTypes.add(fileType);
                    }
                }
            }
        }

        if (fileTypes.isEmpty()) {
            return null;
        }
        return fileTypes;
    }

    /**
     * @param fileName File name.
     * @return Return true if the file is archive.
     */
    public static boolean isArchive(String fileName) {
        // The name must be non-null. Game.ZIP counts as an archive while game.zip.bak does not,
        // since only the last suffix is tested.
        int index = fileName.lastIndexOf('.');
        if (index < 0) {
            return false;
        }
        String extension = fileName.substring(index).toLowerCase(Locale.US);
        return archiveExtensions.contains(extension);
    }

    /**
     * @param fileName File name.
     * @return Return true if the file is compressed file.
     */
    public static boolean isCompressed(String fileName) {
        // Uses the same suffix rule against the five compressed entries, so game.tgz is an archive
        // but not compressed here.
        int index = fileName.lastIndexOf('.');
        if (index < 0) {
            return false;
        }
        String extension = fileName.substring(index).toLowerCase(Locale.US);
        return compressedExtensions.contains(extension);
    }


}
