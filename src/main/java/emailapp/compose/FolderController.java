package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.app.UIController;
import emailapp.boot.AccountListener;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

/**
 * Drives the account list (mode 0), the provider list (mode 1) and the extra-provider list (mode
 * 2). Each mode has its own ListScreen, rebuilt on every switch.
 */
public final class FolderController implements ItemCallback,
		AccountListener {

	private static Object LOCK = new Object();
	
	public FolderController(Object[] ap, UIController uic) {
		host = uic; refreshPending = false;
		ListScreen.setDefaultStyle((short) 0);
		AccountConfig.requestProvider(-1, true);
		mode = (short) -1;
		// Loads provider rows before choosing the start mode. On the first run with no accounts,
		// the provider list opens first.
		loadRows(1);
		loadRows(2);
		if (firstRun && AccountConfig.getAccountCount() <= 0)
			switchMode((short) 1);
		else
			switchMode((short) 0);
		firstRun = false;
	}

	public final void refreshScreen() {
		ListScreen.setDefaultStyle((short) 0);
		AccountConfig.requestProvider(-1, true);
		// The listener is registered lazily, only once a screen exists and the host is not
		// starting. Registering it forces one rebuild.
		boolean res = (currentScreen != null && !host.launchedByPush);
		if (res && !AccountConfig.hasListener((AccountListener)this)) {
			AccountConfig.addListener(this);
			refreshPending = true;
		}
		if (refreshPending) {
            refreshPending = false;
            // Writes the row chosen on the account list back to AccountConfig before rebuilding,
            // so the new list selects it again.
            if (currentScreen == mainScreen && selectedRow > -1 && AccountConfig.getSelectedAccountIndex() != selectedRow) {
            	AccountConfig.setSelectedAccountIndex(selectedRow);
            }
            DisplayManager.clearCurrent();
            
			switchMode(mode);
			return;
        }
		if (res)
			DisplayManager.show(currentScreen);
	}
	
	public final void requestReload() {
		refreshPending = true;
	}

	public final void setMode(short newMode) {
		switchMode(newMode);
	}

	public final short getMode() {
		return mode;
	}

	/**
	 * Rebuilds the screen for the given mode from cached rows and then shows it through
	 * refreshScreen. Mode 0 always reloads account rows; modes 1 and 2 reload only when they have
	 * no rows yet.
	 */
	private void switchMode(short mode) {
		boolean visible = false;
		synchronized(LOCK) {
			this.mode = mode;
			if (mode == 0)
				loadRows(0);
			else if (mode == 1) {
				if (folderRows == null)
					loadRows(1);
			} else if (mode == 2 &&
			           detailRows == null)
				loadRows(2);
			if (currentScreen != null) {
				DisplayManager.clearCurrent();
				currentScreen.resetCommands(false);
				currentScreen.clearItems();
			}
			
			// The old screen is released and the garbage collector is run before a new screen is
			// built, to keep both from being held in memory at once.
			currentScreen = null;
			System.gc();
			final FolderController self = this;
			
			synchronized(LOCK) {
				// Creating a ListScreen loads the shared fonts and commands and applies the theme,
				// which the per-mode screens need.
				new ListScreen(self, visible);

				FormItem item = null;
				switch (mode) {
                case 2:
                    if (detailScreen != null) {
                        detailScreen.resetCommands(false);
                        detailScreen.clearItems();
                        detailScreen = null;
                    }
                    detailScreen = new ListScreen(self, visible);
                    detailScreen.clearSelection();
                    detailScreen.setFallbackFocus(false);
                    detailScreen.setImageId(0x110500);
                    // Every list begins with an empty header item, so real rows start at screen
                    // position 1.
                    detailScreen.addItem(FormItem.createIconItem(detailScreen, 0x110400, "", false));
                    if (detailRows != null) {
                        if (detailRows.length > 0) {
                            Widget w[] = FormItem.createLinks(detailScreen, Localizer.getString(126), false, true, ListScreen.textColor, false, 0, false);
                            detailScreen.addItems(w, true);
                        }
                        int i = 0;
                        for (; i < detailRows.length; i++) {
                        	int id = Integer.parseInt(detailRows[i][2]);
                            item = FormItem.createRow(detailScreen, ListScreen.textColor, detailRows[i][0]);
                            item.setText(detailRows[i][8]);
                            detailScreen.addItem(item);
                        }
                    }
                    buildCommands();
                    break;
				case 1: 
					if (folderScreen != null) {
						folderScreen.resetCommands(false);
						folderScreen.clearItems();
						folderScreen = null;
					}
					folderScreen = new ListScreen(self, visible);
					folderScreen.clearSelection();
					folderScreen.setFallbackFocus(false);
					folderScreen.setImageId(0x110500);
					folderScreen.addItem(FormItem.createIconItem(
							folderScreen, 0x111400, "", false));
					if (folderRows != null) {
						int foldersNum = folderRows.length;
						if (foldersNum > 0) {
							Widget ws[] = FormItem.createLinks(folderScreen,
									Localizer.getString(162),
									(boolean) false, (boolean) true,
									ListScreen.textColor, false, 0, false);
							folderScreen.addItems(ws, true);
						}

						// The last detailRows.length provider rows are shown on the detail screen
						// instead, not here. For example, 20 providers with 7 detail rows leaves
						// 13 rows listed.
						if (detailRows != null)
							foldersNum -= detailRows.length;
						
						for (int i = 0; i < foldersNum; i++) {
							String labels[] = null;
							String leftIcon = null;
							int rightIcon = -1;
							int accountType = Integer.parseInt(folderRows[i][2]);
							String label = AccountConfig.resolveProviderName(folderRows[i][8], -1);
							item = FormItem.createRow(folderScreen,
									new String[]{label},
									new int[]{MailTextUtils.makeIconCode(0x100600, accountType)},new int[]{2,0},
									false, false, (short) 4,
									ListScreen.textColor);
							item.setText(folderRows[i][8]);
							folderScreen.addItem(item);
						}
					}
					// The "more" entry appears only when there are detail rows to open.
					if (detailRows != null) {
						if (detailRows.length > 0) {
							detailItem = FormItem.createRow(
									folderScreen, 
									new String[]{ Localizer.getString(202) },
									new int[]{ 0x111500 }, new int[]{2,0},
									false, false, (short) 4,
									ListScreen.textColor);
							folderScreen.addItem(detailItem);
						}
					}
					
					buildCommands();
					break;
				case 0: 
					if (mainScreen != null) {
						mainScreen.resetCommands(false);
						mainScreen.clearItems();
						mainScreen = null;
					}
					
					mainScreen = new ListScreen(self, visible);
					mainScreen.clearSelection();
					mainScreen.setFallbackFocus(false);
					mainScreen.setImageId(0x110500);
					mainScreen.addItem(FormItem.createIconItem(
							mainScreen, 0x111400, "", false));
					if (mainRows != null) {
						if (mainRows.length <= 0) {
							mainScreen.addItem(FormItem.createLinkWithFont(mainScreen,
							        Localizer.getString(142),
									false, false, ListScreen.textColor,
									MailTextUtils.getDefaultFont()));
						} else {
							FormItem selected = null;
							// The row whose index equals the stored selected account becomes the
							// focused item.
							int curAccount = AccountConfig.getSelectedAccountIndex();
							for (int i = 0; i < mainRows.length; i++) {
								int aType = Integer.parseInt(mainRows[i][3]);
								int unread = Integer.parseInt(mainRows[i][11]);
								String label = mainRows[i][4];
								int[] tags, borders;
								String[] lines;
								// Accounts with unread mail get a second, empty line and a second
								// icon. The borders array grows to four values to match.
								if (unread>0) {
									lines = new String[]{label,""};
									tags = new int[]{MailTextUtils.makeIconCode(0x100600, aType),AccountConfig.getIconResourceId(aType)};
									borders = new int[]{2,1,2,0};
								} else {
									lines = new String[]{label};
									tags = new int[]{MailTextUtils.makeIconCode(0x100600, aType)};
									borders = new int[]{2,0};
								}
								
								item = FormItem.createRow(mainScreen,lines,tags,
									borders,false, false,
									(short) 4,ListScreen.textColor);
								item.setImageGap(6);
								
								// The item text holds the row index; getCommands and onCommand
								// parse it back into selectedRow.
								item.setText(Integer.toString(i));
								mainScreen.addItem(item);
								if (curAccount == i)
									selected = item;
							}
							if (selected != null)
								mainScreen.setActiveItem(selected);
						}
					}
					// The refresh item is always added last, even when there are no accounts.
					// getCommands tells it apart by identity.
					refreshItem = FormItem.createRow(mainScreen,
					        new String[]{Localizer.getString(172)},
							new int[]{0x110D00},new int[]{2,0},
							false, false,
							(short) 4,
							ListScreen.textColor);
					mainScreen.addItem(refreshItem);
					buildCommands();
					break;
				}
			}
			switch (mode) {
				case 0:
					currentScreen = mainScreen; break;
				case 1:
					currentScreen = folderScreen; break;
				case 2:
					currentScreen = detailScreen; break;
			}
		}

		// Called outside the lock: refreshScreen can call switchMode again when a reload is
		// pending.
		refreshScreen();
	}

	/**
	 * Fills the row cache for one mode. Modes 1 and 2 replace the sized array with the table
	 * AccountConfig returns, so only mode 0 uses the computed count.
	 */
	private void loadRows(int mode) {
		synchronized(LOCK) {
			int num = -1;
			String[][] strs = null;
			switch (mode) {
			case 0:
				num = AccountConfig.getAccountCount();
				mainRows = new String[num][];
				strs = mainRows;
				break;
			case 1:
				num = AccountConfig.getProviderCount();
				folderRows = new String[num][];
				strs = folderRows;
				break;
			case 2:
				// Providers past the first 13 count as detail rows; the count is clamped at zero
				// when there are fewer.
				num = AccountConfig.getProviderCount()
						- 14 + 1;
				if (num < 0)
					num = 0;
				detailRows = new String[num][];
				strs = detailRows;
				break;
			}
			if (num < 0)
				num = 0;

			switch (mode) {

			case 0:
				for (int i = 0; i < num; i++) {
					strs[i] = AccountConfig.getAccountRecord(i);
				}
				break;
			case 1:
				folderRows = AccountConfig.copyProviderTable();
				break;
			case 2:
				detailRows = AccountConfig.getEnabledProviders();
				break;
			}
		}
	}

	private void releaseScreen(int mode) {
		synchronized(LOCK) {
			switch(mode) {
			case 1:
				if (folderScreen != null) {
					folderScreen.resetCommands(false);
					folderScreen.clearItems();
				}
				folderScreen = null;
				break;
			case 0:
				if (mainScreen != null) {
					mainScreen.resetCommands(false);
					mainScreen.clearItems();
				}
				mainScreen = null;
				break;
			case 2:
				if (detailScreen != null) {
					detailScreen.resetCommands(false);
					detailScreen.clearItems();
				}
				detailScreen = null;
				break;
			}
		}
	}
	
	public final void onEvent(String category) {
		refreshPending = true;
	}

	/**
	 * A negative index sends a close request. Otherwise the account is removed, then the selected
	 * row's fields decide between closing, a delayed send, or an immediate send.
	 */
	private void openMessage(int accountIndex) {
		if (accountIndex != -1) {
			boolean locked = AccountConfig.isAccountLocked(accountIndex);
			AccountConfig.removeAccount(accountIndex);
			if (MailTextUtils.isNullOrEmpty(mainRows[selectedRow][10])) {
				AppController.instance.sendRequest(AppController.buildAccountListRequest());
				return;
			} else if ("off".equals(mainRows[selectedRow][19])) {
				String suffix = mainRows[selectedRow][5];
				// Field 17 is appended to field 5 only when it is present and not empty.
				if (mainRows[selectedRow][17] != null && mainRows[selectedRow][17].length() > 0) {
					suffix += mainRows[selectedRow][17];
				}
				host.confirmAccountNotificationsOff( 
						mainRows[selectedRow][10],
						mainRows[selectedRow][2],
						mainRows[selectedRow][8],
						Integer.parseInt(mainRows[selectedRow][0]),
						locked,
						suffix,
						mainRows[selectedRow][13],
						mainRows[selectedRow][28]);
				return;
			}
			
			String suffix = mainRows[selectedRow][5];
			if (mainRows[selectedRow][17] != null && mainRows[selectedRow][17].length() > 0) {
				suffix += mainRows[selectedRow][17];
			}
			host.switchAccountNotificationsOff(
					mainRows[selectedRow][10],
					mainRows[selectedRow][2],
					mainRows[selectedRow][8],
					Integer.parseInt(mainRows[selectedRow][0]),
					locked,
					suffix,
					mainRows[selectedRow][13],
					mainRows[selectedRow][28]);
		} else
			AppController.instance.sendRequest(AppController.buildAccountListRequest());
	}
	/**
	 * Providers that are flagged but not auto-signin first show a confirm page. Nothing is shown
	 * when the prompt text is empty.
	 */
	private void openOrFetch(int accountIndex) {
        boolean needAuth = AccountConfig.isProviderTrustedFlag(accountIndex);
        needAuth = needAuth && !AccountConfig.isProviderAutoSignin(accountIndex);
        if (needAuth) {
            String text = Localizer.getString(267);
            if (!MailTextUtils.isNullOrEmpty(text)) {
                ListScreen aPage = MailScreen.createPage(-1, text, Localizer.getString(244), this, false, true, true);
                aPage.addCommand(ListScreen.cmdDone);
                aPage.setBackCommand(ListScreen.cmdCancel);
                host.pushScreen(aPage);
            }
        } else
            openDetail(accountIndex);
	}

	private void openDetail(int num) {
		if (AccountConfig.isProviderAvailable(num, false))
			host.showDelayed(num, false);
		else
			host.openMessage(num, (Object) null);
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * In mode 0 this also records the focused row in selectedRow, because the row index is parsed
	 * from the widget text. A blank or non-numeric text gives -1.
	 */
	public final Command[] getCommands(Widget w, ListScreen screen) {
		Vector cmds = new Vector();
		int num;
		switch (mode) {
		case 0: 
			num = -1;
			String s = null;
			if (w != null)
				s = w.getText();
			if (!MailTextUtils.isNullOrEmpty(s)) {
				try {
					num = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
				}
			}
			selectedRow = num;
			if (mainRows.length > 0 && w != refreshItem)
				cmds.addElement(selectCommand);
			// Select, delete and rename are offered only on a real account row, never on the
			// refresh item or an empty list.
			if (mainRows.length > 0 && w != refreshItem) {
				cmds.addElement(deleteCommand);
				cmds.addElement(renameCommand);
			}
			cmds.addElement(openCommand);
			cmds.addElement(settingsCommand);
			cmds.addElement(composeCommand);
			cmds.addElement(forwardCommand);
			cmds.addElement(exitCommand);
			
			break;
		case 1:
			// The "more" item gets only moreCommand; every other mode 1 item falls through to
			// selectCommand with mode 2.
			if(w==detailItem) {
			    cmds.addElement(moreCommand);
			    break;
			}
			// other folder items fall through to the plain select command
		case 2:
			cmds.addElement(selectCommand);
			break;
		}
		Command[] out = new Command[cmds.size()];
		cmds.copyInto(out);
		return out;
	}

	public final void onSelect(Widget w) {
	}

	public final void onCommand(Command c, Widget p, ListScreen s) {
		// The listener is dropped on every command; refreshScreen registers it again later.
		AccountConfig.removeListener(this);
		int j = -1;
		String id_str = null;
		if (p != null)
			id_str = p.getText();
		if (!MailTextUtils.isNullOrEmpty(id_str)) {
			try {
				j = Integer.parseInt(id_str);
			} catch (NumberFormatException nfe) {
			} 
		}
		host.waitForInit();
		switch (mode) {
		case 2:
			if (j > -1)
				selectedIndex = j;
			if (c == ListScreen.cmdReply) {
				switchMode((short) 1);
				return;
			}
			if (c == selectCommand) {
				MailTextUtils.resetCache();
				int i = selectedIndex;
				ListScreen.setDefaultStyle((short) 2);
				ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName(new StringBuffer().append("").append(i).toString(), -1));
				AccountConfig.setSelectedAccountIndex(-1);
				int resIdx = AccountConfig.getProviderIconIndex(i);
				AccountConfig.requestProvider(resIdx, false);
				openOrFetch(i);
			} else if (c == ListScreen.cmdDone)
				// the confirm page accepted: the provider chosen on this list opens
				openDetail(selectedIndex);
			else if (c == ListScreen.cmdCancel)
				switchMode((short) 2);
			break;
			
		case 1:
			if (j > -1)
				selectedIndex = j;
			if (c == exitCommand) {
				MailTextUtils.resetCache();
				AppController.instance.sendRequest(AppController.buildAboutRequest(
						(short) 4115,
						AppController.buildAccountListRequest()));
			} else if (c == ListScreen.cmdReply) {
				switchMode((short) 0);
			} else if (c == moreCommand) {
			    MailTextUtils.resetCache();
				switchMode((short) 2);
			} else if (c == ListScreen.cmdBack) {
				host.confirmExit(true, false, false);
			} else if (c == selectCommand || c == null) {
				MailTextUtils.resetCache();
				int i = selectedIndex;
				AccountConfig.setSelectedAccountIndex(-1);
				if (AccountConfig.isProviderVisible(i)) {
					ListScreen.setDefaultStyle((short) 2);
					ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName(""+ i, -1));
				} else
					ListScreen.setDefaultStyle((short) 0);
				int iconid = AccountConfig.getProviderIconIndex(i);
				AccountConfig.requestProvider(iconid, false);
				openOrFetch(i);
			} else if (c == ListScreen.cmdDone) {
				// Accepting the confirm page always opens provider 27, regardless of the row
				// selected.
				openDetail(27);
			} else if (c == ListScreen.cmdCancel)
				switchMode((short) 1);
			break;
			
		case 0: 
			if (j > -1)
				selectedRow = j;
			// Any command on the account-limit dialog just returns to the list.
			if (s == dialogScreen)
				refreshScreen();
			else if (c == ListScreen.cmdBack) {
				AccountConfig.setSelectedAccountIndex(selectedRow);
				host.confirmExit(true, false, false);
			} else if (c == settingsCommand) {
			    MailTextUtils.resetCache();
				host.screens.checkForUpgrade(true);
			} else if (c == exitCommand) {
			    MailTextUtils.resetCache();
				AppController.instance.sendRequest(AppController.buildAboutRequest(
						(short) 4115,
						AppController.buildAccountListRequest()));
			} 
			else if (c == forwardCommand) {
				MailTextUtils.resetCache();
				host.sendRequest(AppController.buildSecurityFormRequest(AppController.buildAccountListRequest(),null,false));
			}
			else if (c == composeCommand) {
				host.saveState();
				refreshPending = true;
				ProtocolScreen prot = new ProtocolScreen(host,null,false);
				DisplayManager.show(prot.screen);
			}

			else if (c == openCommand || c == backCommand) {
				// At ten or more accounts, a dialog showing the limit replaces the provider list.
				if (AccountConfig.getAccountCount() >= 10) {
				    String error = Localizer.getString(89, new String[]{String.valueOf(10)});
                    dialogScreen = MailScreen.createPlainListPage(0x110232, error, this, null);
					DisplayManager.show(dialogScreen);
				} else {
				    MailTextUtils.resetCache();
					switchMode((short) 1);
				}
			} else if (c == deleteCommand) {
				releaseScreen(mode);
				AccountConfig.setSelectedAccountIndex(selectedRow);
				AccountConfig.commitGlobalConfig();
				host.openMessage(-1, (Object) null);
			} else if (c == renameCommand) {
				AccountConfig.setSelectedAccountIndex(selectedRow);
				MailTextUtils.resetCache();
				awaitingConfirm = true;
				String dialogText = null;
				dialogText = mainRows[selectedRow][4];
				dialogText = Localizer.getString(53, new String[]{dialogText});
				confirmCommand = new Command(Localizer.getString(232), 1, 1);
				cancelCommand = new Command(Localizer.getString(215), 1, 1);
				s = MailScreen.createActionPage(dialogText, confirmCommand, cancelCommand,  this, 0x110231, false, false, false);
				host.pushScreen(s);
			} else if (c == selectCommand) {
				releaseScreen(mode);
				host.openAccount(selectedRow, null);
			} else if (c == confirmCommand) {
				// confirm and cancel act only while a rename dialog is open; the flag is cleared
				// first, so a repeated command does nothing.
				if (awaitingConfirm) {
					awaitingConfirm = false;
					openMessage(selectedRow);
				}
			} else if (c == cancelCommand) {
				if (awaitingConfirm) {
					awaitingConfirm = false;
					openMessage(-1);
				}
			}
			break;
		}
	}
	
	/**
	 * The Command objects are recreated each time a screen is built. onCommand compares by
	 * identity, so these fields must match the screen currently shown.
	 */
	private void buildCommands() {
		switch (mode) {
		case 0:
			selectCommand = mainScreen.addLabeledCommandWithLong(
					Localizer.getString(237),
					Localizer.getString(200));
			openCommand = mainScreen.addLabeledCommandWithLong(
					Localizer.getString(237),
					Localizer.getString(172));
			backCommand = mainScreen.addLabeledCommand(Localizer.getString(171));
			deleteCommand = mainScreen.addLabeledCommand(Localizer.getString(174));
			renameCommand = mainScreen.addLabeledCommand(Localizer.getString(173));
			forwardCommand = mainScreen.addLabeledCommand(Localizer.getString(327));
            composeCommand = mainScreen.addLabeledCommand(Localizer.getString(12));
			exitCommand = mainScreen.addLabeledCommand(Localizer.getString(170));
			settingsCommand = mainScreen.addLabeledCommand(Localizer.getString(175));
			
			mainScreen.setBackCommand((Command) ListScreen.cmdBack);
			break;
			
		case 1:
			selectCommand = folderScreen.addLabeledCommand(Localizer.getString(237));
			if (AccountConfig.getAccountCount() > 0)
				folderScreen.setBackCommand((Command) ListScreen.cmdReply);
			else
				folderScreen.setBackCommand((Command) ListScreen.cmdBack);
			// moreCommand is created in mode 1 only; in other modes it keeps the last value or
			// stays null.
			moreCommand = folderScreen.addLabeledCommand(Localizer.getString(237));
			break;
			
		case 2:
			selectCommand = detailScreen.addLabeledCommand(Localizer.getString(237));
			detailScreen.setBackCommand(ListScreen.cmdReply);
			break;
			
		}
	}
	
	private int selectedRow = -1;
    private int selectedIndex;

    private boolean awaitingConfirm = false;

    private Command backCommand;
    private Command confirmCommand;
    private Command cancelCommand;

	private Command deleteCommand;

	private Command forwardCommand;

	private ListScreen currentScreen;
	private ListScreen dialogScreen;
	private Command exitCommand;
	private ListScreen mainScreen;
	private Command openCommand;
	private Command moreCommand;
	private Command selectCommand;
	private FormItem detailItem;
	private ListScreen detailScreen;
	private ListScreen folderScreen;

	private FormItem refreshItem;
	private Command composeCommand;

	private Command renameCommand;

	private Command settingsCommand;
	private String[][] mainRows;
	private String[][] folderRows;
	private String[][] detailRows;
	private UIController host;
	private boolean refreshPending;
	private short mode;
	private static boolean firstRun = true;
}
