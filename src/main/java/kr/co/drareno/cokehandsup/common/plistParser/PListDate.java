package kr.co.drareno.cokehandsup.common.plistParser;

import java.util.Date;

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
    void toString(StringBuffer buffer, int offset, int noWhitoffset) {
        appendIndent(buffer, offset, noWhitoffset);
        buffer.append("<date>");
        buffer.append(getValue().toString());
        buffer.append("</date>");
        buffer.append('\n');
    }
}
