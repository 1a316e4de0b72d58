import javax.microedition.lcdui.Form;

/**
 * The runtime's screen, stored by the builder as a.class: the program's text.
 */
final class a extends Form {
    a(String text) {
        super("HElloMini");
        append(text);
    }
}
