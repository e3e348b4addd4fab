/*
 * Exercises secure messaging end to end: composing a message to a provider reached from the home
 * screen, attaching camera photos, reading inbox messages and their attachments, and replying or
 * forwarding. Each test logs in afresh and walks the screens through AppHost. It then reads the
 * messages the server holds as sent for the account through sent(). Screens that return a result
 * are opened from their started intent, so the test can hand the result back to the screen that
 * asked for it. For this, the photo helper leaves the compose screen in a field and the started
 * intent in a one-element array.
 */
package com.taldavo.android.member.activity.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.host.AppHost;
import com.taldavo.android.member.host.DeviceCamera;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Secure messages: writing to a provider, the inbox, reading a message and its attachment, reply and forward.
 */
public class MessagesTest extends AppTest {

    /**
     * Logs in as the seed member and opens the home screen the login leads to.
     */
    private ShowPracticeProvidersActivity home() {
        LoginActivityTest.logInToHome("jane.doe@example.com", "Secret#2024");
        return AppHost.openNext();
    }

    /**
     * Array of messages the server holds as sent by the seed account; tests read it by index and
     * by size.
     */
    private JsonArray sent() {
        return server.messages.sent(server.account("jane.doe@example.com"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, then settles, so a request or new screen the click starts has happened before the
     * caller looks.
     */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    /** The new-message screen from the details of Ann Lee. */
    private NewMessageActivity writeToAnnLee() {
        // Clicks the first practice, then scans its providers list for the row named Ann Lee.
        ShowPracticeProvidersActivity home = home();
        ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.practices)).getListView().performItemClick(null, 0, 0);
        AppHost.settle();
        ListView providers = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.providers)).getListView();
        for (int i = 0; i < providers.getCount(); i++) {
            // Each row view is built anew from the adapter; rows without the provider-name view
            // give null and are skipped.
            TextView name = (TextView) providers.getAdapter().getView(i, null, providers)
                    .findViewById(R.id.practice_providers_list_item_provider_name);
            if (name != null && name.getText().toString().equals("Ann Lee")) {
                // The list position is passed as both position and id.
                providers.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
        ShowProviderDetailActivity details = AppHost.openNext();
        // The details screen's message button opens the compose screen, which is returned.
        click(details, R.id.provider_details_btnMessage_button);
        return AppHost.openNext();
    }

    @Test
    public void messageToAProviderIsSentWithItsTopicAndNeedsOne() {
        NewMessageActivity message = writeToAnnLee();
        ((EditText) message.findViewById(R.id.subject)).setText("Refill");
        ((EditText) message.findViewById(R.id.message_content)).setText("May I get a refill?");
        // Sending with no topic chosen must show noTypeDialog and store nothing.
        click(message, R.id.btn_right);
        assertEquals(app().getString(R.string.readMessage_validationError_noType), message(dialog(message, "noTypeDialog")));
        assertEquals(0, sent().size());

        ((Spinner) message.findViewById(R.id.topictype_spinner)).setSelection(1);
        // Topic position 1 lets the send go through. The stored message carries the provider's
        // encrypted id, that topic's key and the subject.
        AppHost.settle();
        click(message, R.id.btn_right);
        JsonObject held = sent().get(0).getAsJsonObject();
        assertEquals("prov-enc-1", held.get("to").getAsString());
        assertEquals("topic.rx", held.get("topicTypeKey").getAsString());
        assertEquals("Refill", held.get("subject").getAsString());
        assertTrue(message.isFinishing());
    }

    /** A small picture, as the camera's JPEG. */
    private static byte[] picture(int size) {
        // Builds a size × size bitmap of one color and compresses it as JPEG at quality 100;
        // picture(40) decodes back to a 40-pixel-wide image, as the attach test checks.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(46, 125, 50));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    /** Takes a photo of the scene in TakePhotoActivity and uses it; returns the photo screen. */
    private TakePhotoActivity takePhoto(byte[] scene, Intent[] started) {
        // Sets the bytes the camera returns before the photo screen is opened, so taking a picture
        // yields exactly scene.
        DeviceCamera.pointAt(scene);
        NewMessageActivity message = writeToAnnLee();
        click(message, R.id.attach_photo);
        // Stored in started[0], which serves as an out parameter, so the caller can return the
        // photo screen's result to the compose screen.
        started[0] = AppHost.nextStartedScreen();
        TakePhotoActivity take = AppHost.open(started[0]);
        click(take, R.id.btn_take_pic);
        click(take, R.id.btn_use_pic);
        // Kept in a field because the helper already returns the photo screen.
        lastMessage = message;
        return take;
    }

    /**
     * Compose screen of the latest takePhoto call; null until takePhoto has run.
     */
    private NewMessageActivity lastMessage;

    @Test
    public void takenPhotoIsAttachedShownAndRemovable() {
        byte[] scene = picture(40);
        Intent[] started = new Intent[1];
        TakePhotoActivity take = takePhoto(scene, started);
        assertTrue(take.isFinishing());
        AppHost.returnResult(lastMessage, started[0], take);

        // With a photo attached, the attach button opens the edit screen instead of the camera,
        // showing the 40-pixel photo.
        click(lastMessage, R.id.attach_photo);
        Intent edit = AppHost.nextStartedScreen();
        EditPhotoActivity editPhoto = AppHost.open(edit);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) editPhoto.findViewById(R.id.photo1)).getDrawable();
        assertEquals(40, shown.getBitmap().getWidth());
        // btn_right on the edit screen is expected to remove the photo: once its result is
        // returned, attaching again must start the camera screen.
        click(editPhoto, R.id.btn_right);
        AppHost.returnResult(lastMessage, edit, editPhoto);

        click(lastMessage, R.id.attach_photo);
        started[0] = AppHost.nextStartedScreen();
        assertEquals(TakePhotoActivity.class.getName(), started[0].getComponent().getClassName());
        take = AppHost.open(started[0]);
        click(take, R.id.btn_take_pic);
        click(take, R.id.btn_use_pic);
        AppHost.returnResult(lastMessage, started[0], take);
        ((Spinner) lastMessage.findViewById(R.id.topictype_spinner)).setSelection(1);
        AppHost.settle();
        // The stored attachment must equal the camera scene byte for byte, so the JPEG is sent
        // exactly as taken.
        click(lastMessage, R.id.btn_right);
        String attachmentId = sent().get(0).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject()
                .get("encryptedId").getAsString();
        assertTrue(Arrays.equals(scene, server.messages.attachment(attachmentId)));
    }

