/*
 * Stand-in for Umeng's online configuration, which the served Umeng analytics packages no longer
 * hold.
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
