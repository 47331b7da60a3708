package in.co.lanrano.fileaway.core;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
	final FileNode owner;

	private DirectoryFilter(FileNode o1) {
		owner = o1;
	}

	/**
	 * The byte argument is ignored.
	 */
	DirectoryFilter(FileNode o1, byte b) {
		this(o1);
	}

	public final boolean accept(File file) {
		boolean result = false;
		if (file != null && !file.isHidden() && file.canRead()
				&& file.isDirectory()) {
			String folderName = file.getName();
			// Folders with these names are skipped, so their images never enter the count.
			if (!folderName.equals("in.co.lanrano.fileaway")
					&& !folderName.equals("FileAway"))
				result = true;
		}

		return result;
	}

}
