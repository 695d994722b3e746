/*
 * Unpacks a zip stream into a new temp directory, returns file URIs for its .json and .mcsv
 * entries as import resources, and deletes that directory tree on close. The directory only exists
 * once extractInitialData has run, so close does nothing before that. Cleanup deletes each file
 * before its parent directory.
 */
package com.calvitro.kernel.initapp.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialDataZipHandler implements AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(InitialDataZipHandler.class);

	private final ZipInputStream inputStream;
	/**
	 * Null until extractInitialData runs; a second extraction replaces it, so close removes only
	 * the latest directory.
	 */
	private Path tempDirectory;

	public InitialDataZipHandler(final ZipInputStream inputStream) {
		this.inputStream = inputStream;
	}

	public List<String> extractInitialData() throws IOException {

		tempDirectory = Files.createTempDirectory("initialData");
		if (tempDirectory == null || !tempDirectory.toFile().exists()) {
			throw new IOException("Unable to create temp directory : " + tempDirectory);
		}
		tempDirectory.toFile().deleteOnExit();

		// The root is made canonical so it compares like for like with each entry's canonical
		// path, with links and ".." resolved on both sides.
		final Path canonicalTempDirectory = tempDirectory.toFile().getCanonicalFile().toPath();
		final List<String> urls = new ArrayList<>();
		ZipEntry entry;
		while ((entry = inputStream.getNextEntry()) != null) {
			final String entryName = entry.getName();
			final File initDataFile = new File(tempDirectory.toFile(), entryName);
			// reject entries that would resolve outside the temp directory
			if (!initDataFile.getCanonicalFile().toPath().startsWith(canonicalTempDirectory)) {
				throw new IOException("Invalid zip entry : " + entryName);
			}
			initDataFile.deleteOnExit();

			if (entry.isDirectory()) {
				final Path directories = Files.createDirectories(initDataFile.toPath());
				if (directories == null || !directories.toFile().exists()) {
					throw new IOException("Unable to create directory : " + directories);
				}
				continue;
			}

			// Matching is case-sensitive, so "a/users.json" is listed but "a/users.JSON" is still
			// written and left out of the result.
			if (entryName.endsWith(".json") || entryName.endsWith(".mcsv")) {
				urls.add(initDataFile.toURI().toString());
			}

			if (initDataFile.exists()) {
				initDataFile.delete();
			}
			// a zip need not list the directories of its files
			Files.createDirectories(initDataFile.getParentFile().toPath());
			initDataFile.createNewFile();
			initDataFile.deleteOnExit();
			try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(initDataFile))) {
				final byte[] buffer = new byte[2048];
				int size;
				// read returns -1 at the end of the current entry, not the whole zip, so this loop
				// copies exactly one entry before getNextEntry moves on.
				while ((size = inputStream.read(buffer)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
			}
		}

		// An empty zip, or one with only other file types, fails here; any files already written
		// stay until close.
		if (urls.isEmpty()) {
			throw new IOException("Input does not contain any import resources.");
		}
		return urls;
	}

	@Override
	public void close() throws IOException {
		if (tempDirectory != null) {
			try {
				Files.walkFileTree(tempDirectory, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
						// A non-null exc means a child of dir could not be visited; rethrowing
						// stops the walk, and the error is wrapped below.
						if (exc == null) {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						}
						throw exc;
					}
				});
				if (tempDirectory.toFile().exists()) {
					tempDirectory.toFile().delete();
				}
				if (tempDirectory.toFile().exists()) {
					throw new IOException("Unable to delete temp directory : " + tempDirectory);
				}
			} catch (final Exception e) {
				LOG.error("Unable to cleanup directory " + tempDirectory, e);
				throw new IOException(e);
			}
		}
	}
}
