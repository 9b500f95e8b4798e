/*
 * Wraps one ZipOutputStream held in a field. createArchive must succeed before addFile or
 * closeArchive, which would otherwise hit a null stream, and closeArchive finishes the file.
 */
package com.brinorex.gxt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geotools.util.logging.Logging;

/**
 * Builds a zip file: create it, add files by path (each stored under its own name), close it.
 */
public class ZipArchive {
    protected static final Logger LOGGER = Logging.getLogger(ZipArchive.class);

    private ZipOutputStream zipStream;

    /** Returns false, logging why, when the archive file cannot be created. */
    public boolean createArchive(String archiveName) {
        try {
            // Any file already at archiveName is overwritten.
            zipStream = new ZipOutputStream(new FileOutputStream(archiveName));
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    public void addFile(String filePath) throws IOException {
        File file = new File(filePath);
        // Entries take only the file name, so two paths ending in the same name make putNextEntry
        // throw a ZipException for the duplicate entry.
        zipStream.putNextEntry(new ZipEntry(file.getName()));
        Files.copy(file.toPath(), zipStream);
        zipStream.closeEntry();
    }

    public void closeArchive() throws IOException {
        zipStream.close();
    }
}
