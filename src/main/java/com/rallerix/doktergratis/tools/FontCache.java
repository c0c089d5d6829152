/*
 * Loads Typeface objects from app assets and keeps them in a static table keyed by asset path, so
 * each font is read once per process.
 */
package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
  private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

  public static Typeface get(String name, Context context) {

    Typeface tf = fontCache.get(name);
    if(tf == null) {
      try {
        tf = Typeface.createFromAsset(context.getAssets(), name);
      }
      catch (Exception e) {
        // A failed load returns null and is not cached, so the next call tries again.
        return null;
      }
      fontCache.put(name, tf);
    }
    return tf;
  }
}
