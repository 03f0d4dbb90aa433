/*
 * Checks that FixedSizeProvider, used through SizeProvider, returns 256 for any key.
 */
package shared.base.core.sizing.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedSizeProviderTest {
    @Test
    public void sizeIsFixed() {
        SizeProvider provider = new FixedSizeProvider();
        assertEquals(256, provider.getSize("any"));
    }
}