    @Test
    public void photoOverTheAttachmentSizeIsRefused() {
        // 600 × 1024 = 614,400 bytes. The expected dialog text is formatted with 512 as the limit,
        // and the photo screen must stay open.
        byte[] big = new byte[600 * 1024];
        big[0] = (byte) 0xFF;
        TakePhotoActivity take = takePhoto(big, new Intent[1]);
        assertEquals(app().getString(R.string.attachment_max_size_exceeded, 512), message(dialog(take, "maxSizeError")));
        assertFalse(take.isFinishing());
    }

    /** Opens the inbox from the drawer and a message of it. */
    private ReadMessageActivity openFromInbox(int position) {
        // Drawer position 1 opens the inbox; the given position in its list opens that message.
        ListView drawer = (ListView) home().findViewById(R.id.menu_drawer_list);
        drawer.performItemClick(null, 1, 1);
        AppHost.settle();
        InboxActivity inbox = AppHost.openNext();
        ((ListView) inbox.findViewById(R.id.inbox_list)).performItemClick(null, position, position);
        AppHost.settle();
        return AppHost.openNext();
    }

    @Test
    public void messageFromTheInboxShowsAndDownloadsItsAttachment() {
        // Message 0's attachment downloads into the image view, and its pixel (0, 0) is compared
        // with a fixed expected color.
        ReadMessageActivity read = openFromInbox(0);
        assertEquals("Ann Lee", text(read, R.id.read_message_sender));
        assertEquals("Your test results", text(read, R.id.read_message_subject));
        click(read, R.id.read_message_download);
        BitmapDrawable attachment = (BitmapDrawable) ((ImageView) read.findViewById(R.id.read_message_attachment)).getDrawable();
        assertEquals(Color.rgb(224, 122, 31), attachment.getBitmap().getPixel(0, 0));
    }

    @Test
    public void unknownAttachmentIsNotFound() {
        // Message 1's download must show attachment_error with the not-found text.
        ReadMessageActivity read = openFromInbox(1);
        click(read, R.id.read_message_download);
        assertEquals(app().getString(R.string.readMessage_attachment_notFound), message(dialog(read, "attachment_error")));
    }

    @Test
    public void replyAndForwardQuoteTheMessageAndReturnTheRepliedId() {
        ReadMessageActivity read = openFromInbox(0);
        // Opened from its started intent so the reply's result can be handed back to the read
        // screen.
        click(read, R.id.read_message_reply);
        Intent started = AppHost.nextStartedScreen();
        NewMessageActivity reply = AppHost.open(started);
        assertEquals("Re: Your test results", text(reply, R.id.subject));
        assertTrue(text(reply, R.id.message_content).contains("Your results are normal."));
        // The test sets no topic or recipient before sending. The stored message names the source
        // by its encrypted id, msg-enc-1.
        click(reply, R.id.btn_right);
        JsonObject held = sent().get(0).getAsJsonObject();
        assertEquals("msg-enc-1", held.get("sourceMessageId").getAsString());
        assertEquals("Reply", held.get("actionType").getAsString());
        // The reply finishes with result code 12 and the plain id msg-1 in repliedMsgId; returning
        // that result must make the read screen finish too.
        assertEquals(12, org.robolectric.Shadows.shadowOf(reply).getResultCode());
        assertEquals("msg-1", org.robolectric.Shadows.shadowOf(reply).getResultIntent().getStringExtra("repliedMsgId"));
        AppHost.returnResult(read, started, reply);
        assertTrue(read.isFinishing());

        read = openFromInbox(0);
        click(read, R.id.read_message_forward);
        // openNext is enough here because no result is handed back from the forward.
        NewMessageActivity forward = AppHost.openNext();
        assertEquals("Fwd: Your test results", text(forward, R.id.subject));
        ((Spinner) forward.findViewById(R.id.contact_spinner)).setSelection(2);
        AppHost.settle();
        // Sends to the contact at spinner position 2; this becomes the second stored message,
        // after the reply.
        click(forward, R.id.btn_right);
        assertEquals("Forward", sent().get(1).getAsJsonObject().get("actionType").getAsString());
    }
}
