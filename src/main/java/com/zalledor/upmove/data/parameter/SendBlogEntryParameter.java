/*
 * Serializable request carrying one blog text string, null after the no-argument constructor and
 * otherwise set through the one-argument constructor or setText.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class SendBlogEntryParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public SendBlogEntryParameter() {

    }

    public SendBlogEntryParameter(String _blogText) {

        this.text = _blogText;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
