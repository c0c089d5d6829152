/*
 * Shows a web article full screen in a frameless dialog, with a banner ad loaded into its layout
 * and a close button. The caller must set `url`, and may set `art`, before showing it. The page
 * loads with JavaScript and DOM storage on, no cache, and an initial zoom computed from the screen
 * width. A null URL shows a toast and closes the dialog.
 */
package com.rallerix.doktergratis;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallerix.doktergratis.models.H2iArticle;

public class FragModalArticle extends DialogFragment {
	View fragView;

	WebView webView;
	ImageButton but_close;


	public String url;
	MainActivity ma;
	private AdView adView;

	public H2iArticle art;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `STYLE_NO_FRAME` with the Holo Light theme removes the dialog frame, so the article
		// fills the window.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.frag_modal_article, container, false);
		webView = (WebView) fragView.findViewById(R.id.webview);
		but_close = (ImageButton) fragView.findViewById(R.id.but_close);

		adView = (AdView) fragView.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		// A new ad request is built and loaded each time the view is created.
		adView.loadAd(adRequest);


		// The cast assumes the host activity is a `MainActivity`; `ma` is used for the toast and
		// the analytics call.
		ma = ((MainActivity) getActivity());


		((RelativeLayout) webView.getParent()).setPadding(0, 0, 0, 0);


		webView.getSettings().setJavaScriptEnabled(true);
		// `WebView.setInitialScale` takes a percentage; see `getScale` for how it is derived.
		webView.setInitialScale(getScale());


		webView.clearHistory();
		webView.getSettings().setDomStorageEnabled(true);
		webView.loadUrl(url);


		// Checked only after `loadUrl` has been called; a null URL shows a toast through the
		// activity and closes the dialog.
		if (url == null) {
			ma.showToast("ARTICLE URL IS NULL\nCONTACT DEVELOPER");
			dismiss();
		}



		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The close event is reported only when an article object was supplied; closing
				// still works without one.
				if (art!=null){
					ma.sendGAAction("Magazine","Close",art.categ_id,String.valueOf(art.id_article));
				}


				getDialog().dismiss();
			}
		});

		return fragView;
	}


    // Initial zoom so that a 350px wide page fills the screen width
    @SuppressWarnings("deprecation")
    private int getScale() {
	    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int width = display.getWidth();
	    // Example: a 1080 px wide display gives 1080 / 350 = 3.0857, times 100 is 308.57, and
	    // `intValue()` truncates this to 308 percent.
	    Double val = width / 350d;
	    val = val * 100d;
	    return val.intValue();
    }

}
