package com.dalrator.activity.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalrator.R;
import com.dalrator.bean.CallbackBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A file picker that starts in the external storage folder. It lists "/" (the root), ".." (the
 * parent folder), the folders and the files whose name ends in one of the suffixes (";"
 * separated, e.g. ".bin;"). Picking a file hands its path to the callback under "path"; the
 * caller closes the dialog. The icons come from the images map: "/", "..", "." for a folder, a
 * file's extension, and "" for other files.
 */
public class OpenFileDialog {

	private static final String ROOT = "/";
	private static final String PARENT = "..";
	private static final String FOLDER = ".";

	/**
	 * id is the caller's number for the dialog; the picker itself does not use it.
	 */
	public static Dialog createDialog(int id, Context context, String title, CallbackBundle callback,
			String suffix, Map<String, Integer> images) {
		FileSelectView view = new FileSelectView(context, callback, suffix, images);
		return new AlertDialog.Builder(context).setTitle(title).setView(view).create();
	}

	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
		private final CallbackBundle mCallback;
		private final List<String> mSuffixes = new ArrayList<String>();
		private final Map<String, Integer> mImages;
		private String mPath = Environment.getExternalStorageDirectory().getPath();
		private List<Map<String, Object>> mEntries;

		FileSelectView(Context context, CallbackBundle callback, String suffix, Map<String, Integer> images) {
			super(context);
			mCallback = callback;
			mImages = images;
			for (String s : suffix.toLowerCase(Locale.US).split(";")) {
				if (!s.isEmpty()) {
					mSuffixes.add(s);
				}
			}
			setOnItemClickListener(this);
			refresh();
		}

		private void refresh() {
			mEntries = new ArrayList<Map<String, Object>>();
			File dir = new File(mPath);
			if (!ROOT.equals(mPath)) {
				mEntries.add(entry(ROOT, ROOT, ROOT));
				mEntries.add(entry(PARENT, dir.getParent(), PARENT));
			}
			File[] files = dir.listFiles();
			if (files != null) {
				Arrays.sort(files);
				List<Map<String, Object>> plainFiles = new ArrayList<Map<String, Object>>();
				for (File f : files) {
					String name = f.getName();
					if (f.isDirectory()) {
						mEntries.add(entry(name, f.getPath(), FOLDER));
					} else if (matches(name)) {
						int dot = name.lastIndexOf('.');
						String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
						plainFiles.add(entry(name, f.getPath(), mImages.containsKey(ext) ? ext : ""));
					}
				}
				mEntries.addAll(plainFiles);
			}
			setAdapter(new SimpleAdapter(getContext(), mEntries, R.layout.item_open_file,
					new String[] {"img", "name"}, new int[] {R.id.file_icon, R.id.file_name}));
		}

		private boolean matches(String name) {
			String lower = name.toLowerCase(Locale.US);
			for (String s : mSuffixes) {
				if (lower.endsWith(s)) {
					return true;
				}
			}
			return false;
		}

		private Map<String, Object> entry(String name, String path, String imageKey) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("path", path);
			Integer img = mImages.get(imageKey);
			map.put("img", img != null ? img : mImages.get(""));
			return map;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String path = (String) mEntries.get(position).get("path");
			if (new File(path).isDirectory()) {
				mPath = path;
				refresh();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				mCallback.callback(bundle);
			}
		}
	}
}
