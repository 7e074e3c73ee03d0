package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the engine on the string table and ends when the engine asks it to.
 */
public final class GameHost extends MIDlet {
   public int errorCode;
   private MenuEngine engine;

   protected final void startApp() {
      // startApp can run again after a pause; the null check keeps one engine and one loop.
      if (this.engine == null) {
         this.engine = new MenuEngine(this, Display.getDisplay(this), "/s");
         Display.getDisplay(this).setCurrent(this.engine);
         this.engine.startLoop();
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      // The engine is told to stop; the platform ends the MIDlet after destroyApp returns.
      GameEngine.instance.requestExit();
   }

   // Shows the error code the engine set, if any, then ends the MIDlet.
   public final void shutdown() {
      GameEngine.instance.requestExit();
      // 0 means no error, and any other code is shown as its number.
      if (this.errorCode != 0) {
         GameEngine.instance.showAlert(AlertType.ERROR, "Error", String.valueOf(this.errorCode), 3000);
      }
      this.notifyDestroyed();
   }
}
