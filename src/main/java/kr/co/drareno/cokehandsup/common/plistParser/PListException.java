/*
 * Checked exception carrying a message, thrown by the plist value accessors.
 */
package kr.co.drareno.cokehandsup.common.plistParser;

public class PListException extends Exception {
	public PListException(String message) {
		super(message);
	}
}
