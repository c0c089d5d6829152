/*
 * Shows a doctor's open booking slots on a week calendar and lets the user pick one. onCreateView
 * builds the WeekView, wires this fragment as its month and click listener, and starts loadSlots.
 * The answer replaces slots, and notifyDatasetChanged makes WeekView call onMonthChange again,
 * which turns the slots of the requested month into events. A tapped event carries the slot id
 * into FragModalBook, together with the doctor and the activity.
 */
package com.rallerix.doktergratis;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallerix.doktergratis.models.H2iSlot;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;
import com.rallerix.doktergratis.tools.ServerParameters;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The selected doctor's free slots in a week view; tapping one opens FragModalBook on it.
 * selectedDoctorObj must be set before the fragment is shown.
 */
public class FragBookingAgenda extends H2iFragment implements MonthLoader.MonthChangeListener, WeekView.EventClickListener {

    public H2iUser selectedDoctorObj;
    public String agendaType;
    /**
     * Starts empty, so any month requested before the answer arrives shows no events.
     */
    public List<H2iSlot> slots = new ArrayList<>();
    WeekView weekView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        H.setPref(getActivity(), "currentFragment", "FragBookingAgenda");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weekView = new WeekView(getActivity());
        weekView.setMonthChangeListener(this);
        weekView.setOnEventClickListener(this);
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(weekView);
        fragView = frame;
        // Slots are fetched each time the view is created, so coming back to this screen reloads
        // them.
        loadSlots();
        return fragView;
    }

    public void loadSlots() {
        params.put("id_doctor", selectedDoctorObj.id_user);
        params.put("agenda_type", agendaType);
        new EndpointRequest(getActivity(), ServerParameters.LIST_AVAILABILITY, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                // A missing currentObject reads as "null" and leaves the previous slots in place;
                // the view is refreshed either way.
                String list = response.optString("currentObject", "null");
                if (!list.equals("null")) {
                    slots = new Gson().fromJson(list, new TypeToken<List<H2iSlot>>() {}.getType());
                }
                weekView.notifyDatasetChanged();
            }
        }.sendRequest();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> events = new ArrayList<>();
        for (H2iSlot slot : slots) {
            // newMonth counts from 1, getMonth from 0
            if (slot.getYear() == newYear && slot.getMonth() + 1 == newMonth) {
                // The slot id becomes the event id, which is how the event in onEventClick still
                // names the slot to book. Each slot's start and end are built from their own fresh
                // Calendar.
                events.add(new WeekViewEvent(slot.id, mainActivity.txt("booking-agenda-free-slot"),
                        slot.getStartTime(Calendar.getInstance()), slot.getEndTime(Calendar.getInstance())));
            }
        }
        return events;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        FragModalBook book = new FragModalBook();
        book.event = event;
        book.selectedDoctorObj = selectedDoctorObj;
        book.ma = mainActivity;
        // getFragmentManager is the manager hosting this fragment, so the modal opens alongside
        // it.
        book.show(getFragmentManager(), "FragModalBook");
    }
}
