package com.quatelin.mobile.io;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A {@link FileObserver} over a whole directory tree: one observer per
 * directory, directories created later included. {@link #onEvent(int, String)}
 * receives the absolute path of the file the event is about.
 */
public abstract class RecursiveFileObserver extends FileObserver {

	/**
	 * Events each directory is watched for to follow new directories.
	 */
	private static final int NEW_DIRECTORY = CREATE | MOVED_TO;

	private final String root;
	private final int mask;
	private final List<String> excluded = new Vector<String>();
	private final Map<String, FileObserver> observers = new HashMap<String, FileObserver>();

	public RecursiveFileObserver(String path, int mask) {
		// The overrides below never call super, so this object watches nothing itself. Events
		// reach onEvent only through DirectoryObserver.
		super(path, mask);
		this.root = path;
		this.mask = mask;
	}

	/**
	 * Leaves a directory and everything below it unwatched.
	 */
	public void exclude(String path) {
		// Only later watch calls consult the list. Directories already watched stay watched.
		excluded.add(path);
	}

	@Override
	public synchronized void startWatching() {
		watch(new File(root));
	}

	@Override
	public synchronized void stopWatching() {
		// The map is cleared so that a later startWatching builds the tree again.
		for (FileObserver observer : observers.values())
			observer.stopWatching();
		observers.clear();
	}

	private synchronized void watch(File directory) {
		String path = directory.getAbsolutePath();
		// Matching stops at a separator, so excluding /a/b still watches /a/bc.
		for (String ex : excluded)
			if (path.equals(ex) || path.startsWith(ex + File.separator))
				return;
		// A directory found both by listing and by a CREATE event gets only one observer.
		if (!directory.isDirectory() || observers.containsKey(path))
			return;

		// The directory is watched before its children are listed. A subdirectory created in
		// between then still arrives as CREATE.
		FileObserver observer = new DirectoryObserver(path);
		observers.put(path, observer);
		observer.startWatching();

		File[] children = directory.listFiles();
		// listFiles gives null for an unreadable directory, which then has no children to watch.
		if (children != null)
			for (File child : children)
				watch(child);
	}

	private class DirectoryObserver extends FileObserver {

		private final String directory;

		DirectoryObserver(String directory) {
			super(directory, mask | NEW_DIRECTORY);
			this.directory = directory;
		}

		@Override
		public void onEvent(int event, String name) {
			// A null name means the event concerns the watched directory itself, not a file in it.
			if (name == null)
				return;
			File file = new File(directory, name);
			// This runs on the observer's event thread. watch is synchronized against start and
			// stop.
			if ((event & NEW_DIRECTORY) != 0 && file.isDirectory())
				watch(file);
			// Events the subclass did not ask for, added only to follow new directories, stop
			// here.
			if ((event & mask) != 0)
				RecursiveFileObserver.this.onEvent(event, file.getAbsolutePath());
		}
	}
}
