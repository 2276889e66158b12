/*
 * Callback contract that receives zip progress as an untyped Object.
 */
package net.ralrevo.gemecoinstall;

public interface ZipProgressCallback {
    public void onZipProgressUpdate(Object progress);

}
