/*
 * Starts the app on a one-entry menu. Choosing that entry hands control to a new JarBuilder on
 * this MIDlet's display, and the menu stays reachable through instance for going back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its menu opens the jar builder, whose "Назад" finds the menu through instance.
 */
public final class Main extends MIDlet implements CommandListener {
    static Main instance;
    List menu;

    public Main() {
        // It is set in the constructor, before startApp runs, so the menu can be found as soon as
        // the MIDlet exists.
        instance = this;
        this.menu = new List("HElloMini", List.IMPLICIT);
        this.menu.append("Собрать jar", null);
        this.menu.setCommandListener(this);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(this.menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        // An IMPLICIT list reports a selection as SELECT_COMMAND, and each selection makes a fresh
        // JarBuilder.
        if (c == List.SELECT_COMMAND) {
            new JarBuilder(Display.getDisplay(this));
        }
    }
}
