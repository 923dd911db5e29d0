/*
 * Lets callers ask whether a raw class is supported and then fetch its TypeFactory.
 */
package unnamed;

public interface FactoryLookup {
    boolean supports(Class rawType);

    TypeFactory getFactory(Class rawType);
}
