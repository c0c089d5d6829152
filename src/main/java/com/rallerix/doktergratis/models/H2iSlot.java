package com.rallerix.doktergratis.models;

import java.util.Calendar;
import java.util.Date;

public class H2iSlot {
    public long id;
    public boolean online;
    public String from_user;
    public String user_id;
    Calendar startTime;
    Calendar endTime;
    public long ts_start;
    public long ts_end;
    public String status;

    /**
     * @param cal a calendar in the current TimeZone
     * @return the Start time, in the set TZ
     */
    public Calendar getStartTime(Calendar cal){
        // Cloning leaves the caller's calendar unchanged and keeps its zone. ts_start is in
        // seconds.
        startTime = (Calendar)cal.clone();
        startTime.setTimeInMillis(this.ts_start*1000);
        return startTime;
    }

    /**
     * @param cal a calendar in the current TimeZone
     * @return the end time, in the set TZ
     */
    public Calendar getEndTime(Calendar cal){
        // Cloned from the start time only to copy the zone. This call also resets the startTime
        // field.
        endTime = (Calendar)getStartTime(cal).clone();
        endTime.setTimeInMillis(this.ts_end*1000);

        return endTime;
    }

    public int getMonth(){
        Date notificationDate = new Date(this.ts_start * 1000);
        // Date months count from 0 in the device zone, so January returns 0.
        return notificationDate.getMonth();
    }

    public int getYear(){
        Date notificationDate = new Date(this.ts_start * 1000);
        // Date.getYear counts from 1900, so 124 becomes 2024.
        return notificationDate.getYear()+1900;
    }

}
