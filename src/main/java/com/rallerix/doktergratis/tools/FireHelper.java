package com.rallerix.doktergratis.tools;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rallerix.doktergratis.FragChat;
import com.rallerix.doktergratis.FragHome;
import com.rallerix.doktergratis.MainActivity;

/**
 * Uploads picked images to Firebase Storage and hands their download URL to the screen that shows
 * them.
 */
public class FireHelper {

    /**
     * Stores the avatar, then shows it on home.
     */
    public static void uploadFile(final MainActivity ma, final StorageReference ref, byte[] data) {
        upload(ref, data, new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Fragment home = ma.getSupportFragmentManager().findFragmentByTag("FragHome");
                if (home != null) {
                    ((FragHome) home).setAvatar(uri.toString());
                }
            }
        });
    }

    /**
     * Stores a chat attachment, then sends it as an image message of the open chat.
     */
    public static void uploadAttachment(final MainActivity ma, final StorageReference ref, byte[] data, final String idMessage) {
        upload(ref, data, new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Fragment chat = ma.getSupportFragmentManager().findFragmentByTag("FragChat");
                if (chat != null) {
                    ((FragChat) chat).attemptSendAttachmentMessage(idMessage, uri.toString());
                }
            }
        });
    }

    private static void upload(final StorageReference ref, byte[] data, final OnSuccessListener<Uri> onUrl) {
        ref.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                ref.getDownloadUrl().addOnSuccessListener(onUrl);
            }
        });
    }
}
