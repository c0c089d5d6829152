/*
 * Chat session record with a helper that turns the stored name prefix into a doctor title.
 */
package com.rallerix.doktergratis.models;

import com.google.gson.JsonObject;

import java.util.Map;

public class H2iChat {
    public String id_chat;
    public String dr_name;
    public String with_user;
    public String lang;
    public String chat_type;
    public int privacy;
    public String subject;
    public String delay_before_join;
    public String practice_str;
    public String started_by_user;
    public int id_practice_field;
    public long ts_started;
    public long ts_terminated;
    public long ts_updated;
    public int mess_count;
    public Map<String, JsonObject> meta_data;

    public String getDrName(){
        // replace acts on every occurrence, so "F Amina" becomes "Dr Amina", and any other "F " or
        // "M " inside the name changes too.
        return dr_name.replace("F ", "Dr ")
                .replace("M ", "Dr ");
    }
}
