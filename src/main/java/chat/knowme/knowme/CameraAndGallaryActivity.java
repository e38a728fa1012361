/*
 * Lets a chat screen pick images from the gallery or camera, optionally crop them, shrink them to
 * fit the server's request size, and send them as image messages. StartCameraOrGallaryActivity
 * opens a chooser dialog, and onActivityResult stores the returned URIs in m_UrisOfFilesToSend. A
 * single gallery pick or a camera photo is sent through the crop action first, and a crop result
 * comes back as one fixed temp file. ProcessAndSendImages walks the stored URIs, shrinks each
 * through GetScaledDownImageBytesFromUri and sends it with SendMessageAndUpdateChatActivity. That
 * last method recompresses the image again if the finished message would exceed the limit.
 */
package chat.knowme.knowme;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class CameraAndGallaryActivity extends ActivityWhichNeedsToWait{

    /**
     * Request codes let onActivityResult tell which launched activity a result belongs to; the
     * three values must stay distinct.
     */
    protected static final int CAMERA_ACTIVITY_CODE = 1367;

    protected  static final int GALLERY_ACTIVITY_CODE = 7631;
    protected  static final int CROP_ACTIVITY_CODE = 7193;
    /**
     * Selected images awaiting sending; null until the first selection, and replaced wholesale by
     * each gallery result, crop result or SetUrisOfFilesToSend call.
     */
    protected Uri [] m_UrisOfFilesToSend = null;

    /**
     * Set to false for every URI set this class builds from gallery or crop results;
     * SetUrisOfFilesToSend stores the caller's flag instead.
     */
    protected boolean m_bIsUrisOfFilesToSendArrived = false;

    /**
     * Pixel cap for the longer side, used both to pick the decode sample size and as the final
     * scale target.
     */
    private int MAX_IMAGE_DIMENSION = 1280;

    /**
     * Invoked from onActivityResult once m_UrisOfFilesToSend holds the gallery selection or the
     * cropped file.
     */
    protected abstract void ProcessUrisAndSendImageBitmapsInBackground();

    protected void SetUrisOfFilesToSend(ArrayList<Uri> uris, boolean bIsTempUris)
    {
        // Copies the list into a fresh array, so later changes to the list do not affect the
        // stored URIs.
        m_UrisOfFilesToSend = uris.toArray(new Uri[]{});
        m_bIsUrisOfFilesToSendArrived = bIsTempUris;
    }

    protected int GetUriCountOfFilesToSend()
    {
        return m_UrisOfFilesToSend != null ? m_UrisOfFilesToSend.length : 0;
    }


    /**
     * Shrinks only the longer side to its cap and scales the other side by the same ratio, so the
     * aspect ratio is kept; e.g. 4000x3000 with a 1280 cap gives ratio 3.125 and 1280x960. When no
     * scaling is needed the input object itself is returned, so recycling the result also recycles
     * the input.
     */
    public static Bitmap scaleDownBitmap(Bitmap realImage, int maxWidth, int maxHeight) {

        int width = realImage.getWidth();
        int height =realImage.getHeight();
        boolean bScalingNeeded = false;

        Log.i("KnowMe", "Width and height are " + width + " and " + height);

        if (width > height) {
            // Image is Landscape
            if(width > maxWidth)
            {
                float ratio = (float) width / maxWidth;

                width = maxWidth;
                height = (int)(height / ratio);

                bScalingNeeded = true;
            }
        }

        else if(height > width) {
            // Image is Potrait

            if(height > maxHeight) {
                float ratio = (float) height / maxHeight;

                height = maxHeight;
                width = (int)(width / ratio);

                bScalingNeeded = true;
            }
        }

        else {
            // Square image
            if(width > maxWidth) {
                width = maxWidth;
                height = maxHeight;

                bScalingNeeded = true;
            }
        }

        Log.i("KnowMe", "After scaling Width and height are " + width + " and " + height);

        if(bScalingNeeded)
            return Bitmap.createScaledBitmap(realImage, width, height, true);

        else
            return realImage;

    }



    /**
     * Turns a content URI into a file URI through the resolved file path, returns a file URI
     * unchanged, and returns null for any other scheme or for a path that cannot be resolved.
     */
    private Uri getFileUri(Uri uri)
    {
        if("content".equalsIgnoreCase(uri.getScheme())) {
            String filePath = ContentUriResolver.getPathFromUri(this, uri);
            if (filePath == null)
                return null;

            uri = Uri.fromFile(new File(filePath));
        }

        else if(!"file".equalsIgnoreCase(uri.getScheme())) {
            Log.e("KnowMe", "Unknown URI scheme in getFileUri. Cannot get file uri");
            return null;
        }


        return uri;

    }





    /**
     * Reads the EXIF rotation as 90, 180 or 270 degrees; normal or other orientations, an
     * unresolvable URI and read failures all give -1, so callers rotate only on a positive value.
     */
    private int getOrientation(Uri uri)
    {
        try {
            Uri fileUri = getFileUri(uri);

            if (fileUri == null)
                return -1;

            ExifInterface exif = new ExifInterface(fileUri.getPath());

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                return 90;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                return 180;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                return 270;
        }
        catch(IOException e)
        {
            Log.e("KnowMe", "EXCEPTION: IOException in getOrientation");
            return -1;
        }

        return -1;


    }


    /**
     * Opens the stream twice because the bounds-only first decode consumes it; the second pass
     * decodes with a sample size taken from the larger over-cap ratio. Width and height are
     * swapped for 90 and 270 degree images, so the cap is checked against the displayed shape.
     */
    private Bitmap getCorrectlyOrientedImage(Uri uri)throws IOException
    {
            InputStream imageStream = getContentResolver().openInputStream(uri);

            if(imageStream == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            imageStream.close();

            // Check the rotation property
            int orientation = getOrientation(uri);

            if(orientation == 90 || orientation == 270)
            {
                imageWidth = options.outHeight;
                imageHeight = options.outWidth;
            }

            imageStream = getContentResolver().openInputStream(uri);

            if(imageStream == null)
                return null;

            Bitmap scaledImage = null;

            if(imageWidth > MAX_IMAGE_DIMENSION || imageHeight > MAX_IMAGE_DIMENSION)
            {
                float ratio = Math.max(((float)imageWidth / (float)MAX_IMAGE_DIMENSION), ((float)imageHeight / (float)MAX_IMAGE_DIMENSION));

                options = new BitmapFactory.Options();
                // The ratio is truncated to an int, so the decoded image can still exceed the cap;
                // e.g. 4000x3000 gives 3.125, so a sample size of 3 leaves roughly 1333 pixels
                // wide or more, which scaleDownBitmap later finishes.
                options.inSampleSize = (int)ratio;

                scaledImage = BitmapFactory.decodeStream(imageStream, null, options);

            }

            else
                scaledImage = BitmapFactory.decodeStream(imageStream);

            imageStream.close();

            // The image could not be decoded
            if(scaledImage == null)
                return null;

            scaledImage.getWidth();
            scaledImage.getHeight();

            // Rotation happens after decoding because pixels are decoded in their stored
            // orientation.
            if(orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                scaledImage = Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true);
            }

            scaledImage.getWidth();
            scaledImage.getHeight();

            return scaledImage;
        }




    /**
     * Encodes as JPEG at quality 100; an IOException is logged and rethrown to the caller.
     */
    private byte [] BitmapToImageBytes(Bitmap bitmap) throws IOException
    {
        try {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();


            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* quality */, imageStream);

            // Important
            byte[] messageBytes = imageStream.toByteArray();
            imageStream.close();

            return messageBytes;

        } catch (IOException e) {
            Log.e("KnowMe", "IOException in GetImageBytes (being rethrown)");
            throw e;

        }


    }


    /**
     * Raw file bytes that already fit within the maximum request size, less a 64-byte margin, are
     * returned unchanged, without re-encoding or rotation. Larger files are decoded, oriented,
     * capped at MAX_IMAGE_DIMENSION and re-encoded. Returns null if the file is unreadable or
     * undecodable, or on an IOException.
     */
    protected byte [] GetScaledDownImageBytesFromUri(Uri uri)
    {
        try {
            ByteString userImageBytes = KnowMeApp.readMessageFromUri(uri, this);

            if(userImageBytes == null)
                return null;

            byte [] imageBytes = userImageBytes.toByteArray();

            if(userImageBytes.size() > HubbleRequestSender.getInstance().getMaxRequestSize() - 64)
            {
                Bitmap scaledImage = getCorrectlyOrientedImage(uri);

                if (scaledImage == null)
                    return null;

                // scale down more, if needed
                Bitmap scaledDownImage = scaleDownBitmap(scaledImage, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);

                imageBytes = BitmapToImageBytes(scaledDownImage);

                // Recycling the result also frees scaledImage whenever scaleDownBitmap returned
                // the same object.
                scaledDownImage.recycle();
            }

            return imageBytes;

        }
        catch(IOException e)
        {
            Log.e("KnowMe", "IOException in GetCompressedImageBytesFromUri. Exception: " + e.getMessage());
        }

        return null;
    }



    /**
     * The tapped option is matched by its displayed string. Without camera permission this only
     * requests it with code 102, and the camera is not started from this method in that case.
     */
    protected void StartCameraOrGallaryActivity()
    {
        final CharSequence[] options = { getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_photo)};
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraAndGallaryActivity.this);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals(getResources().getString(R.string.take_photo))) {

                    boolean bHasCameraPermission = ContextCompat.checkSelfPermission(CameraAndGallaryActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (!bHasCameraPermission) {
                        ActivityCompat.requestPermissions(CameraAndGallaryActivity.this, new String[]{android.Manifest.permission.CAMERA}, 102);
                    } else
                        StartCameraActivity();

                }


                else if (options[item].equals(getResources().getString(R.string.choose_from_gallery))) {
                    Intent intent;

                    // From API 18, GET_CONTENT is used so several images can be chosen at once;
                    // older versions use ACTION_PICK, which returns one image.
                    if (Build.VERSION.SDK_INT >= 18) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        KnowMeApp.showToastOnUiThread(CameraAndGallaryActivity.this, "Press and hold to choose multiple images", Toast.LENGTH_LONG);

                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                    } else {
                        intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    }

                    // Restricts the picker to images already on the device.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);

                    intent.setType("image/*");

                    startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY_ACTIVITY_CODE);


                }
            }
        });
        builder.show();

    }





    /**
     * The photo is written to a fixed temp file, and onActivityResult rebuilds the same path to
     * read it, so the file names must match.
     */
    void StartCameraActivity()
    {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File imageFile = new File(KnowMeApp.TEMP_DIR, "clickedphoto.jpeg");
        Uri imageUri = Uri.fromFile(imageFile);

        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(takePicture, CAMERA_ACTIVITY_CODE);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

       if(resultCode == RESULT_OK) {

           if (requestCode == GALLERY_ACTIVITY_CODE) {

               // Mark as Temp uris
               m_bIsUrisOfFilesToSendArrived = false;

               if (Build.VERSION.SDK_INT >= 18) {

                   // A multiple selection arrives as ClipData with no data URI, while a single
                   // pick arrives as the data URI.
                   if (resultIntent.getData() == null) {
                       ClipData clipData = resultIntent.getClipData();

                       m_UrisOfFilesToSend = new Uri[clipData.getItemCount()];

                       for (int i = 0; i < clipData.getItemCount(); i++)
                           m_UrisOfFilesToSend[i] = clipData.getItemAt(i).getUri();
                   } else {
                       m_UrisOfFilesToSend = new Uri[1];
                       m_UrisOfFilesToSend[0] = resultIntent.getData();
                   }

               }
               else
               {
                   m_UrisOfFilesToSend = new Uri[1];
                   m_UrisOfFilesToSend[0] = resultIntent.getData();
               }

               // A single image goes to crop; one that cannot be cropped is sent as it is, as in
               // ProcessArrivedContents.
               if (m_UrisOfFilesToSend.length != 1 || !performCrop(m_UrisOfFilesToSend[0]))
                   ProcessUrisAndSendImageBitmapsInBackground();
          }

           else if(requestCode == CAMERA_ACTIVITY_CODE)
           {
               // A camera photo always goes to the crop action; the return value of performCrop is
               // not checked here.
               Uri uri = Uri.fromFile(new File(KnowMeApp.TEMP_DIR, "clickedphoto.jpeg"));
               if (uri != null)
                   performCrop(uri);

               else
                   KnowMeApp.showToastOnUiThread(CameraAndGallaryActivity.this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);


           }

           else if(requestCode == CROP_ACTIVITY_CODE) {

               // Delete old images if they were sent using shared intent
               KnowMeApp.deleteUriFiles(KnowMeApp.getSharedUris(), this);

               // The cropped output replaces any earlier selection as the single URI to send.
               m_bIsUrisOfFilesToSendArrived = false;

               m_UrisOfFilesToSend = new Uri[1];

               m_UrisOfFilesToSend[0] = Uri.fromFile(new File(KnowMeApp.TEMP_DIR, "croppedimage.jpeg"));

               if (m_UrisOfFilesToSend[0] != null)
                   ProcessUrisAndSendImageBitmapsInBackground();

               else
                   Log.e("KnowMe", "Cannot get uri from path: " + KnowMeApp.TEMP_DIR + File.separator + "croppedimage.jpeg");
           }
       }

       else
       {
           // Non-OK results are handled only for crop: shared-intent images and uncropped temp
           // images are deleted and shared data cleared. Cancelled gallery or camera results leave
           // the state untouched.
           if(requestCode == CROP_ACTIVITY_CODE) {
               // Delete old images if they were sent using shared intent. Don't forget to delete uncropped images

               ArrayList<Uri> urisToDelete = KnowMeApp.appendUris(KnowMeApp.getSharedUris(), KnowMeApp.getTempImageUris());
               KnowMeApp.deleteUriFiles(urisToDelete, this);

               KnowMeApp.clearSharedData();
           }
       }
   }




    /**
     * Returns true only when the crop activity was launched. It returns false when no file path
     * exists, access is denied, or no app handles the crop action, and the gallery caller then
     * sends the image uncropped. The crop output goes to croppedimage.jpeg, which the
     * CROP_ACTIVITY_CODE branch reads back.
     */
    protected boolean performCrop(Uri uri) {

        try {

            Uri fileUri = getFileUri(uri);

            if (fileUri == null) {
                Log.e("KnowMe", "Error getting file uri. Cannot edit image.");
                return false;
            }

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(fileUri, "image/*");

            cropIntent.putExtra(
                    "crop", "true");

            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", false);

            Uri destUri = Uri.fromFile(new File(KnowMeApp.TEMP_DIR, "croppedimage.jpeg"));

            cropIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT, destUri);

            startActivityForResult(cropIntent, CROP_ACTIVITY_CODE);
            return true;

        }

        catch(SecurityException e)
        {
            KnowMeApp.showToastOnUiThread(this, "Oops! No permission to access this image", Toast.LENGTH_LONG);
        }

        catch(ActivityNotFoundException e)
        {
            KnowMeApp.showToastOnUiThread(this, "Oops! Your device doesn't support the crop action!", Toast.LENGTH_LONG);
        }

        return false;
    }




    /**
     * Sends the stored images one at a time and stops at the first send error, returning its
     * message. Images that cannot be read are skipped. Null means at least one image was sent with
     * no error; e.g. with three URIs, where the first is unreadable, the second is sent and the
     * third hits a blocked user, the blocked message is returned after one image was sent.
     */
    protected String ProcessAndSendImages(HubbleV4.MiniProfile toChatter)
    {
        byte [] messageBytes;

        int numMessagesSent = 0;

        String toastMsg = null;

        for(Uri uri : m_UrisOfFilesToSend)
        {
            messageBytes = GetScaledDownImageBytesFromUri(uri);

            if(messageBytes != null) {
                toastMsg = SendMessageAndUpdateChatActivity(null, messageBytes, HubbleV4.Message.Type.MESSAGEBYTES_IMAGE,  toChatter);

                if(toastMsg != null)
                    break;

                else {
                    numMessagesSent ++;

                    // Pause briefly before sending the next image
                    KnowMeApp.sleepQuietly(137);
                }

            }
        }


        // With nothing sent and no send error, every image failed to load, and the singular or
        // plural message is picked by the selection size.
        if(toastMsg == null && numMessagesSent == 0) {
            if (m_UrisOfFilesToSend.length == 1)
                toastMsg = getResources().getString(R.string.invalid_image);
            else
                toastMsg = getResources().getString(R.string.invalid_images);
        }

        return toastMsg;
    }



    /**
     * Tries JPEG qualities 100, 93, ... down to 2 and returns the first encoding that fits
     * availableSpace. If none fits, the quality-2 bytes are returned even though too large, and
     * the caller must check the length again. The bitmap is recycled only when a fitting encoding
     * is found.
     */
    protected byte[] CompressBitmapToAvailableSize(Bitmap bitmap, int availableSpace)
    {
        // Holds the last attempt, even if it is still too large
        byte[] messageBytes = null;

        for(int compresssion = 100; compresssion >= 1; compresssion -= 7) {

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, compresssion /* quality */, imageStream);

            // Important
            messageBytes = imageStream.toByteArray();

            if (messageBytes.length > availableSpace)
                continue;

            bitmap.recycle();

            try {
                imageStream.close();
            } catch (IOException e) {
                Log.e("KnowMe", "IOException in SendMessageAndUpdateChatActivity (probably while doing imageStream.close())");
            }

            break;
        }

        return messageBytes;
    }

    /**
     * Returns null on success or a user-facing error string. The message is built without its
     * bytes first, so the space left for image bytes is the maximum request size minus that
     * serialized size minus 64. The finished message goes to
     * ChattersListManager.onMessageReceived, after which pending messages are sent.
     */
    protected String SendMessageAndUpdateChatActivity(String messageText, byte [] messageBytes, HubbleV4.Message.Type messageType, HubbleV4.MiniProfile toChatter)
    {
        // Check if the user is blocked

        if(HubbleClient.getInstance().getMiniProfileFromList(toChatter.getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0L, 0L) != null)
        {
            return getResources().getString(R.string.user_is_blocked);
        }

        HubbleV4.Message.Builder msgToSendBuilder = HubbleV4.Message.newBuilder();

        msgToSendBuilder.setSenderUsername(KnowMePrefs.getUsername(this));
        msgToSendBuilder.setSenderSrNo(KnowMePrefs.getSrNo(this));

        if (KnowMePrefs.getIconUrl(this) != null)
            msgToSendBuilder.setSenderIconURL(KnowMePrefs.getIconUrl(this));

        msgToSendBuilder.setReceiverSrNo(toChatter.getSrNo());

        // Group chats also carry the group creator's number so the receiver group can be
        // identified.
        if(toChatter.getGender() == ChatActivity.GENDER_GROUP)
            msgToSendBuilder.setReceiverGroupCreatorSrNo(toChatter.getHandleRegNo());


        msgToSendBuilder.setMessageID(KnowMeApp.randomInRange(0, Integer.MAX_VALUE - 1));
        msgToSendBuilder.setMessageType(messageType);


        if(messageText != null)
            msgToSendBuilder.setMessageText(messageText);

        if (messageBytes != null) {

            // Decoded only so that image bytes can be recompressed below if they do not fit.
            Bitmap bitmap = BitmapFactory.decodeByteArray(messageBytes, 0, messageBytes.length);

            int requestedSize = msgToSendBuilder.build().getSerializedSize();

            int availableSpace = HubbleRequestSender.getInstance().getMaxRequestSize() - requestedSize - 64;


            if(availableSpace < messageBytes.length && messageType == HubbleV4.Message.Type.MESSAGEBYTES_IMAGE) {
                // Compress once again to meet the required size
                messageBytes = CompressBitmapToAvailableSize(bitmap, availableSpace);
            }

            // Also catches non-image bytes that are too large, since those are never recompressed.
            if (availableSpace < messageBytes.length)
                return getResources().getString(R.string.image_too_large);

             msgToSendBuilder.setMessageBytes(ByteString.copyFrom(messageBytes));
        }

        boolean bSelfIsSender = msgToSendBuilder.getSenderSrNo() == KnowMePrefs.getSrNo(this);

         // A rejected message is reported as an error only when this user is the sender.
         if(!ChattersListManager.getInstance().onMessageReceived(msgToSendBuilder.build()) && bSelfIsSender)
              return getResources().getString(R.string.error_sending_message);

        HideNotification();

        ChattersListManager.getInstance().sendPendingMessages();

        return null;
    }




    /**
     * Hides the chat notification banner if the current layout has one; runtime exceptions are
     * swallowed, so screens without that view are unaffected.
     */
    public void HideNotification()
    {
        try {
            TextView notificationView = (TextView) findViewById(R.id.chat_notification);

            if(notificationView != null)
                notificationView.setVisibility(View.GONE);
        }
        catch(RuntimeException e) {

        }

    }





}
