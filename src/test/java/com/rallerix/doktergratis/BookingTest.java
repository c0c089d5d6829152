/*
 * Drives booking end to end with seed patients. The first test opens the booking alert, picks a
 * doctor from the directory, taps a free slot in the week-view agenda and checks the booking
 * RResponse then holds. The second test opens that booking as a calendar insert intent and then
 * cancels it. The third checks that a free period is cut into 20-minute rows, that a second
 * booking is refused inside the app, and that a taken slot is refused by the backend. The helpers
 * build the dialogs and agenda directly, fill their fields, show them, and wait on the views that
 * HTTP answers fill in.
 */
package com.rallerix.doktergratis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.rallerix.doktergratis.models.H2iBooking;
import com.rallerix.doktergratis.models.H2iSlot;
import com.rallerix.doktergratis.models.H2iUser;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.H;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Booking dialogs, shown the way their comments ask (fields set, then show()). Each test
 * books with its own seed users (booking1..4@example.com), as bookings persist in the backend.
 */
public class BookingTest extends AppTest {

    @Test
    public void booksThroughTheDialogs() {
        MainActivity ma = login("booking1@example.com", PASS);
        FragModalAlertBookingNew alert = alert(ma);
        // With no booking held, the second button offers a specific doctor;
        // opensAndCancelsTheBooking shows the same button reading Open booking once one exists.
        assertEquals("Book specific doctor", button(alert, R.id.but_2));
        alert.getView().findViewById(R.id.but_1).performClick();
        // but_1 dismisses the alert, and the wait confirms the fragment is gone from the manager.
        waitFor(() -> fragment(ma, "FragModalAlertBookingNew") == null);

        alert(ma).getView().findViewById(R.id.but_2).performClick();
        // Pending transactions are run so the directory fragment can be found at once and closed
        // before its HTTP answer lands; the rest of the test then shows the app still works.
        ma.getSupportFragmentManager().executePendingTransactions();
        fragment(ma, "FragModalDirectories").getView().findViewById(R.id.but_close).performClick(); // before the answer

        alert = alert(ma);
        alert.getView().findViewById(R.id.but_3).performClick();
        // but_3 only shows this toast.
        assertEquals("Implementation postponed", ShadowToast.getTextOfLatestToast());
        alert.getView().findViewById(R.id.but_2).performClick();
        // The test takes a set adapter as the sign that the doctor list has arrived, so both the
        // fragment and its adapter are polled for.
        waitFor(() -> fragment(ma, "FragModalDirectories") != null && rows(fragment(ma, "FragModalDirectories")).getAdapter() != null);
        RecyclerView doctors = rows(fragment(ma, "FragModalDirectories"));
        // The seed holds two doctors, and the first row shows the name F Ana Putri.
        assertEquals(2, doctors.getAdapter().getItemCount());
        assertEquals("F Ana Putri", ((TextView) row(doctors, 0).findViewById(R.id.tv_1)).getText().toString());
        row(doctors, 0).performClick();
        waitFor(() -> fragment(ma, "FragBookingAgenda") != null);
        FragBookingAgenda agenda = (FragBookingAgenda) fragment(ma, "FragBookingAgenda");
        // Tapping the first row hands that doctor to the agenda, checked through its id.
        assertEquals("D-200", agenda.selectedDoctorObj.id_user);

        FragModalBook book = openFirstSlot(ma, agenda);
        tapSlot(ma, book, 0);
        H2iBooking b = RResponse.getInstance(ma).current_booking;
        assertEquals("D-200", b.doctor_id);
        // The home line is built from the stored booking's start, formatted as date and as time,
        // so it is compared against the same formatting of b.
        assertEquals("Your appointment: " + b.startDate("dd/MM/yyyy") + " at " + b.startDate("HH:mm"), text(ma, R.id.tv_booking_info));
    }

