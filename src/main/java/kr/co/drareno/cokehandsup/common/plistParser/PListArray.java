/*
 * Wraps the parsed list of plist values in file order; toString writes each item one level deeper
 * than the array tags.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import java.util.List;

public class PListArray extends PListObject<List<PListObject>> {

    PListArray(List<PListObject> value) {
        super(value);
    }

    public int size() {
        return getValue().size();
    }

    public String getString(int index) throws PListException {
        // A bad index throws IndexOutOfBoundsException from the list; an item of another type
        // throws PListException.
        return getValue().get(index).getString();
    }

    @Override
    public Type getType() {
        return Type.Array;
    }

    @Override
    void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<array>\n");
        for (PListObject item : getValue())
            item.toString(buffer, offset + 1, spacesPerLevel);
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("</array>\n");
    }
}
