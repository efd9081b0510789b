/*
 * Joins groups of checked contacts off the main thread, then shows the outcome in a toast and
 * broadcasts a contacts-changed intent on the main thread. doInBackground keeps only groups with
 * at least two checked children and passes each one to ContactsJoiner. It stops at the first
 * returned message that matches one of three failure strings, and whatever message is left in
 * mMessage is what onPostExecute shows.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.core.ContactsJoiner;

import java.util.ArrayList;
import java.util.List;

public class JoinContactsTask extends AsyncTask<JoinContactGroup, Void, Boolean> {
	
	private Context mContext;
	/**
	 * Static, so a task that finishes cancels the toast still shown by an earlier task.
	 */
	private static Toast mToast;
	private String mMessage;
	
	
	public JoinContactsTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(JoinContactGroup... params) {
		ContactsJoiner contactsJoiner = new ContactsJoiner(mContext);

		List<JoinContactGroup> selectedContacts = filterSelectedContacts(params);

		// When no group has two or more checked children, the result is the select-at-least-two
		// message and false.
		if (selectedContacts.size() != 0) {
			for (JoinContactGroup joinContact : selectedContacts) {
				mMessage =  contactsJoiner.joinContacts(joinContact, false);
				// Failure is detected by comparing the returned text with three resource strings,
				// and any other message counts as success. Groups after a failing one are not
				// joined.
				if (mMessage.equals(mContext.getResources().getString(R.string.toast_contacts_couldnt_be_joined)) || 
						mMessage.equals(mContext.getResources().getString(R.string.toast_join_failed_too_many_accounts))  || 
							mMessage.equals(mContext.getResources().getString(R.string.toast_sim_contacts_couldnt_be_joined))) {
					return false;
				}
			}
			mMessage = mContext.getResources().getString(R.string.toast_contacts_joined_successfully);
			return true;
		} else {
			mMessage = mContext.getResources().getString(R.string.toast_select_least_two_contacts);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		
		mToast = Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT);
		mToast.show();
		
		final Intent intent = new Intent("com.lge.smartcall.contactschanged");
		// The broadcast is sent whether the join succeeded or not.
		mContext.sendBroadcast(intent);
	}

	private List<JoinContactGroup> filterSelectedContacts(JoinContactGroup[] params) {
		List<JoinContactGroup> result = new ArrayList<JoinContactGroup>();

		for (JoinContactGroup joinContact : params) {
			List<JoinContactItem> selectedChilds = new ArrayList<JoinContactItem>();
			for (JoinContactItem joinContactChild : joinContact.getChildren()) {
				if (joinContactChild.isChecked()) {
					selectedChilds.add(joinContactChild);
				}
			}
			// Groups with fewer than two checked children are dropped. With A and B checked and C
			// not, the new group holds A and B under the same parent.
			if (selectedChilds.size() > 1) {
				result.add(new JoinContactGroup(joinContact.getParent(), selectedChilds));
			}
		}

		return result;
	}

	



}
