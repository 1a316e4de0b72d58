import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its main list l opens the jar builder, whose "Назад" returns to l through mdl.
 */
public final class Main extends MIDlet implements CommandListener {
    static Main mdl;
    List l;

    public Main() {
        mdl = this;
        this.l = new List("HElloMini", List.IMPLICIT);
        this.l.append("Собрать jar", null);
        this.l.setCommandListener(this);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(this.l);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            new JarBuilder(Display.getDisplay(this));
        }
    }
}
