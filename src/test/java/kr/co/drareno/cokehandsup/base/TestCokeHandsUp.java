/*
 * Ensures the server is up and its address set before the app loads Constants, by touching
 * TestBackend in a static initializer.
 */
package kr.co.drareno.cokehandsup.base;

import kr.co.drareno.cokehandsup.TestBackend;

/**
 * Robolectric creates this "Test" + application class instead of CokeHandsUp, so the backend
 * stand-in is up and cokehandsup.http_domain set before any test code can load common.Constants.
 */
public class TestCokeHandsUp extends CokeHandsUp {
    static {
        TestBackend.url();
    }
}
