/*
 * Wraps a Boolean as a plist value of type Bool and writes it as an indented, self-closing <true
 * /> or <false /> element followed by a newline.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

class PListBoolean extends PListObject<Boolean> {

    PListBoolean(Boolean value) {
        super(value);
    }

    @Override
    public boolean getBool() throws PListException {
        return getValue().booleanValue();
    }

    @Override
    public Type getType() {
        return Type.Bool;
    }

    @Override
    public void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append(getValue().booleanValue() ? "<true />" : "<false />");
        buffer.append('\n');
    }
}
