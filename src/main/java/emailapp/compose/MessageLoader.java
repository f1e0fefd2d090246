package emailapp.compose;

import java.util.Vector;

import emailapp.mailbox.MessageList;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * Adds rows beyond the first ten of a String[][] or Vector of SenderEntry to a list screen, off
 * the UI thread.
 */
final class MessageLoader extends Thread {

	MessageLoader(ListScreen screen, FormItem item, Object data) {
		this.screen = screen;
		this.item = item;
		this.data = data;
	}

	public final void run() {
		int value = 0, selectItem = 0;
		// Any other data type, including null, ends the thread without touching the screen.
		if (data instanceof String[][])
			value = ((String[][]) data).length;
		else {
			if (data instanceof Vector)
				value = ((Vector) data).size();
			else return;
		}

		Object object1 = null;
		Object object2 = null;
		Object object3 = null;
		Object object4 = null;
		String addr, name;
		// The first ten rows are already on the screen, so ten or fewer leaves nothing to add.
		// Rows start at index 10, so 15 rows adds rows 10 to 14.
		if (value <= 10)
			return;

		// Stops as soon as another screen becomes current, so items are never added to a list that
		// is no longer shown.
		for(int i = 10; DisplayManager.getCurrent() == screen && i < value; i++) {
            if (data instanceof String[][]) {
            	addr = ((String[][])data)[i][MessageList.FIELD_VALUE];
				name = ((String[][])data)[i][MessageList.FIELD_NAME];
				item = FormItem.createRow(screen,new String[]{emailapp.util.MailTextUtils.isNullOrEmpty(addr) ? emailapp.lang.Localizer.getString(153) : addr},
 					new int[]{0x111900},new int[]{2,0},true,false,(short) 4);
				((Widget) item).setText(name);
				item.setHintLines(new String[]{(name)});
				item.setHintsForced(true,false);
				screen.addItem(item);
				continue;
            }
 			if (data instanceof Vector) {
 				Object entry = ((Vector)data).elementAt(i);
				if (entry instanceof SenderEntry) {
					SenderEntry en = (SenderEntry) entry;
					String text = en.name;
					name = en.address;
					item = FormItem.createRow(screen,new String[]{text},
					           new int[]{0x111900},new int[]{2,0},true,false,(short) 4); 
					((Widget)item).setText(String.valueOf(i));
					item.setHintLines(new String[]{name});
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
