package com.quatelin.mobile.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Checks installed applications, or applications described by a store page,
 * against a list of {@link Criteria}.
 */
public class AndroidApplicationInspector {

	/**
	 * A rule on one thing an application offers, named by its key:
	 * {@link #KEY_PACKAGE_NAME}, {@link #KEY_TITLE} (an installed application's
	 * label) or {@link #KEY_CREATOR} (known for described applications only).
	 */
	public static class Criteria {

		public enum Comparator {
			EQUALS, STARTSWITH, ENDSWITH, CONTAINS
		}

		public static final String KEY_PACKAGE_NAME = "packageName";
		public static final String KEY_TITLE = "title";
		public static final String KEY_CREATOR = "creator";

		private String key;
		private Object value;
		private Comparator comparator;

		public Criteria(String key, Object value, Comparator comparator) {
			this.key = key;
			this.value = value;
			this.comparator = comparator;
		}

		private boolean matches(String packageName, String title, String creator) {
			String data = KEY_PACKAGE_NAME.equals(key) ? packageName : KEY_TITLE.equals(key) ? title
					: KEY_CREATOR.equals(key) ? creator : null;
			if (data == null || value == null)
				return false;
			String text = value.toString();
			switch (comparator) {
				case STARTSWITH:
					return data.startsWith(text);
				case ENDSWITH:
					return data.endsWith(text);
				case CONTAINS:
					return data.contains(text);
				default:
					return data.equals(text);
			}
		}
	}

	private Context context;
	private List<Criteria> criteria = new Vector<Criteria>();

	public AndroidApplicationInspector(Context context) {
		this.context = context;
	}

	public void addCriteria(Criteria criteria) {
		this.criteria.add(criteria);
	}

	/**
	 * @return the criteria the installed application matches
	 */
	public List<Criteria> inspect(ApplicationInfo info) {
		PackageManager pm = context.getPackageManager();
		return inspect(info.packageName, String.valueOf(info.loadLabel(pm)), null);
	}

	/**
	 * @return the criteria the described application matches
	 */
	public List<Criteria> inspect(ApplicationDescriptor descriptor) {
		return inspect(descriptor.packageName, descriptor.title, descriptor.creator);
	}

	private List<Criteria> inspect(String packageName, String title, String creator) {
		List<Criteria> matched = new ArrayList<Criteria>();
		for (Criteria c : criteria) {
			if (c.matches(packageName, title, creator))
				matched.add(c);
		}
		return matched;
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
