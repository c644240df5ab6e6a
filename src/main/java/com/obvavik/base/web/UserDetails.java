/*
 * What the server keeps in memory about a signed-in member to check permissions.
 */
package com.obvavik.base.web;

/**
 * The details of a member used by permission checks.
 *
 * @param memberId The ID of the member
 * @param username The username of the member
 * @param flags    The member's flags: 'a' for an administrator
 */
public record UserDetails(long memberId, String username, String flags) {
}
