/*
 * Shows one doctor–patient chat as a full-screen dialog and keeps it in step with Firebase.
 * onAttach stores the host MainActivity and onCreate reads the current chat from RResponse; both
 * must run before onCreateView, which attaches listeners for the server clock offset, the chat's
 * messages, meta_data, live_actions and ts_terminated, and the status of all doctors. Incoming
 * messages are sorted by timestamp and handed to a MessageAdapter that shares the same list. The
 * patient's typing state is written to live_actions, and a handler loop refreshes the doctor's
 * last-seen subtitle every 5000 ms. Once ts_terminated is set, the input is swapped for a feedback
 * panel whose archive button writes a rating and asks the server to archive the chat;
 * onDestroyView removes the listeners.
 */
package com.rallerix.doktergratis;

import android.app.Dialog;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rallerix.doktergratis.adapter.MessageAdapter;
import com.rallerix.doktergratis.models.ChatMessage;
import com.rallerix.doktergratis.models.H2iChat;
import com.rallerix.doktergratis.models.H2iDoctorStatus;
import com.rallerix.doktergratis.models.H2iHook;
import com.rallerix.doktergratis.models.H2iUserMeta;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Everything runs on the main thread: Firebase callbacks, the two Handlers and the click listeners
 * all read and write the fields below without locking.
 */
public class FragChat extends DialogFragment {
    View fragView;
    private EditText mInputMessageView;
    private RecyclerView mMessagesView;
    private LinearLayout ll_messageInputBlock;
    private LinearLayout ll_bottom_feedback_panel;
    private RatingBar rating_feedback;
    Button but_image_camera, but_image_galery, but_archive_chat;
    private ImageButton but_send;
    private Button but_back;
    Button but_cancel;
    private ImageView doctor_pic;
    private EditText et_feedback_note;
    private TextView tv_icon, tv_infoText;
    TextView tv_allDoctorsStatus;
    private LinearLayout ll_topInfo,toolbar;
    private AdView adView;
    /**
     * Posts onTypingTimeout; each keystroke cancels and reposts it, so it fires only after a pause
     * in typing.
     */
    private Handler mTypingHandler = new Handler();
    /**
     * Milliseconds without a keystroke before the typing state goes back to idle.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    /**
     * True between the first keystroke and the idle write, so "typing" is written once per burst
     * of keys, not once per key.
     */
    private boolean mTyping = false;
    /**
     * The same list object is handed to MessageAdapter in reloadChat, so adding to it here changes
     * what the adapter shows once it is notified.
     */
    public List<ChatMessage> mMessages = new ArrayList<>();
    public MainActivity mainActivity;
    public H2iChat currentChat;
    public MessageAdapter mAdapter;
    public Dialog dialog;
    public BottomSheetBehavior mBottomSheetBehavior;

    /**
     * All chat references are built in onCreateView from currentChat.id_chat; docStatusRef is set
     * later, once a doctor appears in meta_data.
     */
    DatabaseReference chatStatusRef, chatMessagesRef, chatActionsRef, chatMetaDataRef,serverTimeRef, docStatusRef,allDoctorsStatusRef;
    ChildEventListener chatListener, messagesListener;
    ValueEventListener statusListener, typingListener, metaListener,docStatusListener,allDoctorsStatusListener,serverTimeListener;
    RResponse rr;
    public HashMap<String, H2iUserMeta> chatUsers;
    public HashMap<String, H2iDoctorStatus> doctorsStatuses;
    protected Handler mHandler;
    protected Runnable onEverySecond;
    ProgressDialog pDialog;
    TimeAgoMessages messages;
    /**
     * Text such as "Anna is typing " for each other chat member whose live action is typing, one
     * per line; empty means the subtitle is left to onEverySecondCb.
     */
    String actionTyping = "";
    /**
     * Set by toggleTextBox; while true, removeTyping writes nothing, so no "idle" is written to a
     * chat that has ended.
     */
    Boolean isChatTerminated = false;
    /**
     * Set after this device writes a message and read by the next onChildAdded, which then runs
     * notifyDocByEmail and clears it.
     */
    Boolean justSent = false;
    /**
     * Doctor's last-seen time in server milliseconds, read from doctors/<doctorId>; it stays 0
     * until that node is read, so every age computed from it is very large before then.
     */
    double lastSeenDoctor = 0;
    /**
     * Milliseconds to add to the local clock to get Firebase server time, from
     * /.info/serverTimeOffset; for example a local clock 2000 ms behind the server gives 2000.
     */
    long fireBaseTimeOffset = 0;
    public Map<String, ChatMessage> fireChatMessages;
	
