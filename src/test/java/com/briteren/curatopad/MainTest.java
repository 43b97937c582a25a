/*
 * Covers MainActivity once logged in: the media carousel built from the server's display list,
 * video caching and fetching again, the periodic heartbeat that refreshes the list, the bottom
 * control bar and clock, the update dialog in optional, forced and cancelled forms, and logout by
 * password. open decides whether an update is offered by lowering update.version_code to 1. Tests
 * change data while the screen runs and move the main looper's clock to reach timers, using
 * waitFor when a download or request must finish.
 */
package com.briteren.curatopad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.briteren.curatopad.activity.LoginActivity;
import com.briteren.curatopad.activity.MainActivity;
import com.briteren.curatopad.bean.update.UpdateBean;
import com.briteren.curatopad.http.HttpHelper;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.MediaCache;
import com.briteren.curatopad.util.TimeUtil;
import com.briteren.curatopad.util.UpdateManager;
import com.briteren.curatopad.view.BannerView;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends Harness {
    private MainActivity main;
    private BannerView banner;

    private void open(boolean newerVersion) throws InterruptedException {
        if (!newerVersion) {
            // With version_code 1 no update is offered; left as the file has it, the update dialog
            // appears.
            data.getAsJsonObject("update").addProperty("version_code", 1);
        }
        loggedIn("pad01", "pad123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        banner = main.findViewById(R.id.bv_multi_media);
    }

    private int page() {
        // Index 1 is the first live entry; 0 and the last index hold the copies.
        return ((ViewPager) banner.findViewById(R.id.vp)).getCurrentItem();
    }

    private Dialog shownDialog() throws InterruptedException {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void carouselPlaysTheListWithItsVideoFromTheCache() throws Exception {
        // A video not in the list; applying the list deletes it from the cache.
        File unlisted = new File(MediaCache.getVideoDir(), "old.mp4");
        assertTrue(unlisted.createNewFile());
        open(false);
        // Three live entries between the head and tail copies; the expired one is dropped.
        waitFor("list applied", () -> banner.getPageData().size() == 5);
        assertFalse(unlisted.exists());
        // Entry 2 is the listed video; MediaCache derives its cache file from the url.
        File video = MediaCache.getVideoFile(banner.getPageData().get(2).url);
        waitFor("video downloaded", video::isFile);

        // The first entry shows for 5 s, then the carousel reaches the video, which plays from the
        // cached file in the video layout.
        idleFor(5000);
        assertEquals(2, page());
        VideoView videoView = main.findViewById(R.id.video_kanner);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_video).getVisibility());
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());

        // A new list waits for the clip to end.
        data.getAsJsonArray("display").remove(2);
        // A minute of clock reaches the heartbeat, which fetches the shorter list; while the clip
        // plays it is only marked in hasNewData.
        idleFor(60000);
        waitFor("new list held back", () -> ReflectionHelpers.getField(main, "hasNewData"));
        assertEquals(5, banner.getPageData().size());
        // Ending the clip applies the held list: one live entry fewer, 5 pages down to 4.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        idleFor(10);
        assertEquals(4, banner.getPageData().size());
    }

    @Test
    public void aVideoWhoseDownloadFailedIsFetchedAgainWhenItsTurnComes() throws Exception {
        // A copy of the files folder without ad2.mp4, so the video's first download fails.
        File files = Files.createTempDirectory("files").toFile();
        assertTrue(new File(files, "faces").mkdir());
        for (String name : new String[]{"faces/1001.png", "faces/1002.png", "ad1.png", "ad3.png"}) {
            Files.copy(new File("stubs/data/files", name).toPath(), new File(files, name).toPath());
        }
        // The new server is stored in server so the harness stops it after the test.
        server.stop();
        server = new StandInServer(data, files);
        System.setProperty(HttpHelper.SERVER_PROPERTY, "http://127.0.0.1:" + server.start(0));
        open(false);
        waitFor("list applied", () -> banner.getPageData().size() == 5);
        String url = banner.getPageData().get(2).url;
        File video = MediaCache.getVideoFile(url);
        // FileDownloader keeps the error status, keyed by url and path.
        waitFor("download failed", () -> FileDownloader.getImpl().getStatus(url, video.getPath()) == FileDownloadStatus.error);

        // Once the file exists, passing the video page again restarts the download.
        Files.copy(new File("stubs/data/files/ad2.mp4").toPath(), new File(files, "ad2.mp4").toPath());
        // The carousel passes the video page, which starts the download again.
        idleFor(5000);
        waitFor("fetched again", video::isFile);
    }

    @Test
    public void imagesAdvanceAfterTheirSecondsAndTheHeartbeatKeepsTheListWhenTheServerFails() throws Exception {
        // Removing display entry 1 leaves two live entries, 4 pages.
        data.getAsJsonArray("display").remove(1);
        open(false);
        waitFor("list applied", () -> banner.getPageData().size() == 4);
        // The first image holds for 5 s: still page 1 at 4.9 s, page 2 by 5.1 s.
        idleFor(4900);
        assertEquals(1, page());
        idleFor(200);
        assertEquals(2, page());

        // One entry left; after the next heartbeat the pager holds just that page, with no copies.
        data.getAsJsonArray("display").remove(1);
        idleFor(60000);
        waitFor("new list applied", () -> banner.getPageData().size() == 1);
        // With the server down the next heartbeat fails; settle lets the failure arrive and the
        // last list stays.
        server.stop();
        idleFor(60000);
        settle();
        assertEquals(1, banner.getPageData().size());
        assertEquals("ad1.png", MediaCache.getFileName(banner.getPageData().get(0).url));
    }

    @Test
    public void padControlsToggleTheBarMoveTheCarouselAndTickTheClock() throws Exception {
        data.getAsJsonArray("display").remove(1);
        open(false);
        waitFor("list applied", () -> banner.getPageData().size() == 4);
        View player = main.findViewById(R.id.ibt_main_player);
        // Tapping the bottom bar shows the controls instead of the clock and pauses the carousel,
        // so 10 s later it is still on page 1.
        tap(main.findViewById(R.id.layout_bottom));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ibt_main_scan).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_main_time).getVisibility());
        assertTrue("paused", player.isSelected());
        Set<Integer> colours = new HashSet<>();
        for (int id : new int[]{R.id.ibt_main_scan, R.id.ibt_main_upper, R.id.ibt_main_player, R.id.ibt_main_lower, R.id.ibt_main_logout}) {
            colours.add(colour(main.findViewById(id)));
        }
        idleFor(10000);
        assertEquals(1, page());

        // lower moves forward one page and upper back one.
        tap(main.findViewById(R.id.ibt_main_lower));
        assertEquals(2, page());
        tap(main.findViewById(R.id.ibt_main_upper));
        assertEquals(1, page());
        tap(player);
        assertFalse(player.isSelected());
        colours.add(colour(player));
        assertEquals("each control its own colour", 6, colours.size());

        TextView clock = main.findViewById(R.id.tv_main_time);
        // Clearing the clock first proves the tick rewrote it in this format.
        clock.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleFor(10);
        assertEquals(TimeUtil.formatCurrentTime("yyyy年MM月dd日  HH:mm"), clock.getText().toString());
    }

    /**
     * getCurrent gives the drawable for the view's present state, so the selected player gives a
     * different colour from the unselected one; the five controls plus that give six.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    @Test
    public void newerVersionCanBeDeclinedAndIsAskedAgainOnANewDay() throws Exception {
        open(true);
        Dialog dialog = shownDialog();
        // The optional dialog names the version and has no bottom button.
        assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.tv_download_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_download_bottom).getVisibility());
        // The left button declines; the carousel then starts with the full list.
        tap(dialog.findViewById(R.id.bt_download_left));
        assertFalse(dialog.isShowing());
        waitFor("carousel started", () -> banner.getPageData().size() == 5);

        // mDateDay at -1 makes the next time tick look like a new day, which asks again.
        ReflectionHelpers.setField(main, "mDateDay", -1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor("asked again", dialog::isShowing);
    }

    @Test
    public void cancelStopsTheUpdateDownload() throws Exception {
        // This APK server sends a part and holds the rest, so the download still runs at cancel.
        ServerSocket apkServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Takes one connection, announces 1 MiB but sends 64 KiB, then blocks on a read for up to
        // 20 s, so the transfer stays open.
        new Thread(() -> {
            try (Socket socket = apkServer.accept()) {
                socket.setSoTimeout(20000);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1048576\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[65536]);
                socket.getOutputStream().flush();
                socket.getInputStream().read();
            } catch (IOException ignored) {
            }
        }).start();
        UpdateBean update = new UpdateBean();
        update.download_url = "http://127.0.0.1:" + apkServer.getLocalPort() + "/curatopad-1.1.apk";
        String path = MediaCache.getApkPath(update.download_url);
        // Shown on a bare Activity, with an empty callback, independent of MainActivity.
        UpdateManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get()).showUpdate(update, () -> {
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button starts the download; the bottom button then cancels it.
        tap(dialog.findViewById(R.id.bt_download_right));
        // Connected: the server has answered and the data is flowing.
        waitFor("downloading", () -> FileDownloader.getImpl().getStatus(update.download_url, path) == FileDownloadStatus.connected
                || FileDownloader.getImpl().getStatus(update.download_url, path) == FileDownloadStatus.progress);
        tap(dialog.findViewById(R.id.bt_download_bottom));
        assertFalse(dialog.isShowing());
        // Cancel leaves the download paused in FileDownloader.
        waitFor("download stopped", () -> FileDownloader.getImpl().getStatus(update.download_url, path) == FileDownloadStatus.paused);
        apkServer.close();
    }

    @Test
    public void forcedUpdateDownloadsAndOffersInstallAndClosingItExits() throws Exception {
        // noUpdateNoPlay makes the update forced: there is no decline button, and the bottom
        // button downloads.
        data.getAsJsonObject("update").addProperty("noUpdateNoPlay", true);
        open(true);
        Dialog dialog = shownDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_download_left).getVisibility());
        tap(dialog.findViewById(R.id.bt_download_bottom));
        waitFor("install offered", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // Saved under MediaCache's APK path for its file name, and complete: the same length as
        // the served file.
        assertEquals(new File(MediaCache.getApkPath("curatopad-1.1.apk")), apk);
        assertEquals(new File("stubs/data/files/curatopad-1.1.apk").length(), apk.length());
        assertEquals("下载完成", ((TextView) dialog.findViewById(R.id.tv_download_title)).getText().toString());

        // Dismissing the forced dialog finishes the screen and kills the process.
        dialog.dismiss();
        idleFor(10);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void logoutNeedsTheServersPasswordAndItsDialogClosesItself() throws Exception {
        open(false);
        tap(main.findViewById(R.id.ibt_main_logout));
        Dialog dialog = shownDialog();
        EditText password = dialog.findViewById(R.id.et_logout);
        // Six characters trigger the check with no button; a wrong password toasts and closes the
        // dialog.
        password.setText("111111");
        waitFor("wrong password", () -> "密码错误".equals(toast()));
        assertFalse(dialog.isShowing());

        tap(main.findViewById(R.id.ibt_main_logout));
        // Reopening shows the same dialog with the field cleared.
        assertTrue(dialog.isShowing());
        assertEquals("", password.getText().toString());
        // Left alone, the dialog closes after 20 s of clock.
        idleFor(20000);
        assertFalse("closed after 20 s", dialog.isShowing());

        tap(main.findViewById(R.id.ibt_main_logout));
        // The server's logout password starts the login screen, finishes main and clears the saved
        // login.
        password.setText("654321");
        waitFor("login opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class, nextScreen(main));
        assertTrue(main.isFinishing());
        assertFalse(LoginPrefs.getInstance().isLoggedIn(app));
    }
}
