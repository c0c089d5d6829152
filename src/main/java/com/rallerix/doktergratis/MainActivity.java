/*
 * Acts as the app's central screen. onCreate builds the toolbar, the image loader options and the
 * app-index entry, and onPostResume calls bootstrap, which picks home or login from the cached
 * response's token_valid. The options menu is rebuilt from the login state and the cms_hooks map
 * each time it is prepared, and onOptionsItemSelected dispatches on the numeric item ids set
 * there. On resume the push token is written under fcm_tokens and the user's status under
 * user_status, both keyed by the user id, and the status is removed on stop. Image picker and
 * camera requests return through onActivityResult, which resizes, JPEG-compresses and uploads the
 * image to storage.
 */
package com.rallerix.doktergratis;

import android.app.ProgressDialog;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.rallerix.doktergratis.models.H2iArticleCateg;
import com.rallerix.doktergratis.models.H2iChat;
import com.rallerix.doktergratis.models.H2iHookBody;
import com.rallerix.doktergratis.models.PracticeField;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.FireHelper;
import com.rallerix.doktergratis.tools.H;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Main activity: hosts the app's fragments, the options menu,
 * the online status publishing and the image pick/upload flow.
 */
public class MainActivity extends BaseActivity  {
    /**
     * Shared by showDialog and dismissDialog; showDialog replaces it with a new instance on each
     * call, so dismissDialog only closes the latest one.
     */
    public ProgressDialog pd;

    public FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Root storage reference: avatars are written under <id_user>/avatar.jpg and chat images under
     * attachments/<chat id>/ below it.
     */
    public StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com");

    public DisplayImageOptions displayImageOptions;
    public FloatingActionButton fab_startChat;
    public ImageLoader imageLoader;

    /**
     * Set in onCreate; publishOnlineStatus writes and publishOfflineStatus removes the child named
     * by the user's id.
     */
    DatabaseReference userStatusRef;
    /**
     * Parent node for per-user push tokens, written by publishFcmToken.
     */
    DatabaseReference fcm_token_ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pd = new ProgressDialog(this);
        // Installed before super.onCreate, because an inflater's factory can be set only once and
        // must be in place before any view is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (CustomApp) getApplicationContext();
        app.setCurrentActivity(this);

        userStatusRef = fireBdd.getReference("user_status/");
        fcm_token_ref = fireBdd.getReference("fcm_tokens/");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The bar stays hidden; homeContainerInit only enables its home button and clears the
        // title.
        actionBar.hide();


        imageLoader = ImageLoader.getInstance();

