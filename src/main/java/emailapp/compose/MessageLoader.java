/*
 * Background thread that appends the rows past the first ten to a list screen. It takes entries
 * from either a String[][] table or a Vector of SenderEntry and stops once the screen is no longer
 * current. Any other data type, or ten rows or fewer, ends the thread at once.
 */
package emailapp.compose;

import java.util.Vector;

import emailapp.mailbox.MessageList;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

final class MessageLoader extends Thread {

	MessageLoader(ListScreen screen, FormItem item, Object data) {
		this.screen = screen;
		this.item = item;
		this.data = data;
	}

	public final void run() {
		int rowCount = 0;
		if (data instanceof String[][])
			rowCount = ((String[][]) data).length;
		else {
			if (data instanceof Vector)
				rowCount = ((Vector) data).size();
			else return;
		}

		String displayName, address;
		if (rowCount <= 10)
			return;

		// The current-screen check runs before each row, so leaving the screen stops further
		// appends; rows already added stay.
		for(int i = 10; DisplayManager.getCurrent() == screen && i < rowCount; i++) {
            if (data instanceof String[][]) {
            	displayName = ((String[][])data)[i][MessageList.FIELD_VALUE];
				address = ((String[][])data)[i][MessageList.FIELD_NAME];
				item = FormItem.createRow(screen,new String[]{emailapp.util.MailTextUtils.isNullOrEmpty(displayName) ? emailapp.lang.Localizer.getString(153) : displayName},
 					new int[]{0x111900},new int[]{2,0},true,false,(short) 4);
				item.setTag(address);
				item.setHintLines(new String[]{(address)});
				item.setHintsForced(true,false);
				screen.addItem(item);
				continue;
            }
 			// Vector elements that are not SenderEntry are skipped. Vector rows are tagged with
 			// their index, whereas table rows are tagged with the address.
 			if (data instanceof Vector) {
 				Object entry = ((Vector)data).elementAt(i);
				if (entry instanceof SenderEntry) {
					SenderEntry contact = (SenderEntry) entry;
					item = FormItem.createRow(screen,new String[]{contact.name},
					           new int[]{0x111900},new int[]{2,0},true,false,(short) 4); 
					item.setTag(String.valueOf(i));
					item.setHintLines(new String[]{contact.address});
					item.setHintsForced(true,false);
					screen.addItem(item);
				}
            }
 		}
	}

	private FormItem item;
	private ListScreen screen;
	private Object data;
}
