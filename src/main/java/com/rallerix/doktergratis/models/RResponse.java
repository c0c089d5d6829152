/*
 * Process-wide snapshot of the last server reply. getInstance lazily builds it by Gson-parsing the
 * JSON stored in the "response" preference, and clearInstance drops it so the next getInstance
 * reparses whatever has been stored since. Callers that save a new reply must clear the instance,
 * or they keep reading the old one. The helpers derive a wallet balance, form error text and a
 * JSON view of currentObject from the parsed fields.
 */
package com.rallerix.doktergratis.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rallerix.doktergratis.tools.H;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RResponse class is the instance handling a server Response
 * after a Request has returned, using EndpointRequest subclass,
 * with all necessary attributes for the app to work properly
 */

public class RResponse {

    /* Singleton instance */
    private static RResponse mInstance = null;

    /**
     * Form errors keyed by field name, each holding one or more messages.
     */
    public HashMap<String, String[]> errors;
    public String config;
    public List<PracticeField> topics;
    public HashMap<String, H2iHookBody> cms_hooks;
    public String token;
    public int token_valid;
    public H2iChat current_chat;
    public List<H2iTransaction> trans_list;
    public H2iUser user = null;
    public String infos;
    public List<H2iArticle> articlesList;
    public List<H2iArticleCateg> mag_categs;
    public Object currentObject;
    public H2iBooking current_booking;
    public String fb_token;
    public int ts;
    public int initTs = 0;
    public int finalTs = 0;
    public HashMap<String, String> config_data;

    public RResponse(String response){

        // Gson returns a new object, so a temporary instance is parsed and its fields are copied
        // onto this one.
        RResponse r = null;

        try {
            Gson gson = new Gson();
            r = gson.fromJson(response, RResponse.class);
        }catch(Exception e){
            H.le("EXCEPTION Parsing RRESPONSE", "" + e.getMessage());
            H.le("Response was:", response);
        }

        if(r!=null){
            this.errors = r.errors;
            this.user = r.user;
            this.config = r.config;
            this.token = r.token;
            this.token_valid = r.token_valid;
            this.current_chat = r.current_chat;
            this.infos = r.infos;
            this.topics = r.topics;
            this.articlesList = r.articlesList;
            this.currentObject = r.currentObject;
            this.current_booking = r.current_booking;
            this.cms_hooks = r.cms_hooks;
            this.mag_categs = r.mag_categs;
            this.fb_token = r.fb_token;
            this.ts = r.ts;
            this.initTs = r.initTs;
            this.finalTs = r.finalTs;
            this.config_data = r.config_data;
            this.trans_list = r.trans_list;
        }
    }

    /**
     * Singleton access method
     * @param ctx - the Application context
     * @return RResponse - the single instance of RResponse
     */
    public static RResponse getInstance(Context ctx) {
        if (mInstance==null){
            // Preferences are read through the application context, so any Activity can be passed.
            mInstance = new RResponse(H.getPref(ctx.getApplicationContext(), "response"));
        }
        else{
            H.le("RResponse instance not null, init complete", "");
        }
        return mInstance;
    }

    public static void clearInstance(Context ctx) {
        mInstance = null;
    }

    public BigDecimal getBalance(){
        BigDecimal bal = new BigDecimal(0);
        // Requires trans_list to be non-null; amounts are parsed from strings, so a non-numeric
        // amount_final throws NumberFormatException.
        for (H2iTransaction t : trans_list) {
            if(t.trans_type == H2iTransaction.TRANS_TYPE_CREDIT)
                bal = bal.add(new BigDecimal(t.amount_final));
            // Credits add and debits subtract, and other types are ignored; a credit of "10.50"
            // and a debit of "3" give 7.50.
            if(t.trans_type == H2iTransaction.TRANS_TYPE_DEBIT)
                bal = bal.subtract(new BigDecimal(t.amount_final));
        }
        return bal;
    }

    public String getCurrentObjectStr(){
        Gson g = new Gson();
        // Gson holds an untyped field as maps and lists, which this turns back into a JSON string.
        return g.toJson(this.currentObject);
    }

    /**
     * Checks if the Response has any Form errors
     * @return bool
     */
    public boolean hasError(){
        return (this.errors!=null && this.errors.size()>0);
    }

    /**
     * Requires errors to be non-null, so check hasError first; returns field s's messages joined
     * by newlines, or "" when s has none.
     */
    public String getErrConcat(String s){
        String k = "";
        for (Map.Entry<String, String[]> entry : this.errors.entrySet()) {
            if(entry.getKey().equals(s)) {
                k = TextUtils.join("\n", entry.getValue());
            }
        }
        return k;
    }
}
