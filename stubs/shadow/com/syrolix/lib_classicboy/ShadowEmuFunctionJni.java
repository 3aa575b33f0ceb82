package com.syrolix.lib_classicboy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native emulator core (the libraries that EmuFunctionJni loads), which can't be
 * had here. Robolectric instruments EmuFunctionJni because this shadow is listed in
 * robolectric.properties; natives that are not implemented here return 0, false or null.
 */
@Implements(EmuFunctionJni.class)
public class ShadowEmuFunctionJni {

    /** The full-version check (Extractor.checkFullVersionState): unpaid. */
    @Implementation
    protected static int CB3C9A223CA17A63F0D3E00612FDA159A7() {
        return 0;
    }

    /** The app signature check: the signature doesn't match. */
    @Implementation
    protected static int CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(String signature) {
        return 0;
    }

    /** Length of a hidden string slot (read before its fill call): empty, no hidden text. */
    @Implementation
    protected static int CB819A7E85291748CB208EF036148CC522(int slot) {
        return 0;
    }

    /** Fills a buffer with a hidden string slot's text: every slot is empty, so nothing is read (1). */
    @Implementation
    protected static int CBC8CDCE9C0B068E0604EC3C658642B9C3(byte[] out, int slot) {
        return 1;
    }

    /**
     * An N64 ROM's header CRC, the game's id in the core's cheat and settings files: the two words
     * at 0x10 and 0x14 of the header, read in the byte order the ROM's first word shows (.z64 big
     * endian, .v64 byte-swapped, .n64 little endian), as "CRC1 CRC2" in hex. Null for a file that
     * is not an N64 ROM or can't be read.
     */
    @Implementation
    protected static String getHeaderCRC(String path) {
        byte[] h = new byte[0x18];
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(path))) {
            in.readFully(h);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
        int first = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        for (int i = 0; i < h.length; i += 4) {
            byte b0 = h[i], b1 = h[i + 1], b2 = h[i + 2], b3 = h[i + 3];
            if (first == 0x37804012) {
                h[i] = b1; h[i + 1] = b0; h[i + 2] = b3; h[i + 3] = b2;
            } else if (first == 0x40123780) {
                h[i] = b3; h[i + 1] = b2; h[i + 2] = b1; h[i + 3] = b0;
            } else if (first != 0x80371240) {
                return null;
            }
        }
        java.nio.ByteBuffer words = java.nio.ByteBuffer.wrap(h);
        return String.format("%08X %08X", words.getInt(0x10), words.getInt(0x14));
    }

    /** Length of a hidden SKU slot (read before its fill call): empty, no hidden text. */
    @Implementation
    protected static int CB71AD1E542DA6390C234BB05A30CCE0B7(int slot) {
        return 0;
    }

    // ---- Files: CRC32 of a file, and the 7-Zip command (list, extract, add) over zip and 7z ----

    /** The CRC32 of a whole file into crc[0]: 0, or 1 for a file that can't be read. */
    @Implementation
    protected static int CBC976E727F6659AAB91A5E4BBB7753E35(String path, long[] crc) {
        java.util.zip.CRC32 sum = new java.util.zip.CRC32();
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) sum.update(buffer, 0, n);
        } catch (java.io.IOException | RuntimeException e) {
            return 1;
        }
        crc[0] = sum.getValue();
        return 0;
    }

    /**
     * Converts a game's backup memory (.sav) into the plain file other emulators read, at dst
     * (export, and before a CRC compare): 0, or 1 when it can't be read or written. The stand-in's
     * saves are plain already, so it copies.
     */
    @Implementation
    protected static int CB5C9C4DE0FF4200D65B0FA78A76ADCB87(String src, String dst) {
        try {
            java.nio.file.Files.copy(java.nio.file.Paths.get(src), java.nio.file.Paths.get(dst),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException | RuntimeException e) {
            return 1;
        }
        return 0;
    }

    /** A disc's serial from its cue sheet: read from the first file the sheet names (null when none). */
    @Implementation
    protected static String CB82EB59522936A8321570A499E70D1084(String cuePath) {
        String track = firstCueFile(cuePath);
        return track == null ? null : CBED37DC2AD0B79ECC05B1D18E3F0ED61D(track, 0, 0);
    }

    /**
     * The first file a cue sheet names, next to the sheet: its path, with sizes[0] its first track's
     * sector size (2352 or 2048) and sizes[1] the bytes of it the serial is read from (its size as
     * listed in fileSizes). Null when the sheet names no file.
     */
    @Implementation
    protected static String CBAC548666EF8543178F1D06FA773E154B(String cuePath, long[] sizes, long[] fileSizes) {
        String track = firstCueFile(cuePath);
        if (track == null) return null;
        sizes[0] = 2352;
        try {
            for (String line : java.nio.file.Files.readAllLines(new java.io.File(cuePath).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1))
                if (line.trim().startsWith("TRACK") && line.contains("/")) {
                    sizes[0] = Long.parseLong(line.substring(line.indexOf('/') + 1).trim());
                    break;
                }
        } catch (java.io.IOException | NumberFormatException e) {
            return null;
        }
        sizes[1] = fileSizes != null && fileSizes.length > 0 ? fileSizes[0] : 0;
        return track;
    }

    /**
     * A disc image's serial: the boot file its SYSTEM.CNF names ("BOOT = cdrom:\SLUS_123.45;1" gives
     * "SLUS-12345"), read from the first length bytes (all when 0). Null when there is none.
     */
    @Implementation
    protected static String CBED37DC2AD0B79ECC05B1D18E3F0ED61D(String imagePath, long sectorSize, long length) {
        byte[] data;
        try (java.io.InputStream in = new java.io.FileInputStream(imagePath)) {
            data = in.readNBytes((int) Math.min(length > 0 ? length : Long.MAX_VALUE, 64 << 20));
        } catch (java.io.IOException e) {
            return null;
        }
        java.util.regex.Matcher boot = java.util.regex.Pattern.compile("BOOT\\s*=\\s*cdrom0?:\\\\?([A-Z]{4})[_-](\\d{3})\\.(\\d{2})")
                .matcher(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
        return boot.find() ? boot.group(1) + "-" + boot.group(2) + boot.group(3) : null;
    }

    private static String firstCueFile(String cuePath) {
        try {
            for (String line : java.nio.file.Files.readAllLines(new java.io.File(cuePath).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
                int open = line.indexOf('"'), close = line.lastIndexOf('"');
                if (line.trim().startsWith("FILE") && close > open + 1)
                    return new java.io.File(new java.io.File(cuePath).getParentFile(), line.substring(open + 1, close)).getPath();
            }
        } catch (java.io.IOException e) {
            return null;
        }
        return null;
    }

    /** Every 7-Zip command line the app ran, joined by spaces. */
    public static final java.util.List<String> archiveCommands = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** Set by the cancel call; the running command stops before its next entry. */
    private static volatile boolean archiveCancelled;

    /** Cancels the running archive command. */
    @Implementation
    protected static int CBBC3B02F2FC402ACD32C85CE3F0A9F9D6(int value) {
        archiveCancelled = true;
        return 0;
    }

    /**
     * The 7-Zip command (ArchiveExtractor2): "exe l|e|x|a switches... archive [-o<dir>] [entries...]".
     * l lists the entries (name, file 1 / folder 2, packed size, size, CRC32), e extracts the named
     * entries (all when none is named) into the -o folder without their folders, x with them, a adds
     * a folder to a new zip (its name leading the entry names, as 7-Zip does for "dir/"). An
     * encrypted entry asks the app for the password (an empty answer stops the command); an
     * existing file asks whether to replace it (1 keeps it); each extracted file reports its
     * progress. Result 0, or 2 for an archive that can't be read, 255 when stopped.
     */
    @Implementation
    protected static com.syrolix.lib_classicboy.file.archive.ArchiveInfo CBDF4D2E4D3353F4C59B158F74255EBAA8(Object[] args) {
        java.util.List<String> words = new java.util.ArrayList<>();
        for (Object arg : args) words.add(String.valueOf(arg));
        archiveCommands.add(String.join(" ", words));
        archiveCancelled = false;
        String command = words.size() > 1 ? words.get(1) : "";
        String archive = null, outDir = null;
        long sizeLimit = 0;
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String word : words.subList(Math.min(2, words.size()), words.size())) {
            if (word.startsWith("-o")) outDir = word.substring(2);
            else if (word.startsWith("-bks")) sizeLimit = Long.parseLong(word.substring(4));
            else if (word.startsWith("-")) continue;
            else if (archive == null) archive = word;
            else names.add(word);
        }
        com.syrolix.lib_classicboy.file.archive.ArchiveInfo info = new com.syrolix.lib_classicboy.file.archive.ArchiveInfo(archive);
        try {
            if (command.equals("a")) {
                addToZip(new java.io.File(archive), new java.io.File(names.get(0)));
            } else if (command.equals("l")) {
                listArchive(info, new java.io.File(archive));
            } else if (command.equals("e") || command.equals("x")) {
                listArchive(info, new java.io.File(archive));
                info.setResult(extractArchive(info, new java.io.File(archive), new java.io.File(outDir), names, command.equals("x"), sizeLimit));
            } else {
                info.setResult(7);
            }
        } catch (java.io.IOException | RuntimeException | LinkageError e) {
            info.setResult(2);
            info.setResultMessage(String.valueOf(e));
        }
        return info;
    }

    private static boolean isSevenZip(java.io.File archive) {
        return archive.getName().toLowerCase(java.util.Locale.US).endsWith(".7z");
    }

    private static void listArchive(com.syrolix.lib_classicboy.file.archive.ArchiveInfo info, java.io.File archive) throws java.io.IOException {
        info.archiveSize = archive.length();
        info.createTime = archive.lastModified();
        if (isSevenZip(archive)) {
            info.typeName = "7z";
            try (org.apache.commons.compress.archivers.sevenz.SevenZFile in = org.apache.commons.compress.archivers.sevenz.SevenZFile.builder().setFile(archive).get()) {
                for (org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry entry : in.getEntries())
                    addItem(info, entry.getName(), entry.isDirectory(), entry.getSize(), entry.getSize(), entry.getHasCrc() ? entry.getCrcValue() : 0);
            }
        } else {
            info.typeName = "zip";
            try (org.apache.commons.compress.archivers.zip.ZipFile in = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get()) {
                for (org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry : java.util.Collections.list(in.getEntries()))
                    addItem(info, entry.getName(), entry.isDirectory(), entry.getCompressedSize(), entry.getSize(), entry.getCrc());
            }
        }
        // the archive's top folder: the first folder of the names when every entry is in it
        String top = null;
        for (com.syrolix.lib_classicboy.file.archive.ArchiveInfo.ArchiveItem item : info.itemList) {
            String first = item.name.split("/")[0];
            if (top == null) top = first;
            if (!top.equals(first) || (item.flags == 1 && !item.name.contains("/"))) {
                top = "";
                break;
            }
        }
        info.topDir = top == null ? "" : top;
        info.targetNumber = info.fileNumber;
        info.itemNumber = info.fileNumber + info.folderNumber;
    }

    private static void addItem(com.syrolix.lib_classicboy.file.archive.ArchiveInfo info, String name, boolean folder, long packed, long size, long crc) {
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        info.addItem(name, folder ? 2 : 1, packed, folder ? 0 : size, crc);
        if (folder) {
            info.folderNumber++;
        } else {
            info.fileNumber++;
            info.totalSize += size;
        }
    }

    /** Where the bytes of one entry come from. */
    private interface EntrySource {
        java.io.InputStream open() throws java.io.IOException;
    }

    private static int extractArchive(com.syrolix.lib_classicboy.file.archive.ArchiveInfo info, java.io.File archive, java.io.File outDir,
            java.util.List<String> names, boolean withPaths, long sizeLimit) throws java.io.IOException {
        java.util.List<String> wanted = new java.util.ArrayList<>();
        for (com.syrolix.lib_classicboy.file.archive.ArchiveInfo.ArchiveItem item : info.itemList)
            if (item.flags == 1 && (names.isEmpty() || names.contains(item.name))) wanted.add(item.name);
        String password = null;
        int done = 0;
        if (isSevenZip(archive)) {
            for (boolean retry = true; retry; ) {
                retry = false;
                org.apache.commons.compress.archivers.sevenz.SevenZFile.Builder builder = org.apache.commons.compress.archivers.sevenz.SevenZFile.builder().setFile(archive);
                if (password != null) builder.setPassword(password.toCharArray());
                try (org.apache.commons.compress.archivers.sevenz.SevenZFile in = builder.get()) {
                    done = 0;
                    for (org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry next; (next = in.getNextEntry()) != null; ) {
                        final org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry entry = next;
                        String name = entry.getName().endsWith("/") ? entry.getName().substring(0, entry.getName().length() - 1) : entry.getName();
                        if (!wanted.contains(name)) continue;
                        final org.apache.commons.compress.archivers.sevenz.SevenZFile from = in;
                        int result = writeEntry(archive, name, entry.getSize(), outDir, withPaths, sizeLimit, () -> from.getInputStream(entry));
                        if (result != 0) return result;
                        EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(new java.io.File(name).getName(), ++done, done, done, wanted.size());
                    }
                } catch (org.apache.commons.compress.PasswordRequiredException e) {
                    if (password != null) return 2;
                    password = EmuFunctionJni.CB1989382EF04E11537076D1997A59C809DE63(archive.getAbsolutePath());
                    if (password == null || password.isEmpty()) return 255;
                    retry = true;
                }
            }
            return 0;
        }
        try (org.apache.commons.compress.archivers.zip.ZipFile in = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get()) {
            for (String name : wanted) {
                org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry = in.getEntry(name);
                if (entry == null) continue;
                // zip encryption is not read here (7z's is)
                if (!in.canReadEntryData(entry)) throw new java.io.IOException("can't read " + name);
                int result = writeEntry(archive, name, entry.getSize(), outDir, withPaths, sizeLimit, () -> in.getInputStream(entry));
                if (result != 0) return result;
                EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(new java.io.File(name).getName(), ++done, done, done, wanted.size());
            }
        }
        return 0;
    }

    /** a: the files under folder into a new zip, named by their path from the folder's own name on ("dir/a.txt", as 7-Zip names "dir/"). */
    private static void addToZip(java.io.File archive, java.io.File folder) throws java.io.IOException {
        java.nio.file.Path root = folder.toPath().toAbsolutePath().getParent();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive));
             java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(folder.toPath().toAbsolutePath())) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                out.putNextEntry(new java.util.zip.ZipEntry(root.relativize(file).toString().replace(java.io.File.separatorChar, '/')));
                java.nio.file.Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /** Writes one entry; 0, 255 when stopped. An existing file is replaced unless the app answers 1 (keep). */
    private static int writeEntry(java.io.File archive, String name, long size, java.io.File outDir, boolean withPaths, long sizeLimit,
            EntrySource source) throws java.io.IOException {
        if (archiveCancelled) return 255;
        java.io.File target = new java.io.File(outDir, withPaths ? name : new java.io.File(name).getName());
        if (target.exists() && EmuFunctionJni.CB1989719AA2724F33BC9F1ABCFBDC36C97314(target.getAbsolutePath(), target.length(),
                target.lastModified(), name, size, archive.lastModified()) == 1)
            return 0;
        if (archiveCancelled) return 255;
        target.getParentFile().mkdirs();
        boolean existed = target.exists();
        try (java.io.InputStream in = source.open(); java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long left = sizeLimit > 0 ? sizeLimit : Long.MAX_VALUE;
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) out.write(buffer, 0, n);
        } catch (java.io.IOException | RuntimeException e) {
            // an entry that can't be read (a password is wanted) leaves no new file behind
            if (!existed) target.delete();
            throw e;
        }
        return 0;
    }

    // ---- The core: its start call runs the game loop on the core thread until the core exits ----

    /** The last core start's arguments as strings: the core name first, "--key value" options, the ROM last. */
    public static volatile String[] startArgs;
    /** The core's run state as Extractor reads it (CB_EMU_STATE_INIT 0, RUN 1, PAUSE 2, STOP 3). */
    public static volatile int state;
    /** The game speed the core was last set to (0 while paused). */
    public static volatile int speed;
    /** Every pad state the core was sent, in order. */
    public static final java.util.List<PadInput> padStates = java.util.Collections.synchronizedList(new java.util.ArrayList<PadInput>());
    /** Every menu command the core was sent: "type key value", then the text and the checked items when given. */
    public static final java.util.List<String> commands = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** The state files the core wrote, and those it loaded (the auto save it started from included). */
    public static final java.util.List<String> savedStates = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    public static final java.util.List<String> loadedStates = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** Work for the core thread, done between frames as a core takes its commands. */
    private static final java.util.concurrent.LinkedBlockingQueue<Runnable> work = new java.util.concurrent.LinkedBlockingQueue<>();
    private static volatile boolean exit;
    /** The ROM the running game was started from. */
    private static volatile String rom;

    /** One pad state: the player (0 based), its buttons and the stick and trigger values. */
    public static final class PadInput {
        public final int player;
        public final boolean[] buttons;
        public final int leftX, leftY, rightX, rightY, leftTrigger, rightTrigger;

        PadInput(int player, boolean[] buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
            this.player = player;
            this.buttons = buttons.clone();
            this.leftX = leftX;
            this.leftY = leftY;
            this.rightX = rightX;
            this.rightY = rightY;
            this.leftTrigger = leftTrigger;
            this.rightTrigger = rightTrigger;
        }
    }

    /**
     * The core start (Extractor.startupEmulator's core thread): loads the ROM named last, and the
     * auto save given with --savestate when there is one, tells the app the game is loaded, then
     * runs frames until it is told to exit. A ROM that can't be read fails the start (1). The core
     * is the one named first.
     */
    @Implementation
    protected static int CB91B446AAB7085DAB7DB8482768582075(Object[] args) {
        if (!begin(args.length > 0 ? String.valueOf(args[0]) : "", args)) return 1;
        disks = fdsSides(rom);
        if (disks > 1) {
            // a disk game: the core tells the app how many disks it has and their images
            EmuFunctionJni.CB19890B680F007E63E8CEB51D07BA47A73EFF(4, disks, null, 0);
            for (int i = 0; i < disks; i++) EmuFunctionJni.CB19890B680F007E63E8CEB51D07BA47A73EFF(2, i, rom, 0);
        }
        EmuFunctionJni.CB1989F64E49F2EC2F511C1CDE16916B272B45(true, 0, 1);
        runFrames(null);
        EmuFunctionJni.CB19897484152905BD712F21F762ACECD6C402(1001, 6, 0);
        return 0;
    }

    /**
     * Takes the start arguments: the ROM comes last, an auto save follows --savestate. False when
     * the ROM can't be read. Else the core's picture size is told to the app, as a core does once
     * its video is set up.
     */
    private static boolean begin(String core, Object[] args) {
        String[] argv = new String[args.length];
        for (int i = 0; i < args.length; i++) argv[i] = String.valueOf(args[i]);
        startArgs = argv;
        if (argv.length == 0 || !new java.io.File(argv[argv.length - 1]).canRead()) return false;
        rom = argv[argv.length - 1];
        exit = false;
        state = 1;
        for (int i = 0; i + 1 < argv.length; i++) {
            if (argv[i].equals("--savestate") && new java.io.File(argv[i + 1]).isFile()) loadedStates.add(argv[i + 1]);
        }
        picture = pictureSize(core);
        EmuFunctionJni.CB19898CDBB7CCC59062DF7379266745E84FFF(0, 0, picture[0], picture[1], (float) picture[0] / picture[1]);
        return true;
    }

    /** The running core's picture size: width, height. */
    private static volatile int[] picture;

    /** A core's picture size, as the app's core list gives it (its video_width and video_height). */
    private static int[] pictureSize(String core) {
        app.core.RomInfo info = app.core.CoreRegistry.getInstance().findCore(core);
        return new int[] { info.releaseYear, info.mapperType };
    }

    /** Writes the game's picture to path as a PNG: one solid image at the core's picture size. */
    private static void writePicture(String path) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(picture[0], picture[1], java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0x3366aa));
        g.fillRect(0, 0, picture[0], picture[1]);
        g.dispose();
        javax.imageio.ImageIO.write(image, "png", new java.io.File(path));
    }

    /** Runs frames until told to exit, doing the work the app posts; firstFrame runs once. */
    private static void runFrames(Runnable firstFrame) {
        while (!exit) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
            if (firstFrame != null) {
                firstFrame.run();
                firstFrame = null;
            }
            for (Runnable r; (r = work.poll()) != null; ) r.run();
        }
        work.clear();
        state = 3;
    }

    /** The disks of the running game (the sides of a Famicom Disk System image), 0 for a cartridge. */
    private static volatile int disks;

    /** An FDS image ("FDS" 0x1a, then the side count) holds that many disks. */
    private static int fdsSides(String path) {
        byte[] header = new byte[5];
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            if (in.read(header) == 5 && header[0] == 'F' && header[1] == 'D' && header[2] == 'S' && header[3] == 0x1a)
                return header[4];
        } catch (java.io.IOException e) {
        }
        return 0;
    }

    private static boolean running() {
        return state == 1 || state == 2;
    }

    /** The core's run state. */
    @Implementation
    protected static int CB34A9927F3069B68F4192CEBC7948536B() {
        return state;
    }

    /** Pause. */
    @Implementation
    protected static int CB5C1D07A997BF3CB73C4DAF9A7623221F() {
        if (!running()) return -1;
        state = 2;
        return 0;
    }

    /** Resume. */
    @Implementation
    protected static int CB65BC65EEF737A674275F3CD16E4FC474() {
        if (!running()) return -1;
        state = 1;
        return 0;
    }

    /** Game speed. */
    @Implementation
    protected static int CBD96A4A24FEDFC45080AD7302AA7E6D48(int value) {
        speed = value;
        return 0;
    }

    /** Exit: the core ends its loop after the commands before it, sends STATE/EXIT and returns from the start. */
    @Implementation
    protected static int CB187F8DC4EAECD69EE8E614F6C42FBAEE() {
        if (!running()) return -1;
        work.add(() -> exit = true);
        return 0;
    }

    /** Save the game state to path, and its picture beside it (path.png); the core answers COMMAND/SAVE with 0 or an error. */
    @Implementation
    protected static int CB713E4B8D32A26B4091F426D41F9C602F(String path, boolean autoSave) {
        if (!running()) return -1;
        work.add(() -> {
            int error = 0;
            java.io.File file = new java.io.File(path);
            file.getParentFile().mkdirs();
            try (java.io.Writer out = new java.io.FileWriter(file)) {
                out.write("state of " + rom + "\n");
                writePicture(path + ".png");
            } catch (java.io.IOException e) {
                error = 1;
            }
            if (error == 0) savedStates.add(path);
            EmuFunctionJni.CB19897484152905BD712F21F762ACECD6C402(1002, 1, error);
        });
        return 0;
    }

    /** Load the game state from path; the core answers COMMAND/LOAD with 0, or 1 for a file that isn't a state. */
    @Implementation
    protected static int CB1B5C5BB30F9C1A5D4B1F0950B89810AD(String path, boolean flag) {
        if (!running()) return -1;
        work.add(() -> {
            int error = 1;
            try {
                if (new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath())).startsWith("state of ")) error = 0;
            } catch (java.io.IOException e) {
            }
            if (error == 0) loadedStates.add(path);
            EmuFunctionJni.CB19897484152905BD712F21F762ACECD6C402(1002, 2, error);
        });
        return 0;
    }

    /** The pad state of one player (ControllerState.sendPadState). */
    @Implementation
    protected static int CB1C8F9430B9EDCF0A48DAED2769B410ED(int player, boolean[] buttons, int unused, int leftX, int leftY,
            int rightX, int rightY, int leftTrigger, int rightTrigger) {
        padStates.add(new PadInput(player, buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger));
        return 0;
    }

    /** A menu command (core options, disc swap, cheats, overlay items...). */
    @Implementation
    protected static int CB015000AC099BCB5F4D4B943346E11458(int type, String key, int value, String text, boolean[] checked) {
        commands.add(type + " " + key + " " + value + (text != null ? " " + text : "")
                + (checked != null ? " " + java.util.Arrays.toString(checked) : ""));
        if (key.equals("menuSelectCDIndex") && running() && value < disks) {
            // the disk is swapped between frames and the app told which one is in
            work.add(() -> EmuFunctionJni.CB19890B680F007E63E8CEB51D07BA47A73EFF(1, value, rom, 0));
        }
        return 0;
    }

    // ---- The N64 core (mupen64plus): the same loop, its own calls and signals ----

    /** The pak each N64 controller was given (inputSetConfig), by controller. */
    public static final int[] paks = new int[4];

    /** The N64 start: as the start above; the app learns the game runs from the first frame rate reported. */
    @Implementation
    protected static int emuStart(String width, String height, Object[] args) {
        if (!begin("N64", args)) return 1;
        runFrames(() -> EmuFunctionJni.CB1989CC1B57BA159D21CA6A09CD6BE7BE405A(60));
        return 0;
    }

    @Implementation
    protected static void emuPause() {
        CB5C1D07A997BF3CB73C4DAF9A7623221F();
    }

    @Implementation
    protected static void emuResume() {
        CB65BC65EEF737A674275F3CD16E4FC474();
    }

    @Implementation
    protected static void emuStop() {
        CB187F8DC4EAECD69EE8E614F6C42FBAEE();
    }

    /** Game speed in percent of normal (N64). */
    @Implementation
    protected static void emuSetSpeed(int percent) {
        speed = percent;
    }

    /** Saves the state to path; the core signals 11 when it is written. */
    @Implementation
    protected static void emuSaveFile(String path) {
        if (!running()) return;
        work.add(() -> {
            java.io.File file = new java.io.File(path);
            file.getParentFile().mkdirs();
            try (java.io.Writer out = new java.io.FileWriter(file)) {
                out.write("state of " + rom + "\n");
                savedStates.add(path);
            } catch (java.io.IOException e) {
            }
            EmuFunctionJni.CB19897484152905BD712F21F762ACECD6C402(11, 0, 0);
        });
    }

    /** The game's picture to path (the one next to a state); the core signals 32 when done. */
    @Implementation
    protected static void takeScreenshot(String path) {
        if (!running()) return;
        work.add(() -> {
            try {
                writePicture(path);
            } catch (java.io.IOException e) {
            }
            EmuFunctionJni.CB19897484152905BD712F21F762ACECD6C402(32, 0, 0);
        });
    }

    @Implementation
    protected static void emuLoadFile(String path) {
        if (!running()) return;
        work.add(() -> {
            if (new java.io.File(path).isFile()) loadedStates.add(path);
        });
    }

    /** Player controller's buttons and stick (N64). */
    @Implementation
    protected static void inputSetState(int controller, boolean[] buttons, int x, int y) {
        padStates.add(new PadInput(controller, buttons, x, y, 0, 0, 0, 0));
    }

    /** A controller plugged in or out, with its pak (1 none, 2 memory, 3 rumble, 4 transfer). */
    @Implementation
    protected static void inputSetConfig(int controller, boolean enabled, int pak) {
        if (controller >= 0 && controller < 4) paks[controller] = enabled ? pak : 0;
    }

    @Implementation
    protected static void emuReset() {
        commands.add("reset");
    }

    /** Shows the app's message of the given type (EmuFunctionJni's toast upcall, to msgActivity). */
    @Implementation
    protected static int CB3A35308F3C867122156DD86215B33427(int type) {
        EmuFunctionJni.CB19893C5E68E53DA855BA28923E20F4FEA11A(type);
        return 0;
    }

    /** The cheats the core was told to apply: "apply mode file builtInFile" (the game's cheats file). */
    public static final java.util.List<String> cheatFiles = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** The chosen built-in cheats the core was sent last ("cheat-option,..."). */
    public static volatile String cheatArgs;

    @Implementation
    protected static int CBAB83334349A82525347BC4605C2473FB(int apply, int mode, String file, String builtInFile) {
        cheatFiles.add(apply + " " + mode + " " + file + " " + builtInFile);
        return 0;
    }

    @Implementation
    protected static void setCheatArgs(String args) {
        cheatArgs = args;
    }

    @org.robolectric.annotation.Resetter
    public static void reset() {
        cheatFiles.clear();
        cheatArgs = null;
        exit = true;
        work.clear();
        state = 0;
        speed = 0;
        disks = 0;
        java.util.Arrays.fill(paks, 0);
        startArgs = null;
        rom = null;
        picture = null;
        padStates.clear();
        commands.clear();
        savedStates.clear();
        loadedStates.clear();
        archiveCommands.clear();
    }
}
