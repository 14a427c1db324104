/*
 * Holds per-user facts about one workspace: the logged-in user's id and admin flag, the creator
 * version, several feature flags and an optional list of app ids. Instances are made only through
 * newBuilder, which fixes the workspace id; the with methods fill the builder and _build copies
 * every builder field into a fresh context. No setters exist, so a built context does not change
 * through its own API. validate requires a creator version and, for a non-admin with departments
 * included, an app-id list. equals, hashCode and toString all cover the same eight fields.
 */
package com.adventnet.zoho.zohoone;

import com.google.common.base.Preconditions;
import com.zoho.creator.authz.common.builder.InstanceBuilder;
import com.zoho.creator.authz.workspace.Workspace;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A workspace context specific to the authenticated user, containing information about the user 
 * such as the user ID, whether the user is a Org/Workspace admin, and the list of apps that need to be included, 
 * creator version etc.
 */
public final class LoginUserWorkspaceContext {

    /**
     * Final because the constructor takes it; the other fields are assigned only in the builder's
     * _build, so each keeps its default (0, false or null) when its with method is never called.
     */
    private final long workspaceId;
    private long loginUserId;
    private boolean isLoginUserAdmin;
    private Workspace.CreatorVersion creatorVersion;
    private boolean isZohoOneAssociatedWorkspace;
    private boolean isZohoOneUserManagementAllowed;
    private boolean includeDepartments;
    /**
     * Null when the builder never received a list; otherwise the read-only view made in _build.
     */
    private List<Long> appMaintainerProductionAppIds;

    private LoginUserWorkspaceContext(long workspaceId) {
        this.workspaceId = workspaceId;
    }

    /**
     * Only entry point for creating a context; the workspace id cannot be changed after the
     * builder is created.
     */
    public static Builder newBuilder(long workspaceId) {
        return new Builder(workspaceId);
    }

    public long getWorkspaceId() {
        return workspaceId;
    }

    public long getLoginUserId() {
        return this.loginUserId;
    }

    public boolean isLoginUserAdmin() {
        return this.isLoginUserAdmin;
    }

    public Workspace.CreatorVersion getCreatorVersion() {
        return creatorVersion;
    }

    public boolean isZohoOneAssociatedWorkspace() {
        return isZohoOneAssociatedWorkspace;
    }

    public boolean isZohoOneUserManagementAllowed() {
        return isZohoOneUserManagementAllowed;
    }

    public boolean isIncludeDepartments() {
        return includeDepartments;
    }

    public List<Long> getAppMaintainerProductionAppIds() {
        return appMaintainerProductionAppIds;
    }

    /**
     * Mutable, chainable collector for the context's values; each with method overwrites the
     * previous value, so calling one twice keeps the last.
     */
    public static final class Builder extends InstanceBuilder<LoginUserWorkspaceContext, Builder> {

        private final long workspaceId;
        private long loginUserId;
        private boolean isLoginUserAdmin;
        private Workspace.CreatorVersion creatorVersion;
        private boolean isZohoOneAssociatedWorkspace;
        private boolean isZohoOneUserManagementAllowed;
        private boolean includeDepartments;
        private List<Long> appMaintainerProductionAppIds;

        private Builder(long workspaceId) {
            this.workspaceId = workspaceId;
        }

        public Builder withLoginUserId(long loginUserId) {
            this.loginUserId = loginUserId;
            return self();
        }

        public Builder withIsLoginUserAdmin(boolean isLoginUserAdmin) {
            this.isLoginUserAdmin = isLoginUserAdmin;
            return self();
        }

        public Builder withCreatorVersion(Workspace.CreatorVersion creatorVersion) {
            this.creatorVersion = creatorVersion;
            return self();
        }

        public Builder withIsZohoOneAssociatedWorkspace(boolean isZohoOneAssociatedWorkspace) {
            this.isZohoOneAssociatedWorkspace = isZohoOneAssociatedWorkspace;
            return self();
        }

