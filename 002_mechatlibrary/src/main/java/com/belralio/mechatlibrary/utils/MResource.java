/*
 * Looks up Android resource IDs by type and name at run time, by reflection on the host
 * application's generated R class instead of compile-time R constants. getIdByName does the
 * lookup, and every other method is a fixed-name shortcut onto it, covering layout, id, drawable,
 * raw, string and color types. A failed lookup yields 0 instead of throwing, so callers receive 0
 * for a missing resource.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;

public class MResource {
    /**
     * className is the simple name of an R inner class such as "layout" or "string", and name is
     * the field inside it; the result is 0 when either is not found.
     */
    public static int getIdByName(Context context, String className, String name) {
        // R is searched under the running application's package name, so the resources must end up
        // in that package's R class.
        String packageName = context.getPackageName();
        Class r = null;
        int id = 0;

        try {
            r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Nested class names have the form outer$inner: for "com.app.R$layout", splitting
                // on '$' gives ["com.app.R", "layout"], and element 1 is compared with className.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            // R fields are static, so getInt ignores the object it is passed; if no inner class
            // matched, id stays 0.
            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);

        } catch (ClassNotFoundException e) {
            // Each reflection failure is printed and swallowed, leaving id at 0.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Nothing is cached: every call repeats the class load and field scan.
        return id;
    }

    /**
     * Each shortcut below passes a fixed type and name; renaming a resource without updating its
     * name here makes the shortcut silently return 0.
     */
    public static int getItemChatDetailLeftId(Context context) {
        return getIdByName(context, "layout", "mc_item_chatdetail_left");
    }

    public static int getItemChatDetailRightId(Context context) {
        return getIdByName(context, "layout", "mc_item_chatdetail_right");
    }

    public static int getItemChatContentTextId(Context context) {
        // Type "id" finds view IDs declared inside layouts, not the layouts themselves.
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
     * View IDs in R are global, so the header layout and the IDs inside it are each resolved
     * independently.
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
     * avatar, avatar1 and avatar2 are three separate view IDs, each looked up on its own.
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

    public static int getSendArriveId(Context context) {
        // Same name mc_send as getSendString, but under drawable, so the two return different IDs.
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
     * Type raw holds unprocessed files; this returns the ID of the raw resource named mc_message.
     */
    public static int getMessageSoundId(Context context) {
        return getIdByName(context, "raw", "mc_message");
    }

    public static int getSendString(Context context) {
        // Shares the name mc_send with getSendArriveId; the string class keeps the two IDs
        // distinct.
        return getIdByName(context, "string", "mc_send");
    }

    public static int getNoNetTitleString(Context context) {
        // String resource IDs returned here still need getString or a similar call to produce
        // text.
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

    public static int getLeaveMsgTipColorYellow(Context context) {
        // Returns a color resource ID, not a color value; it must be resolved through Resources to
        // get the actual color.
        return getIdByName(context, "color", "mc_leave_msg_tip_bg");
    }

    public static int getLeaveMsgTipColorRed(Context context) {
        return getIdByName(context, "color", "mc_net_not_work_bg");
    }

}
