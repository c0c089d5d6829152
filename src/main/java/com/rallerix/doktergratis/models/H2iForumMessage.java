/*
 * Forum reply record tied to a post and its author, with dates kept as strings.
 */
package com.rallerix.doktergratis.models;

public class H2iForumMessage {
    public String id_forum_message;
    public String id_post;
    public String id_member;
    public String username;
    public String created;
    public String updated;
    public String message;
}
