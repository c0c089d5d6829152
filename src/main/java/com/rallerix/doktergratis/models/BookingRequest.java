/*
 * Holds a requested booking's day, week and begin/end instants in epoch milliseconds, and renders
 * begin and end as 12-hour clock strings.
 */
package com.rallerix.doktergratis.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class BookingRequest {

    public int day;
    public int week;
    public long begin;
    public long end;

    public String getStartTimeStr(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(this.begin);
        cal.add(Calendar.DATE, 1);
        // The formatter has no zone set, so the instant from the UTC calendar is printed in the
        // device's default time zone, for example "09:30 AM".
        return new SimpleDateFormat("hh:mm a").format(cal.getTime());
    }

    public String getEndTimeStr(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(this.end);
        cal.add(Calendar.DATE, 1);
        return new SimpleDateFormat("hh:mm a").format(cal.getTime());
    }
}
