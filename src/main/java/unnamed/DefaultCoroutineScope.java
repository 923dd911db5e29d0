/*
 * A coroutine that hands its context to the base class and always reports itself inactive.
 */
package unnamed;

public final class DefaultCoroutineScope extends BaseCoroutine {
    @Override
    public boolean isActive() {
        return false;
    }

    public DefaultCoroutineScope(ScopeContext context) {
        super(context);
    }
}
