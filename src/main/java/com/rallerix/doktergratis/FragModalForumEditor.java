/*
 * Edits a new forum post or a new message in a dialog, chosen by `target`, which must be "message"
 * or "post" before the view is built. Saving collects the fields and the current user's data from
 * `RResponse` and posts them to the matching forum endpoint while a progress dialog is shown. When
 * the reply's status is 1, a new post's title, body and returned id are stored as preferences. The
 * forum home fragment is then asked to reload with the returned object, and the editor closes.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FragModalForumEditor extends DialogFragment {
	private EditText et_title;
    private EditText et_body;
    private TextView tv_modal_title;
	private Button but_cancel;
	private Button but_save;

	View fragView;
	RequestParams params;
	public MainActivity ma;

	public String target;//Used to create message or post
    public String post_title;
    public String id_post;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = new RequestParams();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_forum_editor, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		et_title = (EditText) fragView.findViewById(R.id.et_title);
		et_body = (EditText) fragView.findViewById(R.id.et_body);
        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

		but_cancel = (Button) fragView.findViewById(R.id.but_cancel);
		but_save = (Button) fragView.findViewById(R.id.but_save);

		// `target` is dereferenced here, so it must be non-null. A message hides the title field
		// and shows the parent post's title instead.
		if (target.equals("message")) {
			et_title.setVisibility(View.GONE);
            tv_modal_title.setText(post_title);
		}
        if (target.equals("post")) {
            tv_modal_title.setText("New Post");
            et_title.setVisibility(View.VISIBLE);
        }
		ma = (MainActivity) getActivity();
		but_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			getDialog().dismiss();}});

		but_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// Save post through endpoint

				RequestParams params = new RequestParams();
				// `endpoint` stays empty if `target` is neither value, and the request is still
				// sent with it.
				String endpoint = "";
				// The author's language, id and username come from the current user held by
				// `RResponse`.
				RResponse rr = RResponse.getInstance(ma.getApplicationContext());
				params.put("id_post", id_post);
				// "do" is always "new", so this dialog only creates content; `id_post` links a
				// message to its post.
				params.put("do", "new");
				params.put("id_topic", H.getPref(getActivity(), "forum_sel_topic_id"));
				params.put("lang", rr.user.interface_lang);
				params.put("id_member", rr.user.id_user);
				params.put("username", rr.user.username);
				params.put("title", et_title.getText().toString().trim());
				// Both fields are trimmed before sending. For a message the hidden title field
				// still contributes whatever text it holds.
				params.put("message", et_body.getText().toString().trim());


				if (target.equals("message")) {
					ma.showDialog(ma.txt("dialog-forum-new-message-saving"));
					endpoint = ServerParameters.FORUM_MESSAGE;
				}
				if (target.equals("post")) {
					ma.showDialog(ma.txt("dialog-forum-new-post-saving"));
					endpoint = ServerParameters.FORUM_POST;
				}
				EndpointRequest er = new EndpointRequest(getActivity(), endpoint, params) {
					@Override
					public void processResponse(int iCode, Header[] fHeader, JSONObject jsonResponse) {
					// The progress dialog is closed first, whatever the reply contains.
					ma.dismissDialog();
						H.le("On success", jsonResponse.toString());
						String currentObject = null;
						int status = 0;
						// `status` stays 0 if the reply lacks it, and `currentObject` stays null.
						// Either case means the success branch is skipped.
						try {
							status = jsonResponse.getInt("status");
							String s = jsonResponse.getString("currentObject");
							// `getString` turns a JSON null into the text "null", so that text is
							// mapped back to a real null before being passed on.
							if (!s.equals("null")) {
								currentObject = s;
							}
							H.le("On success status", jsonResponse.getInt("status") + " <<< ");

						} catch (JSONException e) {
							e.printStackTrace();
                        }


                        // Only status 1 counts as success; any other reply leaves the editor open
                        // with its text intact.
                        if (status == 1) {
	                        //reload list, then dismiss fragment
							FragForumHome fh = (FragForumHome) ma.getSupportFragmentManager().findFragmentByTag("FragForumHome");
							// For a new post the typed title and body are stored with the returned
							// `id_post`. `optString` stores "" when the reply has no id.
							if (target.equals("post")) {
								H.setPref(ma, "forum_sel_post_title", et_title.getText().toString().trim());
								H.setPref(ma, "forum_sel_post_intro", et_body.getText().toString().trim());
								H.setPref(ma, "forum_sel_post_id", jsonResponse.optString("id_post"));
							}
							// The forum home fragment is looked up by tag and may be absent, in
							// which case only the dismiss happens.
							if (fh != null) {
								fh.reloadMessages(currentObject);
							}

							dismiss();
						}


					}
				};


				er.sendRequest();



			}
		});

        H.setAllTextView(getActivity(), (ViewGroup) fragView);
		return fragView;
	}
	@Override
	public void onResume() {
		super.onResume();

		// Popup width and height come from dimension resources and are applied once the dialog
		// window exists.
		int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
		int popupHeight = getResources().getDimensionPixelSize(R.dimen.popup_height_big);
		this.getDialog().getWindow().setLayout(popupWidth, popupHeight);
	}
}
