package com.quatelin.io.inspector.criteria;

import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.Inspectable;
import com.quatelin.io.inspector.InspectableFile;

/**
 * Matches a file whose size compares with a given size.
 */
public class FileSizeCriteria extends Criteria {

	public enum Comparator {
		EQUALS, LESS_THAN, GREATER_THAN
	}

	private Comparator comparator;
	private long size;

	public FileSizeCriteria(Comparator comparator, long size) {
		this.comparator = comparator;
		this.size = size;
	}

	@Override
	protected boolean meets(Inspectable inspectable) {
		if (!(inspectable instanceof InspectableFile))
			return false;
		long length = ((InspectableFile) inspectable).getSize();
		switch (comparator) {
			case LESS_THAN:
				return length < size;
			case GREATER_THAN:
				return length > size;
			default:
				return length == size;
		}
	}
}
