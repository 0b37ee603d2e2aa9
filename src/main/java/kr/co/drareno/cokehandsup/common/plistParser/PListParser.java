/*
 * parse checks for the plist root element and hands its first child to readValue, which recurses
 * through dict and array and builds the matching PListObject for each element. Every reader leaves
 * the pull parser on the element's end tag, so the caller's next nextTag lands on the following
 * sibling or on the parent's end tag.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Reads an Apple XML property list (plist 1.0): dict, array, key, string, integer, real, true, false, date. */
public class PListParser {

    public static PListObject parse(InputStream in) throws PListException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            // Throws unless the first tag is plist.
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return readValue(parser);
        } catch (PListException e) {
            // Rethrown as is, so its message is not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Anything else, such as an XML error or a NumberFormatException, becomes a
            // PListException.
            throw new PListException("Bad plist: " + e.getMessage());
        }
    }

    /** Reads the value whose start tag is current and leaves the parser on its end tag. */
    private static PListObject readValue(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                Map<String, PListObject> entries = new LinkedHashMap<>();
                // nextTag returns END_TAG at the dict's end tag, which ends the loop; otherwise
                // the entry must start with key.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "key");
                    PListKey key = new PListKey(parser.nextText());
                    // nextText left the parser on the key's end tag; this moves on to the value's
                    // start tag.
                    parser.nextTag();
                    entries.put(key.getString(), readValue(parser));
                }
                return new PListDict(entries);
            }
            case "array": {
                List<PListObject> items = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG)
                    items.add(readValue(parser));
                return new PListArray(items);
            }
            case "string":
                return new PListString(parser.nextText());
            case "integer":
                // Integer.valueOf accepts only the int range, so 3000000000 fails and is reported
                // as a bad plist.
                return new PListInteger(Integer.valueOf(parser.nextText().trim()));
            case "real":
                return new PListReal(Double.valueOf(parser.nextText().trim()));
            case "true":
            case "false":
                // An empty true or false element still gives a start and an end tag; this moves
                // onto the end tag, where the other cases leave the parser too.
                parser.nextTag();
                return new PListBoolean(tag.equals("true"));
            case "date": {
                // Accepts only UTC dates with a literal Z and no fractional seconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new PListDate(format.parse(parser.nextText().trim()));
            }
            default:
                throw new PListException("Unsupported plist element <" + tag + ">");
        }
    }
}
