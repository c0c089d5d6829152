/*
 * One RecyclerView adapter serves several list kinds: the `type` string given to the constructor
 * decides how each row is filled and what a click does. Every row inflates the one layout resource
 * passed in, and `setItem` fills the shared tv_1..tv_5 and iv views differently for each type.
 * Most types pass the item through Gson JSON into the matching model class, so any object whose
 * JSON form matches that model can be listed. Clicks start a chat, load a chat's messages, open a
 * doctor's booking agenda, or reload forum content and store the selection in preferences. The
 * public fields such as `connectedUser`, `showInFragment`, `parentFragment` and `forumFrag` must
 * be set by the caller before the clicks that read them.
 */
package com.rallerix.doktergratis.adapter;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.FragBookingAgenda;
import com.rallerix.doktergratis.FragChatList;
import com.rallerix.doktergratis.FragForumHome;
import com.rallerix.doktergratis.FragModalGeneric;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.R;
import com.rallerix.doktergratis.models.H2iChat;
import com.rallerix.doktergratis.models.H2iChatMessage;
import com.rallerix.doktergratis.models.H2iForumMessage;
import com.rallerix.doktergratis.models.H2iForumPost;
import com.rallerix.doktergratis.models.H2iForumTopic;
import com.rallerix.doktergratis.models.H2iTransaction;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.models.PracticeField;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

//Generic adapter for all lists with items : PracticeField, ChatMessage , ForumTopic , ForumPost, ForumMessage
public class GenericAdapter extends RecyclerView.Adapter<GenericAdapter.ViewHolder> {
    /**
     * Must be the MainActivity, because every ViewHolder casts it.
     */
    Context ctx;
    /**
     * Matched exactly against "PracticeField", "ForumTopic", "ForumPosts", "ForumMessage",
     * "ChatMessage", "H2iTransaction", "H2iUser" and "H2iChat". Any other value leaves rows
     * unfilled and makes clicks do nothing.
     */
    String type;
    /**
     * Returned as the view type, so `onCreateViewHolder` can inflate it directly.
     */
    int itemRessourceView; //Resource views item
    List<?> dataArray; //Datas can be array of : PracticeField, ChatMessage , ForumTopic , ForumPost, ForumMessage objects
    /**
     * Replaced on every `setItem` call with the current `RResponse` instance.
     */
    RResponse rr;
    /**
     * `clickOnForumPost` reads its id and username, so it must be set before a forum post is
     * clicked.
     */
    public H2iUser connectedUser = null;
    public H2iChat parentArchiveChat = null;
    /**
     * Compared with "FragBookingCreation" when a user row is clicked. With the empty default,
     * doctor clicks do nothing.
     */
    public String showInFragment = "";
    public String extraParam1 = null;
    /**
     * Dismissed before navigating to the booking agenda.
     */
    public DialogFragment parentFragment = null;
    /**
     * Receives `reloadPosts` when a forum topic row is clicked.
     */
    public FragForumHome forumFrag = null;

    private Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    /**
     * The list is kept by reference, not copied, so the caller's later changes show up after a
     * notify call. `items` must be non-null because its size is logged here.
     */
    public GenericAdapter(Context context, List<?> items, int resource, String type) {
        this.dataArray = items;
        this.ctx = context;
        this.type = type;
        this.itemRessourceView = resource;
        H.le("get------GenericAdapter-------", "" + items.size());
    }

    /**
     * Every row shares one view type, which is the layout resource id itself.
     */
    @Override
    public int getItemViewType(int position) {
        return itemRessourceView;
    }

