/*
 * Resizes image files to a size set once through initSize, either in place or into a separate
 * target file.
 */
package com.dradanex.drm.data.service;

import java.io.File;
import java.io.IOException;

public interface ICoverMaker {

	public void initSize(int width, int height);
	
	public void resizeImg(File img) throws IOException;

	public void resizeImg(File from, File to) throws IOException;
	
}
