package emailapp.app;

import emailapp.boot.AccountListener;
import emailapp.boot.AppController;
import emailapp.boot.SplashCanvas;
import emailapp.compose.ComposeScreen2;
import emailapp.compose.AccountWizard;
import emailapp.compose.ComposeForm;
import emailapp.compose.FolderController;
import emailapp.compose.MailListController;
import emailapp.compose.MailScreen;
import emailapp.compose.RecipientPicker;
import emailapp.compose.SecurityScreen;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.MessageMeta;
import emailapp.mailbox.RecordTable;
import emailapp.model.Response;
import emailapp.net.NetworkHandler;
import emailapp.net.Session;
import emailapp.net.TransportManager;
import emailapp.sync.DraftSyncer;
import emailapp.syncml2.Compressor;
import emailapp.ui.BaseScreen;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.LinkField;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main application controller.
 * Manages screen navigation, state machine, and user actions.
 */
public final class UIController extends AppController implements ItemCallback, Runnable {

	private static final int STATE_IDLE = 256;
	private static final int STATE_SIGN_IN = 257;
	private static final int STATE_EDIT_ACCOUNT = 258;
	private static final int STATE_MESSAGE_VIEW = 264;
	private static final int STATE_MENU = 265;
	private static final int STATE_MESSAGE_LIST = 268;
	private static final int STATE_PUSH_PROMPT = 270;
	private static final int STATE_INIT = 274;

	public emailapp.app.MailScreen screens;
	private int state = STATE_IDLE;
	private int previousState = -1;
	private ListScreen pendingScreen;
	private ListScreen currentScreen;
	private String pendingText;
	private String pendingTitle;
	private FormItem statusBar;
	private boolean displayRestored;
	private Displayable savedDisplayable;
	private ListScreen dialog;
	private NetworkHandler syncHandler = null;
	private Thread worker = null;
	public boolean launchedByPush = false;
	public static UIController uiController;
	private String pendingUrl;
	private ListScreen urlPrompt;
	private static final AlertType infoType = AlertType.INFO;
	private boolean overlayShown = false;
	private ComposeForm composeForm;
	private ListScreen messageScreen;
	private MailScreen mailView;
	private MailListController folderView;
	private ListScreen dialogScreen;
	private FormItem overlayAlert;
	private AccountListener listener;
	private ComposeScreen2 accountSetup;
	private FolderController accountList;
	public AccountWizard wizard;
	private Command cancelCommand;
	private Command yesCommand;
	private int providerToEnable;
	private boolean signInAfterEnable;
	private Command okCommand;
	private Command noCommand;
	private ListScreen selectionScreen;
	private boolean pendingReturn = false;
	private int returnState;
	private Command retryCommand;
	private String retryTarget;
	private boolean startupPromptShown;
	private static boolean firstStart = true;
	private static boolean threadRunning = false;
	private static Thread backgroundThread = null;
	private static final Object threadLock = new Object();
	private final Object initLock = new Object();
	private boolean initialised = false;

	public final int getPreviousState() {
		return previousState;
	}

	public UIController(Display display, MIDlet midlet, boolean z) {
		AppController.instance = this;
		this.display = display;
		uiController = this;
		AppController.midlet = midlet;
		AccountConfig.initResources();
		AccountConfig.requestProvider(-1, true);
		Font font = MailTextUtils.getDefaultFont();
		ListScreen.setFontSet(font, font, font, font, font, font, font, font, font);
	}

	public final void confirmExit(boolean z, boolean z1, boolean z2) {
		if (!z2 && AccountConfig.getGlobalInt((short) 9) != 1 && !AppController.hasIdleExpired()) {
			MailScreen i = new MailScreen(this);
			i.showSyncPrompt(screens.getCurrentEntry(), true, z1);
			return;
		}
		screens.onToggleSync(true, z1);
	}

	public final FormItem getOverlayAlert() {
		return overlayAlert;
	}

	public final void setListener(AccountListener a) {
		listener = a;
		if (overlayShown && a != null) {
			listener.onEvent("NEWMAIL_ADD_OVERLAY");
		}
	}

	private void setOverlayShown(boolean z) {
		overlayShown = z;
		if (z) {
			ListScreen.registerSharedPopup(overlayAlert);
			if (listener != null) {
				listener.onEvent("NEWMAIL_ADD_OVERLAY");
				return;
			}
		} else {
			ListScreen.unregisterSharedPopup(overlayAlert);
			if (listener != null) {
				listener.onEvent("NEWMAIL_REMOVE_OVERLAY");
			}
		}
	}

	public final int getLevel() {
		return state;
	}

	public final int getSavedState() {
		return previousState;
	}

	public final void restoreState() {
		if (state == STATE_MENU) {
			state = previousState;
		}
	}

	/**
	 * State 278 (text page) and STATE_MENU are overlays, so they never overwrite previousState;
	 * returning from a chain of overlays lands on the last real screen.
	 */
	public final boolean pushScreen(ListScreen m) {
		if (state != STATE_MENU && state != 278) {
			previousState = state;
		}
		pendingScreen = m;
		boolean z = showPendingScreen();
		state = STATE_MENU;
		return z;
	}

	// Requests with bit 0x4000 set keep the current screen.
	private boolean showPendingScreen() {
		// A request whose command code has bit 0x4000 set leaves the current screen in place;
		// nothing is shown and false is returned.
		boolean allowed = !(pendingRequest != null && (((Short) pendingRequest[0]).shortValue() & 0x4000) != 0);
		if (allowed) {
			// Codes 4097 to 4100 stay in pendingRequest after the screen is shown because
			// sendRequest replays them through openComposeForm when the controller becomes busy again;
			// any other request is consumed here.
			if (pendingRequest != null && ((Short) pendingRequest[0]).shortValue() != 4097
					&& ((Short) pendingRequest[0]).shortValue() != 4098
					&& ((Short) pendingRequest[0]).shortValue() != 4099
					&& ((Short) pendingRequest[0]).shortValue() != 4100) {
				pendingRequest = null;
			}
			DisplayManager.show(pendingScreen);
			return true;
		}
		return false;
	}

	public final void showMessage(String data, int resourceId, boolean b, boolean b2) {
		showTextScreen(data, -1, false, b, false, b2, false, true);
	}

	public final void showTextScreen(
			String screenLabel,
			int messageResourceId,
			boolean holdReturn,
			boolean setListener,
			boolean refreshView,
			boolean useScreen,
			boolean keepRefresh,
			boolean returnToRoot) {
		// Same rule as pushScreen: an overlay never becomes the state to return to.
		if (state != STATE_MENU && state != 278) {
			previousState = state;
		}
		pendingText = screenLabel;
		pendingTitle = null;

		showPendingPage(
				messageResourceId,
				setListener,
				refreshView,
				keepRefresh,
				true
		);

		// statusBar is always set by showPendingPage unless the 0x4000 bit blocked it, in which
		// case it keeps its earlier value and may still be null here.
		if (statusBar != null) {
			statusBar.setProgressLocked(holdReturn);
		}
		state = 278;
	}

	public final void refreshStatus(boolean holdReturn) {
		if (statusBar != null) {
			statusBar.setProgressLocked(holdReturn);
		}
	}

	private void showPendingPage(
			int messageResourceId,
			boolean forceNew,
			boolean fullPage,
			boolean keepRefresh,
			boolean addMenuOnBack
	) {
		boolean allowed = !(pendingRequest != null && (((Short) pendingRequest[0]).shortValue() & 0x4000) != 0);
		if (!allowed) {
			return;
		}

		// While a message list is open, or a text page sits over one, the loading text goes into
		// the list's own status item instead of a new screen.
		if (!forceNew && (state == STATE_MESSAGE_LIST || (state == 278 && previousState == STATE_MESSAGE_LIST)) && folderView != null) {
			currentScreen = folderView.showInfo(pendingText);
			statusBar = folderView.getInfoItem();
			return;
		}

		// The same reuse applies to an open message view, which needs the message screen to draw
		// the loading state on.
		if (!forceNew && (state == STATE_MESSAGE_VIEW || (state == 278 && previousState == STATE_MESSAGE_VIEW)) && mailView != null) {
			currentScreen = mailView.showSearch(pendingText, messageScreen);
			statusBar = mailView.currentSearchField();
			return;
		}

		DraftSyncer a = screens == null ? null : screens.getCurrentEntry();
		boolean z4;
		// A compact page (z4) is used only when a full page was not asked for and the account is
		// online; during a sync it is kept only when the message view is the current state.
		if (!fullPage && (a == null || !a.offline)) {
			if (emailapp.app.MailScreen.isActive2()) {
				z4 = state == STATE_EDIT_ACCOUNT;
			} else {
				z4 = true;
			}
		} else {
			z4 = false;
		}

		currentScreen = new ListScreen(this, z4);
		currentScreen.setFullScreen(true);
		currentScreen.syncColors();
		currentScreen.setFallbackFocus(false);

		if (!z4) {
			currentScreen.addHeader();
			currentScreen.addItem(FormItem.createIconItem(currentScreen, 1115136, "", false));
		}

		if (z4) {
			// isEmpty on a null string means this branch is never taken as written.
			if (!MailTextUtils.isNullOrEmpty((String) null)) {
				currentScreen.addItem(FormItem.createVerticalSpace(currentScreen, 4, false));
				currentScreen.setFullScreen(false);
				LinkField h = (LinkField) FormItem.createLink(currentScreen, null, false, false);
				h.visible = false;
				h.setModeActive((short) 3);
				currentScreen.addItem(h);
				currentScreen.addItem(FormItem.createVerticalSpace(currentScreen, 4, false));
			}
			FormItem i = FormItem.createIconItem(currentScreen, 1049344, "", true);
			currentScreen.addItem(i);
		} else if (messageResourceId != -1) {
			currentScreen.addItem(FormItem.createIconItem(currentScreen, messageResourceId, "", true));
		}
		// The old status item's animation frame is carried into the new label, so a busy indicator
		// continues smoothly instead of restarting from frame 0.
		short s = 0;
		if (statusBar != null) {
			s = statusBar.getProgress();
			currentScreen.removeItem(statusBar);
		}
		statusBar = FormItem.createProgress(currentScreen, s, pendingText);
		currentScreen.addItem(statusBar);
		DisplayManager.show(currentScreen);
	}

	public final void saveState() {
		previousState = state;
	}

	public final void performAction(short s) {
		// -1 means "repeat the current screen's action"; when an overlay is showing, the screen
		// beneath it, held in previousState, is used instead.
		if (s == -1) {
			if (state != STATE_MENU && state != 278) {
				s = (short) state;
			} else {
				s = (short) previousState;
			}
		}
		dispatchAction(s, screens.getCurrentEntry());
	}

	public final void resetState(short s) {
		state = STATE_MENU;
	}

	public final void setPendingTarget(int a) {
		previousState = a;
	}

	public final void handleAction(Object objArray) {
		// previousState is -1 only before any screen change has been recorded, in which case the
		// current state is used.
		dispatchAction(previousState == -1 ? state : previousState, (DraftSyncer) objArray);
	}

