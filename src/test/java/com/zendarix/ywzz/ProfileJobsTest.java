/*
 * Robolectric tests for editing the profile with an avatar upload, real-name verification with ID
 * photo uploads, the supplier application and feedback, each checked against the test server's
 * stored state. Before each test, a content provider is registered for the MediaStore authority.
 * photo() writes a single-colour image to the pictures folder and inserts it there as the newest
 * row, so that pick() can drive PhotoActivity to choose it and hand the result back to the calling
 * screen through answer(). Tests then wait for the upload with uploaded() and read the stored
 * bytes from server().state.files with jpeg() to check their format and size. Server fields are
 * read and written inside synchronized (server().state).
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.State;

import breeze.view.EditText;
import breeze.view.RecyclerView;

import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.UpView;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.home.MyCenterFragment;
import com.zendarix.ywzz.app.view.user.UserAuthActivity;
import com.zendarix.ywzz.app.view.user.UserInfoEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import photo.view.photo.PhotoActivity;
import photo.view.photo.item.ImgItem;

import sdk.setup.SdkSetup;

public class ProfileJobsTest extends AppTest {

	/** The device's media store as the picker reads it: the rows the test inserts. */
	@Before
	public void mediaStore() {
		// The Media provider receives both the test's inserts and the picker's queries, and the
		// read permission is granted so the picker may query it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Seconds since the epoch; each photo() call increments it before use, so every inserted image
	 * has a later DATE_ADDED than the one before it.
	 */
	private static long added = System.currentTimeMillis() / 1000;

	/** Writes a photo of one colour into the pictures folder and registers it with the media store, as the newest. */
	private static String photo(String name, int w, int h) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File f = new File(dir, name);
		// The format follows the file extension: .png gives PNG, anything else gives JPEG.
		write(f.getPath(), w, h, name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.DATE_ADDED, ++added);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f.getPath();
	}

	private static void write(String path, int w, int h, Bitmap.CompressFormat format) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(path)) {
			// compress must succeed at quality 90, or the test fails before any picker runs.
			assertTrue(b.compress(format, 90, out));
		}
	}

	/** Delivers the result of the activity that from last started for a result. */
	private static void answer(Activity from, int resultCode, Intent data) {
		// getNextStartedActivityForResult takes the pending request off the queue, and its intent
		// lets receiveResult deliver the result to the request that intent belongs to.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
		settle();
	}

	/** In the picker that from started, picks the newest image and submits it. */
	private static void pick(Activity from) {
		// peek leaves the request queued, so that answer() can consume it after the picker
		// finishes.
		Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
		PhotoActivity picker = launch(PhotoActivity.class, started);
		RecyclerView rv = picker.findViewById(org.obtebex.library.photo.R.id.rv);
		// The first child of the row holds its ImgItem as a tag, and clicking that item's imgv
		// selects the image at position 1, the newest photo.
		click(((ImgItem) ((ViewGroup) rv.findViewHolderForAdapterPosition(1).itemView).getChildAt(0).getTag()).imgv); // 0 is the camera
		click(picker.findViewById(org.obtebex.library.photo.R.id.textv_gallery_submit));
		assertTrue(picker.isFinishing());
		answer(from, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Waits for the upload that v shows to end. */
	private static void uploaded(View v) {
		// Polls every 50 ms and fails if the UpView still reports an upload after 20 seconds of
		// wall-clock time.
		for (long end = System.currentTimeMillis() + 20000; ((UpView) v).isUp(); settle(50)) {
			assertTrue("upload still running", System.currentTimeMillis() < end);
		}
		settle();
	}

	private static void clickText(Activity a, String text) {
		click(findText(a.getWindow().getDecorView(), text));
	}

	/** The stored upload as an image: its format is JPEG; returns {width, height}. */
	private static int[] jpeg(String key) {
		byte[] b;
		synchronized (server().state) {
			b = server().state.files.get(key);
		}
		assertNotNull(key, b);
		// A JPEG begins with the bytes 0xFF 0xD8.
		assertTrue((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		return new int[] {bitmap.getWidth(), bitmap.getHeight()};
	}

	@Test
	public void editProfileUploadsTheCroppedAvatarAndMyCenterShowsIt() throws Exception {
		State.User u = newUser();
		String src = photo("me-" + u.id + ".png", 900, 600);
		ActivityController<HomeActivity> homeCtl = myCenter();
		HomeActivity home = homeCtl.get();
		click(home.findViewById(R.id.rl_info));
		UserInfoEditActivity a = (UserInfoEditActivity) launchNext();
		// Home is paused and stopped so that the restart below refreshes My Center, as it would
		// when the user returns.
		homeCtl.pause().stop();
		click(a.findViewById(R.id.avatarv));
		pick(a);

		// The crop screen the code starts gets the picked image from the media store and writes a
		// 480x480 JPEG where it is told.
		Intent crop = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		try (Cursor c = a.getContentResolver().query(crop.getData(), new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(src, c.getString(0));
		}
		// The test writes the crop output itself, a 480x480 JPEG, at the path the intent gives,
		// then reports RESULT_OK.
		write(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 480, 480, Bitmap.CompressFormat.JPEG);
		answer(a, Activity.RESULT_OK, new Intent());
		uploaded(a.findViewById(R.id.upv));

		type(a, R.id.et_nickname, "小蓝" + u.id);
		click(a.findViewById(R.id.ll_sex_girl));
		type(a, R.id.et_we_chat, "wx" + u.id);
		type(a, R.id.et_qq, "123456");
		clickText(a, "保存");
		assertTrue(a.isFinishing());
		synchronized (server().state) {
			assertEquals("小蓝" + u.id, u.nickname);
			assertEquals("女", u.sex);
			// The avatar is stored under a key of the form ywzz/upload/<name>.jpg.
			assertTrue(u.avatar, u.avatar.matches("ywzz/upload/\\w+\\.jpg"));
		}
		// Saved WeChat and QQ fill the edit screen again, so a later save keeps them.
		UserInfoEditActivity again = launch(UserInfoEditActivity.class);
		assertEquals("wx" + u.id, ((TextView) again.findViewById(R.id.et_we_chat)).getText().toString());
		assertEquals("123456", ((TextView) again.findViewById(R.id.et_qq)).getText().toString());
		// The stored avatar keeps the cropped 480x480 size, so it is not resized further.
		assertArrayEquals(new int[] {480, 480}, jpeg(u.avatar));

		homeCtl.restart().resume(); // back on Home
		settle();
		View my = fragment(home, MyCenterFragment.class).getView();
		assertEquals("小蓝" + u.id, ((TextView) my.findViewById(R.id.textv_name)).getText().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.v_sex).getVisibility());
		// The avatar is loaded from the server URL of the stored key with a query added after "?".
		assertTrue(String.valueOf(((AvatarView) my.findViewById(R.id.avatarv)).imgv_avatar.getUrl()).startsWith(server().url(u.avatar) + "?"));
	}

	@Test
	public void profileSaveChecksTheFieldsAndKeepsTheStoredSex() throws Exception {
		State.User u = account();
		synchronized (server().state) {
			u.nickname = "新用户";
			u.sex = "男";
		}
		login(u.phone);
		UserInfoEditActivity a = launch(UserInfoEditActivity.class);
		// The user cancels the permission request (no results): no picker, the message instead.
		String read = android.Manifest.permission.READ_EXTERNAL_STORAGE;
		shadowOf(a.getApplication()).denyPermissions(read);
		click(a.findViewById(R.id.avatarv));
		// An empty grant array is what the activity receives when the user cancels the request.
		a.onRequestPermissionsResult(UserInfoEditActivity.PermissionsRequestCode, new String[] {read}, new int[0]);
		assertEquals(a.getString(R.string.no_permission_read_external_storage), toast());
		type(a, R.id.et_nickname, "小");
		clickText(a, "保存");
		// A one-character nickname fails the 2 to 10 character rule.
		assertEquals("请输入2-10位字符的昵称", toast());
		type(a, R.id.et_nickname, "小蓝");
		type(a, R.id.et_mail, "not-a-mail");
		clickText(a, "保存");
		assertEquals("请输入正确的邮箱地址", toast());
		type(a, R.id.et_mail, "");
		type(a, R.id.et_qq, "1234");
		clickText(a, "保存");
		assertEquals("请输入正确的QQ号", toast());
		synchronized (server().state) {
			// While the checks fail, nothing reaches the server.
			assertEquals("新用户", u.nickname);
		}
		// The sex the account has is chosen already, so a save without touching it keeps it.
		type(a, R.id.et_qq, "");
		clickText(a, "保存");
		assertTrue(a.isFinishing());
		synchronized (server().state) {
			assertEquals("小蓝", u.nickname);
			assertEquals("男", u.sex);
		}
	}

	@Test
	public void realNameVerificationUploadsBothSidesAndTheWalletShowsItPending() throws Exception {
		State.User u = newUser();
		clickText(myCenter().get(), "我的钱包");
		Activity wallet = launchNext();
		click(wallet.findViewById(R.id.ll_draw));
		// The wallet starts verification for a result; launching that intent lets the result be
		// routed back below.
		Activity a = launch(UserAuthActivity.class, shadowOf(wallet).peekNextStartedActivityForResult().intent);
		type(a, R.id.et_name, "张三");
		type(a, R.id.et_card, "11010119900307123X");
		photo("front-" + u.id + ".jpg", 1600, 1000);
		click(a.findViewById(R.id.imgv_id_card_0));
		pick(a);
		uploaded(a.findViewById(R.id.upv_id_card_0));
		photo("back-" + u.id + ".jpg", 1600, 1000);
		click(a.findViewById(R.id.imgv_id_card_1));
		pick(a);
		uploaded(a.findViewById(R.id.upv_id_card_1));
		click(a.findViewById(R.id.textv_submit));
		assertTrue(a.isFinishing());
		assertEquals("提交成功，请等待审核", toast());
		synchronized (server().state) {
			assertEquals("1", u.accountAuth);
			assertEquals("张三", u.realName);
			assertEquals("11010119900307123X", u.idNumber);
			assertFalse(u.idFront.equals(u.idBack));
		}
		// Compressed to 1280 on the longer side before the upload.
		assertArrayEquals(new int[] {1280, 800}, jpeg(u.idFront));
		assertArrayEquals(new int[] {1280, 800}, jpeg(u.idBack));

		// The verification result goes back to the wallet, which then shows the pending label and
		// disables withdrawal.
		answer(wallet, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.textv_auth).getVisibility());
		assertFalse(wallet.findViewById(R.id.ll_draw).isEnabled());
	}

	@Test
	public void realNameChecksEmptyFieldsBadNumberAndRefusedUploads() throws Exception {
		State.User u = newUser();
		Activity a = launch(UserAuthActivity.class);
		View submit = a.findViewById(R.id.textv_submit);
		assertFalse(submit.isEnabled());
		type(a, R.id.et_name, "张三");
		assertFalse(submit.isEnabled());
		type(a, R.id.et_card, "1101011990");
		// Submit is enabled once both fields are non-empty, whatever their format.
		assertTrue(submit.isEnabled());
		click(submit);
		// Ten digits is not a valid ID number; the 18-character one below passes, and the missing
		// front photo is reported next.
		assertEquals("请输入正确的身份证号", toast());
		type(a, R.id.et_card, "110101199003071234");
		click(submit);
		assertEquals("请上传身份证正面", toast());

		// The object store refuses a bucket it does not know: the photo is dropped and a retry offered.
		String bucket = SdkSetup.ossBucket;
		// The bucket is changed only for this upload and restored in finally, so other tests
		// upload normally.
		SdkSetup.ossBucket = "nosuchbucket";
		try {
			photo("front-" + u.id + ".jpg", 300, 200);
			click(a.findViewById(R.id.imgv_id_card_0));
			pick(a);
			uploaded(a.findViewById(R.id.upv_id_card_0));
		} finally {
			SdkSetup.ossBucket = bucket;
		}
		assertNotNull(findText(a.getWindow().getDecorView(), "身份证正面上传失败。"));
		// Cancelling the retry dialog drops the photo, so submitting still reports the front side
		// missing.
		clickText(a, "取消");
		click(submit);
		assertEquals("请上传身份证正面", toast());
		synchronized (server().state) {
			// Verification stays at "0", since nothing was submitted.
			assertEquals("0", u.accountAuth);
		}
	}

	@Test
	public void supplierApplicationIsCheckedThenRecorded() throws Exception {
		clickText(myCenter().get(), "商家入驻");
		Activity a = launchNext();
		View submit = a.findViewById(R.id.textv_submit);
		// nanoTime makes the company name unique among applications kept from earlier runs.
		type(a, R.id.et_company_name, "蓝鲸传媒" + System.nanoTime());
		type(a, R.id.et_name, "李四");
		assertFalse(submit.isEnabled());
		// Seven digits fails the phone check.
		type(a, R.id.et_phone, "1380000");
		click(submit);
		assertEquals("请输入正确的手机号", toast());
		type(a, R.id.et_phone, "13912345678");
		// The online option is recorded as 线上推广 in the stored application.
		click(a.findViewById(R.id.ll_online));
		click(submit);
		assertTrue(a.isFinishing());
		assertEquals("提交成功，我们会尽快与您联系", toast());
		String company = ((EditText) a.findViewById(R.id.et_company_name)).getText().toString();
		synchronized (server().state) {
			// The newest application is the last one in the list.
			String last = ((List<?>) server().state.applications).get(server().state.applications.size() - 1).toString();
			assertTrue(last, last.contains(company) && last.contains("李四") && last.contains("13912345678") && last.contains("线上推广"));
		}
	}

	@Test
	public void feedbackIsRefusedEmptyAndStoredWhenSent() throws Exception {
		newUser();
		HomeActivity home = myCenter().get();
		click(home.findViewById(R.id.textv_feedback));
		Activity a = launchNext();
		View submit = a.findViewById(R.id.textv_submit);
		assertFalse(submit.isEnabled());
		type(a, R.id.et, "   ");
		// Text of spaces only counts as empty and keeps submit disabled.
		assertFalse(submit.isEnabled());
		// nanoTime makes the text unique, so the check below finds this test's feedback.
		String text = "希望增加夜间模式 " + System.nanoTime();
		type(a, R.id.et, text);
		assertTrue(submit.isEnabled());
		click(submit);
		assertTrue(a.isFinishing());
		assertEquals("感谢您的反馈", toast());
		synchronized (server().state) {
			assertTrue(server().state.feedback.toString().contains(text));
		}
	}
}
