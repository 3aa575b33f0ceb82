package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's side of the document picker, for tests: a file manager that answers the app's
 * OPEN_DOCUMENT, OPEN_DOCUMENT_TREE, CREATE_DOCUMENT and GET_CONTENT intents (so they resolve), and
 * the documents provider behind the picked URIs, backed by a folder. A test puts a document in
 * place with {@link #document} and answers the app's request with its URI, or answers a tree
 * request with {@link #tree} and finds what the app wrote in {@link #folder}.
 */
public class PickedDocuments extends ContentProvider {

    public static final String AUTHORITY = "app.test.documents";

    /** The folder that holds the documents. */
    public static File folder;
    /** A document's name as the provider reports it (the file name unless given). */
    private static final Map<String, String> displayNames = new HashMap<>();

    /** Registers the provider and a file manager for the document intents; returns its folder. */
    public static File install(Context context) {
        folder = new File(context.getCacheDir(), "picked-documents");
        folder.mkdirs();
        displayNames.clear();
        Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_OPEN_DOCUMENT);
        filter.addAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        filter.addAction(Intent.ACTION_CREATE_DOCUMENT);
        filter.addAction(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(picker, filter);
        return folder;
    }

    /** Puts a document with these bytes in the folder; displayName null reports the file name. */
    public static Uri document(String fileName, String displayName, byte[] data) throws IOException {
        Files.write(new File(folder, fileName).toPath(), data);
        if (displayName != null) displayNames.put(fileName, displayName);
        return DocumentsContract.buildDocumentUri(AUTHORITY, fileName);
    }

    /** The picked folder, as OPEN_DOCUMENT_TREE returns it. */
    public static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** An answer to the app's request: the picked document(s) as the picker returns them. */
    public static Intent result(Uri uri) {
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static File file(Uri uri) {
        return new File(folder, DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String name = displayNames.get(file.getName());
        cursor.addRow(new Object[] {name != null ? name : file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument: a new file in the picked folder. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        try {
            new File(folder, name).createNewFile();
        } catch (IOException e) {
            return null;
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
