/*
 * Chat message model that is either filled from stored data or built locally for sending; it
 * classifies each message against the logged-in user and counts reads from per-recipient delivery
 * statuses. The sending constructor reads the chat id from the RResponse singleton, so a current
 * chat must be loaded first. getMessageType and getJSON need a MainActivity whose rr.user is set.
 */
package com.rallerix.doktergratis.models;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.tools.H;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

    public static final int TYPE_RECEIVED_MESSAGE = 0;
    public static final int TYPE_SENT_MESSAGE = 1;
    public static final int TYPE_LOG = 2;
    public static final int TYPE_ACTION = 3;

    /**
     * Marked transient so Java and Gson serialization skip the context.
     */
    protected transient Context ctx;
    public String id_mess;
    public String value;
    public String id_user;
    public String mess_type;
    public long ts;
    public Map<String, MessageStatus> delivery_status;
    public String id_chat;
    FirebaseDatabase fireBdd;
    DatabaseReference chatMessagesRef;
    public int readCount;

    public ChatMessage(){

    }

    public ChatMessage(Context ctx, String value, String id_user, String mess_type){
        RResponse r = RResponse.getInstance(ctx);
        this.ctx = ctx;
        this.value = value;
        this.id_user = id_user;
        this.id_chat = r.current_chat.id_chat;
        this.mess_type = "text";
    }

    public static ChatMessage generateSendMessage(Context ctx, String value){
        String id_user = H.getPref(ctx, "idUser");
        return new ChatMessage(ctx, value, id_user, "text");
    }

    public int getMessageType(MainActivity ctx){
        // A "log" message counts as a log whoever sent it; otherwise the sender id decides between
        // sent and received.
        if(mess_type != null && mess_type.equals("log"))
            return TYPE_LOG;
        if(ctx.rr.user.id_user.equals(this.id_user))
            return TYPE_SENT_MESSAGE;
        else
            return TYPE_RECEIVED_MESSAGE;
    }

    public int getReadCount(){ int i = 0;
        if(delivery_status == null) return 0;
        // Counts recipients whose read timestamp is positive; a null map gives 0.
        for (Map.Entry<String, MessageStatus> entry : delivery_status.entrySet()) {
            if(entry.getValue().read>0) i++;
        }
        return i;
    }

    public JSONObject getJSON(MainActivity ctx){
        JSONObject jo = new JSONObject();
        try {
            jo.put("mess", this.value);
            jo.put("type", this.getMessageType(ctx));
            jo.put("ts", this.ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
