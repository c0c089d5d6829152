package com.rallerix.doktergratis.adapter;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.BaseActivity;
import com.rallerix.doktergratis.FragModalBook;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.R;
import com.rallerix.doktergratis.models.BookingRequest;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists bookable slots for selectedDoctorObj, and tapping a slot books it. The caller must set ma
 * and fragModal before any tap, since the click handler uses both.
 */
public class BookingRequestAdapter extends RecyclerView.Adapter<BookingRequestAdapter.ViewHolder> {

	private List<BookingRequest> list_bookingRequest;
	Context ctx;
	public H2iUser selectedDoctorObj;

	public MainActivity ma;
	RequestParams params = new RequestParams();
	public FragModalBook fragModal;

	public BookingRequestAdapter(Context c, List<BookingRequest> bookingRequests) {
		this.list_bookingRequest = bookingRequests;
		this.ctx = c;
		H.le("BookingRequestAdapter", "Bookings:" + this.list_bookingRequest.size());

	}


	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view


		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_request_list_item, parent, false);

		H.setAllTextView(ctx, (ViewGroup) v);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}


	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		BookingRequest currentBooking = list_bookingRequest.get(position);
		holder.initButton(currentBooking, position);
	}

	@Override
	public int getItemViewType(int position) {

		return 1;
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return this.list_bookingRequest.size();
	}


	// Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView tv_numSlot;

		private TextView tv_begin, tv_end;

		BookingRequest br;
		Drawable background;

		public ViewHolder(View v) {
			super(v);
			background = v.getBackground();

			tv_numSlot = (TextView) v.findViewById(R.id.tv_num_slot);
			tv_begin = (TextView) v.findViewById(R.id.tv_booking_info);

			v.setOnClickListener(this);
		}

		public void initButton(BookingRequest b, int i) {
			this.br = b;
			// A recycled row drops the highlight of the slot it showed before.
			itemView.setBackground(background);
			if(br == null) return;

			// Rows are numbered from 1, so position 0 shows "1".
			tv_numSlot.setText("" + (i+1));


			tv_begin.setText("From: " + br.getStartTimeStr() + " to: " + br.getEndTimeStr());


		}

		// Books the tapped slot with the selected doctor
		@Override
		public void onClick(View v) {
            v.setBackgroundColor(Color.BLUE);

			// Taps do nothing until a doctor is selected. A patient who already holds a booking is
			// refused without sending a request.
			if (selectedDoctorObj != null) {
				BaseActivity bs = (BaseActivity) ctx;
				RResponse currentSession = RResponse.getInstance(ctx);
				if (currentSession.current_booking != null) {
					Toast.makeText(ctx, "You already have a booking", Toast.LENGTH_LONG).show();
					fragModal.dismiss();
					return;
				}

				// The adapter shares one params object, and each tap overwrites the same four
				// keys.
				params.put("doctor_id", selectedDoctorObj.id_user);
				params.put("patient_id", bs.rr.user.id_user);
				params.put("start", this.br.begin);
				params.put("end", this.br.end);

				EndpointRequest er = new EndpointRequest(ctx, ServerParameters.BOOKING_CREATE, params) {
					@Override
					public void processResponse(int statusCode, Header[] headers, JSONObject response) {
						H.le("\n\nOn success", response.toString());
						H.setPref(ctx, "response", response.toString());
						RResponse.clearInstance(ctx);
						RResponse newRResponse = RResponse.getInstance(ctx);
						// Input errors are only logged. The modal closes and home opens only when
						// the response carries a current booking.
						if (newRResponse.errors != null && newRResponse.errors.size() > 0) {
							H.le("Erreurs de saisie !! ", "num:" + newRResponse.errors.size());
						} else if (newRResponse.current_booking != null) {
							fragModal.dismiss();
							Toast.makeText(ctx, "Booking created", Toast.LENGTH_LONG).show();
							ma.gotoHome();

						}
					}
				};
				er.sendRequest();
			}
		}

	}
}
