/*
 * Wraps a Double as a plist value of type Real, returns it through getReal and writes it as an
 * indented <real> element using Java's default double text.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

class PListReal extends PListObject<Double> {

    PListReal(Double value) {
        super(value);
    }

    @Override
    public double getReal() throws PListException {
        return getValue().doubleValue();
    }

    @Override
    public Type getType() {
        return Type.Real;
    }

    @Override
    public void toString(StringBuffer buffer, int offset, int spacesPerLevel) {
        appendIndent(buffer, offset, spacesPerLevel);
        buffer.append("<real>");
        buffer.append(getValue());
        buffer.append("</real>");
        buffer.append('\n');
    }
}
