/*
 * Plays the sample adventure end to end on its shipped data. Each test starts the MIDlet through
 * Host, reaches the main menu, starts or continues a game, then presses keys and runs frames
 * itself and checks the GameScreen fields those inputs change. cellar and newGameOnASave build the
 * two shared starting points: the column bar waiting in the start room, and the prompt that New
 * game shows once a save exists. Host.play stops the game loop, so from then on only the frames a
 * test runs move the game, and Host.settle carries each step on until the column bar waits again,
 * pressing key 3 through dialogues.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The sample adventure's play jobs, driven through keys and frames on the shipped data. */
public class AdventureIT {
    /**
     * Column slots of the verb bar, used both as screen.selectedSlot values and as indexes into
     * screen.optionCounts.
     */
    static final int LOOK = 0;
    static final int USE = 1;
    static final int TAKE = 2;
    static final int WALK = 3;
    static final int TALK = 4;
    static final int INVENTORY = 5;

    /**
     * Returns with the game stopped at the column bar (mode 3) in the cellar, the opening dialogue
     * skipped by settle.
     */
    static Host cellar() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.play("New game");
        host.settle();
        return host;
    }

    /**
     * Each pick needs the column bar waiting, so settle follows it; the walk to the garden also
     * writes the save that newGameOnASave relies on.
     */
    static void toGardenWithLamp(Host host) {
        host.pick(TAKE, "Lamp");
        host.settle();
        host.pick(WALK, "Garden");
        host.settle();
    }

    /** Saves in the garden, quits and starts again: New game then asks whether to continue. */
    static Host newGameOnASave() throws Exception {
        Host host = cellar();
        toGardenWithLamp(host);
        // The left soft key leaves the game for the main menu; Quit there ends this run, and
        // newGameAgain starts the MIDlet again on the same record stores.
        host.tap(Host.LEFT_SOFT);
        host.sees(host.midlet.mainMenu);
        host.menu("Quit");
        return newGameAgain();
    }

    /**
     * until fails if 20 frames do not reach mode 23, the prompt New game shows when a save exists.
     */
    static Host newGameAgain() throws Exception {
        Host host = Host.restart();
        host.toMenu();
        host.play("New game");
        host.until(23);
        return host;
    }

    /**
     * Joins every paged dialogue line, so a whole dialogue can be compared however it is split
     * into lines; no lines give an empty string.
     */
    static String dialogue(GameScreen screen) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < screen.pagedOptions.size(); ++i) {
            text.append(screen.pagedOptions.elementAt(i));
        }
        return text.toString();
    }

    @Test
    public void newGameEntersTheStartPlace() throws Exception {
        // menu, unlike play, leaves the game loop to run the start itself; the loop is stopped
        // only once it reaches the first dialogue (mode 10), so the fields below are read while
        // nothing else writes them.
        final Host host = Host.start();
        host.toMenu();
        host.menu("New game");
        final GameScreen screen = host.screen;
        Host.waitFor(new Host.Check() {
            public boolean done() {
                return screen.mode == 10;
            }
        });
        host.stopLoop();
        assertEquals("Cellar", screen.lastArgs[0]);
        assertEquals("Cellar: a damp cellar.", screen.textLines[0]);
        assertNotNull(screen.portraitImage);
        // After settle the cellar's columns are filled: six look entries, two use entries, one
        // take and one walk entry.
        host.settle();
        assertEquals(6, screen.optionCounts[LOOK]);
        assertEquals(2, screen.optionCounts[USE]);
        assertEquals("Lamp", screen.takeTexts[0].toString());
        assertEquals("Garden", screen.walkTexts[0].toString());
        assertEquals("LOOK", screen.statusText);
    }

    @Test
    public void verbColumnsMoveOpenScrollPickAndClose() throws Exception {
        Host host = cellar();
        GameScreen screen = host.screen;
        // RIGHT and KEY_NUM6 each move one column right: LOOK to USE, then on to TAKE, WALK and
        // TALK.
        host.key(Host.RIGHT);
        assertEquals(USE, screen.selectedSlot);
        assertEquals("USE", screen.statusText);
        host.key(Canvas.KEY_NUM6);
        host.key(Canvas.KEY_NUM6);
        host.key(Canvas.KEY_NUM6);
        assertEquals(TALK, screen.selectedSlot);
        // The column after TALK is INVENTORY; with nothing carried it is passed over and the bar
        // wraps to LOOK, and KEY_NUM4 wraps back past it the same way.
        host.key(Host.RIGHT);
        assertEquals("the empty inventory is passed over", LOOK, screen.selectedSlot);
        host.key(Canvas.KEY_NUM4);
        assertEquals(TALK, screen.selectedSlot);
        host.key(Host.RIGHT);

        // FIRE opens the look list in mode 5 after one frame; its six entries are more than one
        // page holds.
        host.key(Host.FIRE);
        host.frames(1);
        assertEquals(5, screen.mode);
        assertEquals(6, screen.optionTotal);
        assertTrue(screen.optionTotal > screen.pageSize);
        // Four steps down select index 4 and scroll the page by one.
        for (int i = 0; i < 4; ++i) {
            host.key(Host.DOWN);
        }
        assertEquals(4, screen.selectedIndex);
        assertEquals(1, screen.scrollTop);
        // KEY_NUM2 moves up: three steps from index 4 land on index 1, the crate; KEY_NUM5 then
        // picks it, and the crate's script removes it, leaving five look entries.
        host.key(Canvas.KEY_NUM2);
        host.key(Canvas.KEY_NUM2);
        host.key(Canvas.KEY_NUM2);
        assertEquals("Crate", screen.optionTexts[screen.selectedIndex].toString());
        host.key(Canvas.KEY_NUM5);
        host.settle();
        assertEquals("The crate falls apart.", dialogue(screen));
        assertEquals(5, screen.optionCounts[LOOK]);

        host.key(Host.FIRE);
        host.frames(1);
        assertEquals(5, screen.mode);
        // KEY_NUM3 closes an open list without picking, back to mode 3.
        host.key(Canvas.KEY_NUM3);
        assertEquals(3, screen.mode);
        host.key(Host.FIRE);
        host.frames(1);
        // LEFT while a list is open changes column and reloads the list in place: from LOOK it
        // wraps past the empty inventory to TALK, whose only entry is the rat.
        host.key(Host.LEFT);
        assertEquals("the talk column's list replaces the look list", TALK, screen.selectedSlot);
        assertEquals(1, screen.optionTotal);
        assertEquals("Rat", screen.optionTexts[0].toString());
        host.key(Host.RIGHT);
        assertEquals(LOOK, screen.selectedSlot);
        assertEquals(5, screen.optionTotal);
    }

    @Test
    public void dialogueScrollsLineByLineAndKey3SkipsItThenTheScriptResumes() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.play("New game");
        // play stops the loop before the opening script reaches its dialogue, so until runs the
        // frames up to it.
        host.until(10);
        GameScreen screen = host.screen;
        // The dialogue has more lines than rows, so DOWN and UP scroll optionBuffers[0] through it
        // one line at a time.
        assertTrue(screen.pagedOptions.size() > screen.optionCount);
        assertEquals(screen.pagedOptions.elementAt(0), screen.optionBuffers[0].toString());
        host.key(Host.DOWN);
        assertEquals(screen.pagedOptions.elementAt(1), screen.optionBuffers[0].toString());
        host.key(Host.UP);
        assertEquals(screen.pagedOptions.elementAt(0), screen.optionBuffers[0].toString());
        // The rat is added to the talk column only by the script after the dialogue: key 3 skips
        // what is left of the dialogue and two frames let the script run to its end.
        assertEquals(0, screen.optionCounts[TALK]);
        host.key(Canvas.KEY_NUM3);
        host.frames(2);
        assertEquals(1, screen.optionCounts[TALK]);
        assertEquals("Rat", screen.talkTexts[0].toString());
        assertFalse(screen.scriptRunning);
    }

    @Test
    public void takeAnItemAndWalkToTheOtherPlaceWhichSavesProgress() throws Exception {
        Host host = cellar();
        // Taking the lamp moves it from the take column into the inventory.
        host.pick(TAKE, "Lamp");
        host.settle();
        assertEquals("You take the lamp.", dialogue(host.screen));
        assertEquals("Lamp", host.screen.inventoryTexts[0].toString());
        assertEquals(0, host.screen.optionCounts[TAKE]);
        // Walking runs the garden's script up to its first dialogue; the walk also saves, which is
        // read back through the MIDlet's settings, two bytes of setting 1 and the carried item in
        // setting 2.
        host.pick(WALK, "Garden");
        host.until(10);
        assertEquals("Garden", host.screen.lastArgs[0]);
        assertEquals("Garden: an overgrown garden.", host.screen.textLines[0]);
        assertEquals("Birds are singing.", dialogue(host.screen));
        byte[] saved = host.midlet.getSetting("1").getBytes();
        assertEquals(1, saved[0]);
        assertEquals(1, saved[4]);
        assertEquals("Lamp", host.midlet.getSetting("2"));
    }

    @Test
    public void inventoryVerbsRunTheirHandlers() throws Exception {
        Host host = cellar();
        GameScreen screen = host.screen;
        host.pick(TAKE, "Lamp");
        host.settle();

        // Picking an inventory item opens a second list (mode 17) whose four entries are the
        // strings 214 to 217.
        host.pick(INVENTORY, "Lamp");
        assertEquals(17, screen.mode);
        for (int i = 0; i < 4; ++i) {
            assertEquals(host.midlet.getString(214 + i), screen.optionTexts[i].toString());
        }
        // The first entry shows the item's description as a dialogue (mode 28); FIRE then returns
        // to the column bar in the same room.
        host.key(Host.FIRE);
        host.frames(3);
        assertEquals(28, screen.mode);
        assertEquals("A brass lamp, still warm.", dialogue(screen));
        host.key(Host.FIRE);
        host.frames(2);
        assertEquals(3, screen.mode);
        assertEquals("Cellar", screen.lastArgs[0]);

        // The second entry opens a list of one entry, the rat (mode 20); picking it gives the
        // rat's refusal line.
        host.pick(INVENTORY, "Lamp");
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals(20, screen.mode);
        assertEquals(1, screen.optionTotal);
        host.key(Host.FIRE);
        host.frames(1);
        assertEquals("The Rat is not interested in the Lamp", dialogue(screen));
        host.settle();

        // The third entry lists Bell and Lever; DOWN then FIRE picks the lever, which refuses the
        // lamp.
        host.pick(INVENTORY, "Lamp");
        host.key(Host.DOWN);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("Bell", screen.optionTexts[0].toString());
        assertEquals("Lever", screen.optionTexts[1].toString());
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.settle();
        assertEquals("You cannot use the Lamp with the Lever", dialogue(screen));

        host.pick(WALK, "Garden");
        host.settle();
        host.pick(TAKE, "Key");
        host.settle();
        // With the key and the lamp carried, three steps down reach the fourth entry, whose list
        // holds only the lamp.
        host.pick(INVENTORY, "Key");
        for (int i = 0; i < 3; ++i) {
            host.key(Host.DOWN);
        }
        host.key(Host.FIRE);
        assertEquals(20, screen.mode);
        assertEquals(1, screen.optionTotal);
        assertEquals("Lamp", screen.optionTexts[0].toString());
        host.key(Host.FIRE);
        host.settle();
        assertEquals("The Key and the Lamp do not fit together.", dialogue(screen));
        assertEquals("Garden", screen.lastArgs[0]);
    }

    @Test
    public void newGameWithASaveOffersToContinueOrToStartOver() throws Exception {
        Host host = newGameOnASave();
        GameScreen screen = host.screen;
        // At the prompt the first answer (string 208) continues the saved game: the garden, the
        // lamp and variable 0 come back.
        assertEquals(host.midlet.getString(208), screen.optionTexts[0].toString());
        assertEquals(host.midlet.getString(209), screen.optionTexts[1].toString());
        host.key(Host.FIRE);
        host.settle();
        assertEquals("Garden", screen.lastArgs[0]);
        assertEquals("Lamp", screen.inventoryTexts[0].toString());
        assertEquals(1, screen.optionCounts[INVENTORY]);
        assertEquals(1, screen.variables[0].number);

        host = newGameAgain();
        screen = host.screen;
        // The second answer (string 209) asks again in mode 29, with answers 210 and 211.
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals(29, screen.mode);
        assertEquals(host.midlet.getString(210), screen.optionTexts[0].toString());
        assertEquals(host.midlet.getString(211), screen.optionTexts[1].toString());
        assertTrue(dialogue(screen).startsWith("Start over?"));
        // The first confirmation answer goes back to the prompt; the second answer there, then the
        // second confirmation answer, starts a fresh game in the cellar, where the lamp can be
        // taken again.
        host.key(Host.FIRE);
        host.frames(1);
        assertEquals("the first answer goes back", 23, screen.mode);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.settle();
        assertEquals("Cellar", screen.lastArgs[0]);
        assertEquals(1, screen.optionCounts[TAKE]);
    }

    @Test(timeout = 30000)
    public void key3LeavesBothNewGamePromptsUp() throws Exception {
        Host host = newGameOnASave();
        GameScreen screen = host.screen;
        // Key 3, which skips dialogues in settle, leaves each prompt in place, so only an answer
        // moves on.
        host.key(Canvas.KEY_NUM3);
        assertEquals(23, screen.mode);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals(29, screen.mode);
        host.key(Canvas.KEY_NUM3);
        assertEquals(29, screen.mode);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.settle();
        assertEquals("Cellar", screen.lastArgs[0]);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndContinueResumes() throws Exception {
        Host host = cellar();
        host.pick(TAKE, "Lamp");
        host.settle();
        // The left soft key switches to the main menu, whose first entry is then Continue;
        // continuing returns to the column bar with room and inventory unchanged.
        host.tap(Host.LEFT_SOFT);
        host.sees(host.midlet.mainMenu);
        assertEquals("Continue", host.midlet.mainMenu.getString(0));
        host.play("Continue");
        host.sees(host.screen);
        assertEquals(3, host.screen.mode);
        assertEquals("Cellar", host.screen.lastArgs[0]);
        assertEquals("Lamp", host.screen.inventoryTexts[0].toString());
    }

    @Test
    public void continueDrawsTheWholeSceneOverTheMenu() throws Exception {
        Host host = cellar();
        // A point inside the portrait panel, in the colour of the cellar's picture.
        final int portrait = host.pixel(20, 20);
        // pixel reads the test's own buffer from settle's last paint, while shownPixel reads the
        // host display that the game loop paints; the first wait sees the menu cover the portrait
        // point.
        host.tap(Host.LEFT_SOFT);
        host.sees(host.midlet.mainMenu);
        Host.waitFor(new Host.Check() {
            public boolean done() {
                return Host.shownPixel(20, 20) != portrait;
            }
        });
        // menu, unlike play, leaves the game loop running, so it is the loop's paint that brings
        // the portrait colour back to the host display.
        host.menu("Continue");
        Host.waitFor(new Host.Check() {
            public boolean done() {
                return Host.shownPixel(20, 20) == portrait;
            }
        });
    }

    @Test
    public void theEndPlaysItsSoundAndShowsItsTexts() throws Exception {
        Host host = cellar();
        toGardenWithLamp(host);
        // In the garden with lamp and key, the key's third inventory entry lists the gate; using
        // the key on it reaches mode 25 after three frames, with sound 160 queued and string 249
        // as the first text line.
        host.pick(TAKE, "Key");
        host.settle();
        host.pick(INVENTORY, "Key");
        host.key(Host.DOWN);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("Gate", host.screen.optionTexts[0].toString());
        host.key(Host.FIRE);
        host.frames(3);
        GameScreen screen = host.screen;
        assertEquals(25, screen.mode);
        assertTrue(screen.soundIds.contains(new Integer(160)));
        assertEquals(host.midlet.getString(249), screen.textLines[0]);
        assertTrue(dialogue(screen).startsWith("The gate swings open"));
    }
}
