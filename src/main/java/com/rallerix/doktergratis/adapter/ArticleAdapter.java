/*
 * Shows magazine articles as a RecyclerView list, newest first, and opens the tapped one in a
 * modal dialog. The constructor reads the screen width from the hosting MainActivity, derives a
 * fixed row height from it and sorts the article list in place. onCreateViewHolder inflates a row
 * layout chosen by getItemViewType and sizes it to that height. onBindViewHolder hands each
 * article to ViewHolder.initView, which fills the texts, builds the article URL and starts the
 * image load. ViewHolder.onClick passes that URL and article to a FragModalArticle.
 */
package com.rallerix.doktergratis.adapter;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallerix.doktergratis.FragModalArticle;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.R;
import com.rallerix.doktergratis.models.H2iArticle;
import com.rallerix.doktergratis.tools.H;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ViewHolder> {


    private List<H2iArticle> articles;
    Context ctx;
    ImageLoader imageLoader;
    MainActivity ma;
    /**
     * Placeholder values only; the constructor overwrites both from the real display width before
     * any row is created.
     */
    int screenWidth = 100;
    int blocHeight = 400;

    public ArticleAdapter(Context c, List<H2iArticle> arts) {

        this.articles = arts;
        this.ctx = c;

        // The context must be a MainActivity, or this cast throws. ma is later used for display
        // metrics, category names and the fragment manager.
        this.ma = (MainActivity) ctx;
        this.imageLoader = ImageLoader.getInstance();

        Display display = ma.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        H.le("screen: ", screenWidth + " x " + outMetrics.heightPixels);

        // Row height is one third of the screen width, in integer arithmetic; for example, 920 *
        // 1080 / 2760 gives 360 px.
        blocHeight = (int) Math.floor(920 * screenWidth / 2760);


        // Sorts the caller's list in place, and articles refers to that same list, so positions
        // below follow the sorted order.
        Collections.sort(arts, new Comparator<H2iArticle>() {
            @Override
            public int compare(H2iArticle lhs, H2iArticle rhs) {
                // Sorts by created in descending order: compare(lhs created 100, rhs created 200)
                // returns 100, so the article created at 200 comes first.
                return (int) (rhs.created - lhs.created);
            }
        });
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        int layout_id = -1;

        // Type 1 is the only value getItemViewType returns, so non-null articles use
        // mag_listitem_template_1.
        switch (viewType) {
            case 1:
                layout_id = R.layout.mag_listitem_template_1;
                break;
            case 2:
                layout_id = R.layout.mag_listitem_template_2;
                break;
            case 3:
                layout_id = R.layout.frag_modal_article;
                break;
            default:
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout_id, parent, false);


        H.setAllTextView(ctx, (ViewGroup) v);
        // Each row gets the full parent width and the computed blocHeight, overriding the heights
        // in the inflated layout.
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, blocHeight));
        H.le("SET HEIGHT", blocHeight + " <<");
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        H2iArticle currentArticle = articles.get(position);
        holder.initView(currentArticle, position, ctx);
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null article gets view type 1.
        if (articles.get(position) != null) {
            return 1;
        }
        return -1;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return articles.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv_title, tv_publishedDate, tv_credits;
        private ImageView iv_image;
        private ImageView img_overlay;
        public H2iArticle currentArticle;
        public String url = "";

        public ViewHolder(View v) {
            super(v);

            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_credits = (TextView) v.findViewById(R.id.tv_credits);
            tv_publishedDate = (TextView) v.findViewById(R.id.tv_publishedDate);
            iv_image = (ImageView) v.findViewById(R.id.img_thumb);
            img_overlay = (ImageView) v.findViewById(R.id.img_overlay);
            v.setOnClickListener(this);
            // Keeps the overlay at least as tall as the row set in onCreateViewHolder.
            img_overlay.setMinimumHeight(blocHeight);

            H.setAllTextView(ctx, (ViewGroup) v);
        }

        public void initView(H2iArticle art, int position, Context ctx) {
            this.currentArticle = art;
            this.tv_title.setText(currentArticle.title);
            this.tv_credits.setText(currentArticle.intro);
            // The date line joins the category name and the formatted date. The L suffix makes
            // updated * 1000 a long, so a value in seconds becomes milliseconds without int
            // overflow.
            this.tv_publishedDate.setText(ma.getMagazineCategById(currentArticle.categ_id) + " | " + H.getDateFromTs(currentArticle.updated * 1000L));

            // The URL is kept on the holder so that onClick can hand it to the modal.
            this.url = ServerParameters.SERVER_ADDRESS + "mag/article/do/getView/id/" + currentArticle.id_article;

            imageLoader.displayImage(currentArticle.getImageUrl("1"), iv_image);
        }

        // Opens the article in a modal dialog when the item is tapped
        @Override
        public void onClick(View v) {
            // Shows the article as a dialog fragment, then reports a Magazine/Read action with the
            // category and article id.
            MainActivity ma = (MainActivity) ctx;
            FragModalArticle fa = new FragModalArticle();
            fa.url = this.url;
            fa.art = this.currentArticle;
            fa.setShowsDialog(true);


            fa.show(ma.getSupportFragmentManager(), "FragModalAlert");
            ma.sendGAAction("Magazine", "Read", currentArticle.categ_id, String.valueOf(this.currentArticle.id_article));
        }

    }
}
