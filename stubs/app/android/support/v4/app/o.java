/*
 * Stand-in for the support library's FragmentManager, under the short name the app's code uses.
 * It hands on to the activity's android.app.FragmentManager.
 */
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public final class o {
    private final FragmentManager manager;

    public o(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    /** The fragment in the view of that id. */
    public j a(int id) {
        return (j) manager.findFragmentById(id);
    }

    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** Replaces the fragment in the container of that id. */
        public Transaction a(int containerId, j fragment) {
            transaction.replace(containerId, fragment);
            return this;
        }

        /** Commits the transaction. */
        public int b() {
            return transaction.commit();
        }
    }
}
