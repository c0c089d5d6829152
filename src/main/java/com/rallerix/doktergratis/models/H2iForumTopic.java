/*
 * Forum topic record that may name a parent topic and carries its list of posts.
 */
package com.rallerix.doktergratis.models;

import java.util.List;

public class H2iForumTopic {
    public String id_topic;
    public String id_parent;
    public String topic_name;
    public String specific_to_group;
    public String lang;
    public String created;
    public String updated;
    public List<H2iForumPost> posts;
}
