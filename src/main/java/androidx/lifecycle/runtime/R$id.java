/*
 * Exposes one integer view resource identifier, assigned once in a static initializer.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {

    public static int view_tree_lifecycle_owner;
    static {
        view_tree_lifecycle_owner = 2131231695;
    }
}
