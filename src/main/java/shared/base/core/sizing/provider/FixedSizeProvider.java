/*
 * Answers every size request with 256, whatever item is given.
 */
package shared.base.core.sizing.provider;

public class FixedSizeProvider implements SizeProvider {
    @Override
    public int getSize(String item) {
        return 256;
    }
}
