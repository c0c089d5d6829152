/*
 * Localized text hooks: l looks a hook up through the current BaseActivity and, when the lookup
 * answers "empty", asks the server to create it. createHook posts the hook with placeholder
 * bodies. It then stores the server reply as the "response" preference and rebuilds the RResponse
 * singleton from it, so later getInstance calls see that reply.
 */
package com.rallerix.doktergratis.models;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.BaseActivity;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.UUID;

import org.json.JSONObject;

public class H2iHook {
    public String id_hook;
    public String name;
    public String type;
    public String origin;
    public String origin_version;
    public String body_fr;
    public String body_en;
    public String flag;
    public String body_bh;
    public String link_en;
    public String link_fr;
    public String link_bh;
    public long published;
    public String container;

    /**
     * Shared across calls and replaced on each createHook, so it holds only the latest request's
     * parameters.
     */
    private static RequestParams params = null;

    public static void createHook(final Context context, String name, String type, String container){
        params = new RequestParams();
        H.le("======LANG:createHook", name);
        params.put("name", name);
        params.put("type", type);
        params.put("origin", "android");
        params.put("flag", "android");
        // Placeholder bodies are the hook name with a language suffix, so "Welcome" gives
        // "Welcome_fr".
        params.put("body_fr", name + "_fr");
        params.put("body_en", name + "_en");
        params.put("body_bh", name + "_bh");
        params.put("container", container);
        // The "L-" prefix plus a random UUID gives each created hook a fresh id.
        params.put("id_hook", "L-" + UUID.randomUUID().toString());
        EndpointRequest request = new EndpointRequest(context, ServerParameters.HOOK_CREATE, params){
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                H.le("\n\nOn success", response.toString());
                H.setPref(context, "response", response.toString());
                // Clearing first forces getInstance to reparse the reply just saved, instead of
                // returning the old instance.
                RResponse.clearInstance(context);
                RResponse r = RResponse.getInstance(context);

                if(r.errors != null && r.errors.size()>0){
                    H.le("Erreurs de saisie !! ", new Gson().toJson(r.errors));
                }
            }
        };
        request.sendRequest();
    }

    /**
     * Returns the translation of a hook, creating the hook on the server when it is missing
     */
    public static String l(Context ctx, String hook_name, String hook_type, String hook_container){
        if(hook_name == null || hook_name.length() == 0)
            return "Empty hookName";
        // The cast requires ctx to be a BaseActivity; the name is trimmed for the lookup but sent
        // untrimmed to createHook.
        String translation = ((BaseActivity)ctx).getHookValue(hook_name.trim());
        if( translation.equals("empty") ) {
            H.le("NO HOOK FOUND>" + hook_name + "<", "--");
            H2iHook.createHook(ctx, hook_name, hook_type, hook_container);
        }
        // When the hook is missing, the caller still gets the "empty" marker; requesting its
        // creation does not change the returned value.
        return translation;
    }
}
