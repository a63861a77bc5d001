/*
 * Binds a list of chat messages to a ListView and picks one of four row layouts from each
 * message's direction value: 0 and 1 for the two message sides, 2 for time stamps and 3 for event
 * notices. getView inflates a layout the first time and caches its views in a holder. It then
 * fills the row from the message's content type and, for side-0 rows, from its send status.
 * Tapping the failure icon on a side-0 row resends that message through MCClient, updates the
 * stored copy through the shared MCMessageDBManager and calls notifyDataSetChanged so the list
 * redraws with the new status.
 */
package com.belralio.mechatlibrary.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belralio.mechatlibrary.MCClient;
import com.belralio.mechatlibrary.bean.MCEventMessage;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCLeaveMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCTimeItem;
import com.belralio.mechatlibrary.callback.OnLeaveMessageCallback;
import com.belralio.mechatlibrary.callback.OnMessageSendStateCallback;
import com.belralio.mechatlibrary.custom.CircleImageView;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.ui.ZoomImageActivity;
import com.belralio.mechatlibrary.utils.ChatSmileyParser;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {

    private static final String TAG = "ChatMsgAdapter";

    /**
     * Direction values of time and event rows; they double as view type indexes, so they must stay
     * below MAX_TYPE.
     */
    public static final int TYPE_TIME = 2;
    public static final int TYPE_EVENT = 3;
    /**
     * View type count given to the ListView; every direction that getItemViewType returns must lie
     * in 0 to 3.
     */
    private static final int MAX_TYPE = 4;

    /**
     * Used to inflate rows, resolve resource ids through MResource and start the zoom activity.
     */
    private Context context;

    private SharedPreferences sp;

    /**
     * Held by reference, so appends and status changes on its messages show after the next
     * notifyDataSetChanged.
     */
    private List<MCMessage> mcMessageList;

    // 第一次加载图片
    private boolean isFirstLoad = true;

    /**
     * Queried when a picture finishes loading, to scroll to the bottom the first time.
     */
    private ListView listView;

    /**
     * Shared ImageLoader singleton used for message pictures and event avatars.
     */
    private ImageLoader imageLoader;

    /**
     * Receives the saved or updated copy of a message after a resend finishes.
     */
    private MCMessageDBManager mcMessageDBManager;

    /**
     * Keeps the list and the database manager as given; the list must not be null because getCount
     * reads its size.
     */
    public ChatMsgAdapter(Context context, List<MCMessage> mcMessages, ListView listView, MCMessageDBManager mcMessageDBManager) {
        this.context = context;
        this.mcMessageList = mcMessages;
        this.listView = listView;
        this.imageLoader = ImageLoader.getInstance();
        this.mcMessageDBManager = mcMessageDBManager;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Appends without refreshing; the row appears only after notifyDataSetChanged is called.
     */
    public void addMCMessage(MCMessage mcMessage) {
        mcMessageList.add(mcMessage);
    }

    @Override
    public int getItemViewType(int position) {
        // The direction doubles as the view type, so the ListView only hands back a convertView
        // that was built for the same layout.
        return mcMessageList.get(position).getDirection();
    }

    // Returns the number of types of Views that will be created by getView(int, View, ViewGroup)
    @Override
    public int getViewTypeCount() {

        return MAX_TYPE;
    }

    @Override
    public int getCount() {
        return mcMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Works in three steps: get or inflate the holder by view type, fill the content by message
     * type, then apply the time, event or send-status details by view type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MCMessage mcMessage = mcMessageList.get(position);
        ViewHolder viewHolder = null;
        TimeViewHolder timeViewHolder = null;
        EventViewHolder eventViewHolder = null;
        // A null convertView means there is nothing to recycle, so the layout for this view type
        // is inflated and its views are cached in a holder stored as the view's tag.
        if (convertView == null) {

            switch (getItemViewType(position)) {
                // Side 0 uses the right-hand layout, the only one with a sending progress bar and
                // a send-state icon.
                case 0:

                    viewHolder = new ViewHolder();

                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatDetailRightId(context), null);

                    viewHolder.contentText = (TextView) convertView.findViewById(MResource.getItemChatContentTextId(context));

                    viewHolder.contentImage = (ImageView) convertView.findViewById(MResource.getItemChatContentPicId(context));

                    viewHolder.contentImageRl = convertView.findViewById(MResource.getItemChatContentPicRlId(context));

                    viewHolder.contentVoice = (TextView) convertView.findViewById(MResource.getItemChatContentVoiceId(context));

                    viewHolder.sendingProgressBar = (ProgressBar) convertView.findViewById(MResource.getProgressBarId(context));

                    // The holder is tagged before sendState is filled in; this works because the
                    // tag keeps the same holder object, which is completed on the next line.
                    convertView.setTag(viewHolder);

                    viewHolder.sendState = (ImageView) convertView.findViewById(MResource.getSendStateId(context));
                    break;

                // Side 1 uses the left-hand layout, so sendState and sendingProgressBar stay null
                // in its holder.
                case 1:

                    viewHolder = new ViewHolder();

                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatDetailLeftId(context), null);

                    viewHolder.contentText = (TextView) convertView.findViewById(MResource.getItemChatContentTextId(context));

                    viewHolder.contentImage = (ImageView) convertView.findViewById(MResource.getItemChatContentPicId(context));

                    viewHolder.contentImageRl = convertView.findViewById(MResource.getItemChatContentPicRlId(context));

                    viewHolder.contentVoice = (TextView) convertView.findViewById(MResource.getItemChatContentVoiceId(context));

                    convertView.setTag(viewHolder);
                    break;


                case TYPE_TIME:

                    timeViewHolder = new TimeViewHolder();

                    convertView = LayoutInflater.from(context).inflate(
                            MResource.getItemChatTimeLayoutId(context), null);

                    timeViewHolder.timeTv = (TextView) convertView.findViewById(MResource.getItemChatTimeId(context));

                    convertView.setTag(timeViewHolder);

                    break;
                case TYPE_EVENT:
                    eventViewHolder = new EventViewHolder();

                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatEventLayoutId(context), null);

                    eventViewHolder.avatarIv = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatarId(context));

                    eventViewHolder.joinTv = (TextView) convertView.findViewById(MResource.getItemChatEventTextId(context));

                    // joinEvent and redirectEvent are the two alternative event panels; at most
                    // one is made visible per row below.
                    eventViewHolder.joinEvent = convertView.findViewById(MResource.getItemChatJoinEventId(context));

                    eventViewHolder.avatarIv1 = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatar1Id(context));

                    eventViewHolder.avatarIv2 = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatar2Id(context));

                    eventViewHolder.avatarName1 = (TextView) convertView.findViewById(MResource.getItemChatEventAvatar1NameId(context));

                    eventViewHolder.avatarName2 = (TextView) convertView.findViewById(MResource.getItemChatEventAvatar2NameId(context));

                    eventViewHolder.redirectEvent = convertView.findViewById(MResource.getItemChatRedirectEventId(context));

                    convertView.setTag(eventViewHolder);
                    break;

            }
        } else {

            // A recycled view was built for the same view type, so its tag is cast back to the
            // matching holder.
            switch (getItemViewType(position)) {
                case 0:
                    viewHolder = (ViewHolder) convertView.getTag();

                    break;
                case 1:
                    viewHolder = (ViewHolder) convertView.getTag();
                    break;
                case TYPE_TIME:
                    timeViewHolder = (TimeViewHolder) convertView.getTag();
                    break;

                case TYPE_EVENT:
                    eventViewHolder = (EventViewHolder) convertView.getTag();

                    break;
            }
        }

        // Content type 0 shows text, 1 a picture and 2 voice, and each case hides the other two
        // views; viewHolder is null on time and event rows, so those messages must carry a type
        // outside 0 to 2.
        switch (mcMessage.getType()) {
            case 0:

                viewHolder.contentText.setVisibility(View.VISIBLE);

                viewHolder.contentImageRl.setVisibility(View.GONE);

                viewHolder.contentVoice.setVisibility(View.GONE);

                // Smiley codes in the text are turned into image spans before display.
                viewHolder.contentText.setText(ChatSmileyParser.getInstance(
                        context).addSmileySpans(mcMessage.getContent()));

                break;
            case 1:

                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.contentVoice.setVisibility(View.GONE);

                // Text and voice are hidden before loading so that a recycled row never shows two
                // content kinds at once, and the recycled view's click waits for this load.
                viewHolder.contentImage.setOnClickListener(null);
                // The cast requires every type-1 message to be an MCImageMessage.
                imageLoader.displayImage(((MCImageMessage) mcMessage).getPicUrl(), viewHolder.contentImage,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                                // A failed load leaves the click listener cleared, so only a
                                // loaded picture opens the zoom view.
                                if (loadedImage != null) {
                                    // Scrolls to the last row once, when the first picture loads
                                    // while the list already shows its last row, because the row
                                    // grows as the picture arrives; with 20 rows and row 19
                                    // visible this calls setSelection(19), and later loads skip
                                    // the check because isFirstLoad is now false.
                                    if (isFirstLoad
                                            && listView.getLastVisiblePosition() == listView.getCount() - 1) {
                                        listView.setSelection(getCount() - 1);
                                        isFirstLoad = false;
                                    }

                                    // The listener captures this load's imageUri, so the zoom
                                    // screen opens the URL that was actually displayed.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context,
                                                    ZoomImageActivity.class);

                                            // Starting an activity from a context that is not an
                                            // activity requires this flag.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("picUrl", imageUri);
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                // The picture container is shown right after the load starts, before the bitmap
                // arrives.
                viewHolder.contentImageRl.setVisibility(View.VISIBLE);

                break;
            case 2:
                viewHolder.contentText.setVisibility(View.GONE);

                viewHolder.contentImageRl.setVisibility(View.GONE);

                viewHolder.contentVoice.setVisibility(View.VISIBLE);
                break;

        }

        if (getItemViewType(position) == TYPE_TIME) {
            // Concatenating with an empty string turns the time value into text.
            timeViewHolder.timeTv.setText(((MCTimeItem) mcMessage).getTime() + "");
        } else if (getItemViewType(position) == TYPE_EVENT) {
            MCEventMessage eventMessage = (MCEventMessage) mcMessage;
            String eventType = eventMessage.getEventType();
            // alloc_us and re_alloc_us show the single-avatar join panel and redirect shows both
            // avatars and names; any other event type leaves the recycled row's panels as they
            // were.
            if (eventType.equals("alloc_us") || eventType.equals("re_alloc_us")) {
                // The join line is the user name followed by the localized join text that
                // MResource resolves.
                eventViewHolder.joinTv.setText(eventMessage.getUsname() + " " + context.getString(MResource.getJoinChatString(context)));

                imageLoader.displayImage(eventMessage.getAvatarUrl(), eventViewHolder.avatarIv);
                eventViewHolder.joinEvent.setVisibility(View.VISIBLE);
                eventViewHolder.redirectEvent.setVisibility(View.GONE);
            } else if (eventType.equals("redirect")) {
                imageLoader.displayImage(eventMessage.getAvatarUrl(), eventViewHolder.avatarIv1);
                imageLoader.displayImage(eventMessage.getRedirectAvatarUrl(), eventViewHolder.avatarIv2);
                eventViewHolder.avatarName1.setText(eventMessage.getUsname());
                eventViewHolder.avatarName2.setText(eventMessage.getRedirectUsname());
                eventViewHolder.joinEvent.setVisibility(View.GONE);
                eventViewHolder.redirectEvent.setVisibility(View.VISIBLE);
            }
        } else if (getItemViewType(position) == 1) {

        } else if (getItemViewType(position) == 0 && null != viewHolder.sendingProgressBar) {
            // Runs only for side-0 rows whose layout has a progress bar: sending shows the
            // spinner, arrived hides both views and failure shows a tappable failure icon; any
            // other status keeps whatever visibility the recycled view had.
            if ("sending".equals(mcMessage.getStatus())) {
                viewHolder.sendingProgressBar.setVisibility(View.VISIBLE);
                viewHolder.sendState.setVisibility(View.GONE);
            } else if ("arrived".equals(mcMessage.getStatus())) {
                viewHolder.sendingProgressBar.setVisibility(View.GONE);
                viewHolder.sendState.setVisibility(View.GONE);
            } else if ("failure".equals(mcMessage.getStatus())) {
                viewHolder.sendingProgressBar.setVisibility(View.GONE);
                viewHolder.sendState.setVisibility(View.VISIBLE);
                viewHolder.sendState.setBackgroundResource(MResource.getSendFailedId(context));
                // A new listener is bound each time the row is drawn, so a recycled icon resends
                // the message now at this position.
                viewHolder.sendState.setOnClickListener(new FailedMessageOnClickListener(mcMessage));
                // The icon's tag holds the failed message's id.
                viewHolder.sendState.setTag(mcMessage.getId());
            }
        }

        return convertView;
    }

    /**
     * Cached views of a message row; sendState and sendingProgressBar are set only for side 0.
     */
    static class ViewHolder {

        TextView contentText;

        ImageView contentImage;

        TextView contentVoice;

        View contentImageRl;

        ImageView sendState;

        ProgressBar sendingProgressBar;
    }

    static class TimeViewHolder {

        TextView timeTv;

    }

    /**
     * Views of an event row: avatarIv and joinTv belong to the join panel, and the two avatars and
     * names belong to the redirect panel.
     */
    static class EventViewHolder {
        CircleImageView avatarIv;
        TextView joinTv;

        View joinEvent;

        CircleImageView avatarIv1;
        CircleImageView avatarIv2;
        TextView avatarName1;
        TextView avatarName2;

        View redirectEvent;
    }

    /**
     * Resends one failed message; it keeps the message object from the list, so every status
     * change shows on the next redraw.
     */
    private class FailedMessageOnClickListener implements View.OnClickListener {

        private MCMessage failedMessage;

        public FailedMessageOnClickListener(MCMessage failedMessage) {
            this.failedMessage = failedMessage;
        }

        @Override
        public void onClick(View v) {
            // The status is set to sending and the list redrawn before the network call, so the
            // spinner replaces the failure icon at once.
            failedMessage.setStatus("sending");
            notifyDataSetChanged();
            // Leave messages go through sendLeaveMessage and are saved only if not already stored;
            // all others go through sendMCMessage and update the stored row.
            if (failedMessage instanceof MCLeaveMessage) {

                MCClient.getInstance()
                        .sendLeaveMessage(failedMessage, new OnLeaveMessageCallback() {
                            @Override
                            public void onSuccess(MCMessage message) {
                                failedMessage.setStatus("arrived");
                                mcMessageDBManager.saveMCMessageForNoExist(failedMessage);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(MCMessage message, String msg) {
                                // A failed leave message is only marked failed in memory; the
                                // database copy is not touched.
                                failedMessage.setStatus("failure");
                                notifyDataSetChanged();
                            }
                        });
            } else {
                if (failedMessage instanceof MCImageMessage) {
                    if (((MCImageMessage) failedMessage).getImage() == null && ((MCImageMessage) failedMessage).getPicUrl().contains("file://")) {
                        String path = ((MCImageMessage) failedMessage).getPicUrl().replace("file://", "");
                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeFile(path);
                        } catch (OutOfMemoryError error) {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inSampleSize = Utils.getImageScale(path);
                            image = BitmapFactory.decodeFile(path, option);
                        }
                        ((MCImageMessage) failedMessage).setImage(image);
                    }
                }

                MCClient.getInstance()
                        .sendMCMessage(failedMessage, new OnMessageSendStateCallback() {
                            @Override
                            public void onSuccess(MCMessage message) {
                                // The id and status come from the returned message and are copied
                                // into the list's message before the database update, so the
                                // stored row matches what is shown.
                                failedMessage.setId(message.getId());
                                failedMessage.setStatus(message.getStatus());
                                mcMessageDBManager.updateMCMessage(failedMessage);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(MCMessage message, String msg) {
                                // A repeated failure is written to the database as well, so the
                                // failed state is kept in the stored copy.
                                failedMessage.setStatus("failure");
                                mcMessageDBManager.updateMCMessage(failedMessage);
                                notifyDataSetChanged();
                            }
                        });
            }

        }
    }
}
