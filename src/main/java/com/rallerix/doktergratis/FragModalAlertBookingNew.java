/*
 * Shows a booking alert whose title and HTML message come from the public fields, with three
 * buttons whose labels and actions both depend on whether `ma.rr.current_booking` is null. The
 * caller must set `ma`, `message` and `title` before the dialog is shown, because `onCreateView`
 * reads all three. With no booking, the second button opens the doctor list dialog and the third
 * only shows a toast. With a booking, the second button hands the booking to the calendar app. The
 * third posts a cancel request whose reply rebuilds `RResponse` and, on success, returns to the
 * home screen.
 */
package com.rallerix.doktergratis;

import android.content.Intent;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FragModalAlertBookingNew extends DialogFragment {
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_alert, container, false);
		// A window feature must be requested before the dialog's content is set, so this runs
		// while the view is being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


		rv_docList = (RecyclerView) fragView.findViewById(R.id.rv_docList);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

		but1 = (Button) fragView.findViewById(R.id.but_1);
		but2 = (Button) fragView.findViewById(R.id.but_2);
		but3 = (Button) fragView.findViewById(R.id.but_3);

		but3.setVisibility(View.VISIBLE);

		// The same null test is repeated in the click listeners, so labels and actions match as
		// long as `current_booking` does not change while the dialog is open.
		if (ma.rr.current_booking == null) {
			but1.setText("Back");
			but2.setText("Book specific doctor");
			but3.setText("Book any doctor ");
		} else {
			but1.setText("Back");
			but2.setText("Open booking");
			but3.setText("Cancel booking");
		}


		tv_modal_alert = (TextView) fragView.findViewById(R.id.tv_modal_message);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

		tv_modal_alert.setText(Html.fromHtml(message));
		// The title is wrapped in bold markup before HTML parsing, so it renders bold in the title
		// view.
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
				if (ma.rr.current_booking == null) {
					FragModalDirectories fmd = new FragModalDirectories();
					fmd.setShowsDialog(true);
					fmd.show(getActivity().getSupportFragmentManager(), "FragModalDirectories");
				} else {
					openBookingOutside();
				}

				// Runs after either branch, so the alert closes once the doctor list or the
				// calendar app has been launched.
				dismiss();
			}
		});

		but3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				if (ma.rr.current_booking == null) {
					Toast.makeText(getActivity(), "Implementation postponed", Toast.LENGTH_LONG).show();
				} else {
					// Unlike the other buttons, this one leaves the dialog open; the request's
					// reply handler dismisses it on success.
					cancelBooking();
				}

			}
		});



		H.setAllTextView(getActivity(), (ViewGroup) fragView);

		return fragView;
	}

	/**
	 * Precondition: `current_booking` is non-null, which is guaranteed only when called from the
	 * second button's booking branch. `ts_begin` and `ts_end` are multiplied by 1000L, so they
	 * hold seconds. For example, 1700000000 becomes 1700000000000 ms. The L suffix keeps the
	 * product in long arithmetic.
	 */
	public void openBookingOutside() {


		Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
		calendarIntent.setType("vnd.android.cursor.item/event");
		calendarIntent.putExtra("_id", ma.rr.current_booking.id_event);
		calendarIntent.putExtra(Events.TITLE, "Booking from doctor gratis");
		calendarIntent.putExtra(Events.EVENT_LOCATION, "-location infos comes here-");
		calendarIntent.putExtra(Events.DESCRIPTION, "Booking infos comes later here");
		calendarIntent.putExtra(Events.ALL_DAY, false);

		calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (ma.rr.current_booking.ts_begin) * 1000L);
		calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (ma.rr.current_booking.ts_end) * 1000L);
		startActivity(calendarIntent);
	}

	public void cancelBooking() {
		// `params` is a field, so repeated taps put the same two keys into the same object before
		// each send.
		params.put("cancel_type", "patient");
		params.put("id", ma.rr.current_booking.id_event);


		EndpointRequest epr = new EndpointRequest(getActivity(), ServerParameters.BOOKING_CANCEL, params) {


			@Override
			public void processResponse(int iCode, Header[] fHeader, JSONObject json) {
				// ma, not getActivity(): the reply may arrive after the dialog was closed.
				H.setPref(ma, "response", json.toString());
				// The reply is saved under the "response" preference before the `RResponse`
				// instance is cleared and fetched again, so `rr` below is obtained after this
				// reply was stored.
				H.le("Response:", json.toString());

				RResponse.clearInstance(ma);
				RResponse rr = RResponse.getInstance(ma);

				// On errors the reply is only logged; the dialog stays open and the user gets no
				// message.
				if ((rr.errors != null) && (rr.errors.size() > 0)) {

					H.le("Erreurs de saisie !! ", "num:" + rr.token);

				} else {
					// Success is recognised only when the reply carries no current booking; if one
					// is still present, nothing further happens.
					if (rr.current_booking == null) {

						// `isAdded()` guards the dismiss for a dialog already closed, while the
						// toast and navigation use `ma` and still run.
						if (isAdded()) dismiss();//Close dialog

						Toast.makeText(ma, "Booking cancelled", Toast.LENGTH_LONG).show();

						ma.gotoHome();

					}
				}
			}


		};
		epr.sendRequest();
	}

}
