/*
 * Offers a doctor's free time as a list of 20-minute booking slots. The caller sets `ma`,
 * `selectedDoctorObj` and `event`. `onCreateView` then passes `event` to `initBookingButtonsList`,
 * which splits the event's time range into slots. It hands the slots to a `BookingRequestAdapter`
 * together with the doctor, this dialog and the activity. Dialog dimensions are applied in
 * `onStart`, once the dialog exists.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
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

import com.alamkanak.weekview.WeekViewEvent;
import com.rallerix.doktergratis.adapter.BookingRequestAdapter;
import com.rallerix.doktergratis.models.BookingRequest;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.tools.H;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragModalBook extends DialogFragment {
	private RecyclerView rv_bookButtons;
	private TextView tv_modal_title;
	private Button but_close;
	BookingRequestAdapter bra;
	View fragView;
	public MainActivity ma;
	public H2iUser selectedDoctorObj;
	public WeekViewEvent event;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_directories, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		rv_bookButtons = (RecyclerView) fragView.findViewById(R.id.rv_docList);
		tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
		but_close = (Button) fragView.findViewById(R.id.but_close);

		tv_modal_title.setText("Demander un RV");

		but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});


		// When `event` is null the method returns before setting an adapter, so the list stays
		// empty.
		initBookingButtonsList(event);

		H.setAllTextView(getActivity(), (ViewGroup) fragView);
		return fragView;
	}




	/**
	 * Precondition: `rv_bookButtons` must already be bound, so this is only usable after
	 * `onCreateView`. Start and end are cut to whole minutes by integer division, then stepped in
	 * 20-minute increments. Example: 09:00–09:50 spans 50 minutes and yields 09:00–09:20,
	 * 09:20–09:40 and 09:40–10:00. An end at or before the start gives no slots.
	 */
	public void initBookingButtonsList(WeekViewEvent localEvent) {

		this.event = localEvent;
		if (event == null) {
			return;
		}

		List<BookingRequest> bookRequestList = new ArrayList<>();

		Calendar selectedStartTime = localEvent.getStartTime();
		Calendar selectedEndTime = localEvent.getEndTime();

		long tsStart = selectedStartTime.getTimeInMillis() / 1000 / 60;//Timestamp in minutes
		long tsEnd = selectedEndTime.getTimeInMillis() / 1000 / 60;//Timestamp in minutes

		// Integer division counts only whole 20-minute spans, so the 50-minute example above logs
		// 2.
		H.le("reloadList", (int) Math.floor((int) (tsEnd - tsStart) / 20) + " <slots");

		// Split the event into 20 minute slots
		long slotFrom;
		long slotTo;
		while (tsStart < tsEnd) {

			BookingRequest br = new BookingRequest();

			slotFrom = tsStart;

			// Minutes are converted back to milliseconds in a long, so the products do not
			// overflow.
			slotFrom *= 60;
			slotFrom *= 1000;//timestamp in ms
			br.begin = slotFrom;

			slotTo = tsStart + 20;

			slotTo *= 60;
			slotTo *= 1000;//timestamp in ms
			br.end = slotTo;
			bookRequestList.add(br);
			tsStart += 20;
		}


		// Each call builds a fresh adapter; the rows receive the selected doctor, this dialog and
		// the activity.
		bra = new BookingRequestAdapter(getActivity(), bookRequestList);
		bra.selectedDoctorObj = selectedDoctorObj;
		bra.fragModal = this;
		bra.ma = this.ma;
		rv_bookButtons.setLayoutManager(new LinearLayoutManager(getActivity()));
		rv_bookButtons.setAdapter(bra);
		bra.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sizing is done in `onStart`, when the dialog window is available, via the shared helper.
		H.setDialogDimensions(getActivity(),getDialog());
	}
}
