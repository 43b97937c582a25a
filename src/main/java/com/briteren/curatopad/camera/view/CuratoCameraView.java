/*
 * Extends the QR reader view so every preview frame feeds two background jobs: a QR decode, and a
 * face search that is throttled. onPreviewFrame counts frames, stores the current preview size and
 * hands the raw bytes to decodeQr and detectFace. Each of those starts a new AsyncTask only when
 * its previous one is not running. Both tasks share the flags decodeEnabled, running, faceBusy and
 * faceFound, and startCamera resets them. The first QR result stops the camera and the first face
 * crop stops the preview; each then reports to the DetectionListener.
 */
package com.briteren.curatopad.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.dlazaro66.qrcodereaderview.QRToViewPointTransformer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.briteren.curatopad.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/*
	自定义相机类：继承二维码扫描的相机类
 */
public class CuratoCameraView extends QRCodeReaderView {
	/**
	 * True between startCamera and stopCamera; results that arrive while it is false are dropped,
	 * so nothing reaches the listener once the camera has stopped.
	 */
	private boolean running = false;
	/**
	 * When false, tasks still start but return null without decoding, so frames keep flowing and
	 * no callback fires.
	 */
	private boolean decodeEnabled = true; // 是否处理摄像头数据

	// 二维码扫描的相关设置
	private QrDecodeTask qrTask;

	private FaceDetectTask faceTask;
	/**
	 * Set only in startCamera, so face detection waits at least 1500 ms after each start.
	 */
	private long lastDetectTime;
	/**
	 * Incremented once per frame and never reset by startCamera; detectFace uses it to pick every
	 * tenth frame.
	 */
	private int frameCount; // 帧数个数
	/**
	 * Set in the background while a frame is being converted and cleared on delivery, but only
	 * while running.
	 */
	private boolean faceBusy = false;
	/**
	 * Latched by the first delivered face so that no further face task starts until startCamera
	 * clears it.
	 */
	private boolean faceFound = false;

	private DetectionListener detectionListener;
	/**
	 * Refreshed on every frame before the tasks start; both tasks read it to interpret the frame
	 * bytes.
	 */
	private Camera.Size previewSize;

	public CuratoCameraView(Context context) {
		this(context, null);
	}

	public CuratoCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setDecodeEnabled(boolean decodeEnabled) {
		this.decodeEnabled = decodeEnabled;
	}