    /**
     * A list shown with stable ids (the chat archive's messages) is never changed in place, so the
     * position serves as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public GenericAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent but without attaching applies the row XML's layout params and
        // leaves attaching to RecyclerView.
        View view =
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(viewType, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The position is passed along because ForumMessage rows alternate their colour by it.
        holder.setItem(dataArray.get(position), position);

    }


    @Override
    public int getItemCount() {
        return dataArray.size();
    }


    /**
     * View holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv1, tv2, tv3, tv4, tv5;
        ImageView iv;
        PracticeField pf;
        H2iForumTopic ft;
        H2iTransaction trans;
        H2iForumPost fp;
        H2iForumMessage fm;
        H2iUser h2iUser;
        H2iChat h2iChat;
        H2iChatMessage chatMessage;
        MainActivity ma;
        int pos;

        public ViewHolder(View v) {
            super(v);
            // A context that is not a MainActivity throws ClassCastException when the row is
            // created. Views absent from the layout come back null, and only the views used by the
            // active type are touched.
            ma = (MainActivity) ctx;

            tv1 = (TextView) v.findViewById(R.id.tv_1);
            tv2 = (TextView) v.findViewById(R.id.tv_2);
            tv3 = (TextView) v.findViewById(R.id.tv_3);
            tv4 = (TextView) v.findViewById(R.id.tv_4);
            tv5 = (TextView) v.findViewById(R.id.tv_5);
            iv = (ImageView) v.findViewById(R.id.iv);
            v.setOnClickListener(this);

        }

        public void setItem(Object obj, int pos) {
            this.pos = pos;
            // Fetched on each bind, so a change of the user's interface language shows on the next
            // rebind.
            rr = RResponse.getInstance(ctx);

            // The English name is set first, then replaced when `interface_lang` lowercases to
            // "fr", "en" or "bh". For example "FR" becomes "fr" and selects `field_name_fr`, while
            // any other language keeps English.
            if (type.equals("PracticeField")) {
                pf = (PracticeField) obj;
                tv1.setText(pf.field_name_en);
                if (rr.user != null) {
                    if (rr.user.interface_lang.toLowerCase().equals("fr")) tv1.setText(pf.field_name_fr);
                    if (rr.user.interface_lang.toLowerCase().equals("en")) tv1.setText(pf.field_name_en);
                    if (rr.user.interface_lang.toLowerCase().equals("bh")) tv1.setText(pf.field_name_bh);
                }
            }
            if (type.equals("ForumTopic")) {
                // Serialising the item and parsing it back as `H2iForumTopic` accepts either a
                // model instance or a structurally equal object.
                String s = new Gson().toJson(obj);
                ft = new Gson().fromJson(s, H2iForumTopic.class);
                tv1.setText(ft.topic_name);
            }

            if (type.equals("ForumPosts")) {
                String s = new Gson().toJson(obj);
                fp = new Gson().fromJson(s, H2iForumPost.class);
                tv1.setText(fp.post_title);
                tv2.setText(fp.username);
                // `created` is parsed as seconds and multiplied to milliseconds. For example
                // "1500000000" becomes 1500000000000.
                tv3.setText(H.getDateAndTimeFromTs(Long.valueOf(fp.created) * 1000));
            }
            if (type.equals("ForumMessage")) {
                String s = new Gson().toJson(obj);
                fm = new Gson().fromJson(s, H2iForumMessage.class);
                tv1.setText(fm.message);
                tv2.setText(fm.username);
                tv3.setText(H.getDateAndTimeFromTs(Long.valueOf(fm.created) * 1000));
                // Even positions get brand_green2 and odd ones brand_green1. Both branches set a
                // colour, so a recycled row never keeps an old one.
                if (pos % 2 == 0) itemView.setBackgroundColor(ctx.getResources().getColor(R.color.brand_green2));
                else itemView.setBackgroundColor(ctx.getResources().getColor(R.color.brand_green1));
            }

            if (type.equals("ChatMessage")) {
                String s = new Gson().toJson(obj);
                chatMessage = new Gson().fromJson(s, H2iChatMessage.class);
                tv2.setText("");
                tv1.setText(chatMessage.value);
                tv1.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);

                // When `getIfConnectedUser` is true, the row takes the "received" background with
                // 80 passed as the left margin. Otherwise it takes the "sent" background with 80
                // as the right margin.
                if (chatMessage.getIfConnectedUser(ma.rr)) {
                    itemView.setBackground(ctx.getResources().getDrawable(R.drawable.bg_chat_archive_received));
                    H.setMargins(itemView, 80, 0, 0, 0);
                } else {
                    itemView.setBackground(ctx.getResources().getDrawable(R.drawable.bg_chat_archive_sent));
                    H.setMargins(itemView, 0, 0, 80, 0);
                }
                // For attachments `value` is the image URL. It loads into `iv` and the text is
                // hidden; other messages show the text again. A null `mess_type` throws.
                if(chatMessage.mess_type.equals("attachment")){
                    iv.setVisibility(View.VISIBLE);
                    tv1.setVisibility(View.GONE);
                    ma.imageLoader.displayImage(chatMessage.value, iv, ma.displayImageOptions);

                }else{
                    iv.setVisibility(View.GONE);
                    tv1.setVisibility(View.VISIBLE);
                }

            }

            if (type.equals("H2iTransaction")) {
                String s = new Gson().toJson(obj);
                H.le("trans",s);
                trans = new Gson().fromJson(s, H2iTransaction.class);

                tv1.setText(trans.getType());
                // `created` is in seconds, and the long literal keeps the multiplication in long
                // arithmetic.
                tv2.setText(H.getDateFromTs(trans.created * 1000L));
                // The amount is shown with a fixed " USD" suffix.
                tv3.setText(trans.amount_final + " USD");
                tv4.setText(trans.getSubType());

            }
            if (type.equals("H2iUser")) {
                String s = new Gson().toJson(obj);
                h2iUser = new Gson().fromJson(s, H2iUser.class);
                tv1.setText(h2iUser.getFullName());
            }
            if (type.equals("H2iChat")) {
                String s = new Gson().toJson(obj);
                h2iChat = new Gson().fromJson(s, H2iChat.class);
                // The doctor name is wrapped in bold tags and rendered as HTML.
                tv1.setText(Html.fromHtml("<b>" + h2iChat.getDrName()+"</b>"));
                tv2.setText(H.getDateFromTs(h2iChat.ts_started * 1000L));
                // The language code is uppercased, so "fr" shows as "FR".
                tv3.setText(h2iChat.practice_str+" / "+h2iChat.lang.toUpperCase());
                tv4.setText(String.valueOf(h2iChat.mess_count));
                tv1.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);
                tv2.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);
                tv3.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);
                tv4.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);
            }
        }


        @Override
        public void onClick(View view) {
            // ForumMessage, ChatMessage and H2iTransaction rows have no click action. `pf`,
            // `h2iChat`, `ft` and `fp` hold whatever the last `setItem` bound to this holder.
            if (type.equals("PracticeField")) {
                clickOnServiceItem();
            }
            if (type.equals("H2iChat")) {
                clickChatItem(h2iChat);
            }
            if (type.equals("H2iUser")) {
                // Acts only when the list is shown from the booking creation screen.
                // `parentFragment` must then be non-null.
                if (showInFragment.equals("FragBookingCreation")) {
                    FragBookingAgenda ba = new FragBookingAgenda();
                    ba.selectedDoctorObj = h2iUser;
                    H.le("SELECTED DOC,",new Gson().toJson(h2iUser));
                    ba.agendaType = "byDoctor";
                    // The dialog is dismissed before navigation, so the agenda fragment replaces
                    // it on screen.
                    parentFragment.dismiss();
                    ma.sendGAAction("Booking","Book with a doctor",h2iUser.id_user,"");
                    ma.navigateToFragment(ba);
                }

            }
            if (type.equals("ForumTopic")) {
                H.le("ONCLIIIIIIIIIIIIK",ft.id_topic);
                // Posts are reloaded first, then the topic id is saved under "forum_sel_topic_id".
                forumFrag.reloadPosts(ft.id_topic);
                H.setPref(ctx,"forum_sel_topic_id",ft.id_topic);
            }
            if (type.equals("ForumPosts")) {
                H.le("CLIK ON POOOST", new Gson().toJson(fp));
                // The id, title and intro are saved under "forum_sel_post_*" keys before the
                // post's messages are requested.
                H.setPref(ctx,"forum_sel_post_id",fp.id_post);
                H.setPref(ctx,"forum_sel_post_title",fp.post_title);
                H.setPref(ctx,"forum_sel_post_intro",fp.intro);
                clickOnForumPost(fp.id_post);
            }
        }

        public void clickChatItem(H2iChat chat) {
            // Finds the fragment by tag. If no "FragChatList" fragment is present, the click is
            // ignored.
            FragChatList fc = (FragChatList) ma.getSupportFragmentManager().findFragmentByTag("FragChatList");
            if (fc != null) {
               fc.loadMessagesFromServer(chat);
            }

        }

        public void clickOnForumPost(String post_id) {
            FragForumHome fc = (FragForumHome) ma.getSupportFragmentManager().findFragmentByTag("FragForumHome");
            if (fc != null) {
                // Passes the connected user's id and username, taken from the adapter's public
                // `connectedUser`.
                fc.loadMessagesFromServer(post_id,connectedUser.id_user,connectedUser.username);
            }

        }

        public void clickOnServiceItem() {
            // Requires `rr.user` to be non-null, since its `id_user` is put into the request.
            RequestParams chatcreation = new RequestParams();
            RResponse rr = RResponse.getInstance(ctx);
            // The progress dialog is closed in `processResponse`, so it stays up until the server
            // answers.
            ma.showDialog(ma.txt("dialog-creating-chat"));
            H.le("clickOnServiceItem", new Gson().toJson(rr));
            chatcreation.put("id_patient", rr.user.id_user);
            chatcreation.put("chat_type", "consultation");
            chatcreation.put("do", "new");
            chatcreation.put("subject", "Android");
            chatcreation.put("topic", pf.id_practice_field);
            ma.sendGAAction("Chat", "Select_Topic", pf.id_practice_field,"");
            // `processResponse` is the callback `EndpointRequest` invokes with the JSON response
            // body.
            EndpointRequest er = new EndpointRequest(ctx, ServerParameters.CHAT_NEW, chatcreation) {
                @Override
                public void processResponse(int statusCode, Header[] headers, JSONObject successResJSON) {
                    H.le("On success", successResJSON.toString());
                    // The raw response is saved under "response" and the cached `RResponse` is
                    // cleared, so `getInstance` returns a fresh instance, which is also placed in
                    // `ma.rr`.
                    H.setPref(ctx.getApplicationContext(), "response", successResJSON.toString());
                    RResponse.clearInstance(ctx);
                    RResponse rr = RResponse.getInstance(ctx);
                    ma.rr = rr;
                    ma.dismissDialog();

                    // With no errors, the new token is saved as "token_uuid" and the chat screen
                    // opens. Any error shows the blacklist alert.
                    if (!rr.hasError()) {
                        H.setPref(ctx.getApplicationContext(), "token_uuid", rr.token);
                        ma.gotoChat();
                        H.le("On success err num =0", "");
                    } else {
                        ma.showAlert(ma.txt("chat-creation-blacklist-title"), ma.txt("chat-creation-blacklist-body"));
                        H.le("On success err num >0", "num:" + rr.errors.size());
                    }


                }
            };
            // Sending returns before the response arrives, so the generic modal is dismissed right
            // away rather than after the answer.
            er.sendRequest();
            FragModalGeneric fmg = (FragModalGeneric) ma.getSupportFragmentManager().findFragmentByTag("FragModalGeneric");
            if (fmg != null) {
                fmg.dismiss();
            }
        }
    }


}