    /**
     * onAttach has already run, so mainActivity and rr are set. Without a current chat the dialog
     * goes home and dismisses itself, and chatUsers stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rr = RResponse.getInstance(getActivity());
        H.setPref(getActivity(), "currentFragment", "FragChat");
        // The chat id is also stored in preferences, so other code can read which chat is open.
        if (rr.current_chat == null) {
            mainActivity.gotoHome();
            dismissAllowingStateLoss();
        }else{
            H.setPref(getActivity(), "currentChatId", rr.current_chat.id_chat);
            currentChat = rr.current_chat;
            setHasOptionsMenu(true);
            chatUsers = new HashMap<>();
        }
	String langCode = rr.user.interface_lang;
        if (langCode.equals("bh")) {

        }
        Locale myLocale = new Locale("en-US");
        messages = new TimeAgoMessages.Builder().withLocale(myLocale).build();
        mHandler = new Handler();
        // Despite its name, the loop runs every 5000 ms: each run refreshes the subtitle and then
        // schedules itself again. It is started by the server-offset listener and onResume, and
        // stopped by onPause and dismissAllowingStateLoss.
        onEverySecond = new Runnable() {
            @Override
            public void run() {
                FragChat.this.onEverySecondCb();
                mHandler.postDelayed(onEverySecond, 5000);
            }
        };
    }

    /**
     * The host must be MainActivity; any other context throws ClassCastException on the cast
     * below.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
	rr = RResponse.getInstance(context);
        H.le("FragChat() onAttach  ", "IsCalled");
        mainActivity = (MainActivity) context;
    }

    /**
     * Binds the views, then, only when mainActivity and currentChat exist, builds the Firebase
     * references and listeners, attaches them and sets up typing, the attachment sheet and the
     * input-or-feedback layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.frag_chat, container, false);
        tv_allDoctorsStatus=fragView.findViewById(R.id.tv_allDoctorsStatus);
	toolbar = (LinearLayout) fragView.findViewById(R.id.tb_chat);
        but_back = (Button) fragView.findViewById(R.id.but_back_to_app);
        doctor_pic = (ImageView) fragView.findViewById(R.id.doctor_pic);
        tv_icon = (TextView) fragView.findViewById(R.id.tv_icon);
        tv_infoText = (TextView) fragView.findViewById(R.id.tv_infoText);
        mMessagesView = (RecyclerView) fragView.findViewById(R.id.messages);
        mMessagesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMessagesView.setItemAnimator(new DefaultItemAnimator());

        rating_feedback = (RatingBar) fragView.findViewById(R.id.rating_feedback);
        ll_topInfo = (LinearLayout) fragView.findViewById(R.id.ll_topInfo);
        ll_bottom_feedback_panel = (LinearLayout) fragView.findViewById(R.id.ll_bottom_feedback_panel);
        ll_messageInputBlock = (LinearLayout) fragView.findViewById(R.id.ll_messageInputBlock);

        but_image_camera = (Button) fragView.findViewById(R.id.but_image_camera);
        but_image_galery = (Button) fragView.findViewById(R.id.but_image_galery);
        but_archive_chat = (Button) fragView.findViewById(R.id.but_archive_chat);
        but_send = (ImageButton) fragView.findViewById(R.id.but_send);
        but_cancel =  fragView.findViewById(R.id.but_cancel);
        // The camera, gallery, cancel and archive buttons share one listener that tells them apart
        // by their resource id name.
        but_image_camera.setOnClickListener(getImageListener);
        but_image_galery.setOnClickListener(getImageListener);
        but_cancel.setOnClickListener(getImageListener);
        but_archive_chat.setOnClickListener(getImageListener);

	adView = (AdView) fragView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

	et_feedback_note = (EditText) fragView.findViewById(R.id.et_feedback_note);

        mInputMessageView = (EditText) fragView.findViewById(R.id.message_input);
        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's send action or IME_NULL, which is reported for the Enter key,
                // sends the message; other actions are left to the default handling.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });
        but_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H.le("ONclick", "wqe");
                // Checks the raw text; text of spaces alone still reaches attemptSend, which trims
                // it, writes nothing and only refocuses the field.
                if(mInputMessageView.getText().toString().length()>0)
                    attemptSend();
            }
        });
        mInputMessageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                H.le("setOnFocusChangeListener  ", "ww");
                // Gaining focus hides the attachment sheet so the keyboard and the sheet do not
                // show at once; losing focus writes the idle state.
                if (hasFocus) {
                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    H.le("setOnFocusChangeListener  ", "rr");
                } else {
                    H.le("setOnFocusChangeListener", "else");
                    removeTyping();
                }
                H.le("setOnFocusChangeListener  ", "rr");
                H.le("setOnFocusChangeListener", "after-else");
            }
        });
        but_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
                // Leave the chat and go back to the home page
                mainActivity.gotoHome();
            }
        });

        //-----HOOKS---------

        setWarning("{faw-spinner}", H2iHook.l(getActivity(), "chat-loading-message", "text", "TextView"));
        // Without the host activity or a current chat, no Firebase listeners are attached and the
        // view is returned with only the loading warning.
        if (mainActivity == null || currentChat == null) {
            H.le("CHAAAAAAAT", "Main activity est nulle");
            return fragView;
        }
        // The title is shown before meta_data arrives: with no chat users yet it is the
        // pending-chat text.
        refreshTopBar();
        if (mainActivity.fireBdd == null) {
            H.le("CHAAAAAAAT", "Main activity.fireBddfireBddfireBddfireBdd est nulle");
        }
        // A Firebase path giving this device's clock offset from the server, kept current by
        // Firebase.
        serverTimeRef=mainActivity.fireBdd.getReference("/.info/serverTimeOffset");
        allDoctorsStatusRef = mainActivity.fireBdd.getReference("doctors_status/");
        chatStatusRef = mainActivity.fireBdd.getReference("chats/" + currentChat.id_chat + "/ts_terminated");
        chatMessagesRef = mainActivity.fireBdd.getReference("chats/" + currentChat.id_chat + "/messages");
        chatActionsRef = mainActivity.fireBdd.getReference("chats/" + currentChat.id_chat + "/live_actions/");
        chatMetaDataRef = mainActivity.fireBdd.getReference("chats/" + currentChat.id_chat + "/meta_data");

        // Firebase calls onChildAdded once for every existing message when the listener is
        // attached, then once for each new one; the other callbacks do nothing, so edits and
        // deletions are not shown.
        messagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                mMessages.add(dataSnapshot.getValue(ChatMessage.class));
		// The whole list is re-sorted by ts, ascending, after each add, so a message that arrives
		// late still lands in timestamp order.
		Collections.sort(mMessages, new Comparator<ChatMessage>() {
    		@Override
    		public int compare(ChatMessage p1, ChatMessage p2) {
        		return (int) (p1.ts - p2.ts); // Ascending
    			}
		});
                FragChat.this.reloadChat(mMessages);
                // justSent is false for the initial batch of existing messages, so only the echo
                // of a message written from this device triggers the doctor notification check.
                if (justSent) {
                    FragChat.this.notifyDocByEmail();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

	// Attached in setDoctorOnlineStatusFbListener to doctors/<doctorId>; a missing value leaves
	// lastSeenDoctor unchanged.
	docStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot==null || dataSnapshot.getValue()==null){
                    return;
                }

                // The value is parsed through its text form into a double and used as the doctor's
                // last-seen server time by onEverySecondCb and notifyDocByEmail.
                lastSeenDoctor = Double.valueOf(dataSnapshot.getValue().toString());



            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };
	
        // Each child of meta_data is a chat member keyed by user id; getDoctorId and
        // getDoctorModel then pick the member whose type is set.
        metaListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    FragChat.this.chatUsers.put(child.getKey(), child.getValue(H2iUserMeta.class));

                }
                // Once a doctor is present, the avatar and the doctor's own status are loaded, and
                // the all-doctors count is no longer watched.
                if (getDoctorId() != null) {
                    loadAvatar();
                    setDoctorOnlineStatusFbListener();
                    allDoctorsStatusRef.removeEventListener(FragChat.this.allDoctorsStatusListener);
                }
                // A callback can arrive after the fragment has left its activity; the view updates
                // below need the activity.
                if(getActivity()==null){
                    return;
                }
                handleWarningMessage();
                refreshTopBar();



            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };

        // Counts doctors who could take this chat while none is assigned yet; metaListener removes
        // it once a doctor appears.
        allDoctorsStatusListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The anonymous subclass carries the full generic map type to Firebase, which a
                // plain class literal cannot do.
                GenericTypeIndicator<HashMap<String,H2iDoctorStatus>> t = new GenericTypeIndicator<HashMap<String,H2iDoctorStatus>>() {};
                try {

                    // A missing node gives an empty map, so the count is 0 and the no-doctors text
                    // is shown.
                    FragChat.this.doctorsStatuses=dataSnapshot.exists() ? dataSnapshot.getValue(t) : new HashMap<String,H2iDoctorStatus>();
                    analyseAllConnectedDoctors();
                } catch (DatabaseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                H.le("Data onDataChange allDoctorsStatusListener","2");
            }
        };

        // Rebuilds actionTyping from every child of live_actions each time any member's action
        // changes.
        typingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                actionTyping = "";
                for (DataSnapshot action : dataSnapshot.getChildren()) {
                    if (!actionTyping.equals("")) {
                        actionTyping += "\n";
                    }
                    // addTyping writes "typing" under <userId>/action, so the child's value prints
                    // as {action=typing}; members missing from chatUsers and the current user are
                    // skipped.
                    if (FragChat.this.chatUsers.get(action.getKey()) != null && action.getValue().toString().equals("{action=typing}") && !rr.user.id_user.equals(action.getKey())) {
                        actionTyping += FragChat.this.chatUsers.get(action.getKey()).first_name + " is typing ";
                    }

                }
                if (getActivity() != null) {
                    refreshTopBar();
                }

            }


            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };
        // Fires with the chat's ts_terminated; a missing value leaves the layout as it is, after
        // clearing the typing text.
        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                actionTyping = "";
                if(dataSnapshot.getValue()==null){
                    return;
                }
                H.le(" statusListener",dataSnapshot.getValue().toString());
                // The value is cast to Long, so it is expected to be a whole-number timestamp; any
                // value above 0 switches to the feedback layout.
                FragChat.this.toggleTextBox((Long) dataSnapshot.getValue());
                if (getActivity() != null) {
                    refreshTopBar();
                }

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };

        // The listener is kept in serverTimeListener so onDestroyView can remove it.
        serverTimeRef.addValueEventListener(serverTimeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Unboxed into a long, so the path is expected to hold a number whenever this
                // fires.
                fireBaseTimeOffset = dataSnapshot.getValue(Long.class);
                // The status refresh loop starts once the server clock offset is known, and again
                // on each resume. A new offset restarts the loop instead of adding a second one.
                mHandler.removeCallbacks(onEverySecond);
                mHandler.postDelayed(onEverySecond, 5000);
            }
              @Override public void onCancelled(DatabaseError error) {

              }
        });
        // Listeners are attached only after every listener object above exists, since Firebase can
        // call them right away with cached data.
        chatMessagesRef.addChildEventListener(messagesListener);
        chatMetaDataRef.addValueEventListener(metaListener);
        chatActionsRef.addValueEventListener(typingListener);
        chatStatusRef.addValueEventListener(statusListener);
        allDoctorsStatusRef.addValueEventListener(allDoctorsStatusListener);
        // Each edit marks the user as typing and moves the idle timeout back by
        // TYPING_TIMER_LENGTH.
        mInputMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                scrollToBottom();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first keystroke of a burst writes to Firebase; later ones just reset
                // the timer.
                if (!mTyping) {
                    mTyping = true;
                    addTyping();
                }

                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //-----------------------------Bottom Selects----------------------------------------//
        // init the bottom sheet behavior
        mBottomSheetBehavior = BottomSheetBehavior.from(fragView.findViewById(R.id.bottom_sheet));

        // The attachment button toggles the sheet between collapsed and expanded. The sheet starts
        // hidden, so the first tap takes the else branch and collapses it into view, and a second
        // tap expands it.
        ImageButton b = (ImageButton) fragView.findViewById(R.id.but_select_attachment);

        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

            }
        });


        // The layout first follows the cached chat's ts_terminated; statusListener corrects it
        // when Firebase reports the live value.
        toggleTextBox(currentChat.ts_terminated);
        H.setAllTextView(getActivity(), (ViewGroup) fragView);
        // Sent each time the view is created, so reopening the chat notifies again.
        notifyDocOfNewChat();
        // FLAG_SECURE keeps the chat window out of screenshots and off displays that are not
        // secure.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return fragView;
    }

    /**
     * Counts doctors whose status matches this chat and was updated in the last 15 minutes, then
     * writes the count to tv_allDoctorsStatus. A doctor counts only if its chat domains contain
     * the chat's practice field id as a string and its languages contain the chat language.
     */
    public void analyseAllConnectedDoctors() {
        Iterator it = doctorsStatuses.entrySet().iterator();
        int activeDoctor = 0;
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            H2iDoctorStatus status = (H2iDoctorStatus) pair.getValue();
            
            // Removing while iterating empties doctorsStatuses, so the map only lives until the
            // next snapshot replaces it. The Iterator's own remove keeps the loop from throwing
            // ConcurrentModificationException.
            it.remove(); // avoids a ConcurrentModificationException
            // Age is local time plus the server offset minus the status ts, in whole seconds, and
            // must be under 900. With local time 1,000,000, offset 2,000 and ts 500,000, the age
            // is 502 s and the doctor is counted.
            if (status.role.domains_chat.contains(String.valueOf(currentChat.id_practice_field))
                    && status.role.practice_langs.contains(currentChat.lang)
                    && Math.floor((System.currentTimeMillis() - status.ts + fireBaseTimeOffset) / 1000L) < 60 * 15) {
                activeDoctor++;
            }
        }
        if (activeDoctor > 0) {
            tv_allDoctorsStatus.setText(activeDoctor + " " + mainActivity.txt("chat-some-doctors-are-available"));
        } else {
            tv_allDoctorsStatus.setText(mainActivity.txt("chat-no-doctors-available"));
        }
    }

    /**
     * Repointed each time meta_data changes; removing the listener first keeps it from being
     * attached twice to the same doctor path.
     */
    public void setDoctorOnlineStatusFbListener() {
        if (getDoctorId() != null) {
            H.le("ADDING", "Value event listener:+++" + getDoctorId());
            docStatusRef = mainActivity.fireBdd.getReference("doctors/" + getDoctorId());
	    docStatusRef.removeEventListener(FragChat.this.docStatusListener);
	    docStatusRef.addValueEventListener(docStatusListener);
        }
    }

    /**
     * Fetches a download URL for <doctorId>/avatar.jpg from Firebase Storage and, only when it
     * succeeds, has the activity's image loader draw it into doctor_pic.
     */
    public void loadAvatar() {
        mainActivity.storageRef.child(getDoctorId() + "/avatar.jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                String url = uri.toString();
                mainActivity.imageLoader.displayImage(url, doctor_pic, mainActivity.displayImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                });
            }
        });
    }

    /**
     * Sets the subtitle from the doctor's last-seen time; runs from the 5-second loop and from
     * removeTyping, so it also replaces a typing text once typing stops.
     */
    public void onEverySecondCb() {
        // Age of the last sighting in server time: local time plus offset minus last seen. With
        // local time 100,000, offset 1,000 and last seen 95,000, diff is 6,000 ms and the subtitle
        // reads "Online".
        long diff = (System.currentTimeMillis() - (long) lastSeenDoctor + fireBaseTimeOffset);

        H.le("onEverySecondCb", System.currentTimeMillis() - lastSeenDoctor + fireBaseTimeOffset + ":");
        String hms = String.format(Locale.FRANCE, "%02d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(diff), TimeUnit.MILLISECONDS.toSeconds(diff) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
        // Subtracting the offset turns the server last-seen time into local time before the
        // relative label is built.
        String ago = TimeAgo.using((long) lastSeenDoctor - fireBaseTimeOffset, messages);
        // A doctor seen less than 12000 ms ago shows as "Online". Otherwise a relative "time ago"
        // label is shown, built from the last-seen server time moved to the local clock.
        if (diff < 12000) {
            setSubTitle("Online");
        } else {
            setSubTitle(ago);
        }
    }

    /**
     * An empty warning hides the info bar; any other text shows it with the given icon text.
     */
    public void setWarning(String text, String warning) {
        if (warning.equals("")) {
            ll_topInfo.setVisibility(View.GONE);
        } else {
            ll_topInfo.setVisibility(View.VISIBLE);
            tv_icon.setText(text);
            tv_infoText.setText(warning);
        }
    }

    /**
     * Called from onChildAdded with mMessages itself, so the assignment keeps the same list the
     * adapter holds.
     */
    public void reloadChat(List<ChatMessage> messages) {
        this.mMessages = messages;
        mMessagesView.getItemAnimator().setChangeDuration(0);
        refreshTopBar();
        // The adapter is created once on the same list object. Later calls notify it that the
        // sorted list changed, as a new message can land anywhere in it.
        if (mAdapter == null) {
            mAdapter = new MessageAdapter(getActivity(), this.mMessages);
            mAdapter.fg = this;
            mAdapter.setHasStableIds(true);
            mAdapter.currentChat = currentChat;
            mMessagesView.setAdapter(mAdapter);
            mMessagesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // chatUsers is handed over on every call, so each reload shows the latest member data.
        mAdapter.chatUsers = chatUsers;
        mAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * The loading warning stays until a doctor is present in meta_data; after that the info bar is
     * hidden.
     */
    public void handleWarningMessage() {
        if (getDoctorId() == null) {
            setWarning("{faw-spinner}", H2iHook.l(getActivity(), "chat-loading-message", "text", "TextView"));
        } else {
            setWarning("{faw-warning}", "");
        }
    }

    /**
     * Writes a text message straight into chats/<id>/messages. The write comes back through
     * onChildAdded, which adds it to the list, so the list is not changed here.
     */
    private void attemptSend() {
        removeTyping();
        mTyping = false;
        String message = mInputMessageView.getText().toString().trim();
        // Text that is empty after trimming writes nothing; typing has already been set to idle
        // above.
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            H.le("sttemt send", "33");
            return;

        } else {
            H.le("sttemt send", "44");
            mInputMessageView.setText("");
            Map<String, Object> chatMapMessage = new HashMap<>();
            // The message key is made on the device, so id_mess and the Firebase child key are the
            // same "MT-" plus UUID value.
            String idMessage = "MT-" + UUID.randomUUID().toString();
            chatMapMessage.put("id_mess", idMessage);
            chatMapMessage.put("id_user", rr.user.id_user);
            chatMapMessage.put("id_chat", currentChat.id_chat);
            chatMapMessage.put("value", message);
            chatMapMessage.put("mess_type", "text");
            // ServerValue.TIMESTAMP is replaced by the server's time when written, and this ts is
            // the key the list is sorted on.
            chatMapMessage.put("ts", ServerValue.TIMESTAMP);
            chatMessagesRef.child(idMessage).setValue(chatMapMessage);
            justSent = true;
            scrollToBottom();

        }
    }

    /**
     * Dispatches by comparing the clicked view's resource id name; each branch checks a different
     * name, so at most one runs per click.
     */
    public View.OnClickListener getImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String id = H.getStringId(v);
            // The archive button sits in the feedback panel shown after the chat ends.
            if(id.equals("but_archive_chat")){
                sendChatToServer();
            }
            if ("but_cancel".equals(id)) {
                if(mBottomSheetBehavior!=null){
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

            }
            if (id.equals("but_image_galery")) {
                mainActivity.sendGAAction("Chat","Attach_from_directory","","");
                mainActivity.choseFileForResultInChat(currentChat);
            }
            if (id.equals("but_image_camera")) {
                mainActivity.sendGAAction("Chat","Attach_from_camera","","");
                mainActivity.startCameraForResultInChat(currentChat);
            }
        }
    };

    /**
     * Writes an image message under an id and value supplied by the caller, with the same fields
     * as a text message plus the attachment type and jpg subtype.
     */
    public void attemptSendAttachmentMessage(String idMessage, String message) {
        mTyping = false;
        if(mBottomSheetBehavior!=null){
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        mInputMessageView.setText("");
        Map<String, Object> chatMapMessage = new HashMap<>();
        chatMapMessage.put("id_mess", idMessage);
        chatMapMessage.put("id_user", rr.user.id_user);
        chatMapMessage.put("id_chat", currentChat.id_chat);
        chatMapMessage.put("value", message);
        chatMapMessage.put("mess_type", "attachment");
        chatMapMessage.put("mess_sub_type", "jpg");
        chatMapMessage.put("ts", ServerValue.TIMESTAMP);
        // The reference exists only after onCreateView has run with a chat; without it nothing is
        // written, but justSent is still set.
        if (chatMessagesRef != null) {
            chatMessagesRef.child(idMessage).setValue(chatMapMessage);
        }
        justSent = true;
        scrollToBottom();

    }

    /**
     * Runs TYPING_TIMER_LENGTH ms after the last keystroke; if a send already cleared mTyping, it
     * does nothing.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
            removeTyping();
        }
    };

    /**
     * Stored under live_actions/<userId>/action, the shape typingListener reads back as
     * {action=typing}.
     */
    private void addTyping() {
        chatActionsRef.child(rr.user.id_user + "/action/").setValue("typing");
    }

    /**
     * Sets this user's live action to idle unless the chat has ended, and refreshes the subtitle
     * at once.
     */
    public void removeTyping() {
        H.le("removeTyping", isChatTerminated + "<<<");
	if(isChatTerminated){
            return;
        }
	mTyping = false;
	// Calling the refresh here puts the last-seen text back without waiting for the next 5-second
	// tick.
	onEverySecondCb();
	if(chatActionsRef!=null && chatActionsRef.child(rr.user.id_user + "/action/")!=null){
            chatActionsRef.child(rr.user.id_user + "/action/").setValue("idle");
        }
    }

    /**
     * Also announces this screen to the activity's online-status publisher and records a screen
     * view with the analytics tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mainActivity!=null){
            mainActivity.publishOnlineStatus(this);
            mainActivity.mTracker.setScreenName(getClass().getSimpleName());
            mainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // The refresh loop that onPause stopped runs again.
        mHandler.removeCallbacks(onEverySecond);
        mHandler.postDelayed(onEverySecond, 5000);
    }

    /**
     * Publishes online status on start as well as on resume.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mainActivity != null) {
            mainActivity.publishOnlineStatus(this);
        }
    }

    /**
     * The title sits in the chat toolbar; before onCreateView has bound it, nothing is set.
     */
    public void setTitle(final String title_text) {
        if(toolbar ==null){
            return;
        }
        TextView tv_title_text = (TextView) toolbar.findViewById(R.id.tv_title_text);
        tv_title_text.setText(title_text);
    }

    /**
     * Both onEverySecondCb and refreshTopBar write this subtitle; whichever runs last wins.
     */
    public void setSubTitle(final String title_text) {
        TextView tv_subtitle_text = (TextView) toolbar.findViewById(R.id.tv_subtitle_text);
        tv_subtitle_text.setText(title_text);

    }

    /**
     * Starts the icon's rotation animation, then sets the title to the doctor's name, or to the
     * pending text while no members are known.
     */
    public void refreshTopBar() {
        tv_icon.startAnimation(mainActivity.rotate_anim);
        if (chatUsers != null && chatUsers.size() != 0) {
            H2iUserMeta userMeta = getDoctorModel();
            if (userMeta != null) {
                setTitle(userMeta.getFullName());
            }
            // A non-empty typing text takes over the subtitle; an empty one leaves the last-seen
            // text in place.
            if (!actionTyping.equals("")) {
                setSubTitle(actionTyping);
            }
        } else {
            setTitle(mainActivity.txt("chat-pending-title"));

        }
    }

    /**
     * Returns the member whose type is set; if several are, the last one in HashMap iteration
     * order is returned, and null if none is.
     */
    public H2iUserMeta getDoctorModel() {
        H2iUserMeta doctor = null;
        if (chatUsers.size() == 0) {
            return null;
        }
        for (Map.Entry<String, H2iUserMeta> element : chatUsers.entrySet()) {
            H2iUserMeta user = element.getValue();
            if (user.type != null) {
                doctor = user;
            }
        }
        return doctor;
    }

    /**
     * Same choice as getDoctorModel but returns the user id key. Many callers use a null result to
     * mean no doctor has joined yet.
     */
    public String getDoctorId() {
        String doctor = null;
        if (chatUsers.size() == 0) {
            return null;
        }
        for (Map.Entry<String, H2iUserMeta> element : chatUsers.entrySet()) {
            if (element.getValue().type != null) {
                doctor = element.getKey();
            }
        }
        return doctor;
    }

    /**
     * Switches between the input layout and the feedback layout by moving the message list
     * relative to the panels and changing its bottom margin.
     */
    public void toggleTextBox(long ts_terminated) {
        // Any timestamp above 0 means the chat has ended; 0 means it is still open.
        if (ts_terminated > 0) {
            isChatTerminated = true;
            ll_bottom_feedback_panel.setVisibility(View.VISIBLE);
            ll_messageInputBlock.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessagesView.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // getHeight is 0 if the panel has not been laid out yet, so the padding is then only
            // 100 px.
            mMessagesView.setPadding(0, 0, 0, ll_bottom_feedback_panel.getHeight() + 100);
            scrollToBottom();
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mMessagesView.getLayoutParams();
            p.setMargins(0, 0, 0, 350);
            scrollToBottom();
            mMessagesView.setLayoutParams(p);
        } else {
            isChatTerminated = false;
            ll_bottom_feedback_panel.setVisibility(View.GONE);
            ll_messageInputBlock.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessagesView.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ABOVE, R.id.ll_messageInputBlock);

            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mMessagesView.getLayoutParams();
            p.setMargins(0, 0, 0, 10);
            mMessagesView.setLayoutParams(p);
        }
    }

    /**
     * Tells the backend, through an HTTP request, that this chat is open; the response is only
     * logged.
     */
    public void notifyDocOfNewChat() {
        H.le("notifyDocOfNewChat", "notifying");
        RequestParams params = new RequestParams();
        params.put("id_chat", currentChat.id_chat);
        new EndpointRequest(getActivity(), ServerParameters.CHAT_NEWCHAT_NOTIFY, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject stringObject) {
                H.le("notifyDocOfNewChat().On success", stringObject.toString());
            }
        }.sendRequest();
    }

    /**
     * Emails the doctor the whole conversation unless the doctor was seen in the last 10 seconds.
     * justSent is cleared first, so one write leads to at most one check.
     */
    public void notifyDocByEmail() {
        justSent = false;
        if (getDoctorId() == null) {
            return;
        }
        // Time since the doctor was last seen, in server time. For example, last seen 4,000 ms ago
        // gives 4,000, under 10,000, so no request is sent.
        double deltaTs = (System.currentTimeMillis() + fireBaseTimeOffset - lastSeenDoctor);
        H.le("notifyDocByEmail()", deltaTs + "<<<<deltas: doc id:" + getDoctorId());
        if (deltaTs < (5000 * 2)) {
            // no need for notification
            return;
        }
        List<String> jsonMessages = new ArrayList<String>();
        for (int i = 0; i < mMessages.size(); i++) {
            jsonMessages.add(mMessages.get(i).getJSON(mainActivity).toString());
        }
        RequestParams params = new RequestParams();
        params.put("id_chat", currentChat.id_chat);
        params.put("id_doctor", getDoctorId());
        // Each message's JSON text is put in a list whose text form is bracketed and
        // comma-separated, and that text is sent base64-encoded.
        params.put("mess_list", H.base64_encode(jsonMessages.toString()));
        new EndpointRequest(getActivity(), ServerParameters.CHAT_MESSAGE_NOTIFY, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject stringObject) {
                H.le("notifyDocByEmail().On success", stringObject.toString());
            }
        }.sendRequest();
    }

    /**
     * Runs from the archive button: saves the rating and note, stops the chat listeners, then asks
     * the backend to archive the chat while a progress dialog shows.
     */
    public void sendChatToServer() {
        Map<String, Object> feedback = new HashMap<>();
        hideKeyboard();
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(mainActivity.txt("chat-dialog-sending-feedback-inprogress"));
        pDialog.show();
        feedback.put("note", et_feedback_note.getText().toString());
        // The star rating is cast to long, which truncates it: 4.5 is stored as 4.
        feedback.put("rating", (long) rating_feedback.getRating());
        feedback.put("ts", ServerValue.TIMESTAMP);
        mainActivity.sendGAAction("Chat","Rate",String.valueOf(rating_feedback.getRating()),currentChat.id_chat);

        // The message, meta_data, typing and status listeners are detached before the feedback
        // write; the server-time and all-doctors listeners are left to onDestroyView and
        // dismissAllowingStateLoss.
        chatMessagesRef.removeEventListener(messagesListener);
        chatMetaDataRef.removeEventListener(metaListener);
        chatActionsRef.removeEventListener(typingListener);
        chatStatusRef.removeEventListener(statusListener);
        DatabaseReference feedbackRef = mainActivity.fireBdd.getReference("chats/" + currentChat.id_chat + "/feedback");
        // Feedback is stored under chats/<id>/feedback/<userId>, one entry per user.
        feedbackRef.child(rr.user.id_user).setValue(feedback);

        RequestParams params = new RequestParams();
        params.put("id_chat", currentChat.id_chat);
        new EndpointRequest(getActivity(), ServerParameters.CHAT_ARCHIVE, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject stringObject) {
                if (getActivity() == null) {
                    return;
                }
                H.setPref(getActivity().getApplicationContext(), "response", stringObject.toString());
                // The shared RResponse is cleared and obtained again, and this local rr, not the
                // field, decides whether the response carried errors.
                RResponse.clearInstance(FragChat.this.getActivity());
                RResponse rr = RResponse.getInstance(FragChat.this.getActivity());
                // Only a response without errors stores the new token and leaves the chat. The
                // progress dialog closes either way.
                if (rr.errors == null || rr.errors.size() <= 0) {
                    H.setPref(getActivity().getApplicationContext(), "token_uuid", rr.token);
                    H.le("processResponse", "Pas derreurs");

                    mainActivity.showAlert(mainActivity.txt("chat-dialog-thanks-after-feedback-title"), mainActivity.txt("chat-dialog-thanks-after-feedback"));
                    mainActivity.gotoHome();
                    pDialog.dismiss();
                    dismissAllowingStateLoss();
                } else {
                    pDialog.dismiss();
                }
            }
        }.sendRequest();
    }

    /**
     * Hides the soft keyboard that belongs to the message field's window; it needs the fragment to
     * be attached to an activity.
     */
    public void hideKeyboard() {

        if (mInputMessageView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputMessageView.getWindowToken(), 0);

        }
    }

    /**
     * Stops the refresh loop and sets the typing state to idle while the screen is not in front.
     */
    @Override
    public void onPause() {
        mHandler.removeCallbacks(onEverySecond);
        super.onPause();
        removeTyping();

    }

    /**
     * Stops the refresh loop and the all-doctors listener before the dialog closes; the other
     * listeners are removed in onDestroyView.
     */
    @Override
    public void dismissAllowingStateLoss() {
        // Without a current chat, onCreate dismisses before the handler and the references exist.
        if (allDoctorsStatusRef != null) {
            mHandler.removeCallbacks(onEverySecond);
            allDoctorsStatusRef.removeEventListener(FragChat.this.allDoctorsStatusListener);
        }
        super.dismissAllowingStateLoss();
    }

    /**
     * serverTimeRef is set together with the five chat references in onCreateView, so one null
     * check covers all six removals.
     */
    @Override
    public void onDestroyView() {
        // The listeners added in onCreateView go with the view, however the chat is left.
        if (serverTimeRef != null) {
            serverTimeRef.removeEventListener(serverTimeListener);
            chatMessagesRef.removeEventListener(messagesListener);
            chatMetaDataRef.removeEventListener(metaListener);
            chatActionsRef.removeEventListener(typingListener);
            chatStatusRef.removeEventListener(statusListener);
            allDoctorsStatusRef.removeEventListener(allDoctorsStatusListener);
        }
        if (docStatusRef != null) {
            docStatusRef.removeEventListener(docStatusListener);
        }
        super.onDestroyView();
    }

    /**
     * The title bar is removed because the layout has its own toolbar; requestFeature must come
     * before the dialog's content is set.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Scrolls to the last item once the adapter exists; before the first message arrives there is
     * nothing to scroll.
     */
    public void scrollToBottom() {
        if (mAdapter != null) {
            mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }


}
