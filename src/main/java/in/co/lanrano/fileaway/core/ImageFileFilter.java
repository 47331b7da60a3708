/*
 * File filter that accepts visible, readable non-directory files named as JPEGs; FileNode.scan
 * counts what it accepts.
 */
package in.co.lanrano.fileaway.core;

import java.io.File;
import java.io.FileFilter;

final class ImageFileFilter implements FileFilter {
	final FileNode owner;

	private ImageFileFilter(FileNode node) {
		owner = node;
	}

	ImageFileFilter(FileNode node, byte b) {
		this(node);
	}

	public final boolean accept(File file) {
		boolean result = false;
		if (file != null && !file.isHidden() && file.canRead()
				&& !file.isDirectory()) {
			// Lower-casing first makes the match case-insensitive, so "IMG.JPG" passes.
			String fileName = file.getName().toLowerCase();
			if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg"))
				result = true;
		}

		return result;
	}
}
