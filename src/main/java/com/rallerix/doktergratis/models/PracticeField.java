/*
 * Medical practice field with names in three languages and a display order.
 */
package com.rallerix.doktergratis.models;

public class PracticeField {
    public String id_practice_field;
    public String field_name_en;
    public String field_name_fr;
    public String field_name_bh;
    public int disp_order;

    /**
     * Only "en", "fr" and "bh" select a name; other codes return "", and a null lang throws.
     */
    public String getName(String lang){
        String name = "";
        if(lang.equals("en")) name = field_name_en;
        if(lang.equals("fr")) name = field_name_fr;
        if(lang.equals("bh")) name = field_name_bh;
        return name;
    }


}
