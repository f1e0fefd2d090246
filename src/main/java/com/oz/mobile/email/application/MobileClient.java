/*
 * MIDlet entry point that starts a splash screen from the constructor and then opens the main
 * menu. When the platform calls startApp, it starts the application controller or resumes it.
 * pauseApp and destroyApp pass straight to the controller.
 */
package com.oz.mobile.email.application;

import emailapp.boot.AppController;
import emailapp.boot.SplashCanvas;
import emailapp.ui.DisplayManager;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MobileClient extends MIDlet {

	private static Display display;

	protected void startApp() {
		
		// wait until the constructor has handed over to the main screen
		synchronized(startLock) {
			if(! started) {
				try {
					startLock.wait();
				} catch (InterruptedException e) { }
			}
		}
		
		// When startThreads reports false, the controller is resumed instead; under the MIDlet
		// lifecycle startApp can run again after pauseApp.
		if (! AppController.instance.startThreads()) {
			AppController.instance.resume();
		}
	}
	
	public MobileClient() {
		PushRegistry.listConnections(true);
		AppController.midlet = this;
		display = AppController.getDisplay();
		DisplayManager.setMidlet(this);
		
		SplashCanvas splashScreen = new SplashCanvas(display);
		splashScreen.start();
		SplashCanvas.splashThread = new Thread(splashScreen);
		SplashCanvas.splashThread.setPriority(Thread.MAX_PRIORITY);
		SplashCanvas.splashThread.start();
		// give the splash screen time to appear
		try {Thread.sleep(SplashCanvas.getSplashDelay());} catch (InterruptedException ie) {ie.printStackTrace();}
		// The started flag and notify pair with the wait in startApp, and started is set under the
		// same lock, so a startApp that arrives after this block does not wait.
		synchronized(startLock) {
			if(! started) {
				SplashCanvas.openMainMenu(display, this);
				started = true;
			}
			startLock.notify();
		}
	}

	protected void pauseApp() { AppController.instance.pause(); }

	public void destroyApp(boolean unconditional) { AppController.instance.shutdown(); }
	
    public static boolean ready = false;

    private static Object startLock = new Object();

    private static boolean started = false;
}
