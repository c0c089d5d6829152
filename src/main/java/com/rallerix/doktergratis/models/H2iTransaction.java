/*
 * Wallet transaction record whose numeric type and subtype codes become readable labels by
 * matching them, through reflection, against the class's own public static final constants.
 */
package com.rallerix.doktergratis.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class H2iTransaction {

    /**
     * getType and getSubType both scan all of these constants, so type and subtype values must
     * stay distinct across both groups.
     */
    public static final int TRANS_TYPE_CREDIT = 10;
    public static final int TRANS_TYPE_DEBIT = 20;
    public static final int TRANS_SUBTYPE_RECHARGE_VOUCHER = 101;
    public static final int TRANS_SUBTYPE_RECHARGE_SMS = 102;
    public static final int TRANS_SUBTYPE_RECHARGE_BONUS = 103;
    public static final int TRANS_SUBTYPE_BUY_CHAT = 201;

    public String amount_final;
    public String amount_applied_feetype;
    public String amount_initial;
    public String idTrans;
    public String card_last_digits;
    public String status;
    public String currency;
    public String amount_current_feevalue;
    public String item_uuid;
    public String name_from;
    public String name_to;
    public String uuid_to;
    public String trans_note;
    public long updated;
    public long created;
    public String trans_user_ref;

    public int trans_type;
    public int trans_subtype;

    public String getSubType(){
        String value = "";
        // Every declared field is visited, but instance fields fail the modifier test; the last
        // constant with an equal value wins, and "" remains when none matches.
        for(Field f : H2iTransaction.class.getDeclaredFields()){
            try {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
                    // getLong widens the int constant, so 102 matches TRANS_SUBTYPE_RECHARGE_SMS
                    // and the label becomes "RECHARGE SMS".
                    if(this.trans_subtype == f.getLong(null)) value = f.getName();
                }
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value.replace("TRANS_SUBTYPE_", "").replace("_", " ");
    }

    public String getType(){
        String value = "";
        for(Field f : H2iTransaction.class.getDeclaredFields()){
            try {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
                    if(this.trans_type == f.getLong(null)) value = f.getName();
                }
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // For example, trans_type 20 matches TRANS_TYPE_DEBIT and returns "DEBIT".
        return value.replace("TRANS_TYPE_", "").replace("_", " ");
    }

}
