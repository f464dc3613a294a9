import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About open from the main menu and close with select or the left soft key. */
public class MenusTest extends Phone {

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE); // Help
        assertTrue(Phone.flag("showHelp"));
        Phone.key(Phone.FIRE);
        assertFalse(Phone.flag("showHelp"));
        Phone.keys(Phone.DOWN, Phone.FIRE); // About
        assertTrue(Phone.flag("showAbout"));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("back does not quit under About", Phone.flag("showAbout"));
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("showAbout"));
        assertSame(Phone.get("GameEngine", "menuMain"), Phone.get("GameEngine", "currentMenu"));
    }
}
