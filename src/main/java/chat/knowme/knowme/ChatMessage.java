package chat.knowme.knowme;

/**
 * One chat message as stored in the chats table. srNo is the chatter (the sender of an incoming
 * message, the receiver of an outgoing one-to-one message); groupSrNo and creatorSrNo are 0
 * outside groups. sentReceived is true for messages sent by me. continuesPrevious is only used by
 * ChatAdapter to merge a bubble with the one before it and is not stored.
 */
class ChatMessage {
    long srNo;
    long groupSrNo;
    long creatorSrNo;
    String memberName;
    long msgId;
    String message;
    String messageBytesFilename;
    HubbleV4.Message.Type msgType;
    boolean sentReceived;
    long msgSentTime;
    long msgReceivedTime;
    long msgReadTime;
    boolean continuesPrevious = false;

    ChatMessage(long srNo, long groupSrNo, long creatorSrNo, String memberName, long msgId, String message,
                String messageBytesFilename, HubbleV4.Message.Type msgType, boolean sentReceived, long msgSentTime,
                long msgReceivedTime, long msgReadTime) {
        this.srNo = srNo;
        this.groupSrNo = groupSrNo;
        this.creatorSrNo = creatorSrNo;
        this.memberName = memberName;
        this.msgId = msgId;
        this.message = message;
        this.messageBytesFilename = messageBytesFilename;
        this.msgType = msgType;
        this.sentReceived = sentReceived;
        this.msgSentTime = msgSentTime;
        this.msgReceivedTime = msgReceivedTime;
        this.msgReadTime = msgReadTime;
    }
}
