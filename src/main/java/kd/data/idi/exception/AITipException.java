package kd.data.idi.exception;

/** An exception of an AI check whose message is shown to the user as it is. */
public class AITipException extends RuntimeException {
}
