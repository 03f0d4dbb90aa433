/*
 * Answers an integer size for a given item string.
 */
package shared.base.core.sizing.provider;

public interface SizeProvider {
    int getSize(String item);
}
