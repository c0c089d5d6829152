/*
 * Role and permission record for a user; domains_booking and mag are typed Object so that any JSON
 * shape deserializes.
 */
package com.rallerix.doktergratis.models;

import java.util.ArrayList;

public class H2iUserRole {
    public String is_root;
    public ArrayList<String> domains_chat;
    public Object domains_booking;
    public ArrayList<String> practice_langs;
    public String admin_cms;
    public Object mag;


    public String getDrName(){
        return "";
    }


}
