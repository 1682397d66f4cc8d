/*
 * Runs smoke tests over the app's resources. Each listed layout is inflated in a themed Activity,
 * and the test fails if any view class or attribute in it cannot be resolved. Each format string
 * is filled with sample arguments of the types its callers pass, and the test fails if formatting
 * throws or if any argument is missing from the text.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every layout whose view classes compile inflates with the manifest's theme. */
    @Test
    public void layoutsInflate() {
        // setup() runs the lifecycle, so the inflater works in an Activity that has the manifest's
        // theme and theme attributes in the layouts can resolve.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        int[] layouts = {R.layout.activity_login, R.layout.activity_forget_pwd, R.layout.activity_setting_goalinfo,
                R.layout.activity_setting_notify_metro, R.layout.activity_setting_userinfo, R.layout.activity_about,
                R.layout.activity_html_content, R.layout.activity_setpersonalinfo, R.layout.syncdata,
                R.layout.ota_update_band, R.layout.fragment_device_dup, R.layout.fragment_device_listitem_text,
                R.layout.fragment_binded_device, R.layout.popup_window_dialog, R.layout.popup_window_text_item,
                R.layout.popup_window_change_pwd, R.layout.popup_window_change_alais, R.layout.setting_function_switch_view,
                R.layout.setting_function_popup_view, R.layout.wheel_view, R.layout.wheel_birthday_view,
                R.layout.wheel_height_us_view, R.layout.wheel_text_centered};
        for (int id : layouts) {
            // A fresh FrameLayout parent with attachToRoot false lets the root's layout parameters
            // be read without attaching the view anywhere.
            inflater.inflate(id, new FrameLayout(activity), false);
        }
    }

    /** Format strings take the argument types their callers pass and show every argument. */
    @Test
    public void formatStringsTakeCallerArguments() {
        // Reading strings needs no lifecycle, so the Activity is only built.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        check(a, R.string.dup_step_goal_message, "50%", 4000);
        check(a, R.string.dup_distance_goal_message, "50%", "2.0km");
        check(a, R.string.dup_calorie_goal_message, "50%", 300);
        check(a, R.string.dup_sleep_goal_message, "50%", 8);
        check(a, R.string.dup_sleep_today_message, 7, 30);
        check(a, R.string.app_login_password_len_invalid, 6, 16);
        check(a, R.string.app_ver, "1.0", "150318.1");
        check(a, R.string.ota_speed_message_content, "300");
        check(a, R.string.error_42003, "abc***xyz");
        check(a, R.string.error_42005, "abc***xyz");
    }

    /**
     * Formats the string, then checks that each argument's String.valueOf occurs in the result;
     * for app_login_password_len_invalid with 6 and 16, both "6" and "16" must appear. A specifier
     * that does not fit its argument, such as %d given a String, makes String.format throw, which
     * also fails the test.
     */
    private static void check(Activity a, int id, Object... args) {
        String text = String.format(a.getString(id), args);
        for (Object arg : args) {
            // The formatted text is the failure message, so a failing check shows what the string
            // produced.
            assertTrue(text, text.contains(String.valueOf(arg)));
        }
    }
}
