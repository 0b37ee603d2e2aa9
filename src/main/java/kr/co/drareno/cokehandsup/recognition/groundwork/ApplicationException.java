/*
 * A checked exception that also keeps its message in a field, so getString returns exactly the
 * text passed to the constructor.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork;

public class ApplicationException extends Exception {
    private final String string;

    public ApplicationException(String string) {
        super(string);
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
