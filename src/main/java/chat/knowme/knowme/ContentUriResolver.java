/*
 * Turns an image Uri into a file path. getPathFromUri sorts the Uri by scheme and, for document
 * Uris, by provider authority. Each case that needs the media store ends in queryDataColumn, which
 * reads the _data column of the first row and closes the cursor. An unknown scheme, authority or
 * document type gives null.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Finds the file path behind an image Uri: file Uris give their path, content Uris the _data
 * column of the media store (documents of the external-storage and media providers included).
 */
public class ContentUriResolver {

    /**
     * The file path, or null when none can be found.
     */
    static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:DCIM/x.jpg" or "image:42".
            String[] docId = DocumentsContract.getDocumentId(uri).split(":", 2);
            // The limit of 2 keeps any later colons inside the path part, and an id without a
            // colon gives one element and so null.
            if (docId.length != 2)
                return null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path, so "primary:DCIM/x.jpg" becomes the
                // external storage directory plus "/DCIM/x.jpg", and any other volume gives null.
                return "primary".equalsIgnoreCase(docId[0]) ?
                        Environment.getExternalStorageDirectory() + "/" + docId[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = "image".equals(docId[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                        "video".equals(docId[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        "audio".equals(docId[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                if (contentUri == null)
                    return null;
                // The part after the colon is the row _ID, so "image:42" queries the images table
                // with _id=42.
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{docId[1]});
            }
            return null;
        }
        // Other content Uris are queried directly, with no selection.
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index != -1)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            // A failed query is logged here and the method falls through to null.
            Log.e("KnowMe", "Error resolving " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
