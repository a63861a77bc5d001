/*
 * Implements several SDK callback interfaces at once and appends whatever each callback hands back
 * to one list, in arrival order. Successes store their payload and every failure stores a
 * "failure: " string, so a caller tells them apart by type. await returns only the first entry, so
 * each asynchronous call needs its own Recorder.
 */
package com.belralio.mechatlibrary;

import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.callback.OnGetEventsCallback;
import com.belralio.mechatlibrary.callback.OnGetMessagesCallback;
import com.belralio.mechatlibrary.callback.OnInitCallback;
import com.belralio.mechatlibrary.callback.OnLeaveMessageCallback;
import com.belralio.mechatlibrary.callback.OnMessageSendStateCallback;
import com.belralio.mechatlibrary.callback.UserOnlineCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's callbacks: records what each call handed back, a failure as "failure: reason".
 */
public class Recorder implements OnInitCallback, UserOnlineCallback, OnMessageSendStateCallback,
        OnLeaveMessageCallback, OnGetMessagesCallback {

    public final List<Object> results = new ArrayList<>();

    /** Waits for the first result and returns it. */
    public Object await() throws Exception {
        // waitFor pumps the main looper between checks, which lets callbacks posted there add
        // their result, and it fails the test after 20 s.
        ServerHarness.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * A separate object is needed because this onSuccess(List<MCEvent>) has the same erasure as
     * onSuccess(List<MCMessage>) below, and one class cannot declare both.
     */
    public OnGetEventsCallback events() {
        return new OnGetEventsCallback() {
            @Override
            public void onSuccess(List<MCEvent> events) {
                results.add(events);
            }

            @Override
            public void onFailure(String reason) {
                results.add("failure: " + reason);
            }
        };
    }

    @Override
    public void onSuccess(String message) {
        results.add(message);
    }

    @Override
    public void onFailed(String error) {
        results.add("failure: " + error);
    }

    @Override
    public void onSuccess(boolean isVip, MCService mcService) {
        // Callers get the MCService only for a VIP and Boolean.FALSE otherwise, so the non-VIP
        // case stays recognisable.
        results.add(isVip ? mcService : Boolean.FALSE);
    }

    @Override
    public void onFailure(String reason) {
        results.add("failure: " + reason);
    }

    @Override
    public void onSuccess(MCMessage mcMessage) {
        results.add(mcMessage);
    }

    @Override
    public void onFailure(MCMessage mcMessage, String reason) {
        // Only the reason is kept; the message that failed is dropped.
        results.add("failure: " + reason);
    }

    @Override
    public void onSuccess(List<MCMessage> messages) {
        results.add(messages);
    }
}
