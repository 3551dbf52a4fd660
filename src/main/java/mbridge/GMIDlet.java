/*
 * Builds the canvas and starts it on its own thread as soon as the MIDlet is constructed. Each
 * startApp runs a launch-count trial check until one passes, then calls startGame, which is empty
 * here. exit runs the cleanup hook and then ends the MIDlet.
 */
package mbridge;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {

    static GMIDlet instance = null;

    private BridgeCanvas canvas;
    private Display display;

    public GMIDlet() {
        instance = this;
        {
            canvas = new BridgeCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            // The canvas is a Runnable, so its run loop works on this thread while the platform
            // drives the lifecycle calls.
            new Thread(canvas).start();
        }
    }

    // game start
    protected void startGame() throws MIDletStateChangeException {
    }



    private static boolean isMasTrialStarted = false;

    // start app
    protected void startApp() throws MIDletStateChangeException {

        // The flag is set only after the check passes, so an expired result leaves it false and
        // the check runs again on the next startApp.
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }

        startGame();
    }

    // pause app
    protected void pauseApp() {
    }

    // destroy app, override
    protected void destroyApp(boolean unconditional) {
    }

    //exit app
    public final void exit() {
        // notifyDestroyed does not call destroyApp itself, so the cleanup hook has to run first.
        destroyApp(true);
        notifyDestroyed();
    }
}
