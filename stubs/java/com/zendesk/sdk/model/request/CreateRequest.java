// Stand-in for com.zendesk.sdk.model.request.CreateRequest from the Zendesk Support SDK 1.x
// (com.zendesk:sdk). This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.model.request;

import java.util.List;

/** A support request (ticket) to create; the id is set once it has been created. */
public class CreateRequest {

    private String id;
    private String subject;
    private String description;
    private List<String> tags;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