        public Builder withIsZohoOneUserManagementAllowed(boolean isZohoOneUserManagementAllowed) {
            this.isZohoOneUserManagementAllowed = isZohoOneUserManagementAllowed;
            return self();
        }

        public Builder withIncludeDepartments(boolean includeDepartments) {
            this.includeDepartments = includeDepartments;
            return self();
        }

        public Builder withAppMaintainerProductionAppIds(List<Long> appMaintainerProductionAppIds) {
            this.appMaintainerProductionAppIds = appMaintainerProductionAppIds;
            return self();
        }

        @Override
        protected LoginUserWorkspaceContext _build() {
            LoginUserWorkspaceContext loginUserWorkspaceContext = new LoginUserWorkspaceContext(workspaceId);
            loginUserWorkspaceContext.loginUserId = this.loginUserId;
            loginUserWorkspaceContext.isLoginUserAdmin = this.isLoginUserAdmin;
            loginUserWorkspaceContext.creatorVersion = this.creatorVersion;
            loginUserWorkspaceContext.isZohoOneAssociatedWorkspace = this.isZohoOneAssociatedWorkspace;
            loginUserWorkspaceContext.isZohoOneUserManagementAllowed = this.isZohoOneUserManagementAllowed;
            loginUserWorkspaceContext.includeDepartments = this.includeDepartments;
            // A null list stays null instead of becoming empty, so readers must check for null; a
            // non-null list is wrapped so callers cannot add or remove ids through the getter.
            loginUserWorkspaceContext.appMaintainerProductionAppIds = Objects.nonNull(this.appMaintainerProductionAppIds)
                ? Collections.unmodifiableList(this.appMaintainerProductionAppIds) : null;
            return loginUserWorkspaceContext;
        }

        /**
         * Rejects a missing creator version in every case. The app-id list is required only when
         * includeDepartments is true and isLoginUserAdmin is false: for example
         * includeDepartments=true, isLoginUserAdmin=false with no list throws
         * NullPointerException, while the same flags for an admin pass even without a list.
         */
        protected void validate() {
            Preconditions.checkNotNull(this.creatorVersion, "'creatorVersion' must not be null.");
            if (this.includeDepartments && !this.isLoginUserAdmin) {
                Preconditions.checkNotNull(this.appMaintainerProductionAppIds,
                    "'appMaintainerProductionAppIds' must not be null for a non-admin user when departments are included.");
            }
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginUserWorkspaceContext that = (LoginUserWorkspaceContext) o;
        // Compares every field, using Objects.equals for the list so two null lists match; two
        // contexts for the same workspace but different users are unequal.
        return workspaceId == that.workspaceId &&
            loginUserId == that.loginUserId &&
            isLoginUserAdmin == that.isLoginUserAdmin &&
            creatorVersion == that.creatorVersion &&
            isZohoOneAssociatedWorkspace == that.isZohoOneAssociatedWorkspace &&
            isZohoOneUserManagementAllowed == that.isZohoOneUserManagementAllowed &&
            includeDepartments == that.includeDepartments &&
            Objects.equals(appMaintainerProductionAppIds, that.appMaintainerProductionAppIds);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, keeping equal contexts at equal hashes; a
        // change to either method's field set must be made in both.
        return Objects.hash(workspaceId, loginUserId, isLoginUserAdmin, creatorVersion, isZohoOneAssociatedWorkspace,
            isZohoOneUserManagementAllowed, includeDepartments, appMaintainerProductionAppIds);
    }

    @Override
    public String toString() {
        return "LoginUserWorkspaceContext{" +
            "workspaceId=" + workspaceId +
            ", loginUserId=" + loginUserId +
            ", isLoginUserAdmin=" + isLoginUserAdmin +
            ", creatorVersion=" + creatorVersion +
            ", isZohoOneAssociatedWorkspace=" + isZohoOneAssociatedWorkspace +
            ", isZohoOneUserManagementAllowed=" + isZohoOneUserManagementAllowed +
            ", includeDepartments=" + includeDepartments +
            ", appMaintainerProductionAppIds=" + appMaintainerProductionAppIds +
            '}';
    }
}