	/**
	 * 被相机自动调用，传递摄像头原始数据进行处理
	 * */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		super.onPreviewFrame(data, camera);
		frameCount++;    // 每预览一帧，统计一次
		Logger.logError(TAG, "帧数:" + frameCount);
		// Read from the camera parameters each frame, so a size change is picked up on the next
		// frame.
		previewSize = cameraManager.camera.getCamera().getParameters().getPreviewSize();
		decodeQr(data);
		detectFace(data);
	}

	/*
		二维码扫描
	 */
	private void decodeQr(byte[] data) {
		// A new instance is needed each time because an AsyncTask runs only once; frames that
		// arrive while a decode is running are skipped, not queued.
		if (qrTask == null || qrTask.getStatus() != AsyncTask.Status.RUNNING) {
			Logger.logError(TAG, "二维码扫描正在运行");
			qrTask = new QrDecodeTask(this, decodeHints);
			qrTask.execute(data);
		}
	}

	/*
		人脸检测
	 */
	private void detectFace(byte[] data) {
		Logger.logError(TAG, "帧数:" + frameCount);
		// All conditions must hold. For example, if startCamera ran 1.5 s ago or more, the next
		// frame whose count is a multiple of ten starts a task, provided no face is pending or
		// found and no face task is running.
		if (frameCount >= 10 && System.currentTimeMillis() - lastDetectTime >= 1500 && frameCount % 10 == 0
				&& !faceBusy && !faceFound && (faceTask == null || faceTask.getStatus() != AsyncTask.Status.RUNNING)) {
			Logger.logError(TAG, "人脸扫描正在运行");
			faceTask = new FaceDetectTask();
			faceTask.execute(data);
		}
	}

	/**
	 * Stop processing images in a asyncTask
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// cancel(true) interrupts the task, and a cancelled task does not get onPostExecute;
		// nulling the fields lets the next frame start fresh tasks.
		if (qrTask != null) {
			qrTask.cancel(true);
			qrTask = null;
		}
		if (faceTask != null) {
			faceTask.cancel(true);
			faceTask = null;
		}
	}

	/**
	 * 打开预览
	 * */
	@Override
	public void startCamera() {
		super.startCamera();
		// Restarts the 1500 ms wait and clears the face flags, so face detection can fire again
		// after an earlier hit stopped the preview.
		lastDetectTime = System.currentTimeMillis();
		running = true;
		faceFound = false;
		faceBusy = false;
	}

	/**
	 * 关闭预览
	 * */
	@Override
	public void stopCamera() {
		super.stopCamera();
		// Clears only running; faceFound stays set until the next startCamera.
		running = false;
	}

	/**
	 * 设置检测的监听，在{@link QrDecodeTask } 及{@link FaceDetectTask}调用
	 * */
	public void setOnDetectedListener(DetectionListener listener) {
		this.detectionListener = listener;
	}

	/**
	 * 自定义的扫描二维码的进程
	 * */
	private class QrDecodeTask extends AsyncTask<byte[], Void, Result> {
		private final QRToViewPointTransformer pointTransformer = new QRToViewPointTransformer();
		/**
		 * Once the view is gone, decodeFrame skips decoding and returns null.
		 */
		private final WeakReference<QRCodeReaderView> viewRef;
		private final WeakReference<Map<DecodeHintType, Object>> hintsRef;

		public QrDecodeTask(QRCodeReaderView view, Map<DecodeHintType, Object> hints) {
			viewRef = new WeakReference<>(view);
			hintsRef = new WeakReference<>(hints);
		}

		@Override
		protected Result doInBackground(byte[]... params) {
			return decodeFrame(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			deliverResult(result);
		}

		/**
		 * Builds a luminance source from the raw frame at previewSize, binarizes it with
		 * HybridBinarizer and decodes it with the view's reader. Checksum, not-found and format
		 * failures are logged and give null.
		 */
		protected Result decodeFrame(byte[]... params) {
			Result rawResult = null;
			QRCodeReaderView view = viewRef.get();
			if (view != null && decodeEnabled) {
				LuminanceSource source = view.cameraManager.buildLuminanceSource(
						params[0],
						previewSize.width,
						previewSize.height);
				HybridBinarizer hybBin = new HybridBinarizer(source);
				BinaryBitmap bitmap = new BinaryBitmap(hybBin);

				try {
					rawResult = view.qrCodeReader.decode(bitmap, hintsRef.get());
				} catch (ChecksumException e) {
					Logger.logDebug(TAG, "ChecksumException：" + e);
				} catch (NotFoundException e) {
					Logger.logDebug(TAG, "No QR Code found：" + e);
				} catch (FormatException e) {
					Logger.logDebug(TAG, "FormatException：" + e);
				} finally {
					// Runs whether or not decoding succeeded, so reader state never carries over
					// to the next frame.
					view.qrCodeReader.reset();
				}
			}
			return rawResult;
		}

		/**
		 * Runs on the UI thread. Only the first non-null result while running is reported.
		 */
		protected void deliverResult(Result result) {
			super.onPostExecute(result);
			if (running && result != null) {
				// stopCamera sets running to false before the listener runs, so any later QR
				// result is ignored.
				stopCamera(); // 停止摄像头
				if (detectionListener != null) {
					detectionListener.onQrDetected(result.getText());
				}
			}
		}
	}

	/*
		人脸检测：将bitmap编码流返回到当前使用中的页面上
	 */
	private class FaceDetectTask extends AsyncTask<byte[], String, String> {

		@Override
		protected String doInBackground(byte[]... datas) {
			return findFace(datas);
		}

		@Override
		protected void onPostExecute(String s) { // 返回的是已经编码好的根据图片生成的bitmap编码流
			deliverFace(s);
		}

		/**
		 * 人脸检测的进程
		 * */
		protected String findFace(byte[]... params) {
			Logger.logVerbose("facepp", "检测人脸");
			if (decodeEnabled) {
				byte[] jpegData = FrameUtils.toJpeg(params[0], previewSize.width, previewSize.height);
				faceBusy = true;
				Bitmap bitmap =
						FrameUtils
								.normalizeOrientation(BitmapFactory
										.decodeByteArray(jpegData, 0, jpegData.length))
								.copy(Bitmap.Config.RGB_565, true);
				int originalWidth = bitmap.getWidth();
				int originalHeight = bitmap.getHeight();
				// An odd dimension is stretched by one pixel; for example, 641x480 becomes
				// 642x480.
				if (originalWidth % 2 == 1) {
					originalWidth += 1;
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() + 1, bitmap.getHeight(), false);
				}
				if (originalHeight % 2 == 1) {
					originalHeight += 1;
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() + 1, false);
				}
				// FaceDetector needs an even width, so the bitmap was padded above; try all four orientations
				for (int i = 0; i < 4; i++) {
					if (isCancelled()) {
						return null;
					}
					// Each rotation is applied to the previous iteration's bitmap, so the angles
					// add up to 0, 90, 270 and 540 degrees; the last equals 180, which covers all
					// four orientations.
					bitmap = FrameUtils.rotateBitmap(bitmap, 90 * i, i == 0);
					// Searches for at most one face, and only faces[0] is used.
					FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
					FaceDetector.Face[] faces = new FaceDetector.Face[1];
					if (faceDetector.findFaces(bitmap, faces) > 0) {
						Logger.logVerbose("facepp", "方向" + i + "检测到人脸");
						PointF midPoint = new PointF();
						FaceDetector.Face face = faces[0];
						face.getMidPoint(midPoint);
						float eyesDistance = face.eyesDistance();
						float offset = eyesDistance / 2;
						// Builds a box 2×eyesDistance+20 wide centred on the eye midpoint, shifted
						// down and stretched by half the eye distance. Example: midpoint
						// (200,150), eyesDistance 40 gives x=150, y=120, width=100, height=120.
						int x = (int) (midPoint.x - eyesDistance - 10);
						int y = (int) (midPoint.y - eyesDistance - 10 + offset);
						int width = (int) (eyesDistance * 2 + 10 * 2);
						int height = (int) (eyesDistance * 2 + 10 * 2 + offset);
						// Left and top are clamped to zero first, then width and height are
						// trimmed so the box ends inside the bitmap.
						if (x < 0) {
							x = 0;
						}
						if (y < 0) {
							y = 0;
						}
						if (x + width > bitmap.getWidth()) {
							width = bitmap.getWidth() - x;
						}
						if (y + height > bitmap.getHeight()) {
							height = bitmap.getHeight() - y;
						}
						bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
						try {
							// The encoded string goes to onFaceDetected; an IOException gives
							// null, the same result as finding no face.
							String result = FrameUtils.encodeBitmap(bitmap);
							bitmap.recycle();
							return result;
						} catch (IOException e) {
							return null;
						}
					}
					Logger.logError(TAG, "没有人脸");
				}
				// Reached only after all four rotations found no face.
				Logger.logError(TAG, "没有人脸");
				bitmap.recycle();
				return null;
			} else {
				Logger.logVerbose("facepp", "检测人脸暂停中");
				return null;
			}
		}

		/**
		 * Runs on the UI thread. If it runs while running is false, faceBusy stays set until
		 * startCamera clears it, so no further face task starts.
		 */
		protected void deliverFace(String string) {
			super.onPostExecute(string);
			if (running) {
				faceBusy = false;
				if (string != null && !faceFound) {
					faceFound = true;
					if (cameraManager != null) {
						// Stops the preview through cameraManager rather than calling stopCamera,
						// so running stays true.
						cameraManager.stopPreview();
					}
					if (detectionListener != null) {
						detectionListener.onFaceDetected(string);
					}
				}
			}
		}
	}

	/**
	 * Both callbacks run on the UI thread. onQrDetected receives the decoded text and
	 * onFaceDetected receives the string from FrameUtils.encodeBitmap.
	 */
	public interface DetectionListener {
		void onQrDetected(String data);

		void onFaceDetected(String data);
	}
}
