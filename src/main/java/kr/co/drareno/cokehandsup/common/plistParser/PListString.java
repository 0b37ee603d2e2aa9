/*
 * Wraps a String as a plist value of type String and writes it as an indented <string> element
 * with the text appended as given, without escaping.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

class PListString extends PListObject<String> {

    PListString(String value) {
        super(value);
    }

    @Override
    public String getString() throws PListException {
        return getValue();
    }

    @Override
    public Type getType() {
        return Type.String;
    }

    @Override
    public void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<string>");
        buffer.append(getValue());
        buffer.append("</string>");
        buffer.append('\n');
    }
}
