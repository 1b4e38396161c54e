/*
 * Plays the shipped adventure from the cellar and checks what scripts do while it runs: when
 * timers fire, what the portrait and sprites draw (judged by pixel colours), how an animated
 * sprite ends, the screen shake, and how the sound and vibration options take effect. Tests
 * advance play with host.frames and host.settle and read the game's state from GameScreen fields.
 * shakeByRat and setOption are helpers shared by several of the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Timers, sprites, shake, sound and vibration in play, on the shipped adventure. */
public class SceneIT {
    /**
     * RGB colours expected at the sampled pixels: the unlit cellar, the lit cellar, the door
     * sprite and the bird.
     */
    static final int CELLAR = 0x463c32;
    static final int LIT_CELLAR = 0x96825a;
    static final int DOOR = 0x5a3214;
    static final int BIRD = 0xe6e6e6;

    /** Talks to the rat until it makes the floor tremble (it does so at random). */
    static void shakeByRat(Host host) {
        // The squeak is random, so tries are capped at 40; each try checks shakeFlag after one
        // frame and settles before talking again.
        for (int i = 0; i < 40; ++i) {
            host.pick(AdventureIT.TALK, "Rat");
            host.frames(1);
            if (host.screen.shakeFlag) {
                return;
            }
            host.settle();
        }
        throw new AssertionError("the rat never squeaked");
    }

    /**
     * Index 0 is Sound and 1 is Vibration, the order MidletIT checks; the left soft key opens the
     * menu, and the game resumes through Continue.
     */
    static void setOption(Host host, int index, boolean on) throws Exception {
        host.tap(Host.LEFT_SOFT);
        host.sees(host.midlet.mainMenu);
        host.menu("Options");
        host.midlet.optionsList.setSelectedIndex(index, on);
        host.midlet.commandAction(host.midlet.returnCommand, host.midlet.optionsList);
        host.sees(host.midlet.mainMenu);
        host.play("Continue");
    }

    @Test
    public void twoTimersFireEachAfterItsSecondsWhileThePlayerWaits() throws Exception {
        Host host = AdventureIT.cellar();
        long started = System.currentTimeMillis();
        host.pick(AdventureIT.USE, "Bell");
        host.settle();
        // Slots are indexed by strike count, and each slot keeps the first time that count was
        // seen; a third strike would overflow the array.
        long[] fired = new long[3];
        while (System.currentTimeMillis() - started < 3000) {
            host.frames(1);
            int strikes = host.screen.variables[2].number;
            if (fired[strikes] == 0) {
                fired[strikes] = System.currentTimeMillis() - started;
            }
            Thread.sleep(20);
        }
        assertEquals(2, host.screen.variables[2].number);
        // A window of 1000–1800 ms and 2000–2800 ms allows for frame pacing and the 20 ms sleeps
        // around the one- and two-second timers.
        assertTrue("first at " + fired[1], fired[1] > 1000 && fired[1] < 1800);
        assertTrue("second at " + fired[2], fired[2] > 2000 && fired[2] < 2800);
    }

    @Test
    public void aScriptChangesThePortraitAndShowsAndHidesAStaticSprite() throws Exception {
        Host host = AdventureIT.cellar();
        host.pick(AdventureIT.USE, "Lever");
        host.settle();
        // The point (20, 20) lies in the portrait and (130, 16) lies on the door sprite; the
        // second pull restores the cellar colour at both points.
        assertEquals(LIT_CELLAR, host.pixel(20, 20));
        assertEquals(DOOR, host.pixel(130, 16));
        host.pick(AdventureIT.USE, "Lever");
        host.settle();
        assertEquals(CELLAR, host.pixel(20, 20));
        assertEquals(CELLAR, host.pixel(130, 16));
    }

    @Test
    public void anAnimatedSpriteHoldsTheScriptOnlyWithTheWaitFlag() throws Exception {
        Host host = AdventureIT.cellar();
        AdventureIT.toGardenWithLamp(host);
        GameScreen screen = host.screen;
        host.pick(AdventureIT.LOOK, "Tree");
        host.frames(2);
        assertEquals("A bird sits in the tree.", AdventureIT.dialogue(screen));
        // The dialogue is already shown while the sprite is still unfinished, so this script did
        // not wait for it.
        assertFalse(screen.sprites[0].isFinished());
        host.settle();

        host.pick(AdventureIT.LOOK, "Sky");
        host.frames(3);
        // While the bird animates, the mode stays 33 and the bird's colour shows at (130, 22); its
        // line follows only once the sprite has finished.
        assertEquals(33, screen.mode);
        assertEquals(BIRD, host.pixel(130, 22));
        host.frames(12);
        assertTrue(screen.sprites[0].isFinished());
        host.settle();
        assertEquals("The bird has flown away.", AdventureIT.dialogue(screen));
        assertFalse(screen.sprites[0].isActive());
        host.frames(1);
        assertTrue(host.pixel(130, 22) != BIRD);
    }

    @Test
    public void theSceneShakesForItsTimeAndComesToRest() throws Exception {
        Host host = AdventureIT.cellar();
        shakeByRat(host);
        boolean moved = false;
        // Five frames are sampled because an offset can be zero on any single frame; a non-zero
        // offset on one frame is enough.
        for (int i = 0; i < 5; ++i) {
            host.frames(1);
            moved |= host.screen.shakeX != 0 || host.screen.shakeY != 0;
        }
        assertTrue(moved);
        // 600 ms outlasts the shake, and the next frame must reset the flag and both offsets.
        Thread.sleep(600);
        host.frames(1);
        assertFalse(host.screen.shakeFlag);
        assertEquals(0, host.screen.shakeX);
        assertEquals(0, host.screen.shakeY);
    }

    @Test
    public void soundPlaysThroughTheHostAndNotWithSoundOff() throws Exception {
        Host host = AdventureIT.cellar();
        host.pick(AdventureIT.USE, "Bell");
        host.settle();
        // The players vector is looked up at the position of the sound id in soundIds.
        int index = host.screen.soundIds.indexOf(new Integer(0x21));
        Player bell = (Player) host.screen.players.elementAt(index);
        assertEquals(Player.STARTED, bell.getState());
        setOption(host, 0, false);
        assertTrue(bell.getState() != Player.STARTED);
        host.pick(AdventureIT.USE, "Bell");
        host.settle();
        assertTrue(bell.getState() != Player.STARTED);
    }

    @Test
    public void theShakeVibratesOnlyWithVibrationOn() throws Exception {
        Host host = AdventureIT.cellar();
        // Host.vibrated is static, so it is reset to zero first; after the shake it must read 500.
        Host.vibrated = 0;
        shakeByRat(host);
        assertEquals(500, Host.vibrated);
        Thread.sleep(600);
        host.frames(1);
        host.settle();
        setOption(host, 1, false);
        // With vibration off, a second shake must leave the value at 500.
        shakeByRat(host);
        assertEquals(500, Host.vibrated);
    }
}
