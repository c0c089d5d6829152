/*
 * Serializable user profile with helpers for a display name and for decoding the extended_profile
 * JSON string into a string map.
 */
package com.rallerix.doktergratis.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallerix.doktergratis.tools.H;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class H2iUser implements Serializable {

    public String id_user;
    public String username;
    public String email;
    public String interface_lang;
    public String birth_date;
    public String title;
    public String first_name;
    public String last_name;
    public String default_role;
    public String street1;
    public String street2;
    public long ts_validated;
    public long created;
    public long field_of_practice;
    public String field_of_practice_str;
    public String country;
    public String city;
    public String postal_code;
    public String extended_profile;

    public String getFullName(){
        // A missing title is set to "M" on the object itself, so the default persists for later
        // reads.
        if(title == null) title = "M";
        return title + " " + first_name + " " + last_name;
    }

    public HashMap<String, String> getExtendedProfile(){
        HashMap<String, String> rawMemberList = new HashMap<>();
        Type listType = new TypeToken<HashMap<String, String>>() {}.getType();
        // Null and the literal "[]" both give an empty map; any other text is parsed as a JSON
        // object of string values, such as {"blood":"A+"}.
        if(
                extended_profile != null && !extended_profile.equals("[]")
                ) {
            H.le("RAW rawMemberList", extended_profile);
            rawMemberList = (new Gson()).fromJson(extended_profile.trim(), listType);
        }
        return rawMemberList;
    }
}
