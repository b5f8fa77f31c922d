package unnamed;

public final class RmsStore
{

    public RmsStore()
    {
    }

    private static FileOperations openStore(String s)
    {
        UtilsInterface ut = (UtilsInterface)ServiceLocator.getInstance().lookup("UtilsIntf.class.getName()");
        FileOperations f = ut.getStorage();
        try
        {
            // Open errors are swallowed, so save still goes on to delete.
            f.open(s);
        }
        catch(Exception e) { }
        return f;
    }

    public final void save(String s)
    {
        if(!s.startsWith("rms://"))
            s = ImageLoader.toRmsUrl(s, 0);
        FileOperations f = openStore(s);
        try
        {
            f.delete(s);

        }
        catch(Exception e) { }
    }
}
