/*
 * Covers the personal data screen (menu 0): editing the profile, metric and US units, the avatar
 * from album or camera, password change and logout. open() logs in through AppHost and show()
 * navigates to the screen and keeps the fragment's view in screen, which the text(), type() and
 * dialog helpers act on. Edits are checked in running data right after each change, with no save
 * step in between. Avatar and password tests follow the intents the activity starts, answer them
 * with results and then wait for toasts or the server. setUp marks external storage as mounted
 * because the avatar is written there.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.LoginActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.wangjie.wheelview.WheelView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Personal data (menu 0). */
@RunWith(RobolectricTestRunner.class)
public class DupSettingUserInfoFragmentTest {
    private DupMainActivity main;
    private View screen;

    @Before
    public void setUp() {
        AppHost.start();
        // Without mounted external storage there would be nowhere to write the avatar file under
        // oracom/imgs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open(String email) throws Exception {
        main = AppHost.openMain(email);
        show();
    }

    private void show() {
        AppHost.menu(main, 0);
        // Keeps the fragment's view so later lookups stay inside this screen and do not hit views
        // elsewhere in the activity.
        screen = main.getFragmentManager().findFragmentById(R.id.content_pane).getView();
    }

    private static String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), key, null);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's handlers and any redraw run before values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File avatar() {
        return new File(Environment.getExternalStorageDirectory(), "oracom/imgs/headimg.jpg");
    }

    private IntentForResult nextForResult(String action) {
        // Skips intents for other actions that were started for a result before the one asked for.
        IntentForResult r;
        do {
            r = shadowOf(main).getNextStartedActivityForResult();
        } while (!action.equals(r.intent.getAction()));
        return r;
    }

    private Intent nextStarted(Class<? extends Activity> c) {
        Intent i;
        do {
            i = shadowOf(main).getNextStartedActivity();
        } while (i != null && !c.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    @Test
    public void editPersonalInfoStoresEachValueAtOnce() throws Exception {
        open("editor@example.com");
        type(R.id.etNickName, "Walker");
        // Typing is stored at once, with no save button.
        assertEquals("Walker", data("nickname"));
        screen.findViewById(R.id.ivFemale).performClick();
        // Choosing female stores the gender as "2".
        assertEquals("2", data("Gender"));

        screen.findViewById(R.id.llBirthday).performClick();
        ((NumberPicker) dialog().findViewById(R.id.wheel_view_wv_year)).setValue(1990);
        ((NumberPicker) dialog().findViewById(R.id.wheel_view_wv_month)).setValue(5);
        ((NumberPicker) dialog().findViewById(R.id.wheel_view_wv_day)).setValue(17);
        ok();
        // The pickers' 1990, 5 and 17 are stored and shown as "1990-05-17", with the month padded
        // to two digits.
        assertEquals("1990-05-17", data("Birthday"));
        assertEquals("1990-05-17", text(R.id.tvBirthday));

        type(R.id.tvHeight, "182");
        type(R.id.tvWeight, "80");
        type(R.id.tvStepStride, "75");
        assertEquals("182", data("Height"));
        assertEquals("80", data("Weight"));
        assertEquals("75", data("StepStride"));
        // Editing marks the profile as changed so that it still has to be uploaded.
        assertEquals("true", data("update_userinfo_state"));

        // the unit wheel, scrolled by hand to its second item (US)
        screen.findViewById(R.id.llUnit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WheelView wheel = (WheelView) dialog().findViewById(R.id.wheel_view_wv);
        // Scrolling by exactly one item's height moves the wheel from its first item to the
        // second.
        wheel.scrollTo(0, ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        // The up event ends the touch, and the 200 ms of idle time afterwards give the wheel time
        // to settle before OK is pressed.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ok();
        // The US unit is stored as "1".
        assertEquals("1", data("distanceUnit"));
        assertEquals(main.getString(R.string.setting_user_info_unit_us), text(R.id.tvUnit));
        // Only the display is converted: 80 kg shows as 80 × 2.2046 ≈ 176.4 lb and 75 cm as 75 /
        // 2.54 ≈ 29.5 inch, while the stored weight stays "80".
        assertEquals("176.4 " + main.getString(R.string.weight_unit_lb), text(R.id.tvWeight));
        assertEquals("29.5 " + main.getString(R.string.stride_unit_inch), text(R.id.tvStepStride));
        assertEquals("80", data("Weight"));
    }

    @Test
    public void usUnitsAreStoredMetric() throws Exception {
        main = AppHost.openMain("us@example.com");
        // Set before show() so the screen opens already in US units.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "distanceUnit", "1");
        show();
        type(R.id.tvWeight, "154");
        type(R.id.tvStepStride, "30");
        // US input is converted back to metric for storage: 154 lb / 2.2046 ≈ 69.9 kg and 30 in ×
        // 2.54 = 76.2 cm.
        assertEquals("69.9", data("Weight"));
        assertEquals("76.2", data("StepStride"));
        screen.findViewById(R.id.tvStepStride).requestFocus();
        screen.findViewById(R.id.etNickName).requestFocus(); // leaving the field keeps the typed inches
        // Moving focus away must not convert the value a second time: storage stays at 76.2 and
        // the field still shows 30 inches.
        assertEquals("76.2", data("StepStride"));
        assertEquals("30 " + main.getString(R.string.stride_unit_inch), text(R.id.tvStepStride));

        // In US units, focusing height opens a feet and inches picker instead of plain typing.
        screen.findViewById(R.id.tvHeight).requestFocus();
        ((NumberPicker) dialog().findViewById(R.id.wheel_view_wv_feet)).setValue(6);
        ((NumberPicker) dialog().findViewById(R.id.wheel_view_wv_inch)).setValue(0);
        ok();
        // Six feet and zero inches make 72 in × 2.54 = 182.88, stored rounded as "182.9".
        assertEquals("182.9", data("Height"));
    }

    @Test
    public void usFieldsOfTheStandAloneScreen() throws Exception { // the manifest's DupSettingUserInfoActivity
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "distanceUnit", "1");
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "Weight", "80");
        Activity info = Robolectric.buildActivity(DupSettingUserInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.tvWeight)).setText("");
        assertEquals("80", data("Weight"));
        EditText stride = info.findViewById(R.id.tvStepStride);
        stride.setText("30");
        stride.requestFocus();
        info.findViewById(R.id.etNickName).requestFocus();
        assertEquals("76.2", data("StepStride"));
        assertEquals("30 " + info.getString(R.string.stride_unit_inch), stride.getText().toString());
    }

    @Test
    public void avatarFromAlbumIsCroppedSavedAndUploaded() throws Exception {
        open("album@example.com");
        screen.findViewById(R.id.civUserIcon).performClick();
        // Item 0 of the avatar dialog chooses the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = nextForResult(Intent.ACTION_PICK);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        // The picked photo is then sent to the crop action, which must return the image in the
        // result data.
        IntentForResult crop = nextForResult("com.android.camera.action.CROP");
        assertEquals(photo, crop.intent.getData());
        assertTrue(crop.intent.getBooleanExtra("return-data", false));
        // A 160×160 filled bitmap is the cropped image returned from the crop step.
        Bitmap cropped = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xFF2080C0);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        // The cropped image is written to the avatar file and then uploaded; the server serves it
        // under the user id, and its bytes must equal the local file.
        assertTrue(avatar().length() > 0);
        final URL served = new URL("http://api.band-service.example:8081/headimg/" + data("userid") + ".jpg");
        AppHost.waitFor(() -> ((HttpURLConnection) served.openConnection()).getResponseCode() == 200);
        HttpURLConnection c = (HttpURLConnection) served.openConnection();
        assertArrayEquals(Files.readAllBytes(avatar().toPath()), c.getInputStream().readAllBytes());
    }

    @Test
    public void avatarFromCameraCropsTheTakenPhoto() throws Exception {
        // the system's media scanner: for apps targeting SDK < 30 Android hands the camera a content address
        // for the file:// output the app gives, and Robolectric has no media provider to make one
        final Uri scanned = Uri.parse("content://media/external/images/media/8");
        ContentProvider media = new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle b = new Bundle();
                // Only the temporary camera file gets a content address; any other path gets null.
                b.putParcelable(Intent.EXTRA_STREAM, arg.endsWith("/oracom/imgs/headimg_temp.jpg") ? scanned : null);
                return b;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registering under the MediaStore authority makes the app's requests to the media
        // provider reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        open("camera@example.com");
        screen.findViewById(R.id.civUserIcon).performClick();
        // Item 1 of the avatar dialog chooses the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult camera = nextForResult(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera receives the content address from the provider, not the file path.
        assertEquals(scanned, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // After the photo is taken, cropping starts on the temporary file beside the avatar,
        // addressed by a file address.
        assertEquals(Uri.fromFile(new File(avatar().getParent(), "headimg_temp.jpg")),
                nextForResult("com.android.camera.action.CROP").intent.getData());
    }

    @Test
    public void changePasswordChecksThenAsksTheServer() throws Exception {
        open("pwd@example.com");
        changePwd("secret12", "abc", "abc");
        // "abc" has 3 characters, below the minimum of 6, so the length message, filled in with 6
        // and 16, appears without asking the server.
        assertEquals(String.format(main.getString(R.string.app_login_password_len_invalid), 6, 16),
                ShadowToast.getTextOfLatestToast());
        changePwd("secret12", "newpass1", "newpass2");
        // Matching lengths but different new passwords are also refused locally.
        assertEquals(main.getString(R.string.app_change_password_error_new_pwd_unmatch), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        changePwd("wrong-old", "newpass1", "newpass1");
        AppHost.waitFor(AppHost.TOAST);
        // A wrong old password passes the local checks and is refused by the server with the 499
        // message.
        assertEquals(main.getString(R.string.app_change_password_error_499), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        changePwd("secret12", "newpass1", "newpass1");
        AppHost.waitFor(AppHost.TOAST);
        assertEquals(main.getString(R.string.app_change_password_success), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Logging in with the new password proves the server stored it.
        Activity login = AppHost.login("pwd@example.com", "newpass1");
        assertEquals(login.getString(R.string.app_login_success), ShadowToast.getTextOfLatestToast());
    }

    private void changePwd(String old, String pwd, String again) {
        screen.findViewById(R.id.llChangePwd).performClick();
        ((EditText) dialog().findViewById(R.id.etOldPwd)).setText(old);
        ((EditText) dialog().findViewById(R.id.etNewPwd)).setText(pwd);
        ((EditText) dialog().findViewById(R.id.etNewPwd2)).setText(again);
        ok();
    }

    @Test
    public void demoUserNeedsLoginToChangePassword() throws Exception {
        open(null);
        assertEquals(main.getString(R.string.demo_user), text(R.id.tvUserName));
        screen.findViewById(R.id.llChangePwd).performClick();
        // The demo user gets a "need login" toast instead of the password dialog.
        assertEquals(main.getString(R.string.app_change_password_error_need_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutUploadsProfileWipesItAndOpensLogin() throws Exception {
        open("leaver@example.com");
        // An existing avatar file lets the test check that logout deletes it.
        avatar().createNewFile();
        type(R.id.etNickName, "Walker");
        screen.findViewById(R.id.llLogin).performClick();
        // Logout first uploads the profile, so the activity finishes only after the server
        // replies.
        AppHost.waitFor(() -> main.isFinishing());
        assertTrue(nextStarted(LoginActivity.class) != null);
        // The session entry under the empty key, the user id and the nickname are all removed.
        assertNull(data(""));
        assertNull(data("userid"));
        assertNull(data("nickname"));
        assertFalse(avatar().exists());

        open("leaver@example.com"); // logging in again brings back the uploaded profile
        // The nickname comes back from the server some time after login, hence the wait.
        AppHost.waitFor(() -> "Walker".equals(data("nickname")));
    }

    @Test
    public void logoutWaitsWhileTheProfileCannotBeSent() throws Exception {
        open("offline@example.com");
        type(R.id.etNickName, "Walker");
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the member server is out of reach
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(!uri.getHost().equals("api.member-server.example") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        try {
            screen.findViewById(R.id.llLogin).performClick();
            AppHost.waitFor(() -> ShadowToast.getLatestToast() != null || main.isFinishing());
        } finally {
            // The default selector is put back even when the wait fails, so later tests can reach
            // the member server again.
            ProxySelector.setDefault(direct);
        }
        // With the upload failing, logout shows error 40001, keeps the activity open and keeps the
        // local profile.
        assertEquals(main.getString(R.string.error_40001), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertEquals("Walker", data("nickname"));
    }

    @Test
    public void reopenedScreenListensOnce() throws Exception {
        open(null);
        screen.findViewById(R.id.llBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show();
        // Exactly one receiver remains: the one from the first visit was removed and the one from
        // the second was added.
        assertEquals(1, DupSettingDeviceInfoFragmentTest.receivers(DupSettingUserInfoFragment.class));
    }

    @Test
    public void demoUserGoesStraightToLogin() throws Exception {
        open(null);
        assertEquals(main.getString(R.string.setting_user_info_login), text(R.id.tvLogin));
        screen.findViewById(R.id.llLogin).performClick();
        // For the demo user nothing is uploaded, so the activity is already finishing right after
        // the click, with no wait.
        assertTrue(main.isFinishing());
        assertTrue(nextStarted(LoginActivity.class) != null);
    }
}
