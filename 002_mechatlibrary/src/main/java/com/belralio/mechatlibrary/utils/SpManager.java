/*
 * Persists SDK session values as strings in the app's default SharedPreferences under fixed keys,
 * plus one boolean flag per cookie value. Getters return null, or false for the flag, when nothing
 * was stored.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SpManager.java 数据的存取管理类。 存放unitid（当前咨询组的唯一标示），cookie（当前用户的唯一标示）
 * urspMsg（排队时的内容变化），ursptime（排队时间变化）
 */
public class SpManager {
	private SharedPreferences sp;
	/**
	 * One editor is created per instance and reused by every setter.
	 */
	private SharedPreferences.Editor editor;

	public SpManager(Context context) {
		this.sp = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = sp.edit();
	}

	/* Unitid: start */
	public void setUnitid(String unitid) {
		editor.putString("mechat_unitid", unitid);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}

	public String getUnitid() {
		// Every string key carries the mechat_ prefix and lives in the same default file the host
		// app uses.
		return sp.getString("mechat_unitid", null);
	}
	/* Unitid: end */

	/* Cookie: start */
	public void setCookie(String cookie) {
		editor.putString("mechat_cookie", cookie);
		editor.commit();
	}

	public String getCookie() {
		return sp.getString("mechat_cookie", null);
	}
	/* Cookie: end */

	/* urspmsg for queue: start */
	public void setUrspMsg(String urspmsg) {
		editor.putString("mechat_urspmsg", urspmsg);
		editor.commit();
	}

	public String getUrspMsg() {
		return sp.getString("mechat_urspmsg", null);
	}
	/* urspmsg for queue: end */

	/* ursptime for queue: start */
	public void setUrspTime(String ursptime) {
		editor.putString("mechat_ursptime", ursptime);
		editor.commit();
	}

	public String getUrspTime() {
		return sp.getString("mechat_ursptime", null);
	}
	/* ursptime for queue: end */

	/* IP: start */
	public void setVisitIp(String visitIp) {
		editor.putString("mechat_visitip", visitIp);
		editor.commit();
	}

	public String getVisitIp() {
		return sp.getString("mechat_visitip", null);
	}
	/* IP: end */

	/*
	 * 是否已上报用户浏览轨迹
	 */
	public boolean isHasVisit(String cookie) {
		// The cookie string itself is the preference key, so each cookie has its own flag, which
		// defaults to false.
		return sp.getBoolean(cookie, false);
	}

	public void setHasVisit(String cookie, boolean isHasVisit) {
		editor.putBoolean(cookie, isHasVisit);
		editor.commit();
	}
}
