package com.adventnet.zoho.db.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A group of users of a database, with its members by ZUID and e-mail id (and by domain). */
public class ZDBGroup {
    /** The members' e-mail ids by the domain id (ZAID) they belong to. */
    public Map<String, ArrayList<String>> zaidVsEmailId = new HashMap<String, ArrayList<String>>();

    private Long id;
    private String name;
    private Long ownerZuid;
    private String description;
    private boolean isGlobal;
    private String zaId;
    private final ArrayList<String> allMemberEmailIds = new ArrayList<String>();
    private final ArrayList<Long> membersZUID = new ArrayList<Long>();
    private final ArrayList<String> membersEmail = new ArrayList<String>();

    /** An empty group: the one of an id that a database does not have. */
    public ZDBGroup() {
    }

    public ZDBGroup(Long id, String name, Long ownerZuid, String description, Long dbId, Boolean isGlobal, Long addedTime, int viewCount, String zaId) {
        this.id = id;
        this.name = name;
        this.ownerZuid = ownerZuid;
        this.description = description;
        this.isGlobal = Boolean.TRUE.equals(isGlobal);
        this.zaId = zaId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getOwnerZuid() {
        return ownerZuid;
    }

    public String getDescription() {
        return description;
    }

    /** A group of the account, which every database of the owner can share to. */
    public boolean getIsGlobal() {
        return isGlobal;
    }

    /** The domain id of the group; "-1" for the main domain. */
    public String getGroupsZAID() {
        return zaId;
    }

    /** The members' current e-mail ids. */
    public ArrayList<String> getAllMemberEmailIds() {
        return allMemberEmailIds;
    }

    public ArrayList<Long> getMembersZUID() {
        return membersZUID;
    }

    /** The members' e-mail ids as stored with the group. */
    public ArrayList<String> getMembersEmail() {
        return membersEmail;
    }

    /** The e-mail ids of the members of one domain. */
    public ArrayList<String> getMembersEmail(String zaId) {
        ArrayList<String> emails = zaidVsEmailId.get(zaId);
        return emails != null ? emails : new ArrayList<String>();
    }

    /** The list the members' e-mail ids are added to. */
    public ArrayList<String> setMembersEmail() {
        return membersEmail;
    }

    /** Each member as its ZUID, or its e-mail id when it has none (-10). */
    public ArrayList getZuidOrMembersEmail() {
        ArrayList members = new ArrayList();
        for (int i = 0; i < membersZUID.size(); i++) {
            Long zuId = membersZUID.get(i);
            members.add(zuId != null && zuId != -10L ? (Object) zuId : membersEmail.get(i));
        }
        return members;
    }
}
