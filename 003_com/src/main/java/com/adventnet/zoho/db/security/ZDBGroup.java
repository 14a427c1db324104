package com.adventnet.zoho.db.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZDBGroup {
    public Map zaidVsEmailId;

    public ZDBGroup(Long id, String name, Long id2, String name3, Long id4, Boolean flag, Long id6, int num, String name8) {
        throw new UnsupportedOperationException("ZDBGroup constructor not written yet");
    }

    public ArrayList<String> getAllMemberEmailIds() {
        throw new UnsupportedOperationException("ZDBGroup.getAllMemberEmailIds not written yet");
    }

    public Object getDescription() {
        throw new UnsupportedOperationException("ZDBGroup.getDescription not written yet");
    }

    public String getGroupsZAID() {
        throw new UnsupportedOperationException("ZDBGroup.getGroupsZAID not written yet");
    }

    public Long getId() {
        throw new UnsupportedOperationException("ZDBGroup.getId not written yet");
    }

    public boolean getIsGlobal() {
        throw new UnsupportedOperationException("ZDBGroup.getIsGlobal not written yet");
    }

    public ArrayList<String> getMembersEmail() {
        throw new UnsupportedOperationException("ZDBGroup.getMembersEmail not written yet");
    }

    public ArrayList getMembersEmail(String name) {
        throw new UnsupportedOperationException("ZDBGroup.getMembersEmail not written yet");
    }

    public List getMembersZUID() {
        throw new UnsupportedOperationException("ZDBGroup.getMembersZUID not written yet");
    }

    public String getName() {
        throw new UnsupportedOperationException("ZDBGroup.getName not written yet");
    }

    public Object getOwnerZuid() {
        throw new UnsupportedOperationException("ZDBGroup.getOwnerZuid not written yet");
    }

    public ArrayList getZuidOrMembersEmail() {
        throw new UnsupportedOperationException("ZDBGroup.getZuidOrMembersEmail not written yet");
    }

    public List setMembersEmail() {
        throw new UnsupportedOperationException("ZDBGroup.setMembersEmail not written yet");
    }
}
