// Stand-in of the host platform: business exception shown to the user.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), cause);
    }
}
