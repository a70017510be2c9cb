/*
 * Dialog click listener that ignores which button was pressed and asks the fragment it was built
 * with to run its remove-all action.
 */
package cn.sybedor.android.transport;

import android.content.DialogInterface;

class CancelAllClickListener implements DialogInterface.OnClickListener{
	final TransportFragment fragment;
	
	CancelAllClickListener(TransportFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.performOperation(TransportFragment.ACT_REMOVE_ALL);
	}
}
