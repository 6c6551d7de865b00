/*
 * Stand-in for the Pgyer SDK, which no registry serves: a release of the app.
 */
package com.pgyersdk.javabean;

public class AppBean {
	private final String mVersionName;
	private final String mDownloadURL;

	public AppBean(String versionName, String downloadURL) {
		mVersionName = versionName;
		mDownloadURL = downloadURL;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getDownloadURL() {
		return mDownloadURL;
	}
}
