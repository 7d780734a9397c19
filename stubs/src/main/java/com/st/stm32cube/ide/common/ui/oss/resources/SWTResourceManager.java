/*
 * Stand-in for the IDE's common SWT resource manager: images loaded from the icons folder of a
 * bundle, kept until that bundle's images are disposed.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class SWTResourceManager {
	private static final Map<Bundle, Map<String, Image>> IMAGES = new HashMap<Bundle, Map<String, Image>>();

	public static synchronized Image getImage(Bundle bundle, String path) {
		Map<String, Image> images = IMAGES.computeIfAbsent(bundle, b -> new HashMap<String, Image>());
		Image image = images.get(path);
		if (image == null) {
			URL url = bundle.getEntry("icons/" + path);
			if (url != null) {
				image = ImageDescriptor.createFromURL(url).createImage();
				images.put(path, image);
			}
		}
		return image;
	}

	public static synchronized void dispose(Bundle bundle) {
		Map<String, Image> images = IMAGES.remove(bundle);
		if (images != null) {
			for (Image image : images.values()) {
				image.dispose();
			}
		}
	}
}
