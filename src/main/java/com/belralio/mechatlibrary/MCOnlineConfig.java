/*
 * Two string maps that the host fills through the getters, which hand out the object's own maps,
 * so a put on the result changes this config. Because it is Serializable and its fields are
 * HashMaps, it can travel whole as an Intent extra.
 */
package com.belralio.mechatlibrary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户上线的属性。
 * 由宿主应用填写，交给letUserOnline和startMCConversationActivity；作为Intent的extra传递。
 */
public class MCOnlineConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> config = new HashMap<String, String>();
	private HashMap<String, String> extraParams = new HashMap<String, String>();

	/**
	 * 随上线请求一起发送的字段
	 */
	public Map<String, String> getConfig() {
		return config;
	}

	/**
	 * 以JSON形式放在extraParams里发送的字段
	 */
	public Map<String, String> getExtraParams() {
		return extraParams;
	}
}
