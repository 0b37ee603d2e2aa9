package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

/** The teapot model the image-target renderer keeps; it draws nothing with it. */
public class Teapot {
}
