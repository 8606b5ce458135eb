// Replacement for the RongCloud IM service, which can't be had here: a small in-process IM server that the
// client replacement (io.rong.imlib.RongIMClient) talks to directly and that the REST front
// (stubs/rong/server, test scope) serves over HTTPS on 127.0.0.2:443. It keeps the users and the tokens it
// issued, groups with their members and muted members, chat rooms, discussions, blacklists, and the messages
// waiting for each user. A message goes to the members of its conversation (private and system: the
// target user) and reaches a user at once when connected, else when that user next connects (chat
// rooms: connected members only).
package stubs.rong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ImServer {
    public static final int TARGET_NOT_FOUND = 33003;
    public static final int NOT_IN_DISCUSSION = 21406;
    public static final int NOT_IN_GROUP = 22406;
    public static final int FORBIDDEN_IN_GROUP = 22408;
    public static final int NOT_IN_CHATROOM = 23406;
    public static final int REJECTED_BY_BLACKLIST = 405;
    public static final int INVITE_CLOSED = 21407;
    public static final int MESSAGE_NOT_FOUND = 20604;

    /** What reaches a user: a message, a recall, a read receipt or a typing status. */
    public static final class Envelope {
        public enum Kind { MESSAGE, RECALL, RECEIPT, TYPING }

        public final Kind kind;
        public final String uid;
        public final String from;
        /** The conversation's type, e.g. "PRIVATE". */
        public final String type;
        /** The conversation as the receiver sees it: the sender for private and system, else the group's id. */
        public final String target;
        public final String objectName;
        public final byte[] content;
        public final long sentTime;

        Envelope(Kind kind, String uid, String from, String type, String target, String objectName, byte[] content, long sentTime) {
            this.kind = kind;
            this.uid = uid;
            this.from = from;
            this.type = type;
            this.target = target;
            this.objectName = objectName;
            this.content = content;
            this.sentTime = sentTime;
        }
    }

    /** A connected client. */
    public interface Session {
        void deliver(Envelope envelope);
    }

    /** A refusal, with the code the client reports. */
    public static final class Refused extends Exception {
        public final int code;

        public Refused(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    private static final class Room {
        String name;
        String creator;
        boolean inviteOpen = true;
        long created = System.currentTimeMillis();
        final Set<String> members = new LinkedHashSet<>();
        /** muted user to the time the mute ends */
        final Map<String, Long> muted = new LinkedHashMap<>();
        final Map<String, Long> joined = new LinkedHashMap<>();
    }

    /**
     * All state lives in static maps of this one process, so every client in it shares the state
     * and it is lost when the process ends, while the real service keeps users, groups and
     * messages on its own side; reset empties all of it.
     */
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Room> groups = new LinkedHashMap<>();
    private static final Map<String, Room> chatRooms = new LinkedHashMap<>();
    private static final Map<String, Room> discussions = new LinkedHashMap<>();
    private static final Map<String, Set<String>> blacklists = new HashMap<>();
    private static final Map<String, List<Envelope>> waiting = new HashMap<>();
    private static final Map<String, Envelope> sent = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();

    private ImServer() {
    }

    public static synchronized void reset() {
        users.clear();
        tokens.clear();
        groups.clear();
        chatRooms.clear();
        discussions.clear();
        blacklists.clear();
        waiting.clear();
        sent.clear();
        sessions.clear();
    }

    /** Registers or updates the user and issues a new token for it. */
    public static synchronized String issueToken(String userId, String name, String portrait) {
        users.put(userId, new String[]{name, portrait});
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public static synchronized String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Connects the user's client and hands it the messages that wait for it. */
    public static void connect(String userId, Session session) {
        List<Envelope> pending;
        synchronized (ImServer.class) {
            // A second connect for the same user silently replaces the earlier session, which then
            // gets nothing more; the real service instead kicks the earlier client off with a
            // notice.
            sessions.put(userId, session);
            pending = waiting.remove(userId);
        }
        for (Envelope envelope : pending == null ? Collections.<Envelope>emptyList() : pending) {
            session.deliver(envelope);
        }
    }

    public static synchronized void disconnect(String userId) {
        sessions.remove(userId);
    }

    private static Room room(Map<String, Room> rooms, String id, int refusal) throws Refused {
        Room room = rooms.get(id);
        if (room == null) {
            throw new Refused(refusal);
        }
        return room;
    }

    /** Who gets a message from that sender to that conversation. */
    private static synchronized List<String> recipients(String from, String type, String target) throws Refused {
        List<String> to = new ArrayList<>();
        if (type.equals("PRIVATE") || type.equals("SYSTEM")) {
            if (!users.containsKey(target)) {
                throw new Refused(TARGET_NOT_FOUND);
            }
            if (blacklists.containsKey(target) && blacklists.get(target).contains(from)) {
                throw new Refused(REJECTED_BY_BLACKLIST);
            }
            to.add(target);
            return to;
        }
        Room room;
        if (type.equals("GROUP")) {
            room = room(groups, target, NOT_IN_GROUP);
            if (!room.members.contains(from)) {
                throw new Refused(NOT_IN_GROUP);
            }
            Long until = room.muted.get(from);
            if (until != null && until > System.currentTimeMillis()) {
                throw new Refused(FORBIDDEN_IN_GROUP);
            }
        } else if (type.equals("DISCUSSION")) {
            room = room(discussions, target, NOT_IN_DISCUSSION);
            if (!room.members.contains(from)) {
                throw new Refused(NOT_IN_DISCUSSION);
            }
        } else if (type.equals("CHATROOM")) {
            room = room(chatRooms, target, NOT_IN_CHATROOM);
            if (!room.members.contains(from)) {
                throw new Refused(NOT_IN_CHATROOM);
            }
        } else {
            throw new Refused(TARGET_NOT_FOUND);
        }
        for (String member : room.members) {
            if (!member.equals(from)) {
                to.add(member);
            }
        }
        return to;
    }

    private static void route(Envelope envelope, List<String> to) {
        for (String user : to) {
            Session session;
            Envelope copy = envelope;
            if (envelope.type.equals("PRIVATE") || envelope.type.equals("SYSTEM")) {
                copy = new Envelope(envelope.kind, envelope.uid, envelope.from, envelope.type, envelope.from,
                        envelope.objectName, envelope.content, envelope.sentTime);
            }
            synchronized (ImServer.class) {
                session = sessions.get(user);
                if (session == null) {
                    if (!envelope.type.equals("CHATROOM") && envelope.kind != Envelope.Kind.TYPING) {
                        List<Envelope> queue = waiting.get(user);
                        if (queue == null) {
                            waiting.put(user, queue = new ArrayList<>());
                        }
                        queue.add(copy);
                    }
                    continue;
                }
            }
            // Delivery is a direct call on the sending thread, made outside the lock rather than
            // pushed over a network connection, so the sender waits until each receiver's deliver
            // returns.
            session.deliver(copy);
        }
    }

    /** Sends a message; returns it as sent, with its uid and time. */
    public static Envelope send(String from, String type, String target, String objectName, byte[] content) throws Refused {
        List<String> to = recipients(from, type, target);
        Envelope envelope = new Envelope(Envelope.Kind.MESSAGE, UUID.randomUUID().toString(), from, type, target, objectName,
                content, System.currentTimeMillis());
        synchronized (ImServer.class) {
            sent.put(envelope.uid, envelope);
        }
        route(envelope, to);
        return envelope;
    }

    /** Recalls a message its sender sent; the receivers get a RECALL envelope with its uid. */
    public static long recall(String operator, String uid) throws Refused {
        Envelope original;
        synchronized (ImServer.class) {
            original = sent.get(uid);
        }
        if (original == null || !original.from.equals(operator)) {
            throw new Refused(MESSAGE_NOT_FOUND);
        }
        long now = System.currentTimeMillis();
        route(new Envelope(Envelope.Kind.RECALL, uid, operator, original.type, original.target, original.objectName, null, now),
                recipients(operator, original.type, original.target));
        return now;
    }

    /** Tells the other user of a private conversation that messages up to that time were read. */
    public static void readReceipt(String from, String target, long timestamp) throws Refused {
        route(new Envelope(Envelope.Kind.RECEIPT, null, from, "PRIVATE", target, null, null, timestamp), recipients(from, "PRIVATE", target));
    }

    /** Tells the others of a conversation that the sender is typing a message of that object name. */
    public static void typing(String from, String type, String target, String objectName) throws Refused {
        route(new Envelope(Envelope.Kind.TYPING, null, from, type, target, objectName, null, System.currentTimeMillis()),
                recipients(from, type, target));
    }

    // groups

    public static synchronized void joinGroup(String groupId, String name, List<String> members) {
        Room group = groups.get(groupId);
        if (group == null) {
            groups.put(groupId, group = new Room());
        }
        if (name != null) {
            group.name = name;
        }
        group.members.addAll(members);
    }

    public static synchronized void quitGroup(String groupId, List<String> members) throws Refused {
        room(groups, groupId, NOT_IN_GROUP).members.removeAll(members);
    }

    public static synchronized void dismissGroup(String groupId) throws Refused {
        room(groups, groupId, NOT_IN_GROUP);
        groups.remove(groupId);
    }

    public static synchronized void renameGroup(String groupId, String name) throws Refused {
        room(groups, groupId, NOT_IN_GROUP).name = name;
    }

    public static synchronized void muteInGroup(String groupId, List<String> members, long minutes) throws Refused {
        Room group = room(groups, groupId, NOT_IN_GROUP);
        for (String member : members) {
            group.muted.put(member, System.currentTimeMillis() + minutes * 60000);
        }
    }

    public static synchronized void unmuteInGroup(String groupId, List<String> members) throws Refused {
        room(groups, groupId, NOT_IN_GROUP).muted.keySet().removeAll(members);
    }

    /** The muted members still muted, each with the time its mute ends. */
    public static synchronized Map<String, Long> mutedInGroup(String groupId) throws Refused {
        Map<String, Long> muted = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : room(groups, groupId, NOT_IN_GROUP).muted.entrySet()) {
            if (entry.getValue() > System.currentTimeMillis()) {
                muted.put(entry.getKey(), entry.getValue());
            }
        }
        return muted;
    }

    public static synchronized List<String> groupMembers(String groupId) throws Refused {
        return new ArrayList<>(room(groups, groupId, NOT_IN_GROUP).members);
    }

    public static synchronized String groupName(String groupId) throws Refused {
        return room(groups, groupId, NOT_IN_GROUP).name;
    }

    // chat rooms

    public static synchronized void createChatRoom(String id, String name) {
        Room room = new Room();
        room.name = name;
        chatRooms.put(id, room);
    }

    public static synchronized void joinChatRoom(String id, List<String> members) throws Refused {
        Room room = room(chatRooms, id, NOT_IN_CHATROOM);
        for (String member : members) {
            room.members.add(member);
            room.joined.put(member, System.currentTimeMillis());
        }
    }

    public static synchronized void quitChatRoom(String id, String member) throws Refused {
        Room room = room(chatRooms, id, NOT_IN_CHATROOM);
        room.members.remove(member);
        room.joined.remove(member);
    }

    public static synchronized void destroyChatRoom(String id) throws Refused {
        room(chatRooms, id, NOT_IN_CHATROOM);
        chatRooms.remove(id);
    }

    /** Each existing chat room of those ids as {id, name, creation time}. */
    public static synchronized List<String[]> chatRooms(List<String> ids) {
        List<String[]> found = new ArrayList<>();
        for (String id : ids) {
            Room room = chatRooms.get(id);
            if (room != null) {
                found.add(new String[]{id, room.name, String.valueOf(room.created)});
            }
        }
        return found;
    }

    /** The members of a chat room, each with the time it joined. */
    public static synchronized Map<String, Long> chatRoomMembers(String id) throws Refused {
        return new LinkedHashMap<>(room(chatRooms, id, NOT_IN_CHATROOM).joined);
    }

    // discussions

    public static synchronized String createDiscussion(String creator, String name, List<String> members) {
        Room discussion = new Room();
        discussion.name = name;
        discussion.creator = creator;
        discussion.members.add(creator);
        discussion.members.addAll(members);
        String id = UUID.randomUUID().toString();
        discussions.put(id, discussion);
        return id;
    }

    private static Room discussionOf(String id, String member) throws Refused {
        Room discussion = room(discussions, id, NOT_IN_DISCUSSION);
        if (!discussion.members.contains(member)) {
            throw new Refused(NOT_IN_DISCUSSION);
        }
        return discussion;
    }

    public static synchronized void addToDiscussion(String id, String actor, List<String> members) throws Refused {
        Room discussion = discussionOf(id, actor);
        if (!discussion.inviteOpen && !actor.equals(discussion.creator)) {
            throw new Refused(INVITE_CLOSED);
        }
        discussion.members.addAll(members);
    }

    public static synchronized void removeFromDiscussion(String id, String actor, String member) throws Refused {
        Room discussion = discussionOf(id, actor);
        if (!actor.equals(discussion.creator)) {
            throw new Refused(NOT_IN_DISCUSSION);
        }
        discussion.members.remove(member);
    }

    public static synchronized void quitDiscussion(String id, String member) throws Refused {
        discussionOf(id, member).members.remove(member);
    }

    /** {creator, name, invite open} and the members after them. */
    public static synchronized List<String> discussion(String id, String member) throws Refused {
        Room discussion = discussionOf(id, member);
        List<String> fields = new ArrayList<>();
        fields.add(discussion.creator);
        fields.add(discussion.name);
        fields.add(String.valueOf(discussion.inviteOpen));
        fields.addAll(discussion.members);
        return fields;
    }

    public static synchronized void renameDiscussion(String id, String member, String name) throws Refused {
        discussionOf(id, member).name = name;
    }

    public static synchronized void setDiscussionInviteOpen(String id, String member, boolean open) throws Refused {
        Room discussion = discussionOf(id, member);
        if (!member.equals(discussion.creator)) {
            throw new Refused(NOT_IN_DISCUSSION);
        }
        discussion.inviteOpen = open;
    }

    // blacklists

    public static synchronized void block(String owner, String user) {
        Set<String> blocked = blacklists.get(owner);
        if (blocked == null) {
            blacklists.put(owner, blocked = new LinkedHashSet<>());
        }
        blocked.add(user);
    }

    public static synchronized void unblock(String owner, String user) {
        if (blacklists.containsKey(owner)) {
            blacklists.get(owner).remove(user);
        }
    }

    public static synchronized List<String> blacklist(String owner) {
        return new ArrayList<>(blacklists.containsKey(owner) ? blacklists.get(owner) : new HashSet<String>());
    }
}
