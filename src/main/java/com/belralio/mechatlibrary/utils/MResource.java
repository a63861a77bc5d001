/*
 * Looks up resource ids by type and name at run time in the host application's package, so the
 * library's layouts, views, strings, drawables, colors and sounds are found without a generated R
 * class. getIdByName does the lookup. Every other method fixes one type/name pair, covering the
 * chat rows, refresh header, title bar, smileys, event rows and leave-message tip. A name missing
 * from the app yields 0, which callers check before use, as ZoomImageActivity does for its toasts.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;

public class MResource {
	public static int getIdByName(Context context, String className, String resName) {
		// Uses the context's package, so the names must exist in the app that carries this
		// library's resources; getIdentifier returns 0 when the type/name pair is not found.
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(resName, className, packageName);
	}

	/**
	 * Left and right chat rows are distinct layouts resolved under separate names.
	 */
	public static int getItemChatDetailLeftId(Context context) {
		return getIdByName(context, "layout", "mc_item_chatdetail_left");
	}

	public static int getItemChatDetailRightId(Context context) {
		return getIdByName(context, "layout", "mc_item_chatdetail_right");
	}

	/**
	 * These ids name views inside the row layouts. Like every lookup here, each is resolved again
	 * on every call, with no caching.
	 */
	public static int getItemChatContentTextId(Context context) {
		return getIdByName(context, "id", "content_text");
	}

	public static int getItemChatContentPicId(Context context) {
		return getIdByName(context, "id", "content_pic");
	}

	public static int getItemChatContentPicRlId(Context context) {
		return getIdByName(context, "id", "content_pic_rl");
	}

	public static int getItemChatContentVoiceId(Context context) {
		return getIdByName(context, "id", "content_voice");
	}

	/**
	 * Time separator rows have their own layout, with timeTv as the text view inside it.
	 */
	public static int getItemChatTimeLayoutId(Context context) {
		return getIdByName(context, "layout", "mc_item_chatdetail_time");
	}

	public static int getItemChatTimeId(Context context) {
		return getIdByName(context, "id", "timeTv");
	}

	public static int getItemChatEventLayoutId(Context context) {
		return getIdByName(context, "layout", "mc_item_chatdetail_event");
	}

	/**
	 * The refresh header group: one layout plus the ids of its header, text, last-updated text,
	 * image and spinner views.
	 */
	public static int getHeaderLayoutId(Context context) {
		return getIdByName(context, "layout", "mc_refresh_header");
	}

	public static int getRefreshHeaderId(Context context) {
		return getIdByName(context, "id", "ptr_id_header");
	}

	public static int getRefreshTextId(Context context) {
		return getIdByName(context, "id", "ptr_id_text");
	}

	public static int getRefreshLastUpdatedTextViewId(Context context) {
		return getIdByName(context, "id", "ptr_id_last_updated");
	}

	public static int getRefreshImageId(Context context) {
		return getIdByName(context, "id", "ptr_id_image");
	}

	public static int getRefreshSpinnerId(Context context) {
		return getIdByName(context, "id", "ptr_id_spinner");
	}

	/**
	 * Event row views: a single avatar and text, a join block with two avatars and their names,
	 * and a redirect block.
	 */
	public static int getItemChatEventAvatarId(Context context) {
		return getIdByName(context, "id", "avatar");
	}

	public static int getItemChatEventTextId(Context context) {
		return getIdByName(context, "id", "text");
	}

	public static int getItemChatJoinEventId(Context context) {
		return getIdByName(context, "id", "event_join");
	}

	public static int getItemChatEventAvatar1Id(Context context) {
		return getIdByName(context, "id", "avatar1");
	}

	public static int getItemChatEventAvatar2Id(Context context) {
		return getIdByName(context, "id", "avatar2");
	}

	public static int getItemChatEventAvatar1NameId(Context context) {
		return getIdByName(context, "id", "avatar1_name");
	}

	public static int getItemChatEventAvatar2NameId(Context context) {
		return getIdByName(context, "id", "avatar2_name");
	}

	public static int getItemChatRedirectEventId(Context context) {
		return getIdByName(context, "id", "event_redirect");
	}

	/**
	 * Title bar views, including the leave-message title and its text.
	 */
	public static int getTitleChatTitleId(Context context) {
		return getIdByName(context, "id", "chat_title");
	}

	public static int getTitleUnameId(Context context) {
		return getIdByName(context, "id", "uname_tv");
	}

	public static int getTitleUsnameId(Context context) {
		return getIdByName(context, "id", "usname_tv");
	}

	public static int getTitleLeaveTitleId(Context context) {
		return getIdByName(context, "id", "leave_title");
	}

	public static int getTitleLeaveTitleTvId(Context context) {
		return getIdByName(context, "id", "leave_title_tv");
	}

	public static int getProgressBarId(Context context) {
		return getIdByName(context, "id", "progress_bar");
	}

	public static int getSendStateId(Context context) {
		return getIdByName(context, "id", "send_state");
	}

	/**
	 * Drawables for a message's sent and failed send states.
	 */
	public static int getSendArriveId(Context context) {
		return getIdByName(context, "drawable", "mc_send");
	}

	public static int getSendFailedId(Context context) {
		return getIdByName(context, "drawable", "mc_fail");
	}

	public static int getSmileyItemId(Context context) {
		return getIdByName(context, "layout", "mc_item_smiley");
	}

	public static int getSmileyItemImageViewId(Context context) {
		return getIdByName(context, "id", "smiley_iv");
	}

	/**
	 * A sound in res/raw, looked up with type "raw".
	 */
	public static int getMessageSoundId(Context context) {
		return getIdByName(context, "raw", "mc_message");
	}

	public static int getVoiceBg(Context context) {
		return getIdByName(context, "drawable", "mc_voice_background");
	}

	/**
	 * These return string ids, and the caller fetches the text with getString, so the host app's
	 * translations apply.
	 */
	public static int getSendString(Context context) {
		return getIdByName(context, "string", "mc_send");
	}

	public static int getNoNetTitleString(Context context) {
		return getIdByName(context, "string", "mc_title_no_net");
	}

	public static int getCopySucString(Context context) {
		return getIdByName(context, "string", "mc_copy_success");
	}

	public static int getDialogCameraString(Context context) {
		return getIdByName(context, "string", "mc_dialog_camera");
	}

	public static int getDialogPhotoString(Context context) {
		return getIdByName(context, "string", "mc_dialog_photo");
	}

	public static int getDialogTitleString(Context context) {
		return getIdByName(context, "string", "mc_dialog_title");
	}

	public static int getNoNetToastString(Context context) {
		return getIdByName(context, "string", "mc_no_net_toast");
	}

	public static int getLeaveMsgTitleString(Context context) {
		return getIdByName(context, "string", "mc_title_leave_msg");
	}

	public static int getInputtingTitleString(Context context) {
		return getIdByName(context, "string", "mc_title_inputting");
	}

	public static int getJoinChatString(Context context) {
		return getIdByName(context, "string", "mc_join_chat");
	}

	public static int getRedirectToString(Context context) {
		return getIdByName(context, "string", "mc_redirect_to");
	}

	public static int getAllocationUsString(Context context) {
		return getIdByName(context, "string", "mc_allocate_us");
	}

	public static int getLeaveMsgTipViewId(Context context) {
		return getIdByName(context, "id", "leave_msg_tip");
	}
	public static int getPhotoNotSupportToastString(Context context) {
		return getIdByName(context, "string", "mc_photo_not_support");
	}
	public static int getLeaveMsgTipString(Context context) {
		return getIdByName(context, "string", "mc_leave_msg_tip");
	}
	/**
	 * Both return color resource ids; the actual colors come from the app's resource values, not
	 * from this code.
	 */
	public static int getLeaveMsgTipColorYellow(Context context) {
		return getIdByName(context, "color", "mc_leave_msg_tip_bg");
	}
	public static int getLeaveMsgTipColorRed(Context context) {
		return getIdByName(context, "color", "mc_net_not_work_bg");
	}
}
