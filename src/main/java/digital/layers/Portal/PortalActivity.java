/*
 * Hosts a web portal inside a WebView and routes its requests through a single bottom-sheet
 * dialog. onCreate reads PortalParams from the launching intent. It then sets up the dialog views,
 * the WebPortalController with its delegate, the network listener and the keyboard listener, and
 * finally loads the controller. Delegate callbacks for JS alerts, downloads, links, permissions,
 * barcode scans and archive updates build DialogAction promises and pass them to presentDialog.
 * presentDialog keeps at most one active action in mDialogAction; finishing that action clears it,
 * collapses the sheet and unblocks the controller. Outcomes leave the activity as result-intent
 * extras keyed by RESULT_PAYLOAD or RESULT_GO_TO_PATH.
 */
package digital.layers.Portal;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.getcapacitor.JSObject;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.BarcodeResult;

import digital.layers.Portal.Async.DialogAction;
import digital.layers.Portal.Async.MediaChooserAction;
import digital.layers.Portal.Async.PermissionAction;
import digital.layers.Portal.Async.Promise;
import digital.layers.Portal.Web.WebPortalController;
import digital.layers.Portal.Web.WebPortalDelegate;
import digital.layers.Portal.Web.WebPromise;
import digital.layers.Portal.Web.WebViewBridge;
import digital.layers.Portal.WebArchive.WebArchive;

import java.util.Arrays;
import java.util.List;

/**
 * Network listening is started in onResume and stopped in onPause, so connectivity callbacks are
 * only requested while the activity is resumed.
 */
public class PortalActivity extends AppCompatActivity {
	private final String TAG = "PortalActivity";
	/**
	 * Multiplied by the sheet's slide offset to dim the web view: at offset 1 its alpha is 1 - 0.7
	 * = 0.3, and at offset 0.5 it is 0.65.
	 */
	private final float EXPANDED_DIM_PERCENT = 0.7f;
	/**
	 * Passed to ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public static final int READ_WRITE_PERMISSION_REQUEST_CODE = 34;
	public static final int BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE = 35;

	/**
	 * Extra key on the result intent set by onCloseRequested, holding the page's close payload.
	 */
	public static final String RESULT_PAYLOAD = "layers:payload";
	/**
	 * Extra key on the result intent set by onGoRequested, holding the requested path.
	 */
	public static final String RESULT_GO_TO_PATH = "layers:goToPath";

	private View mBottomSheetView;
	private SimpleDraweeView mIconView;
	private TextView mTitleView;
	private TextView mSubtitleView;
	/**
	 * Holds the dialog. It is COLLAPSED when no dialog is active, EXPANDED while one is shown, and
	 * HIDDEN while the keyboard is up with no dialog.
	 */
	private LockableBottomSheetBehavior mBottomSheet;
	private View mCloseBtn;
	private WebViewBridge mWebViewBridge;
	private TextInputEditText inputTextView;
	private NetworkListener mNetworkListener;

	// app parameters
	private PortalParams mPortalParams;

	/**
	 * Set when the storage permission prompt is issued and cleared when its result arrives.
	 * Repeated download requests in between return early instead of issuing another prompt.
	 */
	private boolean isPermissionRequestLocked = false;

	/**
	 * Set when a PDF is handed to DocumentViewerActivity with request code 33, and cleared in
	 * onActivityResult for that code. While it is set, further PDF downloads are ignored.
	 */
	boolean lockDocumentViewer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated layout picks it up.
		getApplication().setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
		setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
		setTheme(R.style.Layers_NoActionBar);

		// Fresco has to be initialized before the layout with SimpleDraweeView views is inflated.
		// The guard skips it when an earlier activity instance already did it.
		if(!Fresco.hasBeenInitialized()) {
			Fresco.initialize(this);
		}

