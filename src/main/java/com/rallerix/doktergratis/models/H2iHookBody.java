/*
 * One hook's text in each of the fr, en and bh languages, keyed by hook name in
 * RResponse.cms_hooks.
 */
package com.rallerix.doktergratis.models;

public class H2iHookBody {
    public String fr;
    public String en;
    public String bh;
}
