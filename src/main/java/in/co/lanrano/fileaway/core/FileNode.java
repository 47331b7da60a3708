/*
 * Builds a folder tree under a root path and counts the JPEG files in each folder and all folders
 * below it. Callers create a root from a path and call scan; getCount stays 0 until then, and
 * children link back to their folder through getParent.
 */
package in.co.lanrano.fileaway.core;

import java.io.File;
import java.util.ArrayList;

public final class FileNode {
	private File file;
	private FileNode parent;
	private ArrayList children;
	private int count;
	private boolean pruneEmpty = true;

	private FileNode(File f) {
		file = f;
		parent = null;
		children = new ArrayList();
	}

	private FileNode(File f, FileNode p) {
		file = f;
		parent = p;
		children = new ArrayList();
	}

	public FileNode(String path) {
		this(new File(path));
	}

	public final FileNode getChild(int index) {
		return (FileNode) children.get(index);
	}

	public final String getName() {
		return file.getName();
	}

	public final String getPath() {
		return file.getAbsolutePath();
	}

	public final int getCount() {
		return count;
	}

	public final int getChildCount() {
		return children.size();
	}

	public final FileNode getParent() {
		return parent;
	}

	// Recursively counts the images below this folder, dropping empty subfolders
	public final int scan() {
		FileNode node;
		int childImageCount = 0;
		// listFiles returns null for an unreadable or non-directory path, which leaves the node
		// with no children.
		File[] folders = file.listFiles(new DirectoryFilter(this, (byte) 0));

		if (folders != null) {
			for (File folder : folders) {
				node = new FileNode(folder, this);
				children.add(node);
			}

			for (FileNode child : (ArrayList<FileNode>) children)
				childImageCount = childImageCount + child.scan();
		}
		// This runs after every child has scanned, because a child's count is set only by its own
		// scan. Example: 2 JPEGs here, subfolder A holding 3 and subfolder B holding none give
		// children [A] and a count of 5.
		if (pruneEmpty) {
			ArrayList newChildren = new ArrayList();
			for (FileNode child : (ArrayList<FileNode>) children) {
				if (child.count > 0)
					newChildren.add(child);
			}

			children.clear();
			children = newChildren;
		}

		File[] imageFiles = file.listFiles(new ImageFileFilter(this, (byte) 0));
		count = (imageFiles != null ? imageFiles.length : 0) + childImageCount;
		return count;
	}

}
