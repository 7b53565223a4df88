package belnolor.belnolor.dto;

/**
 * Outcome of a connection check: connected, offline, or the check itself failed (error).
 */
public class CheckConnection_DTO {
    private final boolean connected;
    private final boolean error;

    public CheckConnection_DTO(boolean connected, boolean error) {
        this.connected = connected;
        this.error = error;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isError() {
        return error;
    }
}
