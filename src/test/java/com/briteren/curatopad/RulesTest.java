/*
 * Checks the app's rules area by area under Robolectric, against the server Harness holds:
 * TimeUtil, text shortening, video cache cleanup, the banner's looping pages, logout and
 * BaseRequest's reply sorting. request runs one BaseRequest and either waits for its callback or
 * cancels it. The last test stops the server, so its no-answer case has to come last.
 */
package com.briteren.curatopad;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.bean.multiMedia.MultimediaBean;
import com.briteren.curatopad.http.BaseRequest;
import com.briteren.curatopad.http.HttpHelper;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.MediaCache;
import com.briteren.curatopad.util.StringUtil;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.view.BannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends Harness {

    @Test
    public void timeUtilFormatsInChinaTimeAndChecksWindowsSizesAndTaps() throws Exception {
        // 1700000000 is read as seconds, which is 22:13:20 UTC on 2023-11-14; the expected
        // 06:13:20 on the 15th is that instant eight hours ahead.
        assertEquals("2023-11-15 06:13:20", TimeUtil.formatTimestamp(1700000000L, "yyyy-MM-dd HH:mm:ss"));
        assertTrue(TimeUtil.isInTimeRange("2020-01-01 00:00:00", "2099-12-31 23:59:59"));
        assertFalse(TimeUtil.isInTimeRange("2019-01-01 00:00:00", "2020-01-01 00:00:00"));
        assertFalse(TimeUtil.isInTimeRange("2098-01-01 00:00:00", "2099-12-31 23:59:59"));
        assertTrue("an unreadable start passes", TimeUtil.isInTimeRange("soon", "2099-12-31 23:59:59"));
        // Sizes step by 1024 and print two decimals: a negative size prints 0bytes, 1023 stays in
        // bytes, 1536 = 1.5 × 1024 gives 1.50KB, and the next two are 1.5 × 1024² and 1.5 × 1024³.
        assertEquals("0bytes", TimeUtil.formatFileSize(-5));
        assertEquals("1023bytes", TimeUtil.formatFileSize(1023));
        assertEquals("1.50KB", TimeUtil.formatFileSize(1536));
        assertEquals("1.50MB", TimeUtil.formatFileSize(1572864));
        assertEquals("1.50GB", TimeUtil.formatFileSize(1610612736L));
        // isValidClick keeps the last accepted tap between calls, so the test first waits out any
        // earlier one. An immediate second call is refused and one 310 ms later passes, so the gap
        // it requires is under 310 ms.
        Thread.sleep(310);
        assertTrue(TimeUtil.isValidClick());
        assertFalse(TimeUtil.isValidClick());
        Thread.sleep(310);
        assertTrue(TimeUtil.isValidClick());
    }

    @Test
    public void abbreviateCountsAsciiPairsAsOne() {
        // A Chinese character counts as one unit and an ASCII letter as half. With true, 6 units
        // are kept (12 letters or 6 characters); with false, 8 units (16 letters), so seven
        // Chinese characters fit and come back whole.
        assertEquals("abcdefghijkl...", StringUtil.abbreviate("abcdefghijklmnopq", true));
        assertEquals("abcdefghijklmnop...", StringUtil.abbreviate("abcdefghijklmnopq", false));
        assertEquals("一二三四五六...", StringUtil.abbreviate("一二三四五六七", true));
        assertEquals("一二三四五六七", StringUtil.abbreviate("一二三四五六七", false));
        assertEquals("", StringUtil.abbreviate("", true));
    }

    /**
     * Each item is current from 2020 to 2099 and has 5 in second, which the banner test's 5000 ms
     * idle matches.
     */
    private static MultimediaBean.Multimedia media(String type, String url) {
        MultimediaBean.Multimedia media = new MultimediaBean.Multimedia();
        media.type = type;
        media.url = url;
        media.second = 5;
        media.s_time = "2020-01-01 00:00:00";
        media.e_time = "2099-12-31 23:59:59";
        return media;
    }

    @Test
    public void mediaCacheKeepsOnlyListedVideosAndTheirPartialDownloads() throws Exception {
        assertEquals("c.mp4", MediaCache.getFileName("http://host/a/b/c.mp4"));
        assertEquals("c.mp4", MediaCache.getFileName("c.mp4"));
        String dir = MediaCache.getVideoDir();
        List<String> names = Arrays.asList("a.mp4", "a.mp4.temp", "b.png", "c.mp4");
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // Only video entries keep files: a.mp4 and its a.mp4.temp partial download stay, b.png
        // goes although it is listed as an image, and unlisted c.mp4 goes.
        MediaCache.deleteUnusedVideos(new ArrayList<>(Arrays.asList(media("video", "http://host/a.mp4"), media("image", "http://host/b.png"))));
        assertTrue(new File(dir, "a.mp4").exists());
        assertTrue(new File(dir, "a.mp4.temp").exists());
        assertFalse(new File(dir, "b.png").exists());
        assertFalse(new File(dir, "c.mp4").exists());
    }

    @Test
    public void bannerPadsBothEndsAndWrapsAround() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BannerView banner = new BannerView(activity);
        activity.setContentView(banner);
        banner.setData(activity.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(
                media("video", "http://host/a.mp4"), media("image", "http://host/b.png"), media("image", "http://host/c.png"))));
        // Three items give five pages, with a padding page of type default at each end. The head
        // one carries the last item's url, so page 1 is the first item.
        List<MultimediaBean.Multimedia> pages = banner.getPageData();
        assertEquals(5, pages.size());
        assertEquals("default", pages.get(0).type);
        assertEquals("http://host/c.png", pages.get(0).url);
        assertEquals("http://host/a.mp4", pages.get(1).url);
        assertEquals("default", pages.get(4).type);
        assertEquals("video", pages.get(4).url);

        ViewPager pager = banner.findViewById(R.id.vp);
        // The banner's listener is read out of ViewPager's private list by reflection. The test
        // then reports the idle state itself, which is the point at which the banner leaves a
        // padding page.
        List<ViewPager.OnPageChangeListener> listeners = ReflectionHelpers.getField(pager, "mOnPageChangeListeners");
        // Idle on tail padding page 4 jumps to page 1, the first item; idle on head padding page 0
        // jumps to page 3, the last item.
        pager.setCurrentItem(4, false);
        listeners.get(0).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        listeners.get(0).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(3, pager.getCurrentItem());

        // After a single page, a longer list plays on by itself again.
        banner.setData(activity.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(media("image", "http://host/b.png"))));
        // Two items give four pages, and the pager restarts on page 1. After idleFor(5000), the
        // five seconds an item shows, it is on page 2.
        banner.setData(activity.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(
                media("image", "http://host/b.png"), media("image", "http://host/c.png"))));
        assertEquals(1, pager.getCurrentItem());
        idleFor(5000);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void logoutKeepsTheCompanyForTheNextLogin() throws Exception {
        loggedIn("pad01", "pad123");
        LoginPrefs prefs = LoginPrefs.getInstance();
        prefs.saveLogin(app, "10086", "pad01");
        assertTrue(prefs.isLoggedIn(app));
        // logout empties the token but keeps the company number and account for the next login.
        prefs.logout(app);
        assertFalse(prefs.isLoggedIn(app));
        assertEquals("", prefs.getToken(app));
        assertEquals("10086", prefs.getLoginCompany(app));
        assertEquals("pad01", prefs.getLoginAccount(app));
    }

    /** Sends params to the stand-in at path; gives "ok: json", the ErrorBean, or null when cancelled. */
    private Object[] request(String path, Map<String, Object> params, boolean cancel) throws InterruptedException {
        Object[] reply = new Object[1];
        new BaseRequest(app) {
            @Override
            protected String getUrl() {
                return "https://api.example" + path;
            }

            @Override
            protected Map<String, Object> getParams() {
                return params;
            }

            @Override
            protected void onSuccess(String json) {
                reply[0] = "ok: " + json;
            }

            @Override
            protected void onFail(ErrorBean errorBean) {
                reply[0] = errorBean;
            }
        }.execute();
        if (cancel) {
            // Cancelling under app.toString() stops this request, so that key must match what
            // BaseRequest(app) uses. settle lets any late callback run, and the reply must stay
            // null.
            HttpHelper.cancelRequests(app.toString());
            settle();
        } else {
            waitFor("a reply", () -> reply[0] != null);
        }
        return reply;
    }

    @Test
    public void baseRequestSortsRepliesByStatus() throws Exception {
        Map<String, Object> params = new HashMap<>();
        assertTrue(((String) request("/application.php/Home/User/getAgreement", params, false)[0]).contains("agreement_url"));
        assertNull(request("/application.php/Home/User/getAgreement", params, true)[0]);

        params.put("company_num", "10086");
        // 10086 must be the server's company number, or login would refuse with another message.
        // Without an account and password it refuses with code 1, and a false status reaches
        // onFail with isNetFail false.
        ErrorBean refused = (ErrorBean) request("/application.php/Home/User/login", params, false)[0];
        assertEquals(1, refused.code);
        assertEquals("账号或密码错误", refused.msg);
        assertFalse(refused.isNetFail);

        // HTML in place of JSON counts as a network failure.
        ErrorBean notJson = (ErrorBean) request("/files/agreement.html", params, false)[0];
        assertTrue(notJson.isNetFail);
        // With the server stopped nothing answers, and the request fails with the network message.
        server.stop();
        ErrorBean noAnswer = (ErrorBean) request("/application.php/Home/User/getAgreement", params, false)[0];
        assertTrue(noAnswer.isNetFail);
        assertEquals("网络连接失败，请检查网络", noAnswer.msg);
    }
}
