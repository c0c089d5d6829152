/*
 * Forum post record naming its topic, author, language and title, with dates kept as strings.
 */
package com.rallerix.doktergratis.models;

public class H2iForumPost {
    public String id_member;
    public String username;
    public String id_post;
    public String lang;
    public String id_topic;
    public String post_title;
    public String intro;
    public String created;
    public String updated;

}
