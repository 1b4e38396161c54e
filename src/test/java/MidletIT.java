/*
 * Drives the MIDlet through the Host harness from launch: splash and data loading, the main menu,
 * the help and about forms, options that must survive a quit and restart, quitting, refusal of
 * access from a stored trial record, a failed record write, and pause and resume. Each test begins
 * with Host.start, and the restart tests then read back what the earlier run stored. The two
 * helpers build inputs and read results: text pulls a form item's string, and trialRecord encodes
 * the record saved under "TS".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet's own screens, as a player reaches them from the start. */
public class MidletIT {

    /**
     * The cast is unchecked, so if the item at index is not a StringItem the test fails with a
     * ClassCastException instead of a failed assertion.
     */
    static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    /**
     * Encodes two big-endian longs, 16 bytes in all, with the last check time first and the used
     * time second.
     */
    static byte[] trialRecord(long lastCheck, long usedTime) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeLong(lastCheck);
        output.writeLong(usedTime);
        return buffer.toByteArray();
    }

    @Test
    public void startShowsSplashLoadsDataThenAnyKeyOpensTheMenu() throws Exception {
        // This is taken before Host.start, so the later check covers the whole span from launch
        // until the data is loaded, which must be at least 2000 ms.
        long started = System.currentTimeMillis();
        final Host host = Host.start();
        host.sees(host.screen);
        assertEquals(7, host.midlet.currentState);
        // Loading runs off the test thread, so the flag is polled rather than asserted at once.
        Host.waitFor(new Host.Check() {
            public boolean done() {
                return host.midlet.gameDataLoaded;
            }
        });
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(0, host.screen.loadStep);
        assertEquals("Cellar", host.screen.roomNames[host.screen.startRoom]);
        host.toMenu();
        String[] entries = {"New game", "Help", "Options", "About", "Quit"};
        // Both the count and the order of the entries are checked, so adding or moving an entry
        // breaks this test.
        assertEquals(entries.length, host.midlet.mainMenu.size());
        for (int i = 0; i < entries.length; ++i) {
            assertEquals(entries[i], host.midlet.mainMenu.getString(i));
        }
    }

    @Test
    public void helpAndAboutShowTheirTextsAndReturnToTheMenu() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.menu("Help");
        host.sees(host.midlet.helpForm);
        assertEquals(host.midlet.getString(200), text(host.midlet.helpForm, 0));
        // commandAction is called directly with the command and its screen, in the same way a soft
        // key press would be delivered.
        host.midlet.commandAction(host.midlet.returnCommand, host.midlet.helpForm);
        host.sees(host.midlet.mainMenu);
        host.menu("About");
        Form about = host.form();
        // Using > 0 rather than >= 0 requires the name to appear after the first character of the
        // text.
        assertTrue(text(about, 0).indexOf("Sample Soft GmbH") > 0);
        assertEquals("1.0.0", text(about, 1));
        host.midlet.commandAction(host.midlet.returnCommand, about);
        host.sees(host.midlet.mainMenu);
    }

    @Test
    public void optionsApplyOnReturnAndAreReadBackAfterQuit() throws Exception {
        Host host = Host.start();
        host.toMenu();
        // A sound is started first so the test can see that switching sound off stops a player
        // that is already running.
        host.screen.playSound(0x21);
        Player player = (Player) host.screen.players.elementAt(0);
        assertEquals(Player.STARTED, player.getState());
        host.menu("Options");
        host.sees(host.midlet.optionsList);
        assertEquals(2, host.midlet.optionsList.size());
        assertEquals("Sound", host.midlet.optionsList.getString(0));
        assertEquals("Vibration", host.midlet.optionsList.getString(1));
        // This clears Sound and leaves Vibration selected; the settings take effect only on the
        // return command, as the asserts below check.
        host.midlet.optionsList.setSelectedIndex(0, false);
        host.midlet.commandAction(host.midlet.returnCommand, host.midlet.optionsList);
        assertFalse(host.midlet.soundEnabled);
        assertTrue(host.midlet.vibrationEnabled);
        assertTrue(player.getState() != Player.STARTED);
        host.sees(host.midlet.mainMenu);
        host.menu("Quit");

        Host again = Host.restart();
        // The values are compared in whole seconds because only seconds are read back, e.g.
        // 1234567 ms and 1234999 ms both give 1234.
        assertEquals("the start time is read back in seconds", host.midlet.startTimeMs / 1000L, again.midlet.startTimeMs / 1000L);
        assertFalse(again.midlet.soundEnabled);
        assertTrue(again.midlet.vibrationEnabled);
        assertFalse(again.midlet.optionsList.isSelected(0));
        assertTrue(again.midlet.optionsList.isSelected(1));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.menu("Quit");
        assertFalse(host.running());
    }

    @Test
    public void accessIsRefusedAfterTheTrialOrWhenTheClockWentBack() throws Exception {
        Host host = Host.start();
        host.toMenu();
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // The first record is checked one second ago with 31 days already used; the second is
        // checked one day in the future, as if the clock had been set back.
        long[][] records = {{now - 1000L, 31 * day}, {now + day, 0L}};
        for (int i = 0; i < records.length; ++i) {
            host.midlet.saveRecord("TS", trialRecord(records[i][0], records[i][1]));
            // The restart reads the record just saved, and both cases must show the same notice,
            // whose first item is string 99.
            host = Host.restart();
            Form form = host.form();
            assertEquals(host.midlet.getString(99), text(form, 0));
            if (i == 0) {
                // A resume leaves the notice up and the game unstarted.
                MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
                MIDletBridge.getMIDletAccess(host.midlet).startApp();
                assertEquals(null, host.midlet.gameCanvas.loadingThread);
                assertSame(form, host.shown());
            }
            // The host is replaced on each pass, so the next record is saved through the MIDlet
            // that was just refused.
            host.midlet.commandAction(host.midlet.exitCommand, form);
            assertFalse(host.running());
        }
    }

    @Test
    public void aFailedRecordWriteIsReported() throws Exception {
        // A normal start comes first so the full-storage restart follows an earlier run; the
        // notice it shows must carry string 26.
        Host.start();
        Host host = Host.restartOnFullStorage();
        Form form = host.form();
        assertEquals(host.midlet.getString(26), text(form, 0));
    }

    @Test
    public void pauseAndResumeReturnToTheScreenShown() throws Exception {
        final Host host = Host.start();
        host.toMenu();
        host.menu("Help");
        // Help is on screen during the pause, so the resume must bring back the help form and not
        // the menu.
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.sees(host.midlet.helpForm);

        host.midlet.commandAction(host.midlet.returnCommand, host.midlet.helpForm);
        host.menu("New game");
        host.sees(host.screen);
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        // Pausing the game clears gameThread, so after the resume a new, live thread is required.
        assertEquals(null, host.screen.gameThread);
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.sees(host.screen);
        // The host's hide and show notices for the canvas may still be on their way.
        Host.waitFor(new Host.Check() {
            public boolean done() {
                Thread loop = host.screen.gameThread;
                return loop != null && loop.isAlive();
            }
        });
    }
}