		setContentView(R.layout.activity_portal);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray30));

		// Remote debugging of web content is tied to the FLAG_DEBUGGABLE bit of the app's own
		// build.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Must come before initDialog, which reads the description, and before initContentWebView,
		// which hands the params to the controller.
		mPortalParams = PortalParams.fromIntent(getIntent(), this);

    	System.out.println(mPortalParams.location);

		// The order matters. initDialog sets mBottomSheet and inputTextView, which
		// refreshDialogState uses; initContentWebView creates the controller that
		// initNetworkListener calls; initKeyboardListener reads the web view's layout params.
		initDialog();
		initContentWebView();
		initNetworkListener();
		initKeyboardListener();

		controller.load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNetworkListener.startListening();
	}

	@Override
	protected void onPause() {
		mNetworkListener.stopListening();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses an open dialog by rejecting it. Only when none is open does the
		// controller go back.
		if (closeDialog()) return;

		controller.goBack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// media chooser request
		if (requestCode == MediaChooserAction.REQUEST_CODE) {
			// Media chooser results go straight to MediaChooserAction and skip super.
			MediaChooserAction.onActivityResult(resultCode, data);
			return;
		}

		// document viewer request
		if (requestCode == 33) {
			// Code 33 matches the startActivityForResult call for PDFs. Any result code clears the
			// lock so another PDF can open.
			lockDocumentViewer = false;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionAction's code returns without calling super, while the other codes fall through
		// to it. The codes 30, 31 and 33 must stay distinct from 34 and 35.
		if (requestCode == PermissionAction.REQUEST_CODE) {
			PermissionAction.onRequestPermissionsResult(permissions, grantResults);
			return;
		} else if (requestCode == MediaChooserAction.REQUEST_CODE) {
			MediaChooserAction.onRequestPermissionsResult(permissions, grantResults);
		} else if (requestCode == READ_WRITE_PERMISSION_REQUEST_CODE) {
			// The lock is released before re-checking. onRequestPermissionToDownload only tells
			// the user when permission is still missing; the download that triggered the prompt is
			// not retried.
			isPermissionRequestLocked = false;
			onRequestPermissionToDownload();
		} else if (requestCode == BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE) {
			barCodeScanner.onRequestPermissionsResult(permissions, grantResults);
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// permissions stuff
	private void onRequestPermissionToDownload() {
		if (!hasWriteAndReadPermission()) {
			presentDialog(
					new DialogAction()
							.setMessage(getString(R.string.message_missing_permission_to_download))
							.setPositiveAction(getString(R.string.ok))
			);
		}
	}

	private void requestReadAndWritePermissionToDownload() {
		// Stays locked until the READ_WRITE_PERMISSION_REQUEST_CODE result clears it in
		// onRequestPermissionsResult.
		if (isPermissionRequestLocked) return;
		isPermissionRequestLocked = true;

		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
				READ_WRITE_PERMISSION_REQUEST_CODE
		);
	}

	private boolean hasWriteAndReadPermission() {
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		// True only when both storage permissions are granted.
		return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
	}

	// dialog handling

	private DialogAction mDialogAction = null;

	/**
	 * The argument is cast to DialogAction, so callers must pass one. The previous action is
	 * rejected before the field is reassigned, so its reject handlers run, for example cancelling
	 * a pending JsResult.
	 */
	public void presentDialog(Promise dialogAction) {
		if (mDialogAction != null) mDialogAction.reject(new Exception("Canceled by new dialog"));

		mDialogAction = (DialogAction) dialogAction;
		mDialogAction.addFinishHandler((promise, isResolved, param) -> {
			// The identity check keeps a replaced action's late finish from clearing the newer
			// dialog that took its place.
			if (mDialogAction == promise) {
				mDialogAction = null;

				refreshDialogState();

				View view = findViewById(android.R.id.content);

				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Hides any keyboard that a prompt dialog opened.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		refreshDialogState();
	}

	private boolean closeDialog() {
		// Returns false with no dialog so onBackPressed falls through to web navigation. Rejecting
		// the action fires its finish handler, which clears the state.
		if (mDialogAction == null) return false;
		mDialogAction.reject(new Exception("closed"));

		return true;
	}

	private void refreshDialogState() {
		// Promise handlers may call this off the main thread, so the work is reposted to the UI
		// thread before any view is touched.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			runOnUiThread(this::refreshDialogState);
			return;
		}

		// With no dialog the sheet collapses and the controller is unblocked.
		if (mDialogAction == null) {
			mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			controller.setBlocked(false);
			return;
		}

		JSObject options = mDialogAction.getInput();
		if (options.has("message")) {
			// The message is rendered as HTML, so tags in it become styled text.
			Spanned text = Html.fromHtml(options.getString("message"));
			((TextView) findViewById(R.id.message)).setText(text);
			findViewById(R.id.message).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.message).setVisibility(View.GONE);
		}

		PortalUtil.setTextOrHide(this, R.id.actionTitle, options.getString("title"));
		PortalUtil.setTextOrHide(this, R.id.actionSubtitle, options.getString("subtitle"));
		PortalUtil.setTextOrHide(this, R.id.btnNegative, options.getString("btnNegative"));
		PortalUtil.setTextOrHide(this, R.id.btnPositive, options.getString("btnPositive"));

		// The header appears when a title or subtitle is set. An integer icon is a drawable
		// resource set as the background; a string icon is an image URI loaded by the drawee.
		if (options.has("subtitle") || options.has("title")) {
			findViewById(R.id.actionGroup).setVisibility(View.VISIBLE);

			SimpleDraweeView actionIcon = findViewById(R.id.actionIcon);
			if (options.getInteger("icon", null) != null) {
				actionIcon.setVisibility(View.VISIBLE);
				// Each branch clears what the other one sets, so an icon from an earlier dialog
				// does not stay visible.
				actionIcon.setActualImageResource(0);
				actionIcon.setBackgroundResource(options.getInteger("icon"));
			} else if (options.getString("icon", null) != null) {
				actionIcon.setVisibility(View.VISIBLE);
				actionIcon.setImageURI(options.getString("icon"));
				actionIcon.setBackground(null);
			} else {
				actionIcon.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.actionGroup).setVisibility(View.GONE);
		}

		// Without a default, the field is reset to empty so text from an earlier prompt does not
		// carry over. Focus is taken and the keyboard forced up for typing.
		if (options.has("showInputText") && options.getBool("showInputText")) {
			findViewById(R.id.inputTextGroup).setVisibility(View.VISIBLE);

			if (options.has("defaultInputText")) {
				inputTextView.setText(options.getString("defaultInputText"));
			} else {
				inputTextView.setText("");
			}
			inputTextView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			// Clearing focus when no input is wanted keeps the hidden field from holding on to the
			// keyboard.
			inputTextView.clearFocus();
			findViewById(R.id.inputTextGroup).setVisibility(View.GONE);
		}

		// The scanner preview is only visible for BarcodeScanning dialogs.
		if (mDialogAction.type == DialogAction.Type.BarcodeScanning) {
			findViewById(R.id.barcode_scanner).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.barcode_scanner).setVisibility(View.GONE);
		}

		// The controller stays blocked while any dialog is shown and is unblocked once
		// mDialogAction returns to null.
		mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		controller.setBlocked(true);
	}

	/**
	 * Last theme color reported by the page. It is passed to DocumentViewerActivity so the
	 * viewer's status bar matches.
	 */
	int portalStatusBarColor = Color.WHITE;
	private WebPortalController controller;

	/**
	 * Created during construction with this activity, before onCreate runs.
	 */
	private PortalActivityBarCodeScanner barCodeScanner = new PortalActivityBarCodeScanner(this);

	private void initContentWebView() {
		mWebViewBridge = findViewById(R.id.contentWebview);

		controller = new WebPortalController(this, mPortalParams, mWebViewBridge, new WebPortalDelegate() {
			@Override
			public void onBeforeStartLoading(String url) {
				Log.i(TAG, "onBeforeStartLoading");
			}

			@Override
			public void onLoadingFinished() {
				// The progress bar is hidden and the web view revealed once the controller reports
				// loading finished.
				findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

				mWebViewBridge.setVisibility(View.VISIBLE);
			}

			@Override
			public void onIconUpdated(String icUrl) {
				Log.i(TAG, "onIconUpdated: " + icUrl);
				mIconView.setImageURI(Uri.parse(icUrl));
			}

			@Override
			public void onTitleUpdated(String title) {
				// A null title falls back to the default portal title string.
				if (title == null) title = getString(R.string.default_portal_title);

				setTitle(title);
				mTitleView.setText(title);
				Log.i(TAG, "onTitleUpdated: " + title);
			}

			@Override
			public void onThemeColorUpdated(int color) {
				portalStatusBarColor = color;
				PortalUtil.setStatusBarColor(PortalActivity.this, color);
			}

			@Override
			public void onOpenAppRequested(Uri url, boolean withGesture) {
				Log.i(TAG, "onSpecialLinkOpenRequested: " + url + (withGesture ? " (gesture)" : " (no gesture)"));
				// start open app

				Intent i = new Intent();
				// ACTION_VIEW with BROWSABLE, and no component or selector, so the target app is
				// resolved only from the URI. When no app handles it, the failure is only logged.
				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(null);
				i.setSelector(null);
				i.setData(url);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "no app opens " + url);
				}
			}

			@Override
			public void onLayersCommandRequested(Uri url, boolean withGesture) {
			}

			@Override
			public boolean onNetworkConnectedCheck() {
				return false;
			}

			@Override
			public void onOAuthRequested() {

			}

			@Override
			public void onOpenLinkRequested(Uri url, boolean withGesture) {
				Log.i(TAG, "onLinkOpenRequested: " + url + (withGesture ? " (gesture)" : " (no gesture)"));

				// The dialog title shows only the scheme and host. The resolve handler opens the
				// link through onOpenAppRequested; rejecting it opens nothing.
				presentDialog(
						new DialogAction()
								.setMessage(getString(R.string.message_continue_with_external_link))
								.setIcon(R.drawable.ic_link)
								.setTitle(url.getScheme() + "://" + url.getHost())
								.setSubtitle(getString(R.string.will_be_open_in_browser))
								.setNegativeAction(getString(R.string.stay_here))
								.setPositiveAction(getString(R.string.ok))
								.addResolveHandler((promise, param) -> onOpenAppRequested(url, true))
				);
			}

			@Override
			public void onDownloadRequested(Uri url, String contentDisposition, boolean withGesture) {
				Log.i(TAG, "onDownloadRequested: " + url + (withGesture ? " (gesture)" : " (no gesture)"));

				// The file extension taken from the URL, e.g. "report.pdf" gives "pdf".
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
				// The file name is guessed from the URL, the Content-Disposition header and the
				// extension, and it is used in the dialog title, the viewer extras and the
				// download.
				String filename = URLUtil.guessFileName(url.toString(), contentDisposition, fileExtension);

				// Checks run in order: connectivity, then storage permission on older systems,
				// then the PDF-or-other split.
				if (!mNetworkListener.isConnected()) {
					presentDialog(
							new DialogAction()
									.setMessage(getString(R.string.message_disconnected_title))
									.setPositiveAction(getString(R.string.ok))
					);
					return;
				}

				// On API 28 (P) and below, storage permission is needed first. This call only asks
				// for it and returns.
				boolean isLegacyVersion = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
				if (isLegacyVersion && !hasWriteAndReadPermission()) {
					requestReadAndWritePermissionToDownload();
					return;
				}

				// PDFs open in the in-app viewer; all other types go through a confirmation
				// dialog.
				if (fileExtension.equals("pdf")) {
					if (lockDocumentViewer) return;
					lockDocumentViewer = true;

					Intent i = new Intent(getApplicationContext(), DocumentViewerActivity.class);
					i.putExtra("URL", url.toString());
					i.putExtra("fileExtension", fileExtension);
					i.putExtra("fileName", filename);
					i.putExtra("disposition", contentDisposition);
					i.putExtra("withGesture", withGesture);
					i.putExtra("statusBarColor", portalStatusBarColor);
					// Request code 33 ties this launch to the unlock in onActivityResult.
					startActivityForResult(i, 33);
				} else {
					// The subtitle shows the extension in upper case, so "pdf" would read "PDF".
					// Confirming starts DownloadUtil.startDownload with the guessed file name.
					presentDialog(
							new DialogAction()
									.setMessage(getString(R.string.message_download))
									.setIcon(R.drawable.ic_cloud_download)
									.setTitle(filename)
									.setSubtitle(fileExtension == null ? null : "Arquivo " + fileExtension.toUpperCase())
									.setNegativeAction(getString(R.string.cancel))
									.setPositiveAction(getString(R.string.download))
									.addResolveHandler((promise, param) -> DownloadUtil.startDownload(PortalActivity.this, url.toString(), filename))
					);
				}
			}

			@Override
			public void onRequestedStoreReview(String deviceId) throws Exception {
				Log.i(TAG, "onRequestedStoreReview");

				// Only portals whose params list the "request-review" feature may trigger a
				// review. Others get an exception thrown back to the controller.
				if (!mPortalParams.features.contains("request-review")) {
					throw new Exception("Review can only be called by an app with permissions");
				}

				new ReviewManager(PortalActivity.this, PortalActivity.this)
						.init(deviceId);
			}

			@Override
			public boolean onJsAlert(String message, JsResult result) {
				// Returning true tells the WebView the alert is handled here. Any rejection, such
				// as back, close or a replacing dialog, cancels the result, and the button
				// confirms it.
				presentDialog(
						new DialogAction()
								.setMessage(message)
								.setPositiveAction(getString(R.string.confirm))
								.addRejectHandler((promise, param) -> result.cancel())
								.addResolveHandler((promise, param) -> result.confirm())
				);

				return true;
			}

			@Override
			public boolean onJsConfirm(String message, JsResult result) {
				presentDialog(
						new DialogAction()
								.setMessage(message)
								.setNegativeAction(getString(R.string.cancel))
								.setPositiveAction(getString(R.string.confirm))
								.addRejectHandler((promise, param) -> result.cancel())
								.addResolveHandler((promise, param) -> result.confirm())
				);

				return true;
			}

			@Override
			public boolean onJsPrompt(String message, String defaultValue, JsPromptResult result) {
				// The positive button resolves this action with the typed text, and toString
				// passes it to the page.
				presentDialog(
						new DialogAction()
								.withInputText(defaultValue)
								.setMessage(message)
								.setNegativeAction(getString(R.string.cancel))
								.setPositiveAction(getString(R.string.confirm))
								.addRejectHandler((promise, param) -> result.cancel())
								.addResolveHandler((promise, param) -> result.confirm(param.toString()))
				);

				return true;
			}

			@Override
			public boolean onShowFileChooser(final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// A cancel, shown by OperationCanceledException, just returns null to the WebView.
				// Other failures also return null and show an error dialog. The return value of
				// checkAndRun is what the WebView receives.
				MediaChooserAction action = new MediaChooserAction(PortalActivity.this, fileChooserParams);

				action.addRejectHandler((promise, param) -> {
					filePathCallback.onReceiveValue(null);
					if (param instanceof OperationCanceledException) return;

					presentDialog(
							new DialogAction()
									.setMessage(getString(R.string.message_failed_select_file))
									.setPositiveAction(getString(R.string.ok))
					);
				});

				action.addResolveHandler((promise, param) -> {
					filePathCallback.onReceiveValue((Uri[]) param);
				});

				return action.checkAndRun();
			}

			@Override
			public void onPermissionRequested(PermissionRequest request) {
				// Requests from hosts that PortalParams does not list as trusted are denied before
				// any permission mapping.
				if (!mPortalParams.isTrustedDomain(request.getOrigin().getHost())) {
					request.deny();

					presentDialog(
							new DialogAction()
									.setMessage(getString(R.string.message_blocked_resource_origin))
									.setPositiveAction(getString(R.string.ok))
					);

					return;
				}

				// WebView resource names are mapped to Android permissions. Grants are later
				// mapped back to resources, so the page only receives resources whose permissions
				// were granted.
				List<String> permissions = PermissionAction.webViewResourceToPermissions(Arrays.asList(request.getResources()));
				PermissionAction action = new PermissionAction(PortalActivity.this, permissions);

				action.addRejectHandler((promise, param) -> {
					request.deny();
				});

				action.addResolveHandler((promise, param) -> {
					List<String> permissionsGranted = (List<String>) param;
					for (String permission : permissionsGranted) {
						// Each grant is remembered under "grantedPermissions/" plus the permission
						// name. A later request for the same permissions then skips the dialog.
						mPortalParams.setPreference("grantedPermissions/" + permission, "yes");
					}

					List<String> resources = PermissionAction.permissionToWebViewResources(permissionsGranted);
					request.grant(resources.toArray(new String[resources.size()]));
				});

				// The dialog shows if any mapped permission lacks a stored grant. An empty list
				// finds none and resolves at once, granting an empty resource array.
				boolean permissionNotGranted = false;
				for (String permission : permissions) {
					if (!mPortalParams.getPreferenceBool("grantedPermissions/" + permission)) {
						permissionNotGranted = true;
						break;
					}
				}

				if (permissionNotGranted) {
					presentDialog(action.buildDialog());
				} else {
					action.resolve(permissions);
				}
			}

			@Override
			public void onPermissionRequestedCanceled(PermissionRequest request) {
				// Only a pending permission dialog is rejected here; any other dialog type is left
				// open.
				if (mDialogAction == null) return;
				if (mDialogAction.type == DialogAction.Type.PermissionRequest) {
					mDialogAction.reject(new Exception("Permission request canceled"));
				}
			}

			@Override
			public void onCloseRequested(String payload) {
				Log.i(TAG, "onCloseRequested: " + payload);

				// Once finishing, later close requests are ignored, so the first payload set as
				// the result is kept.
				if (isFinishing()) return;

				Intent result = new Intent().putExtra(PortalActivity.RESULT_PAYLOAD, payload);
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			public void onGoRequested(String goTo) {
				Intent result = new Intent().putExtra(PortalActivity.RESULT_GO_TO_PATH, goTo);
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			public void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise webPromise) {
				barCodeScanner.scan(options, new PortalActivityBarCodeScanner.Callback() {
					// One dialog promise per scan. Rejecting it, whether by the negative button, a
					// scan failure or a replacing dialog, rejects the page's promise and stops the
					// scanner. Success resolves the page's promise with the barcode text.
					final Promise<String> dialogPromise = new DialogAction<String>()
								.setMessage(message)
								.setNegativeAction("Parar")
								.setType(DialogAction.Type.BarcodeScanning)
								.addRejectHandler((promise, param) -> {
									webPromise.reject(param);
									barCodeScanner.stop();
								})
								.addResolveHandler((promise, param) -> webPromise.resolve(param));

					@Override
					public void onStart() {
						// The dialog is only shown once the scanner reports it has started.
						presentDialog(dialogPromise);
					}

					@Override
					public void onSuccess(BarcodeResult barcodeResult) {
						dialogPromise.resolve(barcodeResult.getText());
					}

					@Override
					public void onFailure(Exception e) {
						dialogPromise.reject(e);
					}
				});
			}

			@Override
			public void onAskUpdateWebArchiveVersion(WebArchive archive) {
				// Choosing the positive action reloads the controller with the new archive.
				// Otherwise the current version keeps running.
				presentDialog(
						new DialogAction()
								.setMessage("Instalamos uma nova versão deste app. Quando deseja utilizar?")
								.setNegativeAction("Da próxima vez")
								.setPositiveAction("Agora")
								.addResolveHandler((promise, param) -> controller.load(archive, null))
				);
			}
		});
	}

	private void initNetworkListener() {
		mNetworkListener = new NetworkListener(this) {
			// Starts at zero so the first offline event can show an alert.
			long lastAlertShown = 0L;
			final long ALERT_OFFLINE_PERIOD = 60000L; // 1 minute

			@Override
			public void onAvailable() {
				controller.setNetworkConnected(true);

				if (mDialogAction == null) return;

				// A disconnection dialog is dismissed on its own once the network returns.
				if (mDialogAction.type == DialogAction.Type.Network) {
					mDialogAction.reject(new Exception("network is available"));
				}
			}

			@Override
			public void onUnavailable() {
				controller.setNetworkConnected(false);

				long now = System.currentTimeMillis();
				// The alert needs at least one minute since the last one and the controller
				// reporting offline. After an alert at t, an event at t+30000 is silent and one at
				// t+61000 shows.
				boolean alertPeriodOverdue = (now - lastAlertShown) > ALERT_OFFLINE_PERIOD;
				if (controller.isOffline() && alertPeriodOverdue) {
					lastAlertShown = now;

					presentDialog(
							new DialogAction()
									.setType(DialogAction.Type.Network)
									.setMessage(getString(R.string.message_disconnected))
									.setIcon(R.drawable.ic_wifi_slash)
									.setTitle(getString(R.string.message_disconnected_title))
									.setPositiveAction(getString(R.string.keep_like_this))
					);
				}
			}
		};

		// Seeds the controller with the current connectivity before any listener callback.
		controller.setNetworkConnected(mNetworkListener.isConnected());
	}

	private void initKeyboardListener() {
		View rootView = findViewById(R.id.rootView);
		KeyboardListener keyboard = new KeyboardListener(rootView);
		// The layout's own bottom margin, captured once so it can be restored after the keyboard
		// hides.
		int defaultWebViewBottomMargin = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams()).bottomMargin;

		keyboard.addListener(visible -> {
			ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams());

			// An open dialog keeps the sheet expanded even with the keyboard up. With no dialog, a
			// visible keyboard hides the sheet and lets the web view fill the space to the bottom.
			if (mDialogAction != null) {
				mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				params.bottomMargin = defaultWebViewBottomMargin;
			} else if (visible) {
				mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
				params.bottomMargin = 0;
			} else {
				mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
				params.bottomMargin = defaultWebViewBottomMargin;
			}

			mWebViewBridge.setLayoutParams(params);
		});
	}

	private void initDialog() {
		mCloseBtn = findViewById(R.id.close);
		mIconView = findViewById(R.id.portalIcon);
		mTitleView = findViewById(R.id.portalTitle);
		mSubtitleView = findViewById(R.id.portalSubTitle);
		mBottomSheetView = findViewById(R.id.bottomSheet);
		inputTextView = findViewById(R.id.dialogInputText);

		// A null or blank description hides the subtitle.
		if (mPortalParams.description == null || mPortalParams.description.trim().equals("")) {
			mSubtitleView.setVisibility(View.GONE);
		} else {
			mSubtitleView.setVisibility(View.VISIBLE);
			mSubtitleView.setText(mPortalParams.description);
		}

		// The cast requires the layout to attach a LockableBottomSheetBehavior. setHideable(true)
		// is needed for the STATE_HIDDEN that the keyboard listener sets.
		mBottomSheet = (LockableBottomSheetBehavior) BottomSheetBehavior.from(mBottomSheetView);
		mBottomSheet.setLocked(true);
		mBottomSheet.setHideable(true);
		mBottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheetView, int newState) {

			}

			@Override
			public void onSlide(@NonNull View bottomSheetView, float slideOffset) {
				// At offset 0 both views are fully opaque. At offset 1 the close button is
				// invisible and the web view is at 0.3 alpha.
				mCloseBtn.setAlpha(1 - slideOffset);
				mWebViewBridge.setAlpha(1 - slideOffset * EXPANDED_DIM_PERCENT);
			}
		});

		mCloseBtn.setOnClickListener((e) -> {
			// The close button only closes the portal when no dialog is open.
			if (mDialogAction == null) controller.close();
		});

		findViewById(R.id.btnNegative).setOnClickListener(v -> {
			if (mDialogAction != null) {
				mDialogAction.reject(new Exception("canceled"));
			} else {
				// With no dialog, a click just syncs the sheet back to its collapsed state.
				refreshDialogState();
			}
		});

		findViewById(R.id.btnPositive).setOnClickListener(v -> {
			if (mDialogAction != null) {
				JSObject options = mDialogAction.getInput();
				// The action resolves with the typed text when the input field was shown,
				// otherwise with true.
				if (options.getBoolean("showInputText", false)) {
					String text = inputTextView.getText().toString();
					mDialogAction.resolve(text);
				} else {
					mDialogAction.resolve(true);
				}
			} else {
				refreshDialogState();
			}
		});
	}
}
