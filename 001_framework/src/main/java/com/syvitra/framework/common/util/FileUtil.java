/*
 * Wraps UTF-8 file reading from java.nio so callers get an UncheckedIOException instead of a
 * checked IOException. A file can be read whole with readFileAsString, or opened with getReader,
 * read with readLine and released with close.
 */
package com.syvitra.framework.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class FileUtil {

    public static String readFileAsString(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The caller owns the returned reader and must hand it to close when finished.
     */
    public static BufferedReader getReader(File file) {
        try {
            return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next line, or null at the end. */
    public static String readLine(BufferedReader in) {
        try {
            // A null return marks the end of input, so loops read until null.
            return in.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void close(BufferedReader in) {
        try {
            // A null reader is ignored, so close can sit in a finally block even when getReader
            // threw and the variable stayed null.
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
