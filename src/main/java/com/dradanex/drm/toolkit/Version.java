/*
 * Prints the toolkit's version string to standard output with no trailing newline.
 */
package com.dradanex.drm.toolkit;

public class Version {
	
	public static void main(String[] args) {
		System.out.print("1.0.6");
	}
	
}
