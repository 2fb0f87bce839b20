/*
 * Builds a Response through its Result type and checks that it hands back the very same state,
 * flag and info objects.
 */
package app.piggy.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseTest {
    @Test
    public void carriesStateAndFlagAndExpiresStrictlyAfterExpiry() {
        State state = new State();
        Flag flag = new Flag(true);
        Info info = new Info();
        Result result = new Response(1000, info, state, flag, 0, 1);
        assertSame(state, result.getState());
        assertSame(flag, result.getFlag());
        assertSame(info, ((Response) result).getInfo());
        // At 1000 itself it is not yet expired; 1001 is the first expired time.
        assertFalse(((Response) result).isExpired(1000));
        assertTrue(((Response) result).isExpired(1001));
    }
}
