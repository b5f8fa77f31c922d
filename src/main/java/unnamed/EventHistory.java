package unnamed;

public interface EventHistory extends PersistHash {

    public String getLast();

    public void setLast(String event);
}
