/*
 * End-to-end tests that drive the app through AppDriver against the services from
 * StandIns.start(). Each test logs in as the seeded user and waits for the device list. After each
 * test, Stripe's answer is reset to unpaid and the services are stopped, so a paid answer never
 * carries over. The tests cover downloading a cloud video to MP4, deleting every video, the plan
 * screens and a card payment, and the bank card calls made from TestPayActivity. Each step that
 * loads asynchronously is followed by a timed wait, with the screen text as the failure message.
 */
package com.qkeeper.cloudvideo;

import android.widget.ImageView;
import android.widget.ListView;

import com.belvenix.transaction.SERVICE_PERIOD;
import com.belvenix.transaction.USAGE;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.pay.TestPayActivity;
import com.melsatra.application.NVAppConfig;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.qkeeper.AppDriver;
import com.qkeeper.R;
import com.qkeeper.StandIns;
import com.stripe.android.Stripe;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** dora's door bells in the seed: Porch Bell (trial, two cloud videos), Back Bell (plan), Side Bell (none) */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoJobsTest {
    /**
     * Holds the started services; the tests read recorded bank card calls and transactions from
     * s.cloud.
     */
    StandIns  s;
    AppDriver app = new AppDriver();

    @Before
    public void login() throws Exception {
        s = StandIns.start();
        // Fields and buttons are found by view id name; seeing "Side Bell" shows that the device
        // list has loaded after login.
        app.start(AccountActivity.class, null).type("login_username_et", "dora").type("login_password_et", "dora123").click("login_btn");
        assertTrue(app.screen(), app.waitFor("Side Bell", 5000));
    }

    @After
    public void stop() throws Exception {
        Stripe.answerPaid(false);
        s.stop();
    }

    /**
     * Opens a device by its label, presses its cloud video button and waits up to 5 s for the
     * expected notice.
     */
    void cloudButton(String device, String shows) {
        app.click(device).click("ocam_cloud_video_button_id");
        assertTrue(app.screen(), app.waitFor(shows, 5000));
    }

    /**
     * Porch Bell is on a trial, so Continue must pass the trial notice before the list appears.
     */
    void openVideoList() {
        cloudButton("Porch Bell", "5 days of the free trial left");
        app.click("Continue");
        assertTrue(app.screen(), app.waitFor("Door bell call video", 3000));
    }

    @Test
    public void aCloudVideoDownloadsToAnMp4MarkedDownloaded() throws Exception {
        openVideoList();
        // (?s) lets .* cross line breaks; the two rows must appear in this order with these
        // labels.
        assertTrue(app.screen().matches("(?s).*2026-12-10 08:05:00 Video\nMissed door bell call video\nDownload\n2026-12-10 09:30:00 Video\nDoor bell call video.*"));
        // Clicks the first download control found, the first row's.
        app.click("event_download_tv");
        File mp4 = new File(NVAppConfig.VIDEO_MP4_PATH + "501.mp4");
        // The first row's download view switches its drawable to cloud_scuess when the download
        // finishes; until polls up to 10 s.
        ImageView mark = (ImageView) ((ListView) app.find("scr_video_lv")).getChildAt(0).findViewById(R.id.event_download_tv);
        app.until(() -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.cloud_scuess, 10000);
        assertEquals(R.drawable.cloud_scuess, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The jcodec demuxer reads the written file: 3 video frames and one audio track.
        MP4Demuxer mp4Demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        assertEquals(3, mp4Demuxer.getVideoTracks().get(0).getMeta().getTotalFrames());
        assertEquals(1, mp4Demuxer.getAudioTracks().size());
        // Only the clicked video is downloaded.
        assertFalse(new File(NVAppConfig.VIDEO_MP4_PATH + "502.mp4").exists());
    }

    @Test
    public void editSelectAllDeleteEmptiesTheList() throws Exception {
        openVideoList();
        app.click("Edit").click("Select all").click("Delete");
        assertTrue(app.screen(), app.waitFor("No cloud videos", 3000));
        // The server's list for device 1901 is also empty, so the delete reached the server.
        assertTrue(NVRestFactory.getRestClient().getCloudVideos(1901).isEmpty());
    }

    @Test
    public void planScreensAndPaymentLeaveThePlanAlone() throws Exception {
        // Back Bell only shows its plan notice; both back buttons return to the device list.
        cloudButton("Back Bell", "5 days of the plan left");
        app.click("navbar_back_button_tv").click("ocam_back_id");
        cloudButton("Side Bell", "This camera has no cloud recording plan. Do you want to buy one?");
        // Before answerPaid(true) the card is declined, and no bank card call reaches the cloud.
        app.click("Buy").type("scr_card_number_et", "4242424242424242").type("scr_card_month_et", "12")
            .type("scr_card_year_et", "2030").type("scr_card_cvc_et", "123").click("scr_pay_btn");
        assertTrue(app.screen(), app.waitFor("Not paid: Your card was declined.", 3000));
        assertTrue(s.cloud.getBankCardCalls().isEmpty());
        Stripe.answerPaid(true);
        // After answerPaid(true) the yearly plan is paid, recording a bind followed by a 20.0
        // transaction.
        app.click("Yearly: 20").click("scr_pay_btn");
        assertTrue(app.screen(), app.waitFor("Paid", 3000));
        assertEquals(Arrays.asList("bind dora 4242424242424242", "transaction dora 4242424242424242 20.0"), s.cloud.getBankCardCalls());
        NVRestAPICreateTransactionRequest t = s.cloud.getTransactions().get(0);
        // The transaction names Side Bell's device 1903, a yearly period and cloud recording.
        assertEquals(Arrays.asList(1903L, SERVICE_PERIOD.YEARLY, USAGE.CLOUD_RECORDING), Arrays.asList(t.deviceID, t.period, t.usage));
        NVServiceInfo info = NVRestFactory.getRestClient().getServiceInfo(1903);
        // Paying leaves the device's trial and service flags off.
        assertFalse(info.trialOn || info.serviceOn);
    }

    @Test
    public void testPayScreenRefusesItsExpiredCardAndReachesTheCloudsBankCardCalls() throws Exception {
        Stripe.answerPaid(true);
        app.start(TestPayActivity.class, null).click("bind_card"); // the screen's fixed card expired in 12/2017
        // The card is bound straight through the rest client, so the bank list has a card to show.
        NVRestFactory.getRestClient().bindBankCard(new NVRestAPICreateBankCardRequest("4242424242424242", "tok_1", "visa"));
        app.click("get_bank_list");
        assertTrue(app.screen(), app.waitFor("card:4242424242424242", 3000));
        // No "success" text, because bind_card was refused.
        assertFalse(app.screen(), app.screen().contains("success"));
        app.click("make_transaction_without_token");
        // Waits for the transaction call, then for the unbind, so the three calls are checked in
        // the order they were made.
        app.until(() -> s.cloud.getBankCardCalls().size() >= 2, 3000);
        app.click("unbind_card");
        app.until(() -> s.cloud.getBankCardCalls().size() >= 3, 3000);
        assertEquals(Arrays.asList("bind dora 4242424242424242", "transaction dora 4242424242424242 2.0", "unbind dora 4242424242424242"),
            s.cloud.getBankCardCalls());
    }
}
