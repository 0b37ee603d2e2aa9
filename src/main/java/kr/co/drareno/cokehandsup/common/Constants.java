package kr.co.drareno.cokehandsup.common;

/**
 * App-wide settings.
 */
public class Constants {

    /** The backend: scheme://host[:port], no trailing slash. Set with -Dcokehandsup.http_domain. */
    public static final String HTTP_DOMAIN = System.getProperty("cokehandsup.http_domain", "http://127.0.0.1:18080");

    /** Writes Utils.Log lines to logcat. */
    public static final boolean LOG_VISIBLE = true;
}
