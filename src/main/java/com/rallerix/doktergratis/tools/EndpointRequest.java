/*
 * Posts RequestParams to a server URL through AsyncHttpClient and hands a JSON object reply to
 * processResponse. A constructor fills the params first. The general one adds a Base64 token built
 * from the stored token_uuid preference, H.getMacAddr and H.getDeviceInfos. The phone-and-PIN one
 * builds a login token from those credentials instead. sendRequest then adds client and version
 * fields and posts asynchronously, and failures log and show a toast rather than reaching
 * processResponse.
 */
package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointRequest {

  AsyncHttpClient client;
  Context ctx;
  RequestParams params;
  String url;
  String token;
  String action;
  private boolean cancelRequest = false;
  public boolean overrideTokenCheck = false;

  public EndpointRequest(Context ctx, String url, RequestParams params){
    super();
    client = new AsyncHttpClient();
    client.setTimeout(280 * 1000);
    // setMaxRetriesAndTimeout allows up to 5 retries on top of the 280-second timeout set above.
    client.setMaxRetriesAndTimeout(5, 280 * 1000);
    // The caller's RequestParams object is kept and written to later, so the token and
    // sendRequest's fields end up in that same object.
    this.params = params;
    this.ctx = ctx;
    this.url = url;

    String tokenUuid = H.getPref(ctx, "token_uuid");

    // without a stored token only registration and reset requests get a token
    if(tokenUuid.equals("err")
        && !url.equals(ServerParameters.REGISTER)
        && !url.equals(ServerParameters.RECOVER_PAGE)
        )
    {
      return;
    }
    // The stored UUID is Base64-decoded before joining with "##", and H.base64_encode uses the
    // DEFAULT flag, which can put line breaks in the token; Gson.toJson of the String from
    // getDeviceInfos yields a quoted JSON string.
    token = H.base64_encode(H.base64_decode(tokenUuid)+"##"+H.getMacAddr()+"##"+new Gson().toJson(H.getDeviceInfos(ctx)));
    //add token to params
    if(!url.equals(ServerParameters.RECOVER_PAGE)) {
      params.put("token", token);
    }

  }

  public EndpointRequest(Context ctx, String phone, String pin){
    super();
    this.ctx = ctx;
    url = ServerParameters.LOGIN_PAGE;
    client = new AsyncHttpClient();
    client.setTimeout(280 * 1000);
    params = new RequestParams();
    // Unlike the other constructor, the stored token is not read and no retry count is set; the
    // literal "mac" sits between the PIN and the MAC address.
    token = H.base64_encode(phone+"##"+pin+"##"+"mac"+"##"+H.getMacAddr()+"##"+new Gson().toJson(H.getDeviceInfos(ctx)));
    params.put("token", token);
    params.put("action", "login");
    params.put("from", "android");
  }

  public void sendRequest(){
    if(this.cancelRequest){
      return;
    }
    final Context final_context = this.ctx;
    params.put("from", "android");
    // getIntPref yields -1 when cms_hooks_ts was never stored.
    params.put("last_cmshooks_ts", H.getIntPref(ctx, "cms_hooks_ts"));
    try {
      PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      params.put("version_name", info.versionName);
      params.put("version_code", info.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // post returns at once; the handler callbacks run later.
    client.post(this.url, this.params, new JsonHttpResponseHandler(){
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        processResponse(statusCode, headers, response);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        H.le("sendRequest().onFailure", ""+responseString);
        H.le("sendRequest().onFailure", "\n"+throwable.getMessage());

        Toast.makeText(final_context, "ERROR!,\n we have received the report. We are working on it.", Toast.LENGTH_LONG).show();
      }
      // No reply (timeout, no network) and JSON error bodies arrive here: the same toast.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // A null error body becomes the text "null" in the log.
        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
      }
    });
  }

  /**
   * Does nothing here; it ends the success path, so a subclass that overrides it receives the
   * parsed reply.
   */
  public void processResponse(int statusCode, Header[] headers, JSONObject response) {


  }

}
