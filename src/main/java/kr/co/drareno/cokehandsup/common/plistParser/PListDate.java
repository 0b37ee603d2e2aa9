/*
 * Wraps a Date as a plist value of type Date and writes it as an indented <date> element in UTC.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PListDate extends PListObject<Date> {

    PListDate(Date value) {
        super(value);
    }

    @Override
    public Date getDate() throws PListException {
        return getValue();
    }

    @Override
    public Type getType() {
        return Type.Date;
    }

    @Override
    void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<date>");
        // Locale.US keeps the digits ASCII, and UTC matches the literal 'Z' suffix; for example
        // midnight UTC on the epoch writes 1970-01-01T00:00:00Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        buffer.append(format.format(getValue()));
        buffer.append("</date>");
        buffer.append('\n');
    }
}
