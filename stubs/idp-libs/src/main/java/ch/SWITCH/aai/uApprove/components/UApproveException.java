/* Stand-in for the consent library, which no registry serves. */
package ch.SWITCH.aai.uApprove.components;

public class UApproveException extends Exception {

    private static final long serialVersionUID = 1L;

    public UApproveException(String message) {
        super(message);
    }

    public UApproveException(String message, Throwable cause) {
        super(message, cause);
    }
}
