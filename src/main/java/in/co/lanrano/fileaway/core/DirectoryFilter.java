/*
 * File filter that accepts visible, readable directories except two fixed folder names;
 * FileNode.scan uses it to pick the subfolders it descends into.
 */
package in.co.lanrano.fileaway.core;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
	final FileNode owner;

	private DirectoryFilter(FileNode node) {
		owner = node;
	}

	DirectoryFilter(FileNode node, byte b) {
		this(node);
	}

	public final boolean accept(File file) {
		boolean result = false;
		if (file != null && !file.isHidden() && file.canRead()
				&& file.isDirectory()) {
			String folderName = file.getName();
			// The name match is exact and case-sensitive.
			if (!folderName.equals("in.co.lanrano.fileaway")
					&& !folderName.equals("FileAway"))
				result = true;
		}

		return result;
	}

}
