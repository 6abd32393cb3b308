/*
 * Persists Java-serialized objects under the app's private files directory and keeps one backup
 * per name with an old_ prefix. writeObject renames the current file to the backup before writing.
 * readObject falls back to the backup when the primary cannot be read, and fileExists reports true
 * if either copy is present. All three methods are static synchronized, so they share the class
 * lock and only one runs at a time across threads. I/O and deserialization errors are caught
 * inside the methods and are not passed on to the caller.
 */
package com.alrotra.slimehunter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage 
{
	/**
	 * Checking the old_ copy as well lets a caller go on to readObject when only the backup
	 * remains, because readObject falls back to it.
	 */
	public static synchronized Boolean fileExists (Context context, final String filename) {
        File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
        File oldFile = new File(context.getFilesDir().getAbsolutePath() + "/" + "old_" + filename);

        return file.exists() || oldFile.exists();
    }
    
    /**
     * Returns the deserialized object, or null when neither the file nor its backup yields one.
     * The startsWith check limits the fallback to one level, so a failed read of old_x returns
     * null instead of recursing. The nested call re-enters the class lock, which Java monitors
     * allow.
     */
    public static synchronized Object readObject(Context context, final String filename) {
        ObjectInputStream input = null;
        FileInputStream fIn = null;
        Object result = null;
        try {
            fIn = new FileInputStream(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
            input = new ObjectInputStream(fIn);
            result = input.readObject();
        } catch (Exception e) {
            // fall back to the backup copy kept by writeObject
            if (!filename.startsWith("old_"))
                result = readObject(context, "old_" + filename);
        } finally {
            // Streams are closed even after a failure; closing the ObjectInputStream also closes
            // fIn, so the second close has no further effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * An exception part-way leaves a partial file, while the previous contents survive in the old_
     * copy, which readObject then uses if the new file fails to deserialize.
     */
    public static synchronized void writeObject(Context context, final String filename, final Object object) {
        ObjectOutputStream output = null;
        FileOutputStream fOut = null;
        try {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
            // For example, writing savedData.dat twice turns the first write into
            // old_savedData.dat and leaves the second as savedData.dat.
            if(file.exists())
                file.renameTo(new File(context.getFilesDir().getAbsolutePath() + "/" + "old_" + filename));
            fOut = new FileOutputStream(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
            output = new ObjectOutputStream(fOut);
            output.writeObject(object);
        } catch (Exception e) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
