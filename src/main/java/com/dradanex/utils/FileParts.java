package com.dradanex.utils;

import java.io.File;

public final class FileParts {
	
	private String baseName;
	private String extension;
	private File baseFile;
	
	private FileParts() { }
	
	
	/**
	 * Expects at least two elements, the base name and then the extension. The base file is built
	 * from the base name only.
	 */
	public FileParts(String[]parts) {
		baseName = parts[0];
		extension = parts[1];
		baseFile = new File(parts[0]);
	}	

	
	/**
	 * The base filename abstract filename from the filename
	 * @return the base filename without the suffix
	 */
	public final String getBaseName() {
		return baseName;
	}
	
	/**
	 * an abstract File without the suffix
	 * @return the baseName as a <code>File</code>
	 */	
	public final File getBaseFile() {
		return baseFile;
	}
	
	/**
	 * Get the suffix of the filename (not always available – so this can return an empty String)
	 * @return the suffix found in the File
	 */		
	public final String getExtension() {
		return extension;
	}
	
}
