// Stand-in for the platform's result of one validator.
package kd.bos.entity.validate;

public class ValidateResult {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
