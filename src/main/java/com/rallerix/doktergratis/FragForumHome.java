/*
 * Shows a forum in a three-page ViewPager: page 0 lists the topics of the chosen category, page 1
 * the posts of a topic and page 2 the messages of a post. The topic list, with each topic's posts
 * nested inside it, is fetched as JSON and stored in a file by storePosts. initPosts reads that
 * file, parses it with Gson into list_topics and refreshes the topic page from the category saved
 * in preferences. Messages are fetched per post by loadMessagesFromServer and passed straight to
 * reloadMessages. onAttach must run first, because every later step reads mainActivity, and the
 * pager must exist before initPosts, which can call reloadTopics.
 */
package com.rallerix.doktergratis;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.adapter.CustomPagerAdapter;
import com.rallerix.doktergratis.adapter.GenericAdapter;
import com.rallerix.doktergratis.models.H2iForumMessage;
import com.rallerix.doktergratis.models.H2iForumPost;
import com.rallerix.doktergratis.models.H2iForumTopic;
import com.rallerix.doktergratis.models.PracticeField;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks in onClick, which tells buttons apart by the name of their view
 * id.
 */
public class FragForumHome extends H2iFragment implements View.OnClickListener{
	Button but_back, but_newPost, but_back_posts,but_myPosts, but_myWatchList, but_newMessage;
	TextView tv_post_title,tv_post_intro;
	View fragView ;
	/**
	 * ga_topics is replaced by reloadTopics, reloadPosts and reloadMessages alike, so it holds
	 * whichever adapter was built most recently, not necessarily the topic adapter.
	 */
	public GenericAdapter ga_topics, ga_posts ,ga_messages;
	public ViewPager pager;	
	/**
	 * Reassigned with a new RequestParams on each loadFromServerTopicsAndPosts call.
	 */
	RequestParams params ;
	SwipeRefreshLayout swipeRefreshTopics;
	SwipeRefreshLayout swipeRefreshPosts;
	SwipeRefreshLayout swipeRefreshMessages;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		H.le("FragForumHome() onAttach  ", "IsCalled");
		  // The host activity must be a MainActivity, or this cast throws ClassCastException; the
		  // rest of the fragment reads users, texts and dialogs through mainActivity.
		  mainActivity = (MainActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this fragment's name in preferences under "currentFragment" on each creation.
		H.setPref(getActivity(), "currentFragment", "FragForumHome");
	}
	
	/**
	 * Full topic list, each topic carrying its posts; reloadTopics filters it by category and
	 * reloadPosts searches it by topic id. initPosts replaces it, and it can become null when Gson
	 * parses an empty cache.
	 */
	List<H2iForumTopic>   list_topics=  new ArrayList<>();
	
	List<PracticeField>  list_practiceField=  new ArrayList<>();

	private RecyclerView  rv_listTopics, rv_listPosts,rv_listMessages;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.fragView = inflater.inflate(R.layout.frag_forum_home, container, false);
		
		tv_post_title = (TextView)  fragView.findViewById(R.id.tv_post_title);
		tv_post_intro = (TextView)  fragView.findViewById(R.id.tv_post_intro);
		swipeRefreshTopics = (SwipeRefreshLayout) fragView.findViewById(R.id.swipeRefreshTopics);
		swipeRefreshMessages = (SwipeRefreshLayout) fragView.findViewById(R.id.swipeRefreshMessages);
		swipeRefreshTopics= (SwipeRefreshLayout) fragView.findViewById(R.id.swipeRefreshTopics);
		swipeRefreshPosts = (SwipeRefreshLayout) fragView.findViewById(R.id.swipeRefreshPosts);
		
		but_back  =(Button) this.fragView.findViewById(R.id.but_back);
		but_newPost  =(Button) this.fragView.findViewById(R.id.but_newPost);
		but_back_posts  =(Button) this.fragView.findViewById(R.id.but_back_posts);
		but_newMessage  =(Button) this.fragView.findViewById(R.id.but_newMessage);
		but_back.setOnClickListener(this);
		but_newPost.setOnClickListener(this);
		but_back_posts.setOnClickListener(this);	
		but_newMessage.setOnClickListener(this);
		
