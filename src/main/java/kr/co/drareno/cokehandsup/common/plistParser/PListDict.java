/*
 * Gives keyed access to a parsed dict. Order is kept because the parser fills a LinkedHashMap, and
 * toString writes the entries back in that order, each key and its value one level in.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import java.util.Map;
import java.util.Set;

/** A dict, its keys in the file's order. */
public class PListDict extends PListObject<Map<String, PListObject>> {

    PListDict(Map<String, PListObject> value) {
        super(value);
    }

    public Set<String> keySet() {
        return getValue().keySet();
    }

    public PListObject get(String key) {
        // Returns null for a missing key, unlike getBool, which throws.
        return getValue().get(key);
    }

    public boolean has(String key) {
        return getValue().containsKey(key);
    }

    public boolean getBool(String key) throws PListException {
        if (!has(key))
            throw new PListException("No key " + key);
        // A key that is present but whose value is not a boolean throws PListException from that
        // value's getBool.
        return get(key).getBool();
    }

    @Override
    public Type getType() {
        return Type.Dict;
    }

    @Override
    void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<dict>\n");
        for (Map.Entry<String, PListObject> entry : getValue().entrySet()) {
            appendIndent(buffer, offset + 1, spacesPerLevel);
            buffer.append("<key>").append(entry.getKey()).append("</key>\n");
            entry.getValue().toString(buffer, offset + 1, spacesPerLevel);
        }
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("</dict>\n");
    }
}
