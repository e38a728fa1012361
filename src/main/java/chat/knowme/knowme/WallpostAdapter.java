/*
 * Feeds a list view with wallposts. Each row is a bubble with an optional image decoded from the
 * post bytes, optional formatted text, and the creation time in the device zone. prependWallpost
 * puts a post at the top and appendWallpost at the bottom; both refuse a post with neither text
 * nor bytes and show a toast instead. getWallpost and removeWallpost work on the same list, whose
 * order is the display order.
 */
package chat.knowme.knowme;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WallpostAdapter extends BaseAdapter {
    /**
     * Package-visible and in display order; index 0 is the top row.
     */
    ArrayList<HubbleV4.Wallpost> wallposts;
    private Activity activity;
    /**
     * Static, so every instance shares it; each constructor replaces it.
     */
    private static LayoutInflater inflater=null;

    void prependWallpost(HubbleV4.Wallpost wallpost) {
        if (!wallpost.hasPostText() && !wallpost.hasPostBytes()) {
            KnowMeApp.showToastOnUiThread(activity, activity.getResources().getString(R.string.cant_display_wallpost), Toast.LENGTH_SHORT);
        }
        else wallposts.add(0, wallpost);
    }

    void appendWallpost(HubbleV4.Wallpost wallpost) {
        // Unlike prependWallpost, this also turns away a null post with the same toast.
        if (wallpost == null || (!wallpost.hasPostBytes() && !wallpost.hasPostText())) {
            KnowMeApp.showToastOnUiThread(activity, activity.getResources().getString(R.string.cant_display_wallpost), Toast.LENGTH_SHORT);
        } else
            wallposts.add(wallpost);
    }

    HubbleV4.Wallpost getWallpost(int index) {
        return wallposts.get(index);
    }

    void removeWallpost(HubbleV4.Wallpost wallpost) {
        // Removes the first element that equals the given post; nothing happens if none matches.
        wallposts.remove(wallpost);
    }

    @Override
    public int getCount() { return wallposts.size(); }

    @Override
    public Object getItem(int position) {
        // Returns the index, not the post; getWallpost is the way to get the post.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public WallpostAdapter(Activity a) {
        super();
        activity = a;
        wallposts = new ArrayList<>();
        inflater = ( LayoutInflater )activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        HubbleV4.Wallpost wallpost = wallposts.get(position);

        if(convertView==null) vi = inflater.inflate(R.layout.wallpostbubble, null);
        ImageView image = (ImageView) vi.findViewById(R.id.wallpost_image);
        TextView text = (TextView) vi.findViewById(R.id.wallpost_text);
        // Both views must exist before either is filled. Each is set to GONE when its part is
        // missing, so a recycled row does not keep content from an earlier post.
        if (image != null && text != null) {
            if (wallpost.hasPostBytes()) {
                byte[] picBytes = wallpost.getPostBytes().toByteArray();
                // decodeByteArray returns null for bytes it cannot decode, which leaves the view
                // visible but empty.
                image.setImageBitmap(BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length));
                image.setVisibility(View.VISIBLE);
            } else {
                image.setImageBitmap(null);
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
            }

            if (wallpost.hasPostText()) {
                text.setText(KnowMeApp.formatMarkup(wallpost.getPostText(), activity));
                text.setTextColor(Color.BLACK);
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }
        }

        // getUTCTime is read as milliseconds since the epoch and shown with the day, month, year
        // and 12-hour time in the device zone.
        Date createdDate = new java.util.Date(wallpost.getUTCTime());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String createdStr = dateFormatter.format(createdDate);

        LinearLayout bLayout = (LinearLayout) vi.findViewById(R.id.bubble_layout_wallpost);
        LinearLayout bParentLayout = (LinearLayout) vi.findViewById(R.id.bubble_layout_wallpost_parent);

        TextView timeTV = (TextView) vi.findViewById(R.id.wallpost_time);
        timeTV.setText(createdStr);
        bParentLayout.setGravity(Gravity.CENTER);

        return vi;
    }
}
