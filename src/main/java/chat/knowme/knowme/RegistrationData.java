package chat.knowme.knowme;

/**
 * The identity to register with. HubbleClient fills userId, userIdExists and srNo;
 * GenerateUserIDActivity fills userId, userIdEnteredByUser and srNo.
 */
class RegistrationData
{
    /**
     * The 16-byte user id, or null when there is none yet.
     */
    byte[] userId = null;
    /**
     * True when the server already knows userId; then no srNo is sent.
     */
    boolean userIdExists = false;
    long srNo = 0;
    boolean userIdEnteredByUser = false;
}
