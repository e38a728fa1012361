package chat.knowme.knowme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

//RecyclerView adapter showing profiles with a checkbox on each row, so that several of them can be selected.
class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.MyViewHolder> {
    /**
     * Only CLICKED_CHECKBOX is acted upon by RowClickListener. The other codes are accepted and
     * ignored.
     */
    private final int CLICKED_ICON_OR_OVERFLOW = 1, CLICKED_ROW = 2, CLICKED_COUNTERBELOWICON = 3, CLICKED_CHECKBOX = 4;
    /**
     * Adapter positions index this list directly, in the order the items were added.
     */
    private List<ProfileItem> m_FriendsList = new ArrayList<>();
    private Context m_Context;

    //constructor
    SelectableListAdapter(Context context) {
        m_Context = context;
    }

    //tells RecyclerView which layout file to use for a row in the list.
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate our custom view manually
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    //assigns the data of the item at the given position to the views of the row.
    @Override
    public void onBindViewHolder(final SelectableListAdapter.MyViewHolder myViewHolder, int i) {
        final ProfileItem profileItem = m_FriendsList.get(i);
        View v = myViewHolder.m_view.findViewById(R.id.list_row);
        // The user's own, non-group profile gets no click listener on its row or icon. A group
        // whose number happens to equal the user's still gets one.
        if ( (profileItem.getGroupProfile() == null && profileItem.getSrNo() == KnowMePrefs.getSrNo(m_Context)) ) {
            //the user's own profile does not respond to clicks
            v.setOnClickListener(null);
        } else {
            v.setOnClickListener(new RowClickListener(m_Context, profileItem, CLICKED_ROW));
        }

        v = myViewHolder.m_view.findViewById(R.id.neighborlisticon);
        if ( (profileItem.getGroupProfile() == null && profileItem.getSrNo() == KnowMePrefs.getSrNo(m_Context)) ) {
            v.setOnClickListener(null);
        } else {
            v.setOnClickListener(new RowClickListener(m_Context, profileItem, CLICKED_ICON_OR_OVERFLOW));
        }

        v = myViewHolder.m_view.findViewById(R.id.checkbox_selectrow);
        // Rows are recycled, so each bind resets visibility, listeners and check state from the
        // item. Here the item's blocked flag doubles as its selected state.
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(null);
        ((CheckBox)v).setChecked(profileItem.isChecked());
        // A new listener per bind ties the checkbox to the item now shown. This keeps a recycled
        // row from updating the previous item.
        v.setOnClickListener(new RowClickListener(m_Context, profileItem, CLICKED_CHECKBOX));

        // The overflow menu and the counter are never used in this list, so they are hidden.
        v = myViewHolder.m_view.findViewById(R.id.item_overflow);
        v.setOnClickListener(null);
        v.setVisibility(View.GONE);

        v = myViewHolder.m_view.findViewById(R.id.counterbelowicon);
        v.setOnClickListener(null);
        v.setVisibility(View.GONE);

        //for the fields in the layout file, we simply assign each of the item from ProfileItem set to each row.
        myViewHolder.nameinlist.setText(profileItem.getName());
        myViewHolder.middleline.setText(profileItem.getLastActivityText());
        myViewHolder.middleline.setTextColor(profileItem.getActivityColor());
        myViewHolder.lastline.setText(profileItem.getStatusText());

        myViewHolder.nameinlist.setTag(myViewHolder);
        myViewHolder.middleline.setTag(myViewHolder);
        myViewHolder.lastline.setTag(myViewHolder);
        myViewHolder.icon.setTag(myViewHolder);
        myViewHolder.counterbelowicon.setTag(myViewHolder);
        // A null or empty URL shows the grey person icon. The literal "blocked" shows the blocked
        // icon. Anything else is loaded at 70x70 with rounded corners.
        if (profileItem.getIconUrl() != null && profileItem.getIconUrl().length() != 0) {
            if (profileItem.getIconUrl().compareTo("blocked") != 0) {
                //falls back to the grey person icon if the image cannot be loaded
                Picasso.with(m_Context).load(profileItem.getIconUrl()).resize(70, 70).transform(new RoundedCornersTransformation()).placeholder(R.drawable.greyperson_rounded).into(myViewHolder.icon, new Callback() {
                    @Override
                    public void onSuccess() {                        }
                    @Override
                    public void onError() {
                        // A failed load leaves the grey person icon in place of the image.
                        myViewHolder.icon.setImageResource(R.drawable.greyperson_rounded);
                    }
                });
            } else {
                Picasso.with(m_Context).load(R.drawable.greyperson_blocked).resize(70, 70).into(myViewHolder.icon);
            }
        } else {
            Picasso.with(m_Context).load(R.drawable.greyperson_rounded).resize(70, 70).into(myViewHolder.icon);
        }
    }

