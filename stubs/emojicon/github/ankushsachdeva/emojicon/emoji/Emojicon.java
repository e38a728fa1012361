// Stand-in for the emojicon library's Emojicon: one emoji, as the text that the popup hands to
// its clicked listener.
package github.ankushsachdeva.emojicon.emoji;

/**
 * One emoji of the popup keyboard.
 */
public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    /**
     * The emoji as Unicode text, ready to insert into an edit field.
     */
    public String getEmoji() {
        return emoji;
    }
}
