package com.midero.uplus.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name; null files and names come first.
 */
public class FileNameComparator implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		String left = lhs == null ? null : lhs.getName();
		String right = rhs == null ? null : rhs.getName();
		if (left == null) {
			return right == null ? 0 : -1;
		}
		if (right == null) {
			return 1;
		}
		return left.compareTo(right);
	}
}
