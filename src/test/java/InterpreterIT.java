/*
 * Checks the script interpreter directly: each test assembles a small bytecode program with Code,
 * installs it as the screen's script and runs it, then reads the results from screen.variables,
 * the verb lists or the save. One GameScreen, loaded once through Host, serves every test, so each
 * test first sets the variables and lists it later checks. Most statements follow one stack
 * pattern: VARIABLE pushes a reference, the expression pushes a value and ASSIGN stores it; END,
 * appended by run, ends the script with scriptRunning false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules, on small programs run by the loaded GameScreen. */
public class InterpreterIT {
    /**
     * Opcodes as the programs below use them: an operand byte follows NUMBER, NUMBER10, VARIABLE,
     * LOAD, INCREMENT and DECREMENT, and a two-byte target follows each jump.
     */
    static final int LOAD = 2, ADD = 3, ASSIGN = 4, NEGATE = 6, MULTIPLY = 7, DIVIDE = 8,
            BOOLEAN = 11, OR = 12, AND = 13, XOR = 14, NOT = 15, INCREMENT = 17, DECREMENT = 18,
            NOT_NEGATIVE = 16, JUMP = 19, JUMP_IF_FALSE = 20, END = 21, JUMP_IF_TRUE = 22, EQUALS = 24,
            NUMBER = 32,
            NUMBER10 = 35, VARIABLE = 36, INSERT_LOOK = 223, REMOVE_LOOK = 224;

    /**
     * Shared by all tests, so variables and lists one test leaves behind are seen by the next
     * unless reset.
     */
    static GameScreen screen;

    @BeforeClass
    public static void load() throws Exception {
        // Host.toMenu waits until the game data has loaded, so the interpreter runs on a loaded
        // screen.
        Host host = Host.start();
        host.toMenu();
        screen = host.screen;
    }

    /**
     * Builds a program as bytes; each method returns the builder so calls chain in program order.
     */
    static class Code {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so operands above 255 or below 0
         * wrap.
         */
        Code op(int code) {
            bytes.write(code);
            return this;
        }

        Code op(int code, int operand) {
            return op(code).op(operand);
        }

        /**
         * A string literal is opcode 37 plus the length's high byte, then its low byte, then one
         * byte per character: "ab" gives 37, 2, 'a', 'b', and a 300-character text starts 38, 44;
         * characters above 255 lose their high byte.
         */
        Code text(String text) {
            op(37 + (text.length() >> 8), text.length() & 255);
            for (int i = 0; i < text.length(); ++i) {
                op(text.charAt(i));
            }
            return this;
        }

        /**
         * Targets are absolute offsets written low byte first: target 11 gives the opcode, 11, 0.
         */
        Code jump(int code, int target) {
            return op(code).op(target & 255).op(target >> 8);
        }

        /**
         * The offset the next byte will take, from which jump targets are computed.
         */
        int at() {
            return bytes.size();
        }

        void run() {
            // Appending END changes the builder, so running the same Code again would add a second
            // END; the argument slot and running flag are reset so runScript runs this program
            // from its start.
            screen.scriptData = op(END).bytes.toByteArray();
            screen.argSlot = 0;
            screen.argPositions[0] = 0;
            screen.scriptRunning = false;
            screen.runScript("");
        }
    }

    static ScriptValue variable(int index) {
        return screen.variables[index];
    }

    @Test
    public void numbersAndStringsKeepTheirTypesOnTheStack() {
        // Each statement fills its own variable from 6 up: 7+5, 6*7, 17/5 truncated to 3, 3
        // negated, "ab"+"cd", and NUMBER10 200.
        new Code().op(VARIABLE, 6).op(NUMBER, 7).op(NUMBER, 5).op(ADD).op(ASSIGN)
                .op(VARIABLE, 7).op(NUMBER, 6).op(NUMBER, 7).op(MULTIPLY).op(ASSIGN)
                .op(VARIABLE, 8).op(NUMBER, 17).op(NUMBER, 5).op(DIVIDE).op(ASSIGN)
                .op(VARIABLE, 9).op(NUMBER, 3).op(NEGATE).op(ASSIGN)
                .op(VARIABLE, 10).text("ab").text("cd").op(ADD).op(ASSIGN)
                .op(VARIABLE, 11).op(NUMBER10, 200).op(ASSIGN).run();
        // A number assigned gets type 1 and its text kept in step, "12"; NUMBER10 gives type 10
        // with text "200".
        assertEquals(1, variable(6).type);
        assertEquals(12, variable(6).number);
        assertEquals("12", variable(6).text.toString());
        assertEquals(42, variable(7).number);
        assertEquals(3, variable(8).number);
        assertEquals("a negative number comes off the stack as its low byte", 253, variable(9).number);
        assertEquals(3, variable(10).type);
        assertEquals("abcd", variable(10).text.toString());
        assertEquals(10, variable(11).type);
        assertEquals("200", variable(11).text.toString());
        assertFalse(screen.scriptRunning);
    }

