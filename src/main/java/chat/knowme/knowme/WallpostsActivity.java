/*
 * Shows one user's wall posts and, on the user's own wall, lets them add text or image posts and
 * delete posts. Every server exchange follows one pattern: a caller stores a code in
 * m_BackgroundActivityCode and runs a WaitingTask. doInBackground then sends a HubbleV4 request
 * and polls HubbleClient for the reply. onPostExecute switches on the same code to update the
 * list. Results pass between the two phases only through the m_ fields, so each starter resets
 * m_Error and m_WallPost before running the task. Posts load one at a time, newest first, each
 * request asking for a post older than the last one received.
 */
package chat.knowme.knowme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallpostsActivity extends CameraAndGallaryActivity implements SwipeRefreshLayout.OnRefreshListener {

    private HubbleV4.MiniProfile m_SelectedMiniprofile;
    private HubbleV4.Wallpost m_WallPost = null;
    private String m_Error = null;
    private TextView m_NopostTextView;
    private ListView m_WallpostsListView;
    private static WallpostAdapter m_WallpostsAdapter;
    /**
     * These values pick the branch that doInBackground and onPostExecute take; DELETE_WALLPOST is
     * also passed as the request code of the delete confirmation dialog, so
     * onOKClickedInConformationDialog can start the delete.
     */
    private final int LOAD_NEXT_POST = 1;
    private final int SEND_POST = 2;
    private final int DELETE_WALLPOST = 3;
    private final int PROCESS_AND_POST_IMAGES = 4;
    private int m_BackgroundActivityCode = 0;
    /**
     * Paging cursor: the UTC time of the oldest post loaded so far, sent as UTCTimeLessThan;
     * Long.MAX_VALUE means no post is loaded yet, so the first request returns the newest post.
     */
    private long m_LastWallpostGotTime = Long.MAX_VALUE;
    /**
     * Parallel to m_WallpostAddedTimes for image posts: entry i holds the bytes whose
     * server-assigned time is entry i of that list, because SendPost adds to both only when the
     * server reports success.
     */
    private List<com.google.protobuf.ByteString> m_BytesSent = null;
    private List<Long> m_WallpostAddedTimes = null;
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    /**
     * Set once the server returns a wallpost with neither text nor bytes; after that, refreshes
     * and load requests send nothing.
     */
    private boolean m_bNoMorePosts = false;
    /**
     * Set by the click and long-click handlers and read later by the delete request, which
     * identifies the post only by its UTC time.
     */
    HubbleV4.Wallpost m_SelectedWallpost = null;
    private String m_PostToSend;
    private EditText m_TextPost = null;
    /**
     * Context group numbers are sent with load requests only when both are non-zero.
     */
    private long m_ContextGroupSrNoForSelectedMiniProfile = 0;
    private long m_ContextGroupCreatorSrNoForSelectedMiniProfile = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallposts);
        // The profile whose wall is shown is taken from app-wide state; without one there is
        // nothing to load, so the activity closes.
        m_SelectedMiniprofile = KnowMeApp.getCurrentMiniProfile();
        if (m_SelectedMiniprofile == null) {
            KnowMeApp.showToastOnUiThread(this, "Error: neighbor not chosen", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // The context group values are copied and then cleared in KnowMeApp, so they apply to this
        // opening of the activity only.
        m_ContextGroupSrNoForSelectedMiniProfile = KnowMeApp.contextGroupSrNo;
        m_ContextGroupCreatorSrNoForSelectedMiniProfile = KnowMeApp.contextGroupCreatorSrNo;
        KnowMeApp.contextGroupSrNo = 0;
        KnowMeApp.contextGroupCreatorSrNo = 0;
        final EditText editText = (EditText) findViewById(R.id.emojicon_edit_text_wallpost);
        final ImageView sendButton = (ImageView) findViewById(R.id.submit_btn_wallpost);
        ImageView emojiButton = (ImageView) findViewById(R.id.emoji_smiley_wallpost);

        if (editText != null && sendButton != null && emojiButton != null) {
            // The text box, emoji button and send button are shown only when the profile's SrNo
            // equals the signed-in user's SrNo, that is, on the user's own wall.
            if (m_SelectedMiniprofile.getSrNo() != KnowMePrefs.getSrNo(this)) {
                emojiButton.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            } else {
                emojiButton.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                SetupEmojiconKeyboard(R.id.wallpost_layout, R.id.emojicon_edit_text_wallpost, R.id.emoji_smiley_wallpost);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.wallposts_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                if (m_SelectedMiniprofile.getSrNo() != KnowMePrefs.getSrNo(this)) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.posts_by) + m_SelectedMiniprofile.getUsername());
                } else {
                    getSupportActionBar().setTitle(getResources().getString(R.string.posts_by) + getResources().getString(R.string.you));
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            // The overflow icon shows the attach-file drawable, because the overflow holds the
            // attach-image menu that onCreateOptionsMenu inflates only on the user's own wall.
            toolbar.setOverflowIcon(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_attach_file_white_24dp));
        }
        m_NopostTextView = (TextView) findViewById(R.id.nopost_textview);
        m_WallpostsListView = (ListView) findViewById(R.id.wallpostListView);
        if (m_WallpostsListView != null) {
            // Older posts are prepended at index 0 and new posts are appended at the end, so the
            // list runs oldest at the top to newest at the bottom, and scrolling is managed by
            // hand.
            m_WallpostsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            m_WallpostsListView.setStackFromBottom(false);
            m_WallpostsAdapter = new WallpostAdapter(this);
            m_WallpostsListView.setAdapter(m_WallpostsAdapter);
            m_swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            if (m_swipeRefreshLayout != null) {
                m_swipeRefreshLayout.setOnRefreshListener(this);
                m_swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            m_WallpostsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    m_SelectedWallpost = m_WallpostsAdapter.getWallpost(pos);
                    if (m_SelectedWallpost.hasPostBytes()) {
                        String tempDirectoryPath = KnowMeApp.WALLPOSTS_DIR + File.separator;
                        String filePath = tempDirectoryPath + m_SelectedWallpost.getUTCTime() + ".jpeg";
                        KnowMeApp.writeMessageToFile(m_SelectedWallpost.getPostBytes(), filePath);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
                        startActivity(intent);
                    }
                }
            });
            m_WallpostsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                CharSequence[] menuItems = null;
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The option list is rebuilt on every long press. The owner gets Copy when the
                    // post has text, plus Delete. Others get only Copy, and only for text posts,
                    // so for another user's image post no dialog opens.
                    menuItems = null;
                    m_SelectedWallpost = m_WallpostsAdapter.getWallpost(pos);
                    if (KnowMeApp.getCurrentMiniProfile().getSrNo() == KnowMePrefs.getSrNo(WallpostsActivity.this)) {
                        if (m_SelectedWallpost.hasPostText()) {
                            menuItems = new CharSequence[]{getResources().getString(R.string.copy_wallpost)
                                    ,getResources().getString(R.string.delete_wallpost)};
                        } else {
                            menuItems = new CharSequence[]{getResources().getString(R.string.delete_wallpost)};
                        }
                    } else {
                        if (m_SelectedWallpost.hasPostText()) {
                            menuItems = new CharSequence[]{getResources().getString(R.string.copy_wallpost)};
                        }
                    }
                    if (menuItems != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen option is found by comparing its label with the
                                // string resources, so the labels built above and these checks
                                // must use the same resources.
                                if (menuItems[which].equals(getResources().getString(R.string.copy_wallpost))) {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                                getSystemService(Context.CLIPBOARD_SERVICE);
                                        android.content.ClipData clip = android.content.ClipData.newPlainText("KnowMe post", m_SelectedWallpost.getPostText());
                                        clipboard.setPrimaryClip(clip);
                                    KnowMeApp.showToastOnUiThread(WallpostsActivity.this, getResources().getString(R.string.post_copied_to_clipboard),
                                            Toast.LENGTH_SHORT);
                                } else if (menuItems[which].equals(getResources().getString(R.string.delete_wallpost))) {
                                    // Deletion waits for the confirmation dialog; its OK handler
                                    // gets DELETE_WALLPOST back and starts the background delete.
                                    KnowMeApp.showConfirmationDialog(WallpostsActivity.this, getResources().getString(R.string.confirm_delete_wallpost), DELETE_WALLPOST);
                                }

                            }
                        });
                        builder.show();
                    }
                    // Returning true consumes the long press, so the tap handler does not also
                    // open the image.
                    return true;
                }
            });
        }
        // The cursor is reset so the first load asks for the newest post; the progress indicator
        // is shown only for this first load.
        m_LastWallpostGotTime = Long.MAX_VALUE;
        LoadNextPost(true);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // Received permission result for camera.
            // Check if the only required permission has been granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCameraActivity();
            } else {
                KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.error_accessing_camera), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Each pull-to-refresh fetches the next older post; once the end is reached, only the
        // spinner is stopped.
        if (!m_bNoMorePosts) {
            LoadNextPost(false);
        } else {
            m_swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the image files that the tap handler wrote into the wallposts folder; subfolders
        // are left alone.
        File wallpostsDir = new File(KnowMeApp.WALLPOSTS_DIR);
        File[] fileArray = new File(wallpostsDir.getAbsolutePath()).listFiles();
        for (File tempFile : fileArray) {
            if (!tempFile.isDirectory())
                tempFile.delete();
        }
    }

    /**
     * Loads a single post older than m_LastWallpostGotTime; the refresh spinner started here is
     * stopped at the end of onPostExecute.
     */
    private void LoadNextPost(boolean showProgress) {
        m_WallPost = null;
        m_Error = null;
        m_BackgroundActivityCode = LOAD_NEXT_POST;

        m_swipeRefreshLayout.setRefreshing(true);
        WaitingTask wtask = new WaitingTask(this);
        wtask.showProgress = showProgress;
        wtask.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The attach menu exists only on the user's own wall, matching the input controls hidden
        // in onCreate.
        if (m_SelectedMiniprofile.getSrNo() == KnowMePrefs.getSrNo(this))
            getMenuInflater().inflate(R.menu.menu_wallpost, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attach_image) {
            StartCameraOrGallaryActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void ProcessUrisAndSendImageBitmapsInBackground() {
        KnowMeApp.clearSharedData();
        // Image sends are capped at 10 files. With 11 selected, nothing is sent and an error is
        // shown. The shared data was already cleared above, so that content is not offered again.
        if (GetUriCountOfFilesToSend() <= 10) {
            m_WallPost = null;
            m_Error = null;
            m_BackgroundActivityCode = PROCESS_AND_POST_IMAGES;

            WaitingTask wtask = new WaitingTask(this);
            wtask.execute();
        } else {
            KnowMeApp.showError(this, (getResources().getString(R.string.please_select_less_images)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The text is kept in m_PostToSend because onPostExecute uses it to build the local copy of
     * the post once the server confirms it.
     */
    private void StartBackgroundTaskToSendText(String msg) {
        m_PostToSend = msg;
        m_WallPost = null;
        m_Error = null;
        m_BackgroundActivityCode = SEND_POST;
        WaitingTask wtask = new WaitingTask(this);
        wtask.execute();
    }

    @Override
    public void doInBackground() {
        HubbleV4.HubbleRequest request = null;
        HubbleV4.Result result = null;

        switch(m_BackgroundActivityCode) {
            case LOAD_NEXT_POST:
                // After the end of the wall is reached, this branch sends nothing and leaves
                // m_WallPost and m_Error null, so onPostExecute only stops the spinner.
                if (m_bNoMorePosts)
                    break;

                // Check and send context group if available
                HubbleV4.GetUserWallpost requestBuilder = HubbleV4.GetUserWallpost
                        .newBuilder()
                        .setSrNo(m_SelectedMiniprofile.getSrNo())
                        .setUTCTimeLessThan(m_LastWallpostGotTime)
                        .build();

                // The context group is added only when both numbers are non-zero; the built
                // message is reopened with toBuilder to add them.
                if ((m_ContextGroupSrNoForSelectedMiniProfile != 0) && (m_ContextGroupCreatorSrNoForSelectedMiniProfile != 0)) {
                    requestBuilder = requestBuilder.toBuilder()
                            .setContextGroupSrNo(m_ContextGroupSrNoForSelectedMiniProfile)
                            .setContextGroupCreatorSrNo(m_ContextGroupCreatorSrNoForSelectedMiniProfile)
                            .build();
                }

                request = HubbleV4.HubbleRequest
                        .newBuilder()
                        .setGetuserwallpost(requestBuilder).build();

                // Old reply state is cleared before sending, so the poll below cannot pick up a
                // wallpost or error left from an earlier request.
                HubbleClient.getInstance().setErrorMessage(null);
                HubbleClient.getInstance().setWallpost(null);

                HubbleRequestSender.getInstance().sendRequest(request);
                HubbleV4.Wallpost receivedWallpost = null;
                String error = null;

                // Polls up to 186 times with 167 ms sleeps, about 31 seconds in all, until an
                // error arrives or a wallpost whose SrNo matches the shown profile; wallposts of
                // other users are ignored.
                for (int i = 0; i < 186; i++) {
                    HubbleV4.Wallpost polledWallpost = HubbleClient.getInstance().getWallpost();
                    error = HubbleClient.getInstance().getErrorMessage();
                    if (error != null || ((polledWallpost != null) && (polledWallpost.getSrNo() == m_SelectedMiniprofile.getSrNo()))) {
                        receivedWallpost = polledWallpost;
                        break;
                    } else {
                        KnowMeApp.sleepQuietly(167);
                    }
                }

                // An error takes precedence over a wallpost received in the same poll; in that
                // case, and on time-out, the pending request is cancelled.
                if (error != null) {
                    HubbleRequestSender.getInstance().cancelRequest(request);
                    m_Error = error;
                } else if (receivedWallpost != null) {
                    if (receivedWallpost.getWallpostResult().getStatus() !=
                            HubbleV4.Result.Type.SUCCESS) {
                        m_Error = getResources().getString(R.string.get_wallpost_error);
                        break;
                    } else {
                        // Only single-part posts that are text or WALLPOST_IMAGE are accepted:
                        // bytes of any other type, or a TotalWallpostParts value other than 1,
                        // give the unsupported-media error instead of a post.
                        if (((receivedWallpost.hasPostBytes()) && (receivedWallpost.getPostType() != HubbleV4.Wallpost.WallpostType.WALLPOST_IMAGE)) ||
                                (receivedWallpost.hasTotalWallpostParts() && receivedWallpost.getTotalWallpostParts() != 1))
                        {
                            m_Error = getResources().getString(R.string.unsupported_media);
                        } else {
                            // show new wallpost
                            m_WallPost = receivedWallpost;
                        }
                        break;
                    }
                } else {
                    HubbleRequestSender.getInstance().cancelRequest(request);
                    m_Error = getResources().getString(R.string.time_out_error);
                }
                break;

            case SEND_POST:
                // A text post carries no bytes, so SendPost never adds to m_BytesSent here; the
                // times list is fresh so index 0 holds this post's server time.
                m_BytesSent = null;
                m_WallpostAddedTimes = new ArrayList<Long>();
                SendPost(m_PostToSend, null);
                break;

            case DELETE_WALLPOST:
                // The delete request names the post only by its UTC time.
                HubbleV4.DeleteWallpost deleteWallpost = HubbleV4.DeleteWallpost
                        .newBuilder()
                        .setUTCTime(m_SelectedWallpost.getUTCTime())
                        .build();

                request = HubbleV4.HubbleRequest
                        .newBuilder()
                        .setDeletewallpost(deleteWallpost).build();

                HubbleClient.getInstance().setErrorMessage(null);
                HubbleClient.getInstance().setLastResult(null);

                HubbleRequestSender.getInstance().sendRequest(request);
                result = null;
                error = null;

                for (int i = 0; i < 186; i++) {
                    HubbleV4.Result polledResult = HubbleClient.getInstance().getLastResult();
                    error = HubbleClient.getInstance().getErrorMessage();
                    // A reply counts only when it answers a delete and its deleted time equals the
                    // selected post's time, so a result for another request is ignored while
                    // polling.
                    if (error != null || ((polledResult != null) && (polledResult.getRequestCode() == HubbleV4.HubbleRequest.DELETEWALLPOST_FIELD_NUMBER) &&
                            (polledResult.getUTCWallpostDeletedTime() == m_SelectedWallpost.getUTCTime()))) {
                        result = polledResult;
                        break;
                    } else {
                        KnowMeApp.sleepQuietly(167);
                    }
                }

                if (error != null) {
                    HubbleRequestSender.getInstance().cancelRequest(request);
                    m_Error = error;
                } else if (result != null) {
                    if (result.getStatus() !=
                            HubbleV4.Result.Type.SUCCESS) {
                        m_Error = getResources().getString(R.string.delete_wallpost_error);
                        break;
                    }
                } else {
                    HubbleRequestSender.getInstance().cancelRequest(request);
                    m_Error = getResources().getString(R.string.time_out_error);
                }
                break;

            case PROCESS_AND_POST_IMAGES:
                // Fresh parallel lists are made for each batch so onPostExecute pairs each sent
                // image with its own server time by index.
                m_PostToSend = null;
                m_BytesSent = new ArrayList<com.google.protobuf.ByteString>();
                m_WallpostAddedTimes = new ArrayList<Long>();
                int countOfImagesSent = 0;
                // Files whose bytes cannot be produced (null) are skipped. Sending stops at the
                // first error, so images sent before it are still shown by onPostExecute. The
                // sleep spaces out successive posts.
                for (Uri fileUri : m_UrisOfFilesToSend) {
                    byte[] compressedImageBytes = GetScaledDownImageBytesFromUri(fileUri);
                    if (compressedImageBytes != null) {
                        SendPost(null, compressedImageBytes);
                        if (m_Error != null)
                            break;
                        countOfImagesSent++;
                        KnowMeApp.sleepQuietly(257);
                    }
                }
                // If nothing was sent and no other error was recorded, the error is worded by how
                // many files were chosen: singular for one, plural otherwise.
                if (m_Error == null && countOfImagesSent == 0)
                    m_Error = (m_UrisOfFilesToSend.length == 1) ?
                            (getResources().getString(R.string.invalid_image)) : (getResources().getString(R.string.invalid_images));
                break;
            default:
                Log.e("KnowMe", "UNKNOWN ACTIVITY CODE " + m_BackgroundActivityCode + " IN doInBackground");
                break;
        }
    }

    /**
     * Builds and sends one AddWallpost carrying text or image bytes, then polls for the matching
     * result. Errors go to m_Error; on success the server's added time, and for images the bytes,
     * are appended to the shared lists.
     */
    private void SendPost(String message, byte[] imageBytes) {
        HubbleV4.AddWallpost.Builder requestBuilder = HubbleV4.AddWallpost.newBuilder();
        if (message != null)
            requestBuilder.setPostText(message);

        HubbleV4.Result result = null;
        com.google.protobuf.ByteString postBytes = null;
        if (imageBytes != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            int availableSize = 0;
            // Room for the image is the sender's maximum request size minus the size of the
            // message built so far minus 64 bytes. For example, with a 65536-byte maximum and a
            // 10-byte message, 65462 bytes remain. A larger image is recompressed; if it is still
            // too large, the post is not sent.
            int serSize = requestBuilder.build().getSerializedSize();
            availableSize = HubbleRequestSender.getInstance().getMaxRequestSize() - serSize - 64;
            if (availableSize < imageBytes.length) {
                imageBytes = CompressBitmapToAvailableSize(bmp, availableSize);
            }
            if (availableSize < imageBytes.length) {
                m_Error = getResources().getString(R.string.image_too_large);
                return;
            }
            postBytes = com.google.protobuf.ByteString.copyFrom(imageBytes);
            requestBuilder.setPostBytes(postBytes);
        }
        // Without text or bytes there is nothing to send; this returns without setting m_Error.
        if (!requestBuilder.hasPostBytes() && !requestBuilder.hasPostText()) {
            Log.e("KnowMe", "Wallpost has neither text nor bytes. Nothing to queue and post.");
            return;
        }

        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest
                .newBuilder()
                .setAddwallpost(requestBuilder.build()).build();

        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(request);
        String error = null;

        for (int i = 0; i < 186; i++) {
            HubbleV4.Result polledResult = HubbleClient.getInstance().getLastResult();
            error = HubbleClient.getInstance().getErrorMessage();
            // Any AddWallpost result is accepted; unlike delete, no post-specific field is
            // checked.
            if (error != null || ((polledResult != null) && (polledResult.getRequestCode() == HubbleV4.HubbleRequest.ADDWALLPOST_FIELD_NUMBER))) {
                result = polledResult;
                break;
            } else {
                KnowMeApp.sleepQuietly(167);
            }
        }
        if (error != null) {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error = error;
        } else if (result != null) {
            if (result.getStatus() != HubbleV4.Result.Type.SUCCESS) {
                m_Error = getResources().getString(R.string.add_wallpost_error);
            } else {
                // The server-assigned time is recorded because the locally built post needs it for
                // its UTC time, which later deletes and file names rely on.
                m_WallpostAddedTimes.add(result.getUTCWallpostAddedTime());
                if (postBytes != null) {
                    m_BytesSent.add(postBytes);
                }
            }
        } else {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    /**
     * Sends content that another app shared into KnowMe. It is called only after a wallpost has
     * loaded, so the wall is already shown. A single image first goes through performCrop and is
     * sent directly only when performCrop returns false; several images are sent without cropping.
     */
    void ProcessArrivedContents() {
        // this block is executed when there was no error and the post was successful
        if (KnowMeApp.getSharedUris().size() != 0) {
            if (KnowMeApp.getSharedUris().size() == 1) {
                boolean bIsCrop = performCrop(KnowMeApp.getSharedUris().get(0));
                if (!bIsCrop) {
                    SetUrisOfFilesToSend(KnowMeApp.getSharedUris(), true);
                    ProcessUrisAndSendImageBitmapsInBackground();
                }
            } else {
                SetUrisOfFilesToSend(KnowMeApp.getSharedUris(), true);
                ProcessUrisAndSendImageBitmapsInBackground();
            }
        } else if (KnowMeApp.getSharedText().length() != 0) {
            String textToSend = KnowMeApp.getSharedText();
            // The text is copied to a local before the shared data is cleared, so it survives the
            // clearing.
            KnowMeApp.clearSharedData();
            StartBackgroundTaskToSendText(textToSend);
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute() {

        switch(m_BackgroundActivityCode) {
            case LOAD_NEXT_POST:
                if (m_Error != null) {
                    // An expired-client error is recognised by its text and shown as a
                    // confirmation dialog with request code 13 instead of a toast; that dialog's
                    // OK handler opens the Play Store.
                    if (m_Error.equals(getResources().getString(R.string.client_version_has_expired))) {
                        KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), 13);
                    } else {
                        KnowMeApp.showError(this, m_Error, Toast.LENGTH_SHORT);
                    }
                } else if (m_WallPost != null) {
                    // A wallpost with neither text nor bytes marks the end of the wall. A real
                    // post goes on top, the list jumps to it, and its time becomes the cursor for
                    // the next, older request.
                    if ((m_WallPost.hasPostText()) || (m_WallPost.hasPostBytes())) {
                        m_WallpostsAdapter.prependWallpost(m_WallPost);
                        m_WallpostsAdapter.notifyDataSetChanged();
                        m_NopostTextView.setVisibility(View.INVISIBLE);
                        m_WallpostsListView.setVisibility(View.VISIBLE);
                        m_WallpostsListView.setSelectionAfterHeaderView();
                        m_WallpostsListView.setSelection(0);
                        m_LastWallpostGotTime = m_WallPost.getUTCTime();
                        KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.drag_screen_for_more_posts), Toast.LENGTH_SHORT);
                        HubbleClient.getInstance().removePendingUser(m_SelectedMiniprofile.getSrNo());
                        MainActivity.DoNeighborsListLiveRefresh(m_SelectedMiniprofile.getSrNo());
                    } else {
                        // The end-of-wall messages are skipped when shared images are waiting,
                        // since they are about to be posted. The no-post text replaces the list
                        // only on the user's own wall.
                        if (KnowMeApp.getSharedUris().size() == 0) {
                            if (m_WallpostsListView.getCount() == 0) {
                                if (KnowMeApp.getCurrentMiniProfile().getSrNo() == KnowMePrefs.getSrNo(this)) {
                                    m_NopostTextView.setVisibility(View.VISIBLE);
                                    m_WallpostsListView.setVisibility(View.INVISIBLE);
                                }
                                KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.no_wallposts), Toast.LENGTH_SHORT);
                            } else {
                                KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.no_more_wallposts), Toast.LENGTH_SHORT);
                            }
                        }
                        m_bNoMorePosts = true;
                    }
                    // Shared content is sent after any successful load, including an end-of-wall
                    // reply, but not after an error.
                    ProcessArrivedContents();
                }
                break;
            case SEND_POST:
                if (m_Error != null) {
                    if (m_Error.equals(getResources().getString(R.string.client_version_has_expired))) {
                        KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), 13);
                    } else {
                        KnowMeApp.showError(this, m_Error, Toast.LENGTH_SHORT);
                    }
                }
                else {
                    // No new fetch is made: the post is built locally from the sent text, the
                    // signed-in user's SrNo and the server's added time, with a synthetic SUCCESS
                    // result.
                    HubbleV4.Result result1 = HubbleV4.Result.newBuilder()
                            .setRequestCode(HubbleV4.HubbleRequest.ADDWALLPOST_FIELD_NUMBER)
                            .setStatus(HubbleV4.Result.Type.SUCCESS).build();

                    m_WallPost = HubbleV4.Wallpost.newBuilder()
                            .setPostText(m_PostToSend)
                            .setWallpostResult(result1)
                            .setSrNo(KnowMePrefs.getSrNo(this))
                            .setUTCTime(m_WallpostAddedTimes.get(0)).build();

                    AddPostToActivity();
                    // m_TextPost is set only by clickSendPost, so the box is cleared only when the
                    // text came from it and the send succeeded.
                    if (m_TextPost != null) {
                        m_TextPost.getText().clear();
                    }
                }
                break;
            case PROCESS_AND_POST_IMAGES:
                int indexToRead = 0;
                // Each successfully sent image becomes a locally built post whose time is read at
                // the same index from m_WallpostAddedTimes.
                for (com.google.protobuf.ByteString postBytes : m_BytesSent) {
                    HubbleV4.Result result1 = HubbleV4.Result.newBuilder()
                            .setRequestCode(HubbleV4.HubbleRequest.ADDWALLPOST_FIELD_NUMBER)
                            .setStatus(HubbleV4.Result.Type.SUCCESS).build();

                    m_WallPost = HubbleV4.Wallpost.newBuilder()
                            .setPostBytes(postBytes)
                            .setWallpostResult(result1)
                            .setSrNo(KnowMePrefs.getSrNo(this))
                            .setUTCTime(m_WallpostAddedTimes.get(indexToRead))
                            .build();
                    indexToRead++;
                    AddPostToActivity();
                }
                // Errors are shown after the successful images are added, so a failure in the
                // middle of a batch still leaves the earlier images on the list.
                if (m_Error != null) {
                    if (m_Error.equals(getResources().getString(R.string.client_version_has_expired))) {
                        KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), 13);
                    } else {
                        KnowMeApp.showError(this, m_Error, Toast.LENGTH_SHORT);
                    }
                }
                // The temporary image files are deleted after every batch; the URIs that were sent
                // are deleted as well only when m_bIsUrisOfFilesToSendArrived is set.
                if (m_bIsUrisOfFilesToSendArrived) {
                    KnowMeApp.deleteUriFiles(KnowMeApp.appendUris(new ArrayList<Uri>(Arrays.asList(m_UrisOfFilesToSend)),
                            KnowMeApp.getTempImageUris()), this);
                } else {
                    KnowMeApp.deleteUriFiles(KnowMeApp.getTempImageUris(), this);
                }
                break;

            case DELETE_WALLPOST:
                if (m_Error != null) {
                    KnowMeApp.showToastOnUiThread(this, m_Error, Toast.LENGTH_LONG);
                } else {
                    // When the last post is deleted, the no-post text appears only if the server
                    // has already reported no older posts; otherwise the user is asked to pull for
                    // more.
                    m_WallpostsAdapter.removeWallpost(m_SelectedWallpost);
                    m_WallpostsAdapter.notifyDataSetChanged();
                    if (m_WallpostsListView.getCount() == 0) {
                        if (m_bNoMorePosts) {
                            m_NopostTextView.setVisibility(View.VISIBLE);
                            m_WallpostsListView.setVisibility(View.INVISIBLE);
                        } else {
                            KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.drag_screen_for_more_posts), Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            default: Log.e("KnowMe", "UNKNOWN ACTIVITY CODE " + m_BackgroundActivityCode + " IN onPostExecute"); break;
        }
        // Stops the spinner after every branch, matching the setRefreshing(true) in LoadNextPost.
        m_swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Appends m_WallPost at the bottom, the newest end of the list, and scrolls there.
     */
    private void AddPostToActivity() {
        m_WallpostsAdapter.appendWallpost(m_WallPost);
        m_WallpostsAdapter.notifyDataSetChanged();
        m_NopostTextView.setVisibility(View.INVISIBLE);
        m_WallpostsListView.setVisibility(View.VISIBLE);
        m_WallpostsListView.smoothScrollToPosition(m_WallpostsAdapter.getCount() - 1);
    }

    /**
     * The EditText is kept in m_TextPost so onPostExecute can clear it after a successful send;
     * empty text is ignored.
     */
    public void clickSendPost(View view) {
        m_TextPost = (EditText)findViewById(R.id.emojicon_edit_text_wallpost);
        if (m_TextPost != null) {
            if (m_TextPost.getText().toString().length() != 0) {
                StartBackgroundTaskToSendText(m_TextPost.getText().toString());
            }
        }
    }

    @Override
    public void onOKClickedInConformationDialog(int requestCode) {
        switch (requestCode) {
            case DELETE_WALLPOST:
                m_Error = null;
                m_BackgroundActivityCode = DELETE_WALLPOST;
                WaitingTask wtask=new WaitingTask(this);
                wtask.execute();
                break;
            // Code 13 belongs to the expired-client dialog: OK opens the Play Store and closes the
            // activity, and Cancel in the handler below closes it too.
            case 13:
                KnowMeApp.openPlayStore(this);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelClickedInConformationDialog(int requestCode) {
        if (requestCode == 13) {
            finish();
        }
    }
}
