package emailapp.app;

import emailapp.boot.AppController;

/**
 * Runnable that sends an account list request from a background thread, so the caller's event handler
 * returns before the request goes out.
 */
final class DataLoader implements Runnable {

    private final MailScreen mailScreen;

    DataLoader(MailScreen screen) {
        this.mailScreen = screen;
    }

    public final void run() {
        mailScreen.host.sendRequest(AppController.buildAccountListRequest());
    }
}
