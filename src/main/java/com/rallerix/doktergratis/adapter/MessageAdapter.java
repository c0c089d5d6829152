/*
 * Binds a list of chat messages to four row layouts: received, sent, log and action.
 * `ChatMessage.getMessageType` picks the layout for each item. Each bind fills names, text and
 * times. For received messages it also writes a read receipt to Firebase Realtime Database under
 * chats/<id_chat>/messages/<id_mess>/delivery_status/<user id>. Rows at positions beyond the
 * highest one bound so far slide in. `chatUsers` must be set before log, sent or received rows are
 * bound, since names and the participant count come from it.
 */
package com.rallerix.doktergratis.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.rallerix.doktergratis.FragChat;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.R;
import com.rallerix.doktergratis.models.ChatMessage;
import com.rallerix.doktergratis.models.H2iChat;
import com.rallerix.doktergratis.models.H2iUserMeta;
import com.rallerix.doktergratis.tools.H;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Cards of chat log

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    /**
     * Kept by reference, so the caller appends to it and then notifies the adapter.
     */
    private List<ChatMessage> mMessages;
    Context ctx;
    DatabaseReference chatMessagesRef;
    FirebaseDatabase fireBdd;
    /**
     * Keyed by user id. Its size gives the denominator of the read count on sent messages.
     */
    public Map<String, H2iUserMeta> chatUsers;
    public H2iChat currentChat;
    public FragChat fg;

    MainActivity ma;
    /**
     * The context must be a MainActivity. `lastPosition` starts at the last initial position, so
     * messages present at creation never animate.
     */
    public MessageAdapter(Context ctx, List<ChatMessage> messages) {
        mMessages = messages;
        this.ctx = ctx;
        ma = (MainActivity) this.ctx;
        H.le("MessageAdapterMessageAdapter", "messages:" + messages.size());
        lastPosition =messages.size() - 1;
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type from `getItemViewType` maps to its own layout.
        int layout = -1;
        switch (viewType) {
            case ChatMessage.TYPE_RECEIVED_MESSAGE:
                layout = R.layout.chat_item_message_received;
                break;
            case ChatMessage.TYPE_SENT_MESSAGE:
                layout = R.layout.chat_item_message_sent;
                break;
            case ChatMessage.TYPE_LOG:
                layout = R.layout.chat_item_log;
                break;
            case ChatMessage.TYPE_ACTION:
                layout = R.layout.chat_item_action;
                break;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        // Applied once to each inflated row, and again at the end of every bind.
        H.setAllTextView(ctx,(ViewGroup)view);
        return new MessageAdapter.ViewHolder(view);
    }

    /**
     * The highest position animated so far. Lower positions bind without animation.
     */
    int lastPosition;

    @Override
    public void onBindViewHolder(MessageAdapter.ViewHolder holder, int position) {
        // Binding comes first, then the entry animation for new positions.
        holder.setMessage(mMessages.get(position), position,0);
        setAnimation(holder.itemView, position);
    }
    private void setAnimation(View viewToAnimate, int position)
    {
        // For example, with 5 initial messages `lastPosition` is 4. A new message at position 5
        // animates and raises it to 5, and scrolling back over 0..4 animates nothing. Received
        // rows slide in from the right and sent rows from the left. Log and action rows get no
        // animation but still advance `lastPosition`.
        if(position>this.lastPosition) {
            int elemType = this.getItemViewType(position);
            Animation animation = null;
            if(elemType==ChatMessage.TYPE_RECEIVED_MESSAGE) animation=   AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
            if(elemType==ChatMessage.TYPE_SENT_MESSAGE)   animation=   AnimationUtils.loadAnimation(ctx, android.R.anim.slide_in_left);
            if(animation!=null)    viewToAnimate.startAnimation(animation);
            this.lastPosition = position;
        }
    }


    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessages.get(position);
        if (message != null) {
            // The type depends on the message and the activity. A null entry yields -1.
            return message.getMessageType(ma);
        } else {
            return -1;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id.
        return position;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mUsernameView;
        private TextView mMessageView;
        private TextView mStatus;
        private LinearLayout ll_container;
        private ImageView log_icon,message_image;

        public ViewHolder(View itemView) {
            super(itemView);

            mUsernameView = (TextView) itemView.findViewById(R.id.tv_username);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            ll_container = (LinearLayout) itemView.findViewById(R.id.ll_container);
            // `message_image` and `mStatus` are looked up during binding, and only for the types
            // whose layouts have them.
            log_icon = (ImageView) itemView.findViewById(R.id.log_icon);
        }



        public void setMessage(ChatMessage message, int position, int type) {


            H.le("MESSAGE EST NULL", "pos:" + position + " type:" + getItemViewType());
                // Reset on every bind, because an attachment row hides the text and a recycled
                // holder would otherwise keep it hidden.
                mMessageView.setVisibility(View.VISIBLE);
                if (message == null) return;
                // `message.ts` is passed to the date formatter without scaling.
                String dateFormatted = H.getDateFromTs(message.ts);
                // In a log row, `value` holds an event keyword. "join", "leave", "invite" and
                // "terminate" replace the text with a localised string and pick an icon. Any other
                // value is shown as is, with the sign-out icon.
                if (getItemViewType() == ChatMessage.TYPE_LOG) {
                    FontAwesome.Icon isicon = FontAwesome.Icon.faw_sign_out;
                    mUsernameView = (TextView) itemView.findViewById(R.id.tv_username);

                    mMessageView.setText(message.value);
                    H2iUserMeta e = chatUsers.get(message.id_user);
                    if(e!=null){
                    mUsernameView.setText(e.getFullName());
                    } else {
                        // A recycled row must not keep the previous sender's name.
                        mUsernameView.setText("");
                    }
                    if (message.value.equals("join")) {
                        isicon = FontAwesome.Icon.faw_sign_in;
                        mMessageView.setText(ma.txt("chat-have-joined"));
                    }
                    if (message.value.equals("leave")) {
                        isicon = FontAwesome.Icon.faw_sign_out;
                        mMessageView.setText(ma.txt("chat-have-left"));
                    }
                    if (message.value.equals("invite")){
                        isicon = FontAwesome.Icon.faw_user_plus;
                        mMessageView.setText(ma.txt("chat-have-invited-specialist"));

                    }
                    if (message.value.equals("terminate")){
                        isicon = FontAwesome.Icon.faw_hand_paper_o;
                        mMessageView.setText(ma.txt("chat-have-terminated"));

                    }
                    // The icon is drawn 12dp wide in a fixed colour and replaced on every bind.
                    IconicsDrawable icon = new IconicsDrawable(ctx).icon(isicon)
                            .color(Color.parseColor("#00467b"))
                            .sizeDp(12);
                    log_icon.setImageDrawable(icon);
                }
                if (getItemViewType() == ChatMessage.TYPE_SENT_MESSAGE) {
                    message_image = (ImageView) itemView.findViewById(R.id.message_image);
                    mUsernameView = (TextView) itemView.findViewById(R.id.tv_username);
                    mStatus = (TextView) itemView.findViewById(R.id.tv_messStatus);
                    mStatus.setText(dateFormatted);
                    if (message.delivery_status != null) {
                        // The denominator is participant count minus one. For example, 4 users
                        // with 2 reads shows "2/3". The text is cleared when `delivery_status` is
                        // null, so a recycled row keeps no earlier count.
                        mUsernameView.setText(message.getReadCount()+"/"+(chatUsers.size()-1));
                    } else {
                        mUsernameView.setText("");
                    }
                    mMessageView.setText(message.value);
                    // For attachments, `value` is an image URL loaded into `message_image`, and
                    // the text view is hidden.
                    if(message.mess_type.equals("attachment")){
                        message_image.setVisibility(View.VISIBLE);
                        mMessageView.setVisibility(View.GONE);
                        ma.imageLoader.displayImage(message.value, message_image,ma.displayImageOptions);
                    }else{
                        message_image.setVisibility(View.GONE);
                    }
                }
                if (getItemViewType() == ChatMessage.TYPE_RECEIVED_MESSAGE) {
                    mStatus = (TextView) itemView.findViewById(R.id.tv_messStatus);
                    mUsernameView = (TextView) itemView.findViewById(R.id.tv_username);
                    mStatus.setText(dateFormatted);
                    mMessageView.setText(message.value);
                    H2iUserMeta e = chatUsers.get(message.id_user);
                    if(e!=null){
                        mUsernameView.setText(e.getFullName());
                    } else {
                        mUsernameView.setText("");
                    }
                    // Read receipts are written only while a user is connected.
                    if (ma.rr.user != null) {
                        // mark the received message as read by the connected user
                        if (message.delivery_status == null) {
                            fireBdd = FirebaseDatabase.getInstance();
                            chatMessagesRef = fireBdd.getReference("chats/" + message.id_chat + "/messages/" + message.id_mess + "/delivery_status/");
                            Map<String, Object> updates = new HashMap<String, Object>();
                            // Firebase replaces `ServerValue.TIMESTAMP` with the server's time in
                            // milliseconds when it stores the value.
                            updates.put("read", ServerValue.TIMESTAMP);
                            chatMessagesRef.child(ma.rr.user.id_user).setValue(updates);
                        } else {
                            if (message.delivery_status != null) {
                                if (!message.delivery_status.containsKey(ma.rr.user.id_user)) {
                                    fireBdd = FirebaseDatabase.getInstance();
                                    chatMessagesRef = fireBdd.getReference("chats/" + message.id_chat + "/messages/" + message.id_mess + "/delivery_status/");
                                    Map<String, Object> updates = new HashMap<String, Object>();
                                    updates.put("read", ServerValue.TIMESTAMP);
                                    chatMessagesRef.child(ma.rr.user.id_user).setValue(updates);
                                }
                            }
                        }
                    }else{
                         H.le("MEssage adapter:", "ma.connectedUser IS NULLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
                    }


                }
            // Run after the texts are set, so it applies to the newly bound views.
            H.setAllTextView(ctx,(ViewGroup)itemView);
        }

    }

}
