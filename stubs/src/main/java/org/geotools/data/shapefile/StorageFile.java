/*
 * Stand-in for gt-shapefile's StorageFile (gt-shapefile is not served): a temporary file that is
 * written in place of a shapefile's file and then replaces it.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public class StorageFile {
	private final File original;

	private final File temp;

	StorageFile(File original) {
		this.original = original;
		this.temp = new File(original.getParentFile(), "~" + System.nanoTime() + original.getName());
	}

	/** The temporary file; it is created by whoever writes it first. */
	public File getFile() {
		return temp;
	}

	public FileChannel getWriteChannel() throws IOException {
		return FileChannel.open(temp.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}

	/** Moves each temporary file that was written over its original; the others leave no file. */
	public static void replaceOriginals(StorageFile... files) throws IOException {
		for (StorageFile file : files) {
			if (file.temp.exists()) {
				Files.move(file.temp.toPath(), file.original.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
