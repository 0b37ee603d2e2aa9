package kr.co.drareno.cokehandsup.common;

/**
 * The app's name for the library's RealPathUtil.
 */
public class RealPathUtil extends kr.co.drareno.lib.RealPathUtil {
}
