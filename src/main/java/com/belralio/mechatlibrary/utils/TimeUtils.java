/*
 * Inserts time separator rows into a chat message list wherever two neighbouring messages are more
 * than two minutes apart. addTimeItem walks the list backwards and inserts MCTimeItem rows whose
 * text comes from parseTime. refreshTimeItem first strips the existing separators and then
 * rebuilds them. parseTime labels a time with the configured today or yesterday word, or with a
 * month-day date, followed by hour and minute.
 */
package com.belralio.mechatlibrary.utils;

import com.belralio.mechatlibrary.adapter.ChatMsgAdapter;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCTimeItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeUtils {
	public static final String TAG = "TimeUtils";
	// 2min
	private static long TIME_INTERNAL_LIMIT = 2 * 60 * 1000;
	private static String today;
	private static String yesterday;
	private static String formattersStr = "M月d日";
	private static String formattersNoDayStr = "H:mm";

	/**
	 * Must be called before any time row is built. Until then, today and yesterday are null and
	 * print as "null".
	 */
	public static void init(String formattersStr, String today, String yesterday) {
		TimeUtils.formattersStr = formattersStr;
		TimeUtils.today = today;
		TimeUtils.yesterday = yesterday;
	}

	public static void addTimeItem(List<MCMessage> mcMessageList) {
		// 把消息和时间间隔做一次确定,从而添加TimeItem
		for (int i = mcMessageList.size() - 1; i >= 0; i--) {
			if (i == 0) {
				continue;
			}
			// Created times must be numeric millisecond strings; anything else throws
			// NumberFormatException.
			long currentMsgTime = Long.parseLong(mcMessageList.get(i).getCreatedTime());
			long previousMsgTime = Long.parseLong(mcMessageList.get(i - 1).getCreatedTime());

			long difTime = currentMsgTime - previousMsgTime;
			// For times 1000000 and 1200000 the difference is 200000, above 120000, so a separator
			// goes before the later message; a gap of exactly 120000 adds none.
			if (difTime > TIME_INTERNAL_LIMIT) {
				MCTimeItem timeItem = new MCTimeItem("", -1);
				timeItem.setDirection(ChatMsgAdapter.TYPE_TIME);
				timeItem.setTime(parseTime(currentMsgTime));

				// Inserting at i places the separator just before the message it labels.
				mcMessageList.add(i, timeItem);
			}
		}
	}

	public static void refreshTimeItem(List<MCMessage> mcMessageList) {
		// Removal goes backwards so that removing one item does not skip the next.
		for (int i = mcMessageList.size() - 1; i >= 0; i--) {
			if (mcMessageList.get(i) instanceof MCTimeItem) {
				mcMessageList.remove(i);
			}
		}
		addTimeItem(mcMessageList);
	}

	/*
	 * 解析时间，获取相应时间显示结果
	 * 
	 * 今天: today 14:30
	 * 
	 * 前一天: yesterday 14:30
	 * 
	 * 更早: 12月11日 14:30
	 */

	private static String parseTime(long time) {
		Date curDates = new Date(time);
		SimpleDateFormat timeFormat = new SimpleDateFormat(formattersNoDayStr);
		String timeStr = timeFormat.format(curDates);
		// 如果在今天时间内
		if (time > getTodayZeroTime()) {
			timeStr = today + " " + timeStr;
		} else if (time > getYestodayZeroTime() && time < getTodayZeroTime()) {
			timeStr = yesterday + " " + timeStr;
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(formattersStr);
			timeStr = dateFormat.format(curDates) + " " + timeStr;
		}
		return timeStr;

	}

	private static long getTodayZeroTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static long getYestodayZeroTime() {
		Calendar cal = Calendar.getInstance();
		// The calendar is lenient, so hour -24 rolls the date back one day, and the result is
		// yesterday at 00:00.
		cal.set(Calendar.HOUR_OF_DAY, -24);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
