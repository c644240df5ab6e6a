/*
 * Whether a challenge could be issued, and which.
 */
package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * The answer to a challenge request: the challenge, or <code>null</code> when none could be issued.
 */
public record ChallengeRequest(@Nullable Challenge challenge) {

  public boolean isSuccessful() {
    return this.challenge != null;
  }

  public @Nullable Challenge getChallenge() {
    return this.challenge;
  }

}
