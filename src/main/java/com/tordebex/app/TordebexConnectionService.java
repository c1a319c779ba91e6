/*
 * Hands incoming calls to Android Telecom on Android 8 and later. incoming() registers a
 * self-managed phone account and asks Telecom to add the call, passing callId, caller name and
 * video in extras. Telecom then calls onCreateIncomingConnection, which builds a ringing
 * Connection, records it in calls and wires its show, answer and reject events back to SyncService
 * and MainActivity. If Telecom refuses, onCreateIncomingConnectionFailed shows the same call UI
 * through SyncService. end() disconnects and removes recorded connections.
 */
package com.tordebex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands incoming calls to Android Telecom as self-managed calls, so they ring like phone calls. */
public class TordebexConnectionService extends ConnectionService {

    /** Connections by callId, until the call ends. */
    static final Map<String, Connection> calls = new ConcurrentHashMap<>();

    /** Whether Telecom should take calls: self-managed calls need Android 8. */
    static boolean wanted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** @return true when Telecom took the call, false when the caller must show it itself */
    static boolean incoming(Context ctx, String callId, String callerName, boolean video) {
        // Below Android 8 the caller shows the call itself.
        if (!wanted()) return false;
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName(ctx, TordebexConnectionService.class), "tordebex");
            // The account is registered before addNewIncomingCall, which needs a registered
            // account for the handle.
            tm.registerPhoneAccount(PhoneAccount.builder(h, ctx.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                .build());
            Bundle x = new Bundle();
            x.putString("callId", callId);
            x.putString("callerName", callerName);
            x.putBoolean("video", video);
            // These extras come back through ConnectionRequest.getExtras in
            // onCreateIncomingConnection and onCreateIncomingConnectionFailed.
            tm.addNewIncomingCall(h, x);
            return true;
        } catch (Exception e) {
            // Any exception counts as refusal, so the caller falls back to its own notification.
            return false;
        }
    }

    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle h, ConnectionRequest r) {
        Bundle x = r.getExtras();
        String callId = x.getString("callId"), name = x.getString("callerName");
        boolean video = x.getBoolean("video");
        Connection c = new Connection() {
            @Override public void onShowIncomingCallUi() {
                SyncService.postCallUi(TordebexConnectionService.this, callId, name, video);
            }
            @Override public void onAnswer() {
                // NEW_TASK is needed to start an activity from a service. SINGLE_TOP sends the
                // intent to a running MainActivity's onNewIntent, and launch() then reports callId
                // and answer.
                startActivity(new Intent(TordebexConnectionService.this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("callId", callId).putExtra("answer", true));
            }
            @Override public void onReject() {
                // The same way as the notification's Decline: SyncService tells the server.
                startForegroundService(new Intent(TordebexConnectionService.this, SyncService.class)
                    .setAction("decline").putExtra("callId", callId));
            }
        };
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        c.setVideoState(video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
        // STATE_RINGING is what end(null, …) matches.
        c.setRinging();
        // Kept until end() removes it.
        calls.put(callId, c);
        return c;
    }

    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle h, ConnectionRequest r) {
        Bundle x = r.getExtras();
        SyncService.postCallUi(this, x.getString("callId"), x.getString("callerName"), x.getBoolean("video"));
    }

    /** Ends that call, or with a null callId whichever call is ringing. */
    static void end(String callId, int cause) {
        for (Map.Entry<String, Connection> e : calls.entrySet()) {
            Connection c = e.getValue();
            if (callId != null ? !callId.equals(e.getKey()) : c.getState() != Connection.STATE_RINGING) continue;
            calls.remove(e.getKey());
            // cause is a DisconnectCause code such as DisconnectCause.REMOTE.
            c.setDisconnected(new DisconnectCause(cause));
            c.destroy();
        }
    }
}
