package com.dradanex.utils;

import java.io.File;
import java.io.IOException;

public class FileTraversal<T> {
	/**
	 * The depth counter is static, so every traversal on every thread shares it.
	 */
	private static int level = 0;	
	private T userData;
	
	public FileTraversal(T userObj) {
		userData = userObj;
	}
	
	public FileTraversal() {
		this(null);
	}
	
	/**
	 * For directories the order is beforeAnyFile, onDirectory, children depth-first, then
	 * afterDirectory. Directories can therefore be deleted in afterDirectory once their contents
	 * are gone.
	 */
	public final void traverse(File f) throws IOException {
		if (f.isDirectory()) {
			beforeAnyFile(f);
			onDirectory(f);
			
			File[] childs = f.listFiles();
			// listFiles() returns null for unreadable directories
			if (childs != null) {
				for (File child : childs) {
					level = level + 1;
					traverse(child);
					level = level - 1;
				}
			}
			
			afterDirectory(f);
			return;
		}
		
		beforeAnyFile(f);		
		onFile(f);
	}
	
	/**
	 * 
	 * @param d the directory which is about to be traversed
	 */
	public void onDirectory(File d) {
	}
	
	/**
	 * 
	 * @param f The file which is ready to be treated
	 */
	public void onFile(File f) {
		
	}
	
	/**
	 * called on any file or directory before treatments begin
	 * @param f
	 */
	public void beforeAnyFile(File f) {
		
	}
	
	/**
	 * Called on every directory after all treatments ended for every file
	 * @param d
	 */
	public void afterDirectory(File d) {
		
	}	


	public static final int getLevel() {
		return level;
	}


	public final T getUserData() {
		return userData;
	}
	
}
