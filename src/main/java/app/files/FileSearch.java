/*
 * Finds files that pass one of a list of FilterRule objects and records each as a MatchedFile with
 * an optional new name. It also holds the selection state that the dialog listeners in this
 * package read and write. Callers fill rules and then call scan, which appends to matches without
 * clearing it. In zip mode a rule tests the archive's name, then one entry's name, size and MD5
 * digest; otherwise it tests the file's own name, length and digest. The copy listeners then use
 * matches with selected or selectedIndex, plus destDir, mode and listener, to copy the chosen
 * files and report back.
 */
package app.files;

import android.util.Log;

import app.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.Locale;

public class FileSearch {
    /**
     * The copy listeners cast this to EmuOptionCallback to report results. While it is null, no
     * result is reported.
     */
    public CompletionListener listener;
    public boolean autoClose;
    public boolean zipOnly;
    /**
     * The copy listeners compare mode with 1 to decide whether to show a success toast. matchMode
     * is passed to Utility.matchesPattern with every pattern.
     */
    public int maxDepth, mode, matchMode;
    public boolean allowDirs;
    public ArrayList<MatchedFile> matches;
    /**
     * Indices into matches picked in a multi-choice dialog. MultiChoiceListener keeps them free of
     * duplicates.
     */
    public ArrayList<Integer> selected;
    public ArrayList<FilterRule> rules;
    /**
     * Index into matches used in single-choice mode. It starts at 0, so confirming without a click
     * copies the first match.
     */
    public int selectedIndex = 0;
    /**
     * When this is null, copies are placed next to the source file; otherwise they go into this
     * directory.
     */
    public String destDir;
    public String title, prefKey;

    /**
     * Filter file, based on file name, file size or file contents
     * A filter module supports optional rules:
     * Names[], size, contents[], readLength
     * If any one rule match, this filter module will return true
     *
     * @param mode : searching mode
     * @param depth: maximum scan depth
     * @param zipOnly: whether it scan only *.zip
     * @param needDir : whether it allow directory or not
     */
    public FileSearch(int mode, int matchMode, boolean zipOnly, int depth, boolean needDir, boolean autoClose, String title, String prefKey, String destDir) {
        this.title = title;
        this.prefKey = prefKey;
        this.mode = mode;
        this.matchMode = matchMode;
        this.zipOnly = zipOnly;
        maxDepth = depth;
		allowDirs = needDir;
        this.autoClose = autoClose;
        this.destDir = destDir;
        listener = null;
        // The rules list starts empty and must be filled before scan, which returns false while it
        // is empty.
        rules = new ArrayList<FilterRule>();
		matches = new ArrayList<MatchedFile>();
		selected = new ArrayList<Integer>();
    }

