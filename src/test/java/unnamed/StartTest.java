package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheLanguageListAndPickingOpensTheMainWindow() throws Exception {
        Phone.start();
        Phone.waitUntil(() -> dzebb.Game.instance.state == 3);
        assertTrue(Phone.current() instanceof LanguageMenu);
        assertEquals(2, dzebb.Game.instance.pendingState.size());
        Phone.paint();
        Phone.key(6);
        Phone.key(-6);
        Phone.waitUntil(() -> Phone.current() instanceof Context);
        assertEquals("de", Context.languageSet);
        assertEquals("Optionen", ((Context) Phone.current()).leftCommand().label);
    }
}
