/*
 * Singleton bundle that forwards key lookups to the IssueErrors bundle of its own package, in the
 * default locale; a missing bundle makes loading this class fail with a RuntimeException.
 */
package com.dradanex.drm.exception;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * a singleton
 *
 */
public class IssueResources extends ResourceBundle {
	
	private static final IssueResources INSTANCE = new IssueResources();
	private ResourceBundle bundle;
	
	private IssueResources() {
		try {
			bundle = ResourceBundle.getBundle(
				  			 getClass().getPackage().getName() + ".IssueErrors", 
				  			 Locale.getDefault(), getClass().getClassLoader());
		} catch (MissingResourceException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static IssueResources getInstance() {
		return INSTANCE;
	}
	
	@Override
	protected Object handleGetObject(String key) {
		// Returning null for an unknown key makes ResourceBundle.getString throw
		// MissingResourceException, which Issue catches to fall back to the raw key.
		return bundle.containsKey(key) ? bundle.getObject(key) : null;
	}

	@Override
	public Enumeration<String> getKeys() {
		return bundle.getKeys();
	}

}
