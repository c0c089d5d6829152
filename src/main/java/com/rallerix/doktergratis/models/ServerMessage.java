/*
 * Envelope for client-server exchanges carrying a request id, URI, status, environment data, body,
 * error and credentials. It is serialized to an org.json JSONObject through a Gson instance that
 * keeps nulls and skips HTML escaping.
 */
package com.rallerix.doktergratis.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rallerix.doktergratis.tools.H;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Message structure for communication between client and server
 */

public class ServerMessage {
    String idRequest;
    String uri;
    String status;
    HashMap<String, String> envData;
    /**
     * Transient, so bodyType and the Gson instance are left out of the JSON.
     */
    transient String bodyType = "";
    Object body;
    Object error;
    String messageType;
    public String user;
    public String password;
    long ts;

    /**
     * serializeNulls makes each unset field appear as a JSON null key instead of being omitted.
     */
    private transient Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .serializeNulls().create();

    public String getIdRequest() {
        return idRequest;
    }

    public void setIdRequest(String idRequest) {
        this.idRequest = idRequest;
    }

    public String getBodyType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public HashMap<String, String> getEnvData() {
        return envData;
    }

    public String getStatus() {
        return status;
    }

    public Object getError() {
        return error;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setEnvData(HashMap<String, String> envData) {
        this.envData = envData;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setError(Object error) {
        this.error = error;
    }

    public JSONObject getJson(){
        JSONObject json = null;
        try {
            // Package-private fields are serialized too, because Gson reads fields directly
            // whatever their visibility.
            json = new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            // On failure the error is logged and null is returned, so callers must handle a null
            // JSONObject.
            H.le("send ping JSONException", e.getMessage() );
        }
        return json;
    }

}
