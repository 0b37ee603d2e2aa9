/*
 * loadModel reads the three parts in fixed order through readPart. readPart reads a count line,
 * then that many entry lines, taking the first size values of each. readLine trims every line and
 * turns an early end of the asset into an IOException. RuntimeExceptions from bad numbers or short
 * lines are rewrapped as IOException, so callers handle a single type. try-with-resources closes
 * the asset stream either way.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A mesh from a text asset in three parts, vertices, normals and texture coordinates: each part is
 * a line with its count of entries, then one line per entry of comma-separated floats (3, 3 and 2).
 */
public class Application3DModel {
    private float[] vertices;
    private float[] normals;
    private float[] texCoords;

    public void loadModel(AssetManager assetManager, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {
            vertices = readPart(reader, 3);
            normals = readPart(reader, 3);
            texCoords = readPart(reader, 2);
        } catch (RuntimeException e) {
            throw new IOException("Bad model " + filename, e);
        }
    }

    private static float[] readPart(BufferedReader reader, int size) throws IOException {
        int count = Integer.parseInt(readLine(reader));
        // For example, a count of 4 with size 3 gives 12 floats, with entry i starting at i*3.
        // Values past size on a line are ignored, and a negative count throws, which loadModel
        // rewraps.
        float[] values = new float[count * size];
        for (int i = 0; i < count; i++) {
            String[] parts = readLine(reader).split(",");
            for (int j = 0; j < size; j++)
                values[i * size + j] = Float.parseFloat(parts[j].trim());
        }
        return values;
    }

    private static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null)
            throw new IOException("Model ends early");
        return line.trim();
    }
}
