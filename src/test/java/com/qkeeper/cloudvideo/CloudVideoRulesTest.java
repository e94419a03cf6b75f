/*
 * Robolectric tests of which plan screen opens for a device's service info, and of
 * NVCloudVideoManager's transaction, delete and download results. planScreen hands
 * RequestVideoListDialog.serviceTipsStart a service info and reports either the started activity's
 * short name with its "mode" extra, or "buy dialog" after dismissing the dialog. The other tests
 * start the services, log in through the rest client, then check recorded server calls or answers
 * collected from callbacks. waitUntil idles the main looper between checks, because those answers
 * arrive on it.
 */
package com.qkeeper.cloudvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.melsatra.activity.pay.TestPayActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.db.PayDataBase;
import com.melsatra.manager.NVCloudVideoManager;
import com.melsatra.misc.RequestVideoListDialog;
import com.qkeeper.AppDriver;
import com.qkeeper.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudVideoRulesTest {
    StandIns s;
    /**
     * Serves as the context and as the launcher whose started intents planScreen reads.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void stop() throws Exception {
        // planScreenFollowsTheServiceInfo starts no services, so s can be null here.
        if (s != null) s.stop();
    }

    /**
     * Up to 100 rounds of idling the main looper and sleeping 30 ms, about 3 s; the final assert
     * fails the test on timeout.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertTrue(done.call());
    }

    /** the screen serviceTipsStart opens for the device's service info: "Class mode", or "buy dialog" */
    String planScreen(long deviceID, boolean trialOn, long trialExpire, boolean serviceOn, long serviceExpire) {
        // Only deviceID is set, since the "don't show again" choice is keyed by user and device.
        NVDeviceNode node = new NVDeviceNode();
        node.deviceID = deviceID;
        NVServiceInfo info = new NVServiceInfo();
        info.trialOn = trialOn;
        info.trialExpire = trialExpire;
        info.serviceOn = serviceOn;
        info.serviceExpire = serviceExpire;
        new RequestVideoListDialog(activity, node).serviceTipsStart(info);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // replaceFirst strips the package, so ".pay.CardInfoActivity" becomes "CardInfoActivity";
        // a missing mode extra reads as 0.
        if (next != null) return next.getComponent().getShortClassName().replaceFirst(".*\\.", "") + " " + next.getIntExtra("mode", 0);
        // With no activity started, the latest dialog must be showing; dismissing it leaves the
        // next call a clean screen.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.dismiss();
        return "buy dialog";
    }

    @Test
    public void planScreenFollowsTheServiceInfo() throws Exception {
        // Trial expiry 5 gives mode 1 even with the service on; expiry 1 gives mode 2 and 0 the
        // list. With only the service, 7 gives mode 3, 1 gives mode 4 and 8 the list; with both
        // off the buy dialog shows.
        assertEquals("CardInfoActivity 1", planScreen(77, true, 5, true, 30));
        assertEquals("CardInfoActivity 2", planScreen(77, true, 1, false, 0));
        assertEquals("VideoListActivity 0", planScreen(77, true, 0, false, 0));
        assertEquals("PayDayInfoActivity 3", planScreen(77, false, 0, true, 7));
        assertEquals("PayDayInfoActivity 4", planScreen(77, false, 0, true, 1));
        assertEquals("VideoListActivity 0", planScreen(77, false, 0, true, 8));
        assertEquals("buy dialog", planScreen(77, false, 3, false, 3));
        // "don't show again" is kept per user and device
        PayDataBase.getInstanc(activity).setNoShow(NetViewApp.getUid(), 77, PayDataBase.NO_SHOW_TRIAL);
        // After NO_SHOW_TRIAL for device 77 its trial notice is skipped, its service notice still
        // shows, and device 78 still gets its trial notice.
        assertEquals("VideoListActivity 0", planScreen(77, true, 5, false, 0));
        assertEquals("PayDayInfoActivity 3", planScreen(77, false, 0, true, 5));
        assertEquals("CardInfoActivity 1", planScreen(78, true, 5, false, 0));
        PayDataBase.getInstanc(activity).setNoShow(NetViewApp.getUid(), 77, PayDataBase.NO_SHOW_SERVICE);
        // NO_SHOW_SERVICE also skips the service's mode 4 notice.
        assertEquals("VideoListActivity 0", planScreen(77, false, 0, true, 1));
        // the buy dialog's Buy opens the plans
        planScreen(77, false, 0, false, 0);
        // The dialog was dismissed inside planScreen, so it is shown again before its Buy button
        // is clicked.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.show();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's start is processed on the main looper before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.melsatra.activity.pay.PaySelectionActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTransactionWithoutATokenNeedsABoundCardAndALogin() throws Exception {
        s = StandIns.start();
        NVRestFactory.getRestClient().login("dora", "dora123");
        AppDriver app = new AppDriver().start(TestPayActivity.class, null);
        app.click("make_transaction_without_token");
        // With no bound card, the request reaches bankcard/transaction but no transaction is
        // recorded.
        waitUntil(() -> s.cloud.getCalls().contains("bankcard/transaction"));
        assertTrue(s.cloud.getTransactions().isEmpty());
        NVRestFactory.getRestClient().bindBankCard(new NVRestAPICreateBankCardRequest("4242424242424242", "tok_1", "visa"));
        app.click("make_transaction_without_token_year");
        waitUntil(() -> s.cloud.getTransactions().size() == 1);
        NVRestAPICreateTransactionRequest t = s.cloud.getTransactions().get(0);
        // The recorded transaction has the bound card, an empty token and an amount of 20.
        assertEquals("4242424242424242 '' 20", t.cardNumber + " '" + t.token + "' " + (int) t.amount);
        // Without a stored credential, the same request is refused with CREDENTIAL_INVALID and the
        // server keeps one transaction.
        NVRestFactory.getKeyManager().wipeAll();
        try {
            NVRestFactory.getRestClient().makeBankCardTransaction(t);
            fail();
        } catch (NVAPIException e) {
            assertEquals(NVRestAPIReturnErrorCode.CREDENTIAL_INVALID, e.getReturnErrorCode());
        }
        assertEquals(1, s.cloud.getTransactions().size());
    }

    @Test
    public void theListAfterADeleteAndAFailedDelete() throws Exception {
        s = StandIns.start();
        NVRestFactory.getRestClient().login("dora", "dora123");
        // Collects callback results in arrival order: the service info, the list after the delete,
        // then an error code.
        final List<Object> answers = new ArrayList<Object>();
        NVCloudVideoManager.onRequstCallBack cb = new NVCloudVideoManager.onRequstCallBack() {
            public void onUIStart() {
            }

            public void onUIGetListScuess(NVServiceInfo info) {
                answers.add(info);
            }

            public void onUIDeleteScuess(Object list) {
                answers.add(list);
            }

            public void onUIError(NVAPIException e) {
                answers.add(e.getReturnErrorCode());
            }
        };
        AmazonClientManager cm = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(activity));
        // reset loads the list for device 1901 and reports once through onUIGetListScuess.
        NVCloudVideoManager m = new NVCloudVideoManager(cm, 1901, 5);
        m.setRequestCallBack(cb);
        m.reset();
        waitUntil(() -> answers.size() == 1);
        List<NVCloudVideoManager.NVClodVideoItem> items = m.getNVClodVideoItemList();
        assertEquals(2, items.size());
        // Deleting the first of two items reports the remaining list, which the manager also
        // keeps, and leaves 502 on the server.
        m.delete(items.subList(0, 1));
        waitUntil(() -> answers.size() == 2);
        assertEquals(Arrays.asList(items.get(1)), answers.get(1));
        assertEquals(Arrays.asList(items.get(1)), m.getNVClodVideoItemList());
        assertEquals(502, NVRestFactory.getRestClient().getCloudVideos(1901).get(0).eventID);
        // a refused delete keeps the list
        NVCloudVideoManager other = new NVCloudVideoManager(cm, 1001, 1);
        other.setRequestCallBack(cb);
        other.delete(items.subList(1, 2));
        waitUntil(() -> answers.size() == 3);
        assertTrue(answers.get(2) instanceof NVRestAPIReturnErrorCode);
        assertEquals(1, NVRestFactory.getRestClient().getCloudVideos(1901).size());
    }

    @Test
    public void aVideoWhoseFilesAreMissingIsMarkedNoFile() throws Exception {
        s = StandIns.start();
        NVRestFactory.getRestClient().login("dora", "dora123");
        NVCloudVideoManager m = new NVCloudVideoManager(new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(activity)), 1901, 5);
        NVDeviceEventV2 e = NVRestFactory.getRestClient().getCloudVideos(1901).get(0);
        // missing is built with a key the server has no file for, and none with no keys at all.
        e.keys = new String[] {"1901000000000001/gone.nvt"};
        final NVCloudVideoManager.NVClodVideoItem missing = new NVCloudVideoManager.NVClodVideoItem(new NVCloudVideoManager.NVCloudVideo(e), m);
        e.keys = null;
        final NVCloudVideoManager.NVClodVideoItem none = new NVCloudVideoManager.NVClodVideoItem(new NVCloudVideoManager.NVCloudVideo(e), m);
        // Both downloads end in STATUS_NO_FILE, and no MP4 is left for missing.
        m.download(missing, null);
        m.download(none, null);
        waitUntil(() -> missing.getLoadStatus() == NVCloudVideoManager.STATUS_NO_FILE && none.getLoadStatus() == NVCloudVideoManager.STATUS_NO_FILE);
        assertFalse(new java.io.File(missing.getMp4Path()).exists());
    }
}
