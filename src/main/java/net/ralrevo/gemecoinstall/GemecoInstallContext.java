package net.ralrevo.gemecoinstall;

import android.content.DialogInterface;

/**
 * Common interface for Activities used in iNnstall app.
 * The implementing class should implement all of the methods below in a practical way.
 */
public interface GemecoInstallContext {

    /**
     * Show alert dialog message with set parameters.
     *
     * @param onClickOkListener     the event listener of Ok button.
     * @param onClickCancelListener the event listener of Cancel button.
     * @param message               text message.
     * @param title                 the title text.
     */
    public void showDownloadDialog(DialogInterface.OnClickListener onClickOkListener,
                                   DialogInterface.OnClickListener onClickCancelListener,
                                   String message,
                                   String title);

    /**
     * Show an error message.
     *
     * @param message the error message.
     */
    public void showError(String message);
}
