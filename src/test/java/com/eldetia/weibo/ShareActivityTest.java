/*
 * Drives the share screen with the intents the game sends and checks what reaches the status
 * service: each post is logged under the StatusesAPI tag as JSON, which posted() waits for and
 * parses, and the screen answers it with a toast. Every test starts signed in, and opening a
 * screen posts once straight away, so later sends in a test are counted from 2. The photo test
 * registers a media provider for the camera's output file.
 */
package com.eldetia.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.eldetia.TestHost;
import com.eldetia.coolbass.R;
import com.eldetia.coolseries.CoolSeries;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/**
	 * The toasts shown after a post succeeds or fails.
	 */
	private static final String SENT = "发送成功";
	private static final String FAILED = "分享失败，您可以继续玩音乐";

	@Before
	public void signIn() {
		// Expires an hour from now, 3600000 ms, so it stays valid throughout the test.
		CoolSeries.accessToken = new Oauth2AccessToken("token", System.currentTimeMillis() + 3600000L);
	}

	/** The intent with which the game opens the share screen. */
	private static Intent share(String instrument) {
		return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("instrumentSt", instrument)
				.putExtra("songName", "小星星")
				.putExtra("score", "98")
				.putExtra("level", "5")
				.putExtra(ShareActivity.EXTRA_ACCESS_TOKEN, "token");
	}

	private static ShareActivity open(Intent intent) {
		// Only create runs; the first post already starts from it.
		return Robolectric.buildActivity(ShareActivity.class, intent).create().get();
	}

	/** Waits for the nth post to be answered with the toast, and returns what the service got. */
	private static JSONObject posted(final int n, final String toast) throws Exception {
		// Both parts matter: the count says the nth post was made, the toast says the screen got
		// its answer; logs build up across the screens opened in one test, so the nth entry is the
		// nth post.
		TestHost.until(() -> ShadowLog.getLogsForTag("StatusesAPI").size() == n && toast.equals(ShadowToast.getTextOfLatestToast()));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatusesAPI");
		return new JSONObject(logs.get(n - 1).msg);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work finish before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device's media provider, which gives the camera's output file a content Uri for an app
	 * that targets an SDK under 30; Robolectric has none.
	 */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			// Built from the path's hash, so the same file always gets the same content Uri.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + path.hashCode()));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void openingPostsTheInstrumentsTemplateWithTheCopiedIcon() throws Exception {
		ShareActivity activity = open(share("2"));
		JSONObject status = posted(1, SENT);
		String text = status.getString("text");
		// Code 2 picks its own hashtag, the song in title brackets, and the level with the
		// player's title.
		assertTrue(text, text.contains("#酷木吉他#") && text.contains("《小星星》") && text.contains("5级[吉他手]"));
		// The icon is copied from assets into the files dir whole, so the asset, the copy and the
		// posted picture share one size.
		long iconSize = activity.getAssets().open("icon_keyboard.png").available();
		assertEquals(iconSize, new File(activity.getFilesDir(), "icon_keyboard.png").length());
		assertEquals("icon_keyboard.png", status.getJSONObject("pic").getString("name"));
		assertEquals(iconSize, status.getJSONObject("pic").getLong("size"));
	}

	@Test
	public void eachInstrumentNamesItsOwnProductAndPlayer() throws Exception {
		// Each code must give its own hashtag and bracketed player title; code 2 is checked above.
		String[][] cases = { { "1", "#酷键盘#", "[钢琴师]" }, { "4", "#酷电吉他#", "[电吉他手]" }, { "8", "#酷贝斯#", "[贝斯手]" }, { "16", "#酷架子鼓#", "[鼓手]" } };
		for (int i = 0; i < cases.length; i++) {
			open(share(cases[i][0]));
			// Each open posts once, so case i is post i + 1.
			String text = posted(i + 1, SENT).getString("text");
			assertTrue(text, text.contains(cases[i][1]) && text.contains(cases[i][2]));
		}
	}

	@Test
	public void theCallersTextAndPictureArePostedOnlyTogether() throws Exception {
		File picture = File.createTempFile("score", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		open(share("1").putExtra("shareContent", "我弹完了").putExtra("sharePicPath", picture.getPath()));
		JSONObject status = posted(1, SENT);
		// The caller's text comes first, with a link appended right after it.
		assertTrue(status.getString("text").startsWith("我弹完了http"));
		assertEquals(picture.getName(), status.getJSONObject("pic").getString("name"));
		assertEquals(5, status.getJSONObject("pic").getLong("size"));

		// Text without a picture path is not used: the template and the icon are posted instead.
		open(share("1").putExtra("shareContent", "我弹完了"));
		status = posted(2, SENT);
		assertTrue(status.getString("text").contains("#酷键盘#"));
		assertEquals("icon_keyboard.png", status.getJSONObject("pic").getString("name"));
	}

	@Test
	public void aMissingTokenEndsInTheFailureToast() throws Exception {
		CoolSeries.accessToken = null;
		// With no token at all, the post fails and the failure toast shows.
		open(share("1"));
		TestHost.until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendWithoutTheTokenExtraAsksToLogIn() throws Exception {
		ShareActivity activity = open(share("1").putExtra(ShareActivity.EXTRA_ACCESS_TOKEN, (String) null));
		// Opening still posts under the signed-in token, but the screen's own send checks the
		// extra.
		posted(1, SENT);
		activity.findViewById(R.id.weibosdk_btnSend).performClick();
		assertEquals(activity.getString(R.string.weibosdk_please_login), ShadowToast.getTextOfLatestToast());
		// Still one post: the send was refused before it reached the service.
		assertEquals(1, ShadowLog.getLogsForTag("StatusesAPI").size());
	}

	@Test
	public void sendPostsTheTypedTextWithThePhotoTakenUntilItIsDeleted() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ShareActivity activity = open(share("1"));
		posted(1, SENT);

		activity.findViewById(R.id.weibosdk_btnPhoto).performClick();
		// The photo button starts the camera for a result, with an output file whose path the
		// screen keeps in imageUri.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The camera writes its photo to the output file.
		File photo = new File(ShareActivity.imageUri.getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { 9, 8, 7 });
		}
		// A successful result shows the picture frame and toasts the photo's path.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		View picture = activity.findViewById(R.id.weibosdk_flPic);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(photo.getPath(), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.weibosdk_etEdit)).setText("好听");
		activity.findViewById(R.id.weibosdk_btnSend).performClick();
		JSONObject status = posted(2, SENT);
		// The typed text replaces the template, and the photo goes with it.
		assertTrue(status.getString("text").startsWith("好听http"));
		assertEquals(photo.getName(), status.getJSONObject("pic").getString("name"));

		activity.findViewById(R.id.weibosdk_ivDelPic).performClick();
		// Deleting asks first; once confirmed, the frame hides and the next post carries text
		// only.
		confirm();
		assertEquals(View.GONE, picture.getVisibility());
		activity.findViewById(R.id.weibosdk_btnSend).performClick();
		status = posted(3, SENT);
		assertTrue(status.getString("text").startsWith("好听http"));
		assertFalse(status.has("pic"));
	}

	@Test
	public void deleteAllEmptiesTheText() {
		ShareActivity activity = open(share("1"));
		EditText edit = activity.findViewById(R.id.weibosdk_etEdit);
		edit.setText("好听");
		// The text-limit counter also clears the text, after a confirmation.
		activity.findViewById(R.id.weibosdk_ll_text_limit_unit).performClick();
		confirm();
		assertEquals("", edit.getText().toString());
	}
}
