/*
 * Records the changes made to members, memberships, groups and projects, so that they can be
 * notified when appropriate. The record is in memory and keeps the most recent changes only.
 */
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest changes made through the generators, newest last.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  /** How many changes are kept. */
  private static final int MAX_CHANGES = 1000;

  private static final ChangesManager INSTANCE = new ChangesManager();

  /** One recorded change: what was done to which kind of object, its ID and name. */
  public record Change(String action, String kind, Long id, String name, Instant time) {
  }

  private final Deque<Change> changes = new ArrayDeque<>();

  private ChangesManager() {
  }

  /** @return the single changes manager of the program. */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  public void modifyMember(Database db, Member member) {
    record("modify", "member", member.getId(), member.getUsername());
  }

  public void modifyMembership(Database db, MemberForGroup membership) {
    record("modify", "membership", membership.getId(), null);
  }

  public void modifyGroup(Database db, Group group) {
    record("modify", "group", group.getId(), group.getName());
  }

  public void modifyProject(Database db, Group project) {
    record("modify", "project", project.getId(), project.getName());
  }

  public void modifyGroupProperties(Database db, Group group) {
    record("modify-properties", "group", group.getId(), group.getName());
  }

  public void deleteGroup(Database db, Long groupId, String groupName) {
    record("delete", "group", groupId, groupName);
  }

  public void deleteProject(Database db, Long projectId, String projectName) {
    record("delete", "project", projectId, projectName);
  }

  /** @return a copy of the recorded changes, oldest first. */
  public synchronized List<Change> getChanges() {
    return new ArrayList<>(changes);
  }

  private synchronized void record(String action, String kind, Long id, String name) {
    if (changes.size() >= MAX_CHANGES) changes.removeFirst();
    changes.addLast(new Change(action, kind, id, name, Instant.now()));
    LOGGER.debug("Change recorded: {} {} {} ({})", action, kind, name, id);
  }

}