    /**
     The getItemCount() method returns the size of the dataset.
     */
    @Override
    public int getItemCount() {
        return m_FriendsList.size();
    }

    public void clear() {
        if(m_FriendsList != null) {
            m_FriendsList.clear();
        }
    }
    public void add(ProfileItem profileItem) {
        m_FriendsList.add(profileItem);
    }

    /**
     * Returns a new list of the ticked items in display order. The ProfileItem objects themselves
     * are shared with the adapter.
     */
    List<ProfileItem> GetSelectedItems() {
        List<ProfileItem> selectedItems = new ArrayList<>();
        for(int i = 0; i < m_FriendsList.size(); i++) {
            if(m_FriendsList.get(i).isChecked()) {
                selectedItems.add(m_FriendsList.get(i));
            }
        }
        return selectedItems;
    }
    /**
     ViewHolder holding the views of one row of the list.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nameinlist, middleline, lastline, counterbelowicon;
        public ImageView icon;
        View m_view; //the view of the entire row

        MyViewHolder(View itemView) {
            super(itemView);
            nameinlist = (TextView) itemView.findViewById(R.id.nameinlist);
            middleline = (TextView) itemView.findViewById(R.id.middleline);
            lastline = (TextView) itemView.findViewById(R.id.lastline);
            counterbelowicon = (TextView) itemView.findViewById(R.id.counterbelowicon);
            icon = (ImageView) itemView.findViewById(R.id.neighborlisticon);
            m_view = itemView;
        }

    }

    //This private class implements Transformation from Picasso to crop the image to a square with rounded corners.
    private class RoundedCornersTransformation implements Transformation {
        public RoundedCornersTransformation() {
        }

        /**
         * Picasso uses this key when caching transformed images. Change it if the rounding
         * changes, or old results may be reused.
         */
        public String key() {
            return "rounded_corners";
        }

        public Bitmap transform(final Bitmap BitmapOriginal) {
            // Crops to a centred square of the shorter side. For example, 80x120 gives an 80x80
            // square starting 20 pixels down.
            final int Width = Math.min(BitmapOriginal.getWidth(), BitmapOriginal.getHeight());

            final Bitmap BitmapCropped = Bitmap.createBitmap(BitmapOriginal, (BitmapOriginal.getWidth() - Width) / 2, (BitmapOriginal.getHeight() - Width) / 2, Width, Width);
            // createBitmap() may return the original when the crop covers all of it. Recycling it
            // then would destroy the bitmap still in use. Picasso expects the source recycled when
            // a new bitmap is returned.
            if (BitmapCropped != BitmapOriginal) {
                BitmapOriginal.recycle();
            }
            final Bitmap BitmapCircular = Bitmap.createBitmap(Width, Width, BitmapCropped.getConfig());
            final Canvas canvas = new Canvas(BitmapCircular);
            final Paint paint = new Paint();
            final BitmapShader shader = new BitmapShader(BitmapCropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // One eighth of the side. For example, 70 pixels gives a radius of 8.75.
            final float radius = Width / 8F; //adjust here for corner radius
            canvas.drawRoundRect(new RectF(0, 0, Width, Width), radius, radius, paint);

            // The shader has finished drawing into BitmapCircular, so the cropped copy is no
            // longer needed.
            BitmapCropped.recycle();

            return BitmapCircular;
        }
    }

    /**
     Click listener for the parts of a row; only a click on the checkbox is acted upon, storing the selection in the item.
     */
    private class RowClickListener implements View.OnClickListener {
        private Context context;
        private ProfileItem item;
        int actionType;
        RowClickListener(Context context, ProfileItem item, int actionType) {
            this.context = context;
            this.item = item;
            this.actionType = actionType;
        }

        @Override
        public void onClick(View view) {
            switch (actionType) {
                case CLICKED_CHECKBOX: {
                    // The listener is set on the checkbox itself. findViewById() returns the view
                    // when its own id matches.
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_selectrow);
                    if (checkbox != null) {
                        // By the time onClick runs, the checkbox has already toggled. isChecked()
                        // is therefore the new state.
                        if (checkbox.isChecked()) {
                            item.setChecked(true);
                        } else {
                            item.setChecked(false);
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }
    }
}
