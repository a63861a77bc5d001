/*
 * Turns a list of chat messages into rows of a ListView. Each message's direction value picks the
 * row layout: 0 is the right-hand bubble with a send status, 1 is the left-hand bubble, 2 is a
 * time stamp and 3 is an event line. For bubbles, the message's content type then picks whether
 * text, an image or a voice clip shows. All voice rows share one MediaPlayer, and two position
 * fields track which row was tapped and which is playing; a voice file that is not stored locally
 * is downloaded first. Tapping a failed outgoing message resends it through MCClient, and every
 * callback updates the message status and calls notifyDataSetChanged so the rows redraw.
 */
package com.belralio.mechatlibrary.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.belralio.mechatlibrary.MCClient;
import com.belralio.mechatlibrary.bean.MCEventMessage;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCTimeItem;
import com.belralio.mechatlibrary.bean.MCVoiceMessage;
import com.belralio.mechatlibrary.callback.OnLeaveMessageCallback;
import com.belralio.mechatlibrary.callback.OnMessageSendStateCallback;
import com.belralio.mechatlibrary.custom.CircleImageView;
import com.belralio.mechatlibrary.custom.RoundProgressBar;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.ui.ConversationActivity;
import com.belralio.mechatlibrary.ui.ZoomImageActivity;
import com.belralio.mechatlibrary.utils.ChatSmileyParser;
import com.belralio.mechatlibrary.utils.HttpUtils;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

/**
 * Chat msg adapter
 */
public class ChatMsgAdapter extends BaseAdapter {
    private static final String TAG = "ChatMsgAdapter";

    /**
     * Direction value for a time-stamp row. getItemViewType returns the direction itself, so these
     * constants share one numbering with the bubble values 0 and 1.
     */
    public static final int TYPE_TIME = 2;
    public static final int TYPE_EVENT = 3;
    /**
     * Number of row layouts reported to the ListView; every direction value must lie in
     * 0..MAX_TYPE-1, because the recycler keeps one pool of spare views per type in that range.
     */
    private static final int MAX_TYPE = 4;
    private Context context;

    /**
     * Held by reference from the caller and read for every row; addMCMessage appends to this same
     * list.
     */
    private List<MCMessage> mcMessageList;
    private ImageLoader imageLoader;

    /**
     * Kept so a finished image load can scroll the list back to its last row.
     */
    private ListView listView;
    private MCMessageDBManager mcMessageDBManager;
    private SpManager spManager;
    /**
     * One player for every voice row; it is created in the constructor and released by
     * releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True while a voice download is running; downloadFile sets it and both of its callbacks clear
     * it, so a tap during a download starts no second one.
     */
    private boolean isDownloading;
    /**
     * Position of the voice row last tapped, or -1. getView keeps the stop icon and running
     * progress only on this row and resets every other voice row.
     */
    private int onClickPostion = -1;
    /**
     * Position whose clip is playing, or -1 when none; it is compared with onClickPostion to
     * choose between stopping and switching clips.
     */
    private int playingPosition = -1;
    private int palyProgress = 0;

    public ChatMsgAdapter(Context context, List<MCMessage> mcMessageList, ListView listView,
            MCMessageDBManager mcMessageDBManager) {
        this.context = context;
        this.mcMessageList = mcMessageList;
        this.listView = listView;
        this.imageLoader = ImageLoader.getInstance();
        this.mcMessageDBManager = mcMessageDBManager;
        this.mediaPlayer = new MediaPlayer();
        this.isDownloading = false;
        this.spManager = new SpManager(context);
    }

    /**
     * The list is changed without notifying the ListView, so the new row shows only after a later
     * notifyDataSetChanged.
     */
    public void addMCMessage(MCMessage mcMessage) {
        mcMessageList.add(mcMessage);
    }

