/*
 * Two file helpers: one empties a directory through Commons IO, the other writes each regular file
 * under a folder into a zip stream, named by its path relative to that folder. Both catch their
 * errors and only log the message, so callers get no exception back.
 */
package com.quanenix.burn.utilitily;

import com.quanenix.burn.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Deletes everything inside the directory; the directory itself stays.
	 */
	public static void deleteAllFiles(File dir) {
		try {
			org.apache.commons.io.FileUtils.cleanDirectory(dir);
		} catch (IOException | IllegalArgumentException e) {
			Log.errorln(e.getMessage());
		}
	}

	/**
	 * Zips the files of the folder (paths relative to it) into out, and closes out.
	 */
	public static void zipFolderToStream(String folder, OutputStream out) {
		Path root = Paths.get(folder);
		// Both resources close in reverse order when the try ends, so out is closed along with the
		// zip, on error as well.
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> walk = Files.walk(root)) {
			// Collecting first ends the walk before any copying; directories get no entry of their
			// own, so an empty subfolder is left out of the zip.
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path file : files) {
				// Entry names use '/' whatever the platform separator, e.g. sub\a.bin on Windows
				// becomes sub/a.bin.
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			Log.errorln(e.getMessage());
		}
	}
}
