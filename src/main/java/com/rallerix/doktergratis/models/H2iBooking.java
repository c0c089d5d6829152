/*
 * Booking event record linking a patient and a doctor, with helpers to show the doctor's name and
 * to format the start time.
 */
package com.rallerix.doktergratis.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class H2iBooking {

    public String id_event;
    public String patient_id;

    public long ts_begin;
    public long ts_end;

    public String event_type;

    public String doctor_id;
    public Map<String, String> doctor_infos;
    public long created;
    public long updated;

    public long confirmed;
    public long rejected;
    public String title;
    public String details;

    public String doctorFullName(){
        // Missing map keys print as "null" through string concatenation; a null doctor_infos map
        // throws.
        return doctor_infos.get("title") + " " + doctor_infos.get("first_name") + " " + doctor_infos.get("last_name");
    }

    public String startDate(String format){
        // ts_begin is in seconds, hence the scaling to milliseconds; the pattern is applied in
        // UTC, so 0 with "dd/MM" gives "01/01".
        Date notificationDate = new Date(this.ts_begin * 1000);
        DateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return dateFormat.format(notificationDate);
    }
}
