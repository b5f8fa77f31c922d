package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Used to display or stop movies in progress.
 */
public final class ResumeScreen extends ItemListScreen implements ElementListener {
    /**
     * Parent listener.
     */
    private PermissionListener listener;

    /**
     * Movie information.
     */
    private StatusTable videoInfo;
    /**
     * Passed to the listener as the choice when Resume is pressed.
     */
    private int resumePosition;

    /**
     * Push button items.
     */
    private Button resumeButton = new Button("Resume");
    private Button playFromStartButton = new Button("Play from start");

    public ResumeScreen(StatusTable videoInfo, int resumePosition, PermissionListener listener) {
        // initialise fields
        this.videoInfo = videoInfo;
        this.resumePosition = resumePosition;
        this.listener = listener;

        // change the title of the list
        setTitle("Resume Video");

        // create the information labels
        WrappedText resumeText = new WrappedText("Do you wish to resume?");
        resumeText.setAlignment(Graphics.HCENTER);
        WrappedText titleText = new WrappedText((String) videoInfo.get("title"));
        titleText.setAlignment(Graphics.HCENTER);
        String duration = TextUtils.formatDuration(
                (String) videoInfo.get("durs"), true
        );
        WrappedText durationText = new WrappedText("Video Duration:" + duration);
        durationText.setAlignment(Graphics.HCENTER);

        // add the labels and buttons to the list
        addItem(resumeText);
        // Resume is listed first and focused, so it is the default.
        addItem(resumeButton);
        addItem(playFromStartButton);
        addItem(new Divider());
        addItem(titleText);
        addItem(durationText);

        // explicitly focus the resume button
        focusItem(resumeButton);

        // set the soft keys
        setSoftKeys(null, "Back");

        // set the ElementListener as this class (for buttons)
        setRenderer(this);
    }

    /**
     * Returns to the previous or main screen.
     */
    protected final void onSoftRight() {
        // send a dismissed notification
        listener.onDismissed();

        // After the dismiss, shows the current PermissionListener if one exists, otherwise the
        // main screen.
        if (PermissionListener.getInstance() != null)
            PermissionListener.getInstance().show();
        else
            AppController.getInstance().getMainScreen().show();
    }

    /**
     * Handles button actions
     */
    public final void onChanged(CommandEvent event) {
        // Each button sets the choice before proceed: 0 starts over, resumePosition resumes.
        if (event == playFromStartButton) {
            // explicitly set the resume index back to zero
            listener.setChoice(0);
            listener.proceed();
        } else if (event == resumeButton) {
            // set the resume index
            listener.setChoice(resumePosition);
            listener.proceed();
        }
    }
}
