/*
 * Robolectric tests that drive the magazine, forum and balance screens of MainActivity after a
 * login. The static helpers lay views out at 1080x1920 so RecyclerView binds rows, read one text
 * per row, list spinner entries, fire a SwipeRefreshLayout's listener by reflection, and fetch
 * dialog views by fragment tag. The tests navigate, wait for answers with waitFor, and compare
 * lists of texts. Several also leave a screen before its answer arrives, or reopen it to check
 * that the cached data and the saved category return at once.
 */
package com.rallerix.doktergratis;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.ServerParameters;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Magazine, forum and balance through the app's screens. */
public class MagForumBalanceTest extends AppTest {

    /**
     * WALLET has seeded transactions, and READER_FR reads French content.
     */
    static final String WALLET = "wallet@example.com", READER_FR = "lecteur@example.com";

    static void layout(View v) {
        // RecyclerView creates view holders only after a measure and layout pass, so
        // findViewHolderForAdapterPosition would return null without this.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    static int count(RecyclerView rv) {
        // Returns -1 while no adapter is set, so waitFor(count > 0) stays false until the list is
        // attached.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    static View row(RecyclerView rv, int pos) {
        layout(rv);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static List<String> col(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // row runs a layout for every index, so each text is read from a bound holder.
        for (int i = 0; i < count(rv); i++) out.add(((TextView) row(rv, i).findViewById(id)).getText().toString());
        return out;
    }

    static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) out.add(s.getAdapter().getItem(i).toString());
        return out;
    }

    /**
     * Setting the selection alone is not enough. The decor is laid out so the spinner delivers its
     * selection, and then a waitFor turn is taken.
     */
    static void select(MainActivity ma, int id, int pos) {
        ((Spinner) ma.findViewById(id)).setSelection(pos);
        layout(ma.getWindow().getDecorView());
        waitFor(() -> true);
    }

    /** A pull on the layout: its refresh listener runs as the gesture's end would run it. */
    static void pull(MainActivity ma, int id) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout s = ma.findViewById(id);
        // Refreshing is set first so that the listener's completion is what turns it off, which
        // the tests then wait for.
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    static View dialog(MainActivity ma, String tag) {
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) ma.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static RecyclerView openMagazine(MainActivity ma) {
        ma.findViewById(R.id.ll_magBlock).performClick();
        // Running the pending transactions makes rv_articleList findable straight after the click.
        ma.getSupportFragmentManager().executePendingTransactions();
        return ma.findViewById(R.id.rv_articleList);
    }

    @Test
    public void magazineListAndArticle() {
        final MainActivity ma = login(MAIL, PASS);
        openMagazine(ma);
        // Leaving before the first answer, then reopening, checks that the late answer does not
        // disturb the second list.
        ma.onBackPressed(); // left before the answer
        idle();
        final RecyclerView rv = openMagazine(ma);
        waitFor(() -> count(rv) > 0);
        assertEquals(Arrays.asList("Sun and your skin", "Drinking enough water", "Five habits for a healthy heart"), col(rv, R.id.tv_title));
        row(rv, 0).performClick();
        View dlg = dialog(ma, "FragModalAlert");
        // Tapping row 0 loads the getView URL for article id 3 in the modal's WebView.
        assertEquals(ServerParameters.SERVER_ADDRESS + "mag/article/do/getView/id/3",
                Shadows.shadowOf((WebView) dlg.findViewById(R.id.webview)).getLastLoadedUrl());
        dlg.findViewById(R.id.but_close).performClick();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragModalAlert") == null);
        ma.onBackPressed(); // Back from the magazine goes home
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
    }

    @Test
    public void magazineCategoriesCacheAndLanguage() throws Exception {
        MainActivity ma = login(MAIL, PASS);
        final RecyclerView rv = openMagazine(ma);
        waitFor(() -> count(rv) > 0);
        assertEquals(Arrays.asList("All categories", "Health", "Nutrition"), items(ma.findViewById(R.id.spin_categs)));
        // Category 1 keeps two of the three articles.
        select(ma, R.id.spin_categs, 1);
        assertEquals(Arrays.asList("Sun and your skin", "Five habits for a healthy heart"), col(rv, R.id.tv_title));
        pull(ma, R.id.swipeRefreshArticles); // reloads from the server, then the filter still holds
        final SwipeRefreshLayout swipe = ma.findViewById(R.id.swipeRefreshArticles);
        waitFor(() -> !swipe.isRefreshing());
        // After the pull, the reloaded list still shows only the two filtered articles.
        assertEquals(2, count(ma.findViewById(R.id.rv_articleList)));

        ma.gotoHome(); // back again: the saved category and the cached articles, without waiting for the server
        ma.getSupportFragmentManager().executePendingTransactions();
        RecyclerView again = openMagazine(ma);
        assertEquals(2, count(again)); // no looper turn yet: no server answer can have arrived
        assertEquals(1, ((Spinner) ma.findViewById(R.id.spin_categs)).getSelectedItemPosition());
        assertEquals(Arrays.asList("Sun and your skin", "Five habits for a healthy heart"), col(again, R.id.tv_title));
        select(ma, R.id.spin_categs, 0);
        // Selecting entry 0 restores all three cached articles.
        assertEquals(3, count(ma.findViewById(R.id.rv_articleList)));

        ma.logout(); // a French reader: the French articles and categories, not the English cache
        ma = login(READER_FR, PASS);
        final RecyclerView fr = openMagazine(ma);
        waitFor(() -> count(fr) > 0);
        // subList(1, 3) skips entry 0 and checks the French category names.
        assertEquals(Arrays.asList("Santé", "Nutrition"), items(ma.findViewById(R.id.spin_categs)).subList(1, 3));
        assertEquals(Arrays.asList("Manger des fruits de saison", "Bien dormir"), col(fr, R.id.tv_title));
    }

    static FragForumHome openForum(MainActivity ma) {
        ma.invalidateOptionsMenu();
        waitFor(() -> true);
        // The Forum entry is the item with id 80 in the toolbar menu. The fragment is looked up by
        // tag and is null if it was not added.
        Menu menu = ma.toolbar.getMenu();
        assertEquals("Forum", menu.findItem(80).getTitle().toString());
        menu.performIdentifierAction(80, 0);
        ma.getSupportFragmentManager().executePendingTransactions();
        return (FragForumHome) ma.getSupportFragmentManager().findFragmentByTag("FragForumHome");
    }

    static void edit(MainActivity ma, int button, String title, String body) {
        ma.findViewById(button).performClick();
        View ed = dialog(ma, "FragModalForumEditor");
        // A null title leaves the title field untouched, as for messages. The wait ends when the
        // editor closes after saving.
        if (title != null) ((TextView) ed.findViewById(R.id.et_title)).setText(title);
        ((TextView) ed.findViewById(R.id.et_body)).setText(body);
        ed.findViewById(R.id.but_save).performClick();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragModalForumEditor") == null);
    }

    @Test
    public void forumCategoryTopicPostMessages() {
        final MainActivity ma = login(MAIL, PASS);
        openForum(ma);
        // bootstrap replaces the forum before its answer, and the progress dialog must still
        // close.
        ma.bootstrap(); // what each resume runs: home replaces the forum before its answer
        waitFor(() -> !ma.pd.isShowing());
        final FragForumHome fh = openForum(ma);
        waitFor(() -> fh.list_topics != null && fh.list_topics.size() > 0);
        assertEquals(Arrays.asList("Choose a category", "General medicine", "Children's health", "Skin"), items(ma.findViewById(R.id.spin_categs)));
        select(ma, R.id.spin_categs, 1);
        fh.pager.setOffscreenPageLimit(1); // a pager keeping fewer pages drops the topics on the way to the messages
        RecyclerView topics = ma.findViewById(R.id.rv_listTopics);
        // Pager page 0 lists topics, page 1 posts and page 2 messages. Each tap moves one page on.
        assertEquals(Arrays.asList("Colds and flu"), col(topics, R.id.tv_1));
        row(topics, 0).performClick();
        RecyclerView posts = ma.findViewById(R.id.rv_listPosts);
        assertEquals(1, fh.pager.getCurrentItem());
        assertEquals(Arrays.asList("Flu vaccine this year", "How long does a cold last?"), col(posts, R.id.tv_1).subList(0, 2));
        row(posts, 1).performClick();
        final RecyclerView messages = ma.findViewById(R.id.rv_listMessages);
        waitFor(() -> count(messages) > 0);
        assertEquals(2, fh.pager.getCurrentItem());
        assertEquals("How long does a cold last?", text(ma, R.id.tv_post_title));
        assertEquals("My cold started a week ago. Is that normal?", text(ma, R.id.tv_post_intro));
        List<String> before = col(messages, R.id.tv_1);
        assertEquals(Arrays.asList("A cold usually lasts seven to ten days.", "Thank you, I feel better already."), before.subList(0, 2));

        edit(ma, R.id.but_newMessage, null, "Rest helped me too.");
        List<String> after = col(messages, R.id.tv_1);
        // The new message is appended last, and the list grows by exactly one.
        assertEquals(before.size() + 1, after.size());
        assertEquals("Rest helped me too.", after.get(after.size() - 1));
    }

    @Test
    public void forumNewPostRefreshAndCache() throws Exception {
        final MainActivity ma = login(MAIL, PASS);
        final FragForumHome fh = openForum(ma);
        waitFor(() -> fh.list_topics != null && fh.list_topics.size() > 0);
        select(ma, R.id.spin_categs, 2);
        row(ma.findViewById(R.id.rv_listTopics), 0).performClick();
        // Category 2's first topic has no posts yet.
        assertEquals(0, count(ma.findViewById(R.id.rv_listPosts)));

        edit(ma, R.id.but_newPost, "Sore throat at night", "It gets worse when I lie down.");
        assertEquals(2, fh.pager.getCurrentItem()); // the new post, no messages yet
        assertEquals("Sore throat at night", text(ma, R.id.tv_post_title));
        assertEquals("It gets worse when I lie down.", text(ma, R.id.tv_post_intro));
        assertEquals(0, count(ma.findViewById(R.id.rv_listMessages)));
        edit(ma, R.id.but_newMessage, null, "Honey in warm tea helps me."); // the reply goes to the new post
        assertEquals(Arrays.asList("Honey in warm tea helps me."), col(ma.findViewById(R.id.rv_listMessages), R.id.tv_1));

        pull(ma, R.id.swipeRefreshPosts); // the refreshed tree holds the new post, newest first
        // The pull sends the pager back to page 0.
        waitFor(() -> fh.pager.getCurrentItem() == 0);
        row(ma.findViewById(R.id.rv_listTopics), 0).performClick();
        assertEquals("Sore throat at night", col(ma.findViewById(R.id.rv_listPosts), R.id.tv_1).get(0));
        row(ma.findViewById(R.id.rv_listPosts), 0).performClick(); // the reply is stored under the new post
        waitFor(() -> !ma.pd.isShowing());
        assertEquals(Arrays.asList("Honey in warm tea helps me."), col(ma.findViewById(R.id.rv_listMessages), R.id.tv_1));

        ma.gotoHome(); // back again: the cached tree in the saved category, without waiting for the server
        ma.getSupportFragmentManager().executePendingTransactions();
        openForum(ma);
        // The reopened forum shows one topic in Children's health before any server turn.
        assertEquals(1, count(ma.findViewById(R.id.rv_listTopics)));
        assertEquals("Children's health", ((Spinner) ma.findViewById(R.id.spin_categs)).getSelectedItem());
        ma.onBackPressed(); // Back from the forum goes home
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
    }

    static View openVoucher(MainActivity ma) {
        ma.findViewById(R.id.but_recharge).performClick();
        // but_2 of the recharge modal opens the voucher dialog.
        dialog(ma, "FragModalRecharge").findViewById(R.id.but_2).performClick();
        return dialog(ma, "FragModalVoucher");
    }

    static void openBalance(MainActivity ma) {
        ma.findViewById(R.id.but_balance).performClick(); // home's balance button (hidden by design)
        ma.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void balanceRechargeByVoucher() {
        final MainActivity ma = login(WALLET, PASS);
        openBalance(ma);
        assertTrue(text(ma, R.id.tv_balance).startsWith("6.75\n")); // 10.00 credit less 3.25 debit
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), col(ma.findViewById(R.id.rv_transList), R.id.tv_1));

        ma.findViewById(R.id.but_recharge).performClick();
        dialog(ma, "FragModalRecharge").findViewById(R.id.but_3).performClick();
        // but_3 only shows a toast, and the recharge modal closes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Implementation coming soon"));
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragModalRecharge") == null);

        View v = openVoucher(ma);
        ((TextView) v.findViewById(R.id.et_voucher)).setText("MG750");
        v.findViewById(R.id.but_submit).performClick(); // the list opens again with the new credit
        // MG750 adds 7.50, so 6.75 becomes 14.25, and the credit appears as a third row.
        waitFor(() -> text(ma, R.id.tv_balance).startsWith("14.25\n"));
        assertNull(ma.getSupportFragmentManager().findFragmentByTag("FragModalVoucher"));
        RecyclerView list = ma.findViewById(R.id.rv_transList);
        assertEquals(3, count(list));
        assertEquals("7.50 USD", col(list, R.id.tv_3).get(2));
        assertEquals("RECHARGE VOUCHER", col(list, R.id.tv_4).get(2));

        // the dialog closed before the answer came: the credit still lands
        View w = openVoucher(ma);
        ((TextView) w.findViewById(R.id.et_voucher)).setText("AB123");
        w.findViewById(R.id.but_submit).performClick();
        ((DialogFragment) fragment(ma, "FragModalVoucher")).dismiss();
        // Even with the dialog dismissed, AB123 lifts 14.25 to 24.25, a credit of 10.00.
        waitFor(() -> text(ma, R.id.tv_balance).startsWith("24.25\n"));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a tall phone
    public void voucherRefusals() {
        final MainActivity ma = login(MAIL, PASS);
        openBalance(ma);
        final View v = openVoucher(ma);
        int width = ((DialogFragment) fragment(ma, "FragModalVoucher")).getDialog().getWindow().getAttributes().width;
        // The voucher dialog's width must be positive and no wider than H.sW() reports.
        assertTrue(width + " of " + H.sW(), width > 0 && width <= H.sW());
        final TextView code = v.findViewById(R.id.et_voucher), error = v.findViewById(R.id.tv_error);
        // Codes of 0, 4 and 6 characters fail locally. The error is shown and no progress dialog
        // opens.
        for (String bad : new String[]{"", "AB12", "AB1234"}) { // not 5 characters: the error, nothing sent
            code.setText(bad);
            v.findViewById(R.id.but_submit).performClick();
            assertEquals("Voucher must be 5 character long", error.getText().toString());
            assertFalse(ma.pd.isShowing());
        }
        String[][] refused = {{"QQ999", "This voucher code does not exist"}, {"ZX900", "This voucher has already been used"}};
        for (final String[] r : refused) {
            code.setText(r[0]);
            v.findViewById(R.id.but_submit).performClick();
            // A 5-character code is sent. The progress dialog shows until the answer, and the
            // refusal text arrives in tv_error.
            assertTrue(ma.pd.isShowing());
            waitFor(() -> error.getText().toString().equals(r[1]));
            assertFalse(ma.pd.isShowing());
        }
        // After the refusals the voucher dialog stays open.
        assertTrue(ma.getSupportFragmentManager().findFragmentByTag("FragModalVoucher").isAdded());
    }
}
