// Stand-in for the platform's validation message of an operation: text and level.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
