package com.syvitra.framework.runtime.util;

import com.syvitra.framework.runtime.dao.DAOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;

/**
 * This class provides utility methods for Java serialization to and from files.
 *
 */
public abstract class SerializationUtil {

    /**
     * Reads the object serialized in the given file; throws an unchecked exception when the file is missing or unreadable.
     * @param filePathName
     */
    public static Object deserialize(String filePathName) {
        try {
            // Commons Lang closes the stream after reading. It reports read and class-loading
            // failures as its own SerializationException; only a failure to open becomes
            // DAOException.
            return SerializationUtils.deserialize(new BufferedInputStream(new FileInputStream(filePathName)));
        } catch (FileNotFoundException e) {
            throw new DAOException("File [" + filePathName + "] not found", e);
        }
    }

    /**
     * Writes the given object to the given file, replacing its content.
     * @param filePathName
     * @param obj
     */
    public static void serialize(String filePathName, Serializable obj) {
        try {
            // FileOutputStream creates or truncates the file, and Commons Lang closes the stream
            // after writing. A missing parent directory gives FileNotFoundException.
            SerializationUtils.serialize(obj, new BufferedOutputStream(new FileOutputStream(filePathName)));
        } catch (FileNotFoundException e) {
            throw new DAOException("File [" + filePathName + "] cannot be written", e);
        }
    }
}
