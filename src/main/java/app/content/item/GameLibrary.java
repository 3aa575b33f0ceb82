/*
 * Keeps the app's list of supported cores as ItemInfo entries and answers lookups over it. The
 * constructor fills entries either from the CoreManifest.xml asset, parsed by CoreXmlParser, or
 * from the CoreRegistry cores, depending on a setting. The shared object comes from getInstance
 * and is replaced by recreate. Queries match entries by tag keyword, key, ROM type or file
 * extension, each scanning entries on every call. findPlatformsBySize lazily builds a shared
 * static map from ROM type to a table of known file sizes, limited to types some entry supports,
 * and reports which tables contain a given size.
 */
package app.content.item;

import android.content.Context;

import app.core.CoreRegistry;
import app.core.RomInfo;
import app.database.DatabaseHelper;
import app.files.RomTypes;
import app.settings.AppConfig;
import app.ui.EmulatorApp;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SQLite.UserRoomDatabase;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Locale;

public class GameLibrary {
	/**
	 * Creates the shared library on the first call only; later calls ignore context and return the
	 * same object.
	 */
	public static GameLibrary getInstance(Context context) {
		if (instance == null) {
			instance = new GameLibrary(context);
		}
		return instance;
	}

	/**
	 * Replaces the shared instance with a fresh one, rereading the core list. sizeTables is static
	 * and is not cleared here, so size tables built earlier stay in use.
	 */
	public static GameLibrary recreate(Context context) {
		instance = new GameLibrary(context);
		return instance;
	}

	/**
	 * Field initializers, including settings, run before this body, so the setting checks below
	 * already see the AppConfig instance.
	 */
	public GameLibrary(Context context) {
		entries.clear();
		if (!settings.useEmuCoresEnabled) {
			CoreXmlParser parser = null;
			// Up to three attempts at reading the core manifest
			for (int i = 0; i < 3; i++) {
				// An IOException or a parser reporting failed moves on to the next attempt, and a
				// successful parse reaches break. parser stays null only if no attempt got as far
				// as building one, and then no entries are added.
				try (InputStream manifest = context.getAssets().open("CoreManifest.xml")) {
					parser = new CoreXmlParser(manifest);
					if (parser.failed) continue;
				} catch (IOException ignored) {
					continue;
				}
				break;
			}
			if (parser != null) entries.addAll(parser.cores);
		} else {
			// Each core registered in CoreRegistry becomes one entry.
			for (RomInfo romInfo : CoreRegistry.getInstance().cores) {
				entries.add(new ItemInfo(romInfo));
			}
		}

		// With the ROM file filter setting on, the database helpers are initialised as part of
		// building the library.
		if (settings.romFilesFilterEnabled) {
			DatabaseHelper.init();
			UserRoomDatabase.getDatabase(false);
		}
	}

	/**
	 * Maps each ROM type to its table of known file sizes. It is null until the first
	 * findPlatformsBySize call, which builds it once for the whole process.
	 */
	public static HashMap<RomTypes.RomType, int[]> sizeTables;

