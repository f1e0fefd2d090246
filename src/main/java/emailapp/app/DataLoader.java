package emailapp.app;

import emailapp.boot.AppController;

/**
 * Runnable that sends an account list request from a background thread, so the caller's event handler
 * returns before the request goes out.
 */
final class DataLoader implements Runnable {

    private final MailScreen controller;

    DataLoader(MailScreen screen) {
        this.controller = screen;
    }

    public final void run() {
        controller.host.sendRequest(AppController.buildAccountListRequest());
    }
}
