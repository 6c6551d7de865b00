package com.dalrator.activity.fragment;

import android.support.v4.app.Fragment;

import com.dalrator.activity.views.pinnedheader.PinnedSectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the configuration steps.
 */
public class BaseFragment extends Fragment {

	/**
	 * Told of each drop of the BLE link; a step that shows a loading dialog for the link hides it.
	 */
	public void checkAndHideLoadingDialog() {
	}

	/**
	 * Sections of a list sorted by key: each run of rows with the same key is one section. A null
	 * key stays in the section before it.
	 */
	protected static PinnedSectionIndexer buildIndexer(List<String> keys) {
		List<String> sections = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		for (String key : keys) {
			if (sections.isEmpty() || (key != null && !key.equals(sections.get(sections.size() - 1)))) {
				sections.add(key);
				counts.add(0);
			}
			counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
		}
		int[] countArray = new int[counts.size()];
		for (int i = 0; i < countArray.length; i++) {
			countArray[i] = counts.get(i);
		}
		return new PinnedSectionIndexer(sections.toArray(new String[0]), countArray);
	}

	/**
	 * The section key of a pinyin name: "" for the popular group (a blank name), else its first
	 * letter.
	 */
	protected static String sectionKey(String pingYinName) {
		String name = pingYinName.trim();
		return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
	}
}