    @Test
    public void opensAndCancelsTheBooking() {
        MainActivity ma = login("booking2@example.com", PASS);
        // agenda() opens doctor D-201 directly and skips the directory.
        tapSlot(ma, openFirstSlot(ma, agenda(ma, "D-201")), 0);
        H2iBooking b = ma.rr.current_booking;

        FragModalAlertBookingNew alert = alert(ma);
        // With a booking held, but_2 reads Open booking and starts a calendar insert intent.
        assertEquals("Open booking", button(alert, R.id.but_2));
        alert.getView().findViewById(R.id.but_2).performClick();
        Intent calendar = Shadows.shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        // Booking times are in seconds and the calendar extras in milliseconds, so ts_begin 1000
        // must appear as 1,000,000.
        assertEquals(b.ts_begin * 1000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(b.ts_end * 1000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        alert = alert(ma);
        assertEquals("Cancel booking", button(alert, R.id.but_3));
        alert.getView().findViewById(R.id.but_3).performClick();
        // Cancel is tapped and the alert is closed before the backend answers; the toast and the
        // reset home line are still expected.
        alert.getView().findViewById(R.id.but_1).performClick(); // closed before the answer
        waitFor(() -> "Booking cancelled".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> fragment(ma, "FragHome") != null && ma.findViewById(R.id.tv_booking_info) != null);
        // After cancelling, the session holds no booking and the home line offers a new one.
        assertNull(ma.rr.current_booking);
        assertEquals("Book an appointment", text(ma, R.id.tv_booking_info));
    }

    @Test
    public void splitsSlotsAndRefusesTakenOrSecondBookings() {
        MainActivity ma = login("booking3@example.com", PASS);
        Calendar from = Calendar.getInstance(); // D-201 is free on day 3 from 08:00 to 09:00 (seed)
        from.add(Calendar.DATE, 3);
        from.set(Calendar.HOUR_OF_DAY, 8);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 50);
        // The event runs from 08:00 to 08:50, three days ahead, and lies inside D-201's seeded
        // free hour.
        WeekViewEvent event = new WeekViewEvent(1, "free", from, to);

        // 08:00-08:50 gives 08:00, 08:20 and 08:40, each a full 20 minutes
        FragModalBook book = book(ma, event);
        assertEquals(3, book.bra.getItemCount());
        // The third row ends at 09:00, past the event's 08:50, so the last row is not cut short.
        // Its text uses a 12-hour clock.
        assertTrue(((TextView) row(rows(book), 2).findViewById(R.id.tv_booking_info)).getText().toString().endsWith("to: 09:00 AM"));
        tapSlot(ma, book, 0);
        // Kept so the refused attempt below can be shown to leave this same booking in place.
        String booked = ma.rr.current_booking.id_event;

        // a second booking is refused in the app: nothing is posted, 08:20 stays free
        book = book(ma, event);
        // Row 1 is 08:20. The refusal arrives as a toast and the dialog closes.
        row(rows(book), 1).performClick();
        assertEquals("You already have a booking", ShadowToast.getTextOfLatestToast());
        waitFor(() -> fragment(ma, "FragModalBook") == null);
        assertEquals(booked, RResponse.getInstance(ma).current_booking.id_event);

        // another patient: the taken 08:00 is refused by the backend, the free 08:20 is booked
        ma.logout();
        // A second seed patient logs in; the backend still holds the first patient's 08:00
        // booking.
        MainActivity other = login("booking4@example.com", PASS);
        book = book(other, event);
        // Reset so the null check below can show that the backend's refusal raised no toast.
        ShadowToast.reset();
        row(rows(book), 0).performClick();
        // Waits until the value H.getPref returns for "response" contains booking-slot-taken, the
        // backend's refusal of the taken 08:00.
        waitFor(() -> H.getPref(RuntimeEnvironment.getApplication(), "response").contains("booking-slot-taken"));
        assertNull(RResponse.getInstance(other).current_booking);
        // After that refusal the dialog stays open and no toast appears, so another row can still
        // be tapped.
        assertTrue(book.getDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        tapSlot(other, book, 1);
        // from is in milliseconds, so it is divided by 1000 first. Row 1 then starts 1200 seconds,
        // 20 minutes, after 08:00, which is 08:20.
        assertEquals(from.getTimeInMillis() / 1000 + 1200, other.rr.current_booking.ts_begin);
    }

    static FragModalAlertBookingNew alert(MainActivity ma) {
        FragModalAlertBookingNew alert = new FragModalAlertBookingNew();
        alert.ma = ma;
        alert.title = "Booking";
        alert.message = "Book an appointment with a doctor";
        // show() commits the fragment asynchronously, hence the wait for its view before
        // returning.
        alert.show(ma.getSupportFragmentManager(), "FragModalAlertBookingNew");
        waitFor(() -> alert.getView() != null);
        return alert;
    }

    static FragBookingAgenda agenda(MainActivity ma, String doctorId) {
        // Builds the agenda for one doctor id with agendaType byDoctor and navigates to it
        // directly. Callers then wait on its slots.
        FragBookingAgenda agenda = new FragBookingAgenda();
        agenda.selectedDoctorObj = new H2iUser();
        agenda.selectedDoctorObj.id_user = doctorId;
        agenda.agendaType = "byDoctor";
        ma.navigateToFragment(agenda);
        return agenda;
    }

    /** Waits for the agenda's slots, scrolls the week view to the first one, draws it and taps it. */
    static FragModalBook openFirstSlot(MainActivity ma, FragBookingAgenda agenda) {
        // Slots arrive over HTTP, so the wait ends once the first one is loaded.
        waitFor(() -> !agenda.slots.isEmpty());
        H2iSlot slot = agenda.slots.get(0);
        List<? extends WeekViewEvent> events = agenda.onMonthChange(slot.getYear(), slot.getMonth() + 1);
        assertEquals("Free", events.get(0).getName());
        // The first week-view event is named Free and starts at the slot's ts_start, converted
        // from seconds to milliseconds.
        assertEquals(slot.ts_start * 1000, events.get(0).getStartTime().getTimeInMillis());
        Calendar start = slot.getStartTime(Calendar.getInstance());
        // Minutes become a fraction of an hour: 08:30 gives 8 + 30 / 60.0 = 8.5. The 60.0 keeps
        // integer division from truncating to 8.
        agenda.weekView.goToHour(start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) / 60.0);
        agenda.weekView.goToDate(start);
        View root = ma.getWindow().getDecorView();
        // A draw pass over the whole window, so the week view has laid out and painted its events
        // before the tap.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // the slot now starts at the top of the first day column
        float x = agenda.weekView.getWidth() * 0.3f, y = agenda.weekView.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        agenda.weekView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap. Idling for 500 ms lets any
        // delayed tap handling run before the dialog is looked for.
        agenda.weekView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> fragment(ma, "FragModalBook") != null && fragment(ma, "FragModalBook").getView() != null);
        FragModalBook book = (FragModalBook) fragment(ma, "FragModalBook");
        assertEquals(agenda.selectedDoctorObj, book.selectedDoctorObj);
        // Expected rows are the slot's length in 1200-second steps, rounded up: a 3000-second slot
        // gives (3000 + 1199) / 1200 = 3.
        assertEquals((slot.ts_end - slot.ts_start + 1199) / 1200, book.bra.getItemCount());
        return book;
    }