    /**
     * Because the view type is the direction, the ListView only hands back a recycled row built
     * for the same direction, which is what makes the tag casts in getView hold.
     */
    @Override
    public int getItemViewType(int position) {
        return mcMessageList.get(position).getDirection();
    }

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
     * Works in three steps: get a holder (build a new row or reuse the tag of a recycled one),
     * bind the bubble by content type, then bind the parts specific to the view type. Example: a
     * voice message with direction 0 gets the right-hand layout, the voice bubble and then its
     * send status.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final MCMessage mcMessage = mcMessageList.get(position);

        ViewHolder viewHolder = null;
        TimeViewHolder timeViewHolder = null;
        EventViewHolder eventViewHolder = null;

        // A new row inflates its layout once, and the child views are found and stored in a holder
        // set as the row's tag, so a reused row skips the findViewById lookups.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case 0:{
                    viewHolder = new ViewHolder();
                    // Only the right-hand layout has the sending spinner and the send-state icon,
                    // and the status block at the end runs only for this view type.
                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatDetailRightId(context), null);
                    viewHolder.contentText = (TextView) convertView.findViewById(MResource.getItemChatContentTextId(context));
                    viewHolder.contentImage = (ImageView) convertView.findViewById(MResource.getItemChatContentPicId(context));

                    viewHolder.contentImageRl = convertView.findViewById(MResource.getItemChatContentPicRlId(context));

                    viewHolder.contentVoice = (TextView) convertView.findViewById(MResource.getItemChatContentVoiceId(context));
                    viewHolder.voiceImage = (ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "pic_voice"));
                    viewHolder.voiceRl = convertView.findViewById(MResource.getIdByName(context, "id", "content_voice_rl"));
                    viewHolder.playProgressbar = (RoundProgressBar) convertView.findViewById(
                            MResource.getIdByName(context, "id", "mc_play_progressbar"));

                    viewHolder.sendingProgressBar = (ProgressBar) convertView.findViewById(MResource.getProgressBarId(context));
                    // The tag is the holder object itself, so sendState, assigned on the next
                    // line, still reaches later reuses of this row.
                    convertView.setTag(viewHolder);
                    viewHolder.sendState = (ImageView) convertView.findViewById(MResource.getSendStateId(context));
                    break;
                }
                case 1:{
                    viewHolder = new ViewHolder();
                    // Holders of left-hand rows leave sendingProgressBar and sendState null.
                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatDetailLeftId(context), null);
                    viewHolder.contentText = (TextView) convertView.findViewById(MResource.getItemChatContentTextId(context));
                    viewHolder.contentImage = (ImageView) convertView.findViewById(MResource.getItemChatContentPicId(context));

                    viewHolder.contentImageRl = convertView.findViewById(MResource.getItemChatContentPicRlId(context));

                    viewHolder.contentVoice = (TextView) convertView.findViewById(MResource.getItemChatContentVoiceId(context));
                    viewHolder.voiceImage = (ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "pic_voice"));
                    viewHolder.voiceRl = convertView.findViewById(MResource.getIdByName(context, "id", "content_voice_rl"));
                    viewHolder.playProgressbar = (RoundProgressBar) convertView.findViewById(
                            MResource.getIdByName(context, "id", "mc_play_progressbar"));

                    convertView.setTag(viewHolder);
                    break;
                }
                case TYPE_TIME:{
                    timeViewHolder = new TimeViewHolder();
                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatTimeLayoutId(context), null);
                    timeViewHolder.timeTv = (TextView) convertView.findViewById(MResource.getItemChatTimeId(context));
                    convertView.setTag(timeViewHolder);
                    break;
                }
                case TYPE_EVENT:{
                    eventViewHolder = new EventViewHolder();
                    convertView = LayoutInflater.from(context).inflate(MResource.getItemChatEventLayoutId(context), null);
                    eventViewHolder.avatarIv = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatarId(context));
                    eventViewHolder.joinTv = (TextView) convertView.findViewById(MResource.getItemChatEventTextId(context));
                    eventViewHolder.joinEvent = convertView.findViewById(MResource.getItemChatJoinEventId(context));

                    eventViewHolder.avatarIv1 = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatar1Id(context));
                    eventViewHolder.avatarIv2 = (CircleImageView) convertView.findViewById(MResource.getItemChatEventAvatar2Id(context));
                    eventViewHolder.avatarName1 = (TextView) convertView.findViewById(MResource.getItemChatEventAvatar1NameId(context));
                    eventViewHolder.avatarName2 = (TextView) convertView.findViewById(MResource.getItemChatEventAvatar2NameId(context));
                    eventViewHolder.redirectEvent = convertView.findViewById(MResource.getItemChatRedirectEventId(context));
                    convertView.setTag(eventViewHolder);
                    break;
                }
                default:
                    break;
            }
        }else {
            // The view type matches the one the row was built for, so the tag holds the matching
            // holder class.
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
                default:
                    break;
            }
        }

        // viewHolder is set only for view types 0 and 1, so these cases rely on time and event
        // items carrying a content type other than 0, 1 or 2.
        switch (mcMessage.getType()) {
            // text
            case 0:{
                // Each case sets the visibility of all three bubble parts, because a recycled row
                // may have shown a different kind of content.
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentImageRl.setVisibility(View.GONE);
                viewHolder.voiceRl.setVisibility(View.GONE);
                // An empty text clears whatever text the recycled view showed before.
                if (!TextUtils.isEmpty(mcMessage.getContent())) {
                    // Smiley codes in the text are replaced by image spans before display.
                    viewHolder.contentText.setText(ChatSmileyParser.getInstance(context).addSmileySpans(mcMessage.getContent()));
                } else {
                    viewHolder.contentText.setText("");
                }
                break;
            }
            // image
            case 1:{
                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.voiceRl.setVisibility(View.GONE);
                boolean isLocalImageExist;
                try {
                    // getLocalPath may be null, and new File(null) throws NullPointerException;
                    // the catch then treats the image as missing locally.
                    File imageFile = new File(((MCImageMessage)mcMessage).getLocalPath());
                    isLocalImageExist = imageFile.exists();
                } catch (Exception e) {
                    isLocalImageExist = false;
                }
                String url;
                if (isLocalImageExist) {
                    url = "file://" + ((MCImageMessage)mcMessage).getLocalPath();
                } else {
                    url = ((MCImageMessage)mcMessage).getPicUrl();
                }

                // A recycled view keeps the previous picture's click until this one has loaded.
                viewHolder.contentImage.setOnClickListener(null);
                imageLoader.displayImage(url, viewHolder.contentImage, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(final String imageUri, final View view, Bitmap loadedImage) {
                        // If the last row was visible when the image arrived, the list is
                        // reselected at the end, so the taller row does not push the bottom out of
                        // view. Example: 20 rows with the last visible index at 19 leads to
                        // setSelection(19).
                        if (null != loadedImage) {
                            LogUtils.d(TAG, "listView.getLastVisiblePosition() = " + listView.getLastVisiblePosition() + "   count = "+ listView.getCount());
                            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                                listView.setSelection(getCount() - 1);
                            }
                            // The click handler is added only after a successful load and passes
                            // the URI that loaded, local or remote. FLAG_ACTIVITY_NEW_TASK lets
                            // the activity start when the context is not an Activity.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ZoomImageActivity.class);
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

                viewHolder.contentImageRl.setVisibility(View.VISIBLE);
                break;
            }
            // voice
            case 2:{
                final MCVoiceMessage voiceMessage = (MCVoiceMessage) mcMessage;
                // A duration of -1 means unknown; it is read once from the local file and then
                // saved, so later binds skip this step.
                if (voiceMessage.getDuration() == -1 && voiceMessage.getLocalPath() != null) {
                    setVoiceDuration(voiceMessage);
                }

                // An unknown duration shows two spaces. The padding puts the number on the outer
                // side of the bubble. Example: duration 7 with direction 0 gives nine spaces
                // followed by 7".
                String voiceDuration = voiceMessage.getDuration() == -1 ? "  " : "" + voiceMessage.getDuration();
                if (mcMessage.getDirection() == 1) {
                    viewHolder.contentVoice.setText(voiceDuration + "\"" + "         ");
                } else {
                    viewHolder.contentVoice.setText("         " + voiceDuration + "\"");
                }

                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.contentImageRl.setVisibility(View.GONE);
                viewHolder.voiceRl.setVisibility(View.VISIBLE);
                // Every voice row other than the last tapped one is reset to the play icon with a
                // stopped progress bar; this also clears state left on a recycled view.
                if (onClickPostion != position) {
                    viewHolder.voiceImage.setBackgroundResource(MResource.getIdByName(context, "drawable", "mc_voice_play"));
                    viewHolder.playProgressbar.stop();
                }

                // The listener captures this row's position and message, so a tap always acts on
                // the message bound here.
                viewHolder.voiceRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is recorded first so that the notifyDataSetChanged at the
                        // end of the tap keeps this row's stop icon.
                        onClickPostion = position;
                        // The icon and progress bar are looked up inside the tapped view so that
                        // the completion listener below resets this same bubble.
                        final ImageView voiceImage = (ImageView) view.findViewById(MResource.getIdByName(context, "id", "pic_voice"));
                        final RoundProgressBar playPorgressBar = (RoundProgressBar) view.findViewById(
                                MResource.getIdByName(context, "id", "mc_play_progressbar"));

                        LogUtils.d(TAG, "onclick voiceUrl = " + voiceMessage.getVoiceUrl());
                        // When no usable local file exists, a download starts unless one is
                        // running, and playback is still tried. A missing path is handled by the
                        // catch blocks below, and once the download has stored the file a later
                        // tap can play it.
                        boolean isVoiceFileAvailable = Utils.isVoiceFileAvailable(voiceMessage);
                        if (!isVoiceFileAvailable) {
                            final File voiceFile = Utils.getVoiceStoreFile(context, voiceMessage);
                            if (!isDownloading) {
                                downloadFile(voiceMessage, voiceFile);
                            }
                        }

                        // The listener is replaced on each tap, so when a clip ends, only the
                        // bubble tapped last returns to the play icon.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                voiceImage.setBackgroundResource(MResource.getIdByName(context, "drawable", "mc_voice_play"));
                                playPorgressBar.stop();
                            }
                        });

                        try {
                            String localPath = voiceMessage.getLocalPath();
                            // Three cases follow: when idle, play this clip; when this row is
                            // playing, stop it; when another row is playing, switch to this clip.
                            // reset is needed before setDataSource, because the player may be
                            // stopped or completed from an earlier clip.
                            if (!mediaPlayer.isPlaying()) {
                                LogUtils.d(TAG, "voice item onclick = " + localPath);
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(localPath);
                                mediaPlayer.prepare();
                                mediaPlayer.start();

                                voiceImage.setBackgroundResource(MResource.getIdByName(context, "drawable", "mc_voice_stop"));
                                // The progress maximum scales the duration by ten. Example: a
                                // 7-second clip gives a maximum of 70.
                                playPorgressBar.setMax(voiceMessage.getDuration() * 10);
                                playPorgressBar.start();
                                playingPosition = onClickPostion;
                            } else {
                                // A second tap on the playing row stops it and clears
                                // playingPosition, so the next tap is handled as a fresh start.
                                if (playingPosition == onClickPostion) {
                                    mediaPlayer.stop();
                                    voiceImage.setBackgroundResource(MResource.getIdByName(context, "drawable", "mc_voice_play"));
                                    playPorgressBar.stop();
                                    playingPosition = -1;
                                    LogUtils.e(TAG,"click again");
                                } else {
                                    // The previous row's icon is not changed here; the
                                    // notifyDataSetChanged at the end rebinds it to the play icon,
                                    // because onClickPostion no longer points at it.
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(localPath);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                    voiceImage.setBackgroundResource(MResource.getIdByName(context, "drawable", "mc_voice_stop"));
                                    playPorgressBar.setMax(voiceMessage.getDuration() * 10);
                                    playPorgressBar.start();
                                    playingPosition = onClickPostion;
                                    LogUtils.e(TAG,"not click again");
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            // Each failure path sets playingPosition to -1, so the next tap is
                            // handled as a start from idle.
                            e.printStackTrace();
                            playingPosition = -1;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            playingPosition = -1;
                        } catch (IllegalStateException e) {
                            playingPosition = -1;
                            e.printStackTrace();
                        } catch (IOException e) {
                            playingPosition = -1;
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            playingPosition = -1;
                        }
                        // Redraws all rows so that every voice icon matches the new
                        // onClickPostion.
                        notifyDataSetChanged();
                    }
                });
                break;
            }
        }

        // Time and event rows are bound here, after the content switch.
        if (getItemViewType(position) == TYPE_TIME) {
            // Appending "" turns the time value into text, whatever its type.
            timeViewHolder.timeTv.setText(((MCTimeItem)mcMessage).getTime() + "");
        } else if (getItemViewType(position) == TYPE_EVENT) {
            MCEventMessage eventMessage = (MCEventMessage) mcMessage;
            String eventType = eventMessage.getEventType();
            // The event types "alloc_us" and "re_alloc_us" show the one-avatar join line, and
            // "redirect" shows two avatars with names. Any other event type leaves the
            // visibilities a recycled row had before.
            if (eventType.equals("alloc_us") || eventType.equals("re_alloc_us")) {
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
        } else  if (getItemViewType(position) == 0) {
            // The null check skips rows whose holder has no spinner. Each status sets both the
            // spinner and the icon, so a recycled row drops its old state; a status other than the
            // three listed leaves them as they were.
            if (viewHolder.sendingProgressBar != null) {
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
                    // A new listener is made on each bind and tied to this row's message; the
                    // message id is stored as the icon's tag.
                    viewHolder.sendState.setOnClickListener(new FailedMessageOnClickListener(mcMessage));
                    viewHolder.sendState.setTag(mcMessage.getId());
                }
            }
        }
        return convertView;
    }

    /**
     * One holder serves both bubble layouts; the last two fields are found only in the right-hand
     * layout.
     */
    static class ViewHolder{
        TextView contentText;
        ImageView contentImage;
        View contentImageRl;
        TextView contentVoice;
        ImageView voiceImage;
        View voiceRl;
        RoundProgressBar playProgressbar;
        ProgressBar sendingProgressBar;
        ImageView sendState;
    }

    static class TimeViewHolder{
        TextView timeTv;
    }

    static class EventViewHolder{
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
     * Resends a failed message when its failure icon is tapped. ConversationActivity.isHasService
     * picks the path: with no service, the message is sent as a leave message; otherwise it is
     * sent live, with a fallback to a leave message. Every outcome sets failedMessage's status and
     * redraws the rows.
     */
    private class FailedMessageOnClickListener implements View.OnClickListener {

        private MCMessage failedMessage;

        public FailedMessageOnClickListener(MCMessage failedMessage){
            this.failedMessage = failedMessage;
        }
        @Override
        public void onClick(View view) {
            // Marking the message as sending and redrawing first shows the spinner at once, before
            // the network reply.
            failedMessage.setStatus("sending");
            notifyDataSetChanged();
            if (!ConversationActivity.isHasService) {
                //离线
                MCClient.getInstance().sendLeaveMessage(failedMessage, new OnLeaveMessageCallback() {
                    @Override
                    public void onSuccess(MCMessage mcMessage) {
                        // A leave message that arrives is saved with saveMCMessageForNoExist
                        // rather than updated in place.
                        failedMessage.setStatus("arrived");
                        mcMessageDBManager.saveMCMessageForNoExist(failedMessage);
                        notifyDataSetChanged();
                        LogUtils.d(TAG, "resend MCLeaveMessage suc");
                    }

                    @Override
                    public void onFailure(MCMessage mcMessage, String reason) {
                        failedMessage.setStatus("failure");
                        notifyDataSetChanged();
                    }
                });
            } else {
                //在线
                MCClient.getInstance().sendMCMessage(failedMessage, new OnMessageSendStateCallback() {
                    @Override
                    public void onSuccess(MCMessage mcMessage) {
                        // The id and status from the send result are copied onto the list's own
                        // message object, which is the one the rows display and the database
                        // update uses.
                        failedMessage.setId(mcMessage.getId());
                        failedMessage.setStatus(mcMessage.getStatus());
                        mcMessageDBManager.updateMCMessage(failedMessage);
                        notifyDataSetChanged();
                        LogUtils.d(TAG, "resend msg suc");
                    }

                    @Override
                    public void onFailure(final MCMessage mcMessage, String reason) {
                        // If no agent is online, the message falls back to a leave message, but
                        // only text messages (type 0) do; an image or voice shows its failure mark.
                        if ("no service online".equals(reason)){
                            // Checks the type of the message passed back by the callback; the
                            // leave message itself is built from failedMessage.
                            if (mcMessage.getType() == 0) {
                                MCClient.getInstance().sendLeaveMessage(failedMessage, new OnLeaveMessageCallback() {
                                    @Override
                                    public void onSuccess(MCMessage mcMessage) {
                                        failedMessage.setStatus("arrived");
                                        mcMessageDBManager.saveMCMessageForNoExist(failedMessage);
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure(MCMessage mcMessage, String reason) {
                                        failedMessage.setStatus("failure");
                                        notifyDataSetChanged();
                                    }
                                });
                            } else {
                                failedMessage.setStatus("failure");
                                notifyDataSetChanged();
                            }
                        } else {
                            failedMessage.setStatus("failure");
                            // Only this failure path saves the failure status to the database; the
                            // leave-message failures above change the status in memory only.
                            mcMessageDBManager.updateMCMessage(failedMessage);
                            notifyDataSetChanged();
                            LogUtils.d(TAG, "resend msg failed. reson = " + reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads a voice clip into voiceFlie. A null URL returns before the flag is set, so later
     * taps can try again. On success the file's absolute path is stored on the message and in the
     * database, and the redraw makes the clip playable on the next tap. Both callbacks clear
     * isDownloading.
     */
    private void downloadFile(final MCVoiceMessage voiceMessage, File voiceFlie) {
        String url = voiceMessage.getVoiceUrl();
        if (url == null) {
            return;
        }
        isDownloading = true;
        LogUtils.d(TAG, "downloadFile voice");
        // The toast gets a string resource id resolved by name through MResource.
        Toast.makeText(context, MResource.getIdByName(context, "string", "mc_record_download_start"), Toast.LENGTH_SHORT).show();
        FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(voiceFlie) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Toast.makeText(context, MResource.getIdByName(context, "string", "mc_record_download_suc"), Toast.LENGTH_SHORT).show();

                voiceMessage.setLocalPath(file.getAbsolutePath());
                mcMessageDBManager.updateMCMessage(voiceMessage);
                notifyDataSetChanged();
                isDownloading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Toast.makeText(context, MResource.getIdByName(context, "string", "mc_record_download_failed"), Toast.LENGTH_SHORT).show();
                isDownloading = false;
            }
        };
        HttpUtils.get(url, handler);
    }

    /**
     * Reads the clip length from the local file and stores it in whole seconds, with a minimum of
     * 1: 450 ms becomes 0 and then 1, and 7800 ms becomes 7. If MediaPlayer.create returns null,
     * the duration stays -1 and is tried again on the next bind.
     */
    private void setVoiceDuration(MCVoiceMessage voiceMessage) {
        String localPath = voiceMessage.getLocalPath();
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(localPath));
        if (mp == null) {
            return;
        }
        int duration = mp.getDuration();
        // The temporary player is released right after reading the duration; the shared player is
        // not touched.
        mp.release();
        duration /= 1000;
        if (duration == 0) {
            duration = 1;
        }
        voiceMessage.setDuration(duration);
        mcMessageDBManager.updateMCMessage(voiceMessage);
    }

    /**
     * Only halts audio; the icons, onClickPostion and playingPosition keep their values until the
     * next tap or redraw.
     */
    public void stopPlayVoice() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Releases the shared player once the screen is destroyed.
     */
    public void releasePlayer() {
        // The player is not recreated anywhere in the adapter, so no voice can play after this
        // call.
        mediaPlayer.release();
    }
}
