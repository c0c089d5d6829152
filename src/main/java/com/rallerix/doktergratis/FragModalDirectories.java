/*
 * Shows the list of doctors in a dialog. The list request starts in `onCreate`, and its reply
 * fills a `RecyclerView` through `reloadList`. The reply is stored as the "response" preference,
 * and `RResponse` is rebuilt before its errors or `currentObject` are read. Each row is rendered
 * by a `GenericAdapter` configured for the booking-creation flow, with this dialog as parent.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.adapter.GenericAdapter;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class FragModalDirectories extends DialogFragment {
	private RecyclerView rv_docList;
	private TextView tv_modal_title;
	private Button but_close;
	public GenericAdapter mAdapter;
	View fragView;
	public JsonArray jsonUsersList;
	public RequestParams params;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `params` is created before `requestDocList` runs, because that method writes into it.
		params = new RequestParams();
		// The request is sent from `onCreate`, when the fragment is attached and `getActivity()`
		// is available for `EndpointRequest`.
		requestDocList();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_directories, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		rv_docList = (RecyclerView) fragView.findViewById(R.id.rv_docList);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
		but_close = (Button) fragView.findViewById(R.id.but_close);

		tv_modal_title.setText("Liste medecin");

		but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});


		H.setAllTextView(getActivity(), (ViewGroup) fragView);
		return fragView;
	}
    /**
     * Needs `rv_docList`, which is bound in `onCreateView`. A new adapter is created on every
     * call. The type name "H2iUser" and the `showInFragment` value select how `GenericAdapter`
     * treats the rows.
     */
    public void reloadList(List<H2iUser> userList ){
        mAdapter = new GenericAdapter(getActivity(), userList, R.layout.simple_list_item, "H2iUser");
		mAdapter.showInFragment = "FragBookingCreation";
		mAdapter.parentFragment = this;
        rv_docList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_docList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }


	/***
	 * Request endpoint
	 * Send default_role
	 */
	public void requestDocList() {
		// Asks the user-list endpoint only for accounts whose default role is doctor.
		params.put("default_role", "doctor");

		EndpointRequest epr = new EndpointRequest(getActivity(), ServerParameters.LIST_USERS, params) {


			@Override

			public void processResponse(int iCode, Header[] fHeader, JSONObject json) {
				H.le("\n\nOn success", json.toString());
				// The dialog may have been closed before the reply came.
				if (getActivity() == null) {
					return;
				}
				// The reply is saved under "response" before the `RResponse` instance is cleared
				// and fetched again, so `rr` is obtained after this reply was stored.
				H.setPref(getActivity(), "response", json.toString());


				RResponse.clearInstance(getActivity());
				RResponse rr = RResponse.getInstance(getActivity());

				if ((rr.errors != null) && (rr.errors.size() > 0)) {

					// On errors the reply is only logged, and the list stays empty.
					H.le("Erreurs de saisie !! ", "num:" + rr.token);

				} else {
					// Unchecked cast: for this endpoint `currentObject` is taken to be a list of
					// `H2iUser`.
					List<H2iUser> docList =(List<H2iUser>) rr.currentObject;
					reloadList(docList);
				}

			}

		};
		epr.sendRequest();
	}

	@Override
	public void onStart() {
		super.onStart();
		H.setDialogDimensions(getActivity(),getDialog());
	}
}