	/**
	 * Lowercases with the default locale and keeps the entries whose tags contain the result, in
	 * entries order. A null keyword throws NullPointerException.
	 */
	public List<ItemInfo> findByKeyword(String keyword) {
		List<ItemInfo> list = new ArrayList<>();
		keyword = keyword.toLowerCase();
		for (ItemInfo item : entries) {
			if (item.tags.contains(keyword)) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Takes the extension from the last dot, keeping the dot and lowercasing with Locale.US, so
	 * "Game.GBA" yields ".gba". It only matches types whose extensions list holds exactly that
	 * string. A name with no dot, or ending in a dot such as "rom.", gives an empty list.
	 */
	public List<RomTypes.RomType> getTypesForFile(String name) {
		List<RomTypes.RomType> list = new ArrayList<>();
		int j = name.lastIndexOf(".");
		if (j >= 0 && j + 1 != name.length()) {
			String fileExt = name.substring(j).toLowerCase(Locale.US);
			for (RomTypes.RomType type : getAllTypes()) {
				// Types without an extensions list are skipped, and break stops at the first
				// matching extension so each type is added once.
				if (type.extensions != null) {
					for (String ext : type.extensions) {
						if (ext.equals(fileExt)) {
							list.add(type);
							break;
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns the first entry whose key equals name exactly, or null when none matches.
	 */
	public ItemInfo findByName(String name)
	{
		for (ItemInfo entry : entries) {
			if (entry.key.equals(name)) return entry;
		}
		return null;
	}

	/**
	 * Copies entries into sortedEntries under the class lock and returns that field. Mode 2 sorts
	 * by ItemInfo's natural ordering, mode 3 sorts and then reverses, and any other mode keeps
	 * entries order. Because a copy is sorted, entries itself is never reordered.
	 */
	public List sortEntries(int sortMode) {
		synchronized(GameLibrary.class) {
			sortedEntries = new ArrayList(entries);
			if (sortMode == 2) {
				Collections.sort(sortedEntries);
			} else if (sortMode == 3) {
				Collections.sort(sortedEntries);
				Collections.reverse(sortedEntries);
			}
		}
		return this.sortedEntries;
	}

	/**
	 * Returns the entries whose sources include type, in entries order; the list is empty when
	 * none do.
	 */
	public List<ItemInfo> getEntriesForType(RomTypes.RomType type) {
		ArrayList<ItemInfo> list = new ArrayList<>();
		for (ItemInfo sItemInfo : entries) {
			if (sItemInfo.sources.contains(type)) list.add(sItemInfo);
		}
		return list;
	}

	/**
	 * Distinct ROM types across all entries' sources, in first-seen order. list.contains keeps
	 * duplicates out at the cost of a linear scan per type.
	 */
	public List<RomTypes.RomType> getAllTypes() {
		List<RomTypes.RomType> list = new ArrayList<>();
		for (ItemInfo sEntry : entries) {
			for (RomTypes.RomType type : sEntry.sources) {
				if (!list.contains(type)) list.add(type);
			}
		}
		return list;
	}

	/**
	 * Returns on the first entry listing type, so it does less work than checking
	 * getEntriesForType for emptiness.
	 */
	public boolean supportsType(RomTypes.RomType type) {
		for (ItemInfo sEntry : entries) {
			if (sEntry.sources.contains(type)) return true;
		}
		return false;
	}

	/**
	 * Returns the types whose size table holds size, or null rather than an empty list when none
	 * does, so callers must check for null.
	 */
	public List<RomTypes.RomType> findPlatformsBySize(long size) {
		List<RomTypes.RomType> list = new ArrayList<>();
		RomTypes.RomType type;
		int idx;
		// The map is built once. After this block sizeTables is non-null even if loading stopped
		// on an IOException, so failed tables are not retried and the types after the failure are
		// left out.
		if (sizeTables == null) {
			Context appCtx = EmulatorApp.appContext;
			sizeTables = new HashMap<>();
			InputStream fba_stream = null, mame2003_stream = null, mame2010_stream = null, saturn_stream = null,
					gba_stream = null, ps1_stream = null;
			try {
				// Each check below adds a table only when some entry supports that type. These six
				// tables come from raw resources read as big-endian ints: bytes 00 00 01 00 00 00
				// 02 00 become {256, 512}, and trailing bytes short of four are dropped by
				// asIntBuffer.
				type = RomTypes.RomType.FBA;
				if (!getEntriesForType(type).isEmpty()) {
					fba_stream = appCtx.getResources().openRawResource(R.raw.fba_sizes);
					byte[] fba_size_bytes = IOUtils.toByteArray(fba_stream);
					IntBuffer fba_buf = ByteBuffer.wrap(fba_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					// The loaded array is also stored in the matching RomTypes field, as for the
					// next three types; the PS1 table further down is kept only in the map.
					RomTypes.fbaSizes = new int[fba_buf.remaining()];
					fba_buf.get(RomTypes.fbaSizes);
					sizeTables.put(type, RomTypes.fbaSizes);
					fba_stream.close();
				}
				type = RomTypes.RomType.MAME_2003;
				if (!getEntriesForType(type).isEmpty()) {
					mame2003_stream = appCtx.getResources().openRawResource(R.raw.mame_2003_sizes);
					byte[] mame2003_size_bytes = IOUtils.toByteArray(mame2003_stream);
					IntBuffer mame2003_buf = ByteBuffer.wrap(mame2003_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					RomTypes.mame2003Sizes = new int[mame2003_buf.remaining()];
					mame2003_buf.get(RomTypes.mame2003Sizes);
					sizeTables.put(type, RomTypes.mame2003Sizes);
					mame2003_stream.close();
				}
				type = RomTypes.RomType.MAME_2010;
				if (!getEntriesForType(type).isEmpty()) {
					mame2010_stream = appCtx.getResources().openRawResource(R.raw.mame_2010_sizes);
					byte[] mame2010_size_bytes = IOUtils.toByteArray(mame2010_stream);
					IntBuffer mame2010_buf = ByteBuffer.wrap(mame2010_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					RomTypes.mame2010Sizes = new int[mame2010_buf.remaining()];
					mame2010_buf.get(RomTypes.mame2010Sizes);
					sizeTables.put(type, RomTypes.mame2010Sizes);
					mame2010_stream.close();
				}
				type = RomTypes.RomType.SEGA_SATURN;
				if (!getEntriesForType(type).isEmpty()) {
					saturn_stream = appCtx.getResources().openRawResource(R.raw.sega_saturn_sizes);
					byte[] saturn_size_bytes = IOUtils.toByteArray(saturn_stream);
					IntBuffer saturn_buf = ByteBuffer.wrap(saturn_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					RomTypes.segaSaturnSizes = new int[saturn_buf.remaining()];
					saturn_buf.get(RomTypes.segaSaturnSizes);
					sizeTables.put(type, RomTypes.segaSaturnSizes);
					saturn_stream.close();
				}
				type = RomTypes.RomType.NINTENDO_GBA;
				if (!getEntriesForType(type).isEmpty()) {
					gba_stream = appCtx.getResources().openRawResource(R.raw.nintendo_gba_sizes);
					byte[] gba_size_bytes = IOUtils.toByteArray(gba_stream);
					IntBuffer gba_buf = ByteBuffer.wrap(gba_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					RomTypes.nintendoGbaSizes = new int[gba_buf.remaining()];
					gba_buf.get(RomTypes.nintendoGbaSizes);
					sizeTables.put(type, RomTypes.nintendoGbaSizes);
					gba_stream.close();
				}
				type = RomTypes.RomType.SONY_PS1;
				if (!getEntriesForType(type).isEmpty()) {
					ps1_stream = appCtx.getResources().openRawResource(R.raw.sony_ps1_sizes);
					byte[] ps1_size_bytes = IOUtils.toByteArray(ps1_stream);
					IntBuffer ps1_buf = ByteBuffer.wrap(ps1_size_bytes) // Read int (big endian)
							.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
					int[] ps_sizes = new int[ps1_buf.remaining()];
					ps1_buf.get(ps_sizes);
					sizeTables.put(type, ps_sizes);
					ps1_stream.close();
				}
				// The remaining types reuse size arrays already held as RomTypes fields and read
				// no resources.
				type = RomTypes.RomType.ATARI_2600;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.atari2600Sizes);
				}
				type = RomTypes.RomType.NEC_PCE;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.necPceSizes);
				}
				type = RomTypes.RomType.NEC_PCE_CD;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.necPceCdSizes);
				}
				type = RomTypes.RomType.NEOGEO_CD;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.neoGeoCdSizes);
				}
				type = RomTypes.RomType.NEOGEO_POCKET;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.neoGeoPocketSizes);
				}
				type = RomTypes.RomType.NEOGEO_POCKET_COLOR;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.neoGeoPocketColorSizes);
				}
				type = RomTypes.RomType.NINTENDO_DS;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoDsSizes);
				}
				type = RomTypes.RomType.NINTENDO_GB;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoGbSizes);
				}
				type = RomTypes.RomType.NINTENDO_GBC;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoGbcSizes);
				}
				type = RomTypes.RomType.NINTENDO_N64;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoN64Sizes);
				}
				type = RomTypes.RomType.NINTENDO_NES;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoNesSizes);
				}
				type = RomTypes.RomType.NINTENDO_POKEMINI;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoPokeminiSizes);
				}
				type = RomTypes.RomType.NINTENDO_SNES;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.nintendoSnesSizes);
				}
				type = RomTypes.RomType.SEGA_32X;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.sega32xSizes);
				}
				type = RomTypes.RomType.SEGA_CD;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.segaCdSizes);
				}
				type = RomTypes.RomType.SEGA_GG;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.segaGgSizes);
				}
				type = RomTypes.RomType.SEGA_MASTERSYSTEM;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.segaMasterSystemSizes);
				}
				type = RomTypes.RomType.SEGA_MD;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.segaMdSizes);
				}
				type = RomTypes.RomType.WONDERSWAN;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.wonderswanSizes);
				}
				type = RomTypes.RomType.WONDERSWAN_COLOR;
				if (!getEntriesForType(type).isEmpty()) {
					sizeTables.put(type, RomTypes.wonderswanColorSizes);
				}
			} catch (IOException e) {
				// Logs the failure; types already put stay in the map.
				e.printStackTrace();
			} finally {
				// Closes any stream left open when an exception skipped the close inside the try
				// block.
				if (fba_stream != null) {
					try {
						fba_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mame2003_stream != null) {
					try {
						mame2003_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mame2010_stream != null) {
					try {
						mame2010_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (saturn_stream != null) {
					try {
						saturn_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (gba_stream != null) {
					try {
						gba_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (ps1_stream != null) {
					try {
						ps1_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Each table is searched with Utility.binarySearch, and a type is added at most once
		// because map keys are distinct.
		if (sizeTables != null) {
			Set<RomTypes.RomType> types = sizeTables.keySet();
			for (RomTypes.RomType size_type : types) {
				int[] size_list = sizeTables.get(size_type);
				// Sizes above the int range match no table.
				// A non-negative index means the size is in that type's table.
				idx = size <= Integer.MAX_VALUE ? Utility.binarySearch((int) size, size_list) : -1;
				if (idx >= 0) {
					list.add(size_type);
				}
			}
		}
		if (list.isEmpty()) list = null;
		return list;
	}

	/**
	 * AppConfig singleton read by the constructor to choose the entry source and the database
	 * setup.
	 */
	public final AppConfig settings = AppConfig.getInstance();
	public static GameLibrary instance;
	/**
	 * Cores known to this library, filled only by the constructor; every query method scans it.
	 */
	public final List<ItemInfo> entries = new ArrayList<>();
	/**
	 * Null until sortEntries runs, then the latest sorted copy.
	 */
	public List<ItemInfo> sortedEntries;
	/**
	 * Placeholder entry that is never added to entries, so no query here returns it.
	 */
	public final ItemInfo unknownEntry = new ItemInfo("Unknown", "");
}
