/*
 * Base for serializable game messages, holding title, description, image and comment through plain
 * getters and setters; each subclass supplies toJsonString to turn itself into JSON text.
 */
package im.yixin.gamesdk.meta;

import java.io.Serializable;

import org.json.JSONException;

/**
 * A message a game sends through the game API; subclasses write it as the JSON "content" field.
 */
public abstract class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String desc;
    private String image;
    private String comment;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Each subclass chooses which fields go into the JSON, and a JSONException raised while
     * building it propagates to the caller.
     */
    public abstract String toJsonString() throws JSONException;
}
