/*
 * Keeps one process-wide store of received messages and events, keyed by id, so that MechatService
 * can broadcast only an id and a receiver can fetch the object through getMessage or getEvent.
 * init must have run before getInstance is used, and the action strings returned here are the ones
 * both the sender and the receivers of those broadcasts use.
 */
package com.belralio.mechatlibrary;

import android.content.Context;

import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存收到的消息和事件，供广播的接收者按id取出。
 * 广播的extra是"msgId"和"eventId"。
 */
public class MCMessageManager {

	/**
	 * Volatile so that the double-checked creation in init hands other threads a fully built
	 * instance.
	 */
	private volatile static MCMessageManager instance;

	/**
	 * Both maps are read and written only through the synchronized methods; adding an object whose
	 * id is already held replaces the earlier one.
	 */
	private final Map<String, MCMessage> messageMap = new HashMap<String, MCMessage>();
	private final Map<String, MCEvent> eventMap = new HashMap<String, MCEvent>();

	private MCMessageManager() {
	}

	/**
	 * Called again and again; only the first call creates the instance.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (MCMessageManager.class) {
				if (instance == null) {
					instance = new MCMessageManager();
				}
			}
		}
	}

	/**
	 * Returns null until init has run once.
	 */
	public static MCMessageManager getInstance() {
		return instance;
	}

	public synchronized void addMessage(MCMessage message) {
		messageMap.put(message.getId(), message);
	}

	public synchronized MCMessage getMessage(String id) {
		return messageMap.get(id);
	}

	public synchronized void addEvent(MCEvent event) {
		eventMap.put(event.getId(), event);
	}

	public synchronized MCEvent getEvent(String id) {
		return eventMap.get(id);
	}

	public String getNewMessageReceivedAction() {
		return "com.belralio.mechatlibrary.NEW_MESSAGE_RECEIVED";
	}

	public String getServiceInputtingAction() {
		return "com.belralio.mechatlibrary.SERVICE_INPUTTING";
	}

	public String getUserIsRedirectedEventAction() {
		return "com.belralio.mechatlibrary.USER_IS_REDIRECTED";
	}

	public String getReAllocationEventAction() {
		return "com.belralio.mechatlibrary.RE_ALLOCATION_EVENT";
	}
}
