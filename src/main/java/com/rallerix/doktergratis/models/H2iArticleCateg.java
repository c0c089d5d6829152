/*
 * Magazine category record holding its id, language, display name and created/updated strings.
 */
package com.rallerix.doktergratis.models;

public class H2iArticleCateg {

    public String categ_id;
    public String lang;
    public String categ_name;
    public String created;
    public String updated;
}
