import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHeadlessRunnerStartsTheMidletOnItsCanvas() throws Exception {
        Phone.start(true);
        assertTrue("GameCanvas is current", Phone.current());
        assertTrue("game thread runs", ((Thread) Phone.get("gameThread")).isAlive());
        // the game thread leaves the boot screen for the language list
        Phone.waitScreen(2);
    }
}
