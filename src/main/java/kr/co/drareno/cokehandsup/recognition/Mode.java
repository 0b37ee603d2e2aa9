/*
 * Four states: logo scanning, self camera, and a done state for each.
 */
package kr.co.drareno.cokehandsup.recognition;

public enum Mode {
    LOGO_SCANNING, LOGO_SCAN_DONE, SELF_CAMERA, SELF_CAMERA_DONE
}
