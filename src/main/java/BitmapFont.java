/*
 * Keeps an Image, a character string and an int spacing, all set once in the constructor and never
 * changed.
 */
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private final Image image;
    private final String characters;
    private final int spacing;

    BitmapFont(Image image, String characters, int spacing) {
        this.image = image;
        this.characters = characters;
        this.spacing = spacing;
    }
}