    static FragModalBook book(MainActivity ma, WeekViewEvent event) {
        // Builds the slot dialog for D-201 and the given event directly, bypassing the week view.
        FragModalBook book = new FragModalBook();
        book.event = event;
        book.selectedDoctorObj = new H2iUser();
        book.selectedDoctorObj.id_user = "D-201";
        book.ma = ma;
        book.show(ma.getSupportFragmentManager(), "FragModalBook");
        waitFor(() -> book.getView() != null);
        return book;
    }

    /** Taps a slot row and waits for "Booking created" and home. */
    static void tapSlot(MainActivity ma, FragModalBook book, int i) {
        // Reset first so a Booking created toast from an earlier tap cannot satisfy the wait.
        ShadowToast.reset();
        row(rows(book), i).performClick();
        waitFor(() -> "Booking created".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> fragment(ma, "FragHome") != null && ma.findViewById(R.id.tv_booking_info) != null);
        assertTrue(ma.rr.current_booking != null);
    }

    static RecyclerView rows(Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.rv_docList);
    }

    static View row(RecyclerView rv, int i) {
        // A row exists only once the list has laid out that position, so it is polled for. A
        // position the list never lays out ends in the timeout.
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String button(FragModalAlertBookingNew alert, int id) {
        return ((TextView) alert.getView().findViewById(id)).getText().toString();
    }
}
