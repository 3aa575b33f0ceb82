/*
 * Holds a failed file step as source and destination paths plus a numeric code, which toString
 * turns into a readable message naming the path that code concerns.
 */
package app.files;

public final class FileError {
    public final String source;
    public final String destination;
    public final int errorCode;

    public FileError(String source, String destination, int errorCode) {
        this.source = source;
        this.destination = destination;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Codes are one-based: code 1 reaches case 0 and code 6 reaches case 5, while zero,
        // negatives and anything above 6 fall to the default message naming both paths.
        switch (this.errorCode - 1) {
            case 0:
                return "Failed to open file " + this.destination;
            case 1:
                return "Failed to close file " + this.destination;
            case 2:
                return "Failed to delete file " + this.destination;
            case 3:
                return "Failed to close asset " + this.source;
            case 4:
                return "Failed to extract asset " + this.source + " to file " + this.destination;
            case 5:
                return "Failed to add file " + this.source + " to file " + this.destination;
            default:
                return "Failed using source " + this.source + " and destination " + this.destination;
        }
    }
}
