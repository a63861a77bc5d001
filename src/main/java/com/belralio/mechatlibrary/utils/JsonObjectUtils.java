/*
 * Turns the server's JSON into beans: an agent, a list of events, or one message, choosing the
 * subclass from a type field and copying each key into the setter of the same name. Keys that are
 * absent become null through hasKeyAndReturnString, while status, direction and createdTime fall
 * back to defaults that describe a delivered message from the agent. mapToJsonStr goes the other
 * way, for request parameters.
 */
package com.belralio.mechatlibrary.utils;

import com.belralio.mechatlibrary.bean.MCAllocationEvent;
import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.bean.MCVoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's JSON into beans. The keys are those of the request parameters and the bean
 * fields; stubs/ChatServer.java writes the same shapes down.
 */
public class JsonObjectUtils {

	/**
	 * The agent in the online answer: usid, usname, usavatar, uname.
	 */
	public static MCService getMCService(JSONObject json) {
		MCService service = new MCService();
		service.setUsid(hasKeyAndReturnString("usid", json));
		service.setUsname(hasKeyAndReturnString("usname", json));
		service.setUsavatar(hasKeyAndReturnString("usavatar", json));
		service.setUname(hasKeyAndReturnString("uname", json));
		return service;
	}

	/**
	 * Builds the events by their type; an unknown type is skipped.
	 */
	public static List<MCEvent> getEventListFromJsonObject(JSONArray jsonArray) {
		List<MCEvent> eventList = new ArrayList<MCEvent>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			// A missing or unknown type matches none of the branches below, so the element is
			// dropped.
			String type = json.optString("type");
			MCEvent event;
			// Every event reads the same three keys for its agent; a redirect also reads three
			// more for the agent it moved to.
			if ("alloc_us".equals(type)) {
				MCAllocationEvent allocationEvent = new MCAllocationEvent();
				allocationEvent.setUsname(hasKeyAndReturnString("usname", json));
				allocationEvent.setUsid(hasKeyAndReturnString("usid", json));
				allocationEvent.setAvatarUrl(hasKeyAndReturnString("avatarUrl", json));
				event = allocationEvent;
			} else if ("re_alloc_us".equals(type)) {
				MCReAllocationEvent reAllocationEvent = new MCReAllocationEvent();
				reAllocationEvent.setUsname(hasKeyAndReturnString("usname", json));
				reAllocationEvent.setUsid(hasKeyAndReturnString("usid", json));
				reAllocationEvent.setAvatarUrl(hasKeyAndReturnString("avatarUrl", json));
				event = reAllocationEvent;
			} else if ("redirect".equals(type)) {
				MCRedirectEvent redirectEvent = new MCRedirectEvent();
				redirectEvent.setUsname(hasKeyAndReturnString("usname", json));
				redirectEvent.setUsid(hasKeyAndReturnString("usid", json));
				redirectEvent.setAvatarUrl(hasKeyAndReturnString("avatarUrl", json));
				redirectEvent.setRedirectUsname(hasKeyAndReturnString("redirectUsname", json));
				redirectEvent.setRedirectUsid(hasKeyAndReturnString("redirectUsid", json));
				redirectEvent.setRedirectAvatarUrl(hasKeyAndReturnString("redirectAvatarUrl", json));
				event = redirectEvent;
			} else {
				continue;
			}
			// optString never yields null, so these two always overwrite the id and time that
			// MCEvent generated, even when the key is absent.
			event.setId(json.optString("id"));
			event.setCreatedTime(json.optString("createdTime"));
			eventList.add(event);
		}
		return eventList;
	}

	/**
	 * A text, image or voice message by its type (0, 1, 2).
	 */
	public static MCMessage getMCMessageFromJsonObject(JSONObject json) {
		MCMessage message;
		// A missing type reads as 0, and any value other than 1 or 2 builds a text message; type
		// 7, for example, becomes text.
		int type = json.optInt("type", 0);
		if (type == 1) {
			MCImageMessage imageMessage = new MCImageMessage();
			imageMessage.setPicUrl(hasKeyAndReturnString("picUrl", json));
			message = imageMessage;
		} else if (type == 2) {
			MCVoiceMessage voiceMessage = new MCVoiceMessage();
			voiceMessage.setVoiceUrl(hasKeyAndReturnString("voiceUrl", json));
			voiceMessage.setDuration(json.optInt("duration", -1));
			message = voiceMessage;
		} else {
			message = new MCTextMessage(null);
		}
		// The server calls the message id msgid, not id.
		message.setId(hasKeyAndReturnString("msgid", json));
		message.setContent(hasKeyAndReturnString("content", json));
		// Without a createdTime the message keeps the time it was built, which here is the moment
		// the JSON was parsed.
		message.setCreatedTime(json.optString("createdTime", message.getCreatedTime()));
		message.setFromName(hasKeyAndReturnString("fromName", json));
		// Status and direction default to arrived and 1, the values of a message received from the
		// agent.
		message.setStatus(json.optString("status", "arrived"));
		message.setDirection(json.optInt("direction", 1));
		return message;
	}

	/**
	 * null for a missing or empty map.
	 */
	public static String mapToJsonStr(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		// JSONObject copies the entries, and toString gives compact JSON: a map from a to 1
		// becomes {"a":"1"}.
		return new JSONObject(map).toString();
	}

	/**
	 * The value as a string, or null when the key is absent.
	 */
	public static String hasKeyAndReturnString(String key, JSONObject json) {
		// has is checked first because optString alone would give an empty string, not null, for a
		// key that is absent.
		return json.has(key) ? json.optString(key) : null;
	}
}
