package unnamed;

public interface IndexListener {
    void onIndexChanged(int index);

    void onIndexConfirmed(int index);
}
