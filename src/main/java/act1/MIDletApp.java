/*
 * Runs the MIDlet lifecycle. The first startApp call runs a launch-count trial check and stops
 * there if that check returns true; otherwise it marks the check done and shows the game canvas,
 * starting its thread once. The constructor records the instance so the static shutdown can end
 * the app, and pauseApp clears every held key.
 */
package act1;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet入口类：检查试用期后显示游戏画面并启动游戏线程。
 */
public class MIDletApp extends MIDlet
{
    private boolean threadStarted;
    private GameScreen canvas = new GameScreen();
    private static boolean isMasTrialStarted = false;
    private static MIDletApp instance;
    
    
    protected void startApp() throws MIDletStateChangeException {
        // The static flag makes the trial check run only on the first startApp, so resuming after
        // a pause goes straight to the game.
        if (!isMasTrialStarted) {
            isMasTrialStarted = true;
            if (TrialOnLaunches.expirationOnLaunches(this))
                return;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }
    
    
    /**
      * 停止MIDlet.
      */
    public static void shutdown(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    public void destroyApp(boolean unconditional){
    }
    /**
      * 在程式暂停时，全部键都当作放开。
      */
    public void pauseApp(){
        for(int i=0;i<GameScreen.keyDown.length;i++)
            GameScreen.keyDown[i]=false;
    }
    
    public void startGame(){
        // show the game screen and start its thread once
        Display.getDisplay(this).setCurrent(this.canvas);
        if(!this.threadStarted) {
            this.threadStarted = true;
            new Thread(this.canvas).start();
        }
    }
    
    
    public MIDletApp() {
        instance = this;
    }
}