    @Test
    public void booleansAndComparisons() {
        // BOOLEAN makes any nonzero number true, as 2 under NOT shows; a text plus "" yields a
        // type-3 string like "ab"+"cd", which is then compared with a literal, and LOAD 14 pushes
        // variable 14's value for the last comparison.
        new Code().op(VARIABLE, 6).op(NUMBER, 1).op(BOOLEAN).op(NUMBER, 0).op(BOOLEAN).op(OR).op(ASSIGN)
                .op(VARIABLE, 7).op(NUMBER, 1).op(BOOLEAN).op(NUMBER, 0).op(BOOLEAN).op(AND).op(ASSIGN)
                .op(VARIABLE, 8).op(NUMBER, 1).op(BOOLEAN).op(NUMBER, 1).op(BOOLEAN).op(XOR).op(ASSIGN)
                .op(VARIABLE, 9).op(NUMBER, 2).op(BOOLEAN).op(NOT).op(ASSIGN)
                .op(VARIABLE, 10).op(NUMBER, 4).op(NUMBER, 4).op(EQUALS).op(ASSIGN)
                .op(VARIABLE, 11).text("key").text("").op(ADD).text("key").op(EQUALS).op(ASSIGN)
                .op(VARIABLE, 12).text("key").text("").op(ADD).text("KEY").op(EQUALS).op(ASSIGN)
                .op(VARIABLE, 13).op(NUMBER, 0).op(NOT_NEGATIVE).op(ASSIGN)
                .op(VARIABLE, 14).text("key").text("").op(ADD).op(ASSIGN)
                .op(VARIABLE, 15).op(LOAD, 14).text("key").op(EQUALS).op(ASSIGN).run();
        // Booleans get type 4 and the text "true" or "false"; XOR of two trues is false.
        assertEquals(4, variable(6).type);
        assertTrue(variable(6).flag);
        assertEquals("true", variable(6).text.toString());
        assertFalse(variable(7).flag);
        assertEquals("false", variable(7).text.toString());
        assertFalse(variable(8).flag);
        assertFalse(variable(9).flag);
        assertTrue(variable(10).flag);
        assertTrue(variable(11).flag);
        assertFalse("strings compare case-sensitively", variable(12).flag);
        assertTrue("zero is not negative", variable(13).flag);
        assertTrue(variable(15).flag);
        assertEquals("a compared variable keeps its text", "key", variable(14).text.toString());
    }

    @Test
    public void variablesLoadIncrementAndDecrementByType() {
        // INCREMENT and DECREMENT act by type on the indexed variable: 9 rises to 11 after two
        // increments and its copy falls to 10, false becomes true and true false, and a string
        // gets a space appended.
        new Code().op(VARIABLE, 6).op(NUMBER, 9).op(ASSIGN).op(INCREMENT, 6).op(INCREMENT, 6)
                .op(VARIABLE, 7).op(LOAD, 6).op(ASSIGN).op(DECREMENT, 7)
                .op(VARIABLE, 8).op(NUMBER, 0).op(BOOLEAN).op(ASSIGN).op(INCREMENT, 8)
                .op(VARIABLE, 9).op(NUMBER, 1).op(BOOLEAN).op(ASSIGN).op(DECREMENT, 9)
                .op(VARIABLE, 10).text("go").text("").op(ADD).op(ASSIGN).op(INCREMENT, 10).run();
        assertEquals(11, variable(6).number);
        assertEquals(10, variable(7).number);
        assertTrue(variable(8).flag);
        assertFalse(variable(9).flag);
        assertEquals("go ", variable(10).text.toString());
    }

