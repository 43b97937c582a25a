/*
 * Shows an update dialog, downloads the APK and opens the package installer. showUpdate copies the
 * update fields into shared fields and calls setupDialog. setupDialog builds the dialog and finds
 * its views once, then on every call refreshes the text and buttons for forced or optional mode.
 * The update button calls startDownload, which switches the dialog to a progress layout and starts
 * a FileDownloader task. That task's listener updates the title and bar and, on completion, offers
 * install and launches the installer. Dismissing a forced update exits the app; dismissing an
 * optional one calls the callback.
 */
package com.briteren.curatopad.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briteren.curatopad.R;
import com.briteren.curatopad.bean.update.UpdateBean;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UpdateManager {
	/**
	 * Bound to the Context of the first getInstance call; later calls ignore their argument until
	 * reset clears the instance.
	 */
	public static UpdateManager instance;

	private Context context;
	private AlertDialog dialog;
	private String title;
	private String content;
	/**
	 * Copied from noUpdateNoPlay. When true, cancel is hidden, a single bottom button is shown,
	 * and dismissing exits the app.
	 */
	private boolean forceUpdate;
	private String downloadUrl;
	private DismissCallback callback;

	private TextView titleView;
	private TextView contentView;
	private ProgressBar progressBar;
	private View divider;
	private Button leftButton;
	private Button rightButton;
	private Button bottomButton;

	public static UpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateManager(context);
		}
		return instance;
	}

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * Each call overwrites the fields, and the dismiss listener reads forceUpdate and callback
	 * when it fires, so the latest call wins. callback must be non-null for an optional update.
	 */
	public void showUpdate(UpdateBean update, DismissCallback callback) {
		this.forceUpdate = update.noUpdateNoPlay;
		this.title = update.title;
		this.content = update.content;
		this.downloadUrl = update.download_url;
		this.callback = callback;
		setupDialog();
	}

	private void setupDialog() {
		if (dialog == null) {
			// The dismiss listener is attached only when the dialog is first built.
			dialog = new AlertDialog.Builder(context).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(dialogInterface -> {
				if (forceUpdate) {
					// Notifies the analytics agent that the process is ending, then exits through
					// ActivityStack.
					MobclickAgent.onKillProcess(context);
					ActivityStack.getInstance().exit(context);
				} else {
					callback.onDismiss();
				}
			});
			// The view fields are assigned only here, on the first build; later calls reuse them.
			dialog.show();

			Window window = dialog.getWindow();
			if (window != null) {
				// An empty ColorDrawable is transparent, so only the custom layout is visible.
				window.setBackgroundDrawable(new ColorDrawable());
				window.setContentView(R.layout.dialog_window_download);

				titleView = window.findViewById(R.id.tv_download_title);
				contentView = window.findViewById(R.id.tv_download_content);
				progressBar = window.findViewById(R.id.pb_download);
				divider = window.findViewById(R.id.view_download_line);
				leftButton = window.findViewById(R.id.bt_download_left);
				rightButton = window.findViewById(R.id.bt_download_right);
				bottomButton = window.findViewById(R.id.bt_download_bottom);
			}
		} else {
			dialog.show();
		}

		// Runs on every call and undoes the layout changes made by startDownload or completed,
		// such as a visible progress bar.
		titleView.setText(title);
		contentView.setVisibility(View.VISIBLE);
		contentView.setText(content);
		progressBar.setVisibility(View.GONE);
		// Forced mode shows only the bottom button; optional mode shows cancel, the divider and
		// update side by side.
		leftButton.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
		divider.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
		rightButton.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
		bottomButton.setVisibility(forceUpdate ? View.VISIBLE : View.GONE);
		if (forceUpdate) {
			bottomButton.setText(context.getString(R.string.update_imm));
			bottomButton.setOnClickListener(view -> startDownload(downloadUrl));
		} else {
			leftButton.setText(context.getString(R.string.cancel));
			// Dismissing runs the dismiss listener, which calls the callback because the update is
			// optional.
			leftButton.setOnClickListener(view -> dialog.dismiss());
			rightButton.setText(context.getString(R.string.update_imm));
			rightButton.setOnClickListener(view -> startDownload(downloadUrl));
		}
	}

	private void startDownload(String url) {
		if (dialog == null) {
			return;
		}

		try {
			contentView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			bottomButton.setVisibility(View.VISIBLE);
			titleView.setText(context.getString(R.string.start_download));
			bottomButton.setText(context.getString(R.string.cancel));
			// The id is derived from the same URL and path as the task below, so pause targets
			// this download; the dismiss then runs the listener, exiting the app when the update
			// is forced.
			bottomButton.setOnClickListener(view -> {
				// Stops the download too, so it neither goes on nor opens the installer.
				FileDownloader.getImpl().pause(FileDownloadUtils.generateId(url, MediaCache.getApkPath(url)));
				dialog.dismiss();
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		FileDownloader.setup(context);
		FileDownloader.getImpl()
				.create(url)
				.setPath(MediaCache.getApkPath(url))
				.setListener(new FileDownloadListener() {
					@Override
					protected void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
						Logger.logVerbose("download", "pending");
					}

					@Override
					protected void connected(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
						Logger.logVerbose("download", "connected");
					}

					@Override
					protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
						Logger.logVerbose("download", "progress");
						try {
							if (titleView != null) {
								titleView.setText(String.format(context.getString(R.string.downloading),
										TimeUtil.formatFileSize(soFarBytes), TimeUtil.formatFileSize(totalBytes)));
							}
							if (progressBar != null) {
								// Example: 2,500,000 of 10,000,000 bytes sets the bar to 25.
								progressBar.setProgress((int) (soFarBytes * 1.0f / (totalBytes * 1.0f) * 100));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void blockComplete(BaseDownloadTask baseDownloadTask) {
						Logger.logVerbose("download", "blockComplete");
					}

					@Override
					protected void retry(BaseDownloadTask baseDownloadTask, Throwable throwable, int retryingTimes, int soFarBytes) {
						Logger.logVerbose("download", "retry");
					}

					@Override
					protected void completed(BaseDownloadTask baseDownloadTask) {
						// Fills the bar and switches to a cancel and install pair. The installer
						// opens at once, and the install button lets the user open it again.
						Logger.logVerbose("download", "completed");
						try {
							if (titleView != null) {
								titleView.setText(context.getString(R.string.downloaded));
							}
							if (progressBar != null) {
								progressBar.setProgress(100);
							}
							if (leftButton != null && rightButton != null && bottomButton != null) {
								leftButton.setVisibility(View.VISIBLE);
								divider.setVisibility(View.VISIBLE);
								rightButton.setVisibility(View.VISIBLE);
								bottomButton.setVisibility(View.GONE);
								leftButton.setText(context.getString(R.string.cancel));
								leftButton.setOnClickListener(view -> dialog.dismiss());
								rightButton.setText(context.getString(R.string.update_install));
								rightButton.setOnClickListener(view -> installApk(new File(MediaCache.getApkDir() + baseDownloadTask.getFilename())));
							}
							installApk(new File(MediaCache.getApkDir() + baseDownloadTask.getFilename()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
						Logger.logVerbose("download", "paused");
					}

					@Override
					protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
						Logger.logVerbose("download", "error:" + baseDownloadTask.getUrl() + throwable.toString());
					}

					@Override
					protected void warn(BaseDownloadTask baseDownloadTask) {
						Logger.logVerbose("download", "warn");
					}
				})
				.start();
	}

	/**
	 * Passes a file URI with the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the stored Context may not be an Activity.
	 */
	private void installApk(File apk) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(install);
	}

	/**
	 * The next getInstance builds a new manager with the Context it is given and no dialog.
	 */
	public static void reset() {
		instance = null;
	}

	public interface DismissCallback {
		void onDismiss();
	}
}
