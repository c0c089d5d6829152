/*
 * Robolectric tests of which fragment MainActivity opens on: the login fragment, with a usable
 * mail hint, when no session is stored, and the home fragment after a login has run and been
 * finished. show draws the window's decor view into a bitmap, saves it as screen.png next to
 * screen.txt in target/start, and prints the visible texts that collectTexts gathers by walking
 * the view tree.
 */
package com.rallerix.doktergratis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerix.doktergratis.tools.H;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Start: the README's start command runs startsOnLoginWithoutSession and shows its screen
 * (target/start/screen.png and screen.txt).
 */
public class StartTest extends AppTest {

    @Test
    public void startsOnLoginWithoutSession() throws Exception {
        MainActivity ma = start();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("fragLogin"));
        assertTrue(shown(ma, R.id.et_field_mail));
        String hint = ((TextView) ma.findViewById(R.id.et_field_mail)).getHint().toString();
        // The hint is passed as the failure message, so a failing run shows the hint it actually
        // found.
        assertTrue(hint, !hint.isEmpty() && !hint.equals("empty"));
        show(ma);
    }

    @Test
    public void startsOnHomeWithStoredSession() {
        login(MAIL, PASS).finish();
        assertTrue(!H.getPref(RuntimeEnvironment.getApplication(), "token_uuid").equals("err"));
        MainActivity ma = start();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("FragHome"));
    }

    /** Writes what is on screen: a PNG of the window and its visible texts. */
    static void show(MainActivity ma) throws Exception {
        View root = ma.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // when show is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.println("On screen (target/start/screen.png):\n" + texts);
    }

    static void collectTexts(View v, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped before its children are visited.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The text wins over the hint. An empty field with no hint yields "" + null, which is
            // "null", and the next line drops it.
            String s = t.getText().length() > 0 ? t.getText().toString() : "" + t.getHint();
            if (!s.isEmpty() && !s.equals("null")) texts.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the lines of screen.txt follow the view tree rather
            // than their position on screen.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
