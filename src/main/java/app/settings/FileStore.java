/*
 * Small file helpers: one reads a whole file as text, and the other overwrites a file with a fresh
 * random UUID string.
 */
package app.settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class FileStore {
	public static class UuidFile {
		public static String cachedText;

		public static String readFileText(File file) throws IOException {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				// Reads the whole file into one array sized from its length; the int cast limits
				// this to files under 2 GB.
				byte[] bytes = new byte[(int) raf.length()];
				raf.readFully(bytes);
				raf.close();
				String result = new String(bytes);
				return result;
			} finally {
				// RandomAccessFile.close has no effect when the file is already closed, so this
				// still closes the file when reading throws.
				raf.close();
			}
		}

		public static void writeRandomUuid(File path) throws IOException {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				// Writes the 36-character hyphenated UUID text in the default charset, replacing
				// any earlier contents.
				fos.write(UUID.randomUUID().toString().getBytes());
			} finally {
				fos.close();
			}
		}

	}

	public static final String[] KEY_PAIRS = new String[] {"1234567", "abcdef"};
}
