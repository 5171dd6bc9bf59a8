// Stand-in for the Answers analytics content-view event: the content's name, type and id.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    private String name;
    private String type;
    private String id;

    public ContentViewEvent putContentName(String contentName) {
        this.name = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.type = contentType;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.id = contentId;
        return this;
    }

    @Override
    public String toString() {
        return "name=" + name + " type=" + type + " id=" + id;
    }
}
