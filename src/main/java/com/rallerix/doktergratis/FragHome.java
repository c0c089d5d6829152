/*
 * Builds the home screen for the logged-in user: a welcome line, chat, booking, magazine and
 * invite blocks, an ad banner and an avatar fetched from storage. onCreateView refreshes the
 * shared RResponse held by mainActivity and binds the view fields only when that response has a
 * user; otherwise it sends the user to login. Clicks from the wired views go through onClick,
 * which branches on the view's id string. Both server calls, the invite and the article list,
 * clear the RResponse singleton, store the reply under the "response" preference and then ask for
 * the instance again.
 */
package com.rallerix.doktergratis;

import android.app.ProgressDialog;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rallerix.doktergratis.models.H2iArticle;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.FlipAnimation;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;
import com.rallerix.doktergratis.tools.ReadGpsTask;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragHome extends H2iFragment implements View.OnClickListener {

    //flipper
    FlipAnimation flipAnimation;

    //items

    TextView tv_user_full_name;
    ImageButton but_balance;

    ImageView img_prev;
    LinearLayout ll_header;
    LinearLayout ll_profileEdit;

    // profile
    LinearLayout ll_blockBooking;
    LinearLayout ll_blockChat;
    LinearLayout ll_magBlock;
    ImageButton but_avatar_bg;
    ImageButton but_invite;
    Button but_avatar_gal;
    Button but_profile_edit;
    Button but_profile_cancel;

    //comunication
    EditText et_invite;

    //chat
    TextView tv_chat_box_infos;

    //booking
    TextView tv_booking_info;

    RequestParams params;
    /**
     * Inflated in onCreateView and returned even when there is no user, in which case none of the
     * widget fields are bound.
     */
    View fragView = null;

    // article
    List<H2iArticle> articleList = new ArrayList<>();

    //balance
    TextView tv_balance;

    // others
    int headerTap = 0;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records which screen is showing. onCreateView sets it again because a fragment's view
        // can be rebuilt from the back stack without onCreate running.
        H.setPref(getActivity(), "currentFragment", "FragHome");
        params = new RequestParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Refreshed before any read below, so every branch sees the current user, chat and
        // booking.
        mainActivity.rr = RResponse.getInstance(getActivity());
        H.setPref(getActivity(), "currentFragment", "FragHome");

        // A one-shot redirect. The preference is deleted before navigating, so coming back to home
        // does not jump to chat again; if there is no current chat, the flag is still consumed and
        // home is shown.
        if (H.getPref(getActivity(), "than-goto").equals("chat")) {
            H.delPref(getActivity(), "than-goto");
            if (mainActivity.rr.current_chat != null) mainActivity.gotoChat();
        }

        fragView = inflater.inflate(R.layout.frag_home, container, false);
        tv_user_full_name = (TextView) fragView.findViewById(R.id.tv_user_full_name);
        //AD template
        adView = (AdView) fragView.findViewById(R.id.adView);
        adView.setMinimumWidth(600);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        //AD template


        if (mainActivity.rr != null && mainActivity.rr.user != null) {
            // A username stored as the literal text "null" is treated as empty, so the welcome
            // line becomes the prefix followed by a single space.
            String userName = "";
            if (mainActivity.rr.user.username != null) userName = mainActivity.rr.user.username;
            if (userName != null && userName.equals("null")) userName = "";


            tv_user_full_name.setText(mainActivity.txt("home-username-welcome-prefix") + " " + userName);
            et_invite = (EditText) fragView.findViewById(R.id.et_invite);

            ll_blockChat = (LinearLayout) fragView.findViewById(R.id.ll_blockChat);
            img_prev = (ImageView) fragView.findViewById(R.id.img_prev);
            ll_header = (LinearLayout) fragView.findViewById(R.id.ll_header);
            ll_blockBooking = (LinearLayout) fragView.findViewById(R.id.ll_blockBooking);
            ll_magBlock = (LinearLayout) fragView.findViewById(R.id.ll_magBlock);


            //profile
            but_avatar_bg = (ImageButton) fragView.findViewById(R.id.but_avatar_bg);
            but_profile_edit = (Button) fragView.findViewById(R.id.but_profile_edit);
            but_invite = (ImageButton) fragView.findViewById(R.id.but_invite);
            but_avatar_gal = (Button) fragView.findViewById(R.id.but_avatar_gal);

            //chat
            tv_chat_box_infos = (TextView) fragView.findViewById(R.id.tv_chat_box_infos);
            // booking
            tv_booking_info = (TextView) fragView.findViewById(R.id.tv_booking_info);

            // balance
            tv_balance = (TextView) fragView.findViewById(R.id.tv_balance);
            but_balance = (ImageButton) fragView.findViewById(R.id.but_balance);
            // Both balance views are hidden, but the text is still filled in and the click
            // listener is still registered below.
            but_balance.setVisibility(View.GONE);
            tv_balance.setVisibility(View.GONE);


            //event --------------
            but_profile_edit.setOnClickListener(this);
            but_avatar_bg.setOnClickListener(this);
            ll_blockChat.setOnClickListener(this);
            ll_blockBooking.setOnClickListener(this);
            ll_magBlock.setOnClickListener(this);
            but_invite.setOnClickListener(this);
            but_balance.setOnClickListener(this);

            // The chat block's caption depends only on whether a current chat exists; the same
            // test in onClick chooses between the topic picker and opening the chat.
            if (mainActivity.rr.current_chat == null) {
                tv_chat_box_infos.setText(mainActivity.txt("home-new-chat"));
            } else {
                tv_chat_box_infos.setText(mainActivity.txt("home-activechat"));
            }

            if (mainActivity.rr.current_booking == null) {
                tv_booking_info.setText(mainActivity.txt("home-book-start"));
            } else {
                // The same start date is formatted twice, once as day/month/year and once as
                // hours:minutes. The caption is the active-date label, the date, the active-time
                // label and the time, with no separators added, because the "" pieces contribute
                // nothing.
                String bookingDate = mainActivity.rr.current_booking.startDate("dd/MM/yyyy");
                String bookingTime = mainActivity.rr.current_booking.startDate("HH:mm");
                String bookInfos = mainActivity.txt("home-book-active-date") + "" + bookingDate + "" + mainActivity.txt("home-book-active-time") + "" + bookingTime + "";
                tv_booking_info.setText(bookInfos);
            }

            // --------------------
            mainActivity.storageRef.child(mainActivity.rr.user.id_user + "/avatar.jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                // Only success is handled: if the download-URL lookup for "<id_user>/avatar.jpg"
                // fails, nothing from storage is shown in img_prev.
                @Override
                public void onSuccess(Uri downloadUrl) {
                    setAvatar(downloadUrl.toString());
                }
            });

            //events
            ll_magBlock.setOnClickListener(new View.OnClickListener() {
                // Replaces the listener set on ll_magBlock earlier, since a view holds a single
                // click listener; this one forwards to the same onClick.
                @Override
                public void onClick(View view) {
                    FragHome.this.onClick(view); // the shared handler: magazine and its analytics event
                }
            });
            // Puts the balance on the first line and the icon token on the second.
            tv_balance.setText(mainActivity.rr.getBalance().toString() + "\n{faw-heart}");
            ReadGpsTask latlong = new ReadGpsTask(getActivity());
            latlong.execute();

            H.le("CREATION DU HOOK", mainActivity.txt("chat-no-doctors-available"));

            // Logged every time the home view is built, not only the first time.
            mainActivity.sendGAAction("Home", "Open", "", "");
            H.setAllTextView(getActivity(), (ViewGroup) fragView);

            H.le("stopwatch-after-home", mainActivity.stopwatch + " after home");
            return fragView;
        }
        // Reached only when RResponse or its user is null; the inflated view is returned with no
        // texts or listeners set.
        mainActivity.gotoLogin();
        return fragView;
    }

    /**
     * Loads the avatar URL into img_prev through the shared image loader and display options. When
     * loading finishes while img_prev is GONE, it triggers the cancel button's click handler.
     */
    public void setAvatar(String avatarUrl) {
        ImageLoadingListener lds = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                if (img_prev.getVisibility() == View.GONE) {
                    but_profile_cancel.callOnClick();
                }

            }
        };

        mainActivity.imageLoader.displayImage(avatarUrl, img_prev, mainActivity.displayImageOptions, lds);

    }

    /**
     * Called from onClick only after the invite field was found to be non-empty and a valid email,
     * so no check is repeated here.
     */
    public void sendInvite() {

        H.le("send invite", et_invite.getText().toString());
        final RequestParams params_invite = new RequestParams();

        params_invite.put("action", "Sendinvite");
        // Trimmed here, while the emptiness check in onClick uses the raw text.
        params_invite.put("mail_to_invite", et_invite.getText().toString().trim());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(mainActivity.txt("home-invite-sending-progress"));
        // Not cancelable, so the user cannot dismiss it; it closes only when processResponse runs.
        pDialog.setCancelable(false);
        pDialog.show();
        EndpointRequest eps = new EndpointRequest(getActivity(), ServerParameters.SEND_INVITE, params_invite) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                // Dismissed before the detached-fragment check so the dialog is closed even when
                // the reply arrives after the screen was left.
                pDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // The order matters: the old singleton is cleared and the reply stored before
                // getInstance, so the instance read next is built after this reply was saved.
                RResponse.clearInstance(getActivity());
                H.setPref(getActivity(), "response", response.toString());

                MainActivity ma = (MainActivity) getActivity();
                ma.rr = RResponse.getInstance(getActivity());
                // An error reply shows a generic toast and keeps the typed address; success clears
                // the field and shows the thank-you alert.
                if (ma.rr.hasError()) {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
                } else {
                    et_invite.setText("");
                    mainActivity.showAlert(ma.txt("home-invite-thx-message-title"), ma.txt("home-invite-thx-message"));
                }
            }
        };
        eps.sendRequest();

        // Sent as soon as the request is dispatched, whatever the server answers.
        mainActivity.sendGAAction("Home", "Refer", "", "");
    }

    /**
     * Opens a modal listing mainActivity.topics as "PracticeField" items so the user can choose a
     * topic before a chat is created.
     */
    protected void showTopicForChat() {

        FragModalGeneric frag = new FragModalGeneric();
        frag.setShowsDialog(true);

        frag.message = mainActivity.txt("home-dialog-confirm-chat-creation");
        frag.title = mainActivity.txt("home-dialog-confirm-chat-creation-title");

        frag.genericList = mainActivity.topics;
        frag.listType = "PracticeField";
        frag.show(mainActivity.getSupportFragmentManager(), "FragModalGeneric");

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The reply only refreshes the RResponse singleton and the stored "response"; nothing on this
     * screen is redrawn. The context captured at call time is used to clear and store, while
     * getInstance uses the activity at reply time.
     */
    public void loadArticleList() {
        H.le("LOAD", "loadArticleList");
        final Context final_context = getActivity();

        final RequestParams params_article = new RequestParams();
        final EndpointRequest eps = new EndpointRequest(final_context, ServerParameters.LIST_ARTICLE, params_article) {

            @Override
            public void processResponse(int statusCode, Header[] headers,
                                        JSONObject response) {
                RResponse.clearInstance(final_context);

                H.setPref(final_context, "response", response.toString());

                RResponse.getInstance(getActivity());

            }
        };
        eps.sendRequest();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Home is a top-level screen, so the up arrow is hidden while it is visible and turned
        // back on in onPause for the next screen.
        mainActivity.actionBar.show();
        mainActivity.actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared as strings. The checks are separate ifs rather than else-ifs, so every
        // branch is tested against the same id.
        String id = H.getStringId(v);
        H.le("CLICK", id);

        if (id.equals("but_invite")) {
            // Only an exactly empty field gets the empty-email toast; a field holding only spaces
            // goes on to the email validation.
            if (et_invite.getText().toString().equals("")) {
                Toast.makeText(getActivity(), mainActivity.txt("home-invite-empty-email-error"), Toast.LENGTH_LONG).show();
            } else {
                boolean isValid = H.isEmailValid(et_invite.getText());
                if (isValid) {
                    sendInvite();
                } else {
                    Toast.makeText(getActivity(), mainActivity.txt("home-invite-invalid-email-error"), Toast.LENGTH_LONG).show();
                }
            }

        }

        if (id.equals("but_balance")) {
            mainActivity.gotoTranList();

        }

        if (id.equals("but_avatar_bg")) {
            FragModalAvatar frag = new FragModalAvatar();
            frag.message = mainActivity.txt("home-avatar-prompt");
            frag.title = mainActivity.txt("home-avatar-prompt-title");
            frag.ma = (MainActivity) getActivity();
            frag.show(getActivity().getSupportFragmentManager(),
                    "FragModalAvatar");
        }
        if (id.equals("but_profile_edit")) {
            mainActivity.gotoProfile();
            mainActivity.sendGAAction("Profile", "open", "", "");
        }
        if (id.equals("ll_blockBooking")) {
            mainActivity.showAlert(mainActivity.txt("home-booking-suspended-title"), mainActivity.txt("home-booking-suspended-body"));
        }

        // Plays the flip animation in reverse on img_prev.
        if (id.equals("but_profile_cancel")) {
            flipAnimation.reverse();
            img_prev.startAnimation(flipAnimation);
        }
        if (id.equals("ll_blockChat")) {
            mainActivity.sendGAAction("Chat", "", "", "");

            // The "Chat" event is sent first in both cases; an existing chat also sends "Open"
            // with the chat id and its practice field before navigating.
            if (mainActivity.rr.current_chat == null) {
                showTopicForChat();
            } else {
                mainActivity.sendGAAction("Chat", "Open", mainActivity.rr.current_chat.id_chat, String.valueOf(mainActivity.rr.current_chat.id_practice_field));

                mainActivity.gotoChat();
            }
        }

        if (id.equals("ll_magBlock")) {
            mainActivity.gotoMag();

            mainActivity.sendGAAction("Magazine", "Open", "", "");
        }
    }


}
