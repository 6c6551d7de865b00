package com.dalrator.activity.views.pinnedheader;

/**
 * Sections of a list that is sorted by section, e.g. by first letter: section i holds counts[i]
 * rows and starts where section i - 1 ends. A section may be empty.
 */
public class PinnedSectionIndexer {

	private final String[] mSections;
	private final int[] mPositions;
	private final int mCount;

	/**
	 * sections and counts have one entry per section, in list order.
	 */
	public PinnedSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	/**
	 * The first row of the section, or -1 for a section past the last (or before the first).
	 */
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		return mPositions[section];
	}

	/**
	 * The section that holds the row (the last of the sections starting at or before it, so
	 * empty sections are skipped), or -1 for a row outside the list.
	 */
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		int section = 0;
		for (int i = 0; i < mPositions.length; i++) {
			if (mPositions[i] <= position) {
				section = i;
			}
		}
		return section;
	}
}
