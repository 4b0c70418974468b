/*
 * Entry point for the MIDP application. startApp records the running MIDlet in the static mid
 * field, builds a GameCanvas, starts its thread and makes it the current screen. pauseApp forwards
 * to hideNotify through GameCanvas.instance, and destroyApp ends the MIDlet through
 * notifyDestroyed.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class MainMidlet extends MIDlet
{
    public static MIDlet mid;
    public MainMidlet() {
    }

    public void destroyApp(boolean flag) {
        exitMIDlet();
    }

    public void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    public void startApp() {
        mid = this;
        Display display = Display.getDisplay(this);
        GameCanvas gamecanvas = new GameCanvas(this);
        // The canvas thread starts before setCurrent, so if setCurrent throws, the trace is
        // printed and the method returns with the thread already started.
        gamecanvas.startThread();
        try {
            display.setCurrent(gamecanvas);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public void exitMIDlet() {
        notifyDestroyed();
    }

    public static String getProxyServer() {
        return "";
    }
    
    public static void smsBuyGoods(Displayable d, String sKey,short iPrice) { }
    public static void shenZhouFuBuyGoods(Displayable d, String sKey,short iPrice) { }
    public static void qbBuyGoods(Displayable d, String sKey,short iPrice,int iQbNum) { }
    public static String getSid() { return ""; }
    public static String getUid() { return ""; }    
    
}
