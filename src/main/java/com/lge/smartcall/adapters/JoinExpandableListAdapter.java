/*
 * Binds a list of contact groups to a two-level expandable list. Each group row shows a parent
 * contact with a join button, and each child row shows a contact with a checkbox. Rows are
 * inflated once and then reused through a ViewHolder kept in the view's tag. Photos come from
 * DelayedAsyncLoadImage when a photo id is set, and from a generated image otherwise. Join taps go
 * to an optional ButtonItemCallback, while checkbox taps flip the checked flag on the child object
 * itself, so the selection state lives in the list the caller passed in.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.utils.DelayedAsyncLoadImage;
import com.lge.smartcall.utils.Utils;
import com.lge.smartcall.utils.ViewHolder;
import com.lge.smartcall.widget.CustomQuickContactBadge;

import java.util.List;

public class JoinExpandableListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;

    /**
     * The caller's list is held by reference, so checkbox taps change the caller's JoinContactItem
     * objects directly; updateList swaps in a different list.
     */
    private List<JoinContactGroup> parents;
    /**
     * Starts empty and is applied to each group row's button on every bind; setButtonText does not
     * refresh, so a new label appears only as rows are rebound.
     */
    private String buttonText;
    private ButtonItemCallback buttonItemCallback;
    /**
     * One loader serves both row kinds; getGroupView gives it the list's ViewGroup before any
     * load.
     */
    private DelayedAsyncLoadImage delayedAsyncLoadImage;
    /**
     * Only child rows read this flag; group rows always show their badge.
     */
    private boolean showContactIcon = true;

    public JoinExpandableListAdapter(Context context, List<JoinContactGroup> joinContactList) {
        inflater = LayoutInflater.from(context);

        this.parents = joinContactList;
        this.buttonText = "";
        delayedAsyncLoadImage = new DelayedAsyncLoadImage(context);
    }

    public void updateList(List<JoinContactGroup> list) {
        this.parents = list;
        // Makes the list query counts and views again against the new list.
        notifyDataSetChanged();
    }

    /**
     * Inflates the group or child layout only when there is no view to recycle, and fills a holder
     * with just the fields that layout has: checkbox and divider for children, join button for
     * groups. A recycled view is returned untouched, so the child flag must match the kind of row
     * the view was first built for, or the needed holder fields are null.
     */
    private View initializeConvertViewAndHolder(View convertView, ViewGroup parent, boolean child) {
        View v = convertView;

        // check if it's already initialized
        if (v == null) {
            // no view to recycle so we need to inflate
            if (child) {
                v = inflater.inflate(R.layout.join_child_row, parent, false);
            } else {
                v = inflater.inflate(R.layout.join_parent_row, parent, false);
            }

            ViewHolder holder = new ViewHolder();
            holder.contactName = (TextView) v.findViewById(R.id.name);
            holder.contactIcon = (CustomQuickContactBadge) v.findViewById(R.id.photo);

            if (child) {
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                holder.divider = v.findViewById(R.id.divider);
            } else {
                holder.joinButton = (Button) v.findViewById(R.id.btnJoin);
            }
            v.setTag(holder);
        }

        return v;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final JoinContactGroup group = parents.get(groupPosition);

        delayedAsyncLoadImage.setParent(parent);

        // check if it's already initialized
        View v = initializeConvertViewAndHolder(convertView, parent, false);

        ViewHolder holder = (ViewHolder) v.getTag();

        // Every field below is set on each bind, because a recycled row still carries the previous
        // group's values.
        holder.contactName.setText(group.getParent().getName());
        
        // A lookup URI is assigned only when both id and lookup key are set; otherwise it is
        // cleared, so a recycled badge does not keep the URI of the contact it showed before.
        if(group.getParent().getId() != 0 && group.getParent().getLookupKey() != null){
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(group.getParent().getId(),
                    group.getParent().getLookupKey());
            holder.contactIcon.assignContactUri(lookupUri);
        } else {
            holder.contactIcon.assignContactUri(null);
        }

        long contactPhotoID = group.getParent().getContactPhotoID();
        Bitmap loadedImage = null;
        // A photo id of 0 means there is no photo, so a generated image is built from the name and
        // id. Otherwise the loader is asked, and a null result leaves the badge unchanged here.
        if (contactPhotoID != 0) {
            loadedImage = delayedAsyncLoadImage.load(group.getParent().getPhoto(), contactPhotoID, holder, holder.position);
            if (loadedImage != null) {
                holder.contactIcon.setImageBitmap(loadedImage);
            }
        } else {
            holder.contactIcon.setImageDrawable(Utils.getRandomContactImage(group.getParent().getName(), group.getParent().getId()));
        }
        holder.contactIcon.setVerticalFadingEdgeEnabled(false);

        holder.contactIcon.setVisibility(View.VISIBLE);

        // The listener is replaced on every bind so that it captures this row's group. The
        // callback is read at click time, so one set after binding still receives taps.
        holder.joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonItemCallback != null) {
                    buttonItemCallback.onButtonItemButtonClicked(group);
                }
            }
        });
        holder.joinButton.setText(buttonText);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        JoinContactGroup group = parents.get(groupPosition);
        // Throws if childPosition is past the group's child list; positions come from
        // getChildrenCount.
        final JoinContactItem child = group.getChildren().get(childPosition);

        // check if it's already initialized
        View v = initializeConvertViewAndHolder(convertView, parent, true);

        final ViewHolder holder = (ViewHolder) v.getTag();

        // The child's own position is stored on the holder and handed to the image loader together
        // with the holder.
        holder.position = child.getPosition();
        holder.contactName.setText(child.getName());

        if (showContactIcon) {
            // Unlike group rows, the lookup URI is built without checking the id or lookup key
            // first.
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(child.getId(), child.getLookupKey());
            holder.contactIcon.assignContactUri(lookupUri);

            long contactPhotoID = child.getContactPhotoID();
            Bitmap loadedImage = null;
            if (contactPhotoID != 0) {
                loadedImage = delayedAsyncLoadImage.load(child.getPhoto(), contactPhotoID, holder, holder.position);
                if (loadedImage != null) {
                    holder.contactIcon.setImageBitmap(loadedImage);
                }
            } else {
                holder.contactIcon.setImageDrawable(Utils.getRandomContactImage(child.getName(), child.getId()));
            }
            holder.contactIcon.setVerticalFadingEdgeEnabled(false);

            holder.contactIcon.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so the badge takes no space when icons are off.
            holder.contactIcon.setVisibility(View.GONE);

        }

        // The checkbox shows the model's flag, and its click flips that flag. Because the checkbox
        // also toggles itself on click, the view and the model flip together.
        holder.checkBox.setChecked(child.isChecked());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                child.setChecked(!child.isChecked());
            }
        });
        // The divider appears only under a group's last child; INVISIBLE keeps the same height in
        // the other rows.
        if (isLastChild) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.INVISIBLE);
        }

        // This listener is for keep UI consistent when user tap on root layout
        // of a child, checkbox should be hooked with whole layout
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.performClick();
            }
        });
        // The row forwards its taps to the checkbox's performClick, so turning off the row's own
        // sound leaves a single click sound per tap.
        v.setSoundEffectsEnabled(false);
        return v;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return parents.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Ids are positions, so an id names a slot rather than a particular contact, and hasStableIds
     * says so.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose children list is null counts as having no children.
        return parents.get(groupPosition).getChildren() != null ? parents.get(groupPosition).getChildren().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Log.i("Parent", groupPosition + "=" + "  getGroup ");
        return parents.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return parents.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // As with child ids, the group id is just its position.
        return groupPosition;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // Null-checks the list, unlike getGroupCount, which would throw on a null list.
        return (parents == null || parents.isEmpty());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public void setButtonItemCallback(ButtonItemCallback buttonItemCallback) {
        this.buttonItemCallback = buttonItemCallback;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    /**
     * Receives the group whose join button was tapped.
     */
    public interface ButtonItemCallback {
        public void onButtonItemButtonClicked(JoinContactGroup group);
    }

    /**
     * Does not refresh; the new setting applies as child rows are next bound.
     */
    public void setShowContactIcon(boolean show) {
        this.showContactIcon = show;
    }
}
