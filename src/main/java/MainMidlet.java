/*
 * Bootstraps a game MIDlet. It loads localized strings and a lookup table from bundled resources,
 * restores state from three XOR-encoded record stores, and checks registration, trial time and the
 * last save before building the menu, help, about and options screens around a GameScreen canvas.
 * startApp must run initSettings, then createGameCanvas, then checkAccess before any menu command
 * exists. showScreen switches the display by numeric state and remembers the previous one. Static
 * fields name the resource archive and carry the result of the last lookup; every resource helper
 * reads and sets them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Compared with the name stored in the key record, where an empty stored name matches
     * anything; saveKeyState writes it as an empty string when null.
     */
    public String userName = null;
    public String aboutText = "\n(c) 2003\nSample Soft GmbH\n\nwww.samplesoft.example\n\nVersion: ";
    /**
     * Index 0 holds the key state, index 1 the entry list and counters, and index 2 the settings
     * map; loadState and the three save methods use the same indices.
     */
    private final String[] recordNames = new String[]{"RSF6", "RSHS7", "RSAD8"};
    /**
     * Ten bytes that are read from and written to the key record verbatim; loadState zeroes them
     * when it rejects the stored state.
     */
    public byte[] keyBytes = new byte[10];
    public Display display;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean autoPause = true;
    /**
     * Set on every saveRecord call to that call's outcome; checkAccess turns a true value into a
     * notice on start-up.
     */
    boolean saveFailed = false;
    /**
     * Turned into xorKey on the first xorWithKey call and then nulled, so the conversion runs only
     * once.
     */
    private String xorKeyText = "Afgh6Sg";
    public Command exitCommand;
    /**
     * String-to-string map; setSetting with persist rewrites the whole map to the settings record.
     */
    Hashtable settings = new Hashtable();
    /**
     * Indexed by string id; an empty table means the strings are not loaded yet, which getString
     * uses to load them lazily.
     */
    public String[] textTable = new String[0];
    byte[] lookupTable;
    byte[] xorKey;
    /**
     * resourceOwner and resourcePath name the archive read by the resource helpers; dataLength and
     * entryFlag hold the length and flag of the most recent lookup.
     */
    static Object resourceOwner;
    static String resourcePath;
    static int dataLength;
    static int entryFlag;
    /**
     * The whole archive minus its 4-byte length prefix, present only when preloading was on during
     * setResourceSource.
     */
    static byte[] preloadedData;
    /**
     * Read as triples of id, flag and record id when recordStore is open; that source takes
     * priority in getResourceBytes.
     */
    static byte[] resourceIndex;
    static RecordStore recordStore;
    static boolean preloadEnabled;
    static long randomState;
    public String playerName;
    /**
     * Capacity of the arrays built by resetEntries; a stored count above this makes loadState
     * overrun the array, and its catch leaves the remaining entry fields unread.
     */
    public int maxEntries = 5;
    public int entryCount;
    /**
     * Persisted in whole seconds, so 1234567 ms is saved as 1234 and comes back as 1234000 ms.
     */
    public long startTimeMs;
    public String[] entryNames;
    public int[] entryValues;
    public int maxScore;
    public int currentLevel;
    int checkValue;
    public boolean extraFlag = true;
    public Command saveCommand;
    public Command okCommand;
    public Command cancelCommand;
    private TextBox nameBox;
    /**
     * Set by onCommand to 2 for OK, 1 for the optional save command and 3 for cancel, and only
     * once a name of at least three characters is accepted for the first two.
     */
    private int pendingState;
    GameScreen gameCanvas;
    public Command newCommand;
    public Command continueCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command backCommand;
    public Command returnCommand;
    public Command optionsCommand;
    public Command scoresCommand;
    public Command quitCommand;
    public Command[] dynamicCommands;
    Form aboutForm;
    public Form helpForm;
    List optionsList;
    public List mainMenu;
    public int previousState;
    /**
     * States used by showScreen: 1 menu, 2 game, 3 entry list, 4 help, 5 about, 6 options, 7
     * canvas with its firstStart flag set.
     */
    public int currentState = 7;
    /**
     * Size of dynamicCommands; their labels appear in the main menu between the new or continue
     * entry and help.
     */
    public int extraCommandCount = 0;
    public boolean gameStarted = false;
    boolean gameDataLoaded = false;
    boolean firstStart = true;
    public boolean scoresEnabled = true;
    public boolean optionsEnabled = true;
    public boolean aboutEnabled = true;
    /**
     * Positions of the three options in optionsList, or -1 when the option was not added;
     * commandAction reads them back.
     */
    int soundIndex = -1;
    int vibrationIndex = -1;
    int autoPauseIndex = -1;

    public final boolean isRegistered() {
        return true;
    }

    public boolean shouldShowExtraCommand() {
        return false;
    }

    public void handleCommand(Command cmd, Displayable scr) {
    }

    public String getRegistrationError() {
        return null;
    }

    // Picks the locale block matching the device locale (or the last one) and reads its strings.
    public void loadStrings(DataInputStream input) {
        // Format: a locale count, then for each locale a UTF prefix and an absolute block offset;
        // the scan stops at the first prefix the device locale starts with, or at the last entry.
        // An empty prefix matches every locale. Any read error ends loading silently and keeps the
        // strings read so far.
        try {
            String locale;
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "";
            }

            int localeCount = input.readInt();
            int localeIndex = 0;
            int bytesRead = 4;
            String prefix;
            int offset;

            do {
                prefix = input.readUTF();
                offset = input.readInt();
                // Counts header bytes consumed: 4 for the offset, 2 for the UTF length and one per
                // prefix character. For example, after the count and prefix "de", bytesRead is 4 +
                // 4 + 2 + 2 = 12.
                bytesRead += 4 + prefix.length() + 2;
            } while (++localeIndex < localeCount && !locale.startsWith(prefix));

            // Offsets are measured from the start of the resource, so skipping offset minus the
            // bytes already read lands on the chosen block.
            input.skip(offset - bytesRead);

            int count = input.readInt();
            int maxId = input.readInt();
            // Growing instead of replacing keeps strings loaded by an earlier call at their ids.
            if (maxId > this.textTable.length - 1) {
                String[] oldTable = this.textTable;
                this.textTable = new String[maxId + 1];
                System.arraycopy(oldTable, 0, this.textTable, 0, oldTable.length);
            }

            for(int i = 0; i < count; ++i) {
                int id = input.readInt();
                this.textTable[id] = input.readUTF();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Ids absent from the block return null, and ids beyond the table throw.
     */
    public String getString(int id) {
        if (this.textTable.length == 0) {
            this.loadStrings(new DataInputStream(this.getClass().getResourceAsStream("/sr.ini")));
        }

        return this.textTable[id];
    }

    public void loadTable(int id) {
        this.lookupTable = getResourceBytes(id);
    }

    // The table holds 4-byte entries: a 16-bit key followed by a signed 16-bit value.
    public int lookupValue(int key) {
        int value = -1;

        // Example: the bytes 0x13 0x91 0xFF 0xFE give key 5009 and value (short)0xFFFE = -2. A
        // stored -1 cannot be told apart from a missing key.
        for(int i = 0; i < this.lookupTable.length; i += 4) {
            if (key == ((this.lookupTable[i] & 255) << 8) + (this.lookupTable[i + 1] & 255)) {
                value = (short)(((this.lookupTable[i + 2] & 255) << 8) + (this.lookupTable[i + 3] & 255));
                break;
            }
        }

        return value;
    }

    public void loadResources() {
        this.loadStrings(new DataInputStream(this.getClass().getResourceAsStream("/sr.ini")));
        // entryNames stays null until createNameBox runs inside loadState, so the stored state is
        // read only once.
        if (this.entryNames == null) {
            this.loadState();
        }

        setResourceSource(this, "/res.raw");
    }

    public void setSetting(String name, String value, boolean persist) {
        // Hashtable rejects null values, so a null value is stored by removing the key.
        if (value == null) {
            this.settings.remove(name);
        } else {
            this.settings.put(name, value);
        }

        if (persist) {
            this.saveSettings();
        }

    }

    public String getSetting(String name) {
        return (String)this.settings.get(name);
    }

    /**
     * Opens without creating, so a missing store throws, is caught and yields null. The record
     * read has id getNextRecordID() - 1, the one saveRecord adds or overwrites. It is decoded in
     * place before being wrapped.
     */
    public DataInputStream openRecordStream(String recordName) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            if (store.getNumRecords() > 0) {
                int nextId = store.getNextRecordID();
                byte[] data = store.getRecord(nextId - 1);
                store.closeRecordStore();
                this.xorWithKey(data);
                return new DataInputStream(new ByteArrayInputStream(data));
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return null;
    }

    public void loadState() {
        // The stored state is kept only if the key record is read in full, its name matches, and
        // either the device has no identifier property or the identifiers are equal; otherwise
        // entries and key bytes are reset and rewritten.
        boolean mustReset = true;
        RecordStore store = null;
        // Also clears playerName and the entry arrays, so the reads below start from empty arrays;
        // the strings must already be loaded because it builds labelled commands.
        this.createNameBox();

        try {
            // Each of the three records is read in its own try block, so a corrupt record only
            // loses its own fields.
            DataInputStream keyStream = this.openRecordStream(this.recordNames[0]);
            if (keyStream != null) {
                String storedName = keyStream.readUTF();
                // Throwing here skips the identifier comparison, so mustReset stays true.
                if (storedName.length() > 0 && !storedName.equals(this.userName)) {
                    throw new IOException();
                }

                String storedImei = keyStream.readUTF();
                // A vendor-specific system property holding the device identifier; on devices
                // without it the stored identifier is not checked.
                String deviceImei = System.getProperty("com.siemens.IMEI");
                if (deviceImei == null) {
                    mustReset = false;
                } else if (storedImei.equals(deviceImei)) {
                    mustReset = false;
                }

                keyStream.readFully(this.keyBytes);
                this.checkValue = keyStream.readInt();
            }
        } catch (Exception e) {
        }

        try {
            DataInputStream entryStream = this.openRecordStream(this.recordNames[1]);
            if (entryStream != null) {
                this.startTimeMs = (long)entryStream.readInt() * 1000L;
                this.entryCount = entryStream.readInt();
                this.currentLevel = entryStream.readInt();
                this.maxScore = entryStream.readInt();

                for(int i = 0; i < this.entryCount; ++i) {
                    this.entryNames[i] = entryStream.readUTF();
                    this.entryValues[i] = entryStream.readInt();
                }

                this.extraFlag = entryStream.readBoolean();
                this.playerName = entryStream.readUTF();
            }
        } catch (Exception e) {
        }

        try {
            DataInputStream settingsStream = this.openRecordStream(this.recordNames[2]);
            if (settingsStream != null) {
                int count = settingsStream.readInt();

                for(int i = 0; i < count; ++i) {
                    String key = settingsStream.readUTF();
                    String val = settingsStream.readUTF();
                    this.settings.put(key, val);
                }
            }
        } catch (Exception e) {
        }

        // Only the key bytes and the entry record are reset; the settings map loaded above is
        // kept.
        if (mustReset) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

            this.resetEntries();

            for(int i = 0; i < this.keyBytes.length; ++i) {
                this.keyBytes[i] = 0;
            }

            this.saveKeyState();
            this.saveEntries();
        }

    }

    /**
     * Encodes the caller's array in place, so the bytes passed in are changed. Creates the store
     * when missing, adds the first record to an empty store, and otherwise overwrites the record
     * with id one below the next id, the one openRecordStream reads.
     */
    public void saveRecord(String name, byte[] data) {
        RecordStore store = null;

        try {
            this.xorWithKey(data);
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                int nextId = store.getNextRecordID();
                store.setRecord(nextId - 1, data, 0, data.length);
            }

            store.closeRecordStore();
            this.saveFailed = false;
        } catch (Exception e) {
            this.saveFailed = true;

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {
            }
        }

    }

    /**
     * Field order must match the first block of loadState: name, device identifier, the ten key
     * bytes, then checkValue.
     */
    public void saveKeyState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeUTF(this.userName != null ? this.userName : "");
            String imei = System.getProperty("com.siemens.IMEI");
            output.writeUTF(imei != null ? imei : "");
            output.write(this.keyBytes);
            output.writeInt(this.checkValue);
            this.saveRecord(this.recordNames[0], buffer.toByteArray());
        } catch (Exception e) {
        }

    }

    /**
     * Layout must match the second block of loadState: seconds, count, level, maxScore, count
     * name/value pairs, extraFlag, playerName.
     */
    public void saveEntries() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt((int)(this.startTimeMs / 1000L));
            output.writeInt(this.entryCount);
            output.writeInt(this.currentLevel);
            output.writeInt(this.maxScore);

            for(int i = 0; i < this.entryCount; ++i) {
                output.writeUTF(this.entryNames[i]);
                output.writeInt(this.entryValues[i]);
            }

            output.writeBoolean(this.extraFlag);
            output.writeUTF(this.playerName != null ? this.playerName : "");
            this.saveRecord(this.recordNames[1], buffer.toByteArray());
        } catch (Exception e) {
        }

    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // The count is written even for an empty map, so loadState reads zero pairs.
            output.writeInt(this.settings.size());
            if (!this.settings.isEmpty()) {
                Enumeration keys = this.settings.keys();
                Enumeration values = this.settings.elements();

                // Keys and values come from two separate enumerations walked in step, which relies
                // on both visiting entries in the same order.
                while(keys.hasMoreElements()) {
                    output.writeUTF((String)keys.nextElement());
                    output.writeUTF((String)values.nextElement());
                }
            }

            this.saveRecord(this.recordNames[2], buffer.toByteArray());
        } catch (Exception e) {
        }

    }

    // Symmetric obfuscation of record data; applying it twice restores the original bytes.
    private final void xorWithKey(byte[] buffer) {
        if (this.xorKeyText != null) {
            this.xorKey = this.xorKeyText.getBytes();
            this.xorKeyText = null;
        }

        for(int i = 0; i < buffer.length; ++i) {
            buffer[i] = (byte)(buffer[i] ^ this.xorKey[i % this.xorKey.length] ^ (byte)i);
        }

    }

    public boolean checkTrialPeriod() {
        // String 98 gives the allowed number of days; when it is absent, time is not limited.
        String daysText = this.getString(98);
        if (daysText == null) {
            return true;
        } else {
            int days = Integer.parseInt(daysText);
            long now = System.currentTimeMillis();
            long lastTime = now;
            long usedTime = 0L;
            // The "TS" record holds the time of the last check and the accumulated time, both in
            // milliseconds; a missing or unreadable record counts as no prior use.
            DataInputStream stream = this.openRecordStream("TS");

            try {
                if (stream != null) {
                    lastTime = stream.readLong();
                    usedTime = stream.readLong();
                }
            } catch (Exception e) {
                lastTime = now;
            }

            // Adds wall-clock time since the last check, including time the application was not
            // running; a backward clock adds nothing here. For example, checks at 10:00 and 10:05
            // add 300000 ms.
            usedTime += Math.max(0L, now - lastTime);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {
                DataOutputStream output = new DataOutputStream(buffer);
                output.writeLong(now);
                output.writeLong(usedTime);
            } catch (Exception e) {
            }

            this.saveRecord("TS", buffer.toByteArray());
            // Fails if the clock went backwards or the accumulated time exceeds the allowed days.
            // Example: 30 days allows 2,592,000,000 ms.
            return lastTime <= now && usedTime <= 86400000L * (long)days;
        }
    }

    /**
     * The first failing test supplies the message, in the order registration, trial time, failed
     * save.
     */
    public boolean checkAccess(Canvas canvas) {
        this.display = Display.getDisplay(this);
        String message = null;
        if (!this.isRegistered()) {
            message = this.getRegistrationError();
            if (message == null) {
                message = this.getString(16) + " " + this.getString(17);
            }
        } else if (!this.checkTrialPeriod()) {
            message = this.getString(99);
        } else if (this.saveFailed) {
            message = this.getString(26);
        }

        // Created even on success, because onCommand compares against this instance to exit.
        this.exitCommand = new Command(this.getString(9), Command.CANCEL, 10);
        if (message != null) {
            // Skipped when a Form is already current, so a repeated failed check does not stack a
            // second notice.
            if (!(this.display.getCurrent() instanceof Form)) {
                Form form = new Form(this.getString(14));
                form.append(message);
                form.setCommandListener(this);
                form.addCommand(this.exitCommand);
                this.display.setCurrent(form);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The resource starts with a 4-byte big-endian length, which is consumed, and that many bytes
     * follow. Catching Throwable also turns an OutOfMemoryError on the large array into null.
     */
    public static byte[] readResourceBytes(Object owner, String path) {
        try {
            DataInputStream stream = new DataInputStream(owner.getClass().getResourceAsStream(path));
            int length = stream.readInt();
            // Collecting garbage first gives the large allocation below more room.
            System.gc();
            byte[] data = new byte[length];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void setPreload(boolean flag) {
        preloadEnabled = flag;
    }

    /**
     * Drops any previous source first, then reads the whole archive into memory if preloading is
     * on at the time of this call.
     */
    public static void setResourceSource(Object owner, String path) {
        clearResource();
        resourceOwner = owner;
        resourcePath = path;
        if (preloadEnabled) {
            preloadedData = readResourceBytes(owner, path);
        }

    }

    public static void clearResource() {
        preloadedData = null;
        resourceIndex = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        System.gc();
    }

    // Resource archive: entry count, then 10-byte headers (id, flag, offset, length), then the data.
    public static InputStream findResourceStream(int index) {
        try {
            DataInputStream stream;
            if (preloadedData != null) {
                stream = new DataInputStream(new ByteArrayInputStream(preloadedData));
            } else {
                if (recordStore != null) {
                    int pos;
                    // In the record-store source, resourceIndex holds triples of resource id, flag
                    // and record id; this path sets entryFlag but not dataLength.
                    for(pos = 0; (resourceIndex[pos] & 255) != index && pos < resourceIndex.length; pos += 3) {
                    }

                    if (pos >= resourceIndex.length) {
                        return null;
                    }

                    entryFlag = resourceIndex[pos + 1] & 255;
                    return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(resourceIndex[pos + 2] & 255)));
                }

                stream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                // The file stream still holds the 4-byte length prefix that readResourceBytes
                // consumed for the preloaded copy.
                stream.skip(4L);
            }

            int count = stream.read() & 255;
            int entry = 0;
            int id;
            int flag;
            int offset;
            int length;

            do {
                id = stream.readByte() & 255;
                flag = stream.readByte() & 255;
                offset = stream.readInt();
                length = stream.readInt();
            } while(++entry < count && index != id);

            if (index != id) {
                stream.close();
                return null;
            }

            // Offsets are relative to the end of the header table, so the remaining headers are
            // skipped first. With 3 entries and a match on the first, entry is 1 and the skip is 2
            // * 10 + offset.
            stream.skip((count - entry) * 10 + offset);
            dataLength = length;
            entryFlag = flag;
            return stream;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getResourceBytes(int index) {
        try {
            if (recordStore != null) {
                int pos;
                for(pos = 0; (resourceIndex[pos] & 255) != index && pos < resourceIndex.length; pos += 3) {
                }

                if (pos >= resourceIndex.length) {
                    return null;
                }

                entryFlag = resourceIndex[pos + 1] & 255;
                return recordStore.getRecord(resourceIndex[pos + 2] & 255);
            } else if (preloadedData != null) {
                int count = preloadedData[0] & 255;
                int entry = 0;
                int pos = 1;

                int id;
                int flag;
                int offset;
                int length;
                do {
                    id = preloadedData[pos] & 255;
                    flag = preloadedData[pos + 1] & 255;
                    // Rebuilds the big-endian ints that readInt would give, straight from the
                    // array.
                    offset = (preloadedData[pos + 2] & 255) << 24 | (preloadedData[pos + 3] & 255) << 16 | (preloadedData[pos + 4] & 255) << 8 | preloadedData[pos + 5] & 255;
                    length = (preloadedData[pos + 6] & 255) << 24 | (preloadedData[pos + 7] & 255) << 16 | (preloadedData[pos + 8] & 255) << 8 | preloadedData[pos + 9] & 255;
                    ++entry;
                    pos += 10;
                } while(entry < count && index != id);

                if (index != id) {
                    return null;
                }

                entryFlag = flag;
                byte[] result = new byte[length];
                // pos already points past the matched header. With 2 entries and a match on the
                // first, pos is 11 and the data starts at 11 + 10 + offset, the same as 1 + 2 * 10
                // + offset.
                System.arraycopy(preloadedData, pos + ((count - entry) * 10 + offset), result, 0, length);
                return result;
            } else {
                // When no entry matches, the stream is null and the resulting exception makes this
                // method return null.
                DataInputStream stream = (DataInputStream)findResourceStream(index);
                byte[] result = new byte[dataLength];
                stream.readFully(result);
                stream.close();
                return result;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear congruential step; bits 16 to 31 of the state are scaled into 0 to range-1. For
     * example, bits 32768 with range 10 give 32768 * 10 / 65536 = 5.
     */
    public static int nextRandom(int range) {
        randomState = randomState * 1091289595L + 2542161L;
        return (int)((randomState >> 16 & 65535L) * range / 65536L);
    }

    /**
     * Runs inside loadState, so the command labels need the strings that loadResources loads just
     * before.
     */
    public void createNameBox() {
        this.playerName = "";
        // The 12-character limit matches trimName.
        this.nameBox = new TextBox(this.getString(18), this.playerName, 12, TextField.ANY);
        if (this.shouldShowExtraCommand()) {
            // The optional save command sets pendingState 1 instead of 2 in onCommand.
            this.saveCommand = new Command(this.getString(20), Command.OK, 0);
            this.nameBox.addCommand(this.saveCommand);
        }

        this.okCommand = new Command(this.getString(21), Command.OK, 0);
        this.cancelCommand = new Command(this.getString(22), Command.BACK, 0);
        this.nameBox.addCommand(this.okCommand);
        this.nameBox.addCommand(this.cancelCommand);
        this.nameBox.setCommandListener(this);
        this.resetEntries();
    }

    /**
     * Replaces both arrays, discarding all entries, and restarts the timer that saveEntries stores
     * in seconds.
     */
    public void resetEntries() {
        this.entryNames = new String[this.maxEntries];
        this.entryValues = new int[this.maxEntries];
        this.entryCount = 0;
        this.startTimeMs = System.currentTimeMillis();
    }

    public void onCommand(Command cmd, Displayable scr) {
        if (cmd == this.saveCommand || cmd == this.okCommand) {
            this.playerName = this.trimName(this.nameBox.getString());
            // A name shorter than three characters after trimming shows an alert and leaves
            // pendingState unchanged.
            if (this.playerName.length() < 3) {
                this.display.setCurrent(new Alert("Info", this.getString(23), null, null));
            } else if (cmd == this.okCommand) {
                this.pendingState = 2;
            } else {
                this.pendingState = 1;
            }
        } else if (cmd == this.cancelCommand) {
            this.pendingState = 3;
        } else if (cmd == this.exitCommand) {
            try {
                this.destroyApp(true);
                this.notifyDestroyed();
            } catch (Exception e) {
            }
        } else {
            this.handleCommand(cmd, scr);
        }
    }

    public String trimName(String name) {
        if (name.length() > 12) {
            name = name.substring(0, 12);
        }

        return name;
    }

    /**
     * Falls back to a PNG named by the uppercase hex of the index when the archive has no such
     * entry; index 26 gives "/_1A.png".
     */
    public Image loadImage(int index) {
        byte[] imgBytes = getResourceBytes(index);
        if (imgBytes != null) {
            return Image.createImage(imgBytes, 0, imgBytes.length);
        } else {
            try {
                String path = "/_" + Integer.toHexString(index).toUpperCase() + ".png";
                return Image.createImage(path);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Strings, stored state and the archive source must be ready before archive entry 255 is read
     * as the lookup table.
     */
    public void initSettings() {
        this.loadResources();
        this.loadTable(255);
        String config;
        // "cfg" holds one '1' or '0' per option, in the order sound, vibration, auto pause, and
        // defaults to all on. A stored value shorter than 3 characters throws.
        if ((config = this.getSetting("cfg")) == null) {
            config = "111";
        }

        this.setOptions(config.charAt(0) == '1', config.charAt(1) == '1', config.charAt(2) == '1');
    }

    public void saveOptions(boolean persist) {
        // Encodes the options as three characters that initSettings decodes; sound on, vibration
        // off and pause on give "101". The result is always persisted.
        String config = (this.soundEnabled ? "1" : "0") + (this.vibrationEnabled ? "1" : "0") + (this.autoPause ? "1" : "0");
        this.setSetting("cfg", config, true);
    }

    public void setOptions(boolean sound, boolean vibration, boolean pause) {
        this.soundEnabled = sound;
        this.vibrationEnabled = vibration;
        this.autoPause = pause;
    }

    public GameScreen getGameCanvas() {
        return this.gameCanvas;
    }

    public void onTick(int reason) {
    }

    /**
     * On the first call initSettings, createGameCanvas and checkAccess run in that order; building
     * the menus, forms and options list needs the strings and the canvas they set up.
     */
    public void startApp() {
        int menuMask;
        if (this.firstStart) {
            this.firstStart = false;
            this.initSettings();
            this.gameCanvas = this.createGameCanvas();
            if (!this.checkAccess(this.gameCanvas)) {
                return;
            }

            // Key 5009 holds a bit mask: 1, 2 and 4 add sound, vibration and auto pause to the
            // options list. When the key is absent, all three are shown if options are enabled.
            if ((menuMask = this.lookupValue(5009)) == -1) {
                menuMask = this.optionsEnabled ? 7 : 0;
            }

            if (menuMask == 0) {
                this.optionsEnabled = false;
            }

            this.newCommand = new Command(this.getString(31), Command.SCREEN, 0);
            this.continueCommand = new Command(this.getString(0), Command.SCREEN, 0);
            this.helpCommand = new Command(this.getString(2), Command.SCREEN, 1);
            this.optionsCommand = new Command(this.getString(19), Command.SCREEN, 2);
            this.scoresCommand = new Command(this.getString(1), Command.SCREEN, 5);
            this.aboutCommand = new Command(this.getString(10), Command.SCREEN, 6);
            this.quitCommand = new Command(this.getString(9), Command.SCREEN, 7);
            this.backCommand = new Command(this.getString(35), Command.OK, 0);
            this.returnCommand = new Command(this.getString(12), Command.BACK, 0);
            this.helpForm = new Form(this.getString(2));
            this.helpForm.append(this.getString(200));
            this.helpForm.setCommandListener(this);
            this.helpForm.addCommand(this.returnCommand);
            this.aboutForm = new Form(this.getString(10));
            this.aboutForm.append(this.aboutText);
            String version = this.getAppProperty("MIDlet-Version");
            if (version != null) {
                this.aboutForm.append(version);
            }
            this.aboutForm.setCommandListener(this);
            this.aboutForm.addCommand(this.returnCommand);
            // Each option is an independent checkbox.
            this.optionsList = new List(this.getString(19), List.MULTIPLE);
            // Options get consecutive positions in the order they are added; a mask of 5 puts
            // sound at 0 and auto pause at 1 and leaves vibrationIndex at -1.
            int index = 0;
            if ((menuMask & 1) != 0) {
                this.optionsList.append(this.getString(4), null);
                this.optionsList.setSelectedIndex(index, this.soundEnabled);
                this.soundIndex = index++;
            }

            if ((menuMask & 2) != 0) {
                this.optionsList.append(this.getString(6), null);
                this.optionsList.setSelectedIndex(index, this.vibrationEnabled);
                this.vibrationIndex = index++;
            }

            if ((menuMask & 4) != 0) {
                this.optionsList.append(this.getString(8), null);
                this.optionsList.setSelectedIndex(index, this.autoPause);
                this.autoPauseIndex = index++;
            }

            // The array is created with empty slots; showMainMenu later reads a label from each
            // slot.
            this.dynamicCommands = new Command[this.extraCommandCount];
            this.onTick(0);
            this.optionsList.setCommandListener(this);
            this.optionsList.addCommand(this.returnCommand);
            this.showScreen(7);
        } else if (this.newCommand != null) {
            // The UI exists only once the access check has passed; after a refusal a resume
            // leaves its notice up. A resume clears previousState, so a game screen is shown
            // again rather than treated as already current.
            this.previousState = -1;
            this.showScreen(this.currentState);
        }

    }

    /**
     * previousState is recorded before the switch, so case 2 can skip resetting the canvas when
     * the game is already showing.
     */
    public void showScreen(int state) {
        this.previousState = this.currentState;
        if (this.gameCanvas != null) {
            this.gameCanvas.pauseGame();
        }

        // Clearing the key mask stops keys held on the previous screen from carrying over.
        this.gameCanvas.keyMask = 0L;
        switch(state) {
            case 1:
                this.display.setCurrent(this.gameCanvas);
                // The canvas is set first, and the menu list then replaces it as the current
                // display.
                this.showMainMenu();
                break;
            case 2:
                if (this.previousState != 2) {
                    this.display.setCurrent(this.gameCanvas);
                }

                // The canvas is reset to its start only before the first game; gameStarted then
                // stays true, so the menu offers continue instead of new.
                if (!this.gameStarted) {
                    this.gameCanvas.resetToStart();
                }

                this.gameCanvas.resumeGame();
                this.gameStarted = true;
                break;
            case 3:
                Form scoresForm = new Form(this.getString(1));

                for(int i = 0; i < this.entryCount; ++i) {
                    scoresForm.append(new StringItem("", this.entryNames[i] + " " + this.entryValues[i] + "\n"));
                }

                scoresForm.addCommand(this.returnCommand);
                scoresForm.setCommandListener(this);
                this.display.setCurrent(scoresForm);
                break;
            case 4:
                this.display.setCurrent(this.helpForm);
                break;
            case 5:
                this.display.setCurrent(this.aboutForm);
                break;
            case 6:
                this.display.setCurrent(this.optionsList);
                break;
            // An unknown state changes no display but is still stored as currentState.
            default:
                break;
            case 7:
                this.gameCanvas.firstStart = true;
                this.display.setCurrent(this.gameCanvas);
                this.gameCanvas.resumeGame();
        }

        this.currentState = state;
    }

    /**
     * Rebuilt on each visit, so the new or continue label follows gameStarted and the entries
     * follow the enabled flags.
     */
    public void showMainMenu() {
        // Selecting an entry calls commandAction with this list as the displayable.
        this.mainMenu = new List("", List.IMPLICIT);
        if (this.gameStarted) {
            this.mainMenu.append(this.continueCommand.getLabel(), null);
        } else {
            this.mainMenu.append(this.newCommand.getLabel(), null);
        }

        int i;
        for(i = 0; i < this.dynamicCommands.length; ++i) {
            this.mainMenu.append(this.dynamicCommands[i].getLabel(), null);
        }

        this.mainMenu.append(this.helpCommand.getLabel(), null);
        if (this.optionsEnabled) {
            this.mainMenu.append(this.optionsCommand.getLabel(), null);
        }

        if (this.scoresEnabled) {
            this.mainMenu.append(this.scoresCommand.getLabel(), null);
        }

        if (this.aboutEnabled) {
            this.mainMenu.append(this.aboutCommand.getLabel(), null);
        }

        this.mainMenu.append(this.quitCommand.getLabel(), null);
        this.mainMenu.setCommandListener(this);
        this.display.setCurrent(this.mainMenu);
    }

    public void commandAction(Command cmd, Displayable scr) {
        if (cmd == this.returnCommand) {
            if (scr == this.optionsList) {
                // An option missing from the list becomes false instead of keeping its previous
                // value.
                this.setOptions(this.soundIndex != -1 ? this.optionsList.isSelected(this.soundIndex) : false, this.vibrationIndex != -1 ? this.optionsList.isSelected(this.vibrationIndex) : false, this.autoPauseIndex != -1 ? this.optionsList.isSelected(this.autoPauseIndex) : false);
                if (this.autoPauseIndex != -1) {
                    this.gameCanvas.onPauseChanged(this.optionsList.isSelected(this.autoPauseIndex));
                }

                if (!this.soundEnabled) {
                    this.gameCanvas.stopAllSounds();
                }
            }

            // Return and back fall through to onCommand as well, because their displayables are
            // not the main menu, and onCommand passes them to handleCommand.
            this.showScreen(1);
        } else if (cmd == this.backCommand) {
            this.showScreen(1);
        }

        if (scr == this.mainMenu) {
            // Menu entries share the label instances of their commands, so identity comparison is used.
            String label = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            if (label == this.continueCommand.getLabel() || label == this.newCommand.getLabel()) {
                this.showScreen(2);
            }

            if (label == this.helpCommand.getLabel()) {
                this.showScreen(4);
            }

            if (label == this.scoresCommand.getLabel()) {
                this.showScreen(3);
            }

            if (label == this.aboutCommand.getLabel()) {
                this.showScreen(5);
            }

            if (label == this.optionsCommand.getLabel()) {
                this.showScreen(6);
            }

            if (label == this.quitCommand.getLabel()) {
                // Passing false saves the options the same way, because saveOptions always
                // persists.
                this.destroyApp(false);
                this.notifyDestroyed();
                return;
            }
        } else {
            this.onCommand(cmd, scr);
        }

    }

    /**
     * Clears the display before saving, so the save runs with no screen shown.
     */
    public void destroyApp(boolean flag) {
        if (this.gameCanvas != null) {
            this.gameCanvas.pauseGame();
        }

        if (this.getGameCanvas() != null) {
            this.getGameCanvas().pauseGame();
        }

        this.display.setCurrent(null);
        this.saveOptions(flag);
    }

    /**
     * Tells the canvas it is hidden before reporting the paused state to the platform.
     */
    public void pauseApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.hideNotify();
        }

        this.notifyPaused();
    }

    public GameScreen createGameCanvas() {
        // Runs after initSettings has already loaded the archive, so turning preloading off
        // affects only later setResourceSource calls; disabling scores drops that entry from the
        // main menu.
        this.scoresEnabled = false;
        setPreload(false);
        this.aboutText = "\n(c) 2003\nSample Soft GmbH\nwww.samplesoft.example\n\nStory Publisher Ltd\nwww.story-publisher.example\n\nVersion: ";
        return new GameScreen(this);
    }

    static {
        // preloadEnabled starts true, so the first setResourceSource, from initSettings, reads the
        // archive into memory; the random state is seeded from the clock.
        System.gc();
        preloadEnabled = true;
        randomState = System.currentTimeMillis();
    }
}
