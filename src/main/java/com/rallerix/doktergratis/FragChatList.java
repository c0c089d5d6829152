/*
 * Shows the password-protected chat archive in a pager, with the chat list on page 0 and one
 * chat's messages on page 1. but_request_archive sends the typed password to CHAT_LIST. A
 * successful reply hides the password panel and renders the chats newest first.
 * loadMessagesFromServer fetches a chat's messages by id_chat, and reloadMessages binds them
 * oldest first and slides to page 1. but_back_list returns to the list. The window stays secure
 * while the view exists, and a banner ad is loaded with the view.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.adapter.CustomPagerAdapter;
import com.rallerix.doktergratis.adapter.GenericAdapter;
import com.rallerix.doktergratis.models.H2iChat;
import com.rallerix.doktergratis.models.H2iChatMessage;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragChatList extends H2iFragment implements View.OnClickListener {



    private RecyclerView rv_chatList;
    private RecyclerView rv_listMessages;
    private EditText et_pass_confirm;
    private TextView tv_error;
    private Button but_request_archive,but_back, but_back_list;
    private AdView adView;
    View fragView = null;

    public LinearLayout ll_pass_confirm_panel;
    /**
     * mAdapter is replaced on each renderChatList call and ga_messages on each reloadMessages
     * call.
     */
    public GenericAdapter mAdapter;
    public GenericAdapter ga_messages;
    public ViewPager pager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        H.setPref(getActivity(), "currentFragment", "FragChatList");
        super.onCreate(savedInstanceState);
        params = new RequestParams();
    }
    @Override
    public void onResume()
    {
        super.onResume();

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        fragView = inflater.inflate(R.layout.frag_chat_list, container, false);
        ll_pass_confirm_panel = (LinearLayout) fragView.findViewById(R.id.ll_pass_confirm_panel);

        rv_chatList = (RecyclerView) fragView.findViewById(R.id.rv_chatList);
        rv_listMessages = (RecyclerView) fragView.findViewById(R.id.rv_listMessages);
        et_pass_confirm = (EditText) fragView.findViewById(R.id.et_pass_confirm);
        tv_error = (TextView) fragView.findViewById(R.id.tv_error);
        but_request_archive = (Button) fragView.findViewById(R.id.but_request_archive);
        but_back_list = (Button) fragView.findViewById(R.id.but_back_list);
        but_back = (Button) fragView.findViewById(R.id.but_back);

        but_back_list.setOnClickListener(this);
        but_back.setOnClickListener(this);

        but_request_archive.setOnClickListener(this);

        et_pass_confirm.setHint(mainActivity.txt("login-pass-hint"));
        adView = (AdView) fragView.findViewById(R.id.adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

  // Start loading the ad.
        adView.loadAd(adRequest);

        H.setAllTextView(getActivity(), (ViewGroup) fragView);
        // initPager must run here because renderChatList and reloadMessages both move the pager
        // from response callbacks.
        initPager();

        // Block screenshots and screen recording while the chat archive is shown.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return fragView;
    }
    @Override
    public void onDestroyView() {
        // Screenshots are allowed again once the chat archive is left.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onDestroyView();
    }
    public void renderChatList(String currentObject) {
        Type itemType = new TypeToken<List<H2iChat>>(){}.getType();
        // currentObject holds a JSON array of chats. The TypeToken keeps the List<H2iChat> element
        // type, which Gson cannot see at runtime otherwise.
        List<H2iChat> jsonListChat = new Gson().fromJson(currentObject.trim(), itemType);
        Collections.sort(jsonListChat, new Comparator<H2iChat>() {
            @Override
            public int compare(H2iChat one, H2iChat other) {

                // Newest first: comparing a chat started at 100 with one started at 200 returns
                // 200-100=100, a positive value, so the older chat sorts after the newer one.
                return (int) (other.ts_started - one.ts_started); //- to invert order

            }
        });

        mAdapter = new GenericAdapter(getActivity(), jsonListChat,R.layout.chat_list_item,"H2iChat");
        mAdapter.showInFragment="FragChatList";

        rv_chatList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_chatList.setAdapter(mAdapter);
        rv_chatList.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));

        mAdapter.notifyDataSetChanged();
        // Jumps to page 0 without animation so the freshly bound list is what the user sees.
        pager.setCurrentItem (0,false);
    }
    public void initPager()
    {
        pager = (ViewPager) fragView.findViewById(R.id.vp_mainpager);
        CustomPagerAdapter adapter = new CustomPagerAdapter();
       pager.setAdapter(adapter);
       // The offscreen limit keeps the neighbouring page's views attached, so both RecyclerViews
       // stay bound while the other page is shown.
       pager.setOffscreenPageLimit(2);
        pager.setCurrentItem (0);

    }
    public void loadChatListFromServer(final String pass)
    {
        final FragmentActivity act = getActivity();
        // A fresh RequestParams on each call means only the current password is sent.
        params = new RequestParams();
        params.put("password", pass);
        mainActivity.showDialog(mainActivity.txt("chatlist-loading-dialog"));
        EndpointRequest mr = new EndpointRequest(act,ServerParameters.CHAT_LIST,params) {
            @Override
            public void processResponse(int statuscode, Header[] headers, JSONObject response) {
                H.le("On success", response.toString());
                // The dialog is dismissed only when mainActivity is still set at the time the
                // reply arrives.
                if(mainActivity!=null)
                    mainActivity.dismissDialog();
                try {

                    JSONObject errors = null;
                    String currentObject = null;
                    // errors counts only when the key is present and not JSON null. An empty
                    // object is then ignored by the length check below.
                    if(response.has("errors") &&  !response.isNull("errors"))
                    {
                        errors = response.getJSONObject("errors");
                    }
                     if(response.has("currentObject"))
                    {

                        currentObject = response.getString("currentObject");
                     }
                    // A literal null string from the server is mapped to Java null, so both forms
                    // mean no chats.
                    if(currentObject != null && currentObject.trim().equals("null"))
                        currentObject = null;



                    // Errors take priority and show archive-pass-invalid with the panel still
                    // visible. A null or empty currentObject leaves the screen unchanged. Anything
                    // else is treated as the chat array: the panel is hidden, the pager shown and
                    // the list rendered.
                    if(errors != null && errors.length()!=0 )
                    {
                        tv_error.setText(mainActivity.txt("archive-pass-invalid"));
                    }else if(currentObject==null || currentObject.equals("empty"))
                    {
                        //do nothing
                    }else
                    {
                        ll_pass_confirm_panel.setVisibility(View.GONE);
                        pager.setVisibility (View.VISIBLE);
                        renderChatList(currentObject);
                    }

                }catch(JSONException e)
                {
                    // A malformed reply is only printed, so the password panel stays on screen.
                    e.printStackTrace();
                }

            }
        };
        mr.sendRequest();
    }


    public void reloadMessages (String currentObject, H2iChat parentArchiveChat)
    {

        H.le("reloadMessages>>",currentObject+"<<< ");
        // A zero change duration stops the item animator from cross-fading rows when the adapter
        // is rebound.
        rv_listMessages.getItemAnimator().setChangeDuration(0);

        // Starting from an empty list means a null currentObject still yields an adapter with no
        // rows.
        List<H2iChatMessage> jsonListChatMessage =  new ArrayList<H2iChatMessage>();
        if(currentObject!=null) {
            Type itemType = new TypeToken<List<H2iChatMessage>>() {
            }.getType();
            jsonListChatMessage = new Gson().fromJson(currentObject.trim(), itemType);
        }
        if(jsonListChatMessage!=null && jsonListChatMessage.size()>0) {
            Collections.sort(jsonListChatMessage, new Comparator<H2iChatMessage>() {
                @Override
                public int compare(H2iChatMessage one, H2iChatMessage other) {
                    // Oldest first: messages at ts 50 and 80 compare as 50-80, a negative value,
                    // so 50 comes first.
                    return  (int) (one.ts - other.ts);

                }
            });
        }


        ga_messages = new GenericAdapter(getActivity(), jsonListChatMessage,R.layout.chat_archive_message_item,"ChatMessage");
        // Stable ids are set before the adapter is attached below; RecyclerView rejects this
        // change once the adapter has observers.
        ga_messages.setHasStableIds(true);
        ga_messages.parentArchiveChat = parentArchiveChat;
        ga_messages.connectedUser =  mainActivity.rr.user;
        rv_listMessages.setAdapter(ga_messages);
        rv_listMessages.setLayoutManager(new LinearLayoutManager(getActivity()));
        ga_messages.notifyDataSetChanged();
        // The page change happens only after the new adapter is in place, so page 1 opens on this
        // chat's messages.
        pager.setCurrentItem(1,true);
        H.setAllTextView(getActivity(), (ViewGroup)rv_listMessages);

    }
    public void loadMessagesFromServer(final  H2iChat _h2iChat)
    {
        final FragmentActivity act = getActivity();
         // This local RequestParams shadows the params field, so the request carries only id_chat
         // and the field used for the password request is left untouched.
         RequestParams params = new RequestParams();

        mainActivity.showDialog(mainActivity.txt("dialog-loading-chat-message"));

        params.put("id_chat", _h2iChat.id_chat);
        EndpointRequest mr = new EndpointRequest(act,ServerParameters.CHAT_MESSAGE_LIST,params) {
            @Override
            public void processResponse(int statuscode, Header[] headers, JSONObject response) {
                mainActivity.dismissDialog();

                H.le("On success", response.toString());
                String currentObject = null;
                try {

                    // If currentObject is absent, getString throws. The exception is printed and
                    // currentObject stays null, so reloadMessages still runs and shows an empty
                    // page 1.
                    currentObject = response.getString("currentObject");
                    if (currentObject.trim().equals("null"))
                        currentObject = null;
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }
                reloadMessages(currentObject, _h2iChat);
            }
        };
        mr.sendRequest();
    }
    @Override
    public void onClick(View v) {
        {
            String id = H.getStringId(v);
            if(id.equals("but_request_archive")) {

                // An empty field shows archive-pass-empty-error without contacting the server.
                // Otherwise the trimmed text is sent.
                if (et_pass_confirm.getText().length() == 0) {
                    tv_error.setText(mainActivity.txt("archive-pass-empty-error"));
                } else {
                    loadChatListFromServer(et_pass_confirm.getText().toString().trim());
                }
            }
            if(id.equals("but_back")) {

               mainActivity.gotoHome();


            }
            if(id.equals("but_back_list")) {

                // Goes back to the list page; the message adapter stays in place until the next
                // reloadMessages replaces it.
                pager.setCurrentItem(0,true);


            }

        }


    }
}
