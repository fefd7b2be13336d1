package nl.siegmann.epublib.domain;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/*
 * Stand-in for epublib's Resource, as this app's modified copy is called: one manifest item of a
 * book unpacked into a folder. Its bytes are read from the unpacked file each time they are asked
 * for, as they are on disk (files named in META-INF/encryption.xml stay encrypted).
 */
public class Resource {

	private final String href;
	private final File file;

	/**
	 * href is relative to the package document's folder; file is the unpacked file.
	 */
	public Resource(String href, File file) {
		this.href = href;
		this.file = file;
	}

	public String getHref() {
		return href;
	}

	public byte[] getData() throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	/**
	 * The unpacked file as a URL: "file://" and its absolute path.
	 */
	public String getPath() {
		return "file://" + file.getAbsolutePath();
	}
}
