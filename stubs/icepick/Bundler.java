// Stand-in for Icepick's Bundler (icepick is not served by any registry here): the type of the
// custom bundlers an injector registers. The checked-in injectors register none.
package icepick;

public interface Bundler<T> {
}
