/*
 * Splits previously joined phone-book contacts in the background and tells the user the outcome
 * with a toast. doInBackground first narrows the given groups to those with at least two checked
 * children, then hands each group to ContactsSeparator. The message chosen there is stored in a
 * field and shown by onPostExecute on the UI thread. A contactschanged broadcast is sent whatever
 * the outcome.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.core.ContactsSeparator;

import java.util.ArrayList;
import java.util.List;

public class SeparateContactsTask extends AsyncTask<JoinContactGroup, Void, Boolean> {

    private Context mContext;
    private String mMessage;
    /**
     * Static so that any instance's new toast replaces the one an earlier task left showing.
     */
    private static Toast mToast;

    public SeparateContactsTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(JoinContactGroup... joinContacts) {
        ContactsSeparator contactsSeparator = new ContactsSeparator(mContext);
        List<JoinContactGroup> selectedContacts = filterSelectedContacts(joinContacts);
        // If no group has two or more checked children, nothing is separated and the user is asked
        // to select at least two contacts.
        if (selectedContacts.size() != 0) {
            for (JoinContactGroup joinContact : selectedContacts) {
                // Groups are processed in order and the first failure stops the loop. Groups
                // already separated before it stay separated.
                if (contactsSeparator.separateContact(joinContact)) continue;
                mMessage = mContext.getResources().getString(
                        R.string.toast_contacts_separated_error);
                return false;
            }
            mMessage = mContext.getResources().getString(R.string.toast_contacts_separated);
            return true;
        }
        mMessage = mContext.getResources().getString(R.string.toast_select_least_two_contacts);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        
        // Shows whichever message doInBackground chose; the Boolean result is not used to pick it.
        mToast = Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT);
        mToast.show();
        Intent i = new Intent("com.lge.smartcall.contactschanged");
        // Sent for success and failure alike, so listeners reload contacts after every run.
        mContext.sendBroadcast(i);
    }

    private List<JoinContactGroup> filterSelectedContacts(JoinContactGroup[] joinContacts) {
        List<JoinContactGroup> result = new ArrayList<JoinContactGroup>();
        // Rebuilds each group with only its checked children. Example: a group with three
        // children, two checked, becomes a group of those two; a group with one checked child is
        // dropped.
        for (JoinContactGroup joinContact : joinContacts) {
            List<JoinContactItem> selectedChilds = new ArrayList<>();
            for (JoinContactItem joinContactChild : joinContact.getChildren()) {
                if (!joinContactChild.isChecked()) continue;
                selectedChilds.add(joinContactChild);
            }
            if (selectedChilds.size() > 1)
                result.add(new JoinContactGroup(joinContact.getParent(), selectedChilds));
        }

        return result;
    }

    public boolean isRunning() {
        if (this.getStatus() == AsyncTask.Status.RUNNING)
            return true;
        else
            return false;
    }
}
