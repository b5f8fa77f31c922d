package unnamed;

public interface Callback {

	public void onResult(int session, Object tag);
}
