package com.taldavo.android.member.activity.engagement;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The video visit, from VideoEngagementActivity as a zero-cost visit opens it. The provider's side is
 * driven through the server replacement's controls; the status polls that the activity's timer makes
 * every 30 seconds are made here by posting the timer's message.
 */
public class VideoEngagementActivityTest extends AppTest {

    private String engagementId;

    private VideoEngagementActivity video() throws InterruptedException {
        StartVisitActivityTest.intake(1, "Finn Berg");
        engagementId = server.visits.lastEngagement().getAsJsonObject("engagementId").get("encryptedId").getAsString();
        VideoEngagementActivity video = AppHost.openNext();
        String status = "/restws/mem/entities/vidyoEngagement/" + engagementId + "/engagementStatus/";
        for (int wait = 0; wait < 100 && server.calls(status).isEmpty(); wait++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        AppHost.settle();
        return video;
    }

    /** The next status poll of the activity's timer. */
    private static void poll() {
        VideoEngagementActivity.message_handler.sendEmptyMessage(VideoEngagementActivity.GET_ENGAGEMENT_STATUS);
        AppHost.settle();
    }

    private JsonObject engagement() {
        return server.video.engagement(engagementId);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void waitingRoomShowsWhoIsAheadAndCancelNeedsASecondTap() throws InterruptedException {
        VideoEngagementActivity video = video();
        server.video.waiting(engagementId, 2, 15);
        poll();
        assertEquals("2 patients are ahead of you to see Finn Berg, Dermatology.", text(video, R.id.message));
        video.findViewById(R.id.button_cancel).performClick();
        AppHost.settle();
        assertEquals(app().getString(R.string.confirm_cancel), text(video, R.id.button_cancel));
        assertEquals("STARTED", engagement().get("status").getAsString());
        video.findViewById(R.id.button_cancel).performClick();
        AppHost.settle();
        assertEquals("CANCELLED", engagement().get("status").getAsString());
        assertTrue(video.isFinishing());
    }

    /** The provider joins; the client signs in, joins the room and the conference starts. */
    private VideoEngagementActivity joined() throws InterruptedException {
        VideoEngagementActivity video = video();
        server.video.providerJoins(engagementId);
        poll();
        AppHost.advance(Duration.ofSeconds(2));
        return video;
    }

    @Test
    public void providerJoinsAndTheMemberIsConnected() throws InterruptedException {
        VideoEngagementActivity video = joined();
        assertEquals(2, server.calls("/v1_1/VidyoPortalUserService/").size());
        assertTrue(engagement().has("joinedRoom"));
        assertTrue(engagement().get("memberConnected").getAsBoolean());
        assertTrue(video.findViewById(R.id.button_end).isEnabled());
    }

    @Test
    public void memberEndsAndGetsTheWrapUp() throws InterruptedException {
        VideoEngagementActivity video = joined();
        video.findViewById(R.id.button_end).performClick();
        AppHost.settle();
        clickOk(dialog(video, "end_engagement"));
        AppHost.advance(Duration.ofSeconds(2));
        assertEquals("member_end", engagement().get("endReason").getAsString());
        assertEquals(WrapUpActivity.class.getName(), nextScreen());
    }
}
