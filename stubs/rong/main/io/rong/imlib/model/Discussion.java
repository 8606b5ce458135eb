// Replacement for the RongCloud IM SDK (io.rong.imlib.model), which can't be had here: a discussion's id,
// creator, name and members.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

public class Discussion {
    private final String id;
    private final String creatorId;
    private final String name;
    private final List<String> memberIdList;

    public Discussion(String id, String creatorId, String name, List<String> memberIdList) {
        this.id = id;
        this.creatorId = creatorId;
        this.name = name;
        this.memberIdList = new ArrayList<>(memberIdList);
    }

    public String getId() {
        return id;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getName() {
        return name;
    }

    public List<String> getMemberIdList() {
        return memberIdList;
    }
}