		rv_listTopics=   (RecyclerView) this.fragView.findViewById(R.id.rv_listTopics);
		rv_listPosts=   (RecyclerView) this.fragView.findViewById(R.id.rv_listPosts);
		rv_listMessages=   (RecyclerView) this.fragView.findViewById(R.id.rv_listMessages);

		pager =(ViewPager) this.fragView.findViewById(R.id.vp_mainpager);
		// The pager is set up before initPosts, because reloadTopics reads and moves the pager's
		// current page.
		initPager();
		
		// The spinner entries come from mainActivity.topics, and initSpinner also refreshes
		// mainActivity.rr, which the loaders read.
		initSpinner();
		
		// Shows cached topics at once, or starts a network load when no cache file exists.
		initPosts();
		initThreeObserverListeners();
		
		// Each list must be pulled 300 pixels before a refresh starts.
		swipeRefreshTopics.setDistanceToTriggerSync(300);
		swipeRefreshPosts.setDistanceToTriggerSync(300);
		swipeRefreshMessages.setDistanceToTriggerSync(300);
		
		
		swipeRefreshTopics.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling on the topics or the posts page refetches the whole topic list, because
				// posts arrive nested inside topics.
				loadFromServerTopicsAndPosts();
			}
		});
		
		swipeRefreshPosts.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFromServerTopicsAndPosts();
			}
		});
		
		swipeRefreshMessages.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Refreshes the messages of the post whose id is stored in preferences, on behalf
				// of the connected user.
				loadMessagesFromServer(H.getPref(getActivity(),"forum_sel_post_id"),mainActivity.rr.user.id_user,mainActivity.rr.user.username);
			}
		});

		H.setAllTextView(getActivity(), (ViewGroup) fragView);
		return this.fragView;
	}
	
	/**
	 * Both response handlers call this, so all three refresh indicators stop whichever one started
	 * the load.
	 */
	void onItemsLoadComplete() {
        // Stop refresh animation
		swipeRefreshTopics.setRefreshing(false);
    	swipeRefreshPosts.setRefreshing(false);
    	swipeRefreshMessages.setRefreshing(false);
    }
	
	public void initSpinner(){
		// Entry 0 is a prompt, and entry i maps to mainActivity.topics.get(i-1), so list order and
		// spinner order must stay in step.
		final Spinner spinner = (Spinner) this.fragView.findViewById(R.id.spin_categs);
		mainActivity.rr = RResponse.getInstance(getActivity());
		
		ArrayList<String> arrl_txt = new ArrayList<String>();
		arrl_txt.add(mainActivity.txt("forum-categ-prompt"));
		for(PracticeField practiceField: mainActivity.topics){
			arrl_txt.add(practiceField.getName(mainActivity.rr.user.interface_lang));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_simple, arrl_txt );
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The earlier choice is found again by its displayed name; if the name is not in the list,
		// for example after an interface language change, the prompt stays selected.
		String txtCurrentSelection = H.getPref(getActivity(),"forum_selected_categ_name");
		if(arrl_txt.contains(txtCurrentSelection)){
			int spinnerPosition = dataAdapter.getPosition(txtCurrentSelection);
			spinner.setSelection(spinnerPosition);	
		}else{
			H.le("initSpinner()  ", " spinner do not contain " + txtCurrentSelection);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// position 0 is the prompt entry
				if(position>0){
					// Shifts past the prompt: selecting position 3 picks topics.get(2).
					PracticeField pf = mainActivity.topics.get(position-1);
					H.le("onItemSelected()", "Saving in cache categId:"+pf.id_practice_field);
					// The id lets initPosts reselect the category the next time the fragment is
					// created, and the name lets initSpinner restore the spinner entry.
					H.setPref(getActivity(),"forum_selected_categ_id",pf.id_practice_field);
					H.setPref(getActivity(),"forum_selected_categ_name",pf.getName(mainActivity.rr.user.interface_lang));
					
					mainActivity.sendGAAction("Forum", "Select",pf.id_practice_field,"");
					// list_topics can be null when the cache parsed to null; in that case topics
					// are not filtered until a reload succeeds.
					if(list_topics!=null){
						H.le("onItemSelected()", "Reloading topics ");
						reloadTopics(pf.id_practice_field);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				H.le("renderList()", "onNothingSelected");
			}
		});
	}
	
	public void initPager(){
		CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter();
		pager.setAdapter(customPagerAdapter);
		// With the three pages this fragment uses (0, 1 and 2), a limit of 2 keeps every page
		// alive while the user moves between them.
		pager.setOffscreenPageLimit(2);
		pager.setCurrentItem(0);
	}
	
	public void loadMessagesFromServer(String id_forum_post,String id_member,String userName){
		RequestParams params= new RequestParams();
		// The loading dialog stays up until processResponse dismisses it.
		mainActivity.showDialog(mainActivity.txt("dialog-loading-topic-message"));
		params.put("id_post", id_forum_post);
		params.put("do", "list");
		params.put("id_member", id_member);//get the connected user id
		params.put("username", userName);
		EndpointRequest request = new EndpointRequest(getActivity(),ServerParameters.FORUM_MESSAGE, params){
			@Override
	 		public void processResponse(int statusCode, Header[] headers,
	 				JSONObject body) {
	 			// The refresh indicators and the dialog are cleared before the detached check, so
	 			// they stop even when the fragment is gone.
	 			onItemsLoadComplete();
				mainActivity.dismissDialog();
				// The screen may have been left before the reply came.
				if (getActivity() == null) {
					return;
				}
	 			H.le("On success",body.toString());
	 			
	 			// Stays null when the server sends the literal "null"; reloadMessages then shows
	 			// an empty list but still fills in the post header.
	 			String jsonList = null;
	 			int status = 0;
				try {
					status = body.getInt("status");
					jsonList = body.getString("currentObject");
					if(jsonList.trim().equals("null")){
						jsonList = null;
					}
					H.le("On success status",body.getInt("status")+" <<< ");
					H.le("On success status currentObject>>",jsonList+"<<< ");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	 			
				// status stays 0 if parsing throws, so a malformed reply leaves the message page
				// unchanged.
				if(status==1){
					reloadMessages(jsonList);
				}
	 		}
		};
	 	request.sendRequest();
	 	
		// Runs right after the request is sent, not when the reply arrives, and closes any open
		// generic modal.
		FragModalGeneric fmg = (FragModalGeneric) mainActivity.getSupportFragmentManager().findFragmentByTag("FragModalGeneric");
		if(fmg!=null)fmg.dismiss();
		
	}
	
	public void loadFromServerTopicsAndPosts(){
		
		H.le("loadFromServerTopicsAndPosts  ", " START <<< ");
		mainActivity.showDialog(mainActivity.txt("dialog-forum-loading-posts"));
		final FragmentActivity activ = getActivity();
		 params = new RequestParams();
		// Topics are requested in the user's interface language only.
		params.put("lang", mainActivity.rr.user.interface_lang);
		params.put("do", "list");
		EndpointRequest request = new EndpointRequest(activ,ServerParameters.FORUM_TOPICS, params){
		@Override
 		public void processResponse(int statusCode, Header[] headers,
 				JSONObject body) {
			onItemsLoadComplete();
			mainActivity.dismissDialog();
			if (getActivity() == null) {
				return;
			}
			String jsonList;
			try {
				// The status value decides nothing here: a currentObject of the literal "null"
				// shows a toast, and anything else is cached.
				body.getInt("status");
				jsonList = body.getString("currentObject");
				H.le("loadFromServerTopicsAndPosts On success status",body.getInt("status")+" <<< ");
				H.le("On success status currentObject",jsonList+" <<< ");
				if(jsonList.equals("null")){
					Toast.makeText(getActivity(), "No topics in this language please test in French", Toast.LENGTH_LONG).show();
				}else{
					// storePosts writes the JSON to the cache file and then calls initPosts, so
					// fresh data reaches the screen through the same path as cached data.
					storePosts(jsonList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				H.le("loadFromServerTopicsAndPosts JSONException",e.getMessage()+" <<< ");
			}
		}
	};
 	request.sendRequest();
	}
	
	
	/**
	 * Keeps only the topics whose id_parent equals id_categ; for example, category "5" keeps the
	 * topics with id_parent "5". A new adapter is built on each call, then the pager returns to
	 * page 0.
	 */
	public void reloadTopics(String id_categ){
		// A change duration of 0 stops rows flashing when the adapter is swapped.
		rv_listTopics.getItemAnimator().setChangeDuration(0);
	List<H2iForumTopic>   list_topics_in_categ=  new ArrayList<>();
		for(int i=0;i<list_topics.size();i++){
			if(list_topics.get(i).id_parent.equals(id_categ)){
				list_topics_in_categ.add(list_topics.get(i));
			}
		}

		
		ga_topics = new GenericAdapter(getActivity(),
			list_topics_in_categ, R.layout.forum_topic_item, "ForumTopic");
			ga_topics.setHasStableIds(true);
			ga_topics.forumFrag=this;
			ga_topics.connectedUser = mainActivity.rr.user;
			rv_listTopics.setAdapter(ga_topics);

			 rv_listTopics.setLayoutManager(new LinearLayoutManager(getActivity()));
			 ga_topics.notifyDataSetChanged();
			 if(pager.getCurrentItem()!=0)pager.setCurrentItem(0,true);
		H.setAllTextView(getActivity(), rv_listTopics);
	}
	
	
/**
 * A linear scan in which the last topic whose id matches wins; if none matches, an empty list is
 * shown.
 */
public void reloadPosts(String id_topic){
	rv_listPosts.getItemAnimator().setChangeDuration(0);
	List<H2iForumPost> list_posts = new ArrayList<>();
		for(int i=0;i<list_topics.size();i++){
			if(list_topics.get(i).id_topic.equals(id_topic)){
				// The list is the topic's own posts list, so the sort below also reorders the
				// posts stored inside list_topics.
				list_posts=list_topics.get(i).posts;
			}
		}
		if(list_posts!=null&&list_posts.size()>0){
			// newest first
			Collections.sort(list_posts, new Comparator<H2iForumPost>(){
			    public int compare(H2iForumPost a, H2iForumPost b){
			  // Parses created as an int, and a value that is not numeric throws
			  // NumberFormatException. With a.created 100 and b.created 200 the result is 100, so
			  // b comes first and newer posts come first.
			  return Integer.valueOf(b.created)-Integer.valueOf(a.created);
			    }
			});
		}
		
		ga_topics = new GenericAdapter(getActivity(),list_posts, R.layout.forum_post_item, "ForumPosts"); 
		ga_topics.setHasStableIds(true);
		ga_topics.forumFrag=this;
		ga_topics.connectedUser = mainActivity.rr.user;
			
			rv_listPosts.setAdapter(ga_topics);
			rv_listPosts.setLayoutManager(new LinearLayoutManager(getActivity()));
			ga_topics.notifyDataSetChanged();
			// Always moves to the posts page, even when the list is empty.
			pager.setCurrentItem(1,true);
	}

public void reloadMessages(String jsonList){
	H.le("reloadMessages>>",jsonList+"<<< ");
	rv_listMessages.getItemAnimator().setChangeDuration(0);
	List<H2iForumMessage> list_messages = new ArrayList<>();
	// The header comes from preferences, not from the reply, and the intro is rendered as HTML.
	tv_post_title.setText(H.getPref(getActivity(),"forum_sel_post_title"));
	tv_post_intro.setText(Html.fromHtml(H.getPref(getActivity(),"forum_sel_post_intro")));
	
	if(jsonList!=null){
		Type type = new TypeToken<List<H2iForumMessage>>(){}.getType();
		// Gson returns null for blank JSON, and the size check below allows for that.
		list_messages = new Gson().fromJson(jsonList.trim(), type);
	}
		
		if(list_messages!=null&&list_messages.size()>0){
			// oldest first
			Collections.sort(list_messages, new Comparator<H2iForumMessage>(){
			    public int compare(H2iForumMessage a, H2iForumMessage b){
			  // With a.created 100 and b.created 200 the result is -100, so a comes first and
			  // older messages come first.
			  return Integer.valueOf(a.created)-Integer.valueOf(b.created);
			    }
			});
		}
		
		ga_topics = new GenericAdapter(getActivity(),list_messages, R.layout.forum_message_item, "ForumMessage"); 
		ga_topics.setHasStableIds(true);
		ga_topics.forumFrag=this;
		ga_topics.connectedUser = mainActivity.rr.user;
			
			rv_listMessages.setAdapter(ga_topics);
			rv_listMessages.setLayoutManager(new LinearLayoutManager(getActivity()));
			ga_topics.notifyDataSetChanged();
			pager.setCurrentItem(2,true);
		H.setAllTextView(getActivity(), rv_listMessages);
	}

public void storePosts(String newList){
	// The path is built by appending "forum_posts.h2i" to the files-directory path with no
	// separator; initPosts builds the same string, so both refer to the same file.
	try (FileOutputStream file = new FileOutputStream(new File(getActivity().getFilesDir(), "")+"forum_posts.h2i");
		 ObjectOutput out = new ObjectOutputStream(file)) {
		// The JSON is written as a serialized String object, not as plain text, so it must be read
		// back with ObjectInputStream.
		out.writeObject(newList);
		out.close(); // written out before initPosts reads it back
		initPosts();
	} catch(IOException ex) {
		ex.printStackTrace();
	}
}

	public void initPosts(){
		// Must match the path string built in storePosts.
		File saveFile = new File(new File(getActivity().getFilesDir(), "")+"forum_posts.h2i");
		
		String jsonList ="";
		
		// use the cached topic list if present, otherwise fetch it from the server
		if (saveFile.exists() && !saveFile.isDirectory()) {
			H.le("initPosts()", "File exsts");
			
			try (FileInputStream file = new FileInputStream(saveFile);
				 ObjectInputStream in = new ObjectInputStream(file)) {
				Object o = in.readObject();
				// On a read error jsonList stays "", which Gson parses to null, and that leads to
				// a server load below.
				jsonList = o.toString();
			} catch(IOException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			Type type = new TypeToken<List<H2iForumTopic>>(){}.getType();
			list_topics = new Gson().fromJson(jsonList.trim(), type);
			// A null list triggers a new fetch, while an empty list only shows a toast, so an
			// empty reply does not fetch again.
			if(list_topics==null||list_topics.size()==0){
				if(list_topics==null)
					loadFromServerTopicsAndPosts();
				else if(list_topics.size()==0)
					Toast.makeText(getActivity(),"No topics in this language please test in French" , Toast.LENGTH_LONG).show();
			}
			else{
				String id_categ_selected = H.getPref(getActivity(),"forum_selected_categ_id");
				// The value "err" is treated as meaning no category has been saved yet.
				if(!id_categ_selected.equals("err")){
					H.le("initPosts()", "Reloading topics because they are not null");
					reloadTopics(id_categ_selected);
				}else{
					H.le("initPosts()", "No categ selected in cache:"+id_categ_selected);
				}
			}
		}else{
			H.le("initPosts()", "File dont exist Load from serverexsts");
			loadFromServerTopicsAndPosts();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by the name of their view id, so the ids in the layout must match
		// these strings.
		String tag = H.getStringId(v);
		H.le("CLICK", tag);
		if(tag.equals("but_back")){
			pager.setCurrentItem(0,true);
		}
		if(tag.equals("but_newMessage")){
			FragModalForumEditor editor = new FragModalForumEditor();
			// The target post comes from preferences saved when the post was opened or created, not from the
			// page currently shown.
			editor.id_post=H.getPref(getActivity(),"forum_sel_post_id");
			editor.post_title=H.getPref(getActivity(),"forum_sel_post_title");
			// "message" makes the editor add a message to the stored post.
			editor.target = "message";
			editor.setShowsDialog(true);
			editor.show(mainActivity.getSupportFragmentManager(),"FragModalForumEditor");
		}
		if(tag.equals("but_back_posts")){
			pager.setCurrentItem(1,true);
		}
		if(tag.equals("but_newPost")){
			FragModalForumEditor editor = new FragModalForumEditor();
			// "post" opens the editor without a post id, to create a new post.
			editor.target="post";
			editor.setShowsDialog(true);
			editor.show(mainActivity.getSupportFragmentManager(),"FragModalForumEditor");
		}
	}
	
	/**
	 * Has no body, so the call in onCreateView changes nothing.
	 */
	public void initThreeObserverListeners(){
	}
}
