package belnolor.belnolor.home;

/**
 * One row of the favourites shortcuts: a name, a description line, an icon and the index of the
 * favourite it stands for (-1 while the row is not set yet).
 */
public class Shortcut {
    private String name;
    private String description;
    private int imageResId;
    private int index;

    public Shortcut(String name, String description, int imageResId, int index) {
        this.name = name;
        this.description = description;
        this.imageResId = imageResId;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
