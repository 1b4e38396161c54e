/**
 * A value of the script interpreter in GameScreen. type tells which part is meaningful: 1 and 10
 * numbers, 3 and 16..42 strings, 4 booleans, 6 a variable reference; GameScreen.coerceValue keeps
 * the other parts in step with it.
 */
public class ScriptValue {
    public byte type;
    public int number;
    /** Never null; the interpreter appends to it and shares it between values. */
    public StringBuffer text = new StringBuffer();
    public boolean flag;
}
