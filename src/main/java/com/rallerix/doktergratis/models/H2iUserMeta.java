/*
 * Doctor identity record whose full name always carries the "Dr." prefix, whatever its title field
 * holds.
 */
package com.rallerix.doktergratis.models;

public class H2iUserMeta {

    public String type;
    public String title;
    public String first_name;
    public String last_name;
    public String birth_date;

    public String getFullName(){
        return "Dr. " + first_name + " " + last_name;
    }
}