    /**
     * Returns true if file matched a rule or, for a directory passed with scanParent, if any
     * direct child did; each match appends a MatchedFile. Children are scanned with scanParent
     * false, so subdirectories are tested as plain files rather than descended. When a top-level
     * file matches, the other entries in its parent directory are also scanned. Their matches are
     * added to matches but not counted in the return value.
     */
    public boolean scan(File file, boolean scanParent) {
		// With no rules nothing can match, so the sibling pass below is skipped as well.
		if (rules.isEmpty()) return false;

		boolean match = false;
		boolean contentMatch, nameMatch, entryMatch, sizeMatch;
		
		if (file.isDirectory() && scanParent) {
			File[] children = file.listFiles();
			// listFiles can return null, for example for an unreadable directory, and the null
			// check keeps the loop from throwing in that case.
			if (children != null) for (File child : children)	{
                match |= scan(child, false);
            }
            // Directory scans return here, before the sibling pass, so a directory's siblings are
            // not visited.
            return match;
		}
        
        // in zip mode only *.zip files are checked
        if (zipOnly && !file.getName().toLowerCase(Locale.US).endsWith(".zip"))	return false;
		
		String path = file.getAbsolutePath();
		// Rules are tried in order. The first rule that passes adds one MatchedFile carrying its
		// target and ends the loop, so each call records a file at most once.
		for (FilterRule rule : rules) {
			if (zipOnly) {
                nameMatch = false;
                // In zip mode the archive's own name is tested against names. A null names array
                // skips this test and leaves nameMatch false.
                if (rule.names != null) {
                    for (String regEx : rule.names)
                        if (Utility.matchesPattern(regEx, file.getName().toLowerCase(Locale.US), matchMode)) nameMatch = true;
                    // One matching pattern is enough; when none matches, the next rule is tried.
                    if (!nameMatch) continue;
                }

                entryMatch = false;
                sizeMatch = false;
                contentMatch = false;
                ZipFile zipFile = null;
                ZipEntry targetZipEntry = null;

                try {
                    // With entryNames null the archive is never opened, so the size and content
                    // tests are skipped too and only nameMatch can pass the rule. A rule with both
                    // names and entryNames null therefore never matches in zip mode.
                    if (rule.entryNames != null) {
                        zipFile = new ZipFile(file);
                        // 根据boot中文件明线查找对应的文件
                        Enumeration<? extends ZipEntry> allEntries = zipFile.entries();
                        // Entries are walked in archive order, and the first non-directory entry
                        // whose lowercased name fits any pattern becomes targetZipEntry. The inner
                        // break leaves the pattern loop and the check below ends the entry walk.
                        while (allEntries.hasMoreElements()) {
                            ZipEntry anEntry = allEntries.nextElement();
                            if (anEntry != null && ! anEntry.isDirectory()) {
                                for (String regEx : rule.entryNames)
                                    if (Utility.matchesPattern(regEx, anEntry.getName().toLowerCase(Locale.US), matchMode)) {
                                        entryMatch = true;
                                        targetZipEntry = anEntry;
                                        break;
                                    }
                            }
                            if (entryMatch) break;
                        }
                        // No entry fitted, so the rule fails. The archive is closed here and again
                        // in finally.
                        if (!entryMatch) {
                            zipFile.close();
                            continue;
                        }

                        // A size of 0 turns the size test off. Otherwise the entry's uncompressed
                        // size from getSize must equal it exactly.
                        if (rule.size != 0 && targetZipEntry != null) {
                            if (targetZipEntry.getSize() != rule.size) {
                                zipFile.close();
                                continue;
                            } else
                                sizeMatch = true;
                        }
                        // Each string in contents is an MD5 hex digest, compared
                        // case-insensitively with the digest of the entry's first readLength
                        // bytes.
                        if (rule.contents != null && targetZipEntry != null) {
                            byte[] buffer = null;
                            int lastReadLength = 0;
                            String md5 = null;
                            for (String regEx : rule.contents) {
                                // Because lastReadLength starts at 0, the digest is computed on
                                // the first pass and then reused. With a readLength of 0 nothing
                                // is read, md5 stays null, and every content pattern fails.
                                if (lastReadLength != rule.readLength) {
                                    buffer = new byte[rule.readLength];
                                    // The whole buffer is hashed, so bytes past the end of a
                                    // shorter entry stay zero and count toward the digest. md5 is
                                    // only set when readZipEntry returns nonzero.
                                    if (Utility.readZipEntry(zipFile, targetZipEntry, buffer) != 0)
                                        md5 = Utility.md5Hex(buffer);
                                    lastReadLength = rule.readLength;
                                }

                                if (md5 != null && regEx.equalsIgnoreCase(md5)) {
                                    contentMatch = true;
                                    break;
                                }
                            }
                            if (!contentMatch) {
                                zipFile.close();
                                continue;
                            }
                        }
                        zipFile.close();
                    }
                } catch (ZipException ze) {
                    // Any failure while opening or reading the archive moves on to the next rule
                    // instead of ending the scan. The finally block still closes the file.
                    Log.e("Utility", "ZipException in method unzipAll", ze);
                    continue;
                } catch (IOException ioe) {
                    Log.e("Utility", "IOException in method unzipAll", ioe);
                    continue;
                } catch (Exception e) {
                    Log.e("Utility", "Unzip error", e);
                    continue;
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // found something that matches at lease one of rule
                if (nameMatch || entryMatch || sizeMatch || contentMatch) {
                    // Reaching this point means no enabled test failed, but at least one flag must
                    // also be set. A rule whose tests are all switched off therefore records
                    // nothing.
                    matches.add(new MatchedFile(file, rule.target));
                    match = true;
                    break;  // else after first match, we don't need scan again
                }
            } else {
                // Outside zip mode the file's own lowercased name is tested against entryNames,
                // and names is not consulted.
                nameMatch = false;
                // if file name defined
                if (rule.entryNames != null) {
                    for (String regEx : rule.entryNames) {
                        if (Utility.matchesPattern(regEx, file.getName().toLowerCase(Locale.US), matchMode)) nameMatch = true;
                    }
                    if (!nameMatch)
                        continue;
                }
                sizeMatch = false;
                // A size of 0 turns the test off. Otherwise length must match exactly; for
                // example, a size of 16384 rejects a 16385-byte file.
                if (rule.size != 0) {
                    // verify file size
                    if (file.length() == rule.size) {
                        sizeMatch = true;
                    } else {
                        // file size doesn't match, try the next rule
                        continue;
                    }
                }

                contentMatch = false;
                if (rule.contents != null) {
                    byte[] buffer = null;
                    int lastReadLength = 0;
                    String md5 = null;
                    for (String regEx : rule.contents) {
                        // The file is read once, with a single read call into a buffer of
                        // readLength bytes, and the whole buffer is hashed. The same digest is
                        // then compared against each entry in contents.
                        if (lastReadLength != rule.readLength) {
                            buffer = new byte[rule.readLength];
                            int readCount = 0;
                            // Directories and missing files leave readCount at 0, so md5 stays
                            // null and the rule fails.
                            if (file.exists() && !file.isDirectory()) {
                                InputStream stream = null;
                                try {
                                    stream = new FileInputStream(file);
                                    readCount = stream.read(buffer);
                                } catch (FileNotFoundException fnfe) {
                                    // Open and read failures are logged rather than thrown, and
                                    // the rule is then judged on whatever readCount holds.
                                    Log.e("FileUtil", "FileNotFoundException in method 'readFile': " + fnfe.getMessage());
                                } catch (IOException ioe) {
                                    Log.e("FileUtil", "IOException in method 'readFile': " + ioe.getMessage());
                                } finally {
                                    if (stream != null) {
                                        try {
                                            stream.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                            } else {
                                Log.e("FileUtil", "src error! in method 'readFile'");
                            }
                            if (readCount != 0) md5 = Utility.md5Hex(buffer);
                            lastReadLength = rule.readLength;
                        }
                        if (md5 != null && regEx.equalsIgnoreCase(md5)) {
                            contentMatch = true;
                            break;
                        }
                    }
                    if (!contentMatch)
                        continue;
                }

                // found something that matches at lease one of rule
                if (nameMatch || sizeMatch || contentMatch) {
                    // As in zip mode, a rule with every test switched off never reaches this add.
                    matches.add(new MatchedFile(file, rule.target));
                    match = true;
                    break;  // else after first match, we don't need scan again
                }
            }
        }

        // Only a top-level call on a matching file scans its siblings, and that call needs file to
        // have a parent directory.
        File[] siblings = match && scanParent ? file.getParentFile().listFiles() : null;
        if (siblings != null) {
            // The file itself is skipped by name. Each sibling is scanned with scanParent false,
            // so sibling directories are tested but not descended.
            for (File fd : siblings)
                if (!fd.getName().equals(file.getName()))
                    scan(fd, false);
        }
        return match;
    }

    /**
     * Pairs a matched file with the name to copy it under; a null newName keeps the source name.
     */
    public class MatchedFile {
        public File file;
        public String newName;
        public MatchedFile(File file, String newName) {
            this.file = file;
            this.newName = newName;
        }
    }
    
	/**
	 * One match rule: a null array or a size of 0 switches off the name, entry or size test.
	 * contents holds MD5 hex digests of the first readLength bytes, and target becomes
	 * MatchedFile.newName.
	 */
	public class FilterRule {
        public String[] names;
        public String[] entryNames;
		public long size;
		public int readLength;
        public String[] contents;
        public String target;
        public FilterRule(String[] names, String[] entryNames, long size, int readLength, String[] contents, String target) {
            this.names = names;
            this.entryNames = entryNames;
            this.size = size;
            this.readLength = readLength;
            this.contents = contents;
            this.target = target;
        }
	}

    /**
     * Marker type with no methods. The copy listeners cast the stored listener to
     * EmuOptionCallback, so the object assigned must implement that as well.
     */
    public interface CompletionListener {
    }
}
