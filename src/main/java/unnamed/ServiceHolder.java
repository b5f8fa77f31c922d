/*
 * Hands out one lazily created holder and one lazily created RmsStore; getStore is static, so the
 * store can be had without getInstance.
 */
package unnamed;

public final class ServiceHolder
{
    private static ServiceHolder instance;
    private static RmsStore store;

    private ServiceHolder() { }

    public static final ServiceHolder getInstance()
    {
        if(instance == null)
            instance = new ServiceHolder();
        return instance;
    }

    public static RmsStore getStore()
    {
        if(store == null)
            
            store = new RmsStore();
        return store;
    }
}
