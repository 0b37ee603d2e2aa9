/*
 * Holds the library's log tag as a shared string constant.
 */
package kr.co.drareno.lib;

public class AbConstants
{
    public static final String TAG = "DrarenoLib";
}
