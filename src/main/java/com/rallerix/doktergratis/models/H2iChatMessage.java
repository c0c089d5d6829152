/*
 * Chat message record that can tell whether the logged-in user wrote it.
 */
package com.rallerix.doktergratis.models;

public class H2iChatMessage {

    public String id_mess;
    public String id_chat;
    public String mess_type;
    public String id_user;
    public long ts;
    public String value;

    public boolean getIfConnectedUser(RResponse r){
        // A null user gives false instead of throwing.
        if(r.user!=null && r.user.id_user.equals(id_user))
            return true;
        return false;
    }
}
