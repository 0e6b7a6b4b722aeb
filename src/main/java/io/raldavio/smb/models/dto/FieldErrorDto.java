package io.raldavio.smb.models.dto;

/**
 * A validation error of one input field.
 */
public class FieldErrorDto {
    /**
     * field names the input; message is the error text for it.
     */
    public String field;
    public String message;

    public FieldErrorDto(String field, String message) {
        this.field = field;
        this.message = message;
    }
}
