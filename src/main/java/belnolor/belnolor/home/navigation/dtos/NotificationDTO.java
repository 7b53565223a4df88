package belnolor.belnolor.home.navigation.dtos;

/**
 * A row of the notification centre: icon, title, body and the time it refers to.
 */
public class NotificationDTO {
    private int imageResource;
    private String title;
    private String body;
    private long timeInMillis;

    public NotificationDTO(int imageResource, String title, String body, long timeInMillis) {
        this.imageResource = imageResource;
        this.title = title;
        this.body = body;
        this.timeInMillis = timeInMillis;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }
}