	/**
	 * Rebuilds the screen belonging to a state, usually when returning from an overlay; unknown
	 * states do nothing.
	 */
	private void dispatchAction(int a, DraftSyncer a2) {
		switch (a) {
			case STATE_IDLE:
				reset();
				return;
			case STATE_SIGN_IN:
				if (accountSetup != null) {
					state = STATE_SIGN_IN;
					accountSetup.show();
					break;
				}
				if (!checkAccount(true, true, true)) {
					openMessage(AccountConfig.getDefaultProvider(), (Object) null);
				}
				return;
			case STATE_EDIT_ACCOUNT:
				showAccountForm();
				return;
			// All attachment steps share one handler; the step kept in the compose form decides
			// which of these states is restored.
			case 259:
			case 260:
			case 261:
			case 262:
			case 272:
				processAttachments((String[]) null, false);
				return;
			case STATE_MESSAGE_VIEW:
				if (messageScreen != null && mailView != null) {
					state = STATE_MESSAGE_VIEW;
					if (mailView.hasSearchField()) {
						AppController.instance.sendRequest(AppController.buildStringRequest(""));
						break;
					}
					DisplayManager.show(messageScreen);
				}
				return;
			case STATE_MESSAGE_LIST:
				if (a2 != null && a2.getCache() != null) {
					AppController.instance.sendRequest(AppController.buildStringRequest(Localizer.getString(255)));
					return;
				}
				reset();
				return;
			case 273:
				if (selectionScreen != null) {
					pushScreen(selectionScreen);
					break;
				}
				reset();
				return;
			case STATE_INIT: {
				state = STATE_INIT;
				int index = AccountConfig.getSelectedAccountIndex();
				String[] record = AccountConfig.getAccountRecord(index);
				// Field 0 of an account record is the provider type; Integer.parseInt throws if it
				// is not numeric.
				int type = Integer.parseInt(record[0]);
				boolean auth = "all".equals(record[19]);

				accountSetup = new ComposeScreen2(
						Integer.parseInt(record[0]),
						AccountConfig.getProviderIcon(record, DisplayManager.getCanvasWidth()),
						record[5],
						AccountConfig.decryptPassword(record),
						record[8],
						record[17],
						record[7].equals("1"),
						true,
						true,
						false,
						index,
						null,
						null,
						this,
						AccountConfig.isProviderExcluded(type),
						auth
				);
				accountSetup.show();
				break;
			}
			case 276:
				showInfo();
				return;
			case 280:
				showServerWizard();
				return;
			case 281:
				// Assumes the setup screen still exists; state 281 is only entered from
				// sendRequest 4118, which opens its advanced page.
				accountSetup.showEditForm();
				return;
			default:
				break;
		}
	}

	public final void setScreen(Displayable d) {
		display.setCurrent(d);
	}

	/**
	 * Drops every screen and view this controller holds and returns to STATE_IDLE; a new
	 * FolderController is always created, since accountList is null by this point.
	 */
	private void reset() {
		if (screens != null) {
			screens.hideProgress();
		}
		accountSetup = null;
		mailView = null;
		if (messageScreen != null) {
			messageScreen.clearItems();
			messageScreen.detachScreenListener();
		}
		messageScreen = null;
		folderView = null;
		dialogScreen = null;
		pendingScreen = null;
		currentScreen = null;
		statusBar = null;
		pendingText = null;
		pendingTitle = null;
		setListener((AccountListener) null);
		composeForm = null;
		if (wizard != null) {
			wizard = null;
		}
		dialog = null;
		if (AppController.isSuspended()) {
			AppController.instance.resume();
		}
		if (accountList != null) {
			AccountConfig.removeListener(accountList);
			accountList = null;
		}
		DisplayManager.reset();
		// Explicit collection after releasing screens, so the next screen can be built on devices
		// with little heap.
		System.gc();
		state = STATE_IDLE;
		// accountList was nulled above, so this branch always creates a new controller and the
		// refresh below is not reached.
		if (accountList == null) {
			accountList = new FolderController(null, this);
			return;
		}
		accountList.refreshScreen();
	}

	private boolean showNewMailPrompt(DraftSyncer accountData, String message, boolean notifyUser) {
		// Commands are rebuilt each time; onCommand tells them apart by identity, so only the
		// latest pair is recognised.
		cancelCommand = new Command(Localizer.getString(221), 1, 1);
		yesCommand = new Command(Localizer.getString(223), 1, 1);
		dialogScreen = MailScreen.createActionPage(message, yesCommand, cancelCommand, this, 1049600, false, true, false);
		if (notifyUser) {
			state = STATE_IDLE;
		}
		dialogScreen.syncColors();
		dialogScreen.setUserData(accountData);
		// Give the display up to five seconds to come up before showing the prompt.
		if (!enabled) {
			int i = 0;
			try {
				for (; i < 5000 && !enabled; i += 50) {
					Thread.sleep(50L);
				}
			} catch (Exception e) {}
		}
		return pushScreen(dialogScreen);
	}

