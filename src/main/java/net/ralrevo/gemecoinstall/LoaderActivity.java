/*
 * Gets the permissions the content download needs and then hands control to a LoaderController,
 * which either fetches the local web content or reopens it. After onCreate builds the controller,
 * onPostCreate starts a chain of steps. First comes the overlay grant through the system settings
 * screen, answered in onActivityResult. Then come the storage grants through
 * checkReadWritePermissions, whose system answers arrive in onRequestPermissionsResult. The write
 * and read fields carry the grant state across these callbacks, and the controller is started only
 * when both are true. The public show and update methods are the UI that the controller, which
 * receives this activity, can drive during the download.
 */
package net.ralrevo.gemecoinstall;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.ralrevo.gemecoinstall.controllers.LoaderController;
import net.ralrevo.gemecoinstall.utils.StorageUtils;
import net.ralrevo.gemecoinstall.utils.SystemUtils;

public class LoaderActivity extends AppCompatActivity implements GemecoInstallContext {

    /**
     * Storage grant flags shared by checkReadWritePermissions and onRequestPermissionsResult; both
     * must be true before any download or launch starts.
     */
    private boolean write = false;
    private boolean read = false;

    /**
     * Ties the overlay settings screen opened in permissionToDrawOverlays to its answer in
     * onActivityResult.
     */
    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 1234;
    private LoaderController loaderController;
    Handler mHandler;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);

        loaderController = new LoaderController(this);
        mHandler = new Handler();

        // Kept in a field so updateDownloadProgressBar can set progress without a lookup; that
        // method null-checks it.
        progressBar = findViewById(R.id.zip_download_progress);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the layout and created loaderController, which the
        // permission chain ends by calling.
        permissionToDrawOverlays();
    }

    /**
     * An void which will handle request permissions
     *
     * @param requestCode  int value
     * @param permissions  String value of requested permissions to be added
     * @param grantResults int array which will hold permission status
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // A granted answer for code 111 counts as write access; on Android M and later, read
            // access is then queried again rather than assumed.
            case 111:

                // An empty grantResults array, which Android delivers when the request is
                // interrupted, leaves both flags unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    write = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        read = SystemUtils.checkReadPermissions(this);
                    }
                }
                break;

            case 222:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    read = true;
                }
                break;

            default:
                break;
		}

		// Checked after every permission answer. For example, a write grant while read is still
		// false starts nothing here, and a later code 222 grant then completes the pair.
		if (write && read) {
			String dir = getFilesDir() + "/www/index.html";
			// Downloads only when getFilesDir()/www/index.html is reported missing; otherwise the
			// controller reopens the content already on disk.
			if(!StorageUtils.dirExists(dir)) {
				loaderController.startZipDownload();
			} else {
				loaderController.launchOldContent();
			}
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_REQUEST_CODE_DRAW_OVERLAYS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On return from the settings screen the overlay grant is read again; if it is still
            // refused, a notice view is shown and the flow stops here without a storage check.
            if (!Settings.canDrawOverlays(this)) {
                // SYSTEM_ALERT_WINDOW permission not granted...
                findViewById(R.id.no_draw_overlay_permission).setVisibility(View.VISIBLE);
            } else {
                checkReadWritePermissions();
            }
        }
    }

    /**
     * Shows alert with set up parameters.
     *
     * @param onClickListener      the event listener of Ok button.
     * @param onClickListenerClose the event listener the Cancel button.
     * @param message              given message.
     * @param title                given title.
     */
    public void showDownloadDialog(DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListenerClose, String message, String title) {
        // A null listener leaves out that button, so passing both as null gives a dialog with no
        // buttons.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setCancelable(true);

        if (onClickListener != null) {
            mBuilder.setPositiveButton(getResources().getString(R.string.ok), onClickListener);
        }
        if (onClickListenerClose != null) {
            // The Cancel button is wrapped so the dialog is cancelled before the caller's close
            // listener runs.
            mBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    onClickListenerClose.onClick(dialog, id);
                }
            });
        }

        Dialog mAlert = mBuilder.create();
        // Setting cancelable to false on the created dialog overrides the builder's true, so
        // neither the back key nor an outside touch closes it.
        mAlert.setCancelable(false);
        mAlert.setCanceledOnTouchOutside(false);
        // A fresh LayoutParams stretches the dialog window to full width and sizes its height to
        // the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mAlert.getWindow().setAttributes(lp);

        // Context.getDrawable(int) exists only from Lollipop on; older releases go through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAlert.getWindow().setBackgroundDrawable(getDrawable(R.drawable.custom_dialog_bg));
        } else {
            mAlert.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_dialog_bg));
        }
        mAlert.show();
    }

    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    public void showUpdateChecker(Boolean show) {
        View updateChecker = findViewById(R.id.update_checker);
        if (show) {
            updateChecker.setVisibility(View.VISIBLE);
        } else {
            updateChecker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the controller's download as the activity closes.
        loaderController.cancelDownload();
        finish();
    }

    /**
     * An void which will handle permissions
     */
    public void permissionToDrawOverlays() {
        // Below Android M drawing overlays needs no runtime grant, so the flow goes straight to
        // the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                // Opens the system overlay screen for this package; the answer comes back in
                // onActivityResult under PERM_REQUEST_CODE_DRAW_OVERLAYS.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, PERM_REQUEST_CODE_DRAW_OVERLAYS);
            } else {
                checkReadWritePermissions();
            }
		} else {
			checkReadWritePermissions();
		}
	}

	/**
	 * An void which will set up permissions
	 */
	public void checkReadWritePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Read access is queried only once write access is held; any later grant is handled in
			// onRequestPermissionsResult.
			write =SystemUtils.checkWritePermissions(this);

			if (write) {
				read = SystemUtils.checkReadPermissions(this);
			}
				// When both are already held, the download starts at once, without the index.html
				// check made in onRequestPermissionsResult.
				if (read && write) {
				loaderController.startZipDownload();
			}
		} else {
			// Before Android M storage permissions are granted at install, so the download starts
			// at once.
			loaderController.startZipDownload();
		}
	}

	public void showDownloadProgress(Boolean show) {
        View progressBarWrapper = findViewById(R.id.zip_download_wrapper);
        if (show) {
            progressBarWrapper.setVisibility(View.VISIBLE);
        } else {
            progressBarWrapper.setVisibility(View.GONE);
        }
    }

    public void updateDownloadProgressBar(int amount) {
        // progressBar is null if the layout has no zip_download_progress view.
        if (progressBar != null) {
            progressBar.setProgress(amount);
        }
    }

    public void updateDownloadProgressText(String string) {
        TextView downloadText = findViewById(R.id.zip_download_text);
        downloadText.setText(string);
    }

    public void showCancelButton() {
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);
	}

    /**
     * cancel downloading
     *
     * @param view the clicked view
     */
    public void cancelDownload(View view) {
        // Has the View parameter Android requires for a layout onClick handler; the view itself is
        // not used.
        loaderController.cancelDownload();
    }

    public LoaderController getLoaderController() {
        return loaderController;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

}
