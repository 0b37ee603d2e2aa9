/*
 * A plain holder with public fields. mTextureID is a one-element array so that GL calls such as
 * glGenTextures can write the name into it.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

import java.nio.Buffer;

/** An RGBA image for a GL texture: its size, its pixels and the GL texture name. */
public class Texture {
    public int mWidth;
    public int mHeight;
    public Buffer mData;
    public int[] mTextureID = new int[1];
}
