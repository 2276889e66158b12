/*
 * A read-only content provider. openFile opens a file only when the URI's path lies in the
 * downloads folder, as PDFController.isInDownloadsFolder decides, and throws FileNotFoundException
 * for any other path. getType calls every URI a PDF; query, insert, delete and update change
 * nothing and return null or 0.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the PDFs that PDFController keeps in the downloads folder to a viewer app, read-only, as
 * content://net.ralrevo.gemecoinstall.pdfprovider/&lt;absolute path&gt;.
 */
public class PDFProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI's path is used as the absolute file path; a URI with no path gives null and is
        // refused before the folder check.
        String path = uri.getPath();
        if (path == null || !PDFController.isInDownloadsFolder(path)) {
            throw new FileNotFoundException("Not a downloaded file: " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The answer does not depend on the URI, so it is given even for paths that openFile
        // refuses.
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
