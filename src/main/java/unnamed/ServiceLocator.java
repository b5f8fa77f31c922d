/*
 * Maps string keys to service objects for the whole process. register stores an object
 * unconditionally, while registerWithDependencies first checks that every named dependency key is
 * already present and refuses otherwise. lookup returns the stored object, or null for an unknown
 * key.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceLocator {

    private Hashtable entries = new Hashtable();
    private Object lock = new Object();
    private static ServiceLocator instance = null;

    private ServiceLocator() { }

    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /**
     * A second registration under the same key replaces the first.
     */
    public final void register(String s, Object o) {
        synchronized (lock) {
            entries.put(s, o);
        }
    }

    /**
     * With dependencies {"PingIntf"} and PingIntf absent, this throws "Dependency check failed for
     * X:PingIntf not installed" and stores nothing; a null array skips the check.
     */
    public final void registerWithDependencies(String s, Object o, String as[]) {
        try {
            try {
                if (as != null) {
                    for (int i = 0; i < as.length; i++) {
                        if (!entries.containsKey(as[i])) {
                            throw new DependencyException((new StringBuffer()).append(as[i]).append(" not installed").toString());
                        }
                    }

                }
            } catch (DependencyException d) {
                throw new DependencyException((new StringBuffer()).append("Dependency check failed for ").append(s).append(":").append(d.getMessage()).toString());
            }
            synchronized (lock) {
                entries.put(s, o);
            }
        } catch (Throwable t) {
            // Rethrows the caught throwable unchanged through sneakyThrow, so the method needs no
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the table without taking the lock.
     */
    public final Object lookup(String s) {
        return entries.get(s);
    }

    // rethrows the failure unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