    @Test
    public void conditionalJumpsTakeTheirBranch() {
        Code code = new Code();
        // Each jump, when taken, skips the 5-byte assignment after it.
        code.op(NUMBER, 0).op(BOOLEAN).jump(JUMP_IF_FALSE, code.at() + 8).op(VARIABLE, 6).op(NUMBER, 1).op(ASSIGN);
        // The receiver chain runs before code.at() is read, so at() is the jump's own offset; its
        // 3 bytes plus the 5 skipped make +8, e.g. the first jump sits at 3 and targets 11.
        code.op(NUMBER, 1).op(BOOLEAN).jump(JUMP_IF_FALSE, code.at() + 8).op(VARIABLE, 7).op(NUMBER, 2).op(ASSIGN);
        code.op(NUMBER, 1).op(BOOLEAN).jump(JUMP_IF_TRUE, code.at() + 8).op(VARIABLE, 8).op(NUMBER, 3).op(ASSIGN);
        code.op(NUMBER, 0).op(BOOLEAN).jump(JUMP_IF_TRUE, code.at() + 8).op(VARIABLE, 9).op(NUMBER, 4).op(ASSIGN);
        code.jump(JUMP, code.at() + 8).op(VARIABLE, 10).op(NUMBER, 5).op(ASSIGN);
        // All five start at 9, so a skipped assignment leaves 9: the false JUMP_IF_FALSE, the true
        // JUMP_IF_TRUE and JUMP skip theirs, while the other two store 2 and 4.
        for (int i = 6; i <= 10; ++i) {
            variable(i).type = 1;
            variable(i).number = 9;
        }
        code.run();
        assertEquals(9, variable(6).number);
        assertEquals(2, variable(7).number);
        assertEquals(9, variable(8).number);
        assertEquals(4, variable(9).number);
        assertEquals(9, variable(10).number);
    }

    @Test
    public void verbListsInsertInOrderOnceAndRemoveByName() {
        // The look column is emptied and made the open column, so inserts also update optionTexts
        // and optionTotal.
        screen.optionCounts[0] = 0;
        screen.selectedSlot = 0;
        screen.optionTotal = 0;
        // Inserting keeps alphabetical order and drops an entry equal to one already there
        // regardless of case: "Box" is dropped as a duplicate of "BOX", leaving BOX, key, lamp.
        new Code().text("lamp").op(INSERT_LOOK).text("BOX").op(INSERT_LOOK).text("key").op(INSERT_LOOK)
                .text("Box").op(INSERT_LOOK).run();
        assertEquals(3, screen.optionCounts[0]);
        assertEquals("BOX", screen.lookTexts[0].toString());
        assertEquals("key", screen.lookTexts[1].toString());
        assertEquals("lamp", screen.lookTexts[2].toString());
        assertEquals("the open column follows", 3, screen.optionTotal);
        assertEquals("lamp", screen.optionTexts[2].toString());

        // Removal matches regardless of case, so "KEY" removes "key"; removing the absent "rope"
        // changes nothing.
        new Code().text("KEY").op(REMOVE_LOOK).text("rope").op(REMOVE_LOOK).run();
        assertEquals(2, screen.optionCounts[0]);
        assertEquals("BOX", screen.lookTexts[0].toString());
        assertEquals("lamp", screen.lookTexts[1].toString());
        assertEquals(2, screen.optionTotal);
    }

    @Test
    public void saveAndRestoreBringBackVariablesPlaceAndInventory() {
        // 200 does not fit a signed byte and comes back as -56, while 3, 0 and 1 come back
        // unchanged.
        int[] values = {3, 0, 200, 1};
        for (int i = 0; i < values.length; ++i) {
            variable(i).type = 1;
            variable(i).number = values[i];
        }
        // Room index 1 is the garden, whose name restoreState puts into inputBuffer.
        screen.currentRoomIndex = 1;
        screen.inventoryTexts[0].setLength(0);
        screen.inventoryTexts[0].append("Key");
        screen.inventoryTexts[1].setLength(0);
        screen.inventoryTexts[1].append("Lamp");
        screen.optionCounts[5] = 2;
        screen.saveState();

        // New ScriptValue objects and cleared inventory count and input buffer make the values
        // asserted below come from the save, not from what memory still holds.
        for (int i = 0; i < values.length; ++i) {
            screen.variables[i] = new ScriptValue();
        }
        screen.optionCounts[5] = 0;
        screen.inputBuffer.setLength(0);
        // The save is read back with loadSavedState, then applied with restoreState.
        screen.loadSavedState();
        screen.restoreState();
        for (int i = 0; i < values.length; ++i) {
            assertEquals(1, variable(i).type);
            assertEquals("values come back as signed bytes", (byte) values[i], variable(i).number);
        }
        assertEquals("Garden", screen.inputBuffer.toString());
        assertEquals(2, screen.optionCounts[5]);
        assertEquals("Key", screen.inventoryTexts[0].toString());
        assertEquals("Lamp", screen.inventoryTexts[1].toString());

        // Saving with no items must restore no items, not the two of the earlier save.
        screen.optionCounts[5] = 0;
        screen.saveState();
        screen.loadSavedState();
        screen.restoreState();
        assertEquals("an empty inventory restores no items", 0, screen.optionCounts[5]);
    }
}
