package chat.knowme.knowme;

/**
 * One row of the chatters table: a buddy (creatorSrNo 0) or a group (srNo is the group srNo,
 * creatorSrNo its creator's srNo) with the name and icon shown for the conversation.
 */
class ChatterRecord {
    long srNo;
    long creatorSrNo;
    String name;
    String iconUrl;

    ChatterRecord(long srNo, long creatorSrNo, String name, String iconUrl) {
        this.srNo = srNo;
        this.creatorSrNo = creatorSrNo;
        this.name = name;
        this.iconUrl = iconUrl;
    }
}
