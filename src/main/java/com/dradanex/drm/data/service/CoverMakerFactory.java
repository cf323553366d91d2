/*
 * Hands out one cover resizer per width/height pair. It loads the platform's implementation class
 * by name, either for Android or for other JVMs, sizes it with initSize and caches it under a
 * "w,h" key.
 */
package com.dradanex.drm.data.service;

import com.dradanex.utils.Os;

import java.util.Map;
import java.util.WeakHashMap;

public class CoverMakerFactory {

	/**
	 * Keys are built fresh on each call and held weakly, so a cached maker can be discarded and
	 * created again later.
	 */
	private static Map<String, ICoverMaker> instances = new WeakHashMap<String, ICoverMaker>(2);
	
	public static ICoverMaker getCoverMakerInstance(int w, int h) {
		String key = String.valueOf(w) + "," + String.valueOf(h);
		ICoverMaker cm;

		synchronized(instances) {
			cm = instances.get(key);
			if (cm == null) {

				String implementation;
				if (Os.isAndroid())
					implementation = "android.impl.drm.data.service.CoverMaker";
				else
					implementation = "hotspot.impl.drm.data.service.CoverMaker";
				
				try {
					cm = (ICoverMaker) Class.forName(implementation).newInstance();
					cm.initSize(w, h);
					
					instances.put(key, cm);
					
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
		}
		
		return cm;
	}
}
