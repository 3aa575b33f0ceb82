/*
 * Holds a browser entry's name, label and path, and orders entries by name ignoring case,
 * lower-cased in the default locale; a null name on this side throws IllegalArgumentException.
 */
package app.ui2;

public class FileEntry implements Comparable{

    public String name;
    public String label;
    public String path;

    public FileEntry(String n, String label, String p) {
        name = n;
        this.label = label;
        path = p;
    }

    @Override
    public int compareTo(Object o1) {
        FileEntry other = (FileEntry) o1;
        String o2 = this.name;
        if(o2 != null)
            return o2.toLowerCase().compareTo((other.name).toLowerCase());
        else
            throw new IllegalArgumentException();
    }
}
