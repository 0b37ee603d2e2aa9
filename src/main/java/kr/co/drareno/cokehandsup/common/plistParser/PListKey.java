/*
 * Wraps a key string as a plist value of type Key, read through getString; its toString adds
 * nothing to the buffer.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

class PListKey extends PListObject<String> {

    PListKey(String value) {
        super(value);
    }

    @Override
    public String getString() throws PListException {
        return getValue();
    }

    @Override
    public Type getType() {
        return Type.Key;
    }

    @Override
    public void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
    }
}
