/*
 * Holds a text label paired with an image. The label is fixed at construction, while the icon can
 * be replaced.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class LabelIcon {
    private String label;
    private Image icon;

    public LabelIcon(String label, Image icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image image) {
        icon = image;
    }
}
