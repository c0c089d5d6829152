/*
 * Shows magazine articles in a RecyclerView, with a category spinner to filter them, an ad banner
 * and pull-to-refresh. Articles are cached in a per-language file in app storage that holds one
 * serialized JSON string. initArticles reads that file and renders, or calls
 * loadArticlesFromServer when the file is missing or unreadable; the server reply goes to
 * storeArticles, which writes the file and calls initArticles again. The chosen category is kept
 * in the preferences mag_selected_categ_id and mag_selected_categ_name, which renderList reads to
 * filter, and swiping down always refetches from the server.
 */
package com.rallerix.doktergratis;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallerix.doktergratis.adapter.ArticleAdapter;
import com.rallerix.doktergratis.models.H2iArticle;
import com.rallerix.doktergratis.models.H2iArticleCateg;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragMagArticleList extends H2iFragment {

    View fragView;

    // widgets
    SwipeRefreshLayout swipeRefreshArticles;
    public RecyclerView.Adapter rva_adapter;
    private RecyclerView rv_listArticle;
    private Toolbar toolbar;

    Spinner spin_categs;

    public ArticleAdapter adap_article;
    /**
     * Replaced wholesale by Gson on each cache read or fallback parse, never merged; renderList
     * sorts it in place.
     */
    List<H2iArticle> articleList = new ArrayList<>();
    private AdView adView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        H.le("FragChat() onAttach  ", "IsCalled");
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        H.setPref(getActivity(), "currentFragment", "FragMagArticleList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.frag_mag_list_articles, container, false);
        Spinner spin_categs = (Spinner) fragView.findViewById(R.id.spin_categs);
        swipeRefreshArticles = (SwipeRefreshLayout) fragView.findViewById(R.id.swipeRefreshArticles);

        // AD LAYOUT SET DEFAULT
        adView = (AdView) fragView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        // END AD LAYOUT SET DEFAULT


        mainActivity.rr = RResponse.getInstance(getActivity());
        // Index 0 holds the prompt, and the category at mag_categs index i sits at spinner index
        // i+1; onItemSelected relies on this offset.
        List<String> spinnerArray = new ArrayList<String>();

        spinnerArray.add(mainActivity.txt("mag-categ-prompt"));

        for (H2iArticleCateg categ : mainActivity.rr.mag_categs) {
            spinnerArray.add(categ.categ_name);
            H.le("maaaaag........", categ.categ_name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_simple, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_categs.setAdapter(adapter);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        H.le("maaaaag", new Gson().toJson(mainActivity.rr.mag_categs));


        // restore the previously selected category
        String selectedCatName = H.getPref(getActivity(), "mag_selected_categ_name");
        // Restores the saved category by its name, so it is found again only if a category with
        // exactly that name is still listed.
        if (spinnerArray.contains(selectedCatName)) {

            spin_categs.setSelection(adapter.getPosition(selectedCatName));
        } else if (!selectedCatName.equals("err")) {
            H.delPref(getActivity(), "mag_selected_categ_id");
            H.delPref(getActivity(), "mag_selected_categ_name");
        }

        spin_categs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 3, for example, maps to mag_categs.get(2). Position 0, the prompt,
                // stores an empty id, which renderList treats as "show all".
                if (position > 0) {
                    H2iArticleCateg cat = mainActivity.rr.mag_categs.get(position - 1);
                    H.setPref(getActivity(), "mag_selected_categ_id", cat.categ_id);
                    H.setPref(getActivity(), "mag_selected_categ_name", cat.categ_name);
                    mainActivity.sendGAAction("Magazine", "Select", cat.categ_id, "");
                } else {
                    H.setPref(getActivity(), "mag_selected_categ_id", "");
                }
                // Each selection re-filters the articles already in memory; it fetches nothing
                // from the server.
                renderList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                H.le("renderList()", "onNothingSelected");

            }
        });

        swipeRefreshArticles.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always refetches, even when a cached file exists; the spinner is stopped
                // when the reply is handled.
                loadArticlesFromServer();

            }
        });
        // Either renders straight from the cached file or starts a server fetch, which later
        // renders through storeArticles.
        initArticles();

        H.setAllTextView(getActivity(), (ViewGroup) fragView);

        return fragView;
    }

    /**
     * Sorts articleList newest first, keeps only the articles whose categ_id equals the saved
     * category id (or all when that id is empty), and sets a fresh ArticleAdapter on the
     * RecyclerView.
     */
    public void renderList() {
        String selectedCatID = H.getPref(getActivity(), "mag_selected_categ_id");

        // Sort the list, newest first
        if (articleList != null && articleList.size() > 0) {
            Collections.sort(articleList, new Comparator<H2iArticle>() {
                @Override
                public int compare(final H2iArticle object1, final H2iArticle object2) {
                    // With updated values 100 for object1 and 200 for object2, the result is 100,
                    // which is positive, so the 200 article comes first.
                    return (int) (object2.updated - object1.updated);
                }
            });
        }


        rv_listArticle = (RecyclerView) fragView.findViewById(R.id.rv_articleList);
        rv_listArticle.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_listArticle.setItemAnimator(new DefaultItemAnimator());
        List<H2iArticle> finalList = new ArrayList<>();
        if (articleList != null) {
            // keep only the articles of the selected category
            if (!selectedCatID.equals("")) {
                for (int i = 0; i < articleList.size(); i++) {
                    H2iArticle p = articleList.get(i);
                    // An exact string match against the saved id; articles with a different id are
                    // simply left out.
                    if (p.categ_id.equals(selectedCatID)) {
                        finalList.add(p);
                    }

                }

            } else {
                // No copy is made: the adapter receives articleList itself.
                finalList = articleList;
            }

            adap_article = new ArticleAdapter(getActivity(), (ArrayList) finalList);
            rv_listArticle.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv_listArticle.setAdapter(adap_article);
            adap_article.notifyDataSetChanged();
        } else {
            H.le("renderList()", "articleList  NULL:( ");
        }

    }

    public void loadArticlesFromServer() {
        // The interface language is added to the request each time, so the server returns articles
        // in the same language that names the cache file.
        params.put("lang", mainActivity.rr.user.interface_lang);

        EndpointRequest eps = new EndpointRequest(getActivity(), ServerParameters.LIST_ARTICLE, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                // The loading dialog and the refresh spinner are stopped before the detached
                // check, so neither is left running.
                mainActivity.dismissDialog();
                swipeRefreshArticles.setRefreshing(false);
                // The screen may have been left before the reply came.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // The value is not used, but a missing "status" key throws and skips to the
                    // catch block, which only logs the error.
                    response.getInt("status");
                    String jsonParsable = response.getString("currentObject");

                    H.le("loadArticlesFromServer On success status", response.getInt("status") + " <<< ");
                    H.le("On success status currentObject", jsonParsable + " <<< ");

                    // The text "null" means no articles; nothing is written, so any earlier cache
                    // file stays as it is.
                    if (jsonParsable.equals("null")) {
                        Toast.makeText(getActivity(), "No articles foundh", Toast.LENGTH_LONG).show();
                    } else {
                        storeArticles(jsonParsable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    H.le("loadFromServerTopicsAndPosts JSONException", e.getMessage() + " <<< ");
                }
            }
        };

        eps.sendRequest();
    }

    /**
     * Writes the reply text to the cache file and re-runs initArticles to parse and render it. If
     * writing fails, the same text is parsed and rendered directly.
     */
    public void storeArticles(String content) {
        // The path is the files directory's path with "mag_articles", the interface language and
        // ".h2i" appended; initArticles must build exactly the same name.
        try (FileOutputStream file = new FileOutputStream(new File(getActivity().getFilesDir(), "") + "mag_articles" + mainActivity.rr.user.interface_lang + ".h2i");
             ObjectOutput out = new ObjectOutputStream(file)) {

            out.writeObject(content);
            out.close(); // written out before initArticles reads it back

            // Reload the stored articles
            initArticles();
        } catch (IOException e) {
            e.printStackTrace();
            // Not cached: the fetched articles are shown all the same.
            articleList = new Gson().fromJson(content, new TypeToken<List<H2iArticle>>() {
            }.getType());
            // Renders from the parsed reply even though the cache file could not be written.
            renderList();
        }
    }

    public void initArticles() {

        // Same name as in storeArticles, so each interface language has its own cache.
        File saveFile = new File(new File(getActivity().getFilesDir(), "") + "mag_articles" + mainActivity.rr.user.interface_lang + ".h2i");
        String jsonInStorage = "";

        // CHECKIF FILE EXIST
        if (saveFile.exists() && !saveFile.isDirectory()) {
            H.le("initArticles()", "File exsts");
            try (FileInputStream file = new FileInputStream(saveFile);
                 ObjectInputStream ois = new ObjectInputStream(file)) {
                // The stored object is the String written by storeArticles, so toString returns
                // the JSON text.
                jsonInStorage = ois.readObject().toString();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Type listType = new TypeToken<List<H2iArticle>>() {
            }.getType();
            // If reading failed, jsonInStorage is still empty and Gson returns null for empty
            // input, which leads to the server fetch below.
            articleList = new Gson().fromJson(jsonInStorage.trim(), listType);
            if (articleList != null && articleList.size() != 0) {
                renderList();
            } else { //try to load
                if (articleList == null) {
                    loadArticlesFromServer();
                } else {
                    if (articleList.size() == 0) {
                        // A cached empty array shows this toast and does not fetch again; only a
                        // swipe refresh replaces it.
                        Toast.makeText(getActivity(), "No topics in this language please test in French", Toast.LENGTH_LONG).show();
                    }
                }

            }

        } else {
            H.le("initPosts()", "File dont exist Load from serverexsts");
            loadArticlesFromServer();
        }
    }
}