	/**
	 * Blocks until initMailClient has created the mail client; it returns at once once initialised
	 * is true. The single check without a loop means a spurious wakeup returns early.
	 */
	public final void waitForInit() {
		synchronized (initLock) {
			if (!initialised) {
				try {
					initLock.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Returns true when this call took over the flow: a sign-in started, a start request was
	 * queued, or the setup screen was shown. Returns false, leaving the caller to act, when no
	 * account is selected or the inbox is already current and idle.
	 */
	private boolean checkAccount(boolean showInbox, boolean loadMessages, boolean autoBackground) {
		int index = AccountConfig.getSelectedAccountIndex();
		String[] record = AccountConfig.getAccountRecord(index);
		if (record == null) {
			return false;
		}
		int type = Integer.parseInt(record[0]);
		boolean providerRLAssignable = "1".equals(AccountConfig.getProviderField(type, (short) 7));
		boolean isProviderLocked = AccountConfig.isAccountLocked(index);
		boolean isConfigured = record[7].equals("1");
		boolean isAutomatic = record[35].equals("1");
		boolean passwordLocked = MailTextUtils.isNullOrEmpty(AccountConfig.decryptPassword(record));
		// Bit 2 (value 2) of field 14 marks an account that was started in the background.
		boolean startedAsBackground = (AccountConfig.parseIntOrDefault(record[14], 0) & 2) != 0;

		// Automatic sign-in needs a saved and enabled account plus either a stored password (for
		// providers with field 7 set to "1") or a provider lock (for others); it is skipped when
		// autoBackground is true.
		if (!autoBackground && ((isConfigured && providerRLAssignable && !passwordLocked) || (isConfigured && !providerRLAssignable && isProviderLocked)) && isAutomatic) {
			if (startedAsBackground) {
				// Clears field 1 before chaining the start request onto whatever request is
				// pending.
				AccountConfig.setAccountField(index, 1, "", true);
				AppController.instance.sendRequest(AppController.buildPairRequest(pendingRequest, AppController.buildFlushRequest()));
				if (showInbox) {
					System.gc();
				}
				return true;
			}
			screens.signIn(index, AccountConfig.decryptPassword(record), Localizer.getString(Localizer.MSG_SIGNING_IN), false, null);
			return true;
		}
		if (state == STATE_SIGN_IN && !isBusy()) {
			if (showInbox) {
				System.gc();
			}
			return false;
		}
		boolean excluded = "all".equals(record[19]);
		accountSetup = new ComposeScreen2(
				type,
				AccountConfig.getProviderIcon(record, DisplayManager.getCanvasWidth()),
				record[5],
				AccountConfig.decryptPassword(record),
				record[8],
				record[17],
				record[7].equals("1"),
				true, false, false, index, null, null, this,
				AccountConfig.isProviderExcluded(type),
				excluded
		);
		state = STATE_SIGN_IN;
		accountSetup.show();
		if (showInbox) {
			System.gc();
		}
		return true;
	}

	public final void openMessage(int accountIndex, Object extra) {
		// Uses the pseudo command 4113 so releaseForCommand frees the folder cache listener before a new
		// setup screen is built.
		releaseForCommand(state, 4113, true);
		state = STATE_EDIT_ACCOUNT;

		int index = AccountConfig.getSelectedAccountIndex();
		String[] record = AccountConfig.getAccountRecord(index);

		// With a selected account, the setup screen is filled from its stored record; without one,
		// an empty form for provider accountIndex is built below.
		if (record != null) {
			int type = Integer.parseInt(record[0]);
			boolean excluded = "all".equals(record[19]);
			AccountConfig.requestProvider(Integer.parseInt(record[3]), false);
			accountSetup = new ComposeScreen2(
					Integer.parseInt(record[0]),
					AccountConfig.getProviderIcon(record, DisplayManager.getCanvasWidth()),
					record[4],
					record[5],
					AccountConfig.decryptPassword(record),
					record[8],
					record[17],
					record[9],
					record[7].equals("1"),
					false, false, true,
					index, null, null, this,
					AccountConfig.isProviderExcluded(type),
					excluded
			);
			accountSetup.show();
			return;
		}
		screens.setBusy(false);

		boolean auth = false;
		boolean enabledAll = "all".equals(AccountConfig.getOffValue());
		if (accountIndex > -1) {
			auth = AccountConfig.isProviderExcluded(accountIndex);
		}
		boolean smtp = true;
		// Provider field 8 values 1 and 28 turn the default (smtp) flag off; a non-numeric field
		// throws NumberFormatException.
		if (Integer.parseInt(AccountConfig.getProviderField(accountIndex, (short) 8)) == 1) {
			smtp = false;
		}
		if (Integer.parseInt(AccountConfig.getProviderField(accountIndex, (short) 8)) == 28) {
			smtp = false;
		}

		String username = "";
		String serverHint = "";
		accountSetup = new ComposeScreen2(
				accountIndex,
				AccountConfig.createProviderIcon((short) accountIndex, DisplayManager.getCanvasWidth()),
				username,
				"",
				"",
				serverHint.length() > 0 ? serverHint : AccountConfig.getDomainSuffix(accountIndex),
				smtp,
				false, false, true, -1,
				null, null, this,
				auth, enabledAll
		);
		accountSetup.show();
	}

	public final void showAccountForm() {
		if (accountSetup != null) {
			state = STATE_EDIT_ACCOUNT;
			accountSetup.show();
			return;
		}
		openMessage(-1, (Object) null);
	}

	public final void setMailList(MailListController a2) {
		folderView = a2;
	}

	public final void processAttachments(String[] attachmentData, boolean refresh) {
		if (composeForm != null) {
			short step;
			// Maps the compose step to a state: 1 to 261, 2 to 262, 3 to 260, 4 to 7 to 272, any
			// other value to 259. openComposeForm maps these states back the same way.
			if ((step = composeForm.getMode()) == 1) {
				state = 261;
			} else if (step == 2) {
				state = 262;
			} else if (step == 3) {
				state = 260;
			} else if (step != 4 && step != 5 && step != 6 && step != 7) {
				state = 259;
			} else {
				state = 272;
			}
			boolean res;
			// The form is shown again only when the addresses were accepted; setNextStep shows it, once
			// (a second show while the host's switch is queued leaves the form hidden).
			if (res = composeForm.insertAddresses(attachmentData, refresh, true)) {
				composeForm.setNextStep((short) 0);
			}
		}
	}

	/**
	 * With reuse, only an already open list in STATE_MESSAGE_LIST is refreshed; without it, any open
	 * list is closed and a new one opened at the table's current row.
	 */
	public final void openMessageList(Object accountData, boolean reuse) {
		Mailbox folder;
		if ((folder = ((DraftSyncer) accountData).getDraftMailbox()) != null) {
			if (reuse) {
				if (state == STATE_MESSAGE_LIST && folderView != null) {
					folderView.onMessageUpdated(folder);
					return;
				}
			} else {
				state = STATE_MESSAGE_LIST;
				if (folderView != null) {
					folderView.dispose();
				}
				folderView = new MailListController(accountData, this);
				RecordTable rt = folder.getCurrent();
				int value = rt.currentIndex;
				folderView.onFolderChanged(folder, folder.getCurrent().getSize(), value);
				folderView.showForm();
			}
		}
	}

	public final synchronized boolean refreshMessageList(Object accountData) {
		MessageList ml;
		// A changed message list is restored to the mailbox instead of being reattached; true
		// tells the caller a restore happened.
		if ((ml = ((DraftSyncer) accountData).getCache()) != null && ml.changed) {
			ml.updateEntry(((DraftSyncer) accountData).getDraftMailbox());
			return true;
		}
		Mailbox folder;
		if ((folder = ((DraftSyncer) accountData).getDraftMailbox()) != null && ml != null) {
			ml.setMailbox(folder);
			AppController.instance.sendRequest(AppController.buildStringRequest(null));
		}
		return false;
	}

	private void openComposeForm(Object[] data, Object accountData, int type) {
		// Only the attachment states 259 to 262 and 272 are handled; anything else does nothing.
		if (type >= 259 && type <= 262 || type == 272) {
			int attachType = 0;
			// attachType mirrors processAttachments: 261 gives 1, 262 gives 2, 260 gives 3, 272
			// gives 4, and 259 gives 0.
			if (type == 261) {
				attachType = 1;
			} else if (type == 262) {
				attachType = 2;
			} else if (type == 260) {
				attachType = 3;
			} else if (type == 272) {
				attachType = 4;
			}
			DraftSyncer a2;
			Mailbox folder;
			if ((a2 = screens.getCurrentEntry()) != null && (folder = a2.getCache().getCurrent()) != null) {
				RecordTable rt = folder.getCurrent();
				if (rt != null) {
					String mid = rt.getId(rt.currentIndex);
					state = type;
					boolean dirty = false;
					String field;
					if (!MailTextUtils.isNullOrEmpty(field = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 0))) {
						// Only checks that field 0 is numeric; a non-numeric value throws here.
						// The value is not used.
						Integer.parseInt(field);
						if (a2.getCache().findByType((short) 3) == null) {
							dirty = true;
						} else {
							dirty = false;
						}
					}
					// A request already replayed (data[4] set to true in sendRequest) reuses the
					// existing form once and clears the flag; otherwise the old form is released
					// before a new one is built.
					if (((Boolean) data[4]).booleanValue()) {
						data[4] = new Boolean(false);
					} else {
						String name = Localizer.getString(136);
						String title = Localizer.getString(158);
						if (composeForm != null) {
							composeForm.reset();
							composeForm = null;
							System.gc();
						}
						// Type 259 starts with no source message id; the title is string 158 for
						// 261 and 262, string 136 for 260, and empty otherwise.
						composeForm = new ComposeForm(data, folder, type != 259 ? mid : null, (short) attachType,
								type != 261 && type != 262 ? type == 260 ? name : "" : title, accountData, this, dirty);
					}
					composeForm.runNextStep();
				}
			}
		}
	}

	public final void showMessageList(Object a2, String error) {
		showMessageListPage(((DraftSyncer) a2).getCache(), a2, MailTextUtils.isNullOrEmpty(error) ? Localizer.getString(255) : error);
	}

	private void showMessageListPage(MessageList mlist, Object a2, String error) {
		if (mlist == null) {
			return;
		}
		Mailbox folder;
		if ((folder = mlist.getCurrent()) == null) {
			return;
		}
		// Error code -23 on an unloaded folder sends the flow to a fresh list open instead of an
		// error page.
		if (!folder.loaded && folder.flags == -23) {
			openMessageList(a2, false);
			return;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) == null) {
			return;
		}
		state = STATE_MESSAGE_LIST;
		// A folder that was never opened has its current view updated in place; folderView must
		// already exist here.
		if (!folder.opened) {
			folderView.confirmDelete(mlist);
			folderView.showForm();
			return;
		}
		releaseForCommand(state, STATE_MESSAGE_LIST, false);
		MailListController old = folderView;
		folderView = new MailListController(a2, this);
		folderView.showFolder(folder);
		if (!rt.isReady()) {
			// Each table gets a single reload attempt, tracked by openAttempts; later calls fall
			// through and show whatever the table holds.
			if (rt.openAttempts < 1) {
				rt.openAttempts++;
				String targetId = "";
				String targetValue = "";
				boolean sending = rt.getState() == 201;
				boolean composing = rt.getState() == 202;
				// Table state 201 pages to the older page, anchored on its last id; state 202
				// pages to the newer page, anchored on its first id. Otherwise the newer page is
				// used when there is one, else the older.
				RecordTable r = sending ? rt.previous : !composing && rt.next == null ? rt.previous : rt.next;
				boolean showNotice = sending || composing;
				if (showNotice && r != null) {
					rt.targetId = targetId = sending ? r.getId(r.getSize() - 1) : r.getId(0);
					rt.targetValue = targetValue = r.getValueFor(targetId);
					rt.targetNewer = composing;
					rt.setCurrentIndex(0);
				}
				// With no neighbouring page, and unless the table is in state 203, the table is
				// pushed back onto the folder so it is fetched again.
				if (r == null && rt.getState() != 203) {
					folder.addFolder(rt);
				}
				// At the root of the list with no paging notice, the unread counter (field 11) is
				// reset to "0".
				if (mlist.getCurrentIndex() == 0 && !showNotice) {
					AccountConfig.setAccountField(AccountConfig.getSelectedAccountIndex(), 11, "0", true);
				}
				if (rt.getState() != 202 && rt.getState() != 201) {
					screens.loadPage(!rt.targetNewer, 0, folder, folder.fromAddress, rt.targetId, rt.targetValue, error);
				} else {
					screens.loadPage(showNotice ? sending : true, 0, folder, folder.fromAddress, targetId, targetValue, error);
				}
				if (old != null) {
					old.dispose();
				}
				return;
			}
		}
		// An empty page falls back to a neighbour page, older first, and marks the old table stale
		// with the direction it was left in.
		if (folder.getCurrent().getSize() <= 0) {
			if (rt.previous != null) {
				rt.dirty = true;
				rt.setDirection(false);
				folder.setTable(rt.previous);
			} else if (rt.next != null) {
				rt.dirty = true;
				rt.setDirection(true);
				folder.setTable(rt.next);
			}
		}
		if (folderView == null) {
			folderView = new MailListController(a2, this);
		}
		RecordTable rt2 = folder.getCurrent();
		int currentIndex = rt2.currentIndex;
		folderView.onFolderChanged(folder, folder.getCurrent().getSize(), currentIndex);
		folderView.showForm();
		if (old != null) {
			old.dispose();
		}
	}

	public final void showInfo() {
		MailScreen i = new MailScreen(this);
		i.showFolders();
	}

	public final void requestFolderPicker(Object[] o) {
		sendRequest(AppController.buildArrayRequest(o));
	}

	/**
	 * marked is the paging direction within a long message: 1 fetches the next part, -1 the
	 * previous one, and anything else opens the message as it is.
	 */
	private void openMessageView(short marked, Object accountData, short direction) {
		DraftSyncer a0 = screens.getCurrentEntry();
		MessageList m = null;
		if (a0 != null) {
			m = a0.getCache();
		}
		if (m == null) {
			return;
		}
		Mailbox folder;
		if ((folder = m.getCurrent()) == null) {
			return;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) == null) {
			return;
		}
		if (!rt.isReady()) {
			AppController.instance.sendRequest(AppController.buildNullRequest(null));
			return;
		}
		String mid = rt.getId(rt.currentIndex);
		MessageMeta meta = rt.getEntry(mid);
		boolean loading = false;

		// Without cached metadata the message is fetched first; a false return means the fetch
		// runs in the background, and a loading page is shown instead.
		if (meta == null) {
			if (!screens.fetchMessage(0, 1536, folder, folder.fromAddress, mid, rt.getValueFor(mid), null, true)) {
				loading = true;
			} else {
				meta = rt.getEntry(mid);
			}
		} else if (marked == 1) {
			meta.direction = 1;
			// The offset after the last shown part: for start 2 and count 3, offsets[2 + 3 - 1 +
			// 1] = offsets[5].
			screens.fetchMessage(meta.pieces[meta.count - 1 + meta.start + 1], 1536, folder, folder.fromAddress, mid, rt.getValueFor(mid), null, false);
			loading = true;
		} else if (marked == -1) {
			int navCount = meta.pieces.length;
			meta.direction = -1;
			// A message with two or fewer offsets has only one part, so it restarts at offset 0.
			screens.fetchMessage(navCount > 2 ? meta.pieces[meta.start - 1] : 0, 1536, folder, folder.fromAddress, mid, rt.getValueFor(mid), null, false);
			loading = true;
		}

		// Messages are marked read only when shown now, not while a fetch is still pending.
		if (meta != null && !loading && !meta.read) {
			Vector markIds = new Vector(1);
			markIds.addElement(mid);
			a0.queueMailbox(folder, markIds);
		}

		boolean shouldFetch = rt.itemStates[rt.indexOf(mid)] == 0;
		if (shouldFetch && !loading) {
			markMessage(folder, mid, true, false, true);
		}
		// Item state 2 becomes 3 once the message has been viewed; markCurrentUnread and showDialog
		// turn 3 back to 2.
		if (rt.itemStates[rt.indexOf(mid)] == 2) {
			rt.itemStates[rt.indexOf(mid)] = 3;
		}

		state = STATE_MESSAGE_VIEW;
		String subject = rt.getIdFor(mid);
		String displayName = AccountConfig.localizeDateNames(rt.getSender(mid));
		boolean canStay;
		// The existing view is reused only when it shows the same message id and is still open and
		// loaded.
		if (canStay = messageScreen != null && mailView != null) {
			canStay = mailView.getFolderKey().equals(mid);
		}
		if (!canStay || mailView.hasSearchField() || !mailView.isLoaded()) {
			int result = 0;
			int childCount = rt.indexOf(mid);
			if (rt.children[childCount] != null) {
				result = 0 + rt.children[childCount].size();
			}
			if (rt.details[childCount] != null) {
				result += rt.details[childCount].size();
			}
			short selectedFolder;
			// A message with more than one child or detail part keeps the part index that was last
			// viewed.
			if (mailView != null && result > 1) {
				selectedFolder = mailView.layoutKind;
			} else if (direction >= 0) {
				selectedFolder = direction;
			} else {
				selectedFolder = 0;
			}
			// Old view references are dropped and the heap is trimmed before the new view is
			// built, so both never share memory.
			mailView = null;
			messageScreen = null;
			DisplayManager.clearCurrent();
			System.gc();
			mailView = new MailScreen(this);
			mailView.layoutKind = selectedFolder;
			messageScreen = mailView.buildMessageView(mid, subject, displayName, accountData, loading, rt);
			System.gc();
		}

		String readMessage = Localizer.getString(257);
		if (loading) {
			showTextScreen(readMessage, -1, false, false, false, true, false, true);
			return;
		}
		if (canStay && mailView.isLoaded()) {
			DisplayManager.show(messageScreen);
			messageScreen.repaint();
			return;
		}
		// meta is non-null here, because loading is false whenever the fetch left it null.
		int lastPage = meta.size;
		int selectedAccount = AccountConfig.getSelectedAccountIndex();
		int senderCount = 0;
		String dateRaw;
		if (!MailTextUtils.isNullOrEmpty(dateRaw = AccountConfig.getAccountField(selectedAccount, 0))) {
			senderCount = Integer.parseInt(dateRaw);
		}
		// The first flag marks the first part (start 0); the fourth marks the last (start + count
		// - 1 equals total - 1).
		messageScreen = mailView.fillMessageBody(meta.start == 0, meta.direction, meta.parts,
				meta.count - 1 + meta.start == meta.total - 1, lastPage,
				senderCount, folder.flags, messageScreen);
		DisplayManager.show(messageScreen);
	}

	public final String saveDraftMessage(String[] other, String subject, String userId, String[] ia, String[] ic, String[] attachments, Object accountData, boolean isStored, int type, String[] ich, String[] icc, String[] ibcc, boolean sendPlain, boolean sendEncrypted) {
		String result = null;
		Mailbox folder = ((DraftSyncer) accountData).getDraftMailbox();
		String message = Localizer.getString(2);
		// State 272 shows string 5 instead of the usual string 2 while the message is prepared.
		if (this.state == 272) {
			message = Localizer.getString(5);
		}
		if (folder == null) {
			return null;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) != null) {
			// A progress page is shown only when neither sendPlain nor sendEncrypted is set.
			if (!sendPlain && !sendEncrypted) {
				showMessage(message, -1, false, false);
			}
			emailapp.app.MailScreen items = this.screens;
			// Stored drafts reuse the current row's id; new messages pass an empty id.
			String subjectResult = isStored ? rt.getId(rt.currentIndex) : "";
			result = items.appendMessage(subjectResult, other, subject, userId, ic, attachments, type, ich, icc, ibcc, sendPlain, sendEncrypted);
		}
		return result;
	}

