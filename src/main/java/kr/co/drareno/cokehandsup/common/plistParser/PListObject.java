/*
 * Base of the plist value types: it holds one value reference, set once, and a Type tag. Each
 * subclass overrides only the getter of its own kind, and the rest throw. toString is
 * package-private and recursive: containers call it on their children with offset plus one.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import java.util.Date;

/** A value of an Apple XML property list; the getters of the other types throw PListException. */
public abstract class PListObject<T> {

    public enum Type {
        String, Bool, Date, Int, Real, Key, Dict, Array
    }

    private final T value;

    PListObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public abstract Type getType();

    public String getString() throws PListException {
        throw new PListException("Not a string: " + getType());
    }

    public boolean getBool() throws PListException {
        throw new PListException("Not a boolean: " + getType());
    }

    public int getInt() throws PListException {
        throw new PListException("Not an integer: " + getType());
    }

    public double getReal() throws PListException {
        throw new PListException("Not a real: " + getType());
    }

    public Date getDate() throws PListException {
        throw new PListException("Not a date: " + getType());
    }

    /** Writes the value as plist XML, offset levels deep with spacesPerLevel spaces a level. */
    abstract void toString(StringBuffer buffer, int offset, int spacesPerLevel);

    void appendIndent(StringBuffer buffer, int offset, int spacesPerLevel) {
        // Writes offset times spacesPerLevel spaces: offset 2 at 4 spaces a level gives 8, and
        // zero or negative gives none.
        for (int i = 0; i < offset * spacesPerLevel; i++)
            buffer.append(' ');
    }
}
