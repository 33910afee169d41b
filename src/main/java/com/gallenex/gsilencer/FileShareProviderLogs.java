/*
 * Reuses FileShareProvider's read-only open and one-row metadata query for a second file, whose
 * location is kept in these separate static fields that hide the parent's.
 */
package com.gallenex.gsilencer;

import java.io.File;

/**
 * The same provider for the logs file, under content://com.gallenex.gsilencer.provider.logs/<fileName>.
 */
public class FileShareProviderLogs extends FileShareProvider {

    public static File directory;
    public static String fileName;

    @Override
    File file() {
        return new File(directory, fileName);
    }
}
