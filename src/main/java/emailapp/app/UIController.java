/*
 * Drives the mail client's screens as a state machine. The integer in state records which screen
 * is up, and previousState records where to go back after a menu page (STATE_MENU) or a status
 * page (278). Requests arrive as Object arrays whose element 0 is a Short command code.
 * sendRequest dispatches them: releaseForCommand frees the old screens first, then account setup,
 * message lists, message views, compose forms or prompts are opened. Sign-in, page loads, sending
 * and flag changes go to mailClient, which initMailClient creates under initLock and waitForInit
 * waits for. Push text updates per-account unread counts and may raise a new-mail prompt or an
 * overlay icon. Startup and shutdown hooks wipe or load record stores, run one low-priority
 * RecipientPicker thread, and start a worker that disconnects the sync handler.
 */
package emailapp.app;

import emailapp.boot.AccountListener;
import emailapp.boot.AppController;
import emailapp.boot.SplashCanvas;
import emailapp.compose.AccountSetupScreen;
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

	/**
	 * State codes kept in state and previousState. Other codes appear as bare numbers: 259 to 262
	 * and 272 for compose modes, 273 for the provider terms page, 276 for quick texts, 277 for
	 * code entry, 278 for a status page, 280 for the server wizard and 281 for the advanced setup
	 * page.
	 */
	private static final int STATE_IDLE = 256;
	private static final int STATE_SIGN_IN = 257;
	private static final int STATE_EDIT_ACCOUNT = 258;
	private static final int STATE_MESSAGE_VIEW = 264;
	private static final int STATE_MENU = 265;
	private static final int STATE_MESSAGE_LIST = 268;
	private static final int STATE_PUSH_PROMPT = 270;
	private static final int STATE_INIT = 274;

	/**
	 * Set only by initMailClient. Methods that call it without a check expect that to have run;
	 * sendRequest makes sure of this for its later commands through waitForInit.
	 */
	public emailapp.app.MailScreen mailClient;
	private int state = STATE_IDLE;
	/**
	 * Stays -1 until the first screen change. returnToPreviousScreen and performAction then fall
	 * back to the current state.
	 */
	private int previousState = -1;
	/**
	 * The page shown while in STATE_MENU. sendRequest shows it again when a request comes in while
	 * the controller is busy.
	 */
	private ListScreen pendingScreen;
	private ListScreen currentScreen;
	/**
	 * Text of the current status page. sendRequest redraws the page from it while in state 278 and
	 * busy.
	 */
	private String pendingText;
	private String pendingTitle;
	/**
	 * Progress line of the current status page. showPendingPage carries its frame into a rebuilt
	 * page, and showStatus and refreshStatus update it.
	 */
	private FormItem progressItem;
	private boolean displayRestored;
	/**
	 * Held between saveScreenOnPause and the next runStartup, which shows it again instead of
	 * running the full start sequence.
	 */
	private Displayable savedDisplayable;
	private ListScreen idleWarning;
	private NetworkHandler syncHandler = null;
	private Thread worker = null;
	public boolean launchedByPush = false;
	/**
	 * Points to the most recently constructed controller. onCommand uses it to exit after a URL is
	 * opened.
	 */
	public static UIController uiController;
	private String pendingUrl;
	private ListScreen urlPrompt;
	private static final AlertType infoType = AlertType.INFO;
	private boolean overlayShown = false;
	private ComposeForm composeForm;
	private ListScreen messageScreen;
	private MailScreen mailView;
	private MailListController mailList;
	private ListScreen newMailPrompt;
	/**
	 * Caption icon built by handlePushText for new mail. It is registered as a shared popup only
	 * while overlayShown is true.
	 */
	private FormItem overlayAlert;
	private AccountListener listener;
	private AccountSetupScreen accountSetup;
	private FolderController accountList;
	public AccountWizard wizard;
	private Command cancelCommand;
	private Command yesCommand;
	/**
	 * providerToEnable, signInAfterEnable and pendingReturn are set by askToEnableProvider and
	 * read by onCommand once the provider terms page is answered.
	 */
	private int providerToEnable;
	private boolean signInAfterEnable;
	private Command okCommand;
	private Command noCommand;
	private ListScreen selectionScreen;
	private boolean pendingReturn = false;
	/**
	 * State saved by rememberAndShow. restoreAndRefresh restores it after the terms page.
	 */
	private int returnState;
	private Command retryCommand;
	private String retryTarget;
	private boolean startupPromptShown;
	/**
	 * True only until the first runStartup of this class load, so the splash handoff runs once.
	 */
	private static boolean firstStart = true;
	/**
	 * Guards against a second start of the background thread. It stays true after the thread ends,
	 * so restartBackground and sendRequest clear it before starting again.
	 */
	private static boolean threadRunning = false;
	private static Thread backgroundThread = null;
	private static final Object threadLock = new Object();
	/**
	 * initLock and initialised let waitForInit block until initMailClient has created the mail
	 * client.
	 */
	private final Object initLock = new Object();
	private boolean initialised = false;

	public final int getPreviousState() {
		return previousState;
	}

	/**
	 * Registers itself as AppController.instance and as uiController before any account resources
	 * are loaded, then gives every ListScreen font slot the same default font.
	 */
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

	/**
	 * Shows an exit prompt unless skipPrompt is set, global value 9 equals 1, or the idle time has
	 * run out. In each of those three cases the current entry is exited or paused at once.
	 */
	public final void confirmExit(boolean z, boolean entryOnly, boolean skipPrompt) {
		if (!skipPrompt && AccountConfig.getGlobalInt((short) 9) != 1 && !AppController.hasIdleExpired()) {
			MailScreen prompt = new MailScreen(this);
			prompt.showExitPrompt(mailClient.getCurrentEntry(), true, entryOnly);
			return;
		}
		mailClient.exitOrPause(true, entryOnly);
	}

	public final FormItem getOverlayAlert() {
		return overlayAlert;
	}

	/**
	 * A listener attached while the overlay is showing gets NEWMAIL_ADD_OVERLAY straight away, so
	 * it matches the shown state. Passing null, as sendRequest and releaseForCommand do, detaches
	 * it with no event.
	 */
	public final void setListener(AccountListener accountListener) {
		listener = accountListener;
		if (overlayShown && accountListener != null) {
			listener.onEvent("NEWMAIL_ADD_OVERLAY");
		}
	}

	/**
	 * Keeps the shared popup registration and the listener event in step with overlayShown.
	 * Without a listener, only the popup registration changes.
	 */
	private void setOverlayShown(boolean shown) {
		overlayShown = shown;
		if (shown) {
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

	public final int getScreenState() {
		return state;
	}

	public final int getSavedState() {
		return previousState;
	}

	/**
	 * Only leaves STATE_MENU. Any other state is kept as it is.
	 */
	public final void restoreState() {
		if (state == STATE_MENU) {
			state = previousState;
		}
	}

	/**
	 * previousState is not overwritten from a menu or status page, so a chain of pages still
	 * returns to the last real screen. Example: from STATE_MESSAGE_LIST, pushing page A and then
	 * page B leaves previousState at 268. state becomes STATE_MENU even when showPendingScreen
	 * refused the page; the page stays in pendingScreen for sendRequest to show later. Returns
	 * whether it was shown.
	 */
	public final boolean pushScreen(ListScreen screen) {
		if (state != STATE_MENU && state != 278) {
			previousState = state;
		}
		pendingScreen = screen;
		boolean shown = showPendingScreen();
		state = STATE_MENU;
		return shown;
	}

	// Requests with bit 0x4000 set keep the current screen.
	private boolean showPendingScreen() {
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

	/**
	 * Always passes -1 for the icon, so the page carries the default icon layout and no resource
	 * icon.
	 */
	public final void showMessage(String text, int resourceId, boolean forceNew, boolean useScreen) {
		showTextScreen(text, -1, false, forceNew, false, useScreen, false, true);
	}

	/**
	 * Records previousState the same way as pushScreen. The page is built while the old state is
	 * still set, and only then is state moved to 278. This lets showPendingPage decide whether to
	 * reuse the list or message view. holdReturn locks the progress line afterwards.
	 */
	public final void showTextScreen(
			String screenLabel,
			int messageResourceId,
			boolean holdReturn,
			boolean forceNew,
			boolean fullPage,
			boolean useScreen,
			boolean keepRefresh,
			boolean returnToRoot) {
		if (state != STATE_MENU && state != 278) {
			previousState = state;
		}
		pendingText = screenLabel;
		pendingTitle = null;

		showPendingPage(
				messageResourceId,
				forceNew,
				fullPage,
				keepRefresh,
				true
		);

		if (progressItem != null) {
			progressItem.setProgressLocked(holdReturn);
		}
		state = 278;
	}

	public final void refreshStatus(boolean holdReturn) {
		if (progressItem != null) {
			progressItem.setProgressLocked(holdReturn);
		}
	}

	/**
	 * Puts pendingText on screen as a status page. An open message list or message view is reused
	 * when possible; otherwise a new ListScreen is built. Requests flagged 0x4000 leave the
	 * current screen untouched.
	 */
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

		// When the message list is showing, or a status page covers it, the text goes into the
		// list's own info item instead of a new screen. forceNew skips this reuse.
		if (!forceNew && (state == STATE_MESSAGE_LIST || (state == 278 && previousState == STATE_MESSAGE_LIST)) && mailList != null) {
			currentScreen = mailList.showInfo(pendingText);
			progressItem = mailList.getInfoItem();
			return;
		}

		// The same reuse applies to an open message view, which needs the message screen to draw
		// the loading state on.
		if (!forceNew && (state == STATE_MESSAGE_VIEW || (state == 278 && previousState == STATE_MESSAGE_VIEW)) && mailView != null) {
			currentScreen = mailView.showLoadingStatus(pendingText, messageScreen);
			progressItem = mailView.getProgressItem();
			return;
		}

		// entry is null before the mail client exists, and a null entry counts as online for the
		// compact choice below.
		DraftSyncer entry = mailClient == null ? null : mailClient.getCurrentEntry();
		boolean compact;
		// A compact page (compact) is used only when a full page was not asked for and the account is
		// online; during a sync it is kept only when the message view is the current state.
		if (!fullPage && (entry == null || !entry.offline)) {
			if (emailapp.app.MailScreen.isRequestActive()) {
				compact = state == STATE_EDIT_ACCOUNT;
			} else {
				compact = true;
			}
		} else {
			compact = false;
		}

		// The compact flag is fixed at construction. Example: during an active request in
		// STATE_EDIT_ACCOUNT, compact is true and the page gets only the small icon and the
		// progress line.
		currentScreen = new ListScreen(this, compact);
		currentScreen.setFullScreen(true);
		currentScreen.syncColors();
		currentScreen.setFallbackFocus(false);

		// A full page gets a header and a top icon. messageResourceId is added only on a full page
		// and only when it is not -1.
		if (!compact) {
			currentScreen.addHeader();
			currentScreen.addItem(FormItem.createIconItem(currentScreen, 1115136, "", false));
		}

		if (compact) {
			if (!MailTextUtils.isNullOrEmpty(null)) {
				currentScreen.addItem(FormItem.createVerticalSpace(currentScreen, 4, false));
				currentScreen.setFullScreen(false);
				LinkField link = (LinkField) FormItem.createLink(currentScreen, null, false, false);
				link.selectable = false;
				link.setCentered((short) 3);
				currentScreen.addItem(link);
				currentScreen.addItem(FormItem.createVerticalSpace(currentScreen, 4, false));
			}
			currentScreen.addItem(FormItem.createIconItem(currentScreen, 1049344, "", true));
		} else if (messageResourceId != -1) {
			currentScreen.addItem(FormItem.createIconItem(currentScreen, messageResourceId, "", true));
		}
		// The old progress item's frame is copied into the new one, so progress continues across a
		// rebuilt page. It starts at 0 when there was no earlier item.
		short frame = 0;
		if (progressItem != null) {
			frame = progressItem.getProgress();
			currentScreen.removeItem(progressItem);
		}
		progressItem = FormItem.createProgress(currentScreen, frame, pendingText);
		currentScreen.addItem(progressItem);
		DisplayManager.show(currentScreen);
	}

	public final void saveState() {
		previousState = state;
	}

	/**
	 * -1 means "the screen under whatever is showing": the current state, or previousState when a
	 * menu or status page is on top.
	 */
	public final void performAction(short targetState) {
		if (targetState == -1) {
			if (state != STATE_MENU && state != 278) {
				targetState = (short) state;
			} else {
				targetState = (short) previousState;
			}
		}
		dispatchAction(targetState, mailClient.getCurrentEntry());
	}

	public final void enterMenuState(short s) {
		state = STATE_MENU;
	}

	public final void setPendingTarget(int previous) {
		previousState = previous;
	}

	public final void returnToPreviousScreen(Object accountData) {
		dispatchAction(previousState == -1 ? state : previousState, (DraftSyncer) accountData);
	}

	/**
	 * Reopens the screen that belongs to a state code, reusing the held screen objects where they
	 * exist and falling back to reset. Unknown codes do nothing.
	 */
	private void dispatchAction(int target, DraftSyncer entry) {
		switch (target) {
			case STATE_IDLE:
				reset();
				return;
			case STATE_SIGN_IN:
				if (accountSetup != null) {
					state = STATE_SIGN_IN;
					accountSetup.show();
					break;
				}
				// The setup screen is rebuilt with auto sign-in skipped. checkAccount returns
				// false only when no account record exists, or when sign-in is already showing and
				// nothing is busy; then a blank form for the default provider is opened.
				if (!checkAccount(true, true, true)) {
					openAccountForm(AccountConfig.getDefaultProvider(), null);
				}
				return;
			case STATE_EDIT_ACCOUNT:
				showAccountForm();
				return;
			// Each compose state shows the open compose form again with no new addresses;
			// insertIntoComposeField sets state again from the form's mode.
			case 259:
			case 260:
			case 261:
			case 262:
			case 272:
				insertIntoComposeField(null, false);
				return;
			case STATE_MESSAGE_VIEW:
				if (messageScreen != null && mailView != null) {
					state = STATE_MESSAGE_VIEW;
					// While the view still has a progress item (the message is loading), the
					// message list is requested again instead of showing the half-built view.
					if (mailView.hasProgressItem()) {
						AppController.instance.sendRequest(AppController.buildMessageListRequest(""));
						break;
					}
					DisplayManager.show(messageScreen);
				}
				return;
			case STATE_MESSAGE_LIST:
				// The list can only be rebuilt from a cached message list. Without an entry or
				// cache, the app returns to idle.
				if (entry != null && entry.getCache() != null) {
					AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(255)));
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
				// Builds the setup screen from the selected account record: [0] provider type, [5]
				// user, [8], [17] domain, [7] "1" when the password is saved, and [19] compared
				// with "all".
				int index = AccountConfig.getSelectedAccountIndex();
				String[] record = AccountConfig.getAccountRecord(index);
				int type = Integer.parseInt(record[0]);
				boolean auth = "all".equals(record[19]);

				accountSetup = new AccountSetupScreen(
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
				showQuickTexts();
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

	public final void setScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * Drops every screen and view this controller holds and returns to STATE_IDLE; a new
	 * FolderController is always created, since accountList is null by this point.
	 */
	private void reset() {
		if (mailClient != null) {
			// The current entry is stopped before the screens are dropped, so nothing keeps
			// drawing into them.
			mailClient.stopCurrentEntry();
		}
		accountSetup = null;
		mailView = null;
		if (messageScreen != null) {
			// The message screen's items and listener are detached before the reference is
			// dropped.
			messageScreen.unlinkItems();
			messageScreen.detachScreenListener();
		}
		messageScreen = null;
		mailList = null;
		newMailPrompt = null;
		pendingScreen = null;
		currentScreen = null;
		progressItem = null;
		pendingText = null;
		pendingTitle = null;
		setListener(null);
		composeForm = null;
		if (wizard != null) {
			wizard = null;
		}
		idleWarning = null;
		// A suspended controller is resumed so the idle screen can take input.
		if (AppController.isSuspended()) {
			AppController.instance.resume();
		}
		if (accountList != null) {
			AccountConfig.removeListener(accountList);
			accountList = null;
		}
		// Display state is cleared and a collection requested before state returns to STATE_IDLE
		// and the folder list is built.
		DisplayManager.reset();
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

	/**
	 * Builds a Yes/No page for new mail, keeps accountData as its user data and pushes it. Returns
	 * whether it was shown. onCommand reads the user data: null means the app was launched by
	 * push, so Yes signs in and No resets; otherwise Yes reloads the new mail.
	 */
	private boolean showNewMailPrompt(DraftSyncer accountData, String message, boolean pushLaunch) {
		cancelCommand = new Command(Localizer.getString(Localizer.LABEL_NO), Command.SCREEN, 1);
		yesCommand = new Command(Localizer.getString(Localizer.LABEL_YES), Command.SCREEN, 1);
		newMailPrompt = MailScreen.createActionPage(message, yesCommand, cancelCommand, this, 1049600, false, true, false);
		if (pushLaunch) {
			// For a push launch the state is set to STATE_IDLE first, so pushScreen records idle
			// as the screen to return to.
			state = STATE_IDLE;
		}
		newMailPrompt.syncColors();
		newMailPrompt.setUserData(accountData);
		// Give the display up to five seconds to come up before showing the prompt.
		if (!enabled) {
			int i = 0;
			try {
				// Polls every 50 ms, at most 100 times, and leaves as soon as the display is
				// enabled.
				for (; i < 5000 && !enabled; i += 50) {
					Thread.sleep(50L);
				}
			} catch (Exception e) {}
		}
		return pushScreen(newMailPrompt);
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
	 * Returns true when it started a sign-in or showed the setup screen, and false when no account
	 * is selected or sign-in is already showing with nothing busy. The record supplies [7] "1" for
	 * a saved password, [35] "1" for automatic sign-in, and bit 2 of [14] for background start.
	 * freeMemory only adds a collection request.
	 */
	private boolean checkAccount(boolean freeMemory, boolean loadMessages, boolean skipAutoSignIn) {
		int index = AccountConfig.getSelectedAccountIndex();
		String[] record = AccountConfig.getAccountRecord(index);
		if (record == null) {
			return false;
		}
		int type = Integer.parseInt(record[0]);
		boolean passwordProvider = "1".equals(AccountConfig.getProviderField(type, (short) 7));
		boolean accountLocked = AccountConfig.isAccountLocked(index);
		boolean passwordSaved = record[7].equals("1");
		boolean isAutomatic = record[35].equals("1");
		boolean passwordEmpty = MailTextUtils.isNullOrEmpty(AccountConfig.decryptPassword(record));
		boolean startedAsBackground = (AccountConfig.parseIntOrDefault(record[14], 0) & 2) != 0;

		// Automatic sign-in needs a saved and enabled account plus either a stored password (for
		// providers with field 7 set to "1") or a provider lock (for others); it is skipped when
		// skipAutoSignIn is true.
		if (!skipAutoSignIn && ((passwordSaved && passwordProvider && !passwordEmpty) || (passwordSaved && !passwordProvider && accountLocked)) && isAutomatic) {
			// A background-start account does not sign in directly. Account field 1 is cleared and
			// a code-entry request is sent that wraps the pending request and a sign-in request.
			if (startedAsBackground) {
				AccountConfig.setAccountField(index, 1, "", true);
				AppController.instance.sendRequest(AppController.buildCodeEntryRequest(pendingRequest, AppController.buildSignInRequest()));
				if (freeMemory) {
					System.gc();
				}
				return true;
			}
			mailClient.signIn(index, AccountConfig.decryptPassword(record), Localizer.getString(Localizer.MSG_SIGNING_IN), false, null);
			return true;
		}
		// The sign-in screen is already up and idle, so nothing is rebuilt. The false result lets
		// dispatchAction open the account form instead.
		if (state == STATE_SIGN_IN && !isBusy()) {
			if (freeMemory) {
				System.gc();
			}
			return false;
		}
		boolean excluded = "all".equals(record[19]);
		// Any other case shows a setup screen filled from the stored record and moves to
		// STATE_SIGN_IN.
		accountSetup = new AccountSetupScreen(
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
		if (freeMemory) {
			System.gc();
		}
		return true;
	}

	public final void openAccountForm(int providerId, Object extra) {
		// Uses the pseudo command 4113 so releaseForCommand frees the folder cache listener before a new
		// setup screen is built.
		releaseForCommand(state, 4113, true);
		state = STATE_EDIT_ACCOUNT;

		int index = AccountConfig.getSelectedAccountIndex();
		String[] record = AccountConfig.getAccountRecord(index);

		// With a selected account, the setup screen is filled from its stored record; without one,
		// an empty form for provider providerId is built below.
		if (record != null) {
			int type = Integer.parseInt(record[0]);
			boolean excluded = "all".equals(record[19]);
			AccountConfig.requestProvider(Integer.parseInt(record[3]), false);
			accountSetup = new AccountSetupScreen(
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
		// The new-account path clears the busy flag before the empty form is built.
		mailClient.setBusy(false);

		boolean auth = false;
		boolean enabledAll = "all".equals(AccountConfig.getOffValue());
		if (providerId > -1) {
			auth = AccountConfig.isProviderExcluded(providerId);
		}
		// smtp starts true and is turned off when provider field 8 parses to 1 or 28. Example:
		// field 8 "28" gives false. A field that is not numeric throws NumberFormatException from
		// parseInt.
		boolean smtp = true;
		if (Integer.parseInt(AccountConfig.getProviderField(providerId, (short) 8)) == 1) {
			smtp = false;
		}
		if (Integer.parseInt(AccountConfig.getProviderField(providerId, (short) 8)) == 28) {
			smtp = false;
		}

		// With both hints empty, the domain shown comes from getDomainSuffix for the provider.
		String username = "";
		String serverHint = "";
		accountSetup = new AccountSetupScreen(
				providerId,
				AccountConfig.createProviderIcon((short) providerId, DisplayManager.getCanvasWidth()),
				username,
				"",
				"",
				serverHint.length() > 0 ? serverHint : AccountConfig.getDomainSuffix(providerId),
				smtp,
				false, false, true, -1,
				null, null, this,
				auth, enabledAll
		);
		accountSetup.show();
	}

	/**
	 * Shows the held setup screen when there is one; otherwise builds a fresh form for the
	 * selected account through openAccountForm.
	 */
	public final void showAccountForm() {
		if (accountSetup != null) {
			state = STATE_EDIT_ACCOUNT;
			accountSetup.show();
			return;
		}
		openAccountForm(-1, null);
	}

	public final void setMailList(MailListController list) {
		mailList = list;
	}

	/**
	 * Does nothing when no compose form is open. contacts may be null, as when dispatchAction only
	 * wants the form shown again.
	 */
	public final void insertIntoComposeField(String[] contacts, boolean isQuickText) {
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
			// The form is shown again only when the addresses were accepted; setNextStep shows it, once
			// (a second show while the host's switch is queued leaves the form hidden).
			if (composeForm.insertAddresses(contacts, isQuickText, true)) {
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
				if (state == STATE_MESSAGE_LIST && mailList != null) {
					mailList.onMessageUpdated(folder);
					return;
				}
			} else {
				state = STATE_MESSAGE_LIST;
				if (mailList != null) {
					mailList.dispose();
				}
				mailList = new MailListController(accountData, this);
				// The new list starts at the table's size and current row, so the cursor stays
				// where it was. Nothing happens when the entry has no draft mailbox.
				mailList.onFolderChanged(folder, folder.getCurrent().getSize(), folder.getCurrent().currentIndex);
				mailList.showForm();
			}
		}
	}

	/**
	 * When the cached list has changed, its entry is updated from the draft mailbox and true is
	 * returned. Otherwise the cache is rebound to the mailbox and a list redraw is requested,
	 * returning false. Without a cache, only false is returned.
	 */
	public final synchronized boolean refreshMessageList(Object accountData) {
		MessageList ml;
		if ((ml = ((DraftSyncer) accountData).getCache()) != null && ml.changed) {
			ml.updateEntry(((DraftSyncer) accountData).getDraftMailbox());
			return true;
		}
		Mailbox folder;
		if ((folder = ((DraftSyncer) accountData).getDraftMailbox()) != null && ml != null) {
			ml.setMailbox(folder);
			AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
		}
		return false;
	}

	/**
	 * Only the compose types 259 to 262 and 272 are handled; any other type leaves the state and
	 * the form alone.
	 */
	private void openComposeForm(Object[] data, Object accountData, int type) {
		if (type >= 259 && type <= 262 || type == 272) {
			int attachType = 0;
			// attachType mirrors insertComposeAddresses: 261 gives 1, 262 gives 2, 260 gives 3, 272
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
			DraftSyncer entry;
			Mailbox folder;
			// A current entry and a current folder and table are needed. Without them, state is
			// not changed and no form is opened.
			if ((entry = mailClient.getCurrentEntry()) != null && (folder = entry.getCache().getCurrent()) != null) {
				RecordTable rt = folder.getCurrent();
				if (rt != null) {
					// The current row's id is passed to the form for every type except 259, so
					// only 259 starts without a source message.
					String messageId = rt.getId(rt.currentIndex);
					state = type;
					boolean dirty = false;
					String field;
					if (!MailTextUtils.isNullOrEmpty(field = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 0))) {
						Integer.parseInt(field);
						if (entry.getCache().findByType((short) 3) == null) {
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
						// Title choice: 261 and 262 get string 158, 260 gets string 136, and 259
						// and 272 get an empty title.
						composeForm = new ComposeForm(data, folder, type != 259 ? messageId : null, (short) attachType,
								type != 261 && type != 262 ? type == 260 ? name : "" : title, accountData, this, dirty);
					}
					// Runs on both a new and a reused form, so a replayed request moves the
					// existing form on one step.
					composeForm.runNextStep();
				}
			}
		}
	}

	/**
	 * An empty or null error is replaced by string 255 before the page is drawn.
	 */
	public final void showMessageList(Object accountData, String error) {
		showMessageListPage(((DraftSyncer) accountData).getCache(), accountData, MailTextUtils.isNullOrEmpty(error) ? Localizer.getString(255) : error);
	}

	/**
	 * Redraws the current folder as a message list. Without a list, folder or table it returns
	 * silently, and state is left unchanged.
	 */
	private void showMessageListPage(MessageList mlist, Object accountData, String error) {
		if (mlist == null) {
			return;
		}
		Mailbox folder;
		if ((folder = mlist.getCurrent()) == null) {
			return;
		}
		// A folder that is not loaded and has flags -23 is opened in full through openMessageList,
		// without reuse.
		if (!folder.loaded && folder.flags == -23) {
			openMessageList(accountData, false);
			return;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) == null) {
			return;
		}
		state = STATE_MESSAGE_LIST;
		// A folder not yet opened reuses the existing list controller to confirm and show itself.
		if (!folder.opened) {
			mailList.confirmDelete(mlist);
			mailList.showForm();
			return;
		}
		// The old controller is kept until the new one is set up and only then disposed, on both
		// the loading path and the normal path.
		releaseForCommand(state, STATE_MESSAGE_LIST, false);
		MailListController old = mailList;
		mailList = new MailListController(accountData, this);
		mailList.showFolder(folder);
		// A table that is not ready gets one load attempt, counted in openAttempts. State 201
		// pages to older mail: the target is the last id of the previous table. State 202 pages to
		// newer mail: the target is the first id of the next table. In any other state the target
		// stays empty, and the neighbour is next, or previous when there is no next.
		if (!rt.isReady()) {
			if (rt.openAttempts < 1) {
				rt.openAttempts++;
				String targetId = "";
				String targetValue = "";
				boolean toOlderPage = rt.getState() == 201;
				boolean toNewerPage = rt.getState() == 202;
				RecordTable neighbour = toOlderPage ? rt.previous : !toNewerPage && rt.next == null ? rt.previous : rt.next;
				boolean paging = toOlderPage || toNewerPage;
				if (paging && neighbour != null) {
					rt.targetId = targetId = toOlderPage ? neighbour.getId(neighbour.getSize() - 1) : neighbour.getId(0);
					rt.targetValue = targetValue = neighbour.getValueFor(targetId);
					rt.targetNewer = toNewerPage;
					rt.setCurrentIndex(0);
				}
				if (neighbour == null && rt.getState() != 203) {
					folder.addFolder(rt);
				}
				// Account field 11 holds the unread count (see updateUnreadCount). It is reset to
				// "0" when the first list entry is shown without paging.
				if (mlist.getCurrentIndex() == 0 && !paging) {
					AccountConfig.setAccountField(AccountConfig.getSelectedAccountIndex(), 11, "0", true);
				}
				// A normal load uses the target saved on the table and its direction. A paging
				// load uses the newly found target and loads older mail for state 201 and newer
				// mail for 202.
				if (rt.getState() != 202 && rt.getState() != 201) {
					mailClient.loadPage(!rt.targetNewer, 0, folder, folder.folderName, rt.targetId, rt.targetValue, error);
				} else {
					mailClient.loadPage(paging ? toOlderPage : true, 0, folder, folder.folderName, targetId, targetValue, error);
				}
				if (old != null) {
					old.dispose();
				}
				return;
			}
		}
		// An empty table hands over to its previous neighbour (direction false) or, failing that,
		// its next one (direction true), and is marked dirty.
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
		if (mailList == null) {
			mailList = new MailListController(accountData, this);
		}
		mailList.onFolderChanged(folder, folder.getCurrent().getSize(), folder.getCurrent().currentIndex);
		mailList.showForm();
		if (old != null) {
			old.dispose();
		}
	}

	/**
	 * A new MailScreen helper is made for each call and not kept.
	 */
	public final void showQuickTexts() {
		MailScreen pages = new MailScreen(this);
		pages.showQuickTexts();
	}

	public final void requestQuickTextPicker(Object[] items) {
		sendRequest(AppController.buildQuickTextPickerRequest(items));
	}

	/**
	 * pageStep is the paging direction within a long message: 1 fetches the next part, -1 the
	 * previous one, and anything else opens the message as it is.
	 */
	private void openMessageView(short pageStep, Object accountData, short headerLayout) {
		// The entry, list, folder and table must all exist; otherwise it returns without changing
		// state.
		DraftSyncer entry = mailClient.getCurrentEntry();
		MessageList list = null;
		if (entry != null) {
			list = entry.getCache();
		}
		if (list == null) {
			return;
		}
		Mailbox folder;
		if ((folder = list.getCurrent()) == null) {
			return;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) == null) {
			return;
		}
		// A table that is not ready is reloaded through a request, and the view is not opened.
		if (!rt.isReady()) {
			AppController.instance.sendRequest(AppController.buildMessageListReloadRequest(null));
			return;
		}
		String messageId = rt.getId(rt.currentIndex);
		MessageMeta meta = rt.getEntry(messageId);
		boolean loading = false;

		// With no metadata yet, the message is fetched from offset 0 with limit 1536. A false
		// result means the fetch is still running (loading). A true result means the metadata can
		// be read again at once.
		if (meta == null) {
			if (!mailClient.fetchMessage(0, 1536, folder, folder.folderName, messageId, rt.getValueFor(messageId), null, true)) {
				loading = true;
			} else {
				meta = rt.getEntry(messageId);
			}
		} else if (pageStep == 1) {
			meta.direction = 1;
			// The next part starts at offset index start + count. Example: start 2 and count 3
			// read partOffsets[5].
			mailClient.fetchMessage(meta.partOffsets[meta.count - 1 + meta.start + 1], 1536, folder, folder.folderName, messageId, rt.getValueFor(messageId), null, false);
			loading = true;
		} else if (pageStep == -1) {
			int navCount = meta.partOffsets.length;
			meta.direction = -1;
			// The previous part starts at partOffsets[start - 1] when there are more than two
			// offsets; otherwise at 0.
			mailClient.fetchMessage(navCount > 2 ? meta.partOffsets[meta.start - 1] : 0, 1536, folder, folder.folderName, messageId, rt.getValueFor(messageId), null, false);
			loading = true;
		}

		// The message is queued as read on the entry only once it is fully present and still
		// unread.
		if (meta != null && !loading && !meta.read) {
			Vector markIds = new Vector(1);
			markIds.addElement(messageId);
			entry.queueMailbox(folder, markIds);
		}

		// A row in item state 0 is marked read locally and on the server, without the confirmation
		// list.
		boolean shouldFetch = rt.itemStates[rt.indexOf(messageId)] == 0;
		if (shouldFetch && !loading) {
			markMessage(folder, messageId, true, false, true);
		}
		// Item state 2 becomes 3 once the message has been viewed; markCurrentUnread and markCurrentRead
		// turn 3 back to 2.
		if (rt.itemStates[rt.indexOf(messageId)] == 2) {
			rt.itemStates[rt.indexOf(messageId)] = 3;
		}

		state = STATE_MESSAGE_VIEW;
		String subject = rt.getSubjectFor(messageId);
		String dateText = AccountConfig.localizeDateNames(rt.getDateFor(messageId));
		boolean canStay;
		// canStay is true only when a view is open for this same message id.
		if (canStay = messageScreen != null && mailView != null) {
			canStay = mailView.getMessageKey().equals(messageId);
		}
		// The view is rebuilt when it shows another message, is still loading, or never finished
		// loading.
		if (!canStay || mailView.hasProgressItem() || !mailView.isLoaded()) {
			int recipientCount = 0;
			int row = rt.indexOf(messageId);
			if (rt.toAddresses[row] != null) {
				recipientCount = 0 + rt.toAddresses[row].size();
			}
			if (rt.ccAddresses[row] != null) {
				recipientCount += rt.ccAddresses[row].size();
			}
			short layout;
			// A message with more than one To or Cc recipient keeps the header layout that was last
			// viewed.
			if (mailView != null && recipientCount > 1) {
				layout = mailView.layoutKind;
			} else if (headerLayout >= 0) {
				layout = headerLayout;
			} else {
				layout = 0;
			}
			// The old view and screen are dropped and the display cleared before the collection
			// request, so the old view can be collected before the new one is built.
			mailView = null;
			messageScreen = null;
			DisplayManager.clearCurrent();
			System.gc();
			mailView = new MailScreen(this);
			mailView.layoutKind = layout;
			messageScreen = mailView.buildMessageView(messageId, subject, dateText, accountData, loading, rt);
			System.gc();
		}

		String readMessage = Localizer.getString(257);
		// While loading, a status page covers the view; the body is filled in on a later pass.
		if (loading) {
			showTextScreen(readMessage, -1, false, false, false, true, false, true);
			return;
		}
		if (canStay && mailView.isLoaded()) {
			DisplayManager.show(messageScreen);
			messageScreen.repaint();
			return;
		}
		int lastPage = meta.size;
		int selectedAccount = AccountConfig.getSelectedAccountIndex();
		int providerType = 0;
		String typeField;
		if (!MailTextUtils.isNullOrEmpty(typeField = AccountConfig.getAccountField(selectedAccount, 0))) {
			providerType = Integer.parseInt(typeField);
		}
		// First-part flag: start is 0. Last-part flag: start + count - 1 equals total - 1.
		// Example: start 3, count 2 and total 5 give 4 == 4, so the last part is showing.
		messageScreen = mailView.fillMessageBody(meta.start == 0, meta.direction, meta.parts,
				meta.count - 1 + meta.start == meta.total - 1, lastPage,
				providerType, folder.flags, messageScreen);
		DisplayManager.show(messageScreen);
	}

	/**
	 * Returns null when there is no draft mailbox or table. The status text is string 2, or string
	 * 5 in state 272, and is shown only when neither sendPlain nor sendEncrypted is set. A stored
	 * draft reuses the current row's id; a new one passes "".
	 */
	public final String saveDraftMessage(String[] to, String subject, String body, String[] ia, String[] cc, String[] bcc, Object accountData, boolean isStored, int type, String[] summary, String[] originalTo, String[] originalCc, boolean sendPlain, boolean sendEncrypted) {
		String result = null;
		Mailbox folder = ((DraftSyncer) accountData).getDraftMailbox();
		String message = Localizer.getString(2);
		if (this.state == 272) {
			message = Localizer.getString(5);
		}
		if (folder == null) {
			return null;
		}
		RecordTable rt;
		if ((rt = folder.getCurrent()) != null) {
			if (!sendPlain && !sendEncrypted) {
				showMessage(message, -1, false, false);
			}
			String draftId = isStored ? rt.getId(rt.currentIndex) : "";
			result = this.mailClient.appendMessage(draftId, to, subject, body, cc, bcc, type, summary, originalTo, originalCc, sendPlain, sendEncrypted);
		}
		return result;
	}

	public final void switchAccountNotificationsOff(String accountId, String url, String deviceId, int type, boolean locked, String address, String field13, String user) {
		// Passes false as the fifth argument; the unlock path in saveAccount passes true there.
		mailClient.switchNotificationsOff(accountId, url, deviceId, type, false, locked, address, field13, user);
	}

	public final void confirmAccountNotificationsOff(String accountId, String url, String deviceId, int type, boolean locked, String address, String field13, String user) {
		mailClient.confirmNotificationsOff(accountId, url, deviceId, type, locked, address, user);
	}

	public final void setAccountNotifications(boolean all, String sendReceiveMode) {
		// Shows string 263 when all is set and 262 otherwise, before the mode is sent to the mail
		// client.
		showMessage(Localizer.getString(all ? 263 : 262), -1, false, false);
		mailClient.setNotificationMode(all);
	}

	/**
	 * Returns a new array one slot longer that ends with the selected account's field 20, trimmed.
	 * Example: {"a", "b"} gives {"a", "b", own}, and null gives {own}.
	 */
	private static String[] appendOwnAddress(String[] addresses) {
		int size = (addresses == null) ? 1 : addresses.length + 1;
		String[] array = new String[size];
		if (size > 1) {
			System.arraycopy(addresses, 0, array, 0, addresses.length);
		}
		array[array.length - 1] = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 20).trim();
		return array;
	}

	/**
	 * Each send method shows the sending page first, then sets draftId as the mail client's
	 * reference before it hands over the message. With sendCopy, the account's own address is
	 * added to bcc.
	 */
	public final void sendMessage(String[] to, String subject, String body, String[] attachments, String[] cc, String[] bcc, String draftId, boolean sendCopy) {
		showSendingStatus();
		mailClient.setReference(draftId);
		mailClient.sendMessage(to, subject, body, cc, sendCopy ? appendOwnAddress(bcc) : bcc);
	}

	public final void forwardMessage(String[] to, String[] cc, String[] bcc, String subject, String body, String folderId, String messageId, String[] attachments, String draftId, String relatedId, boolean sendCopy) {
		showSendingStatus();
		mailClient.setReference(draftId);
		mailClient.forwardMessage(to, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId);
	}

	public final void sendReplyToSender(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachments, String folderId, String messageId, String draftId, String relatedId, boolean sendCopy) {
		showSendingStatus();
		mailClient.setReference(draftId);
		mailClient.sendReplyToSender(to, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId);
	}

	public final void sendReplyToAll(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachments, String folderId, String messageId, String draftId, String relatedId, boolean sendCopy) {
		showSendingStatus();
		mailClient.setReference(draftId);
		mailClient.sendReplyToAll(to, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId);
	}

	private void showSendingStatus() {
		showTextScreen(Localizer.getString(Localizer.MSG_SENDING), -1, false, false, false, false, false, true);
	}

	/**
	 * Moves the selected rows, or the current row when nothing is selected. The selection is
	 * cleared before the move, and the move starts only when the id and value arrays have equal
	 * length.
	 */
	public final void moveMessagesTo(Mailbox mailbox) {
		DraftSyncer entry;
		Mailbox folder;
		RecordTable rtable;
		if ((entry = mailClient.getCurrentEntry()) != null && (folder = entry.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			int index = rtable.currentIndex;
			String[] ids;
			String[] values;
			if ((ids = rtable.getSelectedIds()) == null) {
				ids = new String[]{rtable.getId(index)};
				values = new String[]{rtable.getValue(index)};
			} else {
				values = rtable.getSelectedValues();
			}
			rtable.clearSelection();
			if (ids.length == values.length) {
				showMessage(Localizer.getString(258), -1, false, false);
				mailClient.moveMessages(folder.label, folder.folderName, mailbox.label, mailbox.folderName, ids, values);
			}
		}
	}

	/**
	 * limit is the shorter of the two arrays. When it equals the table size, the whole page is
	 * going, so a status page is shown and the mail client is told. Example: 3 rows selected in a
	 * table of 3 counts as a whole page. Otherwise the list is redrawn through a request.
	 */
	public final void deleteSelectedMessages(boolean currentOnly, boolean forceNew) {
		DraftSyncer entry;
		Mailbox folder;
		RecordTable rtable;
		if ((entry = mailClient.getCurrentEntry()) != null && (folder = entry.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			int index = rtable.currentIndex;
			String[] ids = rtable.getSelectedIds();
			String[] values;
			// currentOnly forces deleting just the current row even when a selection exists.
			if (!currentOnly && ids != null) {
				values = rtable.getSelectedValues();
			} else {
				ids = new String[]{rtable.getId(index)};
				values = new String[]{rtable.getValue(index)};
			}
			int limit = values.length < ids.length ? values.length : ids.length;
			boolean wholePage;
			if (wholePage = limit == rtable.getSize()) {
				showMessage(Localizer.getString(256), -1, forceNew, false);
			}
			mailClient.deleteMessages(folder, ids, folder.folderName, values, rtable, wholePage);
			if (rtable.hasSelection) {
				rtable.hasSelection = false;
			}
			// When a whole page is deleted, the new-mail overlay is removed if one exists.
			if (wholePage) {
				if (overlayAlert != null) {
					setOverlayShown(false);
					return;
				}
			} else {
				sendRequest(AppController.buildMessageListRequest(null));
			}
		}
	}

	/**
	 * An explicit selection id takes priority over the table's selection, which in turn takes
	 * priority over the current row's uid. batchMode shows string 250 for several ids or 249 for
	 * one, and queues mode 1 instead of 17.
	 */
	public final void deleteLocalMessages(Object accountData, String selection, boolean batchMode) {
		Mailbox folder;
		if ((folder = ((DraftSyncer) accountData).getDraftMailbox()) == null) {
			return;
		}
		RecordTable rtable;
		if ((rtable = folder.getCurrent()) != null) {
			String[] selected = rtable.getSelectedIds();
			if (!MailTextUtils.isNullOrEmpty(selection)) {
				selected = new String[]{selection};
			} else if (selected == null) {
				String[] single = new String[1];
				single[0] = rtable.uids[rtable.currentIndex];
				selected = single;
			}
			if (selected != null && selected.length > 0) {
				int mode = 17;
				if (batchMode) {
					showMessage(Localizer.getString(selected.length > 1 ? 250 : 249), -1, false, false);
					mode = 1;
				}
				((DraftSyncer) accountData).enqueueCommand(mode, selected);
			}
		}
	}

	/**
	 * A row in state 3 only has its state lowered and the list redrawn with the notice; nothing is
	 * sent to the server. Any other row goes through markMessage with the confirmation list.
	 */
	public final void markCurrentUnread() {
		DraftSyncer entry;
		Mailbox folder;
		RecordTable rtable;
		if ((entry = mailClient.getCurrentEntry()) != null && (folder = entry.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			String messageId = rtable.getId(rtable.currentIndex);
			if (rtable.itemStates[rtable.indexOf(messageId)] == 3) {
				rtable.itemStates[rtable.indexOf(messageId)] = 2;
				showMessageList(entry, Localizer.getString(Localizer.MSG_MARKED_UNREAD));
				return;
			}
			markMessage(folder, messageId, false, true, false);
		}
	}

	public final void markCurrentRead() {
		DraftSyncer entry;
		Mailbox folder;
		RecordTable rtable;
		if ((entry = mailClient.getCurrentEntry()) != null && (folder = entry.getCache().getCurrent()) != null && (rtable = folder.getCurrent()) != null) {
			String messageId = rtable.getId(rtable.currentIndex);
			if (rtable.itemStates[rtable.indexOf(messageId)] == 3) {
				rtable.itemStates[rtable.indexOf(messageId)] = 2;
				showMessageList(entry, Localizer.getString(Localizer.MSG_MARKED_READ));
				return;
			}
			markMessage(folder, messageId, true, true, false);
		}
	}

	/**
	 * An id not found in the table falls back to the current row. Local item state 1 (read) or 0
	 * (unread) is copied to shownReadStates, so the list shows the change before the server flag
	 * is set.
	 */
	private void markMessage(Mailbox folder, String messageId, boolean read, boolean confirm, boolean cleanup) {
		String message = Localizer.getString(read ? Localizer.MSG_MARKED_READ : Localizer.MSG_MARKED_UNREAD);
		RecordTable table;
		if ((table = folder.getCurrent()) != null) {
			int row;
			if ((row = table.indexOf(messageId)) == -1) {
				row = table.currentIndex;
			}
			table.itemStates[row] = read ? (short) 1 : (short) 0;
			table.shownReadStates[row] = table.itemStates[row];
		}
		mailClient.setFlag(folder, messageId, read);
		if (confirm) {
			showMessageList(mailClient.getCurrentEntry(), message);
		}
	}

	/**
	 * Creates a new account record when none exists at accountIndex, otherwise updates the stored
	 * one, then signs in whenever signInNeeded is still 1.
	 */
	public final void saveAccount(int accountIndex, String displayName, String address, String user, String domain, String password, boolean savePassword, Object accountData, int type, boolean changeUser, boolean changePassword, String imapCert, String pop3Cert, String relayCert, boolean autoSignIn) {
		int userChanged = 0;
		mailClient.setBusy(false);
		// -1 stands for the selected account.
		if (accountIndex == -1) {
			accountIndex = AccountConfig.getSelectedAccountIndex();
		}
		String[] record = AccountConfig.getAccountRecord(accountIndex);
		int newAccount = 0;
		int signInNeeded = 1;
		boolean displayNameUnset = false;
		String previousUser = "";
		if (record == null) {
			// A missing record starts as a new 37-field record.
			record = new String[37];
			newAccount = 1;
		} else {
			"1".equals(record[18]);
		}
		String[] providerRecord = AccountConfig.getProviderRecordCopy(type);
		boolean passwordProvider = "1".equals(providerRecord[7]);

		// The duplicate check runs before any field is written, so a duplicate leaves the stored
		// account unchanged.
		if (AccountConfig.isDuplicateAddress(user, type, accountIndex, domain)) {
			mailClient.showSignInError(Localizer.getString(90), false);
			return;
		}

		if (newAccount != 0) {
			int at;
			// Providers without auto sign-in enabled by default store only the local part of the
			// address as the user name.
			if ((at = user.indexOf("@")) != -1 && at < user.length() && !AccountConfig.isAutoSignInDefaultEnabled(type)) {
				user = user.substring(0, at);
			}
			String notificationMode = AccountConfig.getOffValue();
			// Without a display name, the user name is used; without an address, one is built from
			// user and domain.
			record[4] = MailTextUtils.isNullOrEmpty(displayName) ? user : displayName;
			record[7] = savePassword ? "1" : "0";
			record[5] = user;
			record[12] = "";
			record[20] = "";
			record[21] = "0";
			record[22] = "0";
			record[23] = "0";
			record[24] = "0";
			record[25] = providerRecord[14];
			record[26] = Localizer.getString(Localizer.DEFAULT_SIGNATURE);
			record[19] = notificationMode;
			if (MailTextUtils.isNullOrEmpty(address)) {
				record[9] = buildAddress(user, domain, type);
			} else {
				record[9] = address;
			}
			// Certificate fields are kept only for providers with auto sign-in on by default, or
			// type 29; for other providers they are blank.
			if (!AccountConfig.isAutoSignInDefaultEnabled(type) && type != 29) {
				record[27] = "";
				record[28] = "";
				record[1] = "";
			} else {
				record[27] = imapCert == null ? "" : imapCert;
				record[28] = pop3Cert == null ? "" : pop3Cert;
				record[1] = relayCert == null ? "" : relayCert;
			}
			record[8] = "";
			record[3] = providerRecord[2];
			record[2] = providerRecord[1];
			record[0] = Integer.toString(type);
			record[17] = domain == null ? "" : domain;
			// Field 14 is "1", so bit 2, which checkAccount reads as background start, is clear
			// for new accounts (1 & 2 is 0).
			record[14] = String.valueOf(1);
			record[35] = autoSignIn ? "1" : "0";
			// The password is stored only when both savePassword and the provider default flag are
			// set; otherwise an empty string is stored.
			AccountConfig.encryptPassword(record, savePassword & passwordProvider ? password : "");
			// The new record is handed to the mail client together with its index.
			mailClient.setFields(record, accountIndex);
		} else {
			if (domain == null) {
				domain = "";
			}
			// Compares user+domain with the stored [5]+[17]. Example: "a" and "b.c" against stored
			// "a" and "b.c" gives 0.
			userChanged = !new StringBuffer().append(user).append(domain).toString()
					.equals(new StringBuffer().append(record[5]).append(record[17]).toString()) ? 1 : 0;
			int passwordChanged = !password.equals(AccountConfig.decryptPassword(record)) ? 1 : 0;
			"all".equals(record[19]);
			if (userChanged != 0) {
				previousUser = record[5];
			}
			if (userChanged != 0) {
				// Change flag 0 marks a new user and flag 1 a new or unsaved password. Flag 2 is
				// set only when neither is set, now or from before.
				AccountConfig.setAccountChangeFlag(accountIndex, 0, true);
			}
			if (passwordChanged != 0 || !savePassword) {
				AccountConfig.setAccountChangeFlag(accountIndex, 1, true);
			}
			if (!AccountConfig.getAccountChangeFlag(accountIndex, 0) && !AccountConfig.getAccountChangeFlag(accountIndex, 1)) {
				AccountConfig.setAccountChangeFlag(accountIndex, 2, true);
			}
			// Given both a display name and an address, they are saved, and no new sign-in is
			// started unless the user name change block below sets signInNeeded again.
			if (displayName != null && address != null) {
				if (MailTextUtils.isNullOrEmpty(address)) {
					address = buildAddress(user, domain, Integer.parseInt(record[0]));
				}
				if (MailTextUtils.isNullOrEmpty(displayName)) {
					displayName = address;
				}
				AccountConfig.setAccountField(accountIndex, 4, displayName, false);
				AccountConfig.setAccountField(accountIndex, 9, address, false);
				signInNeeded = 0;
			} else if (displayNameUnset = AccountConfig.isAccountAddressEmpty(accountIndex)) {
				displayName = user;
				AccountConfig.setAccountField(accountIndex, 4, displayName, false);
				if (MailTextUtils.isNullOrEmpty(address) && type != 0 && type != 4) {
					address = buildAddress(user, domain, type);
					AccountConfig.setAccountField(accountIndex, 9, address, false);
				}
			}
			AccountConfig.setAccountField(accountIndex, 6, savePassword & passwordProvider ? password : "", false);
			AccountConfig.setAccountField(accountIndex, 7, savePassword ? "1" : "0", false);
			AccountConfig.setAccountField(accountIndex, 5, user, false);
			AccountConfig.setAccountField(accountIndex, 17, domain, false);
			// A new or unsaved password resets field 18 to "0" and field 16 to the current time
			// minus 1 ms.
			if (passwordChanged != 0 || !savePassword) {
				AccountConfig.setAccountField(accountIndex, 18, "0", false);
				AccountConfig.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
			}
			if (userChanged != 0) {
				AccountConfig.setAccountField(accountIndex, 18, "0", false);
			}
			// A user change either from the sign-in path (name and address both null) or with
			// accountData given resets the identity fields, clears fields 20, 27, 28 and 1, and
			// asks for sign-in again.
			if (userChanged != 0 && (displayName == null && address == null || accountData != null)) {
				AccountConfig.setAccountField(accountIndex, 5, user, false);
				AccountConfig.setAccountField(accountIndex, 17, domain, false);
				AccountConfig.setAccountField(accountIndex, 4, user, false);
				address = buildAddress(user, domain, type);
				AccountConfig.setAccountField(accountIndex, 9, address, false);
				AccountConfig.setAccountField(accountIndex, 20, "", false);
				AccountConfig.setAccountField(accountIndex, 27, "", false);
				AccountConfig.setAccountField(accountIndex, 28, "", false);
				AccountConfig.setAccountField(accountIndex, 1, "", false);
				signInNeeded = 1;
			}
			AccountConfig.setAccountField(accountIndex, 35, autoSignIn ? "1" : "0", false);
			AccountConfig.setAccountField(accountIndex, 6, savePassword && passwordProvider ? password : "", false);
			AccountConfig.saveAccountRecord(accountIndex);
		}
		// For sign-in, the account list listener is dropped first. willLockNow is false only for
		// an existing account that is already locked, has the same user and has an address set. A
		// new account shows string 265 while loading.
		if (signInNeeded != 0) {
			AccountConfig.removeListener(accountList);
			accountList = null;
			boolean wasLockedBefore = AccountConfig.isAccountLocked(accountIndex);
			boolean willLockNow = newAccount != 0 || displayNameUnset || userChanged != 0 || !wasLockedBefore;
			String loadMessage = newAccount != 0
					? Localizer.getString(265)
					: Localizer.getString(Localizer.MSG_SIGNING_IN);
			mailClient.signIn(accountIndex, password, loadMessage, willLockNow, previousUser);
			MailTextUtils.markDirty(false);
			System.gc();
			return;
		}
		// Without sign-in in the edit state, an unchanged user or a new account returns to the
		// account list. A changed user with a known previous user turns notifications off for that
		// previous user.
		if (state == STATE_EDIT_ACCOUNT) {
			if (userChanged == 0 || newAccount != 0) {
				AppController.instance.sendRequest(AppController.buildAccountListRequest());
				return;
			}
			if (record == null) {
				AppController.instance.sendRequest(AppController.buildAccountListRequest());
				return;
			}
			if (!MailTextUtils.isNullOrEmpty(previousUser)) {
				mailClient.switchNotificationsOff(record[10], record[2], record[8], Integer.parseInt(record[0]), true, false, previousUser, record[13], record[28]);
				return;
			}
		} else if (state == STATE_MESSAGE_LIST) {
			((DraftSyncer) accountData).senderAddress = address;
			// In the list state, the entry's sender address is updated and the list is redrawn.
			AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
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
		if (!MailTextUtils.isNullOrEmpty(domain) && domain.indexOf("@") <= -1) {
			domain = new StringBuffer().append("@").append(domain).toString();
		}
		return new StringBuffer().append(email).append(MailTextUtils.isNullOrEmpty(domain) ? AccountConfig.getProviderDomain((short) providerId) : domain).toString();
	}

	/**
	 * Does nothing without a progress item. Once the mail client exists, the value goes through
	 * MailScreen.toShort; before that it is cast directly.
	 */
	public final void showStatus(String text, int value, Response response, Object args) {
		if (progressItem != null) {
			short mode;
			if (mailClient != null) {
				mode = emailapp.app.MailScreen.toShort(value);
			} else {
				mode = (short) value;
			}
			progressItem.setProgress(mode, text);
		}
	}

	/**
	 * Returns to the state that rememberAndShow saved and tells the setup screen whether the terms
	 * were accepted.
	 */
	private void restoreAndRefresh(boolean accepted) {
		state = returnState;
		accountSetup.resume(accepted);
	}

	/**
	 * Saves the current state, then asks for terms with sign-in afterwards and a return to the
	 * saved state.
	 */
	public final void rememberAndShow(int target, boolean z) {
		returnState = state;
		askToEnableProvider(target, true, true);
	}

	public final void showDelayed(int target, boolean signIn) {
		askToEnableProvider(target, signIn, false);
	}

	/**
	 * The flags are stored before the terms are requested, because the answer comes back later
	 * through showProviderTerms and onCommand.
	 */
	private void askToEnableProvider(int target, boolean signInAfter, boolean pendingReturn) {
		this.pendingReturn = pendingReturn;
		signInAfterEnable = signInAfter;
		providerToEnable = target;
		mailClient.requestProviderTerms(target);
	}

	/**
	 * Sets state 273 before pushScreen, so previousState becomes 273. Accepting then reaches
	 * openAccountForm, whose releaseForCommand(STATE_MENU, 4113) frees memory because of that 273.
	 * When the provider icon index equals 1, the Yes and No commands are swapped.
	 */
	public final void showProviderTerms(String terms) {
		String title = Localizer.getString(Localizer.TITLE_ENABLE_PROVIDER);
		state = 273;
		okCommand = new Command(Localizer.getString(Localizer.LABEL_YES), Command.SCREEN, 1);
		noCommand = new Command(Localizer.getString(Localizer.LABEL_NO), Command.SCREEN, 1);
		boolean sendFirst = 1 == AccountConfig.getProviderIconIndex(-1);
		if (sendFirst) {
			selectionScreen = MailScreen.createTwoCommandPage(terms, title, noCommand, okCommand, this, -1, true, true, true, false);
		} else {
			selectionScreen = MailScreen.createTwoCommandPage(terms, title, okCommand, noCommand, this, -1, true, true, true, false);
		}
		selectionScreen.addItem(FormItem.createVerticalSpace(selectionScreen, 4, true));
		pushScreen(selectionScreen);
	}

	/**
	 * Without a cache, the list is only redrawn with string 255. With one, the first folder is
	 * moved to its first page and both force flags are set before the newest page is loaded.
	 */
	public final void reloadNewMail(Object accountData) {
		MessageList messageList;
		if ((messageList = ((DraftSyncer) accountData).getCache()) != null) {
			Mailbox firstFolder = messageList.getFirstEntry();
			// the newest mail is fetched, so it fills the folder's first page
			firstFolder.getCurrent().moveUp();
			messageList.getCurrent().forceReload = true;
			messageList.getCurrent().forceRefresh = true;
			mailClient.loadPage(false, 0, firstFolder, firstFolder.folderName, "", "", Localizer.getString(Localizer.MSG_RELOADING));
			return;
		}
		showMessageList(accountData, Localizer.getString(255));
	}

	public final void setSetupHeaderInfo(String user, String host) {
		accountSetup.setHeaderInfo(user, host);
	}

	public final void setSetupProfileAlias(String author) {
		accountSetup.setProfileAlias(author);
	}

	/**
	 * The wizard is created on first use from the setup screen's full address; later calls restart
	 * it with the current address.
	 */
	public final void openServerWizard() {
		state = 280;
		String address = accountSetup.getFullAddress();
		if (wizard == null) {
			wizard = new AccountWizard(address, this);
			return;
		}
		wizard.restartWizard(address);
	}

	private void showServerWizard() {
		state = 280;
		wizard.showForm();
	}

	/**
	 * After a pause, only the saved screen is restored. Otherwise, the presence of the marker
	 * store wipes all record stores before the config loads. A failed load wipes and retries once,
	 * and a failed wipe throws. Push connections mark a push launch. On the first start, the
	 * splash thread is woken and joined after the background thread is started. The second
	 * startBackgroundThread call does nothing while threadRunning is already true.
	 */
	public final int runStartup() {
		if (displayRestored) {
			setScreen(savedDisplayable);
			displayRestored = false;
			savedDisplayable = null;
			return 0;
		}
		boolean resetMarker = false;
		String[] recordStores;
		if ((recordStores = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < recordStores.length; i++) {
				if (recordStores[i].equals("!@$234*@_APP_INIT")) {
					resetMarker = true;
					break;
				}
			}
		}
		if (resetMarker) {
			clearRecordStores();
		}
		try {
			AccountConfig.loadConfig();
		} catch (Exception e) {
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
			AppController.instance.sendRequest(AppController.buildAccountListRequest());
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
	 * Starts one RecipientPicker thread at minimum priority, only while threadRunning is false.
	 * Exceptions are caught and ignored.
	 */
	private static void startBackgroundThread() {
		try {
			synchronized (threadLock) {
				if (!threadRunning) {
					threadRunning = true;
					RecipientPicker.clearEntries();
					(backgroundThread = new Thread(new RecipientPicker())).setPriority(Thread.MIN_PRIORITY);
					backgroundThread.start();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Waits for the running thread to end, clears the flag and starts a new one. The boolean
	 * argument is not read.
	 */
	public static void restartBackground(boolean message) {
		joinBackground();
		threadRunning = false;
		startBackgroundThread();
	}

	/**
	 * threadLock is held during the join, so startBackgroundThread and isBackgroundAlive block
	 * until the thread has ended.
	 */
	public static void joinBackground() {
		try {
			synchronized (threadLock) {
				if (backgroundThread != null) {
					backgroundThread.join();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Reads backgroundThread without a null check, so startBackgroundThread must have run first.
	 */
	public static boolean isBackgroundAlive() {
		boolean alive;
		synchronized (threadLock) {
			alive = backgroundThread.isAlive();
		}
		return alive;
	}

	/**
	 * Commits the global config and starts the worker that disconnects the sync handler. Clearing
	 * the restore fields makes the next runStartup run the full start sequence. The exit then
	 * skips the prompt.
	 */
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
	 * Saves the current screen and blanks the display. A pending 4112 account list request is
	 * rewritten to carry the list's current mode, so sendRequest restores that mode. Example:
	 * {4112} becomes {4112, mode}.
	 */
	public final int saveScreenOnPause() {
		savedDisplayable = display.getCurrent();
		setScreen(null);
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
	 * Runs once under initLock. It creates the mail client and compressor, creates a session if
	 * none exists, connects the sync handler, then wakes a thread blocked in waitForInit.
	 */
	public final int initMailClient() {
		synchronized (initLock) {
			if (initialised) {
				return 0;
			}
			initialised = true;
			mailClient = new MailSyncScreen(this);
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

	/**
	 * Central dispatcher, synchronized on the controller. It ignores requests while busy and the
	 * list is in state 7 or 8. Always returns 0.
	 */
	public final synchronized int sendRequest(Object[] request) {
		if (mailList != null && AppController.instance.isBusy() && (mailList.getState() == 7 || mailList.getState() == 8)) {
			return 0;
		}
		setListener(null);
		short cmd = ((Short) request[0]).shortValue();

		// With an unread count of "0", the overlay is removed. For 4096 and 4121, this happens
		// only when the current folder has been notified.
		if ("0".equals(AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 11))) {
			if (cmd == 4096 || cmd == 4121) {
				boolean notified = false;
				DraftSyncer accountData;
				Mailbox folder;
				if ((accountData = mailClient.getCurrentEntry()) != null && accountData.getCache() != null
						&& (folder = accountData.getCache().getCurrent()) != null) {
					notified = folder.notified;
				}
				if (notified) {
					setOverlayShown(false);
				}
			} else {
				setOverlayShown(false);
			}
		}
		// While busy, the background thread is restarted and the screen already in progress is
		// shown again instead of the new request, which is then not stored. States not handled
		// here fall through to normal processing.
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
				if ((controller = mailClient.getCurrentEntry()) != null) {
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

		// Stored before handling, so showPendingScreen and showPendingPage can see its 0x4000 flag
		// and sendRequest can replay compose requests later.
		this.pendingRequest = request;

		// Exit (4108), account list (4112) and about page (4115) are handled before waiting for
		// the mail client.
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

		// Every later command may use mailClient, so the call blocks until initMailClient has
		// finished.
		waitForInit();

		DraftSyncer entry = mailClient.getCurrentEntry();

		if (cmd == 4103) {
			boolean savePassword = ((Boolean) request[4]).booleanValue();
			String user = (String) request[1];
			String domain = "";
			int index;
			if ((index = user.indexOf("@")) > -1) {
				domain = user.substring(index, user.length());
				user = user.substring(0, index);
			}
			AccountConfig.removeListener(accountList);
			if (!checkAccount(true, true, false)) {
				int providerId = ((Integer) request[3]).intValue();
				saveAccount(((Integer) request[7]).intValue(), null, null, user, domain, (String) request[2], savePassword,
						null, providerId, true, true, null, null, null,
						AccountConfig.isFindServiceWarningDisabled(providerId));
			}
			releaseForCommand(state, cmd, false);
		} else if (cmd == 4096) {
			if (entry != null) {
				releaseForCommand(state, cmd, true);
				String text = (String) request[1];
				if (entry.hasNewMail()) {
					setOverlayShown(true);
				}
				showMessageListPage(entry.getCache(), entry, MailTextUtils.isNullOrEmpty(text) ? Localizer.getString(255) : text);
			}
		} else if (cmd == 4129) {
			showTextScreen((String) request[1], -1, false, false, false, true, true, true);
		} else if (cmd == 4121) {
			if (entry != null) {
				releaseForCommand(state, cmd, true);
				String errDetail = (String) request[1];
				if (entry.hasNewMail()) {
					setOverlayShown(true);
				}
				// showMessageListPage can replace pendingRequest, so the original request is saved and
				// restored around the call.
				Object[] savedRequest = this.pendingRequest;
				showMessageListPage(entry.getCache(), entry, MailTextUtils.isNullOrEmpty(errDetail) ? Localizer.getString(255) : errDetail);
				this.pendingRequest = savedRequest;
			}
		} else if (cmd >= 4097 && cmd <= 4100) {
			releaseForCommand(state, cmd, true);
			if (entry != null) {
				switch (((Short) request[0]).shortValue()) {
					case 4097:
						openComposeForm(request, entry, 259);
						break;
					case 4098:
						openComposeForm(request, entry, 261);
						break;
					case 4099:
						openComposeForm(request, entry, 262);
						break;
					case 4100:
						openComposeForm(request, entry, 260);
						break;
					default:
						break;
				}
			}
		} else if (cmd == 4101) {
			if (entry != null) {
				releaseForCommand(state, cmd, true);
				openComposeForm(request, entry, 272);
			}
		} else if (cmd == 4107) {
			DraftSyncer current = mailClient.getCurrentEntry();
			Object[] sources = (Object[]) request[1];
			Object[] targets = (Object[]) request[2];
			// State 277 is set before pushScreen, so the code entry form returns to 277.
			state = 277;
			int index = AccountConfig.getSelectedAccountIndex();
			MailScreen pages = new MailScreen(this);
			pushScreen(pages.createCodeEntryForm(pages, index, current, null, sources, targets));
		} else if (cmd == 4102) {
			try {
				releaseForCommand(state, cmd, true);
				short headerLayout = -1;
				if (request.length >= 4) {
					headerLayout = ((Short) request[3]).shortValue();
				}
				openMessageView(((Short) request[1]).shortValue(), mailClient.getCurrentEntry(), headerLayout);
			} catch (Throwable e) {
				if (e instanceof OutOfMemoryError) {
					pushScreen(MailScreen.createListPage(1114674, Localizer.getString(109), this, AppController.buildMessageListRequest("")));
					System.gc();
				}
			}
		} else if (cmd == 4109) {
			openMessageList(mailClient.getCurrentEntry(), false);
		} else if (cmd == 4105) {
			performAction((short) ((Integer) request[1]).intValue());
		} else if (cmd == 4116) {
			state = ((Integer) request[1]).intValue();
			previousState = ((Integer) request[2]).intValue();
			pendingScreen = (ListScreen) request[3];
			pendingRequest = (Object[]) request[4];
			DisplayManager.show((BaseScreen) request[5]);
		} else if (cmd == 4106) {
			performAction((short) STATE_SIGN_IN);
		} else if (cmd == 4118) {
			// State 281 is set before the advanced page opens; dispatchAction and the busy path
			// above rely on it.
			state = 281;
			accountSetup.openEditForm();
		} else if (cmd == 4119) {
			state = 280;
			wizard.showIncoming();
		} else if (cmd == 4120) {
			MailScreen pages = new MailScreen(this);
			pages.showQuickTextPicker(request);
		} else if (cmd == 4127) {
			Object userData = null;
			if (request.length >= 3) {
				userData = request[2];
			}
			// request[3] is read as a Boolean even when request[2] is absent. When true, the form
			// can go back and uses the security-on title.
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
			// syncAll is true when account field 19 equals "all".
			boolean syncAll = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 19).compareTo("all") == 0;
			MailScreen pages = new MailScreen(this);
			pages.showSyncModeForm(userData, syncAll);
		} else if (cmd == 4130 && request.length >= 4) {
			String senderName = (String) request[1];
			String senderAddress = (String) request[2];
			Object[] returnRequest = (Object[]) request[3];
			// A running picker thread is waited for before a new picker opens for the sender.
			if (isBackgroundAlive()) {
				joinBackground();
			}
			new RecipientPicker().open(senderAddress, senderName, returnRequest);
		}
		return 0;
	}

	/**
	 * Frees screens before a command changes the view. A heap cleanup runs when leaving idle for
	 * any command but 4112, when returning to idle with 4112, or when the terms page is answered
	 * with 4113. pendingScreen is cleared for every command but 4111. The status page survives
	 * only when leaving from 278 or for 4110.
	 */
	private void releaseForCommand(int fromState, int cmd, boolean preserveHeap) {
		if ((fromState == STATE_IDLE || fromState == 278 && previousState == STATE_IDLE) && cmd != 4112
				|| (fromState != STATE_IDLE || fromState == 278 && previousState != STATE_IDLE) && cmd == 4112
				|| fromState == STATE_MENU && previousState == 273 && cmd == 4113) {
			MailTextUtils.markDirty(preserveHeap);
			System.gc();
		}
		if (fromState != STATE_MENU && cmd != 4111) {
			pendingScreen = null;
		} else if (cmd != 4111) {
			pendingScreen = null;
		}
		if (fromState != 278 && cmd != 4110) {
			currentScreen = null;
			progressItem = null;
			pendingText = null;
			pendingTitle = null;
		}
		setListener(null);

		// Releases per command: list commands drop the setup, compose and message view; 4102 drops
		// compose; 4103 and 4113 drop the folder list; 4112 drops everything, including the
		// overlay.
		switch (cmd) {
			case 4096:
			case 4121:
				accountSetup = null;
				AccountConfig.removeListener(accountList);
				setListener(null);
				composeForm = null;
				mailView = null;
				if (messageScreen != null) {
					messageScreen.unlinkItems();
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
				if (mailList != null) {
					mailList.dispose();
				}
				mailList = null;
				accountSetup = null;
				if (composeForm != null) {
					composeForm.reset();
				}
				composeForm = null;
				mailView = null;
				if (messageScreen != null) {
					messageScreen.unlinkItems();
					messageScreen.detachScreenListener();
				}
				messageScreen = null;
				newMailPrompt = null;
				overlayAlert = null;
				break;
			default:
				break;
		}
		// A suspended controller is released before the next screen appears.
		if (AppController.isSuspended()) {
			AppController.instance.clearSuspend();
		}
		System.gc();
	}

	/**
	 * Returns -1 when no account has this id; otherwise the account's index.
	 */
	private static final synchronized int addUnreadForAccountId(String accountId, int count) {
		int index;
		if ((index = AccountConfig.findAccountIndex(accountId)) < 0) {
			return -1;
		}
		return updateUnreadCount(index, count);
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
		// Listeners are told after every count change, so the account list can redraw.
		AccountConfig.notifyListeners("");
		return index;
	}

	public static final synchronized void resetUnreadCounts() {
		int max = AccountConfig.getAccountCount();
		for (int i = 0; i < max; i++) {
			updateUnreadCount(i, 0);
		}
	}

	/**
	 * Ignored once the app has timed out. A push launch with empty text goes straight to the idle
	 * screen.
	 */
	public final void handlePushText(String message) {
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
			String[] fields = new String[0];
			// Push text: "OZMAIL ... CI=<account> MC=<count> SE=<sender> SB=<subject>"
			try {
				// Parts that are missing stay "". Example: "OZMAIL CI=7 MC=2" gives {"7", "2", "",
				// ""}.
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
				fields = tokens;
			} catch (Exception e) {}

			if (fields.length != 4 || MailTextUtils.isNullOrEmpty(fields[0]) || MailTextUtils.isNullOrEmpty(fields[1])) {
				return;
			}
			int count = AccountConfig.parseIntOrDefault(fields[1], 0);
			int index = -1;
			// A count of 0 or less leaves index at -1, which is handled like an unknown account.
			if (count > 0) {
				index = addUnreadForAccountId(fields[0], count);
			}
			if (index <= -1) {
				// An unknown account after a push launch shows a retry prompt in state 270, with
				// the background colour changed only while the prompt is built and then restored.
				if (launchedByPush) {
					retryTarget = fields[0];
					AccountConfig.requestProvider(-1, true);
					int oldColor = ListScreen.backgroundColor;
					if (AccountConfig.getRequestedProvider() == -1 && ListScreen.backgroundColor == 0) {
						ListScreen.backgroundColor = 16777215;
					}
					retryCommand = new Command(Localizer.getString(232), Command.OK, 1);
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

			DraftSyncer entry = null;
			// entry is set only when the push is for the account already open.
			if (mailClient.getCurrentEntry() != null && mailClient.getCurrentEntry().accountId.equals(fields[0])) {
				entry = mailClient.getCurrentEntry();
			}
			boolean pushLaunch = launchedByPush;
			String[] account = AccountConfig.getAccountRecord(index);
			int mailCount = 0;
			String name = "";
			if (account != null) {
				mailCount = AccountConfig.parseIntOrDefault(account[11], 0);
				if (MailTextUtils.isNullOrEmpty(name = account[5])) {
					name = account[9];
				}
			}
			// The label uses string 141 with the user name, or the address when the name is empty.
			// The unread text shows the stored count in brackets.
			String label = Localizer.getString(141, new String[]{name, ""});
			String unread = mailCount > 0 ? new StringBuffer().append("(").append(mailCount).append(")").toString() : null;
			boolean success = false;
			int provType = Integer.parseInt(AccountConfig.getAccountField(index, 3));
			// A push launch selects the account and prompts with no entry, so Yes signs in.
			// Otherwise the state decides: idle resets when the folder list is registered; setup,
			// compose and status states are left alone; a menu is replaced only when it is already
			// the new-mail prompt; any other state prompts when the push is for the open account.
			if (pushLaunch) {
				AccountConfig.setSelectedAccountIndex(index);
				AccountConfig.requestProvider(provType, false);
				success = showNewMailPrompt(null, label, pushLaunch);
			} else {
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
						if (entry != null && pendingScreen == newMailPrompt) {
							AccountConfig.setSelectedAccountIndex(index);
							AccountConfig.requestProvider(provType, false);
							success = showNewMailPrompt(entry, label, pushLaunch);
						}
						break;
					default:
						if (entry != null) {
							success = showNewMailPrompt(entry, label, pushLaunch);
						}
						break;
				}
			}
			// The info sound plays for every push that names a known account.
			Alert alert = new Alert(null);
			alert.setType(infoType);
			alert.getType().playSound(display);
			// The overlay icon is rebuilt when there is an unread count, the push is for the open
			// account, the folder names match, and the screen is past account editing (or a menu
			// over such a screen). It is shown only when no prompt was displayed.
			if (unread != null && entry != null
					&& mailClient.getCurrentEntry().getFolderName().compareTo(entry.getFolderName()) == 0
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

	/**
	 * Selects the account and sets the list screen style and title. When isProviderAvailable
	 * returns true, the terms are requested and sign-in follows acceptance. Otherwise a 4103
	 * sign-in request is sent with the stored credentials.
	 */
	public final void openAccount(int index, String menuTitle) {
		AccountConfig.setSelectedAccountIndex(index);
		String[] rec;
		AccountConfig.requestProvider(Integer.parseInt((rec = AccountConfig.getAccountRecord(index))[3]), false);
		int provType;
		if (AccountConfig.isProviderUnbranded(provType = Integer.parseInt(rec[0]))) {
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
		Object[] messageListRequest;
		if (MailTextUtils.isNullOrEmpty(null)) {
			messageListRequest = AppController.buildMessageListRequest("");
		} else {
			messageListRequest = AppController.buildComposeRequest((short) 4097, null, AppController.buildMessageListRequest(""), false);
		}
		AppController controller = AppController.instance;
		String user = rec[5];
		String password = AccountConfig.decryptPassword(rec);
		int providerId = Integer.parseInt(rec[0]);
		boolean savePassword = rec[7].equals("1");
		int selected = AccountConfig.getSelectedAccountIndex();
		Object[] accountListRequest = AppController.buildAccountListRequest();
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
		request[5] = messageListRequest;
		request[6] = accountListRequest;
		controller.sendRequest(request);
	}

	public final void showBaseScreen(BaseScreen screen) {
		DisplayManager.show(screen);
	}

	/**
	 * Commands are matched by identity against the commands this controller created. Accepting
	 * terms saves the provider bit, sets account flag bit 0 and commits, then returns, signs in or
	 * opens the account form. Declining returns or resets.
	 */
	public final void onCommand(Command command, Widget item, ListScreen screen) {
		if (command == okCommand) {
			// Sets bit providerToEnable in global mask 5; for example providerToEnable 3 adds 8.
			AccountConfig.setGlobalInt((short) 5, AccountConfig.getGlobalInt((short) 5) | 1 << providerToEnable);
			AccountConfig.setAccountFlagBit(providerToEnable, 0, true);
			AccountConfig.commitGlobalConfig();
			if (pendingReturn) {
				restoreAndRefresh(true);
			} else if (signInAfterEnable) {
				checkAccount(false, true, false);
			} else {
				openAccountForm(providerToEnable, null);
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
			// Turns notifications off for the unknown account id with the default provider's field
			// 1.
			mailClient.switchNotificationsOff(retryTarget, AccountConfig.getProviderField(provId, (short) 1), "1234567890", provId, true, false, "", retryTarget, "");
			return;
		}
		// Cancel on a push-launch prompt resets. Otherwise the overlay is shown again and the
		// previous screen restored, and the message view is requested again if it is showing.
		if (command == cancelCommand) {
			if (newMailPrompt.getUserData() == null) {
				reset();
			} else {
				if (overlayAlert != null) {
					setOverlayShown(true);
					DisplayManager.show(DisplayManager.getCurrent());
				}
				returnToPreviousScreen(newMailPrompt.getUserData());
			}
			if (AppController.instance.getScreenState() == STATE_MESSAGE_VIEW) {
				AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
				return;
			}
		} else {
			if (command == yesCommand) {
				if (newMailPrompt.getUserData() == null) {
					checkAccount(false, true, false);
					return;
				}
				reloadNewMail(newMailPrompt.getUserData());
				return;
			}
			// On a menu page, a URL prompt opens the URL on OK and then exits. OK on the idle
			// warning after the startup prompt resets. Otherwise the page's user data decides:
			// null goes back, a ListScreen is pushed, and any other value is sent as a request.
			if (state == STATE_MENU) {
				if (urlPrompt != null) {
					if (command == ListScreen.cmdOk) {
						try {
							AppController.platformRequest(pendingUrl);
							uiController.confirmExit(true, false, true);
						} catch (Exception e) {}
					}
					pendingUrl = null;
					urlPrompt = null;
					returnToPreviousScreen(mailClient.getCurrentEntry());
					return;
				}
				AppController.clearTimeout(false);
				Object target = screen.getUserData();
				if (startupPromptShown && command == ListScreen.cmdOk && screen == idleWarning) {
					startupPromptShown = false;
					reset();
					return;
				}
				startupPromptShown = false;
				if (target == null) {
					returnToPreviousScreen(mailClient.getCurrentEntry());
					return;
				}
				if (target instanceof ListScreen) {
					pushScreen((ListScreen) target);
					return;
				}
				AppController.instance.sendRequest((Object[]) target);
			}
		}
	}

	public final Command[] getCommands(Widget item, ListScreen screen) {
		return new Command[0];
	}

	public final void onSelect(Widget item) {
	}

	/**
	 * Mode 12 starts a compose request (4097) with the URL and returns to the message view. Any
	 * other mode asks before the URL is opened.
	 */
	public final void openUrl(String url, int mode) {
		if (mode == 12) {
			AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4097, url, AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)), false));
			return;
		}
		pendingUrl = url;
		urlPrompt = MailScreen.createActionPage(Localizer.getString(11), ListScreen.cmdOk, ListScreen.cmdCancel, this, 1114673, false, false, false);
		pushScreen(urlPrompt);
	}

	public final boolean isActive() {
		return false;
	}

	public final long getIdleTimeout() {
		// 600000 ms is ten minutes.
		return 600000L;
	}

	/**
	 * On becoming active with a screen up, it plays a sound, stops the backlight flash and pushes
	 * a warning whose user data is the pending request, so OK resumes it. A compose 4097 request
	 * gets its replay flag. On becoming inactive, an exit prompt request (4108) is sent.
	 */
	public final void onIdleChanged(boolean active) {
		if (active) {
			Displayable screen;
			if ((screen = display.getCurrent()) != null) {
				Alert alert = new Alert(null);
				alert.setType(infoType);
				alert.getType().playSound(display);
				AppController.stopBacklightFlash(true);
				idleWarning = MailScreen.createTwoCommandPage(Localizer.getString(51), null, ListScreen.cmdOk, null, this, 1114673, false, false, false, false);
				if (pendingRequest != null && ((Short) pendingRequest[0]).shortValue() == 4097) {
					pendingRequest[4] = new Boolean(true);
				}
				idleWarning.setUserData(pendingRequest);
				pushScreen(idleWarning);
				return;
			}
		} else {
			AppController.instance.sendRequest(AppController.buildExitPromptRequest((short) 4108, null));
		}
	}

	public final void touch() {
		System.currentTimeMillis();
	}

	/**
	 * Deletes every record store. After a RecordStoreException, the store is opened and closed
	 * once and deleted again. The result is false if any store could not be deleted.
	 */
	private static boolean clearRecordStores() {
		String[] recordStores = RecordStore.listRecordStores();
		boolean result = true;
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
		// A reply appends the account signature when its mode is 0, then goes to the current
		// message's sender with no cc, no bcc and no copy.
		if (isReply) {
			DraftSyncer accountData;
			Mailbox currentFolder;
			RecordTable rt = (currentFolder = (accountData = mailClient.getCurrentEntry()).getCache().getCurrent()).getCurrent();
			if (AccountConfig.getAccountSignatureMode(accountData.getFolderName()) == 0) {
				message = new StringBuffer().append(message).append("\n\n").append(AccountConfig.getAccountSignature(accountData.getFolderName())).toString();
			}
			String folderId = currentFolder == null ? "" : currentFolder.label;
			String messageId = rt.getId(rt.currentIndex);
			String recipient = ComposeForm.getReplyAddress(rt);
			String subject = ComposeForm.getReplySubject(rt);
			sendReplyToSender(MailTextUtils.isNullOrEmpty(recipient) ? new String[0] : new String[]{recipient}, new String[0], new String[0],
					subject, message, null, folderId, messageId, "", null, false);
			return;
		}
		// Otherwise the text is put into the open compose form as quick text and submitted only
		// when the fields validate.
		if (composeForm.insertAddresses(new String[]{message}, true, false) && composeForm.validateFields(false)) {
			composeForm.submit();
		}
	}
}
