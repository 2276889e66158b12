package net.ralrevo.gemecoinstall;

/**
 * Interface for calling functions from webview.
 */
public interface WebViewClientCallback {

    /**
     * Callback function from webview JS interface.
     */
    public void callback();


}