        // Image display options
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder) // resource or drawable
                .showImageOnFail(R.drawable.placeholder) // resource or drawable
                .showImageOnLoading(R.drawable.placeholder) // resource or drawable
                .displayer(new FadeInBitmapDisplayer(500))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // One app-index document entry, rebuilt and pushed to FirebaseAppIndex each time the
        // activity is created.
        Indexable noteToIndex = Indexables.noteDigitalDocumentBuilder()
                .setUrl("http://www.app.example")
                .setName("DoctorGratis")
                .setText("Ask your health question to online connected doctors.")
                .setImage("http://www.app.example/images/avatar.jpg")
                .build();

        FirebaseAppIndex.getInstance().update(noteToIndex);
    }

    /**
     * Called from onPostResume, so it runs again on every resume. It reloads the CMS hooks and
     * chat topics, then refreshes rr and goes home when token_valid is above 0, otherwise to
     * login.
     */
    public void bootstrap(){
        H.le("stopwatch01 ma.1", stopwatch + " 000");

        H.le("initCmsHooks()", "Called in mainactivity");
        initCmsHooks();
        initChatTopics();

        rr = RResponse.getInstance(this);
        if (rr.token_valid > 0) {
            H.le("MainActivity:onCreate", "--------------gotoHome now---------------------");
            gotoHome();
        } else {
            gotoLogin();
        }
    }

    public void homeContainerInit() {
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle("");
    }

    /**
     * Parses the JSON list cached under the PracticeFieldAll preference on every call; nothing is
     * kept in memory between calls.
     */
    public List<PracticeField> getAllService() {
        Gson g = new Gson();
        String json = H.getPref(this, "PracticeFieldAll");
        Type listType = new TypeToken<List<PracticeField>>() {
        }.getType();
        return g.fromJson(json, listType);
    }

    /**
     * Parses the topics preference as JSON; getAsJsonArray throws if the stored value is not a
     * JSON array.
     */
    public JsonArray getAllServiceType(){
        String json = H.getPref(this, "topics");
        JsonParser parser = new JsonParser();
        JsonArray gsonArr = parser.parse(json).getAsJsonArray();
        return gsonArr;
    }

    /**
     * Linear scan that keeps the last match, so if ids repeat, the later entry's English name
     * wins. With no match it returns "notfound", and with an empty list it returns "err".
     */
    public String getServiceNameById(String id_practice_field) {
        List<PracticeField> a = getAllService();
        String answer = "notfound";
        if (a.size() > 0) {
            for (PracticeField aa : a) {
                if (aa.id_practice_field.equals(id_practice_field)) {
                    answer = aa.field_name_en;
                }
            }
        } else {
            answer = "err";
        }
        return answer;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Needed because this runs each time the menu is about to be shown; without the clear,
        // items would pile up on every call.
        menu.clear();
        H.le("onPrepareOptionsMenu", "-------------------------------------------");

        // Item ids 10, 20, 30, 40, 50, 60, 70 and 80 are the values that onOptionsItemSelected
        // dispatches on.
        SubMenu subMenu = menu.addSubMenu(0, 0, 0, "Main");
        // One always-visible ellipsis entry; every action sits inside its submenu.
        subMenu.getItem().setIcon(getIcon(FontAwesome.Icon.faw_ellipsis_v, "#000000"));
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        // Which entries appear depends only on whether the cached response holds a user.
        if(rr.user == null){
            subMenu.add(0, 10, 0, "Login").setIcon(getIcon(FontAwesome.Icon.faw_sign_in, H.colorRessourceToString(this, R.color.brand_blue)));
        }else{
            subMenu.add(0, 20, 0, "Sign Out").setIcon(getIcon(FontAwesome.Icon.faw_sign_out, H.colorRessourceToString(this, R.color.brand_blue)));
            subMenu.add(0, 30, 0, "Settings").setIcon(getIcon(FontAwesome.Icon.faw_cog, H.colorRessourceToString(this, R.color.brand_blue)));
            subMenu.add(0, 60, 0, "Archive").setIcon(getIcon(FontAwesome.Icon.faw_comment, H.colorRessourceToString(this, R.color.brand_blue)));
            subMenu.add(0, 70, 0, "Change password").setIcon(getIcon(FontAwesome.Icon.faw_lock, H.colorRessourceToString(this, R.color.brand_blue)));
            subMenu.add(0, 80, 0, "Forum").setIcon(getIcon(FontAwesome.Icon.faw_comments, H.colorRessourceToString(this, R.color.brand_blue)));
        }

        // Reloaded here so the hook entries match the latest CMS data.
        initCmsHooks();

        if(cms_hooks != null){
            Iterator<Map.Entry<String, H2iHookBody>> iterator = cms_hooks.entrySet().iterator();
            while (iterator.hasNext()) {

                // A key that does not parse as an integer throws NumberFormatException, which the
                // empty catch swallows, so only numeric keys get a menu entry.
                try {
                    Map.Entry<String, H2iHookBody> set = iterator.next();
                    // the hook key is used as the menu group id
                    int val = Integer.valueOf(set.getKey());
                    // Every hook entry shares item id 50 and order 3, so only the group id tells
                    // them apart. For example, key "12" becomes group 12.
                    subMenu.add(val, 50, 3, getHookValue(set.getKey())).setIcon(getIcon(FontAwesome.Icon.faw_info_circle, H.colorRessourceToString(this, R.color.brand_blue)));
                }catch(Exception e){

                }
            }
        }
        // Uses the same order value 3 as the hook entries.
        subMenu.add(0, 40, 3, "Feedback").setIcon(getIcon(FontAwesome.Icon.faw_comment_o, H.colorRessourceToString(this, R.color.brand_blue)));


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        H.le("onOptionsItemSelected---------", item.getItemId() + " < item id");
        // Refreshed so the language chosen for a CMS URL follows the current login state.
        rr = RResponse.getInstance(this);
        // Separate ifs rather than else-if; the ids are distinct, so at most one branch runs, and
        // the call always ends in super.
        if(item.getItemId() == 20){
            logout();
        }

        if(item.getItemId() == 30){
            gotoProfile();
        }

        if(item.getItemId() == 60){
            gotoChatArchive();
        }

        if(item.getItemId() == 70){
            gotoPassEdit();
        }

        if(item.getItemId() == 10){
            gotoLogin();
        }

        if(item.getItemId() == 80){
            gotoForum();
        }

        if(item.getItemId() == android.R.id.home){
            gotoHome();
        }

        if(item.getItemId() == 40){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://feedback.example/ideas/new"));
            startActivity(i);

            sendGAAction("Home", "Open", "Feedback", "");
        }

        // The group id carries the hook key. For example, group 12 opens
        // .../site/cms/id/12/lang/<interface_lang>; logged out, the language the texts use.
        if(item.getItemId() == 50){
            String url = ServerParameters.MAG_ADDRESS + "/site/cms/id/" + item.getGroupId() + "/lang/" + (rr.user != null ? rr.user.interface_lang : textLang());
            // The article opens in a dialog fragment over the current screen, not in a new
            // activity.
            FragModalArticle d = new FragModalArticle();
            d.url = url;
            d.setShowsDialog(true);
            d.show(getSupportFragmentManager(), "FragModalAlert");
            H.le("clic on cms goto:", url);

            sendGAAction("Home", "Open", "CMS", String.valueOf(item.getGroupId()));
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds a 16dp FontAwesome drawable; color must be a string Color.parseColor accepts, such as
     * "#000000", or it throws IllegalArgumentException.
     */
    public Drawable getIcon(FontAwesome.Icon ic, String color){
        Drawable drawable = new IconicsDrawable(this).icon(ic).color(Color.parseColor(color)).sizeDp(16);
        return  drawable;
    }

    /**
     * Does nothing when logged out; otherwise deletes the user's whole status node.
     */
    public void publishOfflineStatus() {
        if(rr.user != null){
            userStatusRef.child(rr.user.id_user).removeValue();
        }


    }

    /**
     * Writes {ts, page} under the user id, replacing any earlier status. onResume passes this
     * activity, so page becomes "MainActivity". Returns at once when logged out.
     */
    public void publishOnlineStatus(Object object) {

        H.le("publishOnlineStatus1", "Start");
        if(rr.user == null){
            return;
        }
        Map onlineStatus  = new HashMap();

        // The database server fills in this placeholder, so the time does not depend on the device
        // clock.
        onlineStatus.put("ts", ServerValue.TIMESTAMP);
        onlineStatus.put("page", object.getClass().getSimpleName());

        userStatusRef.child(rr.user.id_user).setValue(onlineStatus);
        H.le("publishOnlineStatus2", "Start");
    }

    /**
     * Copies the token that MyFirebaseInstanceIDService saved under fc_token to
     * fcm_tokens/<id_user>; skipped when logged out.
     */
    public void publishFcmToken() {
        if(rr.user == null){
            return;
        }

        fcm_token_ref.child(rr.user.id_user).setValue(H.getPref(getApplicationContext(), "fc_token"));
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each call builds a new non-cancelable dialog, so back does not close it; it stays up until
     * dismissDialog runs.
     */
    public void showDialog(String message) {
        pd = new ProgressDialog(this);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * Does nothing when no dialog is showing.
     */
    public void dismissDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

    }

    /**
     * Behavior follows the currentFragment preference. Chat list, article list, forum and profile
     * go home, register goes to login, and home asks before leaving. Any other value does nothing,
     * and super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        H.le("Eeee", "onBackPressed" + H.getPref(this, "currentFragment"));

        if(H.getPref(this, "currentFragment").equals("FragChatList")){
            gotoHome();
            return;
        }

        if(H.getPref(this, "currentFragment").equals("FragMagArticleList") || H.getPref(this, "currentFragment").equals("FragForumHome")){
            gotoHome();
            return;
        }

        if(H.getPref(this, "currentFragment").equals("FragRegister")){
            gotoLogin();
            return;
        }

        if(H.getPref(this, "currentFragment").equals("FragHome")){
            AlertDialog.Builder leaveDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            leaveDialog.setIcon(getResources().getDrawable(R.drawable.ic_menu_exit));
            leaveDialog.setTitle(txt("home-dialog-prompt-leave-title"));
            leaveDialog.setMessage(txt("home-dialog-prompt-leave-body"));

            leaveDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            // Brings the launcher's home screen forward in a new task, then
                            // finishes this activity.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
            // NO has a null listener, so it only closes the dialog.
            leaveDialog.setNegativeButton("NO", null).show();
        }

        if(H.getPref(this, "currentFragment").equals("FragProfile")){
            gotoHome();
        }

    }

    @Override
    protected void onResume() {
        H.le("onResume", "Mainactivity---------------------------!");



        // Token and status are published before super.onResume, on every resume.
        publishFcmToken();
        publishOnlineStatus(this);
        super.onResume();
    }

    @Override
    public void onStop() {
        // The status node is removed when the activity stops and is written again on the next
        // resume.
        publishOfflineStatus();
        super.onStop();
    }

    /**
     * Keeps the last category whose categ_id matches. With no match, it returns categ_name of a
     * newly constructed H2iArticleCateg.
     */
    public String getMagazineCategById(String id) {
        H2iArticleCateg a = new H2iArticleCateg();
        for (int i = 0; i < rr.mag_categs.size(); i++) {
            if (rr.mag_categs.get(i).categ_id.equals(id)) {
                a = rr.mag_categs.get(i);
            }
        }
        if (a != null) {
            return a.categ_name;
        } else {
            return null;
        }
    }





    /**
     * Image picker with request code 200, which onActivityResult handles as a chat attachment; the
     * upload path is built from the currentChatId preference, not from this extra.
     */
    public void choseFileForResultInChat(H2iChat h2iChat) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        intent.putExtra("current_chat_id" , h2iChat.id_chat);
        startActivityForResult(Intent.createChooser(intent , "Select Picture"),200);
    }

    /**
     * Same picker with request code 100, handled as an avatar upload.
     */
    public void choseFileForResult() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent , "Select Picture"),100);
    }

    /**
     * Without a camera feature it shows a toast and starts nothing; code 200 routes the result to
     * the attachment upload.
     */
    public void startCameraForResultInChat(H2iChat h2iChat) {
        boolean has_camera = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if(has_camera) {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, "file_uri");
            takePictureIntent.putExtra("current_chat_id" , h2iChat.id_chat);
            startActivityForResult(takePictureIntent, 200);

        }else{
            Toast.makeText(getApplication(), "Camera not supported", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Camera version of the avatar flow, using request code 100.
     */
    public void startCameraForResult() {
        boolean has_camera = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if(has_camera) {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, "file_uri");
            startActivityForResult(takePictureIntent, 100);

        }else{
            Toast.makeText(getApplication(), "Camera not supported", Toast.LENGTH_LONG).show();
        }
    }


    // Handle the picked image: 100 uploads the avatar, 200 uploads a chat attachment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        H.le("File RECEIVED HERE", "yo " + requestCode);

        // Only a RESULT_OK result is acted on; a canceled pick or capture is ignored.
        if(requestCode == 100 && resultCode == RESULT_OK){
            try {
                Bitmap photo_bit = H.getBitmapFromUri(this, data);


                if (photo_bit != null) {
                    photo_bit = H.getResizedBitmap(photo_bit, 1000, 1000);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compress image to lower quality scale 1 - 100
                    photo_bit.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] image_data = stream.toByteArray();

                    // Fixed file name, so each new avatar overwrites the previous one at the same
                    // path.
                    StorageReference filePath = storageRef.child(rr.user.id_user + "/avatar.jpg"); // avatar
                    FireHelper.uploadFile(this, filePath, image_data);
                }

            }catch (Exception e){
                e.printStackTrace();
                showToast("APP HAS FREEZED, REPORT SENT REQUEST CODE 100");
            }
        }


        if(requestCode == 200 && resultCode == RESULT_OK){
            try {
                H.le("get extra", H.getPref(this, "currentChatId") + "<<");


                Gson g = new Gson();
                H.le("get extra 2", g.toJson(data.getData()));



                Bitmap photo_bit = H.getBitmapFromUri(this, data);
                    if (photo_bit != null) {
                    photo_bit = H.getResizedBitmap(photo_bit, 1000, 1000);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compress image to lower quality scale 1 - 100
                    photo_bit.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] image_data = stream.toByteArray();

                    // A random UUID names each attachment, giving every upload its own path; the
                    // same name is passed to uploadAttachment.
                    String uid_file_name = UUID.randomUUID().toString();

                    // The chat folder comes from the currentChatId preference.
                    StorageReference filePath = storageRef.child("attachments/" + H.getPref(this, "currentChatId") + "/" + uid_file_name + ".jpg"); // attachment
                    FireHelper.uploadAttachment(this, filePath, image_data, uid_file_name);

                }else{
                    showToast("H.getBitmapFromUri(this, data) is null line 374");

                    gotoChat();
                }

            }catch (Exception e){
                e.printStackTrace();
                showToast("APP HAS FREEZED, REPORT SENT REQUEST CODE 200");
            }
        }  }


    public void mixPanelTrack(String eventName){
    }

    /**
     * bootstrap runs after every resume, so the hook reload and the home-or-login choice repeat
     * each time the activity returns to the foreground.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        H.le("onPostResume", "-----------------------------------");
        bootstrap();
    }

}
