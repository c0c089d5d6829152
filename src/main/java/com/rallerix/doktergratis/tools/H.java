/*
 * Collects static helpers for Base64 and query-string conversion, string and int preferences in
 * the "session_data" file, blocking network and URL reads, device and display details, font setup
 * for view trees, and bitmap, date and dialog sizing. EndpointRequest builds its token from
 * getPref, base64_encode, base64_decode, getMacAddr and getDeviceInfos, and reads getIntPref
 * before each post. Preference getters return "err" or -1 instead of null for missing keys. Most
 * I/O helpers catch their exceptions and return a fallback value rather than throwing.
 */
package com.rallerix.doktergratis.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rallerix.doktergratis.models.H2iHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class H{

  public static int sH() {
    // Reads the system Resources metrics, so no Context is needed; getDeviceInfo copies these
    // sizes into its map.
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }
  public static int sW() {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }
  public static void le(String tag, String message){
    Log.e(tag, message);
  }

  public static void lw(String tag, String message){
    Log.w(tag, message);
  }

  public static void ld(String tag, String message){
    Log.d(tag, message);
  }

  public static String base64_decode(String s){
    String ds = "";
    // Bad Base64 input makes Base64.decode throw IllegalArgumentException, which is not caught
    // here; the empty result comes back only if UTF-8 were unsupported.
    byte[] data = Base64.decode(s, Base64.DEFAULT);
    try {
      ds = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return ds;
  }
  public static String base64_encode(String s){
    // getBytes uses the platform default charset, and Base64.DEFAULT wraps long output at 76
    // characters and ends it with a newline.
    return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
  }

  public static Map<String, String> parse_query(String query){
    Map<String, String> retMap = new HashMap<String, String>();
    // Splits on "&" then "=" with no URL decoding: "a=1&b=2" gives {a=1, b=2}, and a repeated key
    // keeps its last value. A piece without "=" throws on vs[1], so "a=1&b&c=3" stops there and
    // returns {a=1}. A null query returns the empty map.
    try{
      String[] kvs = query.split("&");
      for (String kv : kvs){
        String[] vs = kv.split("=");
        // For "x=1=2" the value is "1"; text after a second "=" is lost.
        retMap.put(vs[0], vs[1]);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return retMap;
  }

  public static int dpToPx(Context ctx, int dp) {
    Resources r = ctx.getResources();
    // Multiplies dp by the display density and truncates: 10 dp at density 1.5 gives 15 px, and 3
    // dp gives 4 (4.5 cut down).
    int px = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        r.getDisplayMetrics()
    );
    return px;
  }

  public static long ts(){
    return System.currentTimeMillis();
  }

  public static int tsint(){
    // Whole seconds since the epoch, with the fraction dropped by integer division.
    return (int)(System.currentTimeMillis()/1000);
  }

  public static String getVersionName(Context ctx){
    String versionName = "";
    try {
      PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Empty string when the package lookup fails.
    return  versionName;
  }

  public static boolean isEmailValid(CharSequence email) {
    if(email == null){
      return false;
    }
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
      }

  public static  String getUrlData(String url) {
    InputStream stream = null;
    try {
      URL theUrl = new URL(url);
      URLConnection con = theUrl.openConnection();
      con.setRequestProperty("Accept-Charset", "UTF-8");
      // Blocks the calling thread until the response stream opens.
      stream = con.getInputStream();
    } catch (MalformedURLException e) {
      e.printStackTrace();
      // "-1" signals a malformed URL and "-2" below a socket or other I/O error (unknown host,
      // HTTP error, timeout).
      return "-1";
    }catch (SocketException e){
      e.printStackTrace();
      return "-2";
    } catch (IOException e) {
      e.printStackTrace();
      return "-2";
    }

    return InputStreamToString(stream);
  }
  /**
   * Line breaks are dropped, so "a\nb" reads as "ab"; uses the default charset. Closes the stream
   * once read to its end.
   */
  public static  String InputStreamToString(InputStream in){
    InputStreamReader inputStreamReader = new InputStreamReader(in);
    StringBuilder str = new StringBuilder();
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    String inLine = null;
    try {
      inLine = bufferedReader.readLine();
      while (inLine != null){
        str.append(inLine);
        inLine = bufferedReader.readLine();
      }
      // On an IOException the text read so far is returned.
      bufferedReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return str.toString();
  }




  public static String delPref(Context ctx, String key) {
    // All the single-file preference helpers share "session_data"; commit writes synchronously,
    // and the method always returns null.
    SharedPreferences session_data = ctx.getSharedPreferences("session_data", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = session_data.edit();
    editor.remove(key);
    editor.commit();
    return null;
  }

  public static String getPref(Context ctx, String key){
    SharedPreferences session_data = ctx.getSharedPreferences("session_data", Context.MODE_PRIVATE);
    // Missing keys come back as "err", which EndpointRequest tests for; a stored "err" looks the
    // same as a missing key, and values are trimmed, so " x " reads back as "x".
    return session_data.getString(key, "err").trim();
  }

  public static String getPref(Context ctx, String key, String prefName){
    SharedPreferences session_data = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    return session_data.getString(key, "err").trim();
  }

  public static Void setPref(Context ctx, String key, String value){
    SharedPreferences session_data = ctx.getSharedPreferences("session_data",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = session_data.edit();
    editor.putString(key, value);
    // commit's boolean result is ignored; the Void return is always null.
    editor.commit();
    return null;
  }
  public static Void setIntPref(Context ctx, String key, int value){
    SharedPreferences session_data = ctx.getSharedPreferences("session_data",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = session_data.edit();
    editor.putInt(key, value);
    editor.commit();
    return null;
  }
  public static int getIntPref(Context ctx, String key){
    SharedPreferences session_data = ctx.getSharedPreferences("session_data", Context.MODE_PRIVATE);
    // -1 marks a missing key, so a stored -1 reads the same as none.
    return session_data.getInt(key, -1);
  }

  public static void setButtonDrawableLeft(Button button, Drawable drawable, int width, int size) {
    // setCompoundDrawables draws nothing unless the drawable's bounds were set, hence setBounds
    // first; width and size are in pixels.
    drawable.setBounds(0, 0, width, size);
    button.setCompoundDrawables(drawable, null, null, null);
  }


  public static Void setPref(Context ctx, String key, String value, String prefName){
    // Same as the three-argument setPref but writes into the named preferences file.
    SharedPreferences session_data = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = session_data.edit();
    editor.putString(key, value);
    editor.commit();
    return null;
  }

  public static String contentFromPath (File file) {
    StringBuilder text = new StringBuilder();
    String line;
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      while ((line = br.readLine()) != null) {
        // Every line, the last included, gets a trailing '\n', so a file "a\nb" reads back as
        // "a\nb\n"; on IOException the lines read so far are returned.
        text.append(line);
        text.append('\n');
      }
    } catch (IOException e) {
      Log.e("H-Helper: pathToString", "Error io");

    }
    return text.toString();
  }

  public static String contentFromPath (InputStream file) {
    StringBuilder text = new StringBuilder();
    String line;
    try {
      // The reader is not closed here, so the stream stays open and its owner closes it.
      BufferedReader br = new BufferedReader(new InputStreamReader(file));
      while ((line = br.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }
    } catch (IOException e) {
      Log.e("H-Helper: pathToString", "Error io");

    }
    return text.toString();
  }
  public static boolean isInteger(String str) {
    try {
      // parseInt accepts an optional sign and the int range only: "-7" and "+5" give true, while
      // "3000000000", "1.5", "" and null give false.
      int a = Integer.parseInt(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
  public static int getYOffset(View v) {
    final View contentRoot = v.getRootView().findViewById(android.R.id.content);

    final int[] v_loc     = new int[2];
    v.getLocationInWindow(v_loc);

    final int[] root_loc = new int[2];
    contentRoot.getLocationInWindow(root_loc);

    // Both locations are in window coordinates, so the difference is the view's top relative to
    // the content area: a view at y 300 under content starting at 75 gives 225.
    return v_loc[1] - root_loc[1];
  }

  public static int isInternetOk(Context ctx)
  {
    // Result codes: -1 means no active network, -2 means a network but the HTTP check failed, and
    // 1 means both passed.
    int retval = -1;

    if(isNetworkAvailable(ctx)) {
      if(!isInternetReachableByHttp())
      {
        retval = -2;
        Log.d("isInternetOk ", "retval: " + Integer.toString(retval));
      }
      else
        retval = 1;

    }
    return retval;
  }


  public static boolean isNetworkAvailable(Context ctx) {
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isAvailable = false;
    // A non-null active network only means one is selected, not that the internet answers;
    // isInternetOk adds the HTTP check for that.
    if (cm.getActiveNetworkInfo() != null){
      isAvailable = true;
    }

    return isAvailable;
  }
  public static boolean isInternetReachableByHttp() {
    try{
      // On the main thread Android raises NetworkOnMainThreadException here, which is not an
      // IOException and escapes the catches below.
      URL url = new URL("http://www.google.com");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      @SuppressWarnings("unused")
      Object obj = conn.getContent();
      conn.disconnect();
    }catch (UnknownHostException e) {
      e.printStackTrace();
      return false;
    }catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  public static boolean isGpsEnabled(Context ctx){
    LocationManager locationManager = (LocationManager) ctx.getSystemService(ctx.LOCATION_SERVICE);
    boolean isGPSEnabled = locationManager
        .isProviderEnabled(LocationManager.GPS_PROVIDER);
    return isGPSEnabled;
  }

  public static boolean checkSdCard() {
    // A read-only mount reports a different state, so it gives false.
    boolean card = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    return card;
  }

  public static String getStringId(View view) {
    String idAsString = view.getResources().getResourceName(view.getId());
    // getResourceName gives "package:type/entry", so "pkg:id/btn_ok" becomes "btn_ok"; a view
    // without an id makes getResourceName throw Resources.NotFoundException.
    String clearedString = idAsString.split("/")[1];
    return clearedString;
  }




  /**
   * Returns null when the asset cannot be loaded, as FontCache.get does.
   */
  public static Typeface getFontBold(Context ctx)  {
    return FontCache.get("fonts/Roboto-Light.ttf", ctx);
  }
  public static Typeface getFontRegular(Context ctx)  {
    return FontCache.get("fonts/Roboto-Light.ttf", ctx);
  }
  public static Typeface getFontSerif(Context ctx)  {
    return FontCache.get("fonts/Georgia.ttf", ctx);
  }

  public static String getMac(Context ctx) {
    WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    String macAddr = wifiInf.getMacAddress();
    return macAddr;
  }


  public static String getMacAddr()
  {
    try
    {
      // Only the interface named wlan0 is used; its bytes become colon-separated uppercase hex, so
      // {0x1A, 0xFF} gives "1A:FF" once the trailing colon is dropped.
      List<NetworkInterface> all = Collections.list( NetworkInterface.getNetworkInterfaces() );

      for ( NetworkInterface nif : all )
      {
        if ( !nif.getName().equalsIgnoreCase( "wlan0" ) ) continue;
        byte[] macBytes = nif.getHardwareAddress();
        if ( macBytes == null )
        {
          // wlan0 without a hardware address gives the empty string, while no wlan0 or any
          // exception falls through to the fixed value below.
          return "";
        }

        StringBuilder res1 = new StringBuilder();
        for ( byte b : macBytes )
        {
          res1.append( String.format( "%02X:", b ) );
        }

        if ( res1.length() > 0 )
        {
          res1.deleteCharAt( res1.length() - 1 );
        }
        return res1.toString();
      }
    }
    catch ( Exception ignored )
    {
    }

    return "02:00:00:00:00:00";

  }

  public static void setMargins (View v, int l, int t, int r, int b) {
    // Other LayoutParams types carry no margins, so the call then does nothing; requestLayout
    // makes the new margins take effect.
    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      p.setMargins(l, t, r, b);
      v.requestLayout();
    }
  }

  public static void setAllTextView(final Context ctx, final ViewGroup v){
    if (v != null) {
      int count = v.getChildCount();
      // Walks the tree depth-first, recursing into each child ViewGroup; every TextView,
      // subclasses such as Button included, gets the regular font first.
      for ( int i = count - 1; i >= 0; i-- ) {
        final View child = v.getChildAt( i );
        if ( child instanceof ViewGroup ) {
          setAllTextView( ctx, (ViewGroup) child );
        } else if ( child instanceof TextView ) {
          TextView txv = (TextView) child;
          Object extra = txv.getTag();
          txv.setTypeface(H.getFontRegular(ctx), Typeface.NORMAL);
          // Tag words are checked as substrings in the order label, lang, serif, so a tag "label
          // serif" ends with the serif font.
          if(extra != null){
            String strExtra = extra.toString();
            if(strExtra.contains("label")){
              txv.setTypeface(H.getFontBold(ctx), Typeface.BOLD);
            }



            if(strExtra.contains("lang")){

              // The shown text is replaced by what H2iHook.l returns for it.
              txv.setText(H2iHook.l(ctx, txv.getText().toString(), "text", "TextView"));

            }
            if(strExtra.contains("serif")){
              txv.setTypeface(H.getFontSerif(ctx));
            }

          }
        }
      }
    }
  }

  public static HashMap<String, String> getDeviceInfo(final Context ctx){
    try{
      // Any exception, such as a missing telephony service or permission, is logged and the method
      // returns null instead of a partial map.
      final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
      return new HashMap<String, String>(){{
        put ("imeiNo", telephonyManager.getDeviceId());
        put ("imsiNo", telephonyManager.getSubscriberId());
        put("deviceID", telephonyManager.getDeviceId());
        put("NetworkCountryIso", telephonyManager.getNetworkCountryIso());
        put("NetworkOperator", telephonyManager.getNetworkOperator());
        put("simSerialNo", telephonyManager.getSimSerialNumber());
        put("androidId", android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        put("OS_Version", System.getProperty("os.version"));
        put("OS_Version_incr", android.os.Build.VERSION.INCREMENTAL);
        put("OS_API_Level", android.os.Build.VERSION.SDK_INT+"");
        put("Device", Build.DEVICE);
        put("Device", Build.DEVICE);
        put("Device", Build.DEVICE);
        // Device Model

        put("Model", android.os.Build.MODEL);
        put("Product", android.os.Build.PRODUCT);

        // Android Version
        put("RELEASE", Build.VERSION.RELEASE);
        put("BRAND", Build.BRAND);
        put("DISPLAY", Build.DISPLAY);
        put("DISPLAY_W", H.sW()+"");
        put("DISPLAY_H", H.sH()+"");
        put("HARDWARE", Build.HARDWARE);
        put("BuildID", Build.ID);
        // Build Manufacturer

        put("MANUFACTURER", Build.MANUFACTURER);
        put("SERIAL", Build.SERIAL);
        put("USER", Build.USER);
        put("HOST", Build.HOST);

      }};
    }catch (Exception e){
      Log.e("getDeviceSuperInfo", "Error getting Device INFO");
    }
    return null;
  }

  public static boolean in_array(String[] arr, String needle){
    // Matches with equals, so case counts and a null needle matches a null element.
    return Arrays.asList(arr).contains(needle);
  }

  public static int randInt(int min, int max){
    Random r = new Random();
    // Both ends are inclusive: randInt(3, 5) calls nextInt(3) and adds 3, giving 3, 4 or 5. A min
    // greater than max makes nextInt throw IllegalArgumentException.
    return  r.nextInt((max - min) + 1) + min;
  }

  public static String getDateFromTs(long ts){
    Date date = new Date(ts);
    // ts is in milliseconds and is shown in the device's default time zone; Locale.US keeps the
    // digits ASCII.
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    String dateFormatted = format.format(date);
    return dateFormatted;
  }

  public static String getDateAndTimeFromTs(long ts){
    Date date = new Date(ts);
    // Same as getDateFromTs with 24-hour time added.
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    String dateFormatted = format.format(date);
    return dateFormatted;
  }

  public static String getDeviceInfos(Context ctx) {
    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
    int width = 0;
    int height = 0;
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    width = display.getWidth();
    height = display.getHeight();

    String manufacturer = android.os.Build.MANUFACTURER;
    String model = android.os.Build.MODEL;
    String product = android.os.Build.PRODUCT;

    // Builds a query-like string that starts with "&": width 1080, height 1920 and density 3.0 end
    // it with "&dimensions=1080x1920&density=3.0".
    String my_dimensions = "&manufacturer="+manufacturer+"&model:"+model+"&dimensions="+width+"x"+height+"&density="+metrics.density;
    return my_dimensions;
  }

  public static Bitmap getBitmapFromUri(Context ctx, Intent data) {
    Bitmap imageBitmap = null;
    // With no data Uri the bitmap is taken from the "data" extra; otherwise the full image is
    // loaded from the Uri, and an IOException leaves null.
    if(data.getData() == null){
      imageBitmap = (Bitmap) data.getExtras().get("data");
    }else{
      try {
        imageBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), data.getData());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return imageBitmap;
  }

  public static Bitmap  getResizedBitmap(Bitmap originalImage, int maxWidth, int maxHeight) {
    // Non-positive bounds return the original. The image fills the frame's side it is relatively
    // longer on and keeps its shape: a 600x800 frame and a 2000x1000 image give 600x300, an
    // 800x600 frame gives 800x400.
    if(maxHeight > 0 && maxWidth > 0) {
      float imageWidth = originalImage.getWidth();
      float imageHeight = originalImage.getHeight();
      float bitmapRatio = imageWidth / imageHeight;
      float frameRatio = (float) maxWidth / (float) maxHeight;
      int _maxWidth = maxWidth;
      int _maxHeight = maxHeight;
      // Small images are enlarged too: a 100x50 image in a 600x800 frame becomes 600x300.
      if (frameRatio > bitmapRatio)
        _maxWidth = (int) (maxHeight * bitmapRatio);
      else _maxHeight = (int) (maxWidth / bitmapRatio);

      return Bitmap.createScaledBitmap(originalImage, _maxWidth, _maxHeight, true);
    }
    return originalImage;
  }

  public static void setDialogDimensions(Context ctx, Dialog dlg){
    if( dlg == null ){
      return;
    }
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);

    // Takes 80% of the width and 70% of the height, rounded down: a 1080x1920 display gives
    // 864x1344.
    int width = (int) Math.floor(displayMetrics.widthPixels *.80);
    int height = (int) Math.floor(displayMetrics.heightPixels *.70);
    dlg.getWindow().setLayout(width, height);
  }

  public static String colorRessourceToString(Context ctx, int res_id){
    // toHexString prints the ARGB int in lowercase without leading zeros: opaque red gives
    // "#ffff0000", while a fully transparent red gives "#ff0000" with no alpha digits.
    return "#"+Integer.toHexString(ctx.getResources().getColor(res_id));
  }

  public static boolean isValidEmail(CharSequence target) {
    // Unlike isEmailValid, an empty string is rejected before the pattern runs.
    return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }
}
