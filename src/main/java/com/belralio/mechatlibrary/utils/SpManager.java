/*
 * Persists the SDK's per-device settings and session values in the app's default
 * SharedPreferences. One editor is created in the constructor and reused. Every setter puts a
 * value and commits at once, and every getter reads with a fixed default, so values survive
 * restarts and are visible to any SpManager created later. Fixed keys start with mechat_, while
 * two pairs of methods use the caller's string as the key.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpManager {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SpManager(Context context) {
		super();
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reused by all setters; commit writes synchronously on the calling thread.
		editor = sp.edit();
	}

	/*
	 * appkey
	 */
	public void setAppKey(String appkey) {
		editor.putString("mechat_appkey", appkey);
		editor.commit();
	}

	public String getAppKey() {
		// Null when never set; the other string getters behave the same way.
		return sp.getString("mechat_appkey", null);
	}

	/*
	 * unitid
	 */
	public void setUnitid(String unitid) {
		editor.putString("mechat_unitid", unitid);
		editor.commit();
	}

	public String getUnitid() {
		return sp.getString("mechat_unitid", null);
	}

	/*
	 * cookie
	 */
	public void setCookie(String cookie) {
		editor.putString("mechat_cookie", cookie);
		editor.commit();
	}

	public String getCookie() {
		return sp.getString("mechat_cookie", null);
	}

	/*
	 * urspmsg
	 */
	public void setUrspMsg(String urspmsg) {
		editor.putString("mechat_urspmsg", urspmsg);
		editor.commit();
	}

	public String getUrspMsg() {
		return sp.getString("mechat_urspmsg", null);
	}

	/*
	 * ursptime
	 */
	public void setUrspTime(String ursptime) {
		editor.putString("mechat_ursptime", ursptime);
		editor.commit();
	}

	public String getUrspTime() {
		return sp.getString("mechat_ursptime", null);
	}

	/*
	 * visit ip
	 */
	public void setVisitIp(String visitIp) {
		editor.putString("mechat_visitip", visitIp);
		editor.commit();
	}

	public String getVisitIp() {
		return sp.getString("mechat_visitip", null);
	}
	/**
	 * The cookie string itself is the key, so each cookie gets its own flag, which is false until
	 * set.
	 */
	public boolean isHasVisit(String cookie) {
		return sp.getBoolean(cookie, false);
	}

	public void setHasVisit(String cookie, boolean value) {
		editor.putBoolean(cookie, value);
		editor.commit();
	}

	/**
	 * 记录当前客服执行事件是否显示
	 */
	public void setShowEvent(boolean showEvent) {
		editor.putBoolean("mechat_show_event", showEvent);
		editor.commit();
	}

	public boolean getShowEvent() {
		// Defaults to true, so events are shown until turned off.
		return sp.getBoolean("mechat_show_event", true);
	}

	/**
	 * 记录当前加载消息条数
	 * 
	 * @param length
	 */
	public void setPageLoadLength(int length) {
		editor.putInt("mechat_page_load_length", length);
		editor.commit();
	}

	public int getPageLoadLength() {
		// Returns 30 when never set.
		return sp.getInt("mechat_page_load_length", 30);
	}

	/**
	 * 设置是否显示语音录音转文字信息
	 * 
	 * @param showVoiceMessage
	 */
	public void setShowVoiceMessage(boolean showVoiceMessage) {
		editor.putBoolean("mechat_show_voicemessage", showVoiceMessage);
		editor.commit();
	}

	public boolean getShowVoiceMessage() {
		return sp.getBoolean("mechat_show_voicemessage", true);
	}

	/**
	 * cache inner
	 */
	public void setInnerName(String innerName) {
		editor.putString("mechat_innerName", innerName);
		editor.commit();
	}

	public String getInnerName() {
		return sp.getString("mechat_innerName", null);
	}

	/**
	 * innerName is used directly as the key that maps it to a unit id, so a name equal to one of
	 * the fixed keys would overwrite that setting.
	 */
	public void setUnitiIdByInnerName(String innerName, String unitid) {
		editor.putString(innerName, unitid);
		editor.commit();
	}

	public String getUnitIdByInnerName(String innerName) {
		return sp.getString(innerName, null);
	}

	/**
	 * 是否已经上传过设备信息
	 */
	public void setHasUploadDeviceInfo(boolean value) {
		editor.putBoolean("mechat_upload_device_info", value);
		editor.commit();
	}

	public boolean getHasUploadDeviceInfo() {
		// False until set, so device info counts as not uploaded on a fresh install.
		return sp.getBoolean("mechat_upload_device_info", false);
	}

}
