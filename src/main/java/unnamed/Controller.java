/*
 * Declares callbacks for back, resume, pause, fit-screen and original-size commands.
 */
package unnamed;

public interface Controller {
    public void onBack();
    public void onResume();
    public void onPause();
    public void onFitScreen();
    public void onOrigSize();
}
