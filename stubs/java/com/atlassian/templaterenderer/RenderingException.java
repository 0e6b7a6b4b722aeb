// Stand-in for the atlassian-template-renderer type RenderingException: only the members used.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(Throwable cause) {
        super(cause);
    }
}
