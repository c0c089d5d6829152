/*
 * Magazine article record with a helper that builds the article's image URL for a requested width.
 */
package com.rallerix.doktergratis.models;

import java.util.Random;
import com.rallerix.doktergratis.tools.ServerParameters;

public class H2iArticle {
    public int id_article;
    public int template_id;
    public int list_template_id;
    public String categ_id;
    public long created;
    public long updated;
    public String lang;
    public String title;
    public String intro;
    public String body;
    public String credits;
    public int status;
    public String author_id;

    public String getImageUrl(String imageWidth){
        // random query suffix to bypass image caching
        Random rand = new Random();
        // nextInt(80) gives 0 to 79, so n ranges from 65 to 144; for example, article 12 at width
        // "300" gives MAG_IMAGE + "art-12-300.jpg?" + n.
        int n = rand.nextInt(80) + 65;
        return ServerParameters.MAG_IMAGE + "art-" + id_article + "-" + imageWidth + ".jpg?" + n;
    }
}
