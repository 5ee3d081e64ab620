/*
 * Robolectric tests that launch AppActivity through the package's launch intent, then drive
 * TPlatformUtils' static entry points and check the intents, dialogs, web views and telephony
 * reads they produce, plus the JSON answers that NativeGameShadow captures. Each test starts from
 * an empty answer list and a fresh activity. Answers posted to the main looper only arrive after
 * idle(). The billing checks report through purchase-style answers whose error_code is 0 for yes
 * and 1 for no.
 */
package com.dalnelia.tplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.andgame.billing.AndgameBilling;
import com.dalnelia.tplatform.TPlatformUtils.ECardType;
import com.sdk.union.IAPChinaUnicomHelper;
import com.unicom.dcLoader.Utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the bridge, called as the native game calls it once the launcher activity runs. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * Built fresh by start for each test; TPlatformUtils also holds it as m_mainActivity once
	 * prepare has run.
	 */
	private AppActivity activity;

	@Before
	public void start() {
		// received is static, so answers left by an earlier test would otherwise satisfy
		// lastAnswer or break the isEmpty checks.
		NativeGameShadow.received.clear();
		// prepare keeps the first activity only, and each test starts its own.
		TPlatformUtils.m_mainActivity = null;
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Proves the manifest names AppActivity as the launcher, so the tests start the activity a
		// device would.
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs the lifecycle through onResume, so prepare, the Unicom init and the receiver
		// registration have all happened before any test body runs.
		activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
	}

	private static void idle() {
		// Posted tasks stay queued until this runs, as answersReachTheNativeGame shows by finding
		// no answer before calling it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject lastAnswer() throws Exception {
		// Parses the newest answer; with none received, get(-1) throws and the test fails.
		return new JSONObject(NativeGameShadow.received.get(NativeGameShadow.received.size() - 1));
	}

	private static void assertPurchaseAnswer(int errorCode) throws Exception {
		JSONObject answer = lastAnswer();
		assertEquals(102, answer.getInt("action"));
		assertEquals(errorCode, answer.getInt("error_code"));
	}

	private static void cacheProbe(boolean available) {
		// With the detected flag set, TPlatformUtils uses the cached availability instead of
		// probing, and under Robolectric a probe finds no card.
		ReflectionHelpers.setStaticField(TPlatformUtils.class, "sdcardAvailabilityDetected", true);
		ReflectionHelpers.setStaticField(TPlatformUtils.class, "sdcardAvailable", available);
	}

	@Test
	public void startHandsTheActivityOnAndHearsStorageBroadcasts() {
		assertSame(activity, TPlatformUtils.m_mainActivity);
		assertSame(activity, ReflectionHelpers.getStaticField(IAPChinaUnicomHelper.class, "s_context"));

		// Caching true first means a false result afterwards can only come from the broadcast
		// causing a fresh probe.
		cacheProbe(true);
		// Sent through the application so it passes the filter AppActivity registered; the file:
		// URI is what lets it match.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		idle();
		// The broadcast made it probe again, and /sdcard is not there under Robolectric.
		assertFalse(TPlatformUtils.isSDCardAvailable());
	}

	@Test
	public void answersReachTheNativeGame() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("action", 7);
		// A map answer is turned into JSON and posted, so nothing reaches the native side until
		// the looper runs.
		TPlatformUtils.onResponseToCpp(map);
		assertTrue(NativeGameShadow.received.isEmpty());
		idle();
		assertEquals(7, lastAnswer().getInt("action"));

		// A string answer is passed on unchanged; it lands at index 1 because the map answer took
		// index 0.
		TPlatformUtils.onResponseToCpp("{\"action\":8}");
		idle();
		assertEquals("{\"action\":8}", NativeGameShadow.received.get(1));
	}

	@Test
	public void storageFallsBackToInternalPathsWhenTheProbeFails() {
		// Nothing is cached here, so this probes for real and finds no card; every path then falls
		// back to internal storage with a trailing slash.
		assertFalse(TPlatformUtils.detectSDCardAvailability());
		assertEquals(activity.getCacheDir().getAbsolutePath() + "/", TPlatformUtils.getExternalCachePath());
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", TPlatformUtils.getExternalPath());
		// The storage path falls back to the files dir, not the cache dir.
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", TPlatformUtils.getExternalStoragePath());
	}

	@Test
	public void cachedProbeGivesExternalPathsUntilOnReceive() {
		cacheProbe(true);
		assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/", TPlatformUtils.getExternalCachePath());
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", TPlatformUtils.getExternalPath());
		// With the card available, the storage path is a backup folder under ice4game named after
		// the package plus Bak, and it exists as a directory once returned.
		String backup = TPlatformUtils.getExternalStoragePath();
		assertTrue(backup.endsWith("/ice4game/com.dalnelia.tplatformBak/"));
		assertTrue(new File(backup).isDirectory());

		// An unmount handed straight to onReceive leaves isSDCardAvailable false, even though the
		// cache said true a moment before.
		TPlatformUtils.getInstance().onReceive(activity, new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		assertFalse(TPlatformUtils.isSDCardAvailable());
	}

	@Test
	public void shareSendsTextOrImage() {
		// An empty image path gives a text-only share: plain text type and no stream extra.
		TPlatformUtils.shareMsg("hello", "");
		// getNextStartedActivity removes the intent it returns, so each call reads the intent of
		// the share just made.
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(text.hasExtra(Intent.EXTRA_STREAM));

		// A non-empty path is parsed as a Uri and sent as an image, with the text repeated as
		// sms_body and subject.
		TPlatformUtils.shareMsg("hello", "file:///pic.png");
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", image.getType());
		assertEquals(Uri.parse("file:///pic.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("hello", image.getStringExtra("sms_body"));
		assertEquals("hello", image.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void openUrlViewsThePageAndSwallowsFailures() {
		TPlatformUtils.openUrl("http://localhost/page");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost/page"), view.getData());

		// From here startActivity throws ActivityNotFoundException, because no activity resolves
		// the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		TPlatformUtils.openUrl("http://localhost/page");
		// openUrl catches that failure, so nothing is started and no exception reaches the test.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rateOpensTheMarketOrShowsTheEngineDialog() {
		TPlatformUtils.gotoRate("com.example.game");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), view.getData());
		// A successful market launch shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		TPlatformUtils.gotoRate("com.example.game");
		// When the market intent cannot start, this fixed message is shown through the engine
		// activity's showDialog instead.
		assertEquals("您没有安装手机助手，请检查设备！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void purchaseIsRefusedOrPaidThroughTheUnicomSdk() throws Exception {
		// Opened first so the test can check that the payment result dismisses it.
		TPlatformUtils.showProgressDialog();
		// Index "2" selects pay code 003; the stub answers unpaid, which reaches the game as error
		// code 1.
		TPlatformUtils.requestIAPPurchase("2", "2元按次", "order-1");
		idle();
		assertEquals("003", Utils.getInstances().getLastPayCode());
		assertPurchaseAnswer(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Utils.getInstances().setPaid(true);
		// The finally resets the stub's shared singleton to unpaid, so later tests still see
		// refusals.
		try {
			TPlatformUtils.requestIAPPurchase("0", "0.1元按次", "order-2");
			idle();
		} finally {
			Utils.getInstances().setPaid(false);
		}
		// Index "0" selects pay code 001, and the paid result becomes error code 0.
		assertEquals("001", Utils.getInstances().getLastPayCode());
		assertPurchaseAnswer(0);
	}

	@Test
	public void payWithAnIndexOutOfRangeThrowsBeforeAnyPayment() {
		String before = Utils.getInstances().getLastPayCode();
		try {
			// onPay looks the parsed index up in its pay-code table, so 9 throws before Utils.pay
			// is reached.
			IAPChinaUnicomHelper.onPay("9", "");
			throw new AssertionError("index 9 has no pay code");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		// Idling first proves that no payment was requested and no answer was posted later either.
		idle();
		assertEquals(before, Utils.getInstances().getLastPayCode());
		assertTrue(NativeGameShadow.received.isEmpty());
	}

	@Test
	public void buyRespondseReportsTheCode() throws Exception {
		// Reported at once, with no idle needed, and both entry points give the same answer shape.
		TPlatformUtils.buyRespondse(3);
		assertPurchaseAnswer(3);
		IAPChinaUnicomHelper.buyRespondse(4);
		assertPurchaseAnswer(4);
	}

	@Test
	public void checkOnceOrderTellsPaidFromUnpaid() throws Exception {
		// An order the stub has never seen counts as unpaid (1); once marked paid, the same query
		// answers 0.
		TPlatformUtils.CheckOnceOrder("once-unpaid");
		assertPurchaseAnswer(1);
		AndgameBilling.getInstance().markPaid("once-paid");
		TPlatformUtils.CheckOnceOrder("once-paid");
		assertPurchaseAnswer(0);
	}

	@Test
	public void checkSignStatusTellsSignedFromUnsigned() throws Exception {
		AndgameBilling.getInstance().sign("agreement-status", "user-status", 5);
		// The identifier arrives as a string and must equal the product number given to sign;
		// another user with the same number is not signed.
		TPlatformUtils.CheckSignStatus("5", "user-status");
		assertPurchaseAnswer(0);
		TPlatformUtils.CheckSignStatus("5", "user-other");
		assertPurchaseAnswer(1);
	}

	@Test
	public void cancelSignEndsASignedAgreementOnly() throws Exception {
		AndgameBilling.getInstance().sign("agreement-cancel", "user-cancel", 3);
		// The first cancel removes the agreement (0); afterwards the user is no longer signed and
		// a second cancel fails (1).
		TPlatformUtils.CancelSign("agreement-cancel");
		assertPurchaseAnswer(0);
		TPlatformUtils.CheckSignStatus("3", "user-cancel");
		assertPurchaseAnswer(1);
		TPlatformUtils.CancelSign("agreement-cancel");
		assertPurchaseAnswer(1);
	}

	private static void assertPlaced(WebView webView, int x, int y, int width, int height) {
		// displayWebView places the view with LinearLayout margins, so x and y are read back as
		// the left and top margins.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(x, params.leftMargin);
		assertEquals(y, params.topMargin);
		assertEquals(width, params.width);
		assertEquals(height, params.height);
	}

	@Test
	public void webViewLoadsTheUrlAndIsRemoved() {
		TPlatformUtils.initWebView();
		TPlatformUtils.displayWebView(10, 20, 300, 200);
		WebView webView = TPlatformUtils.m_webView;
		assertSame(webView, TPlatformUtils.m_webLayout.getChildAt(0));
		assertPlaced(webView, 10, 20, 300, 200);
		// A second display reuses the same WebView and only moves and resizes it.
		TPlatformUtils.displayWebView(30, 40, 320, 240);
		assertSame(webView, TPlatformUtils.m_webView);
		assertPlaced(webView, 30, 40, 320, 240);
		TPlatformUtils.updateURL("http://localhost/news");
		assertEquals("http://localhost/news", shadowOf(webView).getLastLoadedUrl());

		// Removal clears both the static reference and the layout's child.
		TPlatformUtils.removeWebView();
		assertNull(TPlatformUtils.m_webView);
		assertEquals(0, TPlatformUtils.m_webLayout.getChildCount());
	}

	@Test
	public void closePageRemovesTheWebView() {
		TPlatformUtils.initWebView();
		TPlatformUtils.displayWebView(0, 0, 100, 100);
		WebView webView = TPlatformUtils.m_webView;
		// An ordinary page finishing leaves the view in place; only the game's own close URL
		// removes it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/news");
		assertSame(webView, TPlatformUtils.m_webView);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "gamebase://close");
		assertNull(TPlatformUtils.m_webView);
		assertEquals(0, TPlatformUtils.m_webLayout.getChildCount());
	}

	@Test
	public void progressDialogIsShownOnceThenDismissedAndCleared() {
		TPlatformUtils.showProgressDialog();
		Dialog first = ShadowDialog.getLatestDialog();
		// A second show while one is visible creates no new dialog.
		TPlatformUtils.showProgressDialog();
		assertSame(first, ShadowDialog.getLatestDialog());
		assertTrue(first.isShowing());

		TPlatformUtils.dismissProgressDialog();
		assertFalse(first.isShowing());
		// A new dialog is built after dismissal, so dismissing also dropped the old reference.
		TPlatformUtils.showProgressDialog();
		assertTrue(ShadowDialog.getLatestDialog() != first);
		TPlatformUtils.dismissProgressDialog();
	}

	@Test
	public void uuidIs32HexCharacters() {
		// Exactly 32 lowercase hex characters, with no dashes or uppercase letters.
		assertTrue(TPlatformUtils.getUUID().matches("[0-9a-f]{32}"));
	}

	private TelephonyManager sim(int state, String operator, String subscriberId) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Each call overwrites all three values on the one manager, so a test can call sim
		// repeatedly; a null subscriberId means no IMSI.
		shadowOf(telephony).setSimState(state);
		shadowOf(telephony).setSimOperator(operator);
		shadowOf(telephony).setSubscriberId(subscriberId);
		return telephony;
	}

	@Test
	public void cardTypeReachesNativeAsOrdinal() {
		sim(TelephonyManager.SIM_STATE_READY, "46001", null);
		// The native side gets the enum's ordinal, so reordering ECardType changes the number the
		// game receives.
		assertEquals(ECardType.ECT_ChinaUnicom.ordinal(), TPlatformUtils.getCardTypeCpp());
	}

	@Test
	public void cardTypeRules() {
		// An absent SIM gives unknown even with a Unicom operator and IMSI, so the state is
		// checked before either.
		sim(TelephonyManager.SIM_STATE_ABSENT, "46001", "460010000000000");
		assertEquals(ECardType.ECT_Unknowed, TPlatformUtils.getCardType(activity));
		// The operator needs an exact match, the IMSI only its start.
		sim(TelephonyManager.SIM_STATE_READY, "460001", null);
		// 460001 starts with 46000 yet matches nothing, so the operator is never matched by
		// prefix.
		assertEquals(ECardType.ECT_Unknowed, TPlatformUtils.getCardType(activity));
		sim(TelephonyManager.SIM_STATE_READY, "", "460030000000000");
		// With an empty operator the IMSI decides, and its 46003 start gives 189.
		assertEquals(ECardType.ECT_China189, TPlatformUtils.getCardType(activity));
		// The operator is checked before the IMSI of the same carrier group...
		sim(TelephonyManager.SIM_STATE_READY, "46000", "460030000000000");
		assertEquals(ECardType.ECT_ChinaMobile, TPlatformUtils.getCardType(activity));
		// ...and Unicom before Mobile before 189, operator or IMSI.
		sim(TelephonyManager.SIM_STATE_READY, "46000", "460060000000000");
		// Operator 46000 alone gives Mobile, as shown above, yet the Unicom IMSI start 46006 wins.
		assertEquals(ECardType.ECT_ChinaUnicom, TPlatformUtils.getCardType(activity));
		sim(TelephonyManager.SIM_STATE_READY, "46005", "460070000000000");
		assertEquals(ECardType.ECT_ChinaMobile, TPlatformUtils.getCardType(activity));
	}

	@Test
	public void phoneNumberIsTheSimLineOne() {
		TelephonyManager telephony = sim(TelephonyManager.SIM_STATE_READY, "46000", null);
		shadowOf(telephony).setLine1Number("13800000000");
		assertEquals("13800000000", TPlatformUtils.getNativePhoneNumber());
	}

	@Test
	public void setIsGamingSetsTheState() {
		TPlatformUtils.setIsGaming(true);
		assertTrue(TPlatformUtils.isGaming);
		TPlatformUtils.setIsGaming(false);
		assertFalse(TPlatformUtils.isGaming);
	}
}