	public final void switchAccountNotificationsOff(String folder, String item, String parent, int a, boolean isFile, String details, String encoding, String charset) {
		screens.switchNotificationsOff(folder, item, parent, a, false, isFile, details, encoding, charset);
	}

	public final void confirmAccountNotificationsOff(String folder, String item, String parent, int a, boolean isFile, String details, String encoding, String charset) {
		screens.confirmNotificationsOff(folder, item, parent, a, isFile, details, charset);
	}

	public final void setAccountNotifications(boolean isStored, String sendReceiveMode) {
		showMessage(Localizer.getString(isStored ? 263 : 262), -1, false, false);
		screens.setNotificationMode(isStored);
	}

	/**
	 * Returns a copy with one extra slot that holds the trimmed field 20 of the selected account;
	 * a null input gives a one-element array.
	 */
	private static String[] appendBlank(String[] addresses) {
		int size = (addresses == null) ? 1 : addresses.length + 1;
		String[] array = new String[size];
		if (size > 1) {
			System.arraycopy(addresses, 0, array, 0, addresses.length);
		}
		array[array.length - 1] = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 20).trim();
		return array;
	}

	public final void sendMessage(String[] from, String subject, String body, String[] attachments, String[] otherHeaders, String[] recipients, String linkUrl, boolean sendCopy) {
		showSendingStatus();
		screens.setReference(linkUrl);
		screens.sendMessage(from, subject, body, otherHeaders, sendCopy ? appendBlank(recipients) : recipients);
	}

	public final void sendReply(String[] ia, String[] ic, String[] ibc, String subject, String userId, String linkUrl, String forwardUrl, String[] attachments, String originalBody, String relatedId, boolean sendEncrypted) {
		showSendingStatus();
		screens.setReference(originalBody);
		screens.sendReply(ia, ic, sendEncrypted ? appendBlank(ibc) : ibc, subject, userId, linkUrl, forwardUrl);
	}

	public final void sendReplyAll(String[] from, String[] to, String[] cc, String subject, String userId, String[] attachments, String linkUrl, String forwardUrl, String originalBody, String relatedId, boolean sendEncrypted) {
		showSendingStatus();
		screens.setReference(originalBody);
		screens.sendReplyAll(from, to, sendEncrypted ? appendBlank(cc) : cc, subject, userId, linkUrl, forwardUrl);
	}

	public final void sendForward(String[] ia, String[] ic, String[] ibc, String subject, String userId, String[] attachments, String linkUrl, String forwardUrl, String originalBody, String relatedId, boolean sendEncrypted) {
		showSendingStatus();
		screens.setReference(originalBody);
		screens.sendForward(ia, ic, sendEncrypted ? appendBlank(ibc) : ibc, subject, userId, linkUrl, forwardUrl);
	}

	private void showSendingStatus() {
		showTextScreen(Localizer.getString(Localizer.MSG_SENDING), -1, false, false, false, false, false, true);
	}

	public final void moveMessagesTo(Mailbox mailbox) {
		DraftSyncer a2;
		Mailbox folder;
		RecordTable rtable;
		if ((a2 = screens.getCurrentEntry()) != null && (folder = a2.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			int index = rtable.currentIndex;
			String[] previous;
			String[] current;
			// Without a multi-selection the current row is moved on its own; the move goes ahead
			// only when the id and value lists have the same length.
			if ((previous = rtable.getSelectedIds()) == null) {
				previous = new String[]{rtable.getId(index)};
				current = new String[]{rtable.getValue(index)};
			} else {
				current = rtable.getSelectedValues();
			}
			rtable.clearSelection();
			if (previous.length == current.length) {
				showMessage(Localizer.getString(258), -1, false, false);
				screens.moveMessages(folder.label, folder.fromAddress, mailbox.label, mailbox.fromAddress, previous, current);
			}
		}
	}

	public final void deleteSelectedMessages(boolean value, boolean addAfter) {
		DraftSyncer a2;
		Mailbox folder;
		RecordTable rtable;
		if ((a2 = screens.getCurrentEntry()) != null && (folder = a2.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			int index = rtable.currentIndex;
			String[] current = rtable.getSelectedIds();
			String[] previous;
			// value forces deleting just the current row even when a selection exists.
			if (!value && current != null) {
				previous = rtable.getSelectedValues();
			} else {
				current = new String[]{rtable.getId(index)};
				previous = new String[]{rtable.getValue(index)};
			}
			// Uses the shorter of the id and value lists; when it covers every row, the whole page
			// is being emptied.
			int limit = previous.length < current.length ? previous.length : current.length;
			boolean single;
			if (single = limit == rtable.getSize()) {
				showMessage(Localizer.getString(256), -1, addAfter, false);
			}
			screens.deleteMessages(folder, current, folder.fromAddress, previous, rtable, single);
			if (rtable.hasSelection) {
				rtable.hasSelection = false;
			}
			// After emptying the whole page, the new-mail overlay is removed; otherwise the main
			// menu request is issued.
			if (single) {
				if (overlayAlert != null) {
					setOverlayShown(false);
					return;
				}
			} else {
				sendRequest(AppController.buildStringRequest(null));
			}
		}
	}

	public final void selectEntry(Object a2, String selection, boolean batchMode) {
		Mailbox folder;
		if ((folder = ((DraftSyncer) a2).getDraftMailbox()) == null) {
			return;
		}
		RecordTable rtable;
		if ((rtable = folder.getCurrent()) != null) {
			String[] selected = rtable.getSelectedIds();
			if (!MailTextUtils.isNullOrEmpty(selection)) {
				selected = new String[]{selection};
			} else if (selected == null) {
				String[] single = new String[1];
				single[0] = rtable.labels[rtable.currentIndex];
				selected = single;
			}
			if (selected != null && selected.length > 0) {
				// Mode 17 requests silently; batch mode shows a progress text (string 250 for
				// several ids, 249 for one) and uses mode 1.
				int mode = 17;
				if (batchMode) {
					showMessage(Localizer.getString(selected.length > 1 ? 250 : 249), -1, false, false);
					mode = 1;
				}
				((DraftSyncer) a2).enqueueCommand(mode, selected);
			}
		}
	}

	public final void markCurrentUnread() {
		DraftSyncer a2;
		Mailbox folder;
		RecordTable rtable;
		if ((a2 = screens.getCurrentEntry()) != null && (folder = a2.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			String folderName = rtable.getId(rtable.currentIndex);
			// Item state 3 (flagged and already viewed) is turned back to 2 and only the list is
			// refreshed, without a new flag request.
			if (rtable.itemStates[rtable.indexOf(folderName)] == 3) {
				rtable.itemStates[rtable.indexOf(folderName)] = 2;
				showMessageList(a2, Localizer.getString(Localizer.MSG_FLAG_CLEARED));
				return;
			}
			markMessage(folder, folderName, false, true, false);
		}
	}

	public final void showDialog() {
		DraftSyncer a2;
		Mailbox folder;
		RecordTable rtable;
		if ((a2 = screens.getCurrentEntry()) != null && (folder = a2.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			String folderName = rtable.getId(rtable.currentIndex);
			if (rtable.itemStates[rtable.indexOf(folderName)] == 3) {
				rtable.itemStates[rtable.indexOf(folderName)] = 2;
				showMessageList(a2, Localizer.getString(Localizer.MSG_FLAG_SET));
				return;
			}
			markMessage(folder, folderName, true, true, false);
		}
	}

	private void markMessage(Mailbox folder, String item, boolean marked, boolean confirm, boolean cleanup) {
		String message = Localizer.getString(marked ? Localizer.MSG_FLAG_SET : Localizer.MSG_FLAG_CLEARED);
		RecordTable r;
		if ((r = folder.getCurrent()) != null) {
			int folderId;
			// An unknown id falls back to the current row, so the local state always changes even
			// if the server call is for another item.
			if ((folderId = r.indexOf(item)) == -1) {
				folderId = r.currentIndex;
			}
			r.itemStates[folderId] = marked ? (short) 1 : (short) 0;
			r.kinds[folderId] = r.itemStates[folderId];
		}
		screens.setFlag(folder, item, marked);
		if (confirm) {
			showMessageList(screens.getCurrentEntry(), message);
		}
	}

	/**
	 * Creates a new account record when none exists at accountIndex, otherwise updates the stored
	 * one, then signs in whenever flagPopChanged is still 1.
	 */
	public final void saveAccount(int accountIndex, String subject, String defaultValue, String email, String domain, String password, boolean sslEnabled, Object extra, int type, boolean changeUser, boolean changePassword, String imapCert, String pop3Cert, String relayCert, boolean enableSsl) {
		int flagUsernameChanged = 0;
		screens.setBusy(false);
		if (accountIndex == -1) {
			accountIndex = AccountConfig.getSelectedAccountIndex();
		}
		String[] am = AccountConfig.getAccountRecord(accountIndex);
		int flagAccountNew = 0;
		int flagPopChanged = 1;
		boolean displayNameUnset = false;
		String previousDomain = "";
		if (am == null) {
			// A new account record has 37 fields; any field not set below stays null.
			am = new String[37];
			flagAccountNew = 1;
		} else {
			"1".equals(am[18]);
		}
		String[] ap = AccountConfig.getProviderRecordCopy(type);
		boolean useDefault = "1".equals(ap[7]);

		if (AccountConfig.isDuplicateAddress(email, type, accountIndex, domain)) {
			screens.reload(Localizer.getString(90), false);
			return;
		}

		if (flagAccountNew != 0) {
			int at;
			// Providers that do not require SSL store only the local part of the address as the
			// user name.
			if ((at = email.indexOf("@")) != -1 && at < email.length() && !AccountConfig.isProviderSslRequired(type)) {
				email = email.substring(0, at);
			}
			String usercustom = AccountConfig.getOffValue();
			am[4] = MailTextUtils.isNullOrEmpty(subject) ? email : subject;
			am[7] = sslEnabled ? "1" : "0";
			am[5] = email;
			am[12] = "";
			am[20] = "";
			am[21] = "0";
			am[22] = "0";
			am[23] = "0";
			am[24] = "0";
			am[25] = ap[14];
			am[26] = Localizer.getString(Localizer.DEFAULT_SIGNATURE);
			am[19] = usercustom;
			if (MailTextUtils.isNullOrEmpty(defaultValue)) {
				am[9] = buildAddress(email, domain, type);
			} else {
				am[9] = defaultValue;
			}
			if (!AccountConfig.isProviderSslRequired(type) && type != 29) {
				am[27] = "";
				am[28] = "";
				am[1] = "";
			} else {
				am[27] = imapCert == null ? "" : imapCert;
				am[28] = pop3Cert == null ? "" : pop3Cert;
				am[1] = relayCert == null ? "" : relayCert;
			}
			am[8] = "";
			am[3] = ap[2];
			am[2] = ap[1];
			am[0] = Integer.toString(type);
			am[17] = domain == null ? "" : domain;
			am[14] = String.valueOf(1);
			am[35] = enableSsl ? "1" : "0";
			// The password is stored only when both sslEnabled and the provider default flag are
			// set; otherwise an empty string is stored.
			AccountConfig.encryptPassword(am, sslEnabled & useDefault ? password : "");
			screens.setFields(am, accountIndex);
		} else {
			if (domain == null) {
				domain = "";
			}
			// Compares user name plus domain as one string, so moving text between the two fields
			// still counts as a change.
			flagUsernameChanged = !new StringBuffer().append(email).append(domain).toString()
					.equals(new StringBuffer().append(am[5]).append(am[17]).toString()) ? 1 : 0;
			// password must not be null here, since equals is called on it.
			int passwordChanged = !password.equals(AccountConfig.decryptPassword(am)) ? 1 : 0;
			"all".equals(am[19]);
			if (flagUsernameChanged != 0) {
				previousDomain = am[5];
			}
			if (flagUsernameChanged != 0) {
				AccountConfig.setProviderPreference(accountIndex, 0, true);
			}
			if (passwordChanged != 0 || !sslEnabled) {
				AccountConfig.setProviderPreference(accountIndex, 1, true);
			}
			if (!AccountConfig.getProviderPreference(accountIndex, 0) && !AccountConfig.getProviderPreference(accountIndex, 1)) {
				AccountConfig.setProviderPreference(accountIndex, 2, true);
			}
			// Given both a display name and an address, they are saved, and no new sign-in is
			// started unless the user name change block below sets flagPopChanged again.
			if (subject != null && defaultValue != null) {
				if (MailTextUtils.isNullOrEmpty(defaultValue)) {
					defaultValue = buildAddress(email, domain, Integer.parseInt(am[0]));
				}
				if (MailTextUtils.isNullOrEmpty(subject)) {
					subject = defaultValue;
				}
				AccountConfig.setAccountField(accountIndex, 4, subject, false);
				AccountConfig.setAccountField(accountIndex, 9, defaultValue, false);
				flagPopChanged = 0;
			} else if (displayNameUnset = AccountConfig.hasAccountMarker(accountIndex)) {
				subject = email;
				AccountConfig.setAccountField(accountIndex, 4, subject, false);
				if (MailTextUtils.isNullOrEmpty(defaultValue) && type != 0 && type != 4) {
					defaultValue = buildAddress(email, domain, type);
					AccountConfig.setAccountField(accountIndex, 9, defaultValue, false);
				}
			}
			AccountConfig.setAccountField(accountIndex, 6, sslEnabled & useDefault ? password : "", false);
			AccountConfig.setAccountField(accountIndex, 7, sslEnabled ? "1" : "0", false);
			AccountConfig.setAccountField(accountIndex, 5, email, false);
			AccountConfig.setAccountField(accountIndex, 17, domain, false);
			if (passwordChanged != 0 || !sslEnabled) {
				AccountConfig.setAccountField(accountIndex, 18, "0", false);
				AccountConfig.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
			}
			if (flagUsernameChanged != 0) {
				AccountConfig.setAccountField(accountIndex, 18, "0", false);
			}
			// A changed user name resets the derived fields (display name, address and fields 20,
			// 27, 28, 1) and forces a new sign-in.
			if (flagUsernameChanged != 0 && (subject == null && defaultValue == null || extra != null)) {
				AccountConfig.setAccountField(accountIndex, 5, email, false);
				AccountConfig.setAccountField(accountIndex, 17, domain, false);
				AccountConfig.setAccountField(accountIndex, 4, email, false);
				defaultValue = buildAddress(email, domain, type);
				AccountConfig.setAccountField(accountIndex, 9, defaultValue, false);
				AccountConfig.setAccountField(accountIndex, 20, "", false);
				AccountConfig.setAccountField(accountIndex, 27, "", false);
				AccountConfig.setAccountField(accountIndex, 28, "", false);
				AccountConfig.setAccountField(accountIndex, 1, "", false);
				flagPopChanged = 1;
			}
			AccountConfig.setAccountField(accountIndex, 35, enableSsl ? "1" : "0", false);
			AccountConfig.setAccountField(accountIndex, 6, sslEnabled && useDefault ? password : "", false);
			AccountConfig.saveAccountRecord(accountIndex);
		}
		if (flagPopChanged != 0) {
			AccountConfig.removeListener(accountList);
			accountList = null;
			boolean wasLockedBefore = AccountConfig.isAccountLocked(accountIndex);
			// The account is locked again after sign-in for new accounts, changed user names,
			// unset display names, or when it was not locked before.
			boolean willLockNow = flagAccountNew != 0 || displayNameUnset || flagUsernameChanged != 0 || !wasLockedBefore;
			String loadMessage = flagAccountNew != 0
					? Localizer.getString(265)
					: Localizer.getString(Localizer.MSG_SIGNING_IN);
			screens.signIn(accountIndex, password, loadMessage, willLockNow, previousDomain);
			MailTextUtils.markDirty(false);
			System.gc();
			return;
		}
		if (state == STATE_EDIT_ACCOUNT) {
			if (flagUsernameChanged == 0 || flagAccountNew != 0) {
				AppController.instance.sendRequest(AppController.buildCloseRequest());
				return;
			}
			if (am == null) {
				AppController.instance.sendRequest(AppController.buildCloseRequest());
				return;
			}
			if (!MailTextUtils.isNullOrEmpty(previousDomain)) {
				screens.switchNotificationsOff(am[10], am[2], am[8], Integer.parseInt(am[0]), true, false, previousDomain, am[13], am[28]);
				return;
			}
		} else if (state == STATE_MESSAGE_LIST) {
			((DraftSyncer) extra).server = defaultValue;
			AppController.instance.sendRequest(AppController.buildStringRequest(null));
		}
	}

	private static String buildAddress(String email, String domain, int providerId) {
		if (email == null) {
			email = "";
		}
		if (domain == null) {
			domain = "";
		}
		int at;
		if ((at = email.indexOf("@")) > -1) {
			email = email.substring(0, at);
		}
		int dot;
		// A domain without "@" gets one added in front; a domain that already contains one is used
		// as it is.
		if (!MailTextUtils.isNullOrEmpty(domain) && (dot = domain.indexOf("@")) <= -1) {
			domain = new StringBuffer().append("@").append(domain).toString();
		}
		return new StringBuffer().append(email).append(MailTextUtils.isNullOrEmpty(domain) ? AccountConfig.getProviderDomain((short) providerId) : domain).toString();
	}

	public final void showStatus(String folder, int a, Response response, Object args) {
		if (statusBar != null) {
			short mode;
			if (screens != null) {
				mode = emailapp.app.MailScreen.toShort(a);
			} else {
				mode = (short) a;
			}
			statusBar.setProgress(mode, folder);
		}
	}

	private void restoreAndRefresh(boolean z) {
		state = returnState;
		accountSetup.resume(z);
	}

	public final void rememberAndShow(int target, boolean z) {
		returnState = state;
		askToEnableProvider(target, true, true);
	}

	public final void showDelayed(int target, boolean z) {
		askToEnableProvider(target, z, false);
	}

	private void askToEnableProvider(int target, boolean immediate, boolean pendingReturn) {
		this.pendingReturn = pendingReturn;
		signInAfterEnable = immediate;
		providerToEnable = target;
		screens.requestProviderTerms(target);
	}

	public final void showProviderTerms(String z) {
		String title = Localizer.getString(Localizer.TITLE_ENABLE_PROVIDER);
		state = 273;
		okCommand = new Command(Localizer.getString(Localizer.LABEL_YES), 1, 1);
		noCommand = new Command(Localizer.getString(Localizer.LABEL_NO), 1, 1);
		boolean sendFirst = 1 == AccountConfig.getProviderIconIndex(-1);
		if (sendFirst) {
			selectionScreen = MailScreen.createTwoCommandPage(z, title, noCommand, okCommand, this, -1, true, true, true, false);
		} else {
			selectionScreen = MailScreen.createTwoCommandPage(z, title, okCommand, noCommand, this, -1, true, true, true, false);
		}
		selectionScreen.addItem(FormItem.createVerticalSpace(selectionScreen, 4, true));
		pushScreen(selectionScreen);
	}

	public final void reloadNewMail(Object accountData) {
		MessageList messageList;
		if ((messageList = ((DraftSyncer) accountData).getCache()) != null) {
			Mailbox local01 = messageList.getFirstEntry();
			// the newest mail is fetched, so it fills the folder's first page
			local01.getCurrent().moveUp();
			messageList.getCurrent().forceReload = true;
			messageList.getCurrent().forceRefresh = true;
			screens.loadPage(false, 0, local01, local01.fromAddress, "", "", Localizer.getString(Localizer.MSG_RELOADING));
			return;
		}
		showMessageList(accountData, Localizer.getString(255));
	}

	public final void setSetupHeaderInfo(String screenState, String a) {
		accountSetup.setHeaderInfo(screenState, a);
	}

	public final void setSetupHeaderAuthor(String value) {
		accountSetup.setHeaderAuthor(value);
	}

	public final void openServerWizard() {
		state = 280;
		String p = accountSetup.getFullAddress();
		if (wizard == null) {
			wizard = new AccountWizard(p, this);
			return;
		}
		wizard.setEmailAddress(p);
	}

	private void showServerWizard() {
		state = 280;
		wizard.showForm();
	}

	/**
	 * When resuming from a pause, this only restores the saved screen; otherwise it runs the full
	 * start-up.
	 */
	public final int runStartup() {
		if (displayRestored) {
			Displayable saved = savedDisplayable;
			setScreen(saved);
			displayRestored = false;
			savedDisplayable = null;
			return 0;
		}
		boolean initDone = false;
		String[] recordStores;
		if ((recordStores = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < recordStores.length; i++) {
				// If this marker record store is present, all record stores are deleted before
				// loading.
				if (recordStores[i].equals("!@$234*@_APP_INIT")) {
					initDone = true;
					break;
				}
			}
		}
		if (initDone) {
			clearRecordStores();
		}
		try {
			AccountConfig.loadConfig();
		} catch (Exception e) {
			// If the load fails, all stores are wiped and the load is tried once more; a second
			// failure propagates.
			if (!clearRecordStores()) {
				throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
			}
			AccountConfig.loadConfig();
		}
		String[] connections;
		if ((connections = PushRegistry.listConnections(true)) != null && connections.length > 0) {
			launchedByPush = true;
		}
		try {
			AppController.instance.sendRequest(AppController.buildCloseRequest());
			// Only on the very first start: release the splash thread, wait for it to end, then
			// start the display manager.
			if (firstStart) {
				firstStart = false;
				synchronized (SplashCanvas.lock) {
					if (!SplashCanvas.started) {
						SplashCanvas.started = true;
						SplashCanvas.lock.notify();
					}
				}
				try {
					startBackgroundThread();
					SplashCanvas.splashThread.join();
					SplashCanvas.releaseResources();
					SplashCanvas.splashThread = null;
				} catch (InterruptedException e) {}
				DisplayManager.start();
			}
		} catch (Exception e) {
			if (!clearRecordStores()) {
				throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
			}
		}
		startBackgroundThread();
		return 0;
	}

	/**
	 * At most one background thread runs while threadRunning is true; callers clear the flag to
	 * allow a new one.
	 */
	private static void startBackgroundThread() {
		try {
			synchronized (threadLock) {
				if (!threadRunning) {
					threadRunning = true;
					RecipientPicker.clearEntries();
					(backgroundThread = new Thread(new RecipientPicker())).setPriority(1);
					backgroundThread.start();
				}
			}
		} catch (Exception e) {}
	}

	public static void restartBackground(boolean message) {
		joinBackground();
		// Clearing the flag after the join lets startBackgroundThread create a new thread.
		threadRunning = false;
		startBackgroundThread();
	}

	public static void joinBackground() {
		try {
			synchronized (threadLock) {
				if (backgroundThread != null) {
					backgroundThread.join();
				}
			}
		} catch (Exception e) {}
	}

	public static boolean isBackgroundAlive() {
		boolean alive;
		synchronized (threadLock) {
			// Throws NullPointerException if the background thread has never been started.
			alive = backgroundThread.isAlive();
		}
		return alive;
	}

	public final int runShutdownTasks() {
		AccountConfig.commitGlobalConfig();
		worker = new Thread(this);
		worker.start();
		savedDisplayable = null;
		displayRestored = false;
		confirmExit(true, true, true);
		return 0;
	}

	public final void run() {
		// The worker thread started in runShutdownTasks only disconnects the sync handler; any other
		// thread runs the base loop.
		if (Thread.currentThread() == worker) {
			if (syncHandler != null) {
				syncHandler.disconnect(2, 3708);
			}
			worker = null;
			return;
		}
		super.run();
	}

	/**
	 * On pause, the current screen is saved and the display cleared. A pending 4112 request is
	 * rewritten to carry the folder controller's current selection, so resuming selects the same
	 * entry.
	 */
	public final int saveScreenOnPause() {
		savedDisplayable = display.getCurrent();
		Displayable none = null;
		setScreen(none);
		displayRestored = true;
		if (pendingRequest != null && accountList != null && ((Short) pendingRequest[0]).shortValue() == 4112) {
			Object[] resumeCmd = new Object[2];
			resumeCmd[0] = new Short((short) 4112);
			resumeCmd[1] = new Short(accountList.getMode());
			pendingRequest = resumeCmd;
		}
		return 0;
	}

	/**
	 * Builds the mail client and network handler once, then wakes any thread blocked in
	 * waitForInit.
	 */
	public final int initMailClient() {
		synchronized (initLock) {
			if (initialised) {
				return 0;
			}
			initialised = true;
			screens = new MailSyncScreen(this);
			TransportManager.compressor = new Compressor();
			if (AppController.sessionManager == null) {
				AppController.sessionManager = new Session();
			}
			syncHandler = new NetworkHandler(this, AppController.sessionManager);
			syncHandler.connect(2, "", "", 3708);
			initLock.notify();
			return 0;
		}
	}

	public final synchronized int sendRequest(Object[] request) {
		// While the list is busy in modes 7 or 8, new requests are dropped and 0 is returned.
		if (folderView != null && AppController.instance.isBusy() && (folderView.getState() == 7 || folderView.getState() == 8)) {
			return 0;
		}
		setListener((AccountListener) null);
		short cmd = ((Short) request[0]).shortValue();

		// The new-mail overlay is hidden once the unread count (field 11) reaches "0"; for list
		// requests 4096 and 4121 it is hidden only when the folder has already notified.
		if ("0".equals(AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 11))) {
			if (cmd == 4096 || cmd == 4121) {
				boolean backFolder = false;
				DraftSyncer accountData;
				Mailbox folder;
				if ((accountData = screens.getCurrentEntry()) != null && accountData.getCache() != null
						&& (folder = accountData.getCache().getCurrent()) != null) {
					backFolder = folder.notified;
				}
				if (backFolder) {
					setOverlayShown(false);
				}
			} else {
				setOverlayShown(false);
			}
		}
		// While busy, the current screen is redrawn from the stored state and the request is not
		// recorded. For attachment states, the pending request is replayed with its reuse flag
		// set.
		if (AppController.instance.isBusy()) {
			joinBackground();
			threadRunning = false;
			startBackgroundThread();
			if (state == STATE_MENU && pendingScreen != null) {
				showPendingScreen();
				return 0;
			}
			if (state == 278 && !MailTextUtils.isNullOrEmpty(this.pendingText)) {
				showPendingPage(-1, false, false, false, false);
				return 0;
			}
			if (state != 259 && state != 261 && state != 262 && state != 260) {
				if (state == STATE_EDIT_ACCOUNT) {
					showAccountForm();
					return 0;
				}
				if (state == 281) {
					accountSetup.showEditForm();
					return 0;
				} else if (state == 280) {
					showServerWizard();
					return 0;
				}
			} else {
				// Index 4 is the replay flag that openComposeForm reads to reuse the existing form.
				this.pendingRequest[4] = new Boolean(true);
				DraftSyncer controller;
				if ((controller = screens.getCurrentEntry()) != null) {
					switch (((Short) this.pendingRequest[0]).shortValue()) {
						case 4097:
							openComposeForm(this.pendingRequest, controller, 259);
							break;
						case 4098:
							openComposeForm(this.pendingRequest, controller, 261);
							break;
						case 4099:
							openComposeForm(this.pendingRequest, controller, 262);
							break;
						case 4100:
							openComposeForm(this.pendingRequest, controller, 260);
							break;
						default:
							break;
					}
					return 0;
				}
			}
		}

		this.pendingRequest = request;

		if (cmd == 4108) {
			confirmExit(true, false, false);
			return 0;
		}
		if (cmd == 4112) {
			setOverlayShown(false);
			releaseForCommand(state, cmd, true);
			if (accountList != null) {
				AccountConfig.removeListener(accountList);
			}
			reset();
			if (request.length >= 2 && accountList != null) {
				accountList.setMode(((Short) request[1]).shortValue());
			}
			return 0;
		}
		if (cmd == 4115) {
			pushScreen(MailScreen.createAboutPage(this, true));
			return 0;
		}

		// Every command below this point needs the mail client, so it waits for initialisation.
		waitForInit();

		DraftSyncer a0 = screens.getCurrentEntry();

		if (cmd == 4103) {
			boolean offline = ((Boolean) request[4]).booleanValue();
			String uri = (String) request[1];
			String domain = "";
			int index;
			// An address such as "a@b" is split into a user part "a" and a domain part "@b"; the
			// domain keeps the "@".
			if ((index = uri.indexOf("@")) > -1) {
				domain = uri.substring(index, uri.length());
				uri = uri.substring(0, index);
			}
			AccountConfig.removeListener(accountList);
			if (!checkAccount(true, true, false)) {
				int providerId = ((Integer) request[3]).intValue();
				saveAccount(((Integer) request[7]).intValue(), null, null, uri, domain, (String) request[2], offline,
						null, providerId, true, true, null, null, null,
						AccountConfig.isProviderAutoSignin(providerId));
			}
			releaseForCommand(state, cmd, false);
		} else if (cmd == 4096) {
			if (a0 != null) {
				releaseForCommand(state, cmd, true);
				String tmpUri = (String) request[1];
				if (a0.hasNewMail()) {
					setOverlayShown(true);
				}
				showMessageListPage(a0.getCache(), a0, MailTextUtils.isNullOrEmpty(tmpUri) ? Localizer.getString(255) : tmpUri);
			}
		} else if (cmd == 4129) {
			showTextScreen((String) request[1], -1, false, false, false, true, true, true);
		} else if (cmd == 4121) {
			if (a0 != null) {
				releaseForCommand(state, cmd, true);
				String errDetail = (String) request[1];
				if (a0.hasNewMail()) {
					setOverlayShown(true);
				}
				// showMessageListPage can replace pendingRequest, so the original request is saved and
				// restored around the call.
				Object[] savedRequest = this.pendingRequest;
				showMessageListPage(a0.getCache(), a0, MailTextUtils.isNullOrEmpty(errDetail) ? Localizer.getString(255) : errDetail);
				this.pendingRequest = savedRequest;
			}
		} else if (cmd >= 4097 && cmd <= 4100) {
			releaseForCommand(state, cmd, true);
			if (a0 != null) {
				switch (((Short) request[0]).shortValue()) {
					case 4097:
						openComposeForm(request, a0, 259);
						break;
					case 4098:
						openComposeForm(request, a0, 261);
						break;
					case 4099:
						openComposeForm(request, a0, 262);
						break;
					case 4100:
						openComposeForm(request, a0, 260);
						break;
					default:
						break;
				}
			}
		} else if (cmd == 4101) {
			if (a0 != null) {
				releaseForCommand(state, cmd, true);
				openComposeForm(request, a0, 272);
			}
		} else if (cmd == 4107) {
			DraftSyncer current = screens.getCurrentEntry();
			Object[] sources = (Object[]) request[1];
			Object[] targets = (Object[]) request[2];
			state = 277;
			int index = AccountConfig.getSelectedAccountIndex();
			MailScreen i = new MailScreen(this);
			pushScreen(i.createCodeEntryForm(i, index, current, null, sources, targets));
		} else if (cmd == 4102) {
			try {
				releaseForCommand(state, cmd, true);
				short partIndex = -1;
				if (request.length >= 4) {
					partIndex = ((Short) request[3]).shortValue();
				}
				openMessageView(((Short) request[1]).shortValue(), screens.getCurrentEntry(), partIndex);
			} catch (Throwable e) {
				if (e instanceof OutOfMemoryError) {
					pushScreen(MailScreen.createListPage(1114674, Localizer.getString(109), this, AppController.buildStringRequest("")));
					System.gc();
				}
			}
		} else if (cmd == 4109) {
			openMessageList(screens.getCurrentEntry(), false);
		} else if (cmd == 4105) {
			performAction((short) ((Integer) request[1]).intValue());
		} else if (cmd == 4116) {
			// 4116 restores a saved navigation state: index 1 is state, 2 is previousState, 3 the
			// pending screen, 4 the pending request, 5 the display bridge.
			Object[] pendingScreenInfo = request;
			state = ((Integer) pendingScreenInfo[1]).intValue();
			previousState = ((Integer) pendingScreenInfo[2]).intValue();
			pendingScreen = (ListScreen) pendingScreenInfo[3];
			pendingRequest = (Object[]) pendingScreenInfo[4];
			DisplayManager.show((BaseScreen) pendingScreenInfo[5]);
		} else if (cmd == 4106) {
			performAction((short) STATE_SIGN_IN);
		} else if (cmd == 4118) {
			state = 281;
			accountSetup.openEditForm();
		} else if (cmd == 4119) {
			state = 280;
			wizard.showIncoming();
		} else if (cmd == 4120) {
			MailScreen i = new MailScreen(this);
			i.showFolderPicker(request);
		} else if (cmd == 4127) {
			Object userData = null;
			if (request.length >= 3) {
				userData = request[2];
			}
			boolean canBack = ((Boolean) request[3]).booleanValue();
			saveState();
			String message = canBack ? Localizer.getString(Localizer.TITLE_SECURITY_ON) : Localizer.getString(327);
			SecurityScreen form = new SecurityScreen(this, userData, canBack, message);
			DisplayManager.show(form.screen);
		} else if (cmd == 4128) {
			Object userData = null;
			if (request.length >= 3) {
				userData = request[2];
			}
			boolean syncAll = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 19).compareTo("all") == 0;
			MailScreen i = new MailScreen(this);
			i.showToggleForm(userData, syncAll);
		} else if (cmd == 4130 && request.length >= 4) {
			String domain = (String) request[1];
			String hostname = (String) request[2];
			Object[] addresses = (Object[]) request[3];
			// Waits for a running background thread to finish before starting new work.
			if (isBackgroundAlive()) {
				joinBackground();
			}
			new RecipientPicker().open(hostname, domain, addresses);
		}
		return 0;
	}

	private void releaseForCommand(int s, int cmd, boolean preserveHeap) {
		// Memory is released when leaving idle with any command other than 4112, when 4112 arrives
		// from a non-idle state, or when leaving the provider prompt menu with 4113.
		if ((s == STATE_IDLE || s == 278 && previousState == STATE_IDLE) && cmd != 4112
				|| (s != STATE_IDLE || s == 278 && previousState != STATE_IDLE) && cmd == 4112
				|| s == STATE_MENU && previousState == 273 && cmd == 4113) {
			MailTextUtils.markDirty(preserveHeap);
			System.gc();
		}
		// Both branches clear pendingScreen unless the command is 4111.
		if (s != STATE_MENU && cmd != 4111) {
			pendingScreen = null;
		} else if (cmd != 4111) {
			pendingScreen = null;
		}
		// The loading page's fields are kept while state 278 is active, or when the command is
		// 4110.
		if (s != 278 && cmd != 4110) {
			currentScreen = null;
			statusBar = null;
			pendingText = null;
			pendingTitle = null;
		}
		setListener((AccountListener) null);

		switch (cmd) {
			case 4096:
			case 4121:
				accountSetup = null;
				AccountConfig.removeListener(accountList);
				setListener((AccountListener) null);
				composeForm = null;
				mailView = null;
				if (messageScreen != null) {
					messageScreen.clearItems();
					messageScreen.detachScreenListener();
				}
				messageScreen = null;
				break;
			case 4102:
				if (composeForm != null) {
					composeForm.reset();
				}
				composeForm = null;
				break;
			case 4103:
			case 4113:
				AccountConfig.removeListener(accountList);
				accountList = null;
				break;
			case 4112:
				if (folderView != null) {
					folderView.dispose();
				}
				folderView = null;
				accountSetup = null;
				if (composeForm != null) {
					composeForm.reset();
				}
				composeForm = null;
				mailView = null;
				if (messageScreen != null) {
					messageScreen.clearItems();
					messageScreen.detachScreenListener();
				}
				messageScreen = null;
				dialogScreen = null;
				overlayAlert = null;
				break;
			default:
				break;
		}
		if (AppController.isSuspended()) {
			AppController.instance.clearSuspend();
		}
		System.gc();
	}

	private static final synchronized int addUnreadForAccountId(String folder, int count) {
		int index;
		if ((index = AccountConfig.findAccountIndex(folder)) < 0) {
			return -1;
		}
		int r = updateUnreadCount(index, count);
		return r;
	}

	/**
	 * Providers 2 and 3 store the pushed count itself; other providers add it to the stored unread
	 * count. A count of zero or less resets to 0, so resetUnreadCounts sets every account to 0.
	 */
	private static final synchronized int updateUnreadCount(int index, int count) {
		String[] rec = AccountConfig.getAccountRecord(index);
		int unread = AccountConfig.parseIntOrDefault(rec[11], 0);
		if ((short) Integer.parseInt(rec[0]) != 2 && (short) Integer.parseInt(rec[0]) != 3) {
			AccountConfig.setAccountField(index, 11, Integer.toString(count > 0 ? unread + count : 0), true);
		} else {
			AccountConfig.setAccountField(index, 11, Integer.toString(count > 0 ? count : 0), true);
		}
		AccountConfig.notifyListeners("");
		return index;
	}

	public static final synchronized void resetUnreadCounts() {
		int max = AccountConfig.getAccountCount();
		for (int i = 0; i < max; i++) {
			updateUnreadCount(i, 0);
		}
	}

	public final void showMessage(String message) {
		if (AppController.hasTimedOut()) {
			return;
		}
		if (launchedByPush && MailTextUtils.isNullOrEmpty(message)) {
			launchedByPush = false;
			reset();
			return;
		}
		try {
			if (MailTextUtils.isNullOrEmpty(message)) {
				return;
			}
			String[] result = new String[0];
			// Push text: "OZMAIL ... CI=<account> MC=<count> SE=<sender> SB=<subject>"
			try {
				// Missing tags leave the later fields empty. For "OZMAIL CI=7 MC=3 SE=a SB=b" the
				// fields are {"7", "3", "a", "b"}.
				String[] out = new String[4];
				for (int i = 0; i < out.length; i++) {
					out[i] = "";
				}
				String[] tokens;
				if (MailTextUtils.isNullOrEmpty(message)) {
					tokens = out;
				} else {
					int start = message.indexOf("OZMAIL");
					int ciIndex;
					if ((ciIndex = message.indexOf(" CI=", start + "OZMAIL".length())) > -1) {
						int ciStart = ciIndex + " CI=".length();
						int mcIndex = message.indexOf(" MC=", ciStart);
						if (mcIndex > -1) {
							String accountId;
							out[0] = accountId = message.substring(ciStart, mcIndex);
							int mcStart = mcIndex + " MC=".length();
							int seIndex;
							// Without SE= the rest of the text is taken as the count. Without SB=
							// the account id is kept but the count is left empty, so the message
							// is then ignored.
							if ((seIndex = message.indexOf(" SE=", mcStart)) <= -1) {
								out[1] = message.substring(mcStart, message.length());
								tokens = out;
							} else {
								String count = message.substring(mcStart, seIndex);
								int seStart = seIndex + " SE=".length();
								int sbIndex;
								if ((sbIndex = message.indexOf(" SB=", seStart)) <= -1) {
									out[2] = message.substring(seStart, message.length());
									tokens = out;
								} else {
									String sender = message.substring(seStart, sbIndex);
									String subject = message.substring(sbIndex + " SB=".length(), message.length());
									out[0] = accountId;
									out[1] = count;
									out[2] = sender;
									out[3] = subject;
									tokens = out;
								}
							}
						} else {
							tokens = out;
						}
					} else {
						tokens = out;
					}
				}
				result = tokens;
			} catch (Exception e) {}

			// An account id and a count are both required; otherwise the push is ignored.
			if (result.length != 4 || MailTextUtils.isNullOrEmpty(result[0]) || MailTextUtils.isNullOrEmpty(result[1])) {
				return;
			}
			int count = AccountConfig.parseIntOrDefault(result[1], 0);
			int index = -1;
			if (count > 0) {
				index = addUnreadForAccountId(result[0], count);
			}
			// An unknown account, or a count of zero, shows a retry prompt only during a push
			// start-up; otherwise nothing happens.
			if (index <= -1) {
				if (launchedByPush) {
					retryTarget = result[0];
					AccountConfig.requestProvider(-1, true);
					int oldColor = ListScreen.backgroundColor;
					// A black background with no requested provider is switched to white only
					// while the prompt is built, then restored.
					if (AccountConfig.getRequestedProvider() == -1 && ListScreen.backgroundColor == 0) {
						ListScreen.backgroundColor = 16777215;
					}
					retryCommand = new Command(Localizer.getString(232), 4, 1);
					ListScreen prompt = MailScreen.createActionPage(Localizer.getString(68), retryCommand, null, this, 1114672, false, false, false);
					previousState = state;
					state = STATE_PUSH_PROMPT;
					prompt.syncColors();
					startupPromptShown = pushScreen(prompt);
					ListScreen.backgroundColor = oldColor;
					launchedByPush = false;
				}
				return;
			}

			DraftSyncer parent = null;
			if (screens.getCurrentEntry() != null && screens.getCurrentEntry().accountId.equals(result[0])) {
				parent = screens.getCurrentEntry();
			}
			boolean jobPending = launchedByPush;
			String[] account = AccountConfig.getAccountRecord(index);
			int mailCount = 0;
			String name = "";
			if (account != null) {
				mailCount = AccountConfig.parseIntOrDefault(account[11], 0);
				if (MailTextUtils.isNullOrEmpty(name = account[5])) {
					name = account[9];
				}
			}
			String label = Localizer.getString(141, new String[]{name, ""});
			String unread = mailCount > 0 ? new StringBuffer().append("(").append(mailCount).append(")").toString() : null;
			boolean success = false;
			int provType = Integer.parseInt(AccountConfig.getAccountField(index, 3));
			if (jobPending) {
				AccountConfig.setSelectedAccountIndex(index);
				AccountConfig.requestProvider(provType, false);
				success = showNewMailPrompt((DraftSyncer) null, label, jobPending);
			} else {
				// In the listed states the user is busy, so no prompt is shown; only the sound and
				// the overlay below apply.
				switch (state) {
					case STATE_IDLE:
						if (AccountConfig.hasListener(accountList)) {
							reset();
						}
						break;
					case STATE_SIGN_IN:
					case STATE_EDIT_ACCOUNT:
					case 259:
					case 260:
					case 261:
					case 262:
					case 272:
					case STATE_INIT:
					case 278:
						break;
					case STATE_MENU:
						if (parent != null && pendingScreen == dialogScreen) {
							AccountConfig.setSelectedAccountIndex(index);
							AccountConfig.requestProvider(provType, false);
							success = showNewMailPrompt(parent, label, jobPending);
						}
						break;
					default:
						if (parent != null) {
							success = showNewMailPrompt(parent, label, jobPending);
						}
						break;
				}
			}
			Alert alert = new Alert(null);
			alert.setType(infoType);
			AlertType type = alert.getType();
			type.playSound(display);
			// The overlay icon is shown only for the active account while the user is past the
			// message view; it is skipped if the prompt was already shown.
			if (unread != null && parent != null
					&& screens.getCurrentEntry().getFolderName().compareTo(parent.getFolderName()) == 0
					&& state > STATE_EDIT_ACCOUNT
					&& (state != STATE_MENU || previousState > STATE_EDIT_ACCOUNT)) {
				setOverlayShown(false);
				overlayAlert = FormItem.createCaptionIcon(null, AccountConfig.getIconResourceId(provType), "", 1, 2, true);
				if (!success) {
					setOverlayShown(true);
					DisplayManager.show(DisplayManager.getCurrent());
				}
			}
			launchedByPush = false;
		} catch (Exception e) {}
	}

	public final void openAccount(int index, String menuTitle) {
		AccountConfig.setSelectedAccountIndex(index);
		String[] rec;
		AccountConfig.requestProvider(Integer.parseInt((rec = AccountConfig.getAccountRecord(index))[3]), false);
		int provType;
		if (AccountConfig.isProviderVisible(provType = Integer.parseInt(rec[0]))) {
			ListScreen.setDefaultStyle((short) 2);
			ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName(rec[0], index));
		} else {
			ListScreen.setDefaultStyle((short) 0);
		}
		if (AccountConfig.isProviderAvailable(provType, true)) {
			MailTextUtils.clearCache();
			askToEnableProvider(provType, true, false);
			return;
		}
		Object[] err;
		// isEmpty on a null string is true, so the main menu request is always used here.
		if (MailTextUtils.isNullOrEmpty((String) null)) {
			err = AppController.buildStringRequest("");
		} else {
			err = AppController.buildComplexRequest((short) 4097, null, AppController.buildStringRequest(""), false);
		}
		AppController h = AppController.instance;
		String user = rec[5];
		String password = AccountConfig.decryptPassword(rec);
		int providerId = Integer.parseInt(rec[0]);
		boolean savePassword = rec[7].equals("1");
		int selected = AccountConfig.getSelectedAccountIndex();
		Object[] accounts = AppController.buildCloseRequest();
		// Request layout used by sendRequest 4103: 1 user, 2 password, 3 provider, 4 save flag,
		// 5 error request, 6 account list request, 7 account index, 8 flag.
		Object[] request = new Object[9];
		request[0] = new Short((short) 4103);
		request[1] = user;
		request[2] = password;
		request[3] = new Integer(providerId);
		request[4] = new Boolean(savePassword);
		request[7] = new Integer(selected);
		request[8] = new Boolean(false);
		request[5] = err;
		request[6] = accounts;
		h.sendRequest(request);
	}

	public final void showBaseScreen(BaseScreen c) {
		DisplayManager.show(c);
	}

	public final void onCommand(Command command, Widget evt, ListScreen event) {
		if (command == okCommand) {
			int disabledMask;
			// Sets bit providerToEnable in global mask 5; for example providerToEnable 3 adds 8.
			AccountConfig.setGlobalInt((short) 5, (disabledMask = AccountConfig.getGlobalInt((short) 5)) | 1 << providerToEnable);
			AccountConfig.setAccountFlagBit(providerToEnable, 0, true);
			AccountConfig.commitGlobalConfig();
			if (pendingReturn) {
				restoreAndRefresh(true);
			} else if (signInAfterEnable) {
				checkAccount(false, true, false);
			} else {
				openMessage(providerToEnable, (Object) null);
			}
			selectionScreen = null;
			return;
		}
		if (command == noCommand) {
			if (pendingReturn) {
				restoreAndRefresh(false);
			} else {
				reset();
			}
			selectionScreen = null;
			return;
		}
		if (command == retryCommand) {
			short provId = AccountConfig.getDefaultProvider();
			// Starts a session for the account named in the push text, using the default provider.
			screens.switchNotificationsOff(retryTarget, AccountConfig.getProviderField((int) provId, (short) 1), "1234567890", provId, true, false, "", retryTarget, "");
			return;
		}
		if (command == cancelCommand) {
			if (dialogScreen.getUserData() == null) {
				reset();
			} else {
				if (overlayAlert != null) {
					setOverlayShown(true);
					DisplayManager.show(DisplayManager.getCurrent());
				}
				handleAction(dialogScreen.getUserData());
			}
			// When the cancel leaves the compose level, a folder request is issued to go back to
			// the main menu.
			if (AppController.instance.getLevel() == STATE_MESSAGE_VIEW) {
				AppController.instance.sendRequest(AppController.buildShortRequest((short) 0, AppController.buildStringRequest(null)));
				return;
			}
		} else {
			if (command == yesCommand) {
				if (dialogScreen.getUserData() == null) {
					checkAccount(false, true, false);
					return;
				}
				reloadNewMail(dialogScreen.getUserData());
				return;
			}
			if (state == STATE_MENU) {
				if (urlPrompt != null) {
					if (command == ListScreen.cmdReply) {
						try {
							AppController.platformRequest(pendingUrl);
							uiController.confirmExit(true, false, true);
						} catch (Exception e) {}
					}
					pendingUrl = null;
					urlPrompt = null;
					handleAction(screens.getCurrentEntry());
					return;
				}
				AppController.clearTimeout(false);
				Object result = event.getUserData();
				// The startup prompt's confirm command resets the controller instead of following
				// the item's target.
				if (startupPromptShown && command == ListScreen.cmdReply && event == dialog) {
					startupPromptShown = false;
					reset();
					return;
				}
				startupPromptShown = false;
				if (result == null) {
					handleAction(screens.getCurrentEntry());
					return;
				}
				if (result instanceof ListScreen) {
					pushScreen((ListScreen) result);
					return;
				}
				// Any other target must be a request array; a different type throws
				// ClassCastException.
				Object[] pendingItem = (Object[]) result;
				AppController.instance.sendRequest(pendingItem);
			}
		}
	}

	public final Command[] getCommands(Widget event, ListScreen screen) {
		return new Command[0];
	}

	public final void onSelect(Widget command) {
	}

	public final void openUrl(String messageText, int componentSpec) {
		// Spec 12 sends the text as a 4097 request; any other value asks for confirmation before
		// opening it with platformRequest.
		if (componentSpec == 12) {
			AppController.instance.sendRequest(AppController.buildComplexRequest((short) 4097, messageText, AppController.buildShortRequest((short) 0, AppController.buildStringRequest(null)), false));
			return;
		}
		pendingUrl = messageText;
		urlPrompt = MailScreen.createActionPage(Localizer.getString(11), ListScreen.cmdReply, ListScreen.cmdCancel, this, 1114673, false, false, false);
		pushScreen(urlPrompt);
	}

	public final boolean isActive() {
		return false;
	}

	public final long getIdleTimeout() {
		return 600000L;
	}

	public final void onIdleChanged(boolean ignored) {
		if (ignored) {
			Displayable screen;
			if ((screen = display.getCurrent()) != null) {
				Alert a = new Alert(null);
				a.setType(infoType);
				AlertType type = a.getType();
				type.playSound(display);
				AppController.flashAlertBacklight(true);
				dialog = MailScreen.createTwoCommandPage(Localizer.getString(51), null, ListScreen.cmdReply, null, this, 1114673, false, false, false, false);
				// A pending 4097 request is flagged for replay so the compose form is reused after
				// the alert.
				if (pendingRequest != null && ((Short) pendingRequest[0]).shortValue() == 4097) {
					pendingRequest[4] = new Boolean(true);
				}
				dialog.setUserData(pendingRequest);
				pushScreen(dialog);
				return;
			}
		} else {
			AppController.instance.sendRequest(AppController.buildResetRequest((short) 4108, null));
		}
	}

	public final void touch() {
		System.currentTimeMillis();
	}

	private static boolean clearRecordStores() {
		String[] recordStores = RecordStore.listRecordStores();
		boolean result = true;
		// A store that cannot be deleted is opened and closed once, then deleted again; any
		// failure makes the result false, but the remaining stores are still processed.
		for (int i = 0; i < recordStores.length; i++) {
			try {
				RecordStore.deleteRecordStore(recordStores[i]);
			} catch (RecordStoreException e1) {
				try {
					RecordStore r = RecordStore.openRecordStore(recordStores[i], true);
					r.closeRecordStore();
					RecordStore.deleteRecordStore(recordStores[i]);
				} catch (Exception e) {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	public final void replyWithText(boolean isReply, String message) {
		if (isReply) {
			DraftSyncer accountData;
			Mailbox currentFolder;
			RecordTable rt = (currentFolder = (accountData = screens.getCurrentEntry()).getCache().getCurrent()).getCurrent();
			// Signature mode 0 appends the account signature after a blank line.
			if (AccountConfig.getAccountSyncInterval(accountData.getFolderName()) == 0) {
				message = new StringBuffer().append(message).append("\n\n").append(AccountConfig.getAccountSecret(accountData.getFolderName())).toString();
			}
			String originalBody = currentFolder == null ? "" : currentFolder.label;
			String originalId = rt.getId(rt.currentIndex);
			String originalSubject = ComposeForm.getSubjectText(rt);
			String originalSender = ComposeForm.getPreviewText(rt);
			sendReplyAll(MailTextUtils.isNullOrEmpty(originalSubject) ? new String[0] : new String[]{originalSubject}, new String[0], new String[0],
					originalSender, message, null, originalBody, originalId, "", null, false);
			return;
		}
		boolean useFullRecipientList;
		// Sending happens only after the addresses are inserted and the form validates.
		if ((useFullRecipientList = composeForm.insertAddresses(new String[]{message}, true, false)) && composeForm.confirmSend(false)) {
			composeForm.submit();
		}
	}
}
