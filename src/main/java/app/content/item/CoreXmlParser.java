/*
 * Parses an XML stream that describes emulator cores into a list of ItemInfo objects, and does all
 * the parsing inside the constructor. The constructor sets up a pull parser, moves to the root tag
 * and passes control to readCores. readCores calls readCore for each core element. readCore fills
 * in an ItemInfo and sends settings and menu children down through readSettings,
 * readSettingCategory and readSetting, each of which calls readCommonAttributes. Each reader
 * starts with the parser on its own start tag and returns with it on the matching end tag, which
 * is what lets the calling loops go on with parser.next(). Parse errors set failed, and cores
 * keeps whatever was read before the error.
 */
package app.content.item;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import app.content.item.node.DividerNode;
import app.content.item.node.GroupNode;
import app.content.item.node.ListNode;
import app.content.item.node.Node;
import app.content.item.node.RowNode;
import app.content.item.node.SizeNode;
import app.content.item.node.ContainerNode;
import app.content.item.node.SpacerNode;
import app.content.item.node.TextNode;
import app.content.item.node.ImageNode;
import app.core.options.CoreOptionLabels;
import app.files.RomTypes;
import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.util.Logger;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CoreXmlParser {
	/**
	 * The stream given to the constructor; it is read to the end during construction.
	 */
	public final InputStream input;
	/**
	 * Holds the parsed cores in document order, and readCores returns this same list object.
	 */
	public List<ItemInfo> cores;
	/**
	 * Set from the root element's isGroup attribute; Boolean.parseBoolean makes an absent
	 * attribute false.
	 */
	public boolean group;
	/**
	 * Set to true when the XML cannot be read, whether the failure happens here or inside
	 * readCores; entries already added to cores stay there.
	 */
	public boolean failed;

	public CoreXmlParser(InputStream stream) {
		this.input = stream;
		this.cores = new ArrayList();
		this.cores.clear();
		this.failed = false;
		try {
			XmlPullParser newPullParser = Xml.newPullParser();
			// With namespaces off, getAttributeValue(null, name) matches attributes by their plain
			// written names throughout this class.
			newPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
			// A null encoding lets the pull parser work out the encoding from the stream itself.
			newPullParser.setInput(stream, null);
			// Skips the prolog and any whitespace so the parser sits on the root start tag, which
			// readCores requires.
			newPullParser.nextTag();
			// readCores catches its own parse errors, so the catches below only see failures from
			// setting up the parser or from reaching the root tag.
			readCores(newPullParser);
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("CBLOG_ERROR", "XML Parser error! error = XmlPullParserException");
			this.failed = true;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("CBLOG_ERROR", "XML Parser error! error = IOException");
			this.failed = true;
			return;
		}
	}

	public static List<ItemInfo.TextRef> toEntries(ItemInfo coreInfo, String key) {
		if (key == null) {
			return null;
		}

		String[] values = loadArrayResource(key);
		if (values == null) {
			// The pipe has to be escaped because split takes a regex. Trailing empty pieces are
			// dropped, so "A|B|" gives two values.
			values = key.split("\\|");
		}

		ArrayList resources = new ArrayList();
		for (String value : values) {
			resources.add(new ItemInfo.TextRef(value, coreInfo));
		}
		return resources;
	}

	public static String[] loadArrayResource(String resourceId) {
		int arrayId;
		// Only the part after the first slash is used as the resource name, so "@array/cores" is
		// looked up as "cores".
		if (resourceId.startsWith("@array") && (arrayId = resourceId.indexOf('/')) > 0) {
			String arrayName = resourceId.substring(arrayId + 1);
			Context appContext = EmulatorApp.appContext;
			int identifier = appContext.getResources().getIdentifier(
							arrayName,
							"array",
							appContext.getPackageName());
			if (identifier != 0) {
				try {
					return appContext.getResources().getStringArray(identifier);
				} catch (Resources.NotFoundException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Works the same way as toEntries but returns the raw strings; a null value gives null.
	 */
	public static List<String> splitValues(String value) {
		if (value == null) {
			return null;
		}

		String[] values = loadArrayResource(value);
		if (values == null) {
			values = value.split("\\|");
		}

		// Arrays.asList returns a fixed-size list backed by the array, so callers must not add to
		// it or remove from it.
		return Arrays.asList(values);
	}

	/**
	 * Maps one setting element to a Node subtype chosen by its tag name and fills the shared
	 * attributes through readCommonAttributes. Each branch checks the start tag, reads attributes,
	 * then uses nextTag and requires the end tag. That means a setting element must be empty or
	 * contain only whitespace, because a child element would fail the end-tag check.
	 */
	public final Node readSetting(ItemInfo coreInfo, String tagName, XmlPullParser parser) throws IOException, XmlPullParserException {
		if (tagName.equals("ListSetting")) {
			// Event type 2 is START_TAG and 3 is END_TAG, the XmlPullParser constants used
			// throughout this class.
			parser.require(2, null, "ListSetting");
			GroupNode list = new GroupNode();
			readCommonAttributes(coreInfo, list, parser);
			String entries = parser.getAttributeValue(null, "entries");
			String entryValues = parser.getAttributeValue(null, "defaultEntryValue");
			List<ItemInfo.TextRef> entriesList = toEntries(coreInfo, entries);
			Logger.check(entriesList != null);
			list.children = entriesList;
			// defaultEntryValue is read as an index into the entries, not as an entry's value.
			int index = FileUtil.parseIntOr(entryValues, 0);

			// Only an index at or past the end falls back to 0. With entries "A|B|C", a default of
			// 5 becomes 0 and a default of 2 stays 2.
			if (index >= list.children.size()) {
				index = 0;
			}
			list.count = index;
			parser.nextTag();
			parser.require(3, null, "ListSetting");
			return list;
		} else if (tagName.equals("MultiSelectListSetting")) {
			parser.require(2, null, "MultiSelectListSetting");
			ListNode listNode = new ListNode();
			readCommonAttributes(coreInfo, listNode, parser);
			String entries = parser.getAttributeValue(null, "entries");
			String defaultEntryValues = parser.getAttributeValue(null, "defaultEntryValues");
			List<ItemInfo.TextRef> entriesList = toEntries(coreInfo, entries);
			Logger.check(entriesList != null);
			listNode.items = entriesList;

			ArrayList values = null;
			// The default selections are resolved like entries, through an array resource or a
			// pipe list, and each piece is parsed as an int, with 0 used for text that doesn't
			// parse.
			if (defaultEntryValues != null) {
				String[] valuesArray = loadArrayResource(defaultEntryValues);
				if (valuesArray == null) {
					valuesArray = defaultEntryValues.split("\\|");
				}
				values = new ArrayList();
				for (String value : valuesArray) {
					values.add(Integer.valueOf(FileUtil.parseIntOr(value, 0)));
				}
			}
			Logger.check(values != null);
			parser.nextTag();
			parser.require(3, null, "MultiSelectListSetting");
			return listNode;
		} else if (tagName.equals("CheckBoxSetting")) {
			parser.require(2, null, "CheckBoxSetting");
			TextNode textNode = new TextNode();
			readCommonAttributes(coreInfo, textNode, parser);
			boolean defaultChecked = FileUtil.parseBooleanOr(parser.getAttributeValue(null, "defaultChecked"), false);
			parser.nextTag();
			parser.require(3, null, "CheckBoxSetting");
			return textNode;
		} else if (tagName.equals("ToggleSetting")) {
			parser.require(2, null, "ToggleSetting");
			ImageNode imageNode = new ImageNode();
			readCommonAttributes(coreInfo, imageNode, parser);
			FileUtil.parseBooleanOr(parser.getAttributeValue(null, "defaultChecked"), false);
			parser.nextTag();
			parser.require(3, null, "ToggleSetting");
			return imageNode;
		} else if (tagName.equals("SeekBarSetting")) {
			parser.require(2, null, "SeekBarSetting");
			SizeNode sizeNode = new SizeNode();
			readCommonAttributes(coreInfo, sizeNode, parser);
			String minimumValue = parser.getAttributeValue(null, "minimumValue");
			String maximumValue = parser.getAttributeValue(null, "maximumValue");
			String stepSize = parser.getAttributeValue(null, "stepSize");
			String defaultValue = parser.getAttributeValue(null, "defaultValue");
			String units = parser.getAttributeValue(null, "units");
			int min = FileUtil.parseIntOr(minimumValue, 0);
			int max = FileUtil.parseIntOr(maximumValue, 100);
			int step = FileUtil.parseIntOr(stepSize, 1);
			int def = FileUtil.parseIntOr(defaultValue, 0);
			// The slider bounds go into the size node's dimensions, so a SeekBarSetting with no
			// attributes gets width 0 and height 100.
			sizeNode.width = min;
			sizeNode.height = max;
			parser.nextTag();
			parser.require(3, null, "SeekBarSetting");
			return sizeNode;
		} else if (tagName.equals("PathSetting")) {
			parser.require(2, null, "PathSetting");
			DividerNode dividerNode = new DividerNode();
			readCommonAttributes(coreInfo, dividerNode, parser);
			String defaultPath = parser.getAttributeValue(null, "defaultValue");
			// selectionMode defaults to 1 when it is missing or not a number.
			int mode = FileUtil.parseIntOr(parser.getAttributeValue(null, "selectionMode"), 1);
			parser.nextTag();
			parser.require(3, null, "PathSetting");
			return dividerNode;
		} else if (tagName.equals("MenuItemSetting")) {
			parser.require(2, null, "MenuItemSetting");
			SpacerNode spacerNode = new SpacerNode();
			readCommonAttributes(coreInfo, spacerNode, parser);
			parser.nextTag();
			parser.require(3, null, "MenuItemSetting");
			return spacerNode;
		}
		// Unknown setting tags are consumed and give null, which every caller drops. Unlike
		// skipElement, this path accepts only an empty element.
		parser.require(2, null, tagName);
		parser.nextTag();
		parser.require(3, null, tagName);
		return null;
	}

	/**
	 * Collects the child nodes of a settings or menu element and returns when next() reaches that
	 * element's end tag, which readCore then checks with require.
	 */
	public final List<Node> readSettings(ItemInfo coreInfo, XmlPullParser parser) throws IOException, XmlPullParserException {
		ArrayList<Node> result = new ArrayList<Node>();

		// Only START_TAG events are handled, so text and other events between children are passed
		// over.
		while (parser.next() != 3) {
			if (parser.getEventType() == 2) {
				String tagName1 = parser.getName();
				String tagName2;
				// A SettingScreen becomes a RowNode whose entries hold its categories and
				// settings. Its inner loop consumes the screen's own end tag, so the outer loop
				// can carry on.
				if (tagName1.equals("SettingScreen")) {
					RowNode rowNode = new RowNode();
					readCommonAttributes(coreInfo, rowNode, parser);

					// At this level each child reader leaves the parser on its own end tag, so the
					// END_TAG that stops this loop belongs to the SettingScreen.
					while (parser.next() != 3) {
						if (parser.getEventType() == 2) {
							tagName2 = parser.getName();
							if (tagName2.equals("SettingCategory")) {
								Node subNode = readSettingCategory(coreInfo, parser);
								rowNode.entries.add(subNode);
							} else {
								Node settingsNode = readSetting(coreInfo, tagName2, parser);
								if (settingsNode != null) {
									rowNode.entries.add(settingsNode);
								}
							}
						}
					}
					result.add(rowNode);
				} else if (tagName1.equals("SettingCategory")) {
					Node subNode = readSettingCategory(coreInfo, parser);
					result.add(subNode);
				} else {
					Node settingsNode = readSetting(coreInfo, tagName1, parser);
					if (settingsNode != null) {
						result.add(settingsNode);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds a ContainerNode from a category and its children, calling itself for nested
	 * categories so they can nest to any depth. It returns on the first END_TAG that no child
	 * reader has consumed, which is the category's own end tag.
	 */
	public final ContainerNode readSettingCategory(ItemInfo coreInfo, XmlPullParser parser) throws IOException, XmlPullParserException {
		ContainerNode containerNode = new ContainerNode();
		readCommonAttributes(coreInfo, containerNode, parser);

		while (true) {
			int type = parser.next();
			if (type == 3) {
				return containerNode;
			}
			if (parser.getEventType() == 2) {
				String tagName = parser.getName();
				if (tagName.equals("SettingCategory")) {
					ContainerNode subNode = readSettingCategory(coreInfo, parser);
					containerNode.children.add(subNode);
				} else {
					Node settingsNode = readSetting(coreInfo, tagName, parser);
					if (settingsNode != null) {
						containerNode.children.add(settingsNode);
					}
				}
			}
		}
	}

	public final Node readCommonAttributes(ItemInfo coreInfo, Node settingsNode, XmlPullParser parser) {
		String key = parser.getAttributeValue(null, "key");
		String stringValueRef1 = parser.getAttributeValue(null, "title");
		String stringValueRef2 = parser.getAttributeValue(null, "summary");
		String iconValueRef = parser.getAttributeValue(null, "icon");
		String attr = parser.getAttributeValue(null, "attr");
		String visible = parser.getAttributeValue(null, "visible");
		String inGame = parser.getAttributeValue(null, "inGame");
		String dependency = parser.getAttributeValue(null, "dependency");
		String lookup;

		if (stringValueRef1 != null) {
			lookup = null;
			Context context = EmulatorApp.appContext;
			// A value such as "@string/speed" is reduced to "speed". "@string" with no slash keeps
			// the whole raw value.
			if (stringValueRef1.startsWith("@string")) {
				int index = stringValueRef1.indexOf('/');
				if (index > 0) {
					lookup = stringValueRef1.substring(index + 1);
				} else {
					lookup = null;
				}
			}
			if (lookup != null) {
				stringValueRef1 = lookup;
			}
			// The "$" prefix makes the rest of the text the label itself, so "$Fast" resolves to
			// "Fast" without any lookup.
			if (stringValueRef1.startsWith("$")) {
				lookup = stringValueRef1.substring(1);
			} else {
				lookup = CoreOptionLabels.lookupLabel(context, stringValueRef1);
			}
			// This stage and the later ones only run when the steps before them found nothing, so
			// the earlier sources take priority.
			if (lookup == null) {
				int resourceId = context.getResources().getIdentifier(
								stringValueRef1,
								"string",
								context.getPackageName());
				if (resourceId != 0) {
					lookup = context.getString(resourceId);
				}
			}
			// The bundle step is skipped when coreInfo is null. A missing key throws from
			// getString, and that is caught here and logged.
			if (lookup == null && coreInfo != null) {
				ResourceBundle bundle = coreInfo.loadBundle(null);
				if (bundle != null) {
					try {
						lookup = bundle.getString(stringValueRef1);
					} catch (Exception e) {
						Logger.log("CBLOG_ERROR", "Bundle string resource not found: " + stringValueRef1);
					}
				}
			}
			if (lookup == null) {
				Logger.log("CBLOG_ERROR", "Core string not found: " + stringValueRef1);
			}
		}

		// The summary goes through exactly the same resolution chain as the title above.
		if (stringValueRef2 != null) {
			lookup = null;
			Context appcontext = EmulatorApp.appContext;
			if (stringValueRef2.startsWith("@string")) {
				int slashIndex = stringValueRef2.indexOf('/');
				if (slashIndex > 0) {
					lookup = stringValueRef2.substring(slashIndex + 1);
				} else {
					lookup = null;
				}
			}
			if (lookup != null) {
				stringValueRef2 = lookup;
			}
			if (stringValueRef2.startsWith("$")) {
				lookup = stringValueRef2.substring(1);
			} else {
				lookup = CoreOptionLabels.lookupLabel(appcontext, stringValueRef2);
			}
			if (lookup == null) {
				int resourceId = appcontext.getResources().getIdentifier(
								stringValueRef2,
								"string",
								appcontext.getPackageName());
				if (resourceId != 0) {
					lookup = appcontext.getString(resourceId);
				}
			}
			if (lookup == null && coreInfo != null) {
				ResourceBundle bundle = coreInfo.loadBundle(null);
				if (bundle != null) {
					try {
						lookup = bundle.getString(stringValueRef2);
					} catch (Exception e) {
						Logger.log("CBLOG_ERROR", "Bundle string resource not found: " + stringValueRef2);
					}
				}
			}
			if (lookup == null) {
				Logger.log("CBLOG_ERROR", "Core string not found: " + stringValueRef2);
			}
		}

		if (iconValueRef != null) {
			Context context = EmulatorApp.appContext;
			// "@drawable/name" is reduced to "name" before the lookups. A plain name is used as
			// written.
			if (iconValueRef.startsWith("@drawable")) {
				int slashIndex = iconValueRef.indexOf('/');
				if (slashIndex > 0) {
					iconValueRef = iconValueRef.substring(slashIndex + 1);
				}
			}
	
			// The icon is resolved in this order: the known icon map, then a drawable resource of
			// that name. A value of 0 means neither lookup found it.
			Integer iconRes = CoreOptionLabels.iconResIds.get(iconValueRef);
			int icon = 0;
			if (iconRes != null) {
				icon = iconRes.intValue();
			}
	
			if (icon == 0) {
				String packageName = context.getPackageName();
				icon = context.getResources().getIdentifier(iconValueRef, "drawable", packageName);
			}
	
			// Not a known resource: look in the core's density-specific image folder
			if (icon == 0) {
				String dpiFolder;
				// Picks a density folder from the display. Below 160 dpi gives mdpi, 160 to 239
				// gives hdpi, and 240 or more gives xhdpi, so 160 maps to hdpi and 320 to xhdpi. A
				// context that is not an Activity always gets xhdpi.
				if (context instanceof Activity) {
					DisplayMetrics metrics = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int densityDpi = metrics.densityDpi;
					if (densityDpi < 160) {
						dpiFolder = "drawable-mdpi";
					} else if (densityDpi < 240) {
						dpiFolder = "drawable-hdpi";
					} else {
						dpiFolder = "drawable-xhdpi";
					}
				} else {
					dpiFolder = "drawable-xhdpi";
				}
	
				// This fallback dereferences coreInfo. When an icon is neither a mapped nor a
				// drawable resource, the caller has to pass a non-null coreInfo.
				String path = coreInfo.getImageDirectory() + "/" + dpiFolder + "/" + iconValueRef;
				if (!StringUtils.fileExists(path)) {
					coreInfo.getImageDirectory();
				}
			}
		}

		FileUtil.parseBooleanOr(inGame, false);
		
		return settingsNode;
	}

	/**
	 * Builds one ItemInfo from a core element's attributes, then walks its child elements until
	 * the core's end tag. Known child tags are parsed in place and any other child is skipped with
	 * its whole subtree.
	 */
	public final ItemInfo readCore(XmlPullParser parser) throws IOException, XmlPullParserException {
		String libraryName;
		String projectName;
		String itemValue;
		String linkUrl;
		
		parser.require(2, null, "core");
		
		String coreName = parser.getAttributeValue(null, "name");
		libraryName = parser.getAttributeValue(null, "brand");
		
		List<RomTypes.RomType> romTypes;
		String coreRomTypes = parser.getAttributeValue(null, "romTypes");
		// A missing romTypes attribute leaves sources null, which is different from an empty list.
		if (coreRomTypes == null) {
			romTypes = null;
		} else {
			projectName = coreRomTypes;
			Object newCoreList = new ArrayList();
			String[] romTypesNames = projectName.split("\\|");
			String[] romTypeStringList = romTypesNames; 
			int loopIndex = romTypeStringList.length;
			for (int romTypeListIndex = 0; romTypeListIndex < loopIndex; romTypeListIndex++) {
				String romTypeString = romTypeStringList[romTypeListIndex];
				// Ids that RomTypes.fromId does not recognise are dropped, so the list only holds
				// known types, in attribute order.
				RomTypes.RomType romType = RomTypes.fromId(romTypeString);
				if (romType != null) {
					((List) newCoreList).add(romType);
				}
			}
			romTypes = (List<RomTypes.RomType>) newCoreList;
		}

		// Version packed as major.minor.patch, one byte each
		int priority;
		String coreVersion = parser.getAttributeValue(null, "version");
		if (coreVersion == null) {
			priority = 0;
		} else {
			// Version "1.2.3" packs to (1 << 16) | (2 << 8) | 3 = 66051, so larger versions
			// compare greater while each part stays within 0 to 255. Each part is masked to 8
			// bits, so a part of 256 becomes 0.
			String[] versionParts = coreVersion.split("\\.");
			int major = 0;
			int minor = 0;
			int patch = 0;
			try {
				major = Integer.parseInt(versionParts[0]);
				if (versionParts.length >= 2) {
					minor = Integer.parseInt(versionParts[1]);
					if (versionParts.length >= 3) {
						patch = Integer.parseInt(versionParts[2]);
					}
				}
			} catch (NumberFormatException nfe) {
				// parts that fail to parse stay 0
			}
			// Parsing stops at the first bad part, and that part and all later ones stay 0.
			// "1.x.3" packs to 65536, and an empty version packs to 0.
			priority = patch & 0xFF | (((major & 0xFF) << 16) | (minor & 0xFF) << 8);
		}

		// formats becomes the tags list through splitValues, so it is null when the attribute is
		// absent and fixed-size otherwise.
		List<String> fileFormatList = splitValues(parser.getAttributeValue(null, "formats"));
		String coreFolder = parser.getAttributeValue(null, "folder");
		TextUtils.isEmpty(coreFolder);
		String coreTitle = parser.getAttributeValue(null, "title");
		String coreSummary = parser.getAttributeValue(null, "summary");
		String coreIcon = parser.getAttributeValue(null, "icon");
		String coreDummyArt = parser.getAttributeValue(null, "dummyArt");
		String coreIsIgnore = parser.getAttributeValue(null, "isIgnore");
		String coreIsExternal = parser.getAttributeValue(null, "isExternal");
		parser.getAttributeValue(null, "url");
		parser.getAttributeValue(null, "project");
		parser.getAttributeValue(null, "link");
		
		ItemInfo coreInfo;

		// Core name and brand
		coreInfo = new ItemInfo(coreName, libraryName);

		// libraryName has already been passed to the constructor by this point, so reusing it
		// below as scratch space does not change the brand.
		coreInfo.sources = romTypes;

		// Version priority
		coreInfo.priority = priority;

		// Supported ROM extensions
		coreInfo.tags = fileFormatList;

		// Core title
		coreInfo.title = coreTitle != null ?
				new ItemInfo.TextRef(coreTitle, coreInfo) : null;

		// Core summary
		if (coreSummary != null) {
			// The summary is resolved with the same chain as in readCommonAttributes. Here
			// coreInfo is never null, so the bundle step is always reachable.
			libraryName = null;
			Context context = EmulatorApp.appContext;
			if (coreSummary.startsWith("@string")) {
				int index = coreSummary.indexOf('/');
				if (index > 0) {
					libraryName = coreSummary.substring(index + 1);
				} else {
					libraryName = null;
				}
			}
			if (libraryName != null) {
				coreSummary = libraryName;
			}
			if (coreSummary.startsWith("$")) {
				libraryName = coreSummary.substring(1);
			} else {
				libraryName = CoreOptionLabels.lookupLabel(context, coreSummary);
			}
			if (libraryName == null) {
				int resourceId = context.getResources().getIdentifier(
								coreSummary,
								"string",
								context.getPackageName());
				if (resourceId != 0) {
					libraryName = context.getString(resourceId);
				}
			}

			if (libraryName == null) {
				ResourceBundle bundle = coreInfo.loadBundle(null);
				if (bundle != null) {
					try {
						libraryName = bundle.getString(coreSummary);
					} catch (Exception e) {
						Logger.log("CBLOG_ERROR", "Bundle string resource not found: " + coreSummary);
					}
				}
			}
			if (libraryName == null) {
				Logger.log("CBLOG_ERROR", "Core string not found: " + coreSummary);
			}
			// The TextRef is built from the summary key after any "@string/" prefix is removed,
			// not from the text that the lookups above found.
			coreInfo.summary = new ItemInfo.TextRef(coreSummary, coreInfo);
		}

		// Core icon and thumbnail
		coreInfo.image = coreIcon != null ?
				new ItemInfo.ImageRef(coreIcon, coreInfo) : null;
		// The icon and dummyArt attributes become ImageRefs only when present, and otherwise stay
		// null.
		coreInfo.thumbnail = coreDummyArt != null ?
				new ItemInfo.ImageRef(coreDummyArt, coreInfo) : null;

		Boolean.parseBoolean(coreIsIgnore);

		// visible is true only for an isExternal value of "true" in any letter case. An absent
		// attribute gives false.
		coreInfo.visible = Boolean.parseBoolean(coreIsExternal);
		
		// Each branch below starts on a child's start tag and leaves the parser on that child's
		// end tag, so this loop stops at the core's own end tag.
		while (parser.next() != 3) {
			if (parser.getEventType() == 2) {
				String tag = parser.getName();
				if (tag.equals("video")) {
					parser.require(2, null, "video");
					ItemInfo.Range range = coreInfo.new Range();

					linkUrl = parser.getAttributeValue(null, "width");
					libraryName = parser.getAttributeValue(null, "height");

					// The video width and height default to 320 and 240 when missing or not
					// numbers, and are stored as the start and count of the bounds range.
					range.start = FileUtil.parseIntOr(linkUrl, 320);
					range.count = FileUtil.parseIntOr(libraryName, 240);

					parser.nextTag();
					parser.require(3, null, "video");
					coreInfo.bounds = range;
				} else if (tag.equals("audio")) {
					parser.require(2, null, "audio");
					libraryName = parser.getAttributeValue(null, "bitsRate");
					linkUrl = parser.getAttributeValue(null, "bitsWidth");

					int bitsRate = FileUtil.parseIntOr(libraryName, 48000);
					int bitsWidth = FileUtil.parseIntOr(linkUrl, 16);

					parser.nextTag();
					parser.require(3, null, "audio");
				} else if (tag.equals("touchscreen")) {
					parser.require(2, null, "touchscreen");

					linkUrl = parser.getAttributeValue(null, "dpadTypes");
					String dpadKey = parser.getAttributeValue(null, "dpadKey");
					libraryName = parser.getAttributeValue(null, "skins");

					List<String> parts1 = splitValues(linkUrl);

					// skins is a pipe list of key:value pairs. Parsing stops at the first piece
					// that doesn't split into exactly two parts, and pairs read before it are
					// kept, so "a:1|b|c:2" keeps only a.
					if (libraryName != null) {
						String[] skinEntries = libraryName.split("\\|");
						SimpleArrayMap<Object, Object> map = new ArrayMap<>();

						for (String part : skinEntries) {
							String[] pair = part.split(":");

							if (pair.length != 2) {
								Log.e("line2map", "get mapping failed! input = " + libraryName);
								break;
							}

							map.put(pair[0], pair[1]);
						}
					}

					parser.nextTag();
					parser.require(3, null, "touchscreen");
				} else if (tag.equals("gamepad")) {
					parser.require(2, null, "gamepad");
					libraryName = parser.getAttributeValue(null, "players");
					linkUrl = parser.getAttributeValue(null, "profiles");

					int players = FileUtil.parseIntOr(libraryName, 4);
					List<String> profiles = splitValues(linkUrl);

					parser.nextTag();
					parser.require(3, null, "gamepad");
				} else if (tag.equals("mouse")) {
					parser.require(2, null, "mouse");
					parser.nextTag();
					parser.require(3, null, "mouse");
				} else if (tag.equals("bios")) {
					parser.require(2, null, "bios");
					ItemInfo.Layout layout = coreInfo.new Layout();
					libraryName = parser.getAttributeValue(null, "optional");
					linkUrl = parser.getAttributeValue(null, "format");
					projectName = parser.getAttributeValue(null, "fail");

					List<ItemInfo.Layout.Spec> specs = new ArrayList<ItemInfo.Layout.Spec>();
					boolean isOptional = FileUtil.parseBooleanOr(libraryName, false);

					// Each item child of bios becomes a Spec built from crc, md5, size (0 if
					// missing) and country. The loop ends on the bios end tag.
					while (parser.next() != 3) {
						if (parser.getEventType() == 2 && parser.getName().equals("item")) {
							parser.require(2, null, "item");

							linkUrl = parser.getAttributeValue(null, "crc");
							libraryName = parser.getAttributeValue(null, "md5");
							itemValue = parser.getAttributeValue(null, "size");
							projectName = parser.getAttributeValue(null, "country");

							int size1 = FileUtil.parseIntOr(itemValue, 0);
							ItemInfo.Layout.Spec spec = layout.new Spec(linkUrl, libraryName, size1, projectName);

							parser.nextTag();
							parser.require(3, null, "item");
							specs.add(spec);
						}
					}
				} else if (tag.equals("libs")) {
					parser.require(2, null, "libs");

					ArrayList<ItemInfo.Tags> libs = new ArrayList<ItemInfo.Tags>();
					// Each item child of libs becomes a Tags entry whose names come from the pipe
					// list or array resource in its names attribute.
					while (parser.next() != 3) {
						if (parser.getEventType() == 2 && parser.getName().equals("item")) {
							parser.require(2, null, "item");

							ItemInfo.Tags tags = coreInfo.new Tags();
							linkUrl = parser.getAttributeValue(null, "names");
							libraryName = parser.getAttributeValue(null, "selection");
							projectName = parser.getAttributeValue(null, "key");
							itemValue = parser.getAttributeValue(null, "attr");
							String loadTime = parser.getAttributeValue(null, "loadTime");
							List<String> versions = splitValues(linkUrl);
							tags.names = versions;
							parser.nextTag();
							parser.require(3, null, "item");
							libs.add(tags);
						}
					}
				} else if (tag.equals("cheats")) {
					parser.require(2, null, "cheats");

					FileUtil.parseIntOr(parser.getAttributeValue(null, "profile"), 1);
					splitValues(parser.getAttributeValue(null, "typesList"));
					FileUtil.parseIntOr(parser.getAttributeValue(null, "typeDef"), 0);
					FileUtil.parseIntOr(parser.getAttributeValue(null, "rawValueWidth"), 8);
					parser.getAttributeValue(null, "rawValueFormat");
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "hasRamEditor"), false);
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "hasBuiltin"), false);
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "hasCreator"), false);
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "isAutoSave"), false);
					parser.getAttributeValue(null, "builtinFile");
					FileUtil.parseIntOr(parser.getAttributeValue(null, "builtinProfile"), 0);
					parser.getAttributeValue(null, "autoSaveFile");
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "isCodeValidated"), false);
					FileUtil.parseBooleanOr(parser.getAttributeValue(null, "hasGameSharkButton"), false);

					parser.nextTag();
					parser.require(3, null, "cheats");
				} else if (tag.equals("settings")) {
					// readSettings returns with the parser on the settings end tag, and the
					// require after it confirms that.
					parser.require(2, null, "settings");
					List<Node> settingsList = readSettings(coreInfo, parser);
					parser.require(3, null, "settings");
				} else if (tag.equals("menu")) {
					parser.require(2, null, "menu");
					List<Node> settingsList = readSettings(coreInfo, parser);
					parser.require(3, null, "menu");
				} else {
					// Unrecognised children are skipped together with everything nested inside
					// them, so new tags in the XML don't break parsing.
					skipElement(parser);
				}
			}
		}

		return coreInfo;
	}

	/**
	 * Requires the root start tag, reads isGroup, and turns each core child into an ItemInfo while
	 * skipping any other child. It returns the cores list whether or not parsing succeeded.
	 */
	public final List<ItemInfo> readCores(XmlPullParser parser) {
		try {
			parser.require(2, null, "classicboy");
			String str = parser.getAttributeValue(null, "isGroup");
			this.group = Boolean.parseBoolean(str);

			while (parser.next() != 3) {
				if (parser.getEventType() == 2) {
					String tag = parser.getName();
					if (tag.equals("core")) {
						ItemInfo coreInfo = readCore(parser);
						this.cores.add(coreInfo);
					} else {
						skipElement(parser);
					}
				}
			}
			return this.cores;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("CBLOG_ERROR", "XML Parser error! error = XmlPullParserException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("CBLOG_ERROR", "XML Parser error! error = IOException");
		}

		// Only reached through one of the catches, so cores holds the cores that finished parsing
		// before the error.
		this.failed = true;
		return this.cores;
	}
	
	/**
	 * Consumes an element and all of its descendants, and leaves the parser on the element's
	 * matching end tag. It throws IllegalStateException when called anywhere other than on a
	 * START_TAG.
	 */
	public final void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts the open elements. For <a><b/></a> it goes 1, then 2 at b's start, then 1
		// at b's end, then 0 at a's end, where the loop stops.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
