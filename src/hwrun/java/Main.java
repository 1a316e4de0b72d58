import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The runtime of a built jar, stored by the builder as Main.class: it shows the program that the
 * jar carries as /HElloMini.hw, in UTF-8.
 */
public final class Main extends MIDlet {
    protected void startApp() {
        String text;
        try {
            InputStream in = getClass().getResourceAsStream("/HElloMini.hw");
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                source.write(b);
            }
            in.close();
            text = new String(source.toByteArray(), "UTF-8");
        } catch (IOException e) {
            text = e.toString();
        }
        Display.getDisplay(this).setCurrent(new a(text));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
