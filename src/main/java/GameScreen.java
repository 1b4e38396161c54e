/*
 * Runs a small adventure engine on one canvas: it loads layout values and bytecode blocks, moves a
 * mode-driven state machine forward each frame, draws the scene, the description box and pop-up
 * lists, and interprets scripts that fill those lists. The constructor reads the soft-key codes.
 * The first startThread call runs a loading thread that shows the splash and calls loadGameData,
 * and later calls start the frame loop. Key presses become a bit mask in keyPressed, then an
 * inputCode in handleKeys, which the mode switch in updateFrame consumes; paintScreen reads the
 * redraw flags those steps set. lookupAndSelect and loadBlock pick the bytecode block for a room
 * or item, runScript executes its labels on a byte stack, and most state lives in shared fields,
 * including the loop counter loopIndex that many methods reuse.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable {
    Vector loadedNames = new Vector();
    /**
     * playSoundLooped reads the player at the same index where soundIds holds the id, so both
     * vectors get their entries in the same call.
     */
    Vector players = new Vector();                 // Player holders of sound
    Vector soundIds = new Vector();                // Sound ID list
    Vector soundTypes = new Vector();              // Sound Type list
    Hashtable soundTable = new Hashtable();
    public MainMidlet midlet;
    public boolean needsRepaint = true;
    public Thread gameThread = null;               // Main loop thread
    /**
     * At 0, gameLoop sleeps only its 5 ms minimum after every frame.
     */
    int frameDelay = 0;                            // Delay between frames (ms)
    public boolean altKeys = false;
    public byte[] introData;
    /**
     * While true, gameLoop runs updateFrame only after paint has set needsRepaint again, so
     * updates wait for a paint. When false, updateFrame runs on every pass.
     */
    public boolean dropFrames = true;
    /**
     * Filled by initialize from lookup keys 5000 and 5001, and compared with raw key codes before
     * any game-action mapping.
     */
    public int[] softKeyCodes = new int[2];        // Soft key codes (left/right)
    /**
     * Bits 0 to 9 are keys 0 to 9, 1024 is star, 2048 is pound, and 0x4000 and 0x8000 are the soft
     * keys. With altKeys set, directions and fire use bits 0x400000 to 0x4000000 instead of the
     * digit bits.
     */
    public long keyMask;                           // Pressed keys flags
    Thread loadingThread = null;
    /**
     * At 0 no bar is drawn and the left soft key may switch screens. At 100, drawLoadingScreen
     * covers the bar with barImage.
     */
    public int loadStep = 1;                       // Loading progress bar step - from 0-100%
    Image splashImage = null;                      // Splash screen image
    public boolean firstStart = true;              // The first startup flag
    public int barColor = 0;                       // Loading bar progress color
    int barX = 1;                                  // The loading bar X position
    /**
     * Computed from the canvas size when the field initialisers run at construction, and not
     * updated later.
     */
    int barY = getHeight() - 6;                    // The loading bar Y position
    int barWidth = getWidth() - 2;                 // The loading bar width
    int barHeight = 5;                             // The loading bar height
    int barFrameColor = 0;                         // The loading bar frame color
    boolean idleFlag = false;
    boolean splashShown = false;                   // Flag indication that splash screen was shown
    public boolean needsReset = true;
    /**
     * Set by hideNotify only when the game is in state 2, so showNotify resumes only a game that
     * hiding paused.
     */
    private boolean pausedByHide;
    /**
     * Copy of the loading background under the bar, made in loadSplashImage, so the bar area can
     * be restored in one draw.
     */
    Image barImage;
    /**
     * Holds only the current bank; loadBlock replaces it when a block in another bank is selected.
     */
    public byte[] scriptData;                      // Byte array for script data
    short menuPage;
    short variableCount;
    short menuX;
    short menuY;
    short prevItem = -1;
    short defaultY;
    short itemStartY;
    short itemX = 3;
    short popupY;
    short wrapWidth;
    short optionWrapWidth;
    short portraitX;
    short portraitY;
    short iconX;
    short iconY;
    short textAreaY;
    short boxX;
    short boxY;
    short boxW;
    short boxH;
    short textX;
    short singleLineY;
    short listY;
    short titleY;
    short titleH;
    short screenW;                                 // Game screen width
    short screenH;                                 // Game screen height
    short menuBarY;
    short menuBarH;
    short panelY;
    /**
     * Read cursor for the header and the label tables, separate from scriptPc. After loadBlock it
     * points just past the label table, which is the block base.
     */
    public short scriptPos;
    /**
     * Packed block references, one per room. The low 14 bits are the offset, and the bank is in
     * bits 14-15 or flagged by bit 16 or bit 20.
     */
    public int[] roomBlocks;
    public int[] itemBlocks;
    public int[] optionWidths;
    public short[] columnX;                        // X coordinates of layout columns
    int popupW;
    /**
     * Shared counter for many loops here. A method that loops on it must not call, inside that
     * loop, another method that resets it.
     */
    int loopIndex;
    /**
     * Holds the verb row chosen in mode 17 so mode 20 can highlight it; loadBlock also uses it as
     * its label loop counter.
     */
    int savedSelection;
    int highlightIndex;
    int highlightMode;
    int popupX;
    /**
     * Packed reference of the block to load, set by lookupAndSelect from roomBlocks or itemBlocks.
     */
    int blockRef;
    byte drawIndex;
    byte visibleRows;
    /**
     * Index into actionArgs that receives the chosen option text in mode 6, or -1 for none.
     */
    byte pendingSlot = -1;
    /**
     * Index of the timer being checked or fired; fireTimer sets it back to -1.
     */
    byte timerSlot = -1;
    /**
     * Set by handleKeys: 2 is up, 93 down, 90 left, 91 right, 94 fire or the right soft key, and 3
     * is key 3. 0 means nothing is pending.
     */
    byte inputCode;
    /**
     * Remembers the last code, so empty columns are skipped leftward after a 90 and rightward
     * otherwise.
     */
    byte prevInput;
    byte optionCount;
    byte textLineCount;
    byte panelXOffset;
    byte panelYOffset;
    byte iconSize;
    byte pageSize;
    byte textAlign;
    byte lineHeight;
    byte rowHeight;
    byte scriptLabelCount;
    byte formatVersion;
    byte maxCharsPerLine;
    byte singleMode;
    byte labelIndent;
    byte labelBaseline;
    byte useEmbeddedData;
    byte menuTextY;
    byte fontSize;
    /**
     * Index of the first option row shown when a list is longer than pageSize.
     */
    byte scrollTop;
    /**
     * Random offset added to the scene while a shake lasts; paintScreen sets both offsets back to
     * 0 when it ends.
     */
    byte shakeY;
    byte shakeX;
    byte shownSpriteCount;
    byte arrowOffset;
    /**
     * Count of sprite slots filled through addSprite. The update and draw loops visit slots 0 up
     * to this count, so those slots must hold sprites.
     */
    byte activeSpriteCount;
    byte itemsInBlock;
    /**
     * startRoom through savedVariableCount come from the first four bytes of bank 0.
     */
    public byte startRoom;
    public byte roomCount;
    public byte itemCount;
    public byte savedVariableCount;
    /**
     * Bank whose data is in scriptData. Its initial 0 matches the bank 0 data that loadGameData
     * loads.
     */
    public byte currentBank;
    /**
     * State of the turn machine; updateFrame, handleKeys and paintScreen each branch on it.
     */
    public byte mode;
    /**
     * Mode to go back to after a step. For example, 28 keeps a finished dialogue on screen after a
     * script.
     */
    public byte returnMode;
    public byte optionTotal;
    /**
     * Highlighted row of the open list, from 0 to optionTotal - 1.
     */
    public byte selectedIndex;
    /**
     * Column 0 to 5, matching the lists in case 14: look, use, take, walk, talk and inventory
     * texts.
     */
    public byte selectedSlot;
    /**
     * setCommand sets it to 1 so that mode 32 starts the dialogue in commandBuffer; mode 10 clears
     * it when the dialogue ends.
     */
    public byte inputLocked;
    /**
     * Sprite slot whose animation mode 33 waits for, or -1. Timers do not fire while it is set.
     */
    public byte activeSpriteIndex = -1;
    long frameTimeMs;
    long lastTimeMs;
    boolean firstFrame = true;
    /**
     * True once showPage has shown the last line of pagedOptions.
     */
    boolean atEnd;
    /**
     * While true, paintScreen leaves out the dialogue lines and the status text.
     */
    boolean showDescription;
    boolean waitingInput;
    /**
     * Set when a column list changes, so runAction measures the column widths again once the
     * script returns.
     */
    boolean dirtyFlag;
    boolean needsRedraw;
    /**
     * Partial-redraw hints. requestTextRedraw and requestSceneRedraw never leave both set, and
     * paintScreen clears both after each full paint.
     */
    boolean textOnly;
    boolean sceneOnly;
    /**
     * Makes the next paint draw a small loading caption in the top bar, then clears itself.
     */
    boolean loadingFlag;
    boolean shakeFlag;
    boolean drawnFlag;
    /**
     * Forces paintScreen to redraw the whole canvas instead of a clipped region.
     */
    boolean fullRedraw;
    /**
     * Script label run after a list choice. "inv" opens the verb pop-up instead, and "" returns to
     * mode 2.
     */
    String pendingAction;
    String statusText;                             // Text of status bar
    /**
     * Wrapped description lines drawn in the text box; unused rows hold "".
     */
    String[] textLines;
    /**
     * Strings 201 to 207. Entry 0 is the status shown at the end of a dialogue, and entries 1 to 6
     * name the six columns.
     */
    String[] menuLabels = new String[7];
    public String[] itemNames;
    public String[] scriptLabels;
    public String[] roomNames;
    /**
     * Lines of the current dialogue page, optionCount of them.
     */
    StringBuffer[] optionBuffers;
    /**
     * Rows of the list that is open, up to 20; optionTotal says how many are valid.
     */
    public StringBuffer[] optionTexts = new StringBuffer[20];
    /**
     * All wrapped lines of the current dialogue. The mode 29 prompt also puts its text here.
     */
    Vector pagedOptions;
    Vector wrappedLines;
    /**
     * Candidates for the second object in mode 20.
     */
    Vector inventoryItems;
    public Image frameImage;
    public Image portraitImage;
    Image arrowImage;
    Image cursorImage;
    Font textFont;
    /**
     * Strings 214 to 217, which are the rows of the verb pop-up.
     */
    String[] inventoryVerbs;
    /**
     * Width of the pop-up being drawn: the text width plus 2 pixels.
     */
    int popupWidth;
    /**
     * Width of the widest row in optionTexts, from measureOptions(false).
     */
    int maxOptionWidth;
    /**
     * loadGameData derives boxColor and highlightColor from this value.
     */
    int backgroundColor;                           // Background color
    int boxColor;                                  // Box background color
    int highlightColor;                            // Highlight background color
    /**
     * Four animated sprite slots filled by addSprite. spriteStates holds each slot's last state,
     * set to -1 by resetTurnState so that the first update forces a redraw.
     */
    Sprite[] sprites = new Sprite[4];
    int[] spriteStates = new int[4];
    boolean[] spriteHidden = new boolean[4];
    boolean[] spriteLoops = new boolean[4];
    /**
     * Working state of wrapText, kept in fields between its loops.
     */
    int textLength;
    int textPos;
    int breakIndex;
    int lineWidth;
    int lineStart;
    int charsPerLine;
    /**
     * Line lengths just after each space or hyphen in the line being built, newest last; at most
     * 20 are recorded per line.
     */
    int[] breakPositions = new int[20];
    char currentChar;                              // Current character
    StringBuffer lineBuf = new StringBuffer();     // Line text buffer
    boolean lineBreakable;
    /**
     * Entry 2 holds the first chosen object and entry 3 the second; script opcodes 219 and 220
     * read them.
     */
    public String[] actionArgs;
    /**
     * Program counter into scriptData. It is kept across calls, so a suspended script resumes
     * where it stopped.
     */
    int scriptPc;
    /**
     * Index of the top byte of stack. Pushes pre-increment it, so starting from 0 the first push
     * lands at index 1.
     */
    int stackTop;
    /**
     * 0 or 1, choosing which entry of argPositions is the base for labels and jumps.
     */
    int argSlot;
    /**
     * Byte stack of 4096 entries. Every value is its payload bytes with its type byte on top.
     */
    byte[] stack;
    /**
     * Scratch values reset at the start of each runScript call. Opcode 10 stores into accumulator
     * and opcode 9 pushes it back.
     */
    ScriptValue accumulator = new ScriptValue();
    ScriptValue opA = new ScriptValue();
    ScriptValue opB = new ScriptValue();
    ScriptValue result = new ScriptValue();
    /**
     * Column lists of 15 entries each, kept sorted by insertSorted; optionCounts gives how many
     * entries are used.
     */
    public StringBuffer[] lookTexts = new StringBuffer[15];
    public StringBuffer[] useTexts = new StringBuffer[15];
    public StringBuffer[] walkTexts = new StringBuffer[15];
    public StringBuffer[] takeTexts = new StringBuffer[15];
    public StringBuffer[] talkTexts = new StringBuffer[15];
    /**
     * Inventory list with 20 entries. Its count in optionCounts[5] survives resetTurnState.
     */
    public StringBuffer[] inventoryTexts = new StringBuffer[20];
    /**
     * Used entries per column list, indexed like selectedSlot.
     */
    public byte[] optionCounts = new byte[6];
    /**
     * Text shown as the description after a script. setActionText replaces the object rather than
     * its contents.
     */
    public StringBuffer actionBuffer = new StringBuffer();
    /**
     * Dialogue text set by setCommand and shown when mode 12 runs.
     */
    public StringBuffer commandBuffer = new StringBuffer();
    /**
     * savedVariableCount bytes for the variables, followed by the room index.
     */
    byte[] saveBytes;
    /**
     * Save slot text. When it is null in mode 22, no continue prompt is shown.
     */
    public String saveData;
    StringBuffer inventoryJoined = new StringBuffer();
    String savedInventory;
    public StringBuffer inputBuffer = new StringBuffer();
    /**
     * Script variables, variableCount of them, addressed by one unsigned byte.
     */
    ScriptValue[] variables;
    /**
     * Six timer slots, each with a handler label, a duration in seconds where 0 means free, and a
     * start time. timerCount is one past the highest slot in use.
     */
    public byte[] timerSeconds = new byte[6];
    public long[] timerStartMs = new long[6];
    public String[] timerNames = new String[6];
    public byte timerCount;
    /**
     * Set by opcode 212; mode 2 then switches to mode 24.
     */
    public boolean pauseRequested;
    /**
     * True while runScript is in its loop or suspended. Mode 2 then resumes the script with
     * runAction("a") instead of showing the columns.
     */
    public boolean scriptRunning;
    /**
     * Number of named images defined by defineSprite, at most 9; resetTurnState sets it to 0.
     */
    public byte spriteCount;
    int tmpIndex;
    /**
     * Scratch for parseHex; removeOption also reuses hexValue as a loop counter.
     */
    int digitValue;
    int hexValue;
    /**
     * Shake length in milliseconds.
     */
    int shakeDuration;
    StringBuffer tokenBuf = new StringBuffer();
    /**
     * Set by insertSorted when the text is already listed.
     */
    boolean matchFound;
    /**
     * Set by runScript when the label was found or no label was given.
     */
    boolean jumpFound;
    /**
     * Set by startTimer, so opcode 21 skips its save for that script.
     */
    boolean timerChanged;
    long shakeStartMs;
    /**
     * Up to 9 named images with offsets from the portrait panel, drawn while spriteVisible is
     * true.
     */
    public String[] spriteNames = new String[9];
    public Image[] spriteImages = new Image[9];
    public short[] spriteOffsetX;
    public short[] spriteOffsetY;
    public boolean[] spriteVisible = new boolean[9];
    /**
     * Label table of the current block as loadBlock read it: a name and an offset from the block
     * base, at most 10 entries.
     */
    public String[] labelNames = new String[10];
    public short[] labelOffsets = new short[10];
    public byte labelCount;
    /**
     * Entry 0 is the last room name and entry 1 the last item name given to lookupAndSelect.
     */
    public String[] lastArgs = new String[2];
    /**
     * Block base per kind, 0 for a room and 1 for an item, taken from scriptPos after loadBlock.
     */
    public int[] argPositions = new int[2];
    /**
     * Index in roomNames of the last room looked up; saveState writes it as the last save byte.
     */
    public byte currentRoomIndex;

    public void setGameState(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Setting needsRepaint here lets gameLoop run the next updateFrame when dropFrames is on.
     */
    public void paint(Graphics g) {
        paintScreen(g);
        needsRepaint = true;
    }

    /**
     * Plays the sound once, without looping.
     */
    public void playSound(int sid) {
        playSoundLooped(sid, false);
    }

    /**
     * Plays one sound at a time, since all players are stopped first. A sound's player is created
     * on first use and reused afterwards, and the loop setting is applied only at creation. The
     * files tried are "/_XX.mid", then "/_XX.txt" as iMelody, and otherwise a WAV through the
     * resource locator, where XX is the upper-case hex id: 160 gives "/_A0.mid". Failures are
     * ignored, and nothing plays while soundEnabled is off.
     */
    public void playSoundLooped(int sid, boolean loop) {
        if (!this.midlet.soundEnabled) {
            return;
        }
        stopAllSounds();

        if (soundIds.indexOf(new Integer(sid)) > -1) {
            try {
                Player player = (Player) players.elementAt(soundIds.indexOf(new Integer(sid)));
                if (player != null) {
                    player.start();
                }
            } catch (Exception ex) {
            }
        } else {
            // Type 3 is MIDI, 5 is iMelody and 4 is the WAV fallback, which is chosen without
            // checking that the WAV resource exists.
            String midiPath = "/_" + Integer.toHexString(sid).toUpperCase() + ".mid";
            InputStream is = getClass().getResourceAsStream(midiPath);
            int type;
            if (is != null) {
                type = 3;
            } else {
                String imelodyPath = "/_" + Integer.toHexString(sid).toUpperCase() + ".txt";
                is = getClass().getResourceAsStream(imelodyPath);
                if (is != null) {
                    type = 5;
                } else {
                    type = 4;
                }
            }
            // The id is recorded before the player is built, so later calls for it take the reuse
            // branch.
            soundIds.addElement(new Integer(sid));
            soundTypes.addElement(new Integer(type));
            if (type == 3) {
                try {
                    Player player = Manager.createPlayer(is, "audio/midi");
                    players.addElement(player);
                    // A loop count of -1 makes the player repeat until it is stopped.
                    player.setLoopCount(loop ? -1 : 1);
                    // realize and prefetch run before start, so starting does not also have to
                    // acquire the media.
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception ex) {
                }
            } else if (type == 4) {
                try {
                    // The WAV is opened by locator rather than by stream, with its format given in
                    // the query string.
                    Player player = Manager.createPlayer("resource://audio/_" + Integer.toHexString(sid).toUpperCase()
                            + ".wav?encoding=pcm&rate=8000&bits=16&channels=1");
                    players.addElement(player);
                    player.setLoopCount(loop ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception ex) {
                }
            } else if (type == 5) {
                try {
                    Player player = Manager.createPlayer(is, "audio/imelody");
                    players.addElement(player);
                    player.setLoopCount(loop ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stops each created player. Any exception ends the pass and is ignored.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < players.size(); ++i) {
                ((Player) players.elementAt(i)).stop();
            }
        } catch (Exception ex) {
        }
    }

    public void vibrate(long milliseconds) {
        // The duration is narrowed to int for Display.vibrate.
        midlet.display.vibrate((int) milliseconds);
    }

    public void onPauseChanged(boolean paused) {
    }

    public void initialize(MainMidlet midlet) {
        setGameState(midlet);
        // Resource 5 is read into introData here.
        introData = MainMidlet.getResourceBytes(5);
        for (int i = 0; i < 2; ++i) {
            softKeyCodes[i] = midlet.lookupValue(5000 + i);
            // Lookup values arrive as unsigned 16-bit numbers and are folded to signed, since key
            // codes may be negative: 65534 becomes -2.
            if (softKeyCodes[i] > 32767) {
                softKeyCodes[i] -= 65536;
            }
        }
    }

    public void gameLoop() {
        long lastTime = System.currentTimeMillis();
        long minDelay = 5L;
        // The loop ends as soon as stopThread clears gameThread or startThread replaces it with a
        // new thread.
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            // With dropFrames on, updateFrame runs only when a paint happened since the last
            // update, and elapsed still covers the whole gap.
            if (needsRepaint || !dropFrames) {
                updateFrame(elapsed);
            }
            needsRepaint = false;
            // serviceRepaints blocks until the paint has run, so painting and updating alternate
            // on one thread.
            repaint();
            serviceRepaints();
            try {
                // Sleeps for what is left of frameDelay after this frame's work, but at least 5
                // ms; with frameDelay 0 the sleep is always 5 ms.
                Thread.sleep(Math.max(minDelay, frameDelay - (System.currentTimeMillis() - now)));
            } catch (Exception ex) {
                System.out.println("ERRIR: " + ex);
            }
        }
    }

    /**
     * Sets the bit for the pressed key and passes the whole accumulated mask to handleKeys.
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;
        if (keyCode == softKeyCodes[0]) {
            keyMask |= 0x4000L;
        } else if (keyCode == softKeyCodes[1]) {
            keyMask |= 0x8000L;
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyMask |= 1L;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyMask |= 2L;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyMask |= 4L;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyMask |= 8L;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyMask |= 16L;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyMask |= 32L;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyMask |= 64L;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyMask |= 128L;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyMask |= 256L;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyMask |= 512L;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyMask |= 2048L;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyMask |= 1024L;
        } else {
            // getGameAction is consulted only for keys that are not digits, star, pound or soft
            // keys. An exception leaves gameAction at 0, which matches no branch.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ignored) {
            }
            // Without altKeys, the directions and fire share the bits of keys 4, 6, 2, 8 and 5, so
            // handleKeys treats them alike.
            if (gameAction == Canvas.LEFT) {
                if (altKeys) {
                    keyMask |= 0x400000L;
                } else {
                    keyMask |= 0x10L;
                }
            } else if (gameAction == Canvas.RIGHT) {
                if (altKeys) {
                    keyMask |= 0x800000L;
                } else {
                    keyMask |= 0x40L;
                }
            } else if (gameAction == Canvas.UP) {
                if (altKeys) {
                    keyMask |= 0x1000000L;
                } else {
                    keyMask |= 4L;
                }
            } else if (gameAction == Canvas.DOWN) {
                if (altKeys) {
                    keyMask |= 0x2000000L;
                } else {
                    keyMask |= 256L;
                }
            } else if (gameAction == Canvas.FIRE) {
                if (altKeys) {
                    keyMask |= 0x4000000L;
                } else {
                    keyMask |= 32L;
                }
            }
        }
        // A key that sets no bit leaves the mask at 0, and handleKeys is skipped.
        if (keyMask != 0L) {
            handleKeys(keyMask);
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears every held bit.
        this.keyMask = 0L;
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        if (gameAction == Canvas.LEFT) {
            if (altKeys) {
                keyMask &= ~0x400000L;
            } else {
                keyMask &= ~0x10L;
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (altKeys) {
                keyMask &= ~0x800000L;
            } else {
                keyMask &= ~0x40L;
            }
        } else if (gameAction == Canvas.UP) {
            if (altKeys) {
                keyMask &= ~0x1000000L;
            } else {
                keyMask &= ~4L;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (altKeys) {
                keyMask &= ~0x2000000L;
            } else {
                keyMask &= ~256L;
            }
        } else if (gameAction == Canvas.FIRE) {
            if (altKeys) {
                keyMask &= ~0x4000000L;
            } else {
                keyMask &= ~32L;
            }
        }
        if (keyCode == Canvas.KEY_NUM0) {
            keyMask &= ~1L;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyMask &= ~2L;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyMask &= ~4L;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyMask &= ~8L;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyMask &= ~16L;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyMask &= ~32L;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyMask &= ~64L;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyMask &= ~128L;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyMask &= ~256L;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyMask &= ~512L;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyMask &= ~2048L;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyMask &= ~1024L;
        } else if (keyCode == this.softKeyCodes[0]) {
            keyMask &= ~16384L;
        } else if (keyCode == this.softKeyCodes[1]) {
            keyMask &= ~32768L;
        }

        // Each release goes through onKeyMask, which clears inputCode.
        onKeyMask(keyMask);
    }

    public void attachState(MainMidlet midlet) {
        this.initialize(midlet);
    }

    public void handleMenuKey(long keyMask) {
        // Bit 16384 is the left soft key. It switches to screen 1 only when no loading bar is
        // showing, and the mask is cleared so the held bit does not act again.
        if ((keyMask & 16384L) > 0L) {
            if (loadStep == 0) {
                this.midlet.showScreen(1);
            }
            this.keyMask = 0L;
        }
    }

    public void handleLoadingScreenKey(long keyMask) {
        // Acts only when the previous state was 7.
        if (midlet.previousState == 7) {
            needsReset = true;
            if (loadStep == 0) {
                this.midlet.showScreen(1);
            }
            this.keyMask = 0L;
        }
    }

    public void startThread() {
        // The first call runs the loading work on its own thread, and every later call starts a
        // new game-loop thread; run tells the two apart by thread identity.
        if (firstStart) {
            firstStart = false;
            loadingThread = new Thread(this);
            loadingThread.start();
        } else {
            loadingThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void stopThread() {
        // No thread is interrupted. gameLoop notices on its next check, and the loading thread
        // runs on to its end.
        gameThread = null;
        loadingThread = null;
    }

    public void showNotify() {
        // The host need not keep the canvas's pixels while another screen is shown, so the next
        // paint draws the whole canvas once.
        fullRedraw = true;
        needsRedraw = true;
        sceneOnly = false;
        textOnly = false;
        // Resumes only when hiding paused the game while it was in state 2.
        if (pausedByHide && midlet.currentState == 2) {
            resumeGame();
            pausedByHide = false;
        }
    }

    public void hideNotify() {
        // Only state 2 is paused, and pausedByHide records it for showNotify.
        if (midlet.currentState == 2) {
            pausedByHide = true;
            pauseGame();
        }
    }

    /**
     * A thread's role is chosen by comparing it with loadingThread and gameThread. The game thread
     * releases the loading images before it starts looping.
     */
    public void run() {
        Thread current = Thread.currentThread();
        if (current == loadingThread) {
            loadSplashImage();
        } else if (current == gameThread) {
            // The loading images are dropped and collected before the loop starts.
            splashImage = null;
            barImage = null;
            System.gc();
            gameLoop();
        }
    }

    /**
     * Shows image 0 for 2 seconds once, then loads image 2 as the loading background. Game data is
     * loaded only once, guarded by gameDataLoaded. Exceptions during the splash are ignored so that
     * loading still proceeds.
     */
    public void loadSplashImage() {
        try {
            if (!splashShown) {
                splashImage = midlet.loadImage(0);
                if (splashImage != null) {
                    repaint();
                    // The 2-second sleep keeps image 0 on screen; drawLoadingScreen drops
                    // splashImage after drawing it once.
                    Thread.sleep(2000L);
                }
                splashShown = true;
            }
        } catch (Exception ignored) {
        }

        splashImage = midlet.loadImage(2);
        // Draws the background offset by minus the bar position, so the small image holds exactly
        // the pixels under the bar.
        barImage = Image.createImage(barWidth, barHeight);
        barImage.getGraphics().drawImage(splashImage, -barX, -barY, Graphics.TOP | Graphics.LEFT);
        repaint();
        // gameDataLoaded keeps a second loading thread from building the data again.
        if (!midlet.gameDataLoaded) {
            loadGameData();
            midlet.gameDataLoaded = true;
        }
    }

    public void setLoadProgress(int step) {
        this.loadStep = step;
        // repaint followed by serviceRepaints draws the new bar step before loading goes on, and
        // the 10 ms sleep gives the display time to show it.
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }

    public void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Draws only in state 7; other non-game states leave the canvas as it was, apart from the
        // full clip set above.
        if (midlet.currentState == 7) {
            if (splashImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // The splash is drawn once and released. Later paints draw only the bar over what
                // the canvas already shows.
                splashImage = null;
            }

            // At 100 the saved background strip is drawn over the bar, which erases it.
            if (loadStep == 100) {
                if (barImage != null) {
                    g.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (loadStep > 0) {
                g.setColor(barColor);
                // The fill grows with loadStep - 1: with barWidth 174, step 60 gives 59 * 174 /
                // 100 = 102 pixels.
                g.fillRect(barX, barY, (loadStep - 1) * barWidth / 100, barHeight);
                g.setColor(barFrameColor);
                // The frame is drawn one pixel smaller than the bar, so it stays inside barWidth
                // by barHeight.
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }

    public void vibrateIfEnabled(long milliseconds) {
        if (midlet.vibrationEnabled) {
            vibrate(milliseconds);
        }
    }

    public void playSoundIfEnabled(int sid) {
        if (midlet.soundEnabled) {
            playSound(sid);
        }
    }

    /**
     * Construction only stores the midlet and reads the intro bytes and soft keys; game data waits
     * for the loading thread.
     */
    public GameScreen(MainMidlet midlet) {
        this.attachState(midlet);
    }

    public void loadGameData() {
        // Progress steps 0, 10, 20, 30, 40, 60, 80 and 100 are shown while this method runs, and a
        // final 0 hides the bar.
        this.setLoadProgress(0);
        cursorImage = midlet.loadImage(62);
        optionWidths = new int[6];
        screenW = (short) getWidth();
        screenH = (short) getHeight();
        statusText = "";
        columnX = new short[6];
        this.setLoadProgress(10);

        // Layout positions and sizes come from lookup keys 6000 to 6048. Byte fields keep only the
        // low 8 bits of their value.
        portraitX = (short) midlet.lookupValue(6021);
        portraitY = (short) midlet.lookupValue(6022);
        panelXOffset = (byte) midlet.lookupValue(6000);
        panelYOffset = (byte) midlet.lookupValue(6001);
        itemX = (short) midlet.lookupValue(6006);
        itemStartY = (short) midlet.lookupValue(6007);
        iconX = (short) midlet.lookupValue(6023);
        iconY = (short) midlet.lookupValue(6024);
        iconSize = (byte) midlet.lookupValue(6015);
        boxX = (short) midlet.lookupValue(6002);
        boxY = (short) midlet.lookupValue(6003);
        boxH = (short) midlet.lookupValue(6004);
        boxW = (short) midlet.lookupValue(6005);
        textX = (short) midlet.lookupValue(6017);
        singleLineY = (short) midlet.lookupValue(6018);
        listY = (short) midlet.lookupValue(6019);
        textAlign = (byte) midlet.lookupValue(6020);
        textAreaY = (short) midlet.lookupValue(6014);
        titleY = (short) midlet.lookupValue(6026);
        titleH = (short) midlet.lookupValue(6027);
        defaultY = (short) midlet.lookupValue(6028);
        popupY = (short) midlet.lookupValue(6029);
        rowHeight = (byte) midlet.lookupValue(6016);
        pageSize = (byte) midlet.lookupValue(6030);
        backgroundColor = 16770980;
        scriptLabelCount = (byte) midlet.lookupValue(6032);
        formatVersion = (byte) midlet.lookupValue(6033);
        menuBarY = (short) midlet.lookupValue(6034);
        menuBarH = (short) midlet.lookupValue(6035);
        maxCharsPerLine = (byte) midlet.lookupValue(6036);
        singleMode = (byte) midlet.lookupValue(6037);
        labelIndent = (byte) midlet.lookupValue(6038);
        labelBaseline = (byte) midlet.lookupValue(6039);
        useEmbeddedData = (byte) midlet.lookupValue(6040);
        menuTextY = (byte) midlet.lookupValue(6041);
        panelY = (short) midlet.lookupValue(6042);
        fontSize = (byte) midlet.lookupValue(6043);
        arrowOffset = (byte) midlet.lookupValue(6048);
        int columnStart = midlet.lookupValue(6013);
        int columnSpacing = midlet.lookupValue(6025);
        // Both colors are the background darkened by a fixed step per channel: 0xFFE7A4 minus
        // 0x202020 gives 0xDFC784, and minus 0x404040 gives 0xBFA764.
        boxColor = backgroundColor - 2105376;
        highlightColor = backgroundColor - 4210752;
        inventoryVerbs = new String[4];
        loopIndex = 0;

        while (loopIndex < 6) {
            // Columns sit at equal spacing: a start of 2 and a spacing of 29 give x positions 2,
            // 31, 60, 89, 118 and 147.
            columnX[loopIndex] = (short) (columnStart + loopIndex * columnSpacing);
            if (loopIndex < 4) {
                inventoryVerbs[loopIndex] = midlet.getString(214 + loopIndex);
            }
            ++loopIndex;
        }
        lineHeight = (byte) midlet.lookupValue(6010);
        wrapWidth = (short) midlet.lookupValue(6011);
        optionWrapWidth = (short) midlet.lookupValue(6012);

        // Bank 0 comes from resource 48 when data is embedded, and from "/_30.raw" otherwise;
        // loadBlock follows the same numbering for the other banks.
        if (useEmbeddedData != 0) {
            scriptData = MainMidlet.getResourceBytes(48);
        } else {
            scriptData = MainMidlet.readResourceBytes(this, "/_30.raw");
        }

        this.setLoadProgress(20);
        optionCount = (byte) midlet.lookupValue(6008);
        textLineCount = (byte) midlet.lookupValue(6009);
        arrowImage = midlet.loadImage(63);
        // fontSize is passed directly as the size argument, so it must hold one of the Font size
        // constants.
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        inventoryItems = new Vector();
        // The header starts at offset 0 with one byte each for the start room, the room count, the
        // item count and the number of saved variables.
        startRoom = scriptData[scriptPos++];
        roomCount = scriptData[scriptPos++];
        itemCount = scriptData[scriptPos++];
        savedVariableCount = scriptData[scriptPos++];
        // The variable count comes from the lookup table, not from the header.
        variableCount = (short) midlet.lookupValue(6047);
        itemNames = new String[itemCount];
        roomBlocks = new int[roomCount];
        itemBlocks = new int[itemCount];
        scriptLabels = new String[scriptLabelCount];
        roomNames = new String[roomCount];

        loopIndex = 0;
        while (loopIndex < itemCount) {
            // Each item name is a length byte followed by that many bytes, decoded with the
            // platform's default encoding.
            byte length = scriptData[scriptPos++];
            itemNames[loopIndex] = new String(scriptData, scriptPos, length);
            System.out.println(itemNames[loopIndex]);
            scriptPos += length;
            ++loopIndex;
        }

        // Each entry is a 14-bit offset; the top bits select the data bank.
        byte bank = 0;
        loopIndex = 0;
        while (loopIndex < roomCount) {
            // Each reference is two bytes, low byte first.
            roomBlocks[loopIndex] = scriptData[scriptPos++] & 0xff;
            // The bank rises by at most one per entry when the high byte's top two bits differ
            // from it, so entries must be ordered by bank; after bank 4, top bits of 1 mark bank
            // 5. Example: in bank 1, a high byte of 0x81 has top bits 2, so the bank moves to 2
            // and the reference becomes 0x81 followed by the low byte.
            if ((scriptData[scriptPos] >> 6 & 3) != bank && bank < 4) {
                bank++;
            }
            if (bank == 4 && (scriptData[scriptPos] >> 6 & 3) == 1) {
                bank = 5;
            }
            roomBlocks[loopIndex] = roomBlocks[loopIndex] | (scriptData[scriptPos++] & 0xff) << 8;
            // Banks 4 and 5 are recorded as bits 16 and 20 of the entry, which loadBlock tests
            // instead of the top two bits.
            if (bank == 4) {
                roomBlocks[loopIndex] = roomBlocks[loopIndex] | 0x10000;
            }
            if (bank == 5) {
                roomBlocks[loopIndex] = roomBlocks[loopIndex] | 0x100000;
            }
            ++loopIndex;
        }

        // The bank is not reset here, so itemBlocks entries continue the bank sequence left by the
        // roomBlocks entries.
        loopIndex = 0;
        while (loopIndex < itemCount) {
            itemBlocks[loopIndex] = scriptData[scriptPos++] & 0xff;
            if ((scriptData[scriptPos] >> 6 & 3) != bank && bank < 4) {
                bank++;
            }
            if (bank == 4 && (scriptData[scriptPos] >> 6 & 3) == 1) {
                bank = 5;
            }
            itemBlocks[loopIndex] = itemBlocks[loopIndex] | (scriptData[scriptPos++] & 0xff) << 8;
            if (bank == 4) {
                itemBlocks[loopIndex] = itemBlocks[loopIndex] | 0x10000;
            }
            if (bank == 5) {
                itemBlocks[loopIndex] = itemBlocks[loopIndex] | 0x100000;
            }
            ++loopIndex;
        }
        this.setLoadProgress(30);

        // One buffer per dialogue line shown at a time.
        optionBuffers = new StringBuffer[optionCount];
        loopIndex = 0;
        while (loopIndex < optionCount) {
            optionBuffers[loopIndex] = new StringBuffer();
            optionBuffers[loopIndex].setLength(0);
            ++loopIndex;
        }

        this.setLoadProgress(40);

        textLines = new String[textLineCount];
        loopIndex = 0;
        while (loopIndex < textLineCount) {
            textLines[loopIndex] = "";
            ++loopIndex;
        }

        pagedOptions = new Vector();
        wrappedLines = new Vector();
        this.setLoadProgress(60);
        frameImage = midlet.loadImage(57);
        loopIndex = 0;
        while (loopIndex < roomCount) {
            roomNames[loopIndex] = midlet.getString(300 + loopIndex);
            ++loopIndex;
        }

        this.setLoadProgress(80);
        loopIndex = 0;
        while (loopIndex < scriptLabelCount) {
            scriptLabels[loopIndex] = midlet.getString(400 + loopIndex);
            ++loopIndex;
        }

        loopIndex = 0;
        while (loopIndex < 7) {
            menuLabels[loopIndex] = midlet.getString(201 + loopIndex);
            ++loopIndex;
        }

        spriteOffsetX = new short[9];
        spriteOffsetY = new short[9];

        // The script stack is 4096 bytes.
        stack = new byte[4096];

        // One loop allocates the 15-entry column lists, the six counts, and the 20-entry inventory
        // and option lists.
        loopIndex = 0;
        while (loopIndex < 20) {
            if (loopIndex < 15) {
                if (loopIndex < 6) {
                    optionCounts[loopIndex] = 0;
                }
                lookTexts[loopIndex] = new StringBuffer();
                useTexts[loopIndex] = new StringBuffer();
                walkTexts[loopIndex] = new StringBuffer();
                takeTexts[loopIndex] = new StringBuffer();
                talkTexts[loopIndex] = new StringBuffer();
            }

            inventoryTexts[loopIndex] = new StringBuffer();
            optionTexts[loopIndex] = new StringBuffer();
            ++loopIndex;
        }

        variables = new ScriptValue[variableCount];
        loopIndex = 0;
        while (loopIndex < variableCount) {
            variables[loopIndex] = new ScriptValue();
            ++loopIndex;
        }

        actionArgs = new String[4];
        // One byte per saved variable plus the room index, so savedVariableCount must not exceed
        // variableCount.
        saveBytes = new byte[savedVariableCount + 1];
        // Most allocation is done at this point, so a collection is requested before play.
        System.gc();
        this.setLoadProgress(100);
        // Showing 100 erases the bar with barImage, and 0 then stops drawing it.
        this.setLoadProgress(0);
        needsRedraw = true;
    }

    public void resetToStart() {
        // Mode 22 opens the new-game or continue prompt on the next frame.
        mode = 22;
    }

    public void resumeGame() {
        // Starts a new game-loop thread, since firstStart is already false by then.
        this.startThread();
        returnMode = -1;
    }

    public void pauseGame() {
        this.stopThread();
    }

    /**
     * Advances one frame: animates the sprites, fires at most one due timer, then runs the step
     * for the current mode.
     */
    public void updateFrame(long milliseconds) {
        loopIndex = 0;
        while (loopIndex < activeSpriteCount) {
            // A sprite whose state changed forces a redraw; unchanged sprites add nothing to draw.
            if (sprites[loopIndex].isActive() && !spriteHidden[loopIndex]) {
                sprites[loopIndex].update(milliseconds);
                if (sprites[loopIndex].getState() != spriteStates[loopIndex]) {
                    spriteStates[loopIndex] = sprites[loopIndex].getState();
                    needsRedraw = true;
                }
            }
            loopIndex++;
        }

        // Timers run only between turns: nothing locked, not in modes 17, 19 or 20, no sprite
        // waited for and no script suspended.
        if (timerCount > 0 && inputLocked == 0 && mode != 17 && mode != 19 && activeSpriteIndex == -1 && mode != 20 && !scriptRunning) {
            timerSlot = 0;
            while (timerSlot < timerCount) {
                // A slot fires once more than its seconds have passed, so a 3-second timer fires
                // on the first frame after 3000 ms. Only the first due slot fires in a frame.
                if (timerSeconds[timerSlot] != 0 && timerSeconds[timerSlot] * 1000 < System.currentTimeMillis() - timerStartMs[timerSlot]) {
                    fireTimer();
                    break;
                }
                timerSlot++;
            }
        }

        switch (mode) {
            case 2:
                // A suspended script resumes here; "a" is ignored as a label while scriptRunning
                // is set.
                if (scriptRunning) {
                    runAction("a");
                    break;
                }
                if (pauseRequested) {
                    mode = 24;
                    break;
                }
                // Outside a list, the description, scroll and selection are cleared for a fresh
                // turn.
                if (!waitingInput) {
                    showDescription = false;
                    setDescription("");
                    scrollTop = 0;
                    selectedIndex = 0;
                    optionTotal = 0;
                }
                returnMode = 2;
                // Skips empty columns in the direction last pressed. At least one of the six lists
                // must be non-empty, or this loop does not end.
                while (optionCounts[selectedSlot] == 0) {
                    if (prevInput == 90) {
                        if (--selectedSlot < 0) {
                            selectedSlot = 5;
                        }
                        continue;
                    }
                    if (++selectedSlot > 5) {
                        selectedSlot = 0;
                    }
                }
                setStatusText(menuLabels[1 + selectedSlot]);
                mode = 3;
                needsRedraw = true;
                break;
            case 3:
                // Text queued by setInputText or restoreState is entered as a room here.
                if (inputBuffer.length() > 0) {
                    setStatusText(menuLabels[0]);
                    submitInput();
                    needsRedraw = true;
                    break;
                }
                // handleKeys sets waitingInput on fire, and mode 14 then fills the chosen column's
                // list.
                if (waitingInput) {
                    mode = 14;
                }
                break;
            case 5:
                // Fire in an open list moves to mode 6, which applies the choice.
                if (inputCode == 94) {
                    inputCode = 0;
                    mode++;
                }
                break;
            case 6:
                returnMode = mode;
                waitingInput = false;
                // The chosen text also becomes the description while the script runs.
                setDescription(optionTexts[selectedIndex].toString());
                if (pendingAction.equals("inv")) {
                    mode = 19;
                } else if (pendingAction != "") {
                    // The chosen text goes into actionArgs[pendingSlot] before the label runs, so
                    // scripts can read it.
                    if (pendingSlot != -1) {
                        actionArgs[pendingSlot] = optionTexts[selectedIndex].toString();
                        pendingSlot = -1;
                    }
                    runAction(pendingAction);
                } else {
                    mode = 2;
                }
                needsRedraw = true;
                break;
            case 10:
                // Key 3 skips the rest of the dialogue and returns straight to mode 2 by way of
                // mode 0.
                if (inputCode == 3) {
                    atEnd = true;
                    mode = 0;
                }
                // Once the last page is shown, the text stays up in mode 28, with the end-of-text
                // status, until fire is pressed.
                if (atEnd) {
                    commandBuffer.setLength(0);
                    inputCode = 0;
                    inputLocked = 0;
                    if (mode == 0) {
                        mode = 2;
                        break;
                    }
                    setStatusText(menuLabels[0]);
                    requestTextRedraw();
                    needsRedraw = true;
                    returnMode = 28;
                    mode = 28;
                }
                break;
            case 12:
                // startDialogue switches to mode 10 unless the pause screen, mode 24, is up.
                startDialogue(commandBuffer.toString());
                break;
            case 14:
                // Copies the chosen column into optionTexts, sets the label to run and the
                // actionArgs slot, and opens the list in mode 5.
                inputCode = 0;
                mode = 5;
                switch (selectedSlot) {
                    case 0:
                        copyOptions(lookTexts, optionCounts[0]);
                        pendingAction = "on_look";
                        pendingSlot = 2;
                        break;
                    case 1:
                        copyOptions(useTexts, optionCounts[1]);
                        pendingAction = "on_use";
                        pendingSlot = 2;
                        break;
                    case 2:
                        copyOptions(takeTexts, optionCounts[2]);
                        pendingAction = "on_take";
                        pendingSlot = 2;
                        break;
                    case 3:
                        copyOptions(walkTexts, optionCounts[3]);
                        pendingAction = "on_walk";
                        pendingSlot = 2;
                        break;
                    case 4:
                        copyOptions(talkTexts, optionCounts[4]);
                        pendingAction = "on_talk";
                        pendingSlot = 2;
                        break;
                    case 5:
                        copyOptions(inventoryTexts, optionCounts[5]);
                        pendingAction = "inv";
                        pendingSlot = 3;
                        break;
                    default:
                        break;
                }
                needsRedraw = true;
                break;
            case 17:
                // Verb pop-up: fire runs the chosen verb for the item in lastArgs[1].
                if (inputCode == 94) {
                    needsRedraw = true;
                    returnMode = 17;
                    savedSelection = selectedIndex;
                    // The item name is in both argument slots until a target is chosen.
                    actionArgs[3] = lastArgs[1];
                    actionArgs[2] = lastArgs[1];
                    inventoryItems.removeAllElements();
                    // Row 0 runs "inv_look" at once. Rows 1 and 2 list the talk or use texts as
                    // targets, and row 3 lists the other inventory items.
                    switch (selectedIndex) {
                        case 0:
                            pendingAction = "inv_look";
                            runAction(pendingAction);
                            break;
                        case 1:
                        // Rows 1 and 2 fall through into the row 3 code, whose own guard skips the
                        // inventory list, so all three share the copy into optionTexts below.
                        case 2:
                            if (selectedIndex == 1) {
                                pendingAction = "on_talkinv";
                                if (optionCounts[4] >= 0) {
                                    loopIndex = 0;
                                    while (loopIndex < optionCounts[4]) {
                                        inventoryItems.addElement(talkTexts[loopIndex]);
                                        ++loopIndex;
                                    }
                                }
                            }
                            if (selectedIndex == 2) {
                                pendingAction = "on_useinv";
                                if (optionCounts[1] >= 0) {
                                    loopIndex = 0;
                                    while (loopIndex < optionCounts[1]) {
                                        inventoryItems.addElement(useTexts[loopIndex]);
                                        ++loopIndex;
                                    }
                                }
                            }
                        case 3:
                            if (selectedIndex == 3) {
                                pendingAction = "inv_useinv";
                                if (optionCounts[5] >= 0) {
                                    loopIndex = 0;
                                    while (loopIndex < optionCounts[5]) {
                                        // An item is not offered as a target for itself.
                                        if (!inventoryTexts[loopIndex].toString().equals(lastArgs[1])) {
                                            inventoryItems.addElement(inventoryTexts[loopIndex]);
                                        }
                                        ++loopIndex;
                                    }
                                }
                            }
                            // With no candidates, the pop-up stays in mode 17.
                            if (inventoryItems.size() > 0) {
                                optionTotal = 0;
                                while (optionTotal < inventoryItems.size()) {
                                    optionTexts[optionTotal].setLength(0);
                                    optionTexts[optionTotal].append(inventoryItems.elementAt(optionTotal));
                                    ++optionTotal;
                                }
                                measureOptions(false);
                                mode = 20;
                            }
                            break;
                        default:
                            break;
                    }
                    scrollTop = 0;
                    selectedIndex = 0;
                    inputCode = 0;
                    needsRedraw = true;
                }
                break;
            case 19:
                // Prepares the verb pop-up for the chosen inventory item; coming back from the
                // target list skips the block reload.
                waitingInput = false;
                if (returnMode != 20) {
                    lookupAndSelect(inventoryTexts[selectedIndex].toString(), 1);
                }
                optionTotal = 0;
                while (optionTotal < inventoryVerbs.length) {
                    optionTexts[optionTotal].setLength(0);
                    optionTexts[optionTotal].append(inventoryVerbs[optionTotal]);
                    ++optionTotal;
                }
                measureOptions(false);
                mode = 17;
                scrollTop = 0;
                selectedIndex = 0;
                textOnly = false;
                sceneOnly = false;
                needsRedraw = true;
                showDescription = true;
                break;
            case 20:
                // Fire on a target fills actionArgs[2], reloads the matching block and runs the
                // verb label.
                if (inputCode == 94) {
                    loopIndex = 0;
                    while (loopIndex < optionCount) {
                        optionBuffers[loopIndex].setLength(0);
                        ++loopIndex;
                    }
                    pagedOptions.removeAllElements();
                    returnMode = 20;
                    actionArgs[2] = inventoryItems.elementAt(selectedIndex).toString();
                    if (pendingAction.equals("inv_useinv")) {
                        // For combining, the chosen target is itself in itemNames, so its block is
                        // loaded. For the other verbs, the block of kind 0 is reloaded.
                        lookupAndSelect(inventoryItems.elementAt(selectedIndex).toString(), 1);
                    } else {
                        lookupAndSelect(lastArgs[0], 0);
                    }
                    // The label runs only when a second name is set. With "" nothing runs and the
                    // mode stays 20.
                    if (!actionArgs[3].equals("")) {
                        runAction(pendingAction);
                    }
                    needsRedraw = true;
                }
                break;
            case 22:
                needsRedraw = true;
                // With a save present, the player chooses between strings 208 and 209. Without
                // one, the game enters roomNames[startRoom].
                loadSavedState();
                if (saveData != null) {
                    optionTotal = 2;
                    optionTexts[0].setLength(0);
                    optionTexts[1].setLength(0);
                    optionTexts[0].append(midlet.getString(208));
                    optionTexts[1].append(midlet.getString(209));
                    measureOptions(false);
                    selectedIndex = 0;
                    mode = 23;
                } else {
                    inputBuffer.append(roomNames[startRoom]);
                    submitInput();
                }
                needsRedraw = true;
                break;
            case 23:
                // Row 0 restores the save and enters its room. Row 1 asks again, showing string
                // 212 with the choices 210 and 211 in mode 29.
                if (inputCode == 94) {
                    switch (selectedIndex) {
                        case 0:
                            restoreState();
                            submitInput();
                            break;
                        case 1:
                            wrapText(pagedOptions, midlet.getString(212), wrapWidth);
                            optionTexts[0].setLength(0);
                            optionTexts[1].setLength(0);
                            optionTexts[0].append(midlet.getString(210));
                            optionTexts[1].append(midlet.getString(211));
                            measureOptions(false);
                            selectedIndex = 0;
                            mode = 29;
                            break;
                        default:
                            break;
                    }
                    inputCode = 0;
                    needsRedraw = true;
                }
                break;
            case 24:
                // Pause screen: sound 160, string 249 as the description and string 250 as the
                // dialogue, then mode 25.
                playSoundIfEnabled(160);
                setDescription(midlet.getString(249));
                needsRedraw = true;
                startDialogue(midlet.getString(250));
                inputCode = 0;
                setStatusText("");
                mode = 25;
                needsRedraw = true;
                break;
            case 29:
                // Row 0 goes back to the mode 22 prompt, and row 1 starts a new game in
                // roomNames[startRoom].
                if (inputCode == 94) {
                    switch (selectedIndex) {
                        case 0:
                            inputCode = 0;
                            mode = 22;
                            break;
                        case 1:
                            inputBuffer.append(roomNames[startRoom]);
                            submitInput();
                            break;
                        default:
                            break;
                    }
                    needsRedraw = true;
                }
                break;
            case 32:
                // After an item look or combine, the room block is loaded again so that later room
                // labels resolve.
                if (!scriptRunning && (pendingAction.equals("inv_useinv") || pendingAction.equals("inv_look"))) {
                    lookupAndSelect(lastArgs[0], 0);
                }
                // The checks run in this order: a set command starts dialogue, a waited sprite
                // plays, or the turn returns to mode 2 or to the kept dialogue in mode 28.
                if (inputLocked == 1) {
                    mode = 12;
                    break;
                }
                if (activeSpriteIndex > -1) {
                    setDescription(actionBuffer.toString());
                    mode = 33;
                    break;
                }
                if (returnMode != 28) {
                    mode = 2;
                    break;
                }
                mode = 28;
                break;
            case 33:
                // Mode 33 holds until the waited sprite reports finished, then goes on as mode 32
                // would.
                if (sprites[activeSpriteIndex].isFinished()) {
                    if (returnMode != 28) {
                        mode = 2;
                    } else {
                        mode = 28;
                    }
                    activeSpriteIndex = -1;
                }
                break;
            default:
                break;
        }
    }

    void fireTimer() {
        // Freeing the highest slot also shrinks timerCount, so slots past the last used one are
        // not checked.
        if (timerSlot == timerCount - 1) {
            timerCount--;
        }
        // Setting the seconds to 0 frees the slot before the handler runs, so the handler may
        // start a timer in it again.
        timerSeconds[timerSlot] = 0;
        runAction(timerNames[timerSlot]);
        // runAction leaves the mode at 32, which routes the result like any other script.
        timerSlot = -1;
    }

    /**
     * Draws the loading screen until currentState is 2. After that it returns early when nothing
     * has changed, except while shaking or in modes 24 and 25. Every full paint ends by clearing
     * sceneOnly, textOnly, needsRedraw and fullRedraw.
     */
    public void paintScreen(Graphics g) {
        if (midlet.currentState != 2) {
            drawLoadingScreen(g);
            return;
        }
        g.setFont(textFont);
        // The caption is picked by comparing menuLabels[0] with a fixed word.
        if (loadingFlag) {
            g.setClip(0, 0, screenW, screenH);
            loadingFlag = false;
            needsRedraw = false;
            g.setColor(255, 255, 255);
            g.fillRect(40, 1, 48, 14);
            g.setColor(0);
            if (menuLabels[0].equals("CONTINUER")) {
                g.drawString("Charger", 43, 13, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawString("Loading", 43, 13, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Nothing is drawn when nothing changed, unless a shake or the pause screen needs
        // repainting every frame.
        if (!needsRedraw && !shakeFlag && mode != 24 && mode != 25) {
            return;
        }
        // Time since the previous full paint, or 0 for the first one.
        if (lastTimeMs == 0L) {
            frameTimeMs = 0L;
        } else {
            frameTimeMs = System.currentTimeMillis() - lastTimeMs;
        }
        lastTimeMs = System.currentTimeMillis();
        if (shakeFlag) {
            // The shake lasts shakeDuration ms from shakeStartMs. Each painted frame offsets the
            // scene by a fresh random amount, and the offsets return to 0 when it ends.
            if (lastTimeMs - shakeStartMs > shakeDuration) {
                shakeFlag = false;
                shakeY = 0;
                shakeX = 0;
            } else {
                // Each offset is 6 minus nextRandom(13): a draw of 0 gives +6 and a draw of 12
                // gives -6.
                shakeX = (byte) (6 - MainMidlet.nextRandom(13));
                shakeY = (byte) (6 - MainMidlet.nextRandom(13));
            }
        }

        g.setColor(0);

        // The prompt modes 22, 23 and 29 skip the scene and the bars.
        if (mode != 22 && mode != 23 && mode != 29) {
            g.setClip(0, 0, screenW, screenH);
            if (!sceneOnly) {
                g.setColor(backgroundColor);
                // A top bar in the background color, and a white bottom bar with "MENU" 32 pixels
                // from the right edge.
                g.fillRect(0, menuBarY, screenW, menuBarH);
                g.setColor(255, 255, 255);
                g.fillRect(0, screenH - lineHeight, screenW, lineHeight);
                g.setColor(0);
                g.drawString("MENU", screenW - 32, screenH - lineHeight + menuTextY, Graphics.LEFT | Graphics.TOP);
                if (!showDescription) {
                    drawIndex = 0;
                    while (drawIndex < optionCount) {
                        // Dialogue page lines are drawn from itemStartY, one lineHeight apart.
                        g.drawString(optionBuffers[drawIndex].toString(), itemX, itemStartY + drawIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
                        ++drawIndex;
                    }
                    g.drawString(statusText, 1, screenH - lineHeight + menuTextY, Graphics.LEFT | Graphics.TOP);
                }
            }

            // textOnly means only the text changed, so the scene is not redrawn unless sprites
            // are animating. sceneOnly limits the redraw to the portrait panel.
            if (!textOnly || activeSpriteCount != 0) {
                if (sceneOnly) {
                    // Only a strip starting at panelYOffset is redrawn, as tall as the portrait
                    // plus 2 * panelYOffset.
                    g.setClip(0, panelYOffset, screenW, portraitImage.getHeight() + 2 * panelYOffset);
                } else if ((mode != 5 && mode != 3) || activeSpriteCount != 0 || fullRedraw) {
                    g.setClip(0, 0, screenW, screenH);
                } else {
                    // In the column and list modes without animation, only the area below
                    // textAreaY is redrawn.
                    g.setClip(0, textAreaY, screenW, screenH - textAreaY);
                }

                if (portraitImage != null) {
                    // The portrait, the animated sprites and the named images all move together by
                    // the shake offsets.
                    g.drawImage(portraitImage, panelXOffset + shakeX, panelYOffset + shakeY, 0);
                }

                drawIndex = 0;
                while (drawIndex < activeSpriteCount) {
                    if (sprites[drawIndex].isActive() && !spriteHidden[drawIndex]) {
                        sprites[drawIndex].draw(this, g, panelXOffset + shakeX, panelYOffset + shakeY, true);
                    }
                    ++drawIndex;
                }

                drawIndex = 0;
                while (drawIndex < spriteCount) {
                    if (spriteVisible[drawIndex] && spriteImages[drawIndex] != null) {
                        g.drawImage(spriteImages[drawIndex], spriteOffsetX[drawIndex] + panelXOffset + shakeX, spriteOffsetY[drawIndex] + panelYOffset + shakeY, 0);
                    }
                    ++drawIndex;
                }

                // Outside the column modes, the frame is cut at textAreaY height. In the column
                // modes, or while a list waits, the full frame is drawn and the selected column's
                // icon is marked.
                if (mode != 3 && mode != 5 && !waitingInput) {
                    g.setClip(portraitX, portraitY, frameImage.getWidth(), textAreaY);
                    g.drawImage(frameImage, portraitX, portraitY, 0);
                } else {
                    g.setClip(portraitX, portraitY, frameImage.getWidth(), frameImage.getHeight());
                    g.drawImage(frameImage, portraitX, portraitY, 0);
                    // The arrow image is a strip of column cells. Clipping to one cell and drawing
                    // the strip shifted left by selectedSlot * iconSize shows that cell: slot 2,
                    // iconSize 16 and a column x of 60 draw the strip at 28, so its pixels 32 to
                    // 47 appear.
                    g.setClip(columnX[selectedSlot], textAreaY, iconSize, iconSize);
                    g.drawImage(arrowImage, columnX[selectedSlot] - selectedSlot * iconSize, textAreaY, 0);
                }
            }
        } else if (fullRedraw) {
            // The prompts draw only their boxes, so the canvas is cleared under them first.
            g.setClip(0, 0, screenW, screenH);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenW, screenH);
        }

        g.setClip(0, 0, screenW, screenH);

        // break drawText skips the list menu, while break optionMenu leaves the switch early and
        // draws it.
        drawText:
        {
            if (!sceneOnly) {
                optionMenu:
                {
                    switch (mode) {
                        // Mode 3 gets the list menu below only when waitingInput is set.
                        case 3:
                            break;
                        case 5:
                            break optionMenu;
                        // The dialogue modes draw the continue cursor while more pages remain,
                        // then fall into the text box drawing.
                        case 10:
                        case 12:
                            if (!atEnd) {
                                g.drawImage(cursorImage, iconX, iconY, 0);
                            }
                        case 17:
                        case 20:
                        case 25:
                        case 28:
                            if (firstFrame) {
                                firstFrame = false;
                            }
                            g.setColor(boxColor);
                            g.fillRect(boxX, boxY, boxW, boxH);
                            g.setColor(0, 0, 0);
                            if (!textLines[1].equals("") && !textLines[1].equals(" ")) {
                                if (textAlign == 1) {
                                    drawIndex = 0;
                                    while (drawIndex < textLineCount) {
                                        g.drawString(textLines[drawIndex], 0, listY + drawIndex * lineHeight, Graphics.TOP | Graphics.HCENTER);
                                        ++drawIndex;
                                    }
                                } else {
                                    drawIndex = 0;
                                    while (drawIndex < textLineCount) {
                                        g.drawString(textLines[drawIndex], textX, listY + drawIndex * lineHeight + menuTextY, Graphics.TOP | Graphics.LEFT);
                                        ++drawIndex;
                                    }
                                }
                            } else if (textAlign == 1) {
                                g.drawString(textLines[0], 0, singleLineY, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawString(textLines[0], textX, singleLineY, Graphics.TOP | Graphics.LEFT);
                            }
                            // Only the verb pop-up (mode 17) and the target list (mode 20)
                            // continue past the text box.
                            if (mode != 17 && mode != 20 || mode == 33) {
                                break drawText;
                            }
                            popupWidth = maxOptionWidth + 2;
                            if (mode == 17) {
                                // The pop-up width is fixed while in mode 17 and kept for mode 20,
                                // which draws the target list at x = popupW.
                                popupW = popupWidth;
                            }
                            g.setColor(boxColor);
                            if (mode == 17) {
                                // In mode 17 the pop-up is centred and the selection is white. In
                                // mode 20 it sits at itemX, and the chosen verb stays marked in
                                // highlightColor.
                                popupX = screenW / 2 - popupWidth / 2;
                                highlightIndex = selectedIndex;
                                highlightMode = 0;
                            } else {
                                popupX = itemX;
                                highlightIndex = savedSelection;
                                highlightMode = 1;
                            }
                            // A bevelled box, white on the top and left and black on the right and
                            // bottom, one rowHeight tall per verb.
                            g.fillRect(popupX, popupY, popupW, rowHeight * inventoryVerbs.length + 1);
                            g.setColor(255, 255, 255);
                            g.drawLine(popupX, popupY, popupX, popupY + rowHeight * inventoryVerbs.length);
                            g.drawLine(popupX, popupY, popupX + popupW, popupY);
                            g.setColor(0);
                            g.drawLine(popupX + popupW, popupY, popupX + popupW, popupY + rowHeight * inventoryVerbs.length);
                            g.drawLine(popupX + 1, popupY + 1 + rowHeight * inventoryVerbs.length, popupX + popupW, popupY + 1 + rowHeight * inventoryVerbs.length);
                            drawIndex = 0;
                            while (drawIndex < inventoryVerbs.length) {
                                if (highlightIndex == drawIndex) {
                                    if (highlightMode == 0) {
                                        g.setColor(255, 255, 255);
                                    } else {
                                        g.setColor(highlightColor);
                                    }
                                    g.fillRect(popupX + 1, popupY + drawIndex * rowHeight, popupW - 2, rowHeight + 1);
                                }
                                g.setColor(0);
                                g.drawString(inventoryVerbs[drawIndex], popupX + 2 + labelIndent, popupY + 1 + labelBaseline + drawIndex * rowHeight, Graphics.LEFT | Graphics.TOP);
                                ++drawIndex;
                            }
                            // Mode 20 falls through the prompt case, whose guard is false, and
                            // reaches drawOptionMenu for the targets.
                            if (mode == 17) {
                                break drawText;
                            }
                        case 23:
                        case 29:
                            // Prompts draw a title band between two lines, and mode 29 also draws
                            // the wrapped lines of string 212 in it.
                            if (mode == 23 || mode == 29) {
                                waitingInput = true;
                                g.setColor(backgroundColor);
                                g.fillRect(0, titleY, screenW, titleH);
                                g.setColor(0);
                                g.drawLine(0, titleY, screenW, titleY);
                                g.drawLine(0, titleH + titleY, screenW, titleH + titleY);
                                if (mode == 29) {
                                    drawIndex = 0;
                                    while (drawIndex < pagedOptions.size()) {
                                        g.drawString(pagedOptions.elementAt(drawIndex).toString(), 2, titleY + 10 + drawIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
                                        ++drawIndex;
                                    }
                                }
                            }
                            break;
                        default:
                            break drawText;
                    }
                    if (mode == 3 && !waitingInput) {
                        break drawText;
                    }
                }
                drawOptionMenu(g, optionTotal > pageSize);
                drawnFlag = true;
            }
        }

        // Draws a waiting list that the switch did not reach, as in mode 14 just after fire; mode
        // 17 has already drawn its pop-up.
        if (waitingInput && !drawnFlag && mode != 17) {
            drawOptionMenu(g, optionTotal > pageSize);
        }
        // Clearing the flags here makes the next paint return early until something sets
        // needsRedraw again.
        sceneOnly = false;
        textOnly = false;
        needsRedraw = false;
        drawnFlag = false;
        fullRedraw = false;
    }

    /**
     * Draws the open list as a pop-up at its column: pageSize rows when it scrolls, otherwise all
     * rows.
     */
    void drawOptionMenu(Graphics g, boolean scroll) {
        if (scroll) {
            visibleRows = pageSize;
        } else {
            visibleRows = optionTotal;
            scrollTop = 0;
        }

        g.setFont(textFont);

        if (mode != 20 && mode != 23 && mode != 29) {
            // Column lists use the width measured for that column, while the target list and the
            // prompts use the widest current row.
            popupWidth = optionWidths[selectedSlot] + 2;
        } else {
            popupWidth = maxOptionWidth + 2;
        }

        menuY = defaultY;

        // Columns 3 to 5 open leftward from the right edge of their icon and stop at x 0, while
        // columns 0 to 2 open rightward and are pushed back inside the screen. Example: a column x
        // of 140, an icon of 16 and a width of 80 give 76; a column x of 120, a width of 80 and a
        // screen of 176 give 96.
        if (selectedSlot > 2) {
            menuX = (short) (columnX[selectedSlot] + iconSize - popupWidth);
            if (menuX < 0) {
                menuX = 0;
            }
        } else {
            menuX = columnX[selectedSlot];
            if (menuX + popupWidth > screenW) {
                menuX -= menuX + popupWidth - screenW;
            }
        }

        // The target list starts at x = popupW, the verb pop-up's width, on popupY.
        if (mode == 20) {
            menuX = (short) popupW;
            if (menuX + popupWidth > screenW) {
                menuX -= menuX + popupWidth - screenW;
            }
            menuY = popupY;
        }

        // Prompts are centred. Mode 29 starts 15 pixels below the title plus one lineHeight per
        // text line.
        if (mode == 23 || mode == 29) {
            menuX = (short) (screenW / 2 - popupWidth / 2);
            if (mode == 23) {
                menuY = (short) (titleY + 10);
            } else {
                menuY = (short) (titleY + 15 + pagedOptions.size() * lineHeight);
            }
        }

        // The same bevel as the verb pop-up, in a fixed grey.
        g.setColor(164, 161, 156);
        g.fillRect(menuX, menuY, popupWidth, rowHeight * visibleRows + 1);
        g.setColor(255, 255, 255);
        g.drawLine(menuX, menuY, menuX, menuY + 1 + rowHeight * visibleRows);
        g.drawLine(menuX, menuY, menuX - 1 + popupWidth, menuY);
        g.setColor(0);
        g.drawLine(menuX + popupWidth, menuY + 1, menuX + popupWidth, menuY + rowHeight * visibleRows);
        g.drawLine(menuX + 1, menuY + 1 + rowHeight * visibleRows, menuX + popupWidth, menuY + 1 + rowHeight * visibleRows);

        drawIndex = scrollTop;
        while (drawIndex < scrollTop + visibleRows) {
            // The selected row gets a white bar under its text.
            if (selectedIndex == drawIndex) {
                g.setColor(255, 255, 255);
                g.fillRect(menuX + 1, menuY + (drawIndex - scrollTop) * rowHeight, popupWidth - 2, rowHeight + 1);
            }

            g.setColor(0);
            g.drawString(optionTexts[drawIndex].toString(), menuX + 2 + labelIndent, menuY + 1 + labelBaseline + (drawIndex - scrollTop) * rowHeight, Graphics.LEFT | Graphics.TOP);

            // Last visible row is replaced by the "more" arrow when the list scrolls.
            if (scroll && drawIndex == scrollTop + visibleRows - 1) {
                g.setColor(164, 161, 156);
                g.fillRect(menuX + 1, menuY + 1 + (drawIndex - scrollTop) * rowHeight, popupWidth - 2, rowHeight);
                g.drawImage(cursorImage, menuX + popupWidth / 2 - 2, menuY + (drawIndex - scrollTop) * rowHeight + arrowOffset, Graphics.TOP | Graphics.LEFT);
            }
            ++drawIndex;
        }
    }

    public void onKeyMask(long keyMask) {
        // Clears inputCode on every release, so updateFrame sees a code only between press and
        // release, unless a mode consumes it first.
        handleLoadingScreenKey(keyMask);
        inputCode = 0;
    }

    public void handleKeys(long keyMask) {
        Thread current = gameThread;
        handleMenuKey(keyMask);
        // handleMenuKey may switch screens and stop the game thread. If it does, the rest of the
        // key handling is skipped.
        if (gameThread != current || midlet.currentState != 2) {
            return;
        }
        // When several keys are held, later checks win: key 3 beats left, which beats right, then
        // fire, up and down in that order.
        if ((keyMask & 33554432L) > 0L || (keyMask & 256L) > 0L) {
            inputCode = 93;
        }
        if ((keyMask & 16777216L) > 0L || (keyMask & 4L) > 0L) {
            inputCode = 2;
        }
        if ((keyMask & 67108864L) > 0L || (keyMask & 32L) > 0L || (keyMask & 32768L) > 0L) {
            inputCode = 94;
        }
        if ((keyMask & 8388608L) > 0L || (keyMask & 64L) > 0L) {
            inputCode = 91;
        }
        if ((keyMask & 4194304L) > 0L || (keyMask & 16L) > 0L) {
            inputCode = 90;
        }
        if ((keyMask & 8L) > 0L) {
            inputCode = 3;
        }
        // prevInput takes the new code already here, for the column skip loop below.
        prevInput = inputCode;
        switch (mode) {
            case 5:
            case 17:
            case 20:
            case 23:
            case 29:
                if (inputCode == 93) {
                    // Moving past the last row wraps to the top. Otherwise the view scrolls once
                    // the selection goes past row pageSize - 2, because the last row shows the
                    // arrow: with pageSize 5, selecting row 4 from scrollTop 0 scrolls to 1.
                    if (++selectedIndex >= optionTotal) {
                        scrollTop = 0;
                        selectedIndex = 0;
                    } else if (selectedIndex > scrollTop + pageSize - 2) {
                        scrollTop++;
                    }
                    requestTextRedraw();
                    needsRedraw = true;
                }
                if (inputCode == 2) {
                    // Up from the first row wraps to the last and scrolls so that it sits on row
                    // pageSize - 2: 8 rows and pageSize 5 give a selection of 7 and a scrollTop of
                    // 4. Short lists get a negative scrollTop, which drawOptionMenu resets to 0.
                    if (selectedIndex - 1 < 0) {
                        selectedIndex = (byte) (optionTotal - 1);
                        scrollTop = (byte) (selectedIndex - (pageSize - 2));
                    } else if (--selectedIndex < scrollTop && --scrollTop < 0) {
                        scrollTop = 0;
                    }
                    requestTextRedraw();
                    needsRedraw = true;
                }
                // Fire leaves the mode as it is; updateFrame acts on inputCode 94 on the next
                // frame.
                if (inputCode == 94) {
                    returnMode = mode;
                }
                // Left, right or key 3 closes the list. Mode 20 returns to the verb popup, mode 17
                // goes back to the block of kind 0 and mode 2, and mode 5 goes back to the column
                // bar. The prompts (modes 23 and 29) stay up.
                if (inputCode == 91 || inputCode == 90 || inputCode == 3) {
                    if (mode == 20) {
                        returnMode = 20;
                        mode = 19;
                    } else if (mode == 17) {
                        lookupAndSelect(lastArgs[0], 0);
                        mode = 2;
                    } else if (mode == 5) {
                        mode = 3;
                        optionTotal = 0;
                    }
                    scrollTop = 0;
                    selectedIndex = 0;
                    needsRedraw = true;
                }
                // Key 3 also closes the list to the column bar, unless the mode is now 19 or a
                // prompt.
                if (inputCode == 3 && mode != 19 && mode != 23 && mode != 29) {
                    waitingInput = false;
                    mode = 3;
                    needsRedraw = true;
                }
                // Only a switch to mode 3 falls through, so the same key also moves the column
                // bar.
                if (mode != 3) {
                    break;
                }
            case 3:
                // Right and left step the column, wrapping from 5 to 0 and back.
                if (inputCode == 91) {
                    if (selectedSlot < 5) {
                        selectedSlot++;
                    } else {
                        selectedSlot = 0;
                    }
                }
                if (inputCode == 90) {
                    if (selectedSlot > 0) {
                        selectedSlot--;
                    } else {
                        selectedSlot = 5;
                    }
                }
                // The same empty-column skip as in mode 2.
                while (optionCounts[selectedSlot] == 0) {
                    if (prevInput == 90) {
                        if (--selectedSlot < 0) {
                            selectedSlot = 5;
                        }
                        continue;
                    }
                    if (++selectedSlot > 5) {
                        selectedSlot = 0;
                    }
                }
                setStatusText(menuLabels[1 + selectedSlot]);
                // Down and up page through the dialogue lines shown under the column bar.
                if (inputCode == 93) {
                    nextPage();
                }
                if (inputCode == 2) {
                    previousPage();
                }
                // Fire sends the game to mode 14, which fills the current column's list.
                if (inputCode == 94) {
                    returnMode = mode;
                    prevInput = inputCode;
                    mode = 14;
                    waitingInput = true;
                }
                needsRedraw = true;
                break;
            case 10:
            case 28:
                // Key 3 marks the dialogue finished, and mode 10 then clears it on the next frame.
                if (inputCode == 3) {
                    needsRedraw = true;
                    atEnd = true;
                }
                if (inputCode == 93) {
                    nextPage();
                }
                if (inputCode == 2) {
                    previousPage();
                }
                // Fire leaves a finished dialogue only from mode 28.
                if (inputCode == 94 && mode == 28) {
                    returnMode = 2;
                    mode = 2;
                }
                break;
            default:
                break;
        }
        prevInput = inputCode;
    }

    public void startDialogue(String text) {
        inputCode = 0;
        waitingInput = false;
        // With an empty description, the last action text is shown in the box.
        if (textLines[0].equals("")) {
            setDescription(actionBuffer.toString());
        }
        wrapText(pagedOptions, text, wrapWidth);
        atEnd = false;
        menuPage = 0;
        if (mode != 24) {
            // Mode 24 keeps its pause screen; any other mode becomes dialogue mode 10.
            mode = 10;
        }
        showPage(pagedOptions);
        // While more pages remain the status is empty. A text that fits on one page shows the end
        // label at once.
        if (!atEnd) {
            setStatusText("");
        } else {
            setStatusText(menuLabels[0]);
        }
    }

    void showPage(Vector lines) {
        short saved = menuPage;
        loopIndex = 0;
        while (loopIndex < optionCount) {
            optionBuffers[loopIndex].setLength(0);
            ++loopIndex;
        }

        loopIndex = 0;
        while (loopIndex < optionCount) {
            if (menuPage < lines.size()) {
                optionBuffers[loopIndex].setLength(0);
                optionBuffers[loopIndex].append(lines.elementAt(menuPage++));
            }
            ++loopIndex;
        }

        // atEnd is set when the shown lines reach the end or the whole text fits on one page.
        atEnd = menuPage >= lines.size() || lines.size() <= optionCount;
        menuPage = (short) (saved + 1);
        showDescription = false;
        requestTextRedraw();
        needsRedraw = true;
    }

    void nextPage() {
        // Steps forward only while menuPage is below size - (optionCount - 1): with 7 lines and
        // optionCount 3, menuPage must be below 5.
        if (menuPage < pagedOptions.size() - (optionCount - 1) && pagedOptions.size() > optionCount) {
            showPage(pagedOptions);
        }
    }

    void previousPage() {
        // menuPage is one past the current start, so going back two moves the start up one line:
        // start 3 has menuPage 4, which becomes 2.
        if (pagedOptions.size() > optionCount) {
            if (menuPage > 1) {
                menuPage -= 2;
            } else {
                menuPage = 0;
            }
            showPage(pagedOptions);
        }
    }

    public void setDescription(String text) {
        // Clears every text line, then wraps the new text at optionWrapWidth; lines beyond
        // textLineCount are dropped.
        wrappedLines.removeAllElements();
        loopIndex = 0;
        while (loopIndex < textLineCount) {
            textLines[loopIndex] = "";
            ++loopIndex;
        }
        if (!text.equals("")) {
            wrapText(wrappedLines, text, optionWrapWidth);
            loopIndex = 0;
            while (loopIndex < wrappedLines.size()) {
                if (loopIndex < textLineCount) {
                    textLines[loopIndex] = wrappedLines.elementAt(loopIndex).toString();
                }
                ++loopIndex;
            }
        }
    }

    void runAction(String action) {
        // The mode becomes 32 even when the script suspended itself, so case 32 picks the next
        // step and mode 2 later resumes the script.
        runScript(action);
        mode = 32;
        if (dirtyFlag) {
            // Column widths are measured once per script rather than once per list edit.
            measureOptions(true);
            dirtyFlag = false;
        }
    }

    void submitInput() {
        // Enters the room named in inputBuffer: it clears the turn, loads the room block, runs
        // "on_enter" and shows the action text.
        if (inputBuffer.length() > 0) {
            if (singleMode == 1) {
                textOnly = false;
                sceneOnly = false;
                needsRedraw = true;
                // In singleMode 1 the loading caption is painted at once, before the slow block
                // load.
                loadingFlag = true;
                repaint();
                serviceRepaints();
            }
            resetTurnState();
            lookupAndSelect(inputBuffer.toString(), 0);
            // The queue is emptied before the script runs, so a script can queue the next room.
            inputBuffer.setLength(0);
            runAction("on_enter");
            setDescription(actionBuffer.toString());
            if (singleMode == 1) {
                textOnly = false;
                loadingFlag = false;
                sceneOnly = false;
                needsRedraw = true;
            }
        }
    }

    /**
     * Loads the block for a name. Kind 0 searches roomNames and also sets currentRoomIndex; kind
     * 1 searches itemNames. A name that is not found leaves blockRef from the previous lookup,
     * so the previous block is reloaded. The block base is kept per kind in argPositions, and
     * argSlot selects which one scripts use.
     */
    void lookupAndSelect(String name, int kind) {
        if (singleMode == 1) {
            // Draws the loading caption synchronously, before a possible bank load.
            loadingFlag = true;
            repaint();
            serviceRepaints();
        }
        if (kind == 0) {
            loopIndex = 0;
            while (loopIndex < roomCount) {
                if (roomNames[loopIndex].equals(name)) {
                    blockRef = roomBlocks[loopIndex];
                    currentRoomIndex = (byte) loopIndex;
                    break;
                }
                ++loopIndex;
            }
        } else if (kind == 1) {
            loopIndex = 0;
            while (loopIndex < itemCount) {
                if (itemNames[loopIndex].equals(name)) {
                    blockRef = itemBlocks[loopIndex];
                    break;
                }
                ++loopIndex;
            }
        }
        lastArgs[kind] = name;
        loadBlock();
        // scriptPos now points past the label table, which is the base for label offsets.
        argPositions[kind] = scriptPos;
        argSlot = kind;
        if (singleMode == 1) {
            textOnly = false;
            loadingFlag = false;
            sceneOnly = false;
            needsRedraw = true;
        }
    }

    void resetTurnState() {
        // Starts a room fresh: clears the first five column lists, all six widths, the sprite
        // slots, the timers and the named images. The inventory count in optionCounts[5] is kept.
        showDescription = false;
        waitingInput = false;
        pendingAction = "";
        statusText = "";
        inputCode = 0;
        shownSpriteCount = 0;
        activeSpriteCount = 0;
        selectedIndex = 0;
        loopIndex = 0;
        while (loopIndex < 6) {
            optionWidths[loopIndex] = 0;
            if (loopIndex < 5) {
                optionCounts[loopIndex] = 0;
            }
            if (loopIndex < 4) {
                // -1 forces a redraw on the first state reported for each sprite slot.
                spriteStates[loopIndex] = -1;
            }
            ++loopIndex;
        }
        maxOptionWidth = 0;
        timerCount = 0;
        spriteCount = 0;
    }

    void measureOptions(boolean column) {
        byte i;
        // true measures the widest entry of each of the six columns; false measures the rows now
        // in optionTexts.
        if (column) {
            for (i = 0; i < 6; ++i) {
                optionWidths[i] = 0;
            }
            for (i = 0; i < optionCounts[0]; ++i) {
                int stringWidth = textFont.stringWidth(lookTexts[i].toString());
                if (stringWidth > optionWidths[0]) {
                    optionWidths[0] = stringWidth;
                }
            }
            for (i = 0; i < optionCounts[1]; ++i) {
                int stringWidth = textFont.stringWidth(useTexts[i].toString());
                if (stringWidth > optionWidths[1]) {
                    optionWidths[1] = stringWidth;
                }
            }
            for (i = 0; i < optionCounts[2]; ++i) {
                int stringWidth = textFont.stringWidth(takeTexts[i].toString());
                if (stringWidth > optionWidths[2]) {
                    optionWidths[2] = stringWidth;
                }
            }
            for (i = 0; i < optionCounts[3]; ++i) {
                int stringWidth = textFont.stringWidth(walkTexts[i].toString());
                if (stringWidth > optionWidths[3]) {
                    optionWidths[3] = stringWidth;
                }
            }
            for (i = 0; i < optionCounts[4]; ++i) {
                int stringWidth = textFont.stringWidth(talkTexts[i].toString());
                if (stringWidth > optionWidths[4]) {
                    optionWidths[4] = stringWidth;
                }
            }
            for (i = 0; i < optionCounts[5]; ++i) {
                int stringWidth = textFont.stringWidth(inventoryTexts[i].toString());
                if (stringWidth > optionWidths[5]) {
                    optionWidths[5] = stringWidth;
                }
            }
        } else {
            maxOptionWidth = 0;
            for (i = 0; i < optionTotal; ++i) {
                int stringWidth = textFont.stringWidth(optionTexts[i].toString());
                if (stringWidth > maxOptionWidth) {
                    maxOptionWidth = stringWidth;
                }
            }
        }
    }

    void setStatusText(String text) {
        // Only the stored reference changes; nothing is redrawn here.
        if (!text.equals(statusText)) {
            statusText = text;
        }
    }

    void requestSceneRedraw() {
        // A scene request on top of a pending text-only redraw clears textOnly instead, so the
        // next paint redraws everything; requestTextRedraw behaves the same way with the roles
        // swapped.
        if (!textOnly) {
            sceneOnly = true;
        } else {
            textOnly = false;
        }
    }

    void requestTextRedraw() {
        if (!sceneOnly) {
            textOnly = true;
        } else {
            sceneOnly = false;
        }
    }

    /**
     * Moves scriptPos to the block described by blockRef and reads that block's label table. The
     * low 14 bits give the offset. The bank comes from the top two bits, or from bits 16 and 20
     * when formatVersion is 5 or more. Example: blockRef 0x8134 is offset 0x0134 in bank 2.
     */
    void loadBlock() {
        byte previousBank = currentBank;
        scriptPos = (short) (blockRef & 0x3FFF);
        byte bank;

        // Bits 16 and 20 count only from formatVersion 5; older data uses bits 14 and 15.
        if (formatVersion >= 5 && ((blockRef & 0x10000) == 65536 || (blockRef & 0x100000) == 1048576)) {
            bank = 4;

            if ((blockRef & 0x100000) == 1048576) {
                bank = 5;
            }
        } else {
            // The mask keeps 16 bits, so the shift gives a bank from 0 to 3.
            bank = (byte) ((blockRef & 0xFFFF) >> 14);
        }

        // The old bank is released and collected before the new one is read.
        if (previousBank != bank) {
            scriptData = null;
            currentBank = bank;
            System.gc();

            if (useEmbeddedData != 0) {
                // Bank n is resource 48 + n, or the file "/_3n.raw": bank 2 is resource 50 or
                // "/_32.raw".
                scriptData = MainMidlet.getResourceBytes(48 + currentBank);
            } else {
                scriptData = MainMidlet.readResourceBytes(this, "/_" + (30 + currentBank) + ".raw");
            }
        }

        // Label table: name index followed by a 16-bit offset.
        itemsInBlock = scriptData[scriptPos++];
        // Up to 10 entries fit the label arrays; savedSelection serves as the loop counter here.
        labelCount = 0;
        savedSelection = 0;
        while (savedSelection < itemsInBlock) {
            labelNames[labelCount] = scriptLabels[scriptData[scriptPos++]];
            labelOffsets[labelCount] = (short) (scriptData[scriptPos++] & 0xff);
            labelOffsets[labelCount] = (short) (labelOffsets[labelCount] | (scriptData[scriptPos++] & 0xff) << 8);
            ++labelCount;
            ++savedSelection;
        }
    }

    public void copyOptions(StringBuffer[] buffers, byte count) {
        // Copies the text of the first count buffers into optionTexts; the append(Object) form
        // copies each buffer's current contents.
        optionTotal = 0;
        loopIndex = 0;
        while (loopIndex < count) {
            optionTexts[optionTotal].setLength(0);
            optionTexts[optionTotal++].append((Object) buffers[loopIndex]);
            ++loopIndex;
        }
    }

    public void addSprite(int spriteId, byte index) {
        // Creates the sprite inactive, and showSprite starts it. The count rises on every call,
        // whatever the slot.
        sprites[index] = Sprite.create(midlet, spriteId);
        sprites[index].setActive(false);
        activeSpriteCount++;
    }

    void wrapText(Vector result, String text, int maxWidth) {
        // Splits text into lines no wider than maxWidth pixels, preferring breaks after spaces or
        // hyphens, and stores them in result.
        textLength = text.length();
        textPos = 0;
        // Assumes about five pixels per character, so 120 pixels allow 24 characters before the
        // width is checked; singleMode 1 fixes the limit at 21.
        charsPerLine = maxWidth / 5;
        if (singleMode == 1) {
            charsPerLine = 21;
        }
        result.removeAllElements();
        lineLoop:
        while (textPos < textLength) {
            lineBuf.setLength(0);
            lineBreakable = false;
            breakIndex = -1;
            currentChar = text.charAt(textPos);
            // A space or newline left at the start of a line is skipped.
            if (currentChar == ' ' || currentChar == '\n') {
                ++textPos;
            }
            lineStart = textPos;
            short count = 0;
            while (true) {
                if (count < charsPerLine) {
                    // At the end of the text the counter runs up to charsPerLine without reading,
                    // which ends the inner loop with the line marked breakable.
                    if (textPos >= textLength) {
                        if (count > 0) {
                            lineBreakable = true;
                        }
                        ++count;
                        continue;
                    }
                    currentChar = text.charAt(textPos++);
                    // A newline ends the line early. Other characters are added, and spaces and
                    // hyphens record a break point just after them.
                    if (currentChar != '\n' && textPos <= textLength) {
                        if (currentChar == ' ' || currentChar == '-') {
                            breakPositions[++breakIndex] = count + 1;
                        }
                        lineBuf.append(currentChar);
                        ++count;
                        continue;
                    }
                }
                // A line that ends on one of these characters, or right before a space, newline or
                // hyphen, may be ended here.
                if (currentChar == ' ' || currentChar == '\n' || currentChar == '-' || currentChar == '.' || currentChar == '\u00ab' || currentChar == '<' || currentChar == ',') {
                    lineBreakable = true;
                } else if (textPos < textLength && (text.charAt(textPos) == ' ' || text.charAt(textPos) == '\n' || text.charAt(textPos) == '-')) {
                    lineBreakable = true;
                }
                lineWidth = textFont.stringWidth(lineBuf.toString());
                // A line that is too wide or cut mid-word backs off to the latest break point that
                // fits and continues from there.
                if (lineWidth > maxWidth || !lineBreakable) {
                    while (breakIndex != -1) {
                        lineBuf.setLength(breakPositions[breakIndex--]);
                        if (textFont.stringWidth(lineBuf.toString()) <= maxWidth) {
                            result.addElement(lineBuf.toString());
                            textPos = lineStart + breakPositions[breakIndex + 1];
                            continue lineLoop;
                        }
                    }
                    // Without a fitting break point, the line is cut to maxCharsPerLine - 1
                    // characters plus a hyphen.
                    lineBuf.setLength(maxCharsPerLine - 1);
                    textPos = lineStart + maxCharsPerLine - 1;
                    lineBuf.append('-');
                }
                result.addElement(lineBuf.toString());
                break;
            }
        }
    }

    /**
     * Slot "1" holds one byte per variable for the first savedVariableCount variables (the low 8
     * bits of number), followed by currentRoomIndex. Slot "2" holds the first optionCounts[5]
     * entries of inventoryTexts, joined with "|". Text and boolean parts of variables are not
     * stored. Example: values 3 and 200 in room 7 give bytes 3, 200, 7.
     */
    void saveState() {
        inventoryJoined.setLength(0);
        tmpIndex = 0;
        while (tmpIndex < optionCounts[5]) {
            if (tmpIndex != 0) {
                inventoryJoined.append("|");
            }
            inventoryJoined.append(inventoryTexts[tmpIndex].toString());
            ++tmpIndex;
        }
        tmpIndex = 0;
        while (tmpIndex < savedVariableCount) {
            // Only the low 8 bits are kept, so 300 is stored as 44.
            saveBytes[tmpIndex] = (byte) variables[tmpIndex].number;
            ++tmpIndex;
        }
        saveBytes[tmpIndex] = currentRoomIndex;
        // The bytes become a String through ISO-8859-1, one character per byte, and restoreState
        // turns them back with getBytes in the same encoding.
        try {
            saveData = new String(saveBytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        midlet.setSetting("1", saveData, false);
        midlet.setSetting("2", inventoryJoined.toString(), true);
    }

    public void loadSavedState() {
        // Both slots are read; case 22 shows the continue prompt only when slot "1" gives a
        // non-null value.
        saveData = midlet.getSetting("1");
        savedInventory = midlet.getSetting("2");
    }

    /**
     * Rebuilds variables, the room to enter and the inventory from the two save slots. It requires
     * savedVariableCount to be no larger than variableCount. Items are appended after the current
     * optionCounts[5] entries.
     */
    public void restoreState() {
        try {
            saveBytes = saveData.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        tokenBuf.setLength(0);
        tmpIndex = 0;
        while (tmpIndex < savedVariableCount) {
            variables[tmpIndex].type = 1;
            // The bytes are signed, so a saved 200 is read back as -56; coerceValue then refreshes
            // the flag and the text.
            variables[tmpIndex].number = saveBytes[tmpIndex];
            coerceValue(variables[tmpIndex]);
            ++tmpIndex;
        }
        inputBuffer.setLength(0);
        // The last byte indexes roomNames and becomes the pending input that submitInput enters.
        inputBuffer.append(roomNames[saveBytes[tmpIndex]]);
        inventoryJoined.setLength(0);
        inventoryJoined.append(savedInventory);
        // Splits the saved text on "|" by moving one character at a time into tokenBuf, and each
        // bar adds the token before it. Example: "key|map" adds "key" here and "map" after the
        // loop.
        while (inventoryJoined.length() > 0) {
            if (inventoryJoined.charAt(0) != '|') {
                tokenBuf.append(inventoryJoined.charAt(0));
                inventoryJoined.deleteCharAt(0);
                continue;
            }
            inventoryTexts[optionCounts[5]].setLength(0);
            inventoryTexts[optionCounts[5]++].append(tokenBuf.toString());
            tokenBuf.setLength(0);
            inventoryJoined.deleteCharAt(0);
        }
        // The last token is added unless the save held no inventory.
        if (!savedInventory.equals("") && !savedInventory.equals(" ")) {
            inventoryTexts[optionCounts[5]].setLength(0);
            inventoryTexts[optionCounts[5]++].append(tokenBuf.toString());
        }
    }

    byte readByte() {
        // scriptPc advances past each byte it reads.
        return scriptData[scriptPc++];
    }

    void pushByte(byte value) {
        // Pre-incrementing leaves stackTop on the byte just pushed.
        stack[++stackTop] = value;
    }

    byte popByte() {
        return stack[stackTop--];
    }

    ScriptValue readImmediate() {
        ScriptValue value = new ScriptValue();
        // Type 6 marks a variable index, read as an unsigned byte from 0 to 255.
        value.type = 6;
        value.number = (readByte() & 0xFF);
        return coerceValue(value);
    }

    ScriptValue popValue() {
        ScriptValue value = new ScriptValue();
        // The type byte is on top, with the payload below it.
        value.type = popByte();
        if (value.type == 3) {
            // Type 3 text is read until a zero byte, and its first character is nearest the top.
            for (int ch = stack[stackTop--] & 0xff; ch != 0; ch = stack[stackTop--] & 0xff) {
                value.text.append((char) ch);
            }
        } else if (value.type >= 16 && value.type <= 42) {
            // Types 16 to 42 are inline strings whose length is (type - 16) * 256 plus the next
            // byte. Type 17 with a length byte of 4 gives 260 bytes, read in stored order.
            int i = (value.type - 16 << 8) + (popByte() & 0xff);
            value.text.append(new String(stack, stackTop - i + 1, i));
            stackTop -= i;
        } else {
            switch (value.type) {
                case 1:
                case 6:
                case 10:
                    // Numbers take one unsigned byte, so on the stack they range from 0 to 255.
                    value.number = popByte() & 0xff;
                    break;
                case 4:
                    int c = 0;
                    // The first byte popped is the lowest, which matches pushValue.
                    for (int i = 0; i < 4; ++i) {
                        c += (popByte() & 0xff) << 8 * i;
                    }
                    value.flag = (c != 0);
                    break;
                default:
                    break;
            }
        }
        return coerceValue(value);
    }

    void pushValue(ScriptValue value) {
        int i = 0;
        ScriptValue coerced = coerceValue(value);
        // A zero terminator goes first and the characters follow from last to first, so the first
        // character ends next to the type byte; each character keeps only its low 8 bits.
        if (coerced.type == 3) {
            pushByte((byte) 0);
            for (int length = coerced.text.length(); length > 0; --length) {
                stack[++stackTop] = (byte) (coerced.text.charAt(length - 1) & 0xff);
            }
        } else {
            switch (coerced.type) {
                case 1:
                case 6:
                case 10:
                    // Only the low byte is pushed, so 300 comes back as 44.
                    pushByte((byte) coerced.number);
                    break;
                case 4:
                    i = coerced.flag ? 1 : 0;
                    // Four bytes, highest first, so the lowest ends on top.
                    for (int j = 0; j < 4; ++j) {
                        pushByte((byte) ((i & 0xff000000) >> 24));
                        i <<= 8;
                    }
                    break;
                default:
                    break;
            }
        }
        // The type byte goes last, on top.
        pushByte(coerced.type);
    }

    ScriptValue coerceValue(ScriptValue value) {
        // Fills the other views of a value from the one its type owns, so flag, number and text
        // agree; type 6 is left alone.
        switch (value.type) {
            case 1:
                value.flag = (value.number != 0);
                value.text.setLength(0);
                value.text.append(value.number);
                break;
            case 3:
                // Text counts as true only when it is exactly "true".
                value.flag = value.text.toString().equals("true");
                value.number = 0;
                break;
            case 4:
                value.number = (value.flag ? 1 : 0);
                if (value.flag) {
                    value.text.setLength(0);
                    value.text.append("true");
                } else {
                    value.text.setLength(0);
                    value.text.append("false");
                }
                break;
            case 10:
                value.text.setLength(0);
                value.text.append(value.number);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Interprets bytecode in the current block. An empty label starts at the block base. Any other
     * label is matched case-insensitively against the table that loadBlock read, and execution
     * starts at the base plus the label's offset; an unmatched label runs nothing. While
     * scriptRunning is set the label is ignored and execution resumes at scriptPc, which is how
     * runAction("a") continues a suspended script.
     */
    void runScript(String label) {
        accumulator.flag = false;
        accumulator.number = 0;
        accumulator.text.setLength(0);
        accumulator.type = 1;
        opA.flag = false;
        opA.number = 0;
        opA.text.setLength(0);
        opA.type = 1;
        opB.flag = false;
        opB.number = 0;
        opB.text.setLength(0);
        opB.type = 1;
        result.flag = false;
        result.number = 0;
        result.text.setLength(0);
        result.type = 1;
        String upper = label.toUpperCase();
        // While suspended, the label is ignored and execution continues at scriptPc.
        if (!scriptRunning) {
            jumpFound = false;
            timerChanged = false;
            if (!upper.equals("")) {
                // Entering a room saves the game before its script runs.
                if (upper.equals("ON_ENTER")) {
                    saveState();
                }
                for (int i = 0; i < labelCount; ++i) {
                    if (labelNames[i].toUpperCase().equals(upper)) {
                        // Label offsets count from the block base that argSlot selects.
                        scriptPc = argPositions[argSlot] + labelOffsets[i];
                        jumpFound = true;
                        break;
                    }
                }
            } else {
                scriptPc = argPositions[argSlot];
                jumpFound = true;
            }
        }

        while (true) {
            // A label missing from the table runs nothing.
            if (!jumpFound && !scriptRunning) {
                return;
            }
            scriptRunning = true;
            int i = readByte() & 0xff;
            if (i >= 37 && i <= 63) {
                // Inline string: high length bits in the opcode, low byte follows.
                int j = i - 37 << 8;
                int k = readByte() & 0xff;
                // The j + k bytes are copied onto the stack above its top, then the low length
                // byte and a type of opcode - 21 go on top. Example: opcode 38 with a byte of 5
                // copies 261 bytes and pushes type 17, which popValue reads back as 261.
                System.arraycopy(scriptData, scriptPc, stack, ++stackTop, j + k);
                scriptPc += j + k;
                stackTop += j + k - 1;
                pushByte((byte) (k & 0xff));
                pushByte((byte) (i - 21 & 0xff));
                continue;
            }
            if (i >= 208 && i <= 255) {
                // Opcodes 208 and above call built-ins by their offset from 208.
                switch (i - 208) {
                    case 0:
                        pushLastArg();
                        break;
                    case 1:
                        randomOp();
                        break;
                    case 2:
                        startTimer();
                        break;
                    case 3:
                        setInputText();
                        break;
                    case 4:
                        pauseRequested = true;
                        break;
                    case 5:
                        setActionText();
                        break;
                    case 6:
                        setCommand();
                        // Unless the next opcode is 21, the script suspends here with
                        // scriptRunning still set; case 32 starts the dialogue, and mode 2 resumes
                        // the script later.
                        if (scriptData[scriptPc] != 21) {
                            return;
                        }
                        break;
                    case 7:
                        loadPortrait();
                        break;
                    case 8:
                        defineSprite();
                        break;
                    case 9:
                        showSpriteByName();
                        break;
                    case 10:
                        hideSpriteByName();
                        break;
                    case 11:
                        pushSelectedName();
                        break;
                    case 12:
                        pushSecondName();
                        break;
                    case 13:
                        insertWalkText();
                        break;
                    case 14:
                        removeWalkText();
                        break;
                    case 15:
                        insertLookText();
                        break;
                    case 16:
                        removeLookText();
                        break;
                    case 17:
                        insertUseText();
                        break;
                    case 18:
                        removeUseText();
                        break;
                    case 19:
                        insertTakeText();
                        break;
                    case 20:
                        removeTakeText();
                        break;
                    case 21:
                        insertLookWord();
                        break;
                    case 22:
                        removeLookWord();
                        break;
                    case 23:
                        insertTalkText();
                        break;
                    case 24:
                        removeTalkText();
                        break;
                    case 25:
                        insertInventoryText();
                        break;
                    case 26:
                        removeInventoryText();
                        break;
                    case 29:
                        setSpriteSlot();
                        break;
                    case 31:
                        showSprite();
                        // Showing a sprite also suspends the script, unless the script ends right
                        // after.
                        if (scriptData[scriptPc] != 21) {
                            return;
                        }
                        break;
                    case 32:
                        hideSprite();
                        break;
                    case 33:
                        shakeScreen();
                        // A shake also hands control back to the frame loop. The script resumes
                        // from mode 2 on a later frame.
                        if (scriptData[scriptPc] != 21) {
                            return;
                        }
                        break;
                    case 34:
                        playSoundOp();
                        break;
                    default:
                        break;
                }
                continue;
            }
            switch (i) {
                case 2:
                    // Opcode 2 pushes a copy of the variable whose index is the next byte.
                    opA = readImmediate();
                    // The loaded value gets a copy of the variable's text, so that a later
                    // operator that writes into result leaves the variable's text alone.
                    result.flag = variables[opA.number].flag;
                    result.number = variables[opA.number].number;
                    result.text = new StringBuffer(variables[opA.number].text.toString());
                    result.type = variables[opA.number].type;
                    pushValue(result);
                    break;
                // Adds numbers or appends opA's text, with the result taking the type of the lower
                // operand, opB.
                case 3:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 1) {
                        result.number = opA.number + opB.number;
                    } else if (opB.type == 3 || (opB.type >= 16 && opB.type <= 42)) {
                        result.text.append(opA.text.toString());
                        result.type = 3;
                    }
                    pushValue(result);
                    break;
                case 4:
                    // Stores the top value into the variable whose reference (type 6) lies below
                    // it; other types store nothing.
                    opA = popValue();
                    opB = popValue();
                    if (opB.type == 6) {
                        variables[opB.number].flag = opA.flag;
                        variables[opB.number].number = opA.number;
                        variables[opB.number].text = opA.text;
                        variables[opB.number].type = opA.type;
                    }
                    break;
                case 6:
                    // Negates a number or inverts a flag; other types pass through unchanged.
                    opA = popValue();
                    result = opA;
                    if (opA.type == 1) {
                        result.number = opA.number * -1;
                    } else if (opA.type == 4) {
                        result.flag = !opA.flag;
                    }
                    pushValue(result);
                    break;
                case 7:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 1) {
                        result.number = opA.number * opB.number;
                    }
                    pushValue(result);
                    break;
                case 8:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 1) {
                        // Integer division of the lower value by the top one. A zero divisor
                        // throws ArithmeticException, which runScript does not catch.
                        result.number = opB.number / opA.number;
                    }
                    pushValue(result);
                    break;
                case 9:
                    // Opcode 9 pushes the accumulator, and opcode 10 pops into it.
                    pushValue(accumulator);
                    break;
                case 10:
                    accumulator = popValue();
                    break;
                case 11:
                    opA = popValue();
                    // Converts the top value to a flag: a number is true when non-zero, and other
                    // types keep their flag.
                    result = opA;
                    result.type = 4;
                    if (opA.type == 1) {
                        result.flag = opA.number != 0;
                    }
                    pushValue(result);
                    break;
                case 12:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 4) {
                        // Opcodes 12, 13 and 14 apply or, and, and xor to two flags, only when the
                        // lower value is a flag.
                        result.flag = (opA.flag || opB.flag);
                    }
                    pushValue(result);
                    break;
                case 13:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 4) {
                        result.flag = (opA.flag && opB.flag);
                    }
                    pushValue(result);
                    break;
                case 14:
                    opA = popValue();
                    opB = popValue();
                    result = opB;
                    if (opB.type == 4) {
                        result.flag = (opA.flag ^ opB.flag);
                    }
                    pushValue(result);
                    break;
                case 15:
                    opA = popValue();
                    result = opA;
                    if (opA.type == 4) {
                        result.flag = !opA.flag;
                    }
                    pushValue(result);
                    break;
                case 16:
                    opA = popValue();
                    result = opA;
                    switch (opA.type) {
                        case 1:
                            // True when the number is 0 or more; other types keep their flag.
                            result.flag = (opA.number >= 0);
                            break;
                        default:
                            break;
                    }
                    result.type = 4;
                    pushValue(result);
                    break;
                case 17:
                    // Opcodes 17 and 18 change a variable in place: numbers step by one, flags are
                    // set or cleared, and opcode 17 appends a space to text.
                    opA = readImmediate();
                    switch (variables[opA.number].type) {
                        case 1:
                            ++variables[opA.number].number;
                            break;
                        case 3:
                            variables[opA.number].text.append(" ");
                            break;
                        case 4:
                            variables[opA.number].flag = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    opA = readImmediate();
                    switch (variables[opA.number].type) {
                        case 1:
                            --variables[opA.number].number;
                            break;
                        case 3:
                            variables[opA.number].text.insert(variables[opA.number].text.length() - 1, 0);
                            break;
                        case 4:
                            variables[opA.number].flag = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 19: {
                    // Reads a little-endian 16-bit offset from the block base; opcodes 20 and 22
                    // jump the same way on a false or a true flag.
                    int j = readByte() & 0xff | (readByte() & 0xff) << 8;
                    scriptPc = argPositions[argSlot] + j;
                    break;
                }
                case 20: {
                    int k = (readByte() & 0xff) + ((readByte() & 0xff) << 8);
                    opA = popValue();
                    if (!opA.flag) {
                        scriptPc = argPositions[argSlot] + k;
                    }
                    break;
                }
                case 21:
                    // Ends the script. The game is saved unless this run started a timer.
                    scriptRunning = false;
                    if (!timerChanged) {
                        saveState();
                    }
                    System.gc();
                    return;
                case 22: {
                    int j = (readByte() & 0xff) + ((readByte() & 0xff) << 8);
                    opA = popValue();
                    if (opA.flag) {
                        scriptPc = argPositions[argSlot] + j;
                    }
                    break;
                }
                case 24:
                    opA = popValue();
                    opB = popValue();
                    // Equality is compared according to the lower value's type: numbers, text or
                    // flags.
                    result.type = 4;
                    switch (opB.type) {
                        case 1:
                            result.flag = (opA.number == opB.number);
                            break;
                        case 3:
                            result.flag = opB.text.toString().equals(opA.text.toString());
                            break;
                        case 4:
                            result.flag = (opA.flag == opB.flag);
                            break;
                        default:
                            break;
                    }
                    pushValue(result);
                    break;
                case 32:
                    // Opcodes 32, 35 and 36 push the next byte as a number, a type 10 value or a
                    // variable reference.
                    pushByte(readByte());
                    pushByte((byte) 1);
                    break;
                case 35:
                    pushByte(readByte());
                    pushByte((byte) 10);
                    break;
                case 36:
                    pushByte(readByte());
                    pushByte((byte) 6);
                    break;
                default:
                    // An unknown opcode ends the script at once, leaving scriptRunning set.
                    return;
            }
        }
    }

    /**
     * Opcode 219 pushes actionArgs[2] as text; opcode 220 pushes actionArgs[3], and opcode 208
     * pushes lastArgs[0].
     */
    void pushSelectedName() {
        ScriptValue value = new ScriptValue();
        value.type = 3;
        value.text.append(actionArgs[2]);
        pushValue(value);
    }

    void pushSecondName() {
        ScriptValue value = new ScriptValue();
        value.type = 3;
        value.text.append(actionArgs[3]);
        pushValue(value);
    }

    void pushLastArg() {
        ScriptValue value = new ScriptValue();
        value.type = 3;
        value.text.append(lastArgs[0]);
        pushValue(value);
    }

    /**
     * Opcodes 221 to 234 add or remove the popped text in one column list and store the new count.
     * Opcodes 223 and 229 both add to the look list.
     */
    void insertLookText() {
        optionCounts[0] = insertSorted(lookTexts, optionCounts[0], 0);
    }

    void removeLookText() {
        optionCounts[0] = removeOption(lookTexts, optionCounts[0], 0);
    }

    void insertUseText() {
        optionCounts[1] = insertSorted(useTexts, optionCounts[1], 1);
    }

    void removeUseText() {
        optionCounts[1] = removeOption(useTexts, optionCounts[1], 1);
    }

    void insertTakeText() {
        optionCounts[2] = insertSorted(takeTexts, optionCounts[2], 2);
    }

    void removeTakeText() {
        optionCounts[2] = removeOption(takeTexts, optionCounts[2], 2);
    }

    void insertWalkText() {
        optionCounts[3] = insertSorted(walkTexts, optionCounts[3], 3);
    }

    void removeWalkText() {
        optionCounts[3] = removeOption(walkTexts, optionCounts[3], 3);
    }

    void insertLookWord() {
        optionCounts[0] = insertSorted(lookTexts, optionCounts[0], 0);
    }

    void removeLookWord() {
        optionCounts[0] = removeOption(lookTexts, optionCounts[0], 0);
    }

    void insertTalkText() {
        optionCounts[4] = insertSorted(talkTexts, optionCounts[4], 4);
    }

    void removeTalkText() {
        optionCounts[4] = removeOption(talkTexts, optionCounts[4], 4);
    }

    void insertInventoryText() {
        optionCounts[5] = insertSorted(inventoryTexts, optionCounts[5], 5);
    }

    void removeInventoryText() {
        optionCounts[5] = removeOption(inventoryTexts, optionCounts[5], 5);
    }

    void setActionText() {
        // The buffer is replaced by the popped value's text object, which is then shown as the
        // description.
        actionBuffer.setLength(0);
        actionBuffer = popValue().text;
        setDescription(actionBuffer.toString());
    }

    void setCommand() {
        // Copies the popped text and locks input, so mode 32 starts it as a dialogue.
        commandBuffer.setLength(0);
        commandBuffer.append((Object) popValue().text);
        inputLocked = 1;
    }

    void setSpriteSlot() {
        // Pops the slot, then a two-digit hex sprite id.
        byte slot = (byte) popValue().number;
        addSprite((byte) parseHex(popValue().text.toString()), slot);
    }

    void showSprite() {
        // Pops a wait flag, then the slot. With the flag set, mode 32 goes to mode 33 to wait for
        // this sprite.
        boolean wait = popValue().flag;
        byte slot = (byte) popValue().number;
        sprites[slot].setFrame(0);
        spriteHidden[slot] = false;
        sprites[slot].setActive(true);
        if (wait) {
            activeSpriteIndex = slot;
        }
        ++shownSpriteCount;
    }

    void hideSprite() {
        // Stops the sprite in the slot, which stays defined.
        byte slot = (byte) popValue().number;
        sprites[slot].setActive(false);
        --shownSpriteCount;
    }

    void loadPortrait() {
        // The old portrait is dropped and collected before the new one is loaded, named by a hex
        // id such as "1A" for 26.
        portraitImage = null;
        tmpIndex = parseHex(popValue().text.toString());
        System.gc();
        portraitImage = midlet.loadImage(tmpIndex);
    }

    void defineSprite() {
        // Pops y, x, a hex image id and then a name.
        spriteVisible[spriteCount] = false;
        spriteOffsetY[spriteCount] = (short) popValue().number;
        spriteOffsetX[spriteCount] = (short) popValue().number;
        int imageId = parseHex(popValue().text.toString());
        // 255/255 coordinates replace the image of an already defined sprite.
        if (spriteOffsetY[spriteCount] == 255 && spriteOffsetX[spriteCount] == 255) {
            String s = popValue().text.toString();
            byte b;
            // When no name matches, the loop stops at spriteCount, and that unnamed slot gets the
            // image.
            for (b = 0; b < spriteCount && !spriteNames[b].equals(s); ++b) {
            }
            spriteImages[b] = midlet.loadImage(imageId);
            return;
        }
        spriteNames[spriteCount] = popValue().text.toString();
        spriteImages[spriteCount] = midlet.loadImage(imageId);
        ++spriteCount;
    }

    void showSpriteByName() {
        // Every entry with the name is shown, and only the scene area is redrawn.
        String s = popValue().text.toString();
        tmpIndex = 0;
        while (tmpIndex < spriteCount) {
            if (spriteNames[tmpIndex].equals(s)) {
                spriteVisible[tmpIndex] = true;
            }
            ++tmpIndex;
        }
        requestSceneRedraw();
        needsRedraw = true;
    }

    void hideSpriteByName() {
        String s = popValue().text.toString();
        tmpIndex = 0;
        while (tmpIndex < spriteCount) {
            if (spriteNames[tmpIndex].equals(s)) {
                spriteVisible[tmpIndex] = false;
            }
            ++tmpIndex;
        }
        requestSceneRedraw();
        needsRedraw = true;
    }

    /**
     * The operand is in tenths of a second, so 5 gives a 500 ms shake. The vibration goes through
     * vibrateIfEnabled and is skipped when vibrationEnabled is off.
     */
    void shakeScreen() {
        shakeDuration = popValue().number * 100;
        shakeFlag = true;
        vibrateIfEnabled(shakeDuration);
        shakeStartMs = System.currentTimeMillis();
        needsRedraw = true;
    }

    void playSoundOp() {
        // The id is a two-digit hex string, so "A0" plays sound 160.
        playSoundIfEnabled(parseHex(popValue().text.toString()));
    }

    /**
     * Queues the roomNames entry at the popped index; mode 3 enters it on its next frame.
     */
    void setInputText() {
        inputBuffer.setLength(0);
        inputBuffer.append(roomNames[popValue().number]);
    }

    /**
     * The script pushes the seconds, then the handler name. The first slot with zero seconds is
     * reused, otherwise a new slot is added, and the start time is taken after both operands are
     * popped.
     */
    void startTimer() {
        byte slot = timerCount;
        for (byte b = 0; b < timerCount; ++b) {
            if (timerSeconds[b] == 0) {
                slot = b;
                break;
            }
        }
        if (slot == timerCount) {
            ++timerCount;
        }
        // Pops the handler name, then the seconds.
        timerNames[slot] = popValue().text.toString();
        timerSeconds[slot] = (byte) popValue().number;
        timerChanged = true;
        timerStartMs[slot] = System.currentTimeMillis();
    }

    void randomOp() {
        // Pops the upper bound, then the lower, and pushes lower + nextRandom(upper - lower + 1)
        // as a number: bounds 1 and 6 give 1 + nextRandom(6).
        int upper = popValue().number;
        int lower = popValue().number;
        pushByte((byte) (MainMidlet.nextRandom(upper - lower + 1) + lower));
        pushByte((byte) 1);
    }

    byte insertSorted(StringBuffer[] buffers, byte count, int column) {
        // Case-insensitive: a text already listed is not added twice, and position counts the
        // entries that sort before it. Example: adding "box" to Apple, Door gives position 1 and
        // the list Apple, box, Door.
        String s = popValue().text.toString();
        byte position = 0;
        tmpIndex = 0;
        matchFound = false;
        while (tmpIndex < count) {
            matchFound = buffers[tmpIndex].toString().toUpperCase().equals(s.toUpperCase());
            if (buffers[tmpIndex].toString().toUpperCase().compareTo(s.toUpperCase()) < 0) {
                ++position;
            }
            if (matchFound) {
                break;
            }
            ++tmpIndex;
        }
        if (!matchFound) {
            ++count;
            tmpIndex = count;
            // Entries from position onward move up one slot to make room.
            while (tmpIndex > position) {
                buffers[tmpIndex].setLength(0);
                buffers[tmpIndex].append(buffers[tmpIndex - 1].toString());
                --tmpIndex;
            }
            buffers[position].setLength(0);
            buffers[position].append(s);
            dirtyFlag = true;
        }
        // The open list is refreshed when this column is the one showing.
        refreshOptions(column, buffers, count);
        return count;
    }

    byte removeOption(StringBuffer[] buffers, byte count, int column) {
        // Removes the first case-insensitive match and moves the later entries down one.
        String s = popValue().text.toString();
        tmpIndex = 0;
        while (tmpIndex < count) {
            if (buffers[tmpIndex].toString().toUpperCase().equals(s.toUpperCase())) {
                buffers[tmpIndex].setLength(0);
                --count;
                if (tmpIndex < count) {
                    hexValue = tmpIndex;
                    while (hexValue < count) {
                        buffers[hexValue].setLength(0);
                        buffers[hexValue].append((Object) buffers[hexValue + 1]);
                        ++hexValue;
                    }
                }
                break;
            }
            ++tmpIndex;
        }
        refreshOptions(column, buffers, count);
        // dirtyFlag is set even when nothing matched, so the widths are measured again.
        dirtyFlag = true;
        return count;
    }

    void refreshOptions(int column, StringBuffer[] buffers, byte count) {
        // Only the column now shown is copied back, and only when its size changed; the selection
        // then returns to the top.
        if (column == selectedSlot && optionTotal != count) {
            copyOptions(buffers, count);
            selectedIndex = 0;
        }
    }

    int parseHex(String s) {
        hexValue = 0;
        String upper = s.toUpperCase();
        // Reads exactly the first two characters as hex digits, in either case: "1f" gives 31, and
        // any further characters are ignored.
        digitValue = "0123456789ABCDEF".indexOf(upper.charAt(1));
        hexValue += digitValue;
        digitValue = "0123456789ABCDEF".indexOf(upper.charAt(0));
        hexValue += 16 * digitValue;
        return hexValue;
    }
}
