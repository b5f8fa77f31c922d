package unnamed;

public interface Controller {
    public void onReady();
    public void onResume();
    public void onPause();
    public void onSeekStart();
    public void onSeekEnd();
}
