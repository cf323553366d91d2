package com.dradanex.utils;

import java.io.File;
import java.util.Locale;

/**
 * This class helps to identify in which operating environment the run time system is; we work with a subset of all available OS types: - Windows - Linux
 * - Android - MacOS - Solaris - AIX.
 */
public class Os {

	public final static String OS_TYPE_WINDOWS = "windows";
	public final static String OS_TYPE_LINUX = "linux";
	public final static String OS_TYPE_SOLARIS = "solaris";
	public final static String OS_TYPE_MACOS = "macos";
	public final static String OS_TYPE_ANDROID = "android";
	public final static String OS_TYPE_AIX = "aix";
	public final static String OS_TYPE_UNKNOWN = "unkonwn";

	/* Identifier to interpret the operating system type */
	private static String THIS_OS_TYPE;

	private Os() {}

	static {
		// identify which operating system is present
		String osNameLower = System.getProperty("os.name", "generic").toLowerCase(Locale.US);
		/*
		 * Windows?
		 */
		if (osNameLower.startsWith(OS_TYPE_WINDOWS) || (File.separatorChar != '/')) {
			// Any platform whose file separator is not '/' is also classed as Windows, whatever
			// os.name reports.
			THIS_OS_TYPE = OS_TYPE_WINDOWS; // note that this also matches on
											// Windows 95/98/ME
		} else {
			/*
			 * Not Windows: Check other OS:
			 */
			if (osNameLower.startsWith(OS_TYPE_LINUX)) {
				// Android is told apart from Linux by the "Dalvik" VM name
				if (System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")) {
					// Google Android
					THIS_OS_TYPE = OS_TYPE_ANDROID;
				} else {
					THIS_OS_TYPE = OS_TYPE_LINUX;
				}
			} else if (osNameLower.startsWith("sunos")) {
				THIS_OS_TYPE = OS_TYPE_SOLARIS;
			} else if (osNameLower.startsWith("mac os") || osNameLower.startsWith("darwin")) {
				THIS_OS_TYPE = OS_TYPE_MACOS;
			} else if (osNameLower.startsWith("aix")) {
				THIS_OS_TYPE = OS_TYPE_AIX;
			} else {
				THIS_OS_TYPE = OS_TYPE_UNKNOWN;
			}
		}
	}

	/**
	 * Raw os.name, or "unknown" if unset; getOsType gives the normalised form.
	 */
	public static String getOsName() {
		return System.getProperty("os.name", "unknown");
	}

	public static String getOsArch() {
		return System.getProperty("os.arch", "unknown");
	}

	/**
	 * One of the OS_TYPE_ constants, fixed once when the class loads.
	 */
	public static String getOsType() {
		return THIS_OS_TYPE;
	}

	public static boolean isWindows() {
		return THIS_OS_TYPE.equals(OS_TYPE_WINDOWS);
	}

	public static boolean isLinux() {
		return THIS_OS_TYPE.equals(OS_TYPE_LINUX);
	}

	public static boolean isUnixLike() {
		// True on any '/'-separator system other than Mac; a Mac counts only when os.version
		// starts with "10.", so "10.15" passes and "11.2" does not.
		return (File.separatorChar == '/' && !isMac()) || (isMac() && System.getProperty("os.version", "").startsWith("10."));
	}

	public static boolean isMac() {
		return THIS_OS_TYPE.equals(OS_TYPE_MACOS);
	}

	public static boolean isAndroid() {
		return THIS_OS_TYPE.equals(OS_TYPE_ANDROID);
	}

	public static boolean isSolaris() {
		return THIS_OS_TYPE.equals(OS_TYPE_SOLARIS);
	}

	public static boolean isAix() {
		return THIS_OS_TYPE.equals(OS_TYPE_AIX);
	}

	public static boolean isArchx86() {
		// Substring match, so "x86" and "x86_64" pass but "amd64" does not.
		return getOsArch().toLowerCase(Locale.US).indexOf("x86") >= 0;
	}

	/**
	 * @return Returns the android API version; else 0 if the Os isn't running on android
	 */
	public static int getAndroidApiLevel() {
		int ver = 0;
		if (!isAndroid()) {
			ver = 0;
		} else {
			try {
				// Reflection keeps Android classes out of compile-time dependencies; any lookup
				// failure leaves ver at 0.
				final Class<?> libClass = Class.forName("android.os.Build$VERSION");
				ver = libClass.getDeclaredField("SDK_INT").getInt(null);
			} catch (final Exception ignored) {}
		}
		return ver;
	}
}
