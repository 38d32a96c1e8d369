/*
 * Holds one share request's title, image, content, link and uid, as filled in by JsBridge from the
 * page's JSON. getShareData turns the object back into JSON with Gson, using the field names as
 * keys.
 */
package com.welrarix.bangkucun;

import com.google.gson.Gson;

import java.io.Serializable;

public class ShareBean implements Serializable {
    private String title;
    private String image;
    private String content;
    private String link;
    private String uid;

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A new Gson is built on each call. With default settings it leaves out null fields, so unset
     * values are absent from the JSON rather than written as null.
     */
    public String getShareData() {
        return new Gson().toJson(this);
    }
}
