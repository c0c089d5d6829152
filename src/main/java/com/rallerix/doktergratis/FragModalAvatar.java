/*
 * Lets the user pick an avatar source, reusing the alert layout with Back, camera and gallery
 * buttons. The caller must set `ma`, `message` and `title` before the view is built, since the
 * labels come from `ma.txt` and the text fields from the two strings. The camera and gallery
 * buttons ask the activity to start the matching flow, send an analytics action, and close the
 * dialog. On resume the dialog width is set to 98% of the screen width.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.tools.H;

public class FragModalAvatar extends DialogFragment {
	private RecyclerView rv_docList;
	private TextView tv_modal_title;
	private TextView tv_modal_alert;
	View fragView;

	public MainActivity ma;

	private Button but1;
	private Button but2;
	private Button but3;

	public String message;
	public String title;

	RequestParams params = new RequestParams();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_alert, container, false);
		// The no-title feature has to be requested before the dialog's content is attached, so it
		// is done while building the view.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


		rv_docList = (RecyclerView) fragView.findViewById(R.id.rv_docList);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

		but1 = (Button) fragView.findViewById(R.id.but_1);
		but2 = (Button) fragView.findViewById(R.id.but_2);
		but3 = (Button) fragView.findViewById(R.id.but_3);

		but3.setVisibility(View.VISIBLE);

		but1.setText("Back");
		// Labels for the camera and gallery buttons are looked up by key through the activity's
		// text table; Back is a fixed string.
		but2.setText(ma.txt("modal-avatar-by-camera"));
		but3.setText(ma.txt("modal-avatar-by-galery"));


		tv_modal_alert = (TextView) fragView.findViewById(R.id.tv_modal_message);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

		tv_modal_alert.setText(Html.fromHtml(message));
		tv_modal_title.setText(Html.fromHtml("<b style='font-size:25px'>" + title + "</b>"));


		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		but2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity starts the capture, so this dialog can be dismissed straight after
				// without ending that flow.
				ma.startCameraForResult();
				ma.sendGAAction("Profile","Customize avatar","From camera","");
				dismiss();
			}
		});

		but3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as the camera button: start the picker through the activity, log
				// the analytics action, then close.
				ma.choseFileForResult();

				ma.sendGAAction("Profile","Customize avatar","From directory","");
				dismiss();
			}
		});



        H.setAllTextView(getActivity(), (ViewGroup) fragView);

		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Example: if `H.sW()` is 1080, floor(1080 × 0.02) = 21 is subtracted, giving a dialog
		// width of 1059 px.
		int screenWidth = H.sW();
		screenWidth -= (int) Math.floor(screenWidth * 0.02);
		H.le("onResume", screenWidth + " - " + H.sH());
		// Changing the width on the attributes has no effect until they are written back with
		// `setAttributes`.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = screenWidth;
		getDialog().getWindow().setAttributes(params);
		super.onResume();
	}
}
