/*
 * Exercises LoginActivity against the server: form checks and button state, good and refused
 * logins, the logged-in-elsewhere confirm dialog, the agreement and privacy links into
 * WebViewActivity, and back exiting the process. Fields are filled with setText and the login
 * button pressed through tap, whose delay keeps the app's double-click guard from dropping
 * repeated submits. Replies are awaited with waitFor, and stopping the server mid-test gives a
 * connection failure.
 */
package com.briteren.curatopad;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.briteren.curatopad.activity.LoginActivity;
import com.briteren.curatopad.activity.MainActivity;
import com.briteren.curatopad.activity.WebViewActivity;
import com.briteren.curatopad.util.LoginPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends Harness {
    private LoginActivity login;

    private EditText field(int id) {
        return login.findViewById(id);
    }

    private void open() {
        // setup() runs create, start and resume, so saved login fields are already filled when a
        // test reads them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String company, String account, String password) throws InterruptedException {
        field(R.id.et_flogin_company_num).setText(company);
        field(R.id.et_flogin_account).setText(account);
        field(R.id.et_flogin_pwd).setText(password);
        tap(login.findViewById(R.id.btn_flogin_normal));
    }

    @Test
    public void formChecksEmptyFieldsAndDrivesButtonIconsAndDone() throws Exception {
        open();
        View button = login.findViewById(R.id.btn_flogin_normal);
        // The button is disabled until all three fields have text.
        assertFalse(button.isEnabled());
        field(R.id.et_flogin_company_num).setText("10086");
        assertTrue(login.findViewById(R.id.iv_flogin_company_num).isSelected());
        // The keyboard's Done on the password field still submits with the button disabled, and
        // validation toasts the first empty field, here the account.
        field(R.id.et_flogin_pwd).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 10 ms lets the posted toast show.
        idleFor(10);
        assertEquals("请输入账号", toast());

        field(R.id.et_flogin_account).setText("pad01");
        field(R.id.et_flogin_pwd).setText("pad123");
        assertTrue(button.isEnabled());
        View toggle = login.findViewById(R.id.iv_flogin_pwd_state);
        // Each tap flips the password between the visible and hidden input types.
        tap(toggle);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field(R.id.et_flogin_pwd).getInputType());
        tap(toggle);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(R.id.et_flogin_pwd).getInputType());
        // The clear icon empties the company field, hides itself and disables the button; Done
        // then reports the company as missing before anything else.
        tap(login.findViewById(R.id.iv_flogin_clean_company));
        assertEquals("", field(R.id.et_flogin_company_num).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.iv_flogin_clean_company).getVisibility());
        assertFalse(button.isEnabled());
        field(R.id.et_flogin_pwd).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(10);
        assertEquals("请输入公司编号", toast());
    }

    @Test
    public void goodLoginOpensMainAndIsFilledInNextTime() throws Exception {
        open();
        submit("10086", "pad01", "pad123");
        waitFor("main opened", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, nextScreen(login));
        assertTrue(LoginPrefs.getInstance().isLoggedIn(app));
        // The stored company id is "12", not the typed 10086, so it comes from the server's reply.
        assertEquals("12", LoginPrefs.getInstance().getCompanyId(app));
        assertFalse(LoginPrefs.getInstance().getToken(app).isEmpty());

        // A new login screen reads back the saved company number and account; the password is not
        // checked.
        open();
        assertEquals("10086", field(R.id.et_flogin_company_num).getText().toString());
        assertEquals("pad01", field(R.id.et_flogin_account).getText().toString());
    }

    @Test
    public void refusedLoginsToastWhy() throws Exception {
        open();
        // hr01 is a real account of the wrong kind, refused with the not-an-attendance-account
        // toast.
        submit("10086", "hr01", "hr1234");
        waitFor("account type hint", () -> "该账号不是考勤账号，不能登录".equals(toast()));
        submit("10086", "pad01", "wrong1");
        waitFor("server's message", () -> "账号或密码错误".equals(toast()));
        // With the server stopped the request cannot connect; after all three refusals nothing was
        // started and no login was saved.
        server.stop();
        submit("10086", "pad01", "pad123");
        waitFor("no network", () -> "网络连接失败，请检查网络".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(LoginPrefs.getInstance().isLoggedIn(app));
    }

    @Test
    public void accountHeldElsewhereAsksAndOkLogsInAnyway() throws Exception {
        open();
        // pad02 is held on another device, which raises a confirm dialog.
        submit("10086", "pad02", "pad123");
        waitFor("confirm dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("该账号已在其他设备登录，是否继续登录？", ((TextView) dialog.findViewById(R.id.tv_title_alertdialog)).getText().toString());
        // The first button cancels: the dialog closes and nothing starts.
        tap(dialog.findViewById(R.id.bt_one_alertdialog));
        assertFalse(dialog.isShowing());

        // Submitting again shows the same dialog object; its second button confirms and the login
        // goes through.
        tap(login.findViewById(R.id.btn_flogin_normal));
        waitFor("asked again", dialog::isShowing);
        tap(dialog.findViewById(R.id.bt_two_alertdialog));
        waitFor("main opened", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, nextScreen(login));
    }

    @Test
    public void agreementLinksFetchOnceAndOpenInWebView() throws Exception {
        open();
        // The first link tap waits on the server for the document's address, then starts
        // WebViewActivity with it in the url extra.
        tap(login.findViewById(R.id.agreement));
        waitFor("agreement opened", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent agreement = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.getStringExtra("url").endsWith("/files/agreement.html"));

        // The server is down and no wait follows the tap, yet the privacy intent is already there:
        // both links came from the first fetch.
        server.stop();
        tap(login.findViewById(R.id.privacy));
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertTrue(privacy.getStringExtra("url").endsWith("/files/privacy.html"));

        // The page loads the url extra and takes its title from what the chrome client reports.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(privacy.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "隐私政策");
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.title)).getText().toString());
        tap(page.findViewById(R.id.back));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backOnLoginExitsTheApp() {
        open();
        // Two login screens are open; back on the second must finish both and kill the process.
        LoginActivity first = login;
        open();
        login.onBackPressed();
        assertTrue(first.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
