/*
 * Runs PListParser on small XML plists built in memory and checks the typed accessors of the
 * PListDict, PListArray and PListObject it returns. parse wraps a body in the plist header and
 * DOCTYPE and feeds it as UTF-8 bytes. One test walks a nested tree and checks values and key
 * order. The other calls wrong accessors and parses malformed bodies, expecting each to throw
 * PListException; the Call interface lets those checked throws be passed as lambdas.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PListParserTest {

    private static PListObject parse(String body) throws PListException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">" + body + "</plist>";
        // The whole document is in memory, so the parser reads from a byte stream rather than a
        // file.
        return PListParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsNestedDictsArraysAndScalarsInFileOrder() throws Exception {
        PListDict root = (PListDict) parse("<dict>\n"
                + "  <key>coke</key><string>coke.mp4</string>\n"
                + "  <key>fanta</key><dict>\n"
                + "    <key>fanta_a.mp4</key><array><string>s1.mp4</string><string>s2.mp4</string></array>\n"
                + "    <key>fanta_b.mp4</key><string>s3.mp4</string>\n"
                + "  </dict>\n"
                + "  <key>count</key><integer> 12 </integer>\n"
                + "  <key>REPEAT</key><false/>\n"
                + "  <key>LOOP</key><true />\n"
                + "</dict>");

        // Keys come back in document order, so the dict keeps insertion order rather than hash
        // order.
        assertArrayEquals(new String[] {"coke", "fanta", "count", "REPEAT", "LOOP"}, root.keySet().toArray());
        assertEquals(PListObject.Type.String, root.get("coke").getType());
        assertEquals("coke.mp4", root.get("coke").getString());

        PListDict fanta = (PListDict) root.get("fanta");
        assertArrayEquals(new String[] {"fanta_a.mp4", "fanta_b.mp4"}, fanta.keySet().toArray());
        PListArray selfies = (PListArray) fanta.get("fanta_a.mp4");
        assertEquals(2, selfies.size());
        assertEquals("s2.mp4", selfies.getString(1));

        // Whitespace around an integer's text is trimmed, so " 12 " reads as 12.
        assertEquals(12, root.get("count").getInt());
        assertTrue(root.has("REPEAT"));
        assertFalse(root.getBool("REPEAT"));
        // Both the self-closing <false/> and <true /> with a space parse as booleans.
        assertTrue(root.getBool("LOOP"));
        assertFalse(root.has("sprite"));
    }

    @Test
    public void wrongTypesMissingKeysAndBadFilesThrowPListException() throws Exception {
        PListDict root = (PListDict) parse("<dict><key>n</key><integer>1</integer></dict>");
        // An integer node refuses getString, so the accessors check the node's type instead of
        // converting.
        expectFailure(() -> root.get("n").getString());
        expectFailure(() -> root.getBool("n"));
        // A missing key throws as well, rather than reading as false.
        expectFailure(() -> root.getBool("missing"));
        // A non-numeric integer, an unclosed tag and a <data> node all fail while parsing, before
        // any accessor is called.
        expectFailure(() -> parse("<dict><key>n</key><integer>x</integer></dict>"));
        expectFailure(() -> parse("<dict><key>n</key><string>unclosed</dict>"));
        expectFailure(() -> parse("<dict><key>d</key><data>AAAA</data></dict>"));
    }

    /**
     * Runnable cannot throw the checked PListException, so this interface is needed for the
     * lambdas.
     */
    private interface Call {
        void run() throws PListException;
    }

    private static void expectFailure(Call call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("PListException expected");
        } catch (PListException expected) {
        }
    }
}
