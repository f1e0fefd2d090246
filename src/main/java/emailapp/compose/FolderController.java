/*
 * Runs the account home screen and the provider-picking screens as a three-mode state machine:
 * mode 0 lists configured accounts, mode 1 lists providers and mode 2 lists extra providers.
 * loadRows copies data from AccountConfig into row tables, switchMode rebuilds the screen for a
 * mode under LOCK and then calls refreshScreen to display it, and getCommands and onCommand supply
 * and handle the commands for each mode. Account events and requestReload only set refreshPending;
 * the rebuild happens on the next refreshScreen. The static firstRun flag makes the first
 * construction open the provider list when no account exists.
 */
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

public final class FolderController implements ItemCallback,
		AccountListener {

	/**
	 * Static lock shared by every instance; it guards the row tables and screen fields during
	 * rebuilds. Java monitors are reentrant, so the nested synchronized blocks in switchMode and
	 * loadRows do not block themselves.
	 */
	private static Object LOCK = new Object();
	
	/**
	 * Both provider tables are loaded before the first switchMode, because the mode 1 screen
	 * subtracts the extra-provider row count from the provider count.
	 */
	public FolderController(Object[] ap, UIController uic) {
		host = uic; refreshPending = false;
		ListScreen.setDefaultStyle((short) 0);
		AccountConfig.requestProvider(-1, true);
		mode = (short) -1;
		loadRows(1);
		loadRows(2);
		if (firstRun && AccountConfig.getAccountCount() <= 0)
			switchMode((short) 1);
		else
			switchMode((short) 0);
		firstRun = false;
	}

	/**
	 * Rebuilds or reshows the current screen, but shows it only when a screen exists and the host
	 * was not launched by push. The first visible call also registers this object as an
	 * AccountConfig listener and forces a rebuild. A pending rebuild clears the display and reruns
	 * switchMode for the same mode. switchMode calls back here with refreshPending now false, so
	 * that nested call only shows the new screen.
	 */
	public final void refreshScreen() {
		ListScreen.setDefaultStyle((short) 0);
		AccountConfig.requestProvider(-1, true);
		boolean canShow = (currentScreen != null && !host.launchedByPush);
		if (canShow && !AccountConfig.hasListener(this)) {
			AccountConfig.addListener(this);
			refreshPending = true;
		}
		if (refreshPending) {
            refreshPending = false;
            // selectedRow stays -1 until a tagged account row has been focused, so the stored
            // account index is overwritten only after the user has moved onto an account.
            if (currentScreen == mainScreen && selectedRow > -1 && AccountConfig.getSelectedAccountIndex() != selectedRow) {
            	AccountConfig.setSelectedAccountIndex(selectedRow);
            }
            DisplayManager.clearCurrent();
            
			switchMode(mode);
			return;
        }
		if (canShow)
			DisplayManager.show(currentScreen);
	}
	
	/**
	 * Defers the rebuild to the next refreshScreen, where switchMode reloads the account rows and
	 * reloads the provider tables only if they are absent.
	 */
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
	 * Loads the rows the mode needs: account rows always, and a provider table only when it is not
	 * loaded yet. It detaches the current screen's commands and items, then builds a fresh
	 * ListScreen for the mode with a header icon, rows and commands, and makes it current. A mode
	 * other than 0, 1 or 2 leaves currentScreen null, so refreshScreen then shows nothing. The
	 * closing refreshScreen call runs outside the lock.
	 */
	private void switchMode(short mode) {
		boolean visible = false;
		synchronized(LOCK) {
			this.mode = mode;
			if (mode == 0)
				loadRows(0);
			else if (mode == 1) {
				if (providerRows == null)
					loadRows(1);
			} else if (mode == 2 &&
			           extraProviderRows == null)
				loadRows(2);
			if (currentScreen != null) {
				DisplayManager.clearCurrent();
				currentScreen.resetCommands(false);
				currentScreen.unlinkItems();
			}
			
			currentScreen = null;
			// The old screen was just dropped, so a collection is requested before the replacement
			// screens are allocated.
			System.gc();
			final FolderController self = this;
			
			synchronized(LOCK) {
				// Creating a ListScreen loads the shared fonts and commands and applies the theme,
				// which the per-mode screens need.
				new ListScreen(self, visible);

				FormItem item = null;
				switch (mode) {
                case 2:
                    if (extraProviderScreen != null) {
                        extraProviderScreen.resetCommands(false);
                        extraProviderScreen.unlinkItems();
                        extraProviderScreen = null;
                    }
                    // Each extra-provider row shows column 0 as its label. Column 8 becomes its
                    // tag, which onCommand parses into selectedProvider.
                    extraProviderScreen = new ListScreen(self, visible);
                    extraProviderScreen.resetContent();
                    extraProviderScreen.setFallbackFocus(false);
                    extraProviderScreen.setImageId(0x110500);
                    extraProviderScreen.addItem(FormItem.createIconItem(extraProviderScreen, 0x110400, "", false));
                    if (extraProviderRows != null) {
                        if (extraProviderRows.length > 0) {
                            Widget w[] = FormItem.createLinks(extraProviderScreen, Localizer.getString(126), false, true, ListScreen.textColor, false, 0, false);
                            extraProviderScreen.addItems(w, true);
                        }
                        int i = 0;
                        for (; i < extraProviderRows.length; i++) {
                        	int id = Integer.parseInt(extraProviderRows[i][2]);
                            item = FormItem.createRow(extraProviderScreen, ListScreen.textColor, extraProviderRows[i][0]);
                            item.setTag(extraProviderRows[i][8]);
                            extraProviderScreen.addItem(item);
                        }
                    }
                    buildCommands();
                    break;
				case 1: 
					if (providerScreen != null) {
						providerScreen.resetCommands(false);
						providerScreen.unlinkItems();
						providerScreen = null;
					}
					providerScreen = new ListScreen(self, visible);
					providerScreen.resetContent();
					providerScreen.setFallbackFocus(false);
					providerScreen.setImageId(0x110500);
					providerScreen.addItem(FormItem.createIconItem(
							providerScreen, 0x111400, "", false));
					// Provider names are resolved from column 8, and each row's icon code is built
					// from the provider type in column 2.
					if (providerRows != null) {
						int providerCount = providerRows.length;
						if (providerCount > 0) {
							Widget ws[] = FormItem.createLinks(providerScreen,
									Localizer.getString(162),
									false, true,
									ListScreen.textColor, false, 0, false);
							providerScreen.addItems(ws, true);
						}

						// The last extraProviderRows.length provider rows are shown on the extra-provider screen
						// instead, not here. For example, 20 providers with 7 extra rows leaves
						// 13 rows listed.
						if (extraProviderRows != null)
							providerCount -= extraProviderRows.length;
						
						// If the subtraction goes negative, this loop runs zero times.
						for (int i = 0; i < providerCount; i++) {
							int providerType = Integer.parseInt(providerRows[i][2]);
							String label = AccountConfig.resolveProviderName(providerRows[i][8], -1);
							item = FormItem.createRow(providerScreen,
									new String[]{label},
									new int[]{MailTextUtils.makeIconCode(0x100600, providerType)},new int[]{2,0},
									false, false, (short) 4,
									ListScreen.textColor);
							// As on the extra screen, the tag is column 8, which onCommand reads
							// back as the provider index.
							item.setTag(providerRows[i][8]);
							providerScreen.addItem(item);
						}
					}
					// The "more" entry appears only when there are extra provider rows to open.
					if (extraProviderRows != null) {
						if (extraProviderRows.length > 0) {
							// getCommands compares the focused widget with this item by identity
							// and offers moreCommand for it instead of select.
							moreProvidersItem = FormItem.createRow(
									providerScreen, 
									new String[]{ Localizer.getString(202) },
									new int[]{ 0x111500 }, new int[]{2,0},
									false, false, (short) 4,
									ListScreen.textColor);
							providerScreen.addItem(moreProvidersItem);
						}
					}
					
					buildCommands();
					break;
				case 0: 
					if (mainScreen != null) {
						mainScreen.resetCommands(false);
						mainScreen.unlinkItems();
						mainScreen = null;
					}
					
					mainScreen = new ListScreen(self, visible);
					mainScreen.resetContent();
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
							// Only the row whose index equals the stored account index gets focus;
							// -1 or an index past the end leaves the default focus.
							int selectedAccount = AccountConfig.getSelectedAccountIndex();
							for (int i = 0; i < mainRows.length; i++) {
								// Column 3 holds the provider type, column 11 the unread count and
								// column 4 the display label. A non-numeric value in column 3 or
								// 11 throws NumberFormatException out of switchMode.
								int providerType = Integer.parseInt(mainRows[i][3]);
								int unread = Integer.parseInt(mainRows[i][11]);
								String label = mainRows[i][4];
								int[] icons, partTypes;
								String[] lines;
								// Accounts with unread mail get a second, empty line and a second
								// icon. The partTypes array grows to four values to match.
								if (unread>0) {
									lines = new String[]{label,""};
									icons = new int[]{MailTextUtils.makeIconCode(0x100600, providerType),AccountConfig.getIconResourceId(providerType)};
									partTypes = new int[]{2,1,2,0};
								} else {
									lines = new String[]{label};
									icons = new int[]{MailTextUtils.makeIconCode(0x100600, providerType)};
									partTypes = new int[]{2,0};
								}
								
								item = FormItem.createRow(mainScreen,lines,icons,
									partTypes,false, false,
									(short) 4,ListScreen.textColor);
								item.setImageGap(6);
								
								// The tag is the row index, which getCommands and onCommand parse
								// back into selectedRow. It matches the AccountConfig account
								// index because loadRows fills mainRows with getAccountRecord(i)
								// in order.
								item.setTag(Integer.toString(i));
								mainScreen.addItem(item);
								if (selectedAccount == i)
									selected = item;
							}
							if (selected != null)
								mainScreen.setActiveItem(selected);
						}
					}
					// The add-account item is always added last, even when there are no accounts.
					// getCommands tells it apart by identity.
					addAccountItem = FormItem.createRow(mainScreen,
					        new String[]{Localizer.getString(172)},
							new int[]{0x110D00},new int[]{2,0},
							false, false,
							(short) 4,
							ListScreen.textColor);
					mainScreen.addItem(addAccountItem);
					buildCommands();
					break;
				}
			}
			// The mapping runs after the build, so currentScreen names the screen just created,
			// and the following refreshScreen shows it.
			switch (mode) {
				case 0:
					currentScreen = mainScreen; break;
				case 1:
					currentScreen = providerScreen; break;
				case 2:
					currentScreen = extraProviderScreen; break;
			}
		}

		refreshScreen();
	}

	/**
	 * Fills one row table. Mode 0 allocates count slots and fills slot i with getAccountRecord(i).
	 * Modes 1 and 2 then replace the sized array with the table that copyProviderTable or
	 * getUnbrandedProviders returns, so later lengths are those tables' lengths.
	 */
	private void loadRows(int mode) {
		synchronized(LOCK) {
			int count = -1;
			String[][] rows = null;
			switch (mode) {
			case 0:
				count = AccountConfig.getAccountCount();
				mainRows = new String[count][];
				rows = mainRows;
				break;
			case 1:
				count = AccountConfig.getProviderCount();
				providerRows = new String[count][];
				rows = providerRows;
				break;
			case 2:
				// Providers past the first 13 count as extra provider rows; the count is clamped at zero
				// when there are fewer.
				count = AccountConfig.getProviderCount()
						- 14 + 1;
				// For example, 20 providers give 20 - 14 + 1 = 7, while 10 providers give -3,
				// which is clamped to 0.
				if (count < 0)
					count = 0;
				extraProviderRows = new String[count][];
				rows = extraProviderRows;
				break;
			}
			if (count < 0)
				count = 0;

			switch (mode) {

			case 0:
				for (int i = 0; i < count; i++) {
					rows[i] = AccountConfig.getAccountRecord(i);
				}
				break;
			case 1:
				providerRows = AccountConfig.copyProviderTable();
				break;
			case 2:
				extraProviderRows = AccountConfig.getUnbrandedProviders();
				break;
			}
		}
	}

	/**
	 * Drops the screen for one mode after detaching its commands and items, so the next switchMode
	 * to that mode builds a new one. It runs before the edit form or an account opens.
	 */
	private void releaseScreen(int mode) {
		synchronized(LOCK) {
			switch(mode) {
			case 1:
				if (providerScreen != null) {
					providerScreen.resetCommands(false);
					providerScreen.unlinkItems();
				}
				providerScreen = null;
				break;
			case 0:
				if (mainScreen != null) {
					mainScreen.resetCommands(false);
					mainScreen.unlinkItems();
				}
				mainScreen = null;
				break;
			case 2:
				if (extraProviderScreen != null) {
					extraProviderScreen.resetCommands(false);
					extraProviderScreen.unlinkItems();
				}
				extraProviderScreen = null;
				break;
			}
		}
	}
	
	/**
	 * Every AccountConfig notification, whatever its category, only marks the list stale; the
	 * rebuild waits for the next refreshScreen.
	 */
	public final void onEvent(String category) {
		refreshPending = true;
	}

	/**
	 * Removes the account, then picks how to leave from the removed row, which is still in
	 * mainRows at selectedRow (the caller passes selectedRow). An empty column 10 sends the
	 * account-list request, column 19 equal to off asks the host to confirm turning notifications
	 * off, and any other value switches them off. -1 comes from cancel and only sends the
	 * account-list request.
	 */
	private void deleteAccountOrClose(int accountIndex) {
		if (accountIndex != -1) {
			// locked is read before removeAccount, so it reflects the account as it was.
			boolean locked = AccountConfig.isAccountLocked(accountIndex);
			AccountConfig.removeAccount(accountIndex);
			if (MailTextUtils.isNullOrEmpty(mainRows[selectedRow][10])) {
				AppController.instance.sendRequest(AppController.buildAccountListRequest());
				return;
			} else if ("off".equals(mainRows[selectedRow][19])) {
				String suffix = mainRows[selectedRow][5];
				// The suffix is column 5 with column 17 appended when that column is non-empty;
				// for example "a" and "b" give "ab".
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
	 * A provider that uses the find service, with its warning not disabled, gets a confirmation
	 * page first. That page's Done and Cancel commands return through onCommand in the current
	 * mode. If the warning text is empty, nothing is pushed and the provider is not opened.
	 */
	private void confirmAndOpenProvider(int providerId) {
        boolean needsConfirm = AccountConfig.isFindServiceUsed(providerId);
        needsConfirm = needsConfirm && !AccountConfig.isFindServiceWarningDisabled(providerId);
        if (needsConfirm) {
            String text = Localizer.getString(267);
            if (!MailTextUtils.isNullOrEmpty(text)) {
                ListScreen confirmPage = MailScreen.createPage(-1, text, Localizer.getString(244), this, false, true, true);
                confirmPage.addCommand(ListScreen.cmdDone);
                confirmPage.setBackCommand(ListScreen.cmdCancel);
                host.pushScreen(confirmPage);
            }
        } else
            openProvider(providerId);
	}

	/**
	 * An available provider is shown through showDelayed; otherwise the account form opens for
	 * that provider id.
	 */
	private void openProvider(int providerId) {
		if (AccountConfig.isProviderAvailable(providerId, false))
			host.showDelayed(providerId, false);
		else
			host.openAccountForm(providerId, null);
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * Builds the command list for the focused widget. In mode 0 it also records the focused row in
	 * selectedRow, so a later edit or delete acts on that row. A missing or non-numeric tag, as on
	 * the add-account item, sets selectedRow to -1.
	 */
	public final Command[] getCommands(Widget w, ListScreen screen) {
		Vector cmds = new Vector();
		int row;
		switch (mode) {
		case 0: 
			row = -1;
			String rowText = null;
			if (w != null)
				rowText = w.getTag();
			if (!MailTextUtils.isNullOrEmpty(rowText)) {
				try {
					row = Integer.parseInt(rowText);
				} catch (NumberFormatException nfe) {
				}
			}
			selectedRow = row;
			if (mainRows.length > 0 && w != addAccountItem)
				cmds.addElement(selectCommand);
			// Select, edit and delete are offered only on a real account row, never on the
			// add-account item or an empty list.
			if (mainRows.length > 0 && w != addAccountItem) {
				cmds.addElement(editAccountCommand);
				cmds.addElement(deleteAccountCommand);
			}
			cmds.addElement(addAccountCommand);
			cmds.addElement(settingsCommand);
			cmds.addElement(languageCommand);
			cmds.addElement(securityCommand);
			cmds.addElement(aboutCommand);
			
			break;
		case 1:
			if(w==moreProvidersItem) {
			    cmds.addElement(moreCommand);
			    break;
			}
			// other provider items fall through to the plain select command
		case 2:
			cmds.addElement(selectCommand);
			break;
		}
		// The Vector is copied into an array of exactly its size.
		Command[] out = new Command[cmds.size()];
		cmds.copyInto(out);
		return out;
	}

	public final void onSelect(Widget w) {
	}

	/**
	 * Stops listening to AccountConfig before acting, so account events raised while the command
	 * is handled do not mark a rebuild; refreshScreen registers the listener again. The tag is
	 * parsed as in getCommands, and host initialisation is awaited before dispatching on mode.
	 */
	public final void onCommand(Command c, Widget p, ListScreen s) {
		AccountConfig.removeListener(this);
		int row = -1;
		String rowText = null;
		if (p != null)
			rowText = p.getTag();
		if (!MailTextUtils.isNullOrEmpty(rowText)) {
			try {
				row = Integer.parseInt(rowText);
			} catch (NumberFormatException nfe) {
			} 
		}
		host.waitForInit();
		switch (mode) {
		case 2:
			if (row > -1)
				selectedProvider = row;
			// cmdOk is this screen's back command, set in buildCommands, so it returns to the
			// provider list.
			if (c == ListScreen.cmdOk) {
				switchMode((short) 1);
				return;
			}
			if (c == selectCommand) {
				MailTextUtils.resetCache();
				int i = selectedProvider;
				ListScreen.setDefaultStyle((short) 2);
				// The title is looked up with the index as a decimal string; index 5 looks up "5".
				ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName(new StringBuffer().append("").append(i).toString(), -1));
				AccountConfig.setSelectedAccountIndex(-1);
				AccountConfig.requestProvider(AccountConfig.getProviderIconIndex(i), false);
				confirmAndOpenProvider(i);
			} else if (c == ListScreen.cmdDone)
				// the confirm page accepted: the provider chosen on this list opens
				openProvider(selectedProvider);
			else if (c == ListScreen.cmdCancel)
				switchMode((short) 2);
			break;
			
		case 1:
			if (row > -1)
				selectedProvider = row;
			if (c == aboutCommand) {
				MailTextUtils.resetCache();
				AppController.instance.sendRequest(AppController.buildAboutRequest(
						(short) 4115,
						AppController.buildAccountListRequest()));
			} else if (c == ListScreen.cmdOk) {
				// The provider screen's back command is cmdOk only when accounts exist, so this
				// returns to the account list. With no accounts the back command is cmdBack, which
				// asks to exit.
				switchMode((short) 0);
			} else if (c == moreCommand) {
			    MailTextUtils.resetCache();
				switchMode((short) 2);
			} else if (c == ListScreen.cmdBack) {
				host.confirmExit(true, false, false);
			} else if (c == selectCommand || c == null) {
				MailTextUtils.resetCache();
				int i = selectedProvider;
				AccountConfig.setSelectedAccountIndex(-1);
				// Unbranded providers get style 2 and a title from the resolved name; all other
				// providers get style 0.
				if (AccountConfig.isProviderUnbranded(i)) {
					ListScreen.setDefaultStyle((short) 2);
					ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName(""+ i, -1));
				} else
					ListScreen.setDefaultStyle((short) 0);
				AccountConfig.requestProvider(AccountConfig.getProviderIconIndex(i), false);
				confirmAndOpenProvider(i);
			} else if (c == ListScreen.cmdDone) {
				// In this mode the confirm page's Done opens the fixed provider id 27.
				openProvider(27);
			} else if (c == ListScreen.cmdCancel)
				switchMode((short) 1);
			break;
			
		case 0: 
			if (row > -1)
				selectedRow = row;
			// Any command from the account-limit dialog just returns to the list through
			// refreshScreen.
			if (s == dialogScreen)
				refreshScreen();
			else if (c == ListScreen.cmdBack) {
				AccountConfig.setSelectedAccountIndex(selectedRow);
				host.confirmExit(true, false, false);
			} else if (c == settingsCommand) {
			    MailTextUtils.resetCache();
				host.mailClient.checkForUpgrade(true);
			} else if (c == aboutCommand) {
			    MailTextUtils.resetCache();
				AppController.instance.sendRequest(AppController.buildAboutRequest(
						(short) 4115,
						AppController.buildAccountListRequest()));
			} 
			else if (c == securityCommand) {
				MailTextUtils.resetCache();
				host.sendRequest(AppController.buildSecurityFormRequest(AppController.buildAccountListRequest(),null,false));
			}
			else if (c == languageCommand) {
				// State is saved and a rebuild is marked before the language screen opens, so the
				// next refreshScreen rebuilds the list.
				host.saveState();
				refreshPending = true;
				ProtocolScreen prot = new ProtocolScreen(host,null,false);
				DisplayManager.show(prot.screen);
			}

			else if (c == addAccountCommand || c == backCommand) {
				// At 10 or more accounts, add (or back) shows an error dialog instead of the
				// provider list. Commands from that dialog are caught by the dialogScreen check
				// above.
				if (AccountConfig.getAccountCount() >= 10) {
				    String error = Localizer.getString(89, new String[]{String.valueOf(10)});
                    dialogScreen = MailScreen.createPlainListPage(0x110232, error, this, null);
					DisplayManager.show(dialogScreen);
				} else {
				    MailTextUtils.resetCache();
					switchMode((short) 1);
				}
			} else if (c == editAccountCommand) {
				// The list screen is released, and the selected index and global config are
				// stored, before openAccountForm is called with provider -1.
				releaseScreen(mode);
				AccountConfig.setSelectedAccountIndex(selectedRow);
				AccountConfig.commitGlobalConfig();
				host.openAccountForm(-1, null);
			} else if (c == deleteAccountCommand) {
				AccountConfig.setSelectedAccountIndex(selectedRow);
				MailTextUtils.resetCache();
				// New confirm and cancel commands are made for each dialog; the branches below
				// compare against them by identity. The dialog text uses column 4, the account
				// label.
				awaitingConfirm = true;
				String dialogText = Localizer.getString(53, new String[]{mainRows[selectedRow][4]});
				confirmCommand = new Command(Localizer.getString(232), 1, 1);
				cancelCommand = new Command(Localizer.getString(215), 1, 1);
				s = MailScreen.createActionPage(dialogText, confirmCommand, cancelCommand,  this, 0x110231, false, false, false);
				host.pushScreen(s);
			} else if (c == selectCommand) {
				// The list screen is released before the host opens the account at selectedRow.
				releaseScreen(mode);
				host.openAccount(selectedRow, null);
			} else if (c == confirmCommand) {
				// confirm and cancel act only while a delete dialog is open; the flag is cleared
				// first, so a repeated command does nothing.
				if (awaitingConfirm) {
					awaitingConfirm = false;
					deleteAccountOrClose(selectedRow);
				}
			} else if (c == cancelCommand) {
				if (awaitingConfirm) {
					awaitingConfirm = false;
					deleteAccountOrClose(-1);
				}
			}
			break;
		}
	}
	
	/**
	 * Creates the commands for the screen just built. It reads mode and the matching screen field,
	 * so switchMode must assign both first. In mode 0, select and add share one short label but
	 * have different long labels. In mode 1, select and more share one label, and getCommands
	 * chooses which of them to offer.
	 */
	private void buildCommands() {
		switch (mode) {
		case 0:
			selectCommand = mainScreen.addLabeledCommandWithLong(
					Localizer.getString(237),
					Localizer.getString(200));
			addAccountCommand = mainScreen.addLabeledCommandWithLong(
					Localizer.getString(237),
					Localizer.getString(172));
			backCommand = mainScreen.addLabeledCommand(Localizer.getString(171));
			editAccountCommand = mainScreen.addLabeledCommand(Localizer.getString(174));
			deleteAccountCommand = mainScreen.addLabeledCommand(Localizer.getString(173));
			securityCommand = mainScreen.addLabeledCommand(Localizer.getString(327));
            languageCommand = mainScreen.addLabeledCommand(Localizer.getString(12));
			aboutCommand = mainScreen.addLabeledCommand(Localizer.getString(170));
			settingsCommand = mainScreen.addLabeledCommand(Localizer.getString(175));
			
			mainScreen.setBackCommand(ListScreen.cmdBack);
			break;
			
		case 1:
			selectCommand = providerScreen.addLabeledCommand(Localizer.getString(237));
			if (AccountConfig.getAccountCount() > 0)
				providerScreen.setBackCommand(ListScreen.cmdOk);
			else
				providerScreen.setBackCommand(ListScreen.cmdBack);
			moreCommand = providerScreen.addLabeledCommand(Localizer.getString(237));
			break;
			
		case 2:
			selectCommand = extraProviderScreen.addLabeledCommand(Localizer.getString(237));
			extraProviderScreen.setBackCommand(ListScreen.cmdOk);
			break;
			
		}
	}
	
	/**
	 * Index into mainRows of the focused account, or -1; set in getCommands and onCommand and read
	 * by select, edit and delete.
	 */
	private int selectedRow = -1;
    /**
     * Provider index from the last tagged row in modes 1 and 2; it is reused when the confirm
     * page's Done arrives.
     */
    private int selectedProvider;

    private boolean awaitingConfirm = false;

    private Command backCommand;
    private Command confirmCommand;
    private Command cancelCommand;

	private Command editAccountCommand;

	private Command securityCommand;

	private ListScreen currentScreen;
	/**
	 * The account-limit error dialog; onCommand recognises commands from it by comparing the
	 * screen.
	 */
	private ListScreen dialogScreen;
	private Command aboutCommand;
	private ListScreen mainScreen;
	private Command addAccountCommand;
	private Command moreCommand;
	private Command selectCommand;
	private FormItem moreProvidersItem;
	private ListScreen extraProviderScreen;
	private ListScreen providerScreen;

	private FormItem addAccountItem;
	private Command languageCommand;

	private Command deleteAccountCommand;

	private Command settingsCommand;
	/**
	 * mainRows holds one record per account, indexed by account index; providerRows and
	 * extraProviderRows hold the provider tables that back modes 1 and 2.
	 */
	private String[][] mainRows;
	private String[][] providerRows;
	private String[][] extraProviderRows;
	private UIController host;
	private boolean refreshPending;
	private short mode;
	private static boolean firstRun = true;
}
