/*
 * Request to post a forum entry: subject, message and either a topic id or a category id, fixed at
 * construction because there are no setters.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class CreateForumEntryParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String subject;
    private String message;
    /**
     * Both ids are boxed so the unused one can stay null.
     */
    private Integer topicId;
    private Integer categoryId;

    /**
     * Leaves every field null, including both ids.
     */
    public CreateForumEntryParameter() {

    }

    /**
     * An answer to a topic gives _topicId, a new topic in a category gives _categoryId; the other
     * id is null.
     */
    public CreateForumEntryParameter(String _subject, String _message, Integer _topicId, Integer _categoryId) {
        this.subject = _subject;
        this.message = _message;
        this.topicId = _topicId;
        this.categoryId = _categoryId;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }
}
