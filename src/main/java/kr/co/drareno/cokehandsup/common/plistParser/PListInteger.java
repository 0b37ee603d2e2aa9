/*
 * Wraps an Integer as a plist value of type Int, returns it through getInt and writes it as an
 * indented <integer> element followed by a newline.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

class PListInteger extends PListObject<Integer> {

    PListInteger(Integer value) {
        super(value);
    }

    @Override
    public int getInt() throws PListException {
        return getValue().intValue();
    }

    @Override
    public Type getType() {
        return Type.Int;
    }

    @Override
    void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<integer>");
        buffer.append(getValue());
        buffer.append("</integer>");
        buffer.append('\n');
    }
}
