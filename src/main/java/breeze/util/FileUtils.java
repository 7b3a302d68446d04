package breeze.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File operations on path strings. A null path counts as a missing file.
 */
public class FileUtils {

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isFile(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean makeDirs(String dir) {
		return dir != null && (new File(dir).isDirectory() || new File(dir).mkdirs());
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean delete(String path) {
		return path != null && deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Deletes what the directory holds and keeps the directory.
	 */
	public static boolean clearDir(String dir) {
		File[] children = dir == null ? null : new File(dir).listFiles();
		boolean cleared = children != null;
		if (children != null) {
			for (File child : children) {
				cleared &= deleteFile(child);
			}
		}
		return cleared;
	}

	/**
	 * Bytes of a file, or of everything in a directory; 0 when missing.
	 */
	public static long sizeOf(String path) {
		return path == null ? 0 : sizeOf(new File(path));
	}

	private static long sizeOf(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}

	public static boolean rename(String from, String to) {
		File target = new File(to);
		target.delete();
		return new File(from).renameTo(target);
	}

	/**
	 * When the directory holds more than maxBytes, deletes its oldest files until it holds at most
	 * targetBytes.
	 */
	public static void trimCache(String dir, long maxBytes, long targetBytes) {
		List<File> files = new ArrayList<>();
		if (dir != null) {
			collectFiles(new File(dir), files);
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		if (size <= maxBytes) {
			return;
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File file : files) {
			if (size <= targetBytes) {
				break;
			}
			long length = file.length();
			if (file.delete()) {
				size -= length;
			}
		}
	}

	private static void collectFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					collectFiles(child, files);
				} else {
					files.add(child);
				}
			}
		}
	}
}
